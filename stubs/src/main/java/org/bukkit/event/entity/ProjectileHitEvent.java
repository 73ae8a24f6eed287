/* Stand-in for Bukkit's ProjectileHitEvent: an arrow has hit a block or a player. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class ProjectileHitEvent extends EntityEvent {

    public ProjectileHitEvent(Entity projectile) {
        super(projectile);
    }
}
