/* Stand-in for Bukkit's World: what the plug-ins call on it. CraftWorld is the one world. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public interface World {

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    void dropItem(Location location, ItemStack item);

    void playEffect(Location location, Effect effect, int data);
}
