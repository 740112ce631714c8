// Stand-in for the Bukkit 1.12.2 API: a metadata value that holds one object, read as the type asked for.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public int asInt() {
        return (int) asLong();
    }

    @Override
    public long asLong() {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Trims first; Bukkit doesn't, giving 0 for " 7".
            return Long.parseLong(asString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean asBoolean() {
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // Other objects parse their text here; Bukkit returns true for any non-null one.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(asString());
    }

    @Override
    public String asString() {
        return value == null ? "" : value.toString();
    }
}
