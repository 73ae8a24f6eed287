/* Stand-in for Bukkit's ItemStack: an amount of one material. */
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Stacks here are equal only by identity, and carry no durability, unlike Bukkit's ItemStack.
 */
public class ItemStack {

    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
