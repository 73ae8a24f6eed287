package me.LorleRo.torchArrow;

/**
 * The entity id that owns the light of a block, and the light level to put back when it goes: null
 * when an entity was the first to light the block.
 */
public class TorchArrowLightOwner {
	
	private int owner;
	private Integer level;
	
	public TorchArrowLightOwner(int ownerEntityId, Integer level) {
		this.owner = ownerEntityId;
		this.level = level;
	}
	public int getOwner() { return this.owner; }
	public Integer getLevel() { return this.level; }
}
