/*
 * Stand-in for Bukkit's JavaPlugin: the plug-in's server, description, commands and its two
 * configs in plugins/<name>/config.yml (getConfiguration, and getConfig with the jar's defaults).
 */
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.YamlFiles;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.util.config.Configuration;

public abstract class JavaPlugin {

    private Server server;
    private PluginDescriptionFile description;
    private File configFile;
    private Configuration configuration;
    private FileConfiguration config;

    /** Called by the server as it loads the plug-in; reads the config file. */
    public final void initialize(Server server, PluginDescriptionFile description) {
        this.server = server;
        this.description = description;
        this.configFile = new File(new File("plugins", description.getName()), "config.yml");
        this.configuration = new Configuration(configFile);
        configuration.load();
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public PluginCommand getCommand(String name) {
        return server.getCommand(name);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = new FileConfiguration(configFile, YamlFiles.read(getClass().getClassLoader().getResourceAsStream("config.yml")));
    }

    public void saveConfig() {
        getConfig().save();
    }
}
