/* Stand-in for Bukkit's Action: the console's clicks are right-clicks. */
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK
}
