/*
 * Stand-in for Bukkit's old Configuration: the plug-in's config.yml. A get with a default puts the
 * default in when the file has no value there; save writes the header, then the values.
 */
package org.bukkit.util.config;

import java.io.File;
import java.util.Map;

import org.bukkit.craftbukkit.YamlFiles;

public class Configuration {

    private final File file;
    private Map<String, Object> values;
    private String header;

    public Configuration(File file) {
        this.file = file;
    }

    public void load() {
        values = YamlFiles.read(file);
        header = YamlFiles.header(file);
    }

    public void save() {
        YamlFiles.write(file, header, values);
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    private Object get(String path, Object def, Class<?> type) {
        Object value = values.get(path);
        if (!type.isInstance(value)) {
            values.put(path, def);
            return def;
        }
        return value;
    }

    public int getInt(String path, int def) {
        return ((Number) get(path, def, Number.class)).intValue();
    }

    public double getDouble(String path, double def) {
        return ((Number) get(path, def, Number.class)).doubleValue();
    }

    public boolean getBoolean(String path, boolean def) {
        return (Boolean) get(path, def, Boolean.class);
    }
}
