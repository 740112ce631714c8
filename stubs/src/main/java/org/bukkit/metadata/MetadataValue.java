// Stand-in for the Bukkit 1.12.2 API: a value that a plugin attaches to a player.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Plugin getOwningPlugin();

    Object value();

    int asInt();

    long asLong();

    boolean asBoolean();

    String asString();
}
