/* Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says of the plug-in. */
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {

    private final Map<String, Object> yml;

    public PluginDescriptionFile(Map<String, Object> yml) {
        this.yml = yml;
    }

    public String getName() {
        return String.valueOf(yml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yml.get("main"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    /** Each command's settings (usage, …) by its name. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
    }

    /** The default of a permission node: true, false, "op" or "not op"; null when plugin.yml names none. */
    @SuppressWarnings("unchecked")
    public Object getPermissionDefault(String node) {
        Map<String, Object> perm = ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).get(node);
        return perm == null ? null : perm.get("default");
    }
}
