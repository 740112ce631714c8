// Stand-in for the Bukkit 1.12.2 API: flags that hide parts of an item's tooltip.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
