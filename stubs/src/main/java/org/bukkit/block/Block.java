/* Stand-in for Bukkit's Block: a view of one block of the world; setting its type sets its data to 0. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;

public class Block {

    private final CraftWorld world;
    private final int x, y, z;

    public Block(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public int getTypeId() {
        return world.getHandle().getTypeId(x, y, z);
    }

    public Material getType() {
        return Material.getMaterial(getTypeId());
    }

    public byte getData() {
        return (byte) world.getHandle().getData(x, y, z);
    }

    public void setTypeId(int typeId) {
        world.getHandle().setTypeIdAndData(x, y, z, typeId, 0);
    }

    public void setType(Material type) {
        setTypeId(type.getId());
    }

    public void setData(byte data) {
        world.getHandle().setTypeIdAndData(x, y, z, getTypeId(), data);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /**
     * Bukkit's getState captures this block's type, data and location, but this stub returns a new
     * BlockState that holds none of them.
     */
    public BlockState getState() {
        return new BlockState();
    }
}
