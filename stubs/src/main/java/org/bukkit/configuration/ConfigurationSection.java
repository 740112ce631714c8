// Stand-in for the Bukkit 1.12.2 API: a section of a configuration, read and written by dotted paths. A value
// missing here is looked up in the root's defaults, except by the getters that are given a default of their own.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    public void setDefaults(ConfigurationSection defaults) {
        root.defaults = defaults;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection) {
                for (String child : ((ConfigurationSection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    /** The section that holds the last part of the path, made on the way when create is set. */
    private ConfigurationSection parentOf(String[] parts, boolean create) {
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (!create) {
                    return null;
                }
                child = new ConfigurationSection(section, parts[i]);
                section.map.put(parts[i], child);
            }
            section = (ConfigurationSection) child;
        }
        return section;
    }

    /**
     * An empty path looks up the key "" here, unlike Bukkit, which returns the section itself.
     */
    public Object get(String path, Object def) {
        String[] parts = path.split("\\.");
        ConfigurationSection parent = parentOf(parts, false);
        Object value = parent == null ? null : parent.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    private Object getDefault(String path) {
        ConfigurationSection rootDefaults = root.defaults;
        return rootDefaults == null ? null : rootDefaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        // Setting null on a missing path still creates the sections along the way, unlike Bukkit,
        // which returns without creating them.
        ConfigurationSection parent = parentOf(parts, true);
        if (value == null) {
            parent.map.remove(parts[parts.length - 1]);
        } else {
            parent.map.put(parts[parts.length - 1], value);
        }
    }

    public ConfigurationSection createSection(String path) {
        String[] parts = path.split("\\.");
        ConfigurationSection parent = parentOf(parts, true);
        ConfigurationSection section = new ConfigurationSection(parent, parts[parts.length - 1]);
        parent.map.put(parts[parts.length - 1], section);
        return section;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        // When only the defaults hold a section here, their own section is returned, unlike
        // Bukkit, which creates an empty one in this configuration and returns that.
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean && (Boolean) def);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    /** The section as plain maps and values, the way it is written to a file. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof ConfigurationSection ? ((ConfigurationSection) value).toMap() : value);
        }
        return result;
    }

    /** Puts the values of a map read from a file into this section, each map as a section of its own. */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            // A key that holds dots is stored as one key here, unlike Bukkit, which splits it into
            // nested sections as set does.
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                ConfigurationSection child = new ConfigurationSection(this, key);
                map.put(key, child);
                child.fill((Map<?, ?>) entry.getValue());
            } else if (entry.getValue() != null) {
                map.put(key, entry.getValue());
            }
        }
    }
}
