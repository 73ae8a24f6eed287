/* Stand-in for Bukkit's BlockState: block changes here take effect at once, so update has nothing to send. */
package org.bukkit.block;

public class BlockState {

    public boolean update() {
        return true;
    }
}
