/* Stand-in for Bukkit's PlayerListener: a plug-in overrides the handlers of the types it registers. */
package org.bukkit.event.player;

import org.bukkit.event.Listener;

public class PlayerListener implements Listener {

    public void onPlayerJoin(PlayerJoinEvent event) {
    }

    public void onPlayerQuit(PlayerQuitEvent event) {
    }

    public void onPlayerKick(PlayerKickEvent event) {
    }

    public void onPlayerInteract(PlayerInteractEvent event) {
    }
}
