package me.LorleRo.torchArrow;

import org.bukkit.entity.Arrow;

/**
 * The arrow that owns the light of a block, and the light level to put back when it goes.
 */
public class TorchArrowLightOwner {
	
	private Arrow owner;
	private int level;
	
	public TorchArrowLightOwner(Arrow owner, int level) {
		this.owner = owner;
		this.level = level;
	}
	
	public Arrow getOwner() {
		return this.owner;
	}
	
	public int getLevel() {
		return this.level;
	}
}
