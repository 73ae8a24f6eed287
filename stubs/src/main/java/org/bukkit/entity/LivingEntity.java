/* Stand-in for Bukkit's LivingEntity: an entity with health, 20 at the start. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;

public class LivingEntity extends Entity {

    private int health = 20;

    public LivingEntity(Server server, Location location) {
        super(server, location);
    }

    public int getHealth() {
        return health;
    }

    public void damage(int amount) {
        health -= amount;
    }
}
