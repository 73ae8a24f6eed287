/* Stand-in for Bukkit's PlayerJoinEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Bukkit's version has a join message; this one has none.
 */
public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
