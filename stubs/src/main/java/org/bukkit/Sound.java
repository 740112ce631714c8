// Stand-in for the Bukkit 1.12.2 API: the sounds that the plugin plays by default, under 1.12's names.
package org.bukkit;

public enum Sound {
    BLOCK_WOOD_BREAK,
    ENTITY_VILLAGER_NO
}
