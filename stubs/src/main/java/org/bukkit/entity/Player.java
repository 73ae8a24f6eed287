/*
 * Stand-in for Bukkit's Player, played from the console. It fills its block and the one above,
 * faces one of the six block faces, and sees its messages printed as "[NAME] text".
 */
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender {

    private final String name;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private BlockFace facing = BlockFace.EAST;

    public Player(Server server, String name, boolean op, Location location) {
        super(server, location);
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    /** Two Player objects with one name are the same player, as on the server. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Player && ((Player) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public void teleport(Location location, BlockFace facing) {
        this.location = location;
        this.facing = facing;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    /** The player's own setting, else the default plugin.yml gives the node, else true for ops. */
    public boolean hasPermission(String node) {
        if (permissions.containsKey(node)) {
            return permissions.get(node);
        }
        Object def = getServer().getPermissionDefault(node);
        if (def instanceof Boolean) {
            return (Boolean) def;
        }
        return "not op".equals(def) ? !op : op;
    }

    public void sendMessage(String message) {
        getServer().print("[" + name + "] " + message.replaceAll("\u00a7.", ""));
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void updateInventory() {
    }

    /** Spawns an arrow in the middle of the block above the player's feet, flying the way it faces. */
    public Arrow shootArrow() {
        Location l = getLocation();
        Arrow arrow = new Arrow(this, new Location(getWorld(), l.getBlockX() + 0.5, l.getBlockY() + 1.5, l.getBlockZ() + 0.5), facing);
        getServer().getArrows().add(arrow);
        return arrow;
    }
}
