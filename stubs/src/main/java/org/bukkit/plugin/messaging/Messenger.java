// Stand-in for the Bukkit 1.12.2 API: the plugin channels that each plugin may send on and listens to.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();

    private static String key(Plugin plugin, String channel) {
        return plugin.getName() + " " + channel;
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(key(plugin, channel));
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(key(plugin, channel));
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(key(plugin, channel));
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // One listener per plugin and channel, a new one replacing the old; Bukkit keeps each
        // listener and checks channel names.
        incoming.put(key(plugin, channel), listener);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(key(plugin, channel), listener);
    }
}
