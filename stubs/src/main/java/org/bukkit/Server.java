/*
 * Stand-in for the CraftBukkit server: one plug-in, one world, the players the console plays,
 * the arrows in flight and the scheduler. What it prints goes to the console.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CraftWorld world = new CraftWorld(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Arrow> arrows = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final StringBuilder output = new StringBuilder();
    /** Held here so the logger keeps its handler. */
    private final Logger log = Logger.getLogger("Minecraft");
    private PluginDescriptionFile description;

    public Server() {
        for (Handler h : log.getHandlers()) {
            log.removeHandler(h);
        }
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord r) {
                print(r.getLevel() + " " + r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    /** Loads the plug-in that plugin.yml describes, as a server does, and gives it its commands. */
    public JavaPlugin load(ClassLoader loader, PluginDescriptionFile description) throws ReflectiveOperationException {
        this.description = description;
        for (Map.Entry<String, Map<String, Object>> c : description.getCommands().entrySet()) {
            Object usage = c.getValue() == null ? null : c.getValue().get("usage");
            commands.put(c.getKey(), new PluginCommand(usage == null ? null : usage.toString()));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.initialize(this, description);
        return plugin;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CraftWorld getWorld() {
        return world;
    }

    public Map<String, Player> getPlayers() {
        return players;
    }

    public List<Arrow> getArrows() {
        return arrows;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public Object getPermissionDefault(String node) {
        return description.getPermissionDefault(node);
    }

    /** One tick: the tasks that are due, then the arrows move. */
    public void tick() {
        scheduler.tick();
        for (Arrow arrow : new ArrayList<>(arrows)) {
            arrow.tick();
        }
        arrows.removeIf(Arrow::isDead);
    }

    public void print(String line) {
        output.append(line).append('\n');
    }

    /** What was printed since the last call. */
    public String takeOutput() {
        String text = output.toString();
        output.setLength(0);
        return text;
    }
}
