// Stand-in for the Bukkit 1.12.2 API: the sounds that the plugin and its shipped config name, under 1.12's names.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_PLING,
    BLOCK_WOOD_BREAK,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO,
    UI_BUTTON_CLICK
}
