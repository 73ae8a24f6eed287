/* Stand-in for Bukkit's EntityShootBowEvent: the bow's own shot; cancelling it removes the arrow. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class EntityShootBowEvent extends EntityEvent {

    private final Entity projectile;

    public EntityShootBowEvent(LivingEntity shooter, Entity projectile) {
        super(shooter);
        this.projectile = projectile;
    }

    public Entity getProjectile() {
        return projectile;
    }
}
