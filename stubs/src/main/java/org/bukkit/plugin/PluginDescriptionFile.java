// Stand-in for the Bukkit 1.12.2 API: what a plugin's plugin.yml says of it.
package org.bukkit.plugin;

import org.bukkit.configuration.ConfigurationSection;

public class PluginDescriptionFile {
    private final ConfigurationSection yaml;

    public PluginDescriptionFile(ConfigurationSection yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        // A missing name gives null here; Bukkit rejects such a plugin.yml.
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }
}
