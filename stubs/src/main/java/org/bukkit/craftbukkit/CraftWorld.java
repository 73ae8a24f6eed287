/* Stand-in for CraftBukkit's CraftWorld: the one world, printing its drops and effects to the console. */
package org.bukkit.craftbukkit;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class CraftWorld implements World {

    private final net.minecraft.server.World handle = new net.minecraft.server.World();
    private final Server server;

    public CraftWorld(Server server) {
        this.server = server;
    }

    public net.minecraft.server.World getHandle() {
        return handle;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location l) {
        return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    /**
     * Bukkit's dropItem spawns the item and returns it as an Item entity; this stub only prints
     * the drop.
     */
    public void dropItem(Location l, ItemStack item) {
        server.print("drop " + item.getType() + " x" + item.getAmount() + " at " + Location.blockText(l));
    }

    public void playEffect(Location l, Effect effect, int data) {
        server.print("effect " + effect + " at " + Location.blockText(l));
    }
}
