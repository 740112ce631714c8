// Stand-in for the Bukkit 1.12.2 API: what owns an inventory (the plugin's menus have none).
package org.bukkit.inventory;

public interface InventoryHolder {
}
