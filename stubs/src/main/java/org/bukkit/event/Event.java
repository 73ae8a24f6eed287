/* Stand-in for Bukkit's Event, with the event types, priorities and results the plug-ins name. */
package org.bukkit.event;

import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public abstract class Event {

    public enum Type {
        PLAYER_INTERACT(PlayerInteractEvent.class), PLAYER_JOIN(PlayerJoinEvent.class), PLAYER_QUIT(PlayerQuitEvent.class),
        PLAYER_KICK(PlayerKickEvent.class), ENTITY_DAMAGE(EntityDamageEvent.class), PROJECTILE_HIT(ProjectileHitEvent.class);

        private final Class<? extends Event> eventClass;

        Type(Class<? extends Event> eventClass) {
            this.eventClass = eventClass;
        }

        public Class<? extends Event> getEventClass() {
            return eventClass;
        }
    }

    /** Handlers run from Lowest to Monitor. */
    public enum Priority {
        Lowest, Low, Normal, High, Highest, Monitor
    }

    /**
     * Bukkit's Event.Result also has ALLOW, which this stub leaves out.
     */
    public enum Result {
        DENY, DEFAULT
    }

    /**
     * In Bukkit only events that implement Cancellable can be cancelled; here every event can be.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
