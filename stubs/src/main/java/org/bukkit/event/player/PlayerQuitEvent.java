/* Stand-in for Bukkit's PlayerQuitEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Bukkit's version has a quit message; this one has none.
 */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
