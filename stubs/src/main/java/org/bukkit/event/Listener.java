// Stand-in for the Bukkit 1.12.2 API: a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
