/* Stand-in for Bukkit's EntityListener: a plug-in overrides the handlers of the types it registers. */
package org.bukkit.event.entity;

import org.bukkit.event.Listener;

public class EntityListener implements Listener {

    public void onEntityDamage(EntityDamageEvent event) {
    }

    public void onProjectileHit(ProjectileHitEvent event) {
    }
}
