/* Stand-in for Bukkit's PlayerKickEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Bukkit's version has a kick reason and can be cancelled; this one has neither.
 */
public class PlayerKickEvent extends PlayerEvent {

    public PlayerKickEvent(Player player) {
        super(player);
    }
}
