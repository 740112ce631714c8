// Stand-in for the Bukkit 1.12.2 API: receives plugin messages that reach the server on a channel.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
