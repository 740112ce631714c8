/*
 * Picks a server for a player inside a named room and sends them there. autoMatchServer does its
 * config and status work on an asynchronous scheduler task. It reads the room's server entries
 * from RoomGui's servers config and keeps those whose last known status is online and under their
 * player cap. selectBestServer then takes the least-populated of those. The connect request and
 * every chat message go back to the main thread through sendMessageSync and connectPlayerSync, and
 * each early failure sends one localized message and ends the task.
 */
package dalretia.spigot.eternalmatching.Utils;

import dalretia.spigot.eternalmatching.gui.RoomGui;
import dalretia.spigot.eternalmatching.gui.model.ServerInfo;
import dalretia.spigot.eternalmatching.gui.model.ServerStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AutoMatch {
    private final JavaPlugin plugin;
    private final RoomGui roomGui;
    private final String serverVersion;

    public AutoMatch(JavaPlugin plugin, RoomGui roomGui) {
        this.plugin = plugin;
        this.roomGui = roomGui;
        this.serverVersion = determineServerVersion();
    }

    private String determineServerVersion() {
        // Keeps only the "1.x" part after "(MC: " in the server's version text, so "... (MC:
        // 1.20.4)" becomes "1.20"; if that pattern is absent, replaceAll returns the text
        // unchanged and the checks below scan the full string.
        String bukkitVersion = Bukkit.getVersion().replaceAll(".*\\(MC: (1\\.\\d+).*", "$1");
        // Each check is a substring test on the captured text, so "1.20" reaches only the "1.20"
        // line; anything outside 1.8 through 1.21 yields "unknown".
        if (bukkitVersion.contains("1.8")) return "1.8";
        if (bukkitVersion.contains("1.9")) return "1.9";
        if (bukkitVersion.contains("1.10")) return "1.10";
        if (bukkitVersion.contains("1.11")) return "1.11";
        if (bukkitVersion.contains("1.12")) return "1.12";
        if (bukkitVersion.contains("1.13")) return "1.13";
        if (bukkitVersion.contains("1.14")) return "1.14";
        if (bukkitVersion.contains("1.15")) return "1.15";
        if (bukkitVersion.contains("1.16")) return "1.16";
        if (bukkitVersion.contains("1.17")) return "1.17";
        if (bukkitVersion.contains("1.18")) return "1.18";
        if (bukkitVersion.contains("1.19")) return "1.19";
        if (bukkitVersion.contains("1.20")) return "1.20";
        if (bukkitVersion.contains("1.21")) return "1.21";
        return "unknown";
    }

    public void autoMatchServer(Player player, String roomKey) {
        // Everything up to choosing a server runs off the main thread; anything that touches the
        // player is handed to sendMessageSync or connectPlayerSync, which schedule main-thread
        // tasks.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // 1. 验证房间键
            if (roomKey == null || roomKey.isEmpty()) {
                // This failure message fills %player%, while the room-related messages below fill
                // {room}.
                String message = Lang.getMessage("invalid-room-key")
                        .replace("%player%", player.getName());
                sendMessageSync(player, message);
                return;
            }

            // 2. 从配置获取房间服务器列表
            YamlConfiguration config = roomGui.getServersConfig();
            if (config == null) {
                String message = Lang.getMessage("server-config-load-failed")
                        .replace("%player%", player.getName());
                sendMessageSync(player, message);
                return;
            }

            if (!config.contains("rooms." + roomKey)) {
                String message = Lang.getMessage("auto-match.room-not-found")
                        .replace("{room}", roomKey);
                sendMessageSync(player, message);
                return;
            }

            // 3. 获取房间下的所有服务器
            ConfigurationSection roomSection = config.getConfigurationSection("rooms." + roomKey);
            // contains is also true when the room key holds a plain value rather than a section,
            // so that case gets the same room-not-found reply.
            if (roomSection == null) {
                String message = Lang.getMessage("auto-match.room-not-found")
                        .replace("{room}", roomKey);
                sendMessageSync(player, message);
                return;
            }

            List<ServerInfo> servers = new ArrayList<>();
            // getKeys(false) lists only the direct children of the room, and entries that are
            // plain values rather than sections are skipped.
            for (String serverId : roomSection.getKeys(false)) {
                if (roomSection.isConfigurationSection(serverId)) {
                    ConfigurationSection serverSection = roomSection.getConfigurationSection(serverId);
                    if (serverSection != null) {
                        // 获取 expected-players 值，如果不存在则设为 -1
                        int expectedPlayers = serverSection.getInt("expected-players", -1);
                        // Missing fields fall back to the server id as name, localhost, port
                        // 25565, an empty expected MOTD and -1 players, which means no cap.
                        servers.add(new ServerInfo(
                                serverId,
                                serverSection.getString("name", serverId),
                                serverSection.getString("address", "localhost"),
                                serverSection.getInt("port", 25565),
                                serverSection.getString("expected-motd", ""),
                                expectedPlayers
                        ));
                    }
                }
            }

            // 4. 检查所有服务器的已知状态
            List<ServerInfo> availableServers = new ArrayList<>();
            if (roomGui != null) {  // 确保 roomGui 不为空
                for (ServerInfo server : servers) {
                    ServerStatus status = roomGui.getServerStatus(server.getId());
                    // A server qualifies only with a known online status and, when its cap is
                    // positive, fewer players than the cap: with cap 10, 9 online passes and 10
                    // fails; a cap of 0 or -1 accepts any count.
                    if (status != null && status.isOnline() &&
                            (server.getExpectedPlayers() <= 0 || status.getOnlinePlayers() < server.getExpectedPlayers())) {
                        availableServers.add(server);
                    }
                }
            }

            // 5. 选择最佳服务器
            if (availableServers.isEmpty()) {
                String message = Lang.getMessage("auto-match.no-available-servers")
                        .replace("{room}", roomKey);
                sendMessageSync(player, message);
                return;
            }

            // 6. 获取房间总人数
            int roomPlayers = roomGui.getRoomStatistics(roomKey).getOrDefault("roompeople", 0);

            // Sorting by display name fixes the order before selectBestServer, so equal player
            // counts resolve the same way each time.
            availableServers.sort(Comparator.comparing(ServerInfo::getName));
            ServerInfo selectedServer = selectBestServer(availableServers);

            // 7. 连接玩家
            connectPlayerSync(player, selectedServer.getId(), roomPlayers);

            // 8. 发送正在连接消息
            String message = Lang.getMessage("auto-match.connecting")
                    .replace("{server}", selectedServer.getName());
            sendMessageSync(player, message);
        });
    }

    private void sendMessageSync(Player player, String message) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Colour codes are translated at send time for every message this class sends.
            String coloredMessage = ColorCode.color(message);
            player.sendMessage(coloredMessage);
        });
    }

    private void connectPlayerSync(Player player, String serverId, int roomPlayers) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            new SendToBungeeServer(plugin).connect(player, serverId, roomPlayers);
        });
    }

    private ServerInfo selectBestServer(List<ServerInfo> servers) {
        // A single candidate is returned without another status lookup.
        if (servers.size() == 1) {
            return servers.get(0);
        }

        // Counts are read again from RoomGui here, with 0 if a status has since disappeared.
        Map<ServerInfo, Integer> playerCounts = new HashMap<>();
        for (ServerInfo server : servers) {
            ServerStatus status = roomGui.getServerStatus(server.getId());
            playerCounts.put(server, status != null ? status.getOnlinePlayers() : 0);
        }

        // Stream min keeps the first of equal elements, so with name-sorted counts A=3, B=1, C=1
        // the result is B.
        return servers.stream()
                .min(Comparator.comparingInt(playerCounts::get))
                .orElse(servers.get(new Random().nextInt(servers.size())));
    }
}
