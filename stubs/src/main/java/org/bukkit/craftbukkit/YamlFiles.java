/* Part of the stand-in server: reads and writes the YAML of plugin.yml and config.yml through SnakeYAML. */
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class YamlFiles {

    private YamlFiles() {
    }

    /** The values of a YAML document; empty when there is none. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(InputStream in) {
        Object values = in == null ? null : new Yaml().load(in);
        return values instanceof Map ? (Map<String, Object>) values : new LinkedHashMap<>();
    }

    public static Map<String, Object> read(File file) {
        try (InputStream in = file.exists() ? Files.newInputStream(file.toPath()) : null) {
            return read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The comment lines at the top of the file, each ending in a newline; null when there are none. */
    public static String header(File file) {
        StringBuilder header = new StringBuilder();
        try {
            List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : List.of();
            for (int i = 0; i < lines.size() && lines.get(i).startsWith("#"); i++) {
                header.append(lines.get(i)).append('\n');
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return header.length() == 0 ? null : header.toString();
    }

    /** Writes the header as it is, then the values. */
    public static void write(File file, String header, Map<String, Object> values) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.writeString(file.toPath(), (header == null ? "" : header) + new Yaml(options).dump(values), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value at a dotted path through nested sections, or null. */
    public static Object get(Map<String, Object> values, String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    /** Puts each default that the values lack into them, section by section. */
    @SuppressWarnings("unchecked")
    public static void addDefaults(Map<String, Object> values, Map<String, Object> defaults) {
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            Object value = values.get(e.getKey());
            if (value instanceof Map && e.getValue() instanceof Map) {
                addDefaults((Map<String, Object>) value, (Map<String, Object>) e.getValue());
            } else if (value == null) {
                values.put(e.getKey(), e.getValue());
            }
        }
    }
}
