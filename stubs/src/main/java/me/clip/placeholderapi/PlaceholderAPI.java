// Stand-in for PlaceholderAPI (not served by any registry here): fills its built-in player placeholders.
// The plugin calls it only when a plugin named PlaceholderAPI is enabled.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() { }

    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_name%", player.getName())
                .replace("%player_displayname%", player.getDisplayName())
                .replace("%player_uuid%", player.getUniqueId().toString());
    }
}
