/* Stand-in for Bukkit's PlayerInventory: 36 slots, one of them held; an empty slot reads as AIR x0. */
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {

    private final ItemStack[] items = new ItemStack[36];
    private int heldSlot;

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    /** The held stack, or null when its slot is empty. */
    public ItemStack getItemInHand() {
        return items[heldSlot];
    }

    public ItemStack getItem(int slot) {
        return items[slot] == null ? new ItemStack(Material.AIR, 0) : items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public int first(Material type) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() == type) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(Material type) {
        return first(type) != -1;
    }

    /** Empties every slot holding a stack of the same material and amount. */
    public void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() == item.getType() && items[i].getAmount() == item.getAmount()) {
                items[i] = null;
            }
        }
    }
}
