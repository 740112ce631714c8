// Stand-in for the Bukkit 1.12.2 API: a world, known here by its name only.
package org.bukkit;

public interface World {
    String getName();
}
