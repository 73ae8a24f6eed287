/* Stand-in for Bukkit's EntityDamageEvent: the damage an entity is about to take, and why. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {

    public enum DamageCause {
        PROJECTILE
    }

    private final DamageCause cause;
    private int damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, int damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }
}
