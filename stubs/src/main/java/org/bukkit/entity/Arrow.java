/*
 * Stand-in for Bukkit's Arrow: it flies straight, one block a tick, and hits the first player
 * (other than its shooter) or solid block in its way. After 100 blocks without a hit it is removed.
 */
package org.bukkit.entity;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.ProjectileHitEvent;

public class Arrow extends Entity {

    private static final Set<Material> PASSABLE = EnumSet.of(Material.AIR, Material.WATER, Material.STATIONARY_WATER,
            Material.SNOW, Material.LONG_GRASS, Material.SAPLING, Material.TORCH, Material.REDSTONE_TORCH_ON,
            Material.REDSTONE_TORCH_OFF, Material.FIRE);

    private final Player shooter;
    private final BlockFace direction;
    private int flown;
    private boolean stuck;

    public Arrow(Player shooter, Location location, BlockFace direction) {
        super(shooter.getServer(), location);
        this.shooter = shooter;
        this.direction = direction;
    }

    public LivingEntity getShooter() {
        return shooter;
    }

    public boolean isStuck() {
        return stuck;
    }

    /** One tick of flight: a hit on the next block, or a step into it. */
    public void tick() {
        if (stuck || isDead()) {
            return;
        }
        Location l = getLocation();
        int x = l.getBlockX() + direction.getModX(), y = l.getBlockY() + direction.getModY(), z = l.getBlockZ() + direction.getModZ();
        for (Player p : getServer().getPlayers().values()) {
            Location pl = p.getLocation();
            if (p != shooter && pl.getBlockX() == x && pl.getBlockZ() == z && (y == pl.getBlockY() || y == pl.getBlockY() + 1)) {
                EntityDamageByEntityEvent event = getServer().getPluginManager().callEvent(
                        new EntityDamageByEntityEvent(this, p, DamageCause.PROJECTILE, 6));
                if (!event.isCancelled()) {
                    p.damage(event.getDamage());
                }
                getServer().print("arrow " + getEntityId() + " hit " + p.getName() + " for " + event.getDamage());
                getServer().getPluginManager().callEvent(new ProjectileHitEvent(this));
                remove();
                return;
            }
        }
        if (!PASSABLE.contains(getWorld().getBlockAt(x, y, z).getType())) {
            // The arrow stops on the face between its block and the hit one.
            location = new Location(getWorld(), direction.getModX() == 0 ? l.getX() : Math.max(x, l.getBlockX()),
                    direction.getModY() == 0 ? l.getY() : Math.max(y, l.getBlockY()),
                    direction.getModZ() == 0 ? l.getZ() : Math.max(z, l.getBlockZ()));
            stuck = true;
            getServer().print("arrow " + getEntityId() + " hit " + x + " " + y + " " + z);
            getServer().getPluginManager().callEvent(new ProjectileHitEvent(this));
            return;
        }
        location = new Location(getWorld(), l.getX() + direction.getModX(), l.getY() + direction.getModY(), l.getZ() + direction.getModZ());
        if (++flown >= 100) {
            remove();
        }
    }
}
