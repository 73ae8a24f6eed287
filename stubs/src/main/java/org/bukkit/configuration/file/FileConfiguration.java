/*
 * Stand-in for Bukkit's FileConfiguration: the plug-in's config.yml, with defaults from the
 * config.yml in its jar. A value comes from the file, else the defaults, else 0, false or null;
 * dotted paths reach nested sections.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;

import org.bukkit.craftbukkit.YamlFiles;

public class FileConfiguration {

    private final File file;
    private final Map<String, Object> values;
    private final Map<String, Object> defaults;
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public FileConfiguration(File file, Map<String, Object> defaults) {
        this.file = file;
        this.values = YamlFiles.read(file);
        this.defaults = defaults;
    }

    public FileConfigurationOptions options() {
        return options;
    }

    private Object get(String path) {
        Object value = YamlFiles.get(values, path);
        return value != null ? value : YamlFiles.get(defaults, path);
    }

    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    /**
     * Bukkit's FileConfiguration.save takes a File or a path and throws IOException; this one
     * writes to the file given to the constructor and fails with UncheckedIOException instead.
     */
    public void save() {
        if (options.copyDefaults) {
            YamlFiles.addDefaults(values, defaults);
        }
        String header = null;
        if (options.copyHeader && options.header != null) {
            header = ("# " + options.header.replace("\n", "\n# ")).replaceAll("# $", "") + "\n";
        }
        YamlFiles.write(file, header, values);
    }
}
