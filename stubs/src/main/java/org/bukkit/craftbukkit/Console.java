/*
 * The stand-in server's console: `java -jar server.jar PLUGIN.jar` loads the plug-in, enables it,
 * then plays the server and its players from the lines of standard input until `stop` or the end
 * of input. Tests start it on the plug-in of their classpath and feed it the same lines.
 */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Console {

    private final Server server = new Server();
    private final JavaPlugin plugin;
    private boolean stopped;

    /** Loads the plug-in whose plugin.yml the class loader holds; its data folder is plugins/<name>/. */
    public Console(ClassLoader loader) throws ReflectiveOperationException {
        plugin = server.load(loader, new PluginDescriptionFile(YamlFiles.read(loader.getResourceAsStream("plugin.yml"))));
    }

    /** Enables the plug-in and returns what that printed. */
    public String start() {
        plugin.onEnable();
        return server.takeOutput();
    }

    /** Runs console lines (one, or several split by newlines) and returns what they printed. */
    public String run(String lines) {
        for (String line : lines.split("\n")) {
            line = line.trim();
            if (stopped || line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (!run(line.split("\\s+"))) {
                    server.print("? " + line);
                }
            } catch (RuntimeException e) {
                server.print("? " + line);
            }
        }
        return server.takeOutput();
    }

    private Player player(String name) {
        return Objects.requireNonNull(server.getPlayers().get(name));
    }

    private static int i(String number) {
        return Integer.parseInt(number);
    }

    private boolean run(String[] w) {
        CraftWorld world = server.getWorld();
        switch (w[0]) {
        case "join": {
            if (w.length > 3 || w.length == 3 && !w[2].equals("op")) {
                return false;
            }
            Player p = new Player(server, w[1], w.length == 3, new Location(world, 0.5, 64.5, 0.5));
            server.getPlayers().put(w[1], p);
            server.getPluginManager().callEvent(new PlayerJoinEvent(p));
            return true;
        }
        case "quit":
        case "kick": {
            Player p = player(w[1]);
            // On a server a cancelled PlayerKickEvent keeps the player, and a kick is followed by
            // PlayerQuitEvent; here kick fires only PlayerKickEvent and removes the player either
            // way.
            server.getPluginManager().callEvent(w[0].equals("quit") ? new PlayerQuitEvent(p) : new PlayerKickEvent(p));
            server.getPlayers().remove(w[1]);
            return true;
        }
        case "perm":
            if (!w[3].matches("true|false")) {
                return false;
            }
            player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            return true;
        case "give":
            player(w[1]).getInventory().setItem(i(w[2]), new ItemStack(Material.valueOf(w[3].toUpperCase()), i(w[4])));
            return true;
        case "hold":
            player(w[1]).getInventory().setHeldItemSlot(Objects.checkIndex(i(w[2]), 36));
            return true;
        case "tp":
            player(w[1]).teleport(new Location(world, i(w[2]) + 0.5, i(w[3]) + 0.5, i(w[4]) + 0.5), BlockFace.valueOf(w[5].toUpperCase()));
            return true;
        case "set": {
            Block block = world.getBlockAt(i(w[1]), i(w[2]), i(w[3]));
            block.setType(Material.valueOf(w[4].toUpperCase()));
            if (w.length > 5) {
                block.setData((byte) i(w[5]));
            }
            return true;
        }
        case "click": {
            Player p = player(w[1]);
            Block block = w.length > 2 ? world.getBlockAt(i(w[2]), i(w[3]), i(w[4])) : null;
            PlayerInteractEvent event = server.getPluginManager().callEvent(new PlayerInteractEvent(p,
                    block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, p.getInventory().getItemInHand(), block));
            if (event.isCancelled()) {
                server.print("cancelled");
            } else if (event.useItemInHand() == Event.Result.DENY) {
                server.print("item use denied");
            }
            return true;
        }
        case "shoot": {
            Player p = player(w[1]);
            PlayerInventory inventory = p.getInventory();
            ItemStack bow = inventory.getItemInHand();
            if (bow != null && bow.getType() == Material.BOW && inventory.contains(Material.ARROW)) {
                Arrow arrow = p.shootArrow();
                if (server.getPluginManager().callEvent(new EntityShootBowEvent(p, arrow)).isCancelled()) {
                    arrow.remove();
                } else {
                    int slot = inventory.first(Material.ARROW);
                    ItemStack arrows = inventory.getItem(slot);
                    arrows.setAmount(arrows.getAmount() - 1);
                    if (arrows.getAmount() == 0) {
                        inventory.setItem(slot, null);
                    }
                }
            }
            return true;
        }
        case "cmd": {
            Player p = player(w[1]);
            PluginCommand command = server.getCommand(w[2].toLowerCase());
            if (command == null) {
                return false;
            }
            boolean done = true;
            try {
                done = command.getExecutor().onCommand(p, command, w[2], Arrays.copyOfRange(w, 3, w.length));
            } catch (RuntimeException e) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not run /" + w[2], e);
            }
            // Bukkit sends the usage line by line and only when it is not empty; here any non-null
            // usage goes out as one message, even an empty one.
            if (!done && command.getUsage() != null) {
                p.sendMessage(command.getUsage().replace("<command>", w[2]));
            }
            return true;
        }
        case "tick":
            for (int n = w.length > 1 ? i(w[1]) : 1; n > 0; n--) {
                server.tick();
            }
            return true;
        case "block": {
            Block block = world.getBlockAt(i(w[1]), i(w[2]), i(w[3]));
            server.print(w[1] + " " + w[2] + " " + w[3] + " " + block.getType() + " data " + block.getData()
                    + " light " + world.getHandle().getLightLevel(i(w[1]), i(w[2]), i(w[3])));
            return true;
        }
        case "inv": {
            PlayerInventory inventory = player(w[1]).getInventory();
            server.print("held " + inventory.getHeldItemSlot());
            for (int slot = 0; slot < 36; slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item.getType() != Material.AIR) {
                    server.print(slot + " " + item.getType() + " x" + item.getAmount());
                }
            }
            return true;
        }
        case "player": {
            Player p = player(w[1]);
            server.print(p.getName() + " health " + p.getHealth() + " fire " + p.getFireTicks() + " at " + Location.blockText(p.getLocation()));
            return true;
        }
        case "arrows":
            for (Arrow arrow : server.getArrows()) {
                if (!arrow.isDead()) {
                    server.print("arrow " + arrow.getEntityId() + " at " + Location.blockText(arrow.getLocation()) + (arrow.isStuck() ? " stuck" : " flying"));
                }
            }
            return true;
        case "stop":
            plugin.onDisable();
            stopped = true;
            return true;
        default:
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar server.jar PLUGIN.jar");
            System.exit(2);
        }
        Console console = new Console(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        System.out.print(console.start());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !console.stopped && (line = in.readLine()) != null;) {
            System.out.print(console.run(line));
        }
        System.out.print(console.run("stop"));
    }
}
