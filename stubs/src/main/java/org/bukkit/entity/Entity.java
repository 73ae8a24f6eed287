/* Stand-in for Bukkit's Entity. Entity ids count up across the whole JVM, as they do in a server. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

/**
 * getLocation hands back the stored Location itself, unlike Bukkit, which returns a copy, so
 * changing it moves this entity.
 */
public class Entity {

    private static int nextId = 1;

    private final int id = nextId++;
    private final Server server;
    protected Location location;
    private boolean dead;
    private int fireTicks;

    public Entity(Server server, Location location) {
        this.server = server;
        this.location = location;
    }

    public Server getServer() {
        return server;
    }

    public int getEntityId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }
}
