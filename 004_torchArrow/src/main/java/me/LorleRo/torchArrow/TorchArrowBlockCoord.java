package me.LorleRo.torchArrow;

import org.bukkit.Location;

/**
 * A whole-block coordinate, used to tell when an entity has moved into another block.
 */
public class TorchArrowBlockCoord {
	
	private int x, y, z;
	
	public TorchArrowBlockCoord(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	/**
	 * True when the location lies in this block.
	 */
	public boolean equals(Location l) { return l.getBlockX() == this.x && l.getBlockY() == this.y && l.getBlockZ() == this.z; }
	/**
	 * Moves this coordinate to the block of the location.
	 */
	public void set(Location l) {
		this.x = l.getBlockX();
		this.y = l.getBlockY();
		this.z = l.getBlockZ();
	}
}
