package me.LorleRo.torchArrow;

import org.bukkit.entity.Arrow;

/**
 * The arrow that owns the light of a block, and the light level to put back when it goes: null
 * when an arrow was the first to light the block.
 */
public class TorchArrowLightOwner {
	
	private Arrow owner;
	private Integer level;
	
	public TorchArrowLightOwner(Arrow owner, Integer level) {
		this.owner = owner;
		this.level = level;
	}
	
	public Arrow getOwner() {
		return this.owner;
	}
	
	public Integer getLevel() {
		return this.level;
	}
}
