// Stand-in for the Bukkit 1.12.2 API: the enchantment that the plugin puts on items to make them glow.
package org.bukkit.enchantments;

public enum Enchantment {
    DURABILITY
}
