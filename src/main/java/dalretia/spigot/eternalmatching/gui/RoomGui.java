/*
 * Shows the servers of one room from servers.yml as a paged chest menu, pings each server for its
 * status, and sends the player to the chosen server through the BungeeCord channel. Opening or
 * refreshing stores a random task id in player metadata, loads and pings the servers on background
 * threads, and then builds the inventory on the main thread only if that id is still current.
 * Player metadata holds the open flag, room, page, task id and last action time. A shared status
 * cache lets menus, click handling and the public room statistics reuse recent pings. The config,
 * gui, room-item and servers files are read again from disk at almost every use.
 */
package dalretia.spigot.eternalmatching.gui;

import dalretia.spigot.eternalmatching.Utils.ColorCode;
import dalretia.spigot.eternalmatching.Utils.Lang;
import dalretia.spigot.eternalmatching.Utils.SendToBungeeServer;
import dalretia.spigot.eternalmatching.gui.model.ServerInfo;
import dalretia.spigot.eternalmatching.gui.model.ServerStatus;
import dalretia.spigot.eternalmatching.gui.ping.ServerPinger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registered both as a Bukkit event listener and as the incoming BungeeCord plugin-message handler
 * in the constructor, so one instance must be created per plugin and torn down with onDisable.
 */
public class RoomGui implements Listener, PluginMessageListener {

    /**
     * Boolean flag set only after the menu inventory is opened; isRoomGuiOpen reads it to decide
     * whether clicks are cancelled and whether a close should clear the menu state.
     */
    public static final String METADATA_KEY = "RoomGuiOpen";
    /**
     * Holds the room name as a string so clicks, paging and refresh can rebuild the same room
     * without being passed it again.
     */
    public static final String ROOM_METADATA_KEY = "RoomGuiRoom";

    /**
     * Fixed height used for page-size arithmetic; the actual inventory height comes from the rows
     * value in gui.yml, which may differ.
     */
    private static final int ROWS = 6;
    /**
     * Every row except the bottom control row: (6 - 1) * 9 = 45 slots, used when edge avoidance is
     * off.
     */
    private static final int SERVERS_PER_PAGE = (ROWS - 1) * 9;
    /**
     * Capped at four threads; on a two-core machine the pool gets two.
     */
    private static final int THREAD_POOL_SIZE = Math.min(4, Runtime.getRuntime().availableProcessors());
    /**
     * Permit count for pingSemaphore, which limits concurrent pings only in the two all-rooms
     * methods at the end of the class.
     */
    private static final int MAX_CONCURRENT_PINGS = 4;
    /**
     * Milliseconds that must pass after the stored last action time before canPerformAction
     * accepts another open or click.
     */
    private static final long ACTION_COOLDOWN = 1000;

    private final JavaPlugin plugin;
    /**
     * Shared by every ping future in this class; tasks submitted after onDisable shuts it down are
     * rejected.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    /**
     * Fair-share limiter across concurrent callers of getAllRoomsOnlineStatus and
     * getAllRoomsServerCounts; menu opens and refreshes do not acquire it.
     */
    private final Semaphore pingSemaphore = new Semaphore(MAX_CONCURRENT_PINGS);
    /**
     * Keyed by server id and written from pool threads, hence the concurrent map; entries are
     * replaced, never removed.
     */
    private final Map<String, ServerStatus> statusCache = new ConcurrentHashMap<>();
    /**
     * Age in milliseconds after which a cached status is pinged again.
     */
    private final long CACHE_TTL = 10000;

    /**
     * Stores the page number the menu was last built for, read back as an int on clicks and
     * refresh.
     */
    private final String pageMetadataKey = "RoomGuiPage";
    /**
     * Stores the UUID of the newest open or refresh; async results carrying an older id are
     * discarded.
     */
    private final String taskIdMetadataKey = "RoomGuiTaskId";
    /**
     * Stores System.currentTimeMillis() of the last accepted action for the cooldown check.
     */
    private final String lastActionMetadataKey = "RoomGuiLastAction";

    /**
     * Built once in the constructor from the timeout and MOTD flag read at that moment;
     * reloadConfigs does not replace it.
     */
    private ServerPinger serverPinger;
    /**
     * onDisable cancels this task when it is non-null.
     */
    private BukkitTask periodicPingTask;

    /**
     * Milliseconds, clamped to 1000..5000 in loadConfigs.
     */
    private int serverTimeout;
    private boolean parsePlayerCount;
    private boolean enableMotdCheck;
    /**
     * When true, servers start at slot 10 and wrap to the next row after serversPerRow items,
     * leaving the border columns free.
     */
    private boolean avoidEdgeItems;
    /**
     * Read without bounds; it drives both the row wrapping in calculateServerSlot and the page
     * size in serversPerPage.
     */
    private int serversPerRow;
    /**
     * When true, servers not reported online (or full) are left out of the menu.
     */
    private boolean skipFailedServers;

    private Material onlineMaterial;
    private Material offlineMaterial;
    private Material unknownMaterial;
    /**
     * With allowConnectUnknown below, decides whether the lore offers and connectToServer attempts
     * a connection to a server not reported online.
     */
    private boolean allowConnectOffline;
    private boolean allowConnectUnknown;

    /**
     * Order matters: loadConfigs must run before the pinger is built, since the pinger takes
     * serverTimeout and enableMotdCheck from it, and events are registered last, once the instance
     * is fully set up.
     */
    public RoomGui(JavaPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "BungeeCord");
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "BungeeCord", this);

        loadConfigs();
        this.serverPinger = new ServerPinger(serverTimeout, enableMotdCheck);

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Ensures config.yml, gui.yml and room-item.yml exist by copying the bundled files, fills in
     * missing sections with defaults, and reads the settings into fields; save failures are
     * ignored, so the in-memory defaults are still used for this run.
     */
    private void loadConfigs() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // On first run the bundled config is copied and then the material and allow-connect
        // defaults are written over it and saved.
        if (!configFile.exists()) {
            plugin.saveResource("config.yml", false);
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection section = config.createSection("server-item-materials");
            section.set("online", "EMERALD_BLOCK");
            section.set("offline", "REDSTONE_BLOCK");
            section.set("unknown", "STONE");

            config.set("allow-connect.offline", false);
            config.set("allow-connect.unknown", false);

            try {
                config.save(configFile);
            } catch (IOException ignored) { }
        }

        // Loaded again so that both the first-run path and an existing file are read from the same
        // on-disk state.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // A missing section is created with defaults and saved, so the reads below always have a
        // section to work on.
        ConfigurationSection section = config.getConfigurationSection("server-item-materials");
        if (section == null) {
            section = config.createSection("server-item-materials");
            section.set("online", "EMERALD_BLOCK");
            section.set("offline", "REDSTONE_BLOCK");
            section.set("unknown", "STONE");
            try {
                config.save(configFile);
            } catch (IOException ignored) { }
        }

        String onlineMatName = section.getString("online", "EMERALD_BLOCK");
        String offlineMatName = section.getString("offline", "REDSTONE_BLOCK");
        String unknownMatName = section.getString("unknown", "REDSTONE_BLOCK");

        // parseMaterial returns the STONE fallback for names it cannot resolve, so a misspelled
        // material shows as stone.
        onlineMaterial = parseMaterial(onlineMatName, Material.STONE);
        offlineMaterial = parseMaterial(offlineMatName, Material.STONE);
        unknownMaterial = parseMaterial(unknownMatName, Material.STONE);

        onlineMaterial = onlineMaterial != null ? onlineMaterial : Material.EMERALD_BLOCK;
        offlineMaterial = offlineMaterial != null ? offlineMaterial : Material.REDSTONE_BLOCK;
        unknownMaterial = unknownMaterial != null ? unknownMaterial : Material.STONE;

        ConfigurationSection allowSection = config.getConfigurationSection("allow-connect");
        if (allowSection == null) {
            allowSection = config.createSection("allow-connect");
            allowSection.set("offline", false);
            allowSection.set("unknown", false);
            try {
                config.save(configFile);
            } catch (IOException ignored) { }
        }

        allowConnectOffline = allowSection.getBoolean("offline", false);
        allowConnectUnknown = allowSection.getBoolean("unknown", false);

        // Missing global section falls back to the same values as the per-key defaults.
        ConfigurationSection globalSection = config.getConfigurationSection("global");
        if (globalSection != null) {
            serverTimeout = globalSection.getInt("server-timeout", 2000);
            // Clamp example: 500 becomes 1000, 8000 becomes 5000, 2000 is kept.
            serverTimeout = Math.max(1000, Math.min(5000, serverTimeout));

            avoidEdgeItems = globalSection.getBoolean("avoid-edge-items", true);
            serversPerRow = globalSection.getInt("servers-per-row", 7);
            skipFailedServers = globalSection.getBoolean("skip-failed-servers", false);
        } else {
            serverTimeout = 2000;
            avoidEdgeItems = true;
            serversPerRow = 7;
            skipFailedServers = false;
        }

        // Both flags default to true whether the section or just the key is missing.
        ConfigurationSection serverCheckSection = config.getConfigurationSection("server-check");
        if (serverCheckSection != null) {
            parsePlayerCount = serverCheckSection.getBoolean("parse-player-count", true);
            enableMotdCheck = serverCheckSection.getBoolean("enable-motd-check", true);
        } else {
            parsePlayerCount = true;
            enableMotdCheck = true;
        }

        // Only copied when absent; the file is re-read on every menu build and click, so edits
        // apply without a reload.
        File guiFile = new File(plugin.getDataFolder(), "gui.yml");
        if (!guiFile.exists()) {
            plugin.saveResource("gui.yml", false);
        }

        // On first creation the bundled file is copied and then item, lore and status defaults are
        // written into it; createServerItem replaces the {id}, {address}, {port}, {status},
        // {limit}, {online}, {max} and {motd} placeholders from these strings.
        File roomItemFile = new File(plugin.getDataFolder(), "room-item.yml");
        if (!roomItemFile.exists()) {
            plugin.saveResource("room-item.yml", false);
            YamlConfiguration roomConfig = YamlConfiguration.loadConfiguration(roomItemFile);
            ConfigurationSection itemDefaults = roomConfig.createSection("item-defaults");
            itemDefaults.set("online-material", "EMERALD_BLOCK");
            itemDefaults.set("offline-material", "REDSTONE_BLOCK");
            itemDefaults.set("unknown-material", "STONE");
            itemDefaults.set("enchanted-online", true);
            itemDefaults.set("hide-enchants", true);

            ConfigurationSection loreDefaults = roomConfig.createSection("lore-defaults");
            loreDefaults.set("id-line", "&7ID: &f#{id}");
            loreDefaults.set("address-line", "&7Address: &f{address}:{port}");
            loreDefaults.set("status-line", "&7Status: {status}");
            loreDefaults.set("player-limit-line", "&7Player Limit: &f{limit}");
            loreDefaults.set("players-line", "&7Players: &f{online}&7/&f{max}");
            loreDefaults.set("full-line", "&cThis server is full!");
            loreDefaults.set("motd-line", "&7Description: &f{motd}");
            loreDefaults.set("click-to-join", "&aClick to join!");
            loreDefaults.set("click-to-try-offline", "&eClick to try (offline)");
            loreDefaults.set("click-to-try-unknown", "&eClick to try (unknown)");
            loreDefaults.set("server-unavailable", "&cServer unavailable");

            ConfigurationSection statusTexts = roomConfig.createSection("status-texts");
            statusTexts.set("online", "&aOnline");
            statusTexts.set("offline", "&cOffline");
            statusTexts.set("unknown", "&7Unknown");
            statusTexts.set("unavailable", "&cUnavailable");

            try {
                roomConfig.save(roomItemFile);
            } catch (IOException ignored) { }
        }
    }

    /**
     * Tries in turn: matchMaterial on the raw text, matchMaterial on the part before a colon (an
     * input such as "WOOL:1" retries with "WOOL"), Material.valueOf on the upper-cased text, and
     * finally a numeric id lookup; with a non-null fallback the result is never null.
     */
    private Material parseMaterial(String value, Material fallback) {
        // Null or empty input goes straight to the fallback.
        if (value == null || value.isEmpty()) return fallback;
        Material mat = Material.matchMaterial(value);
        if (mat != null) return mat;
        if (value.contains(":")) {
            value = value.split(":", 2)[0];
            mat = Material.matchMaterial(value);
            if (mat != null) return mat;
        }
        try {
            return Material.valueOf(value.toUpperCase());
        } catch (Exception ignored) { }
        try {
            // A non-number throws here and is swallowed, so the fallback is returned.
            int id = Integer.parseInt(value);
            Material m = Material.getMaterial(id);
            return m != null ? m : fallback;
        } catch (Exception ignored) { }
        return fallback;
    }

    /**
     * Re-reads the settings into the fields; gui.yml, room-item.yml and servers.yml are read fresh
     * at each use anyway.
     */
    public void reloadConfigs() {
        loadConfigs();
    }

    /**
     * Returns an empty list when servers.yml has no rooms section or the room key is not a
     * section.
     */
    private List<ServerInfo> getServersForRoom(String roomName) {
        List<ServerInfo> servers = new ArrayList<>();
        YamlConfiguration config = getServersConfig();
        ConfigurationSection roomsSection = config.getConfigurationSection("rooms");
        if (roomsSection == null || !roomsSection.isConfigurationSection(roomName)) {
            return servers;
        }
        ConfigurationSection roomSection = roomsSection.getConfigurationSection(roomName);
        collectServersFromSection(roomSection, servers);
        // Sorting by display name gives a stable order; click handling calls this method again and
        // maps the slot back to an index, so both calls must order the list the same way.
        servers.sort(Comparator.comparing(ServerInfo::getName));
        return servers;
    }

    /**
     * Walks nested sections: a child with a string address and an int port is a server whose key
     * becomes its id, and any other child section is treated as a group and searched recursively,
     * so servers can be grouped at any depth.
     */
    private void collectServersFromSection(ConfigurationSection section, List<ServerInfo> servers) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection serverSection = section.getConfigurationSection(key);
            if (serverSection == null) continue;
            // A port written as a quoted string fails isInt, so that section is searched as a
            // group instead of being taken as a server.
            if (serverSection.isString("address") && serverSection.isInt("port")) {
                // -1 when absent; every use treats values of zero or below as no player limit.
                int expectedPlayers = serverSection.getInt("expected-players", -1);
                servers.add(new ServerInfo(
                        key,
                        serverSection.getString("name", key),
                        serverSection.getString("address"),
                        serverSection.getInt("port"),
                        serverSection.getString("expected-motd", ""),
                        expectedPlayers
                ));
            } else {
                collectServersFromSection(serverSection, servers);
            }
        }
    }

    /**
     * Entry point for opening a room: applies the cooldown, stamps the action time, then opens
     * page 1.
     */
    public void openRoomGUI(Player player, String roomName) {
        if (!canPerformAction(player)) return;
        updateLastActionTime(player);
        openRoomGUI(player, roomName, 1);
    }

    /**
     * Closing the current inventory first lets onInventoryClose clear any previous menu state; the
     * remaining metadata, including the last-action time, is then cleared before a new task id is
     * stored.
     */
    public void openRoomGUI(Player player, String roomName, int page) {
        if (player.getOpenInventory() != null) {
            player.closeInventory();
        }
        cleanupAllRelatedMetadata(player);
        // A later open or refresh overwrites this id, so only the newest request's results reach
        // the player.
        final String taskId = UUID.randomUUID().toString();
        player.setMetadata(taskIdMetadataKey, new FixedMetadataValue(plugin, taskId));
        // Reading servers.yml and pinging run off the main thread; the join below blocks only this
        // async worker.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<ServerInfo> allServers = getServersForRoom(roomName);
            Map<String, ServerStatus> serverStatuses = new ConcurrentHashMap<>();
            AtomicInteger roomPlayers = new AtomicInteger(0);
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (ServerInfo server : allServers) {
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    ServerStatus status = getCachedOrPingServer(server);
                    serverStatuses.put(server.getId(), status);
                    // Only online servers below their limit add to the room total: a limit of 10
                    // with 10 online is left out, a limit of 0 always counts.
                    if (status.isOnline() && (server.getExpectedPlayers() <= 0 || status.getOnlinePlayers() < server.getExpectedPlayers())) {
                        roomPlayers.addAndGet(status.getOnlinePlayers());
                    }
                }, executorService);
                futures.add(future);
            }
            // Waits for every ping so the status map and total are complete before building the
            // inventory.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            final int roomPlayersFinal = roomPlayers.get();
            // Inventory work must happen on the main thread; the player may have left or started a
            // newer request while pinging.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline() || !isTaskValid(player, taskId)) return;
                try {
                    createAndOpenGUI(player, roomName, page, allServers, serverStatuses, roomPlayersFinal);
                } catch (Exception e) {
                    Lang.sendListMessage(player, "failed-to-open-server-list", e.getMessage());
                }
            });
        });
    }

    /**
     * False when no id is stored or it cannot be read, which also drops results after the menu
     * metadata was cleared.
     */
    private boolean isTaskValid(Player player, String taskId) {
        if (!player.hasMetadata(taskIdMetadataKey)) return false;
        try {
            String playerTaskId = player.getMetadata(taskIdMetadataKey).get(0).asString();
            return playerTaskId.equals(taskId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the cached status while it is younger than CACHE_TTL: pinged at time t, it is reused
     * up to t + 9999 ms and re-pinged from t + 10000 ms; concurrent misses may each ping, and the
     * last put wins.
     */
    private ServerStatus getCachedOrPingServer(ServerInfo server) {
        ServerStatus status = statusCache.get(server.getId());
        long now = System.currentTimeMillis();
        if (status != null && (now - status.getLastUpdated()) < CACHE_TTL) {
            return status;
        }
        status = serverPinger.ping(server);
        status.setLastUpdated(System.currentTimeMillis());
        statusCache.put(server.getId(), status);
        return status;
    }

    /**
     * Builds and opens the menu on the main thread from gui.yml, then records the open flag, room
     * and page; any exception is reported to the player instead of being thrown.
     */
    private void createAndOpenGUI(Player player, String roomName, int page,
                                  List<ServerInfo> allServers, Map<String, ServerStatus> serverStatuses, int roomPlayers) {
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "gui.yml"));
            ConfigurationSection guiConfig = config.getConfigurationSection("guis.room-gui");
            if (guiConfig == null) {
                Lang.sendListMessage(player, "room-gui-not-found");
                return;
            }
            String titleTemplate = guiConfig.getString("title", "&aServer List &7| &f{room} &7(Page {page})");
            // Multiplied by 9 for the inventory size, so gui.yml decides the height independently
            // of the ROWS-based page size.
            int size = guiConfig.getInt("rows", ROWS);
            int maxPages = getMaxPages(allServers.size());
            // Clamp example: 30 servers at 28 per page gives 2 pages, so a request for page 5
            // shows page 2; with no servers maxPages is 0 and the clamp still yields page 1.
            page = Math.max(1, Math.min(page, maxPages));
            String title = titleTemplate
                    .replace("{room}", roomName)
                    .replace("{page}", String.valueOf(page))
                    .replace("{max_page}", String.valueOf(maxPages))
                    .replace("{roomplayers}", String.valueOf(roomPlayers));
            Inventory gui = Bukkit.createInventory(null, size * 9, ColorCode.color(title));
            // Index of the first server on this page in the sorted list, e.g. page 2 at 28 per
            // page starts at 28.
            int startIndex = (page - 1) * serversPerPage();
            // The page slice is taken before filtering, so servers hidden by skipFailedServers
            // leave gaps rather than pulling later servers forward.
            List<ServerInfo> pageServers = allServers.stream()
                    .skip(startIndex)
                    .limit(serversPerPage())
                    .filter(s -> {
                        ServerStatus status = serverStatuses.get(s.getId());
                        if (skipFailedServers) {
                            return status != null && status.isOnline();
                        }
                        return true;
                    })
                    .collect(Collectors.toList());
            int startSlot = avoidEdgeItems ? 10 : 0;
            for (int i = 0; i < pageServers.size(); i++) {
                ServerInfo server = pageServers.get(i);
                ServerStatus status = serverStatuses.get(server.getId());
                // The slot comes from the server's position in the unfiltered page, which keeps
                // slots aligned with findServerIndexBySlot; e.g. position 8 with edge avoidance
                // and 7 per row lands in row 1, column 1: 10 + 9 + 1 = 20.
                int slot = calculateServerSlot(startSlot, allServers.indexOf(server) - startIndex);
                // The bottom row is reserved for the control buttons.
                if (slot < gui.getSize() - 9) {
                    ItemStack item = createServerItem(server, status);
                    // A null item, from a skipped server or a build error, leaves the slot empty.
                    if (item != null) gui.setItem(slot, item);
                }
            }
            addControlButtons(gui, page, maxPages, roomPlayers);
            player.openInventory(gui);
            // Set after openInventory; onInventoryClose clears these keys whenever it sees the
            // open flag, so setting them earlier would expose them to the close event of an
            // inventory being replaced.
            player.setMetadata(METADATA_KEY, new FixedMetadataValue(plugin, true));
            player.setMetadata(ROOM_METADATA_KEY, new FixedMetadataValue(plugin, roomName));
            player.setMetadata(pageMetadataKey, new FixedMetadataValue(plugin, page));
        } catch (Exception e) {
            Lang.sendListMessage(player, "failed-to-open-gui", e.getMessage());
        }
    }

    /**
     * Without edge avoidance slots are linear (index 44 is slot 44); with it, index 0 is slot 10,
     * index 6 is slot 16 and index 7 wraps to slot 19 when serversPerRow is 7.
     */
    private int calculateServerSlot(int startSlot, int index) {
        if (!avoidEdgeItems) {
            return startSlot + index;
        }
        int row = index / serversPerRow;
        int col = index % serversPerRow;
        return startSlot + (row * 9) + col;
    }

    /**
     * Reads room-item.yml for every item, picks material and status text in the order full, no
     * status, online, offline, and returns null when the server is hidden or any error occurs,
     * such as a missing section, which is logged.
     */
    private ItemStack createServerItem(ServerInfo server, ServerStatus status) {
        try {
            YamlConfiguration roomConfig = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "room-item.yml"));
            ConfigurationSection itemDefaults = roomConfig.getConfigurationSection("item-defaults");
            ConfigurationSection loreDefaults = roomConfig.getConfigurationSection("lore-defaults");
            ConfigurationSection statusTexts = roomConfig.getConfigurationSection("status-texts");

            boolean enchanted = false;
            boolean isFull = false;

            // Full only applies to an online server with a positive limit: limit 20 with 20 online
            // is full, with 19 it is not.
            if (status != null && status.isOnline() && server.getExpectedPlayers() > 0) {
                isFull = status.getOnlinePlayers() >= server.getExpectedPlayers();
            }

            String onlineMat = itemDefaults.getString("online-material", "EMERALD_BLOCK");
            String offlineMat = itemDefaults.getString("offline-material", "REDSTONE_BLOCK");
            String unknownMat = itemDefaults.getString("unknown-material", "STONE");

            Material itemMat;
            String statusText;

            if (isFull) {
                itemMat = parseMaterial(offlineMat, Material.REDSTONE_BLOCK);
                statusText = statusTexts.getString("unavailable", "&cUnavailable");
            } else if (status == null) {
                itemMat = parseMaterial(unknownMat, Material.STONE);
                statusText = statusTexts.getString("unknown", "&7Unknown");
            } else if (status.isOnline()) {
                itemMat = parseMaterial(onlineMat, Material.EMERALD_BLOCK);
                statusText = statusTexts.getString("online", "&aOnline");
                enchanted = itemDefaults.getBoolean("enchanted-online", true);
            } else {
                itemMat = parseMaterial(offlineMat, Material.REDSTONE_BLOCK);
                statusText = statusTexts.getString("offline", "&cOffline");
            }

            // Checked after the status is chosen so one place decides visibility for unknown,
            // offline and full servers alike.
            if (skipFailedServers && (status == null || !status.isOnline() || isFull)) {
                return null;
            }

            ItemStack item = new ItemStack(itemMat);
            ItemMeta meta = item.getItemMeta();
            // Without meta the bare material is returned, with no name or lore.
            if (meta == null) return item;

            String itemName = "&f" + server.getName() + " &7(" + statusText + ")";
            meta.setDisplayName(ColorCode.color(itemName));

            List<String> lore = new ArrayList<>();
            lore.add(ColorCode.color(
                    loreDefaults.getString("id-line", "&7ID: &f#{id}")
                            .replace("{id}", server.getId())
            ));
            lore.add(ColorCode.color(
                    loreDefaults.getString("address-line", "&7Address: &f{address}:{port}")
                            .replace("{address}", server.getAddress())
                            .replace("{port}", String.valueOf(server.getPort()))
            ));
            lore.add(ColorCode.color(
                    loreDefaults.getString("status-line", "&7Status: {status}")
                            .replace("{status}", statusText)
            ));

            // The limit line appears whenever a positive limit is configured, regardless of
            // status.
            if (server.getExpectedPlayers() > 0) {
                lore.add(ColorCode.color(
                        loreDefaults.getString("player-limit-line", "&7Player Limit: &f{limit}")
                                .replace("{limit}", String.valueOf(server.getExpectedPlayers()))
                ));
            }

            if (status != null && status.isOnline()) {
                lore.add(ColorCode.color(
                        loreDefaults.getString("players-line", "&7Players: &f{online}&7/&f{max}")
                                .replace("{online}", String.valueOf(status.getOnlinePlayers()))
                                .replace("{max}", String.valueOf(status.getMaxPlayers()))
                ));
                if (isFull) {
                    lore.add(ColorCode.color(loreDefaults.getString("full-line", "&cThis server is full!")));
                }
            }

            if (status != null && status.getMotd() != null && !status.getMotd().isEmpty()) {
                lore.add(ColorCode.color(
                        loreDefaults.getString("motd-line", "&7Description: &f{motd}")
                                .replace("{motd}", status.getMotd())
                ));
            }

            // Blank line separating the details from the action hint.
            lore.add("");

            // The hint follows the same order of checks as connectToServer: full, online, offline
            // allowed, unknown allowed, else unavailable.
            if (isFull) {
                lore.add(ColorCode.color(loreDefaults.getString("server-unavailable", "&cServer unavailable")));
            } else if (status != null && status.isOnline()) {
                lore.add(ColorCode.color(loreDefaults.getString("click-to-join", "&aClick to join!")));
            } else if (status != null && allowConnectOffline) {
                lore.add(ColorCode.color(loreDefaults.getString("click-to-try-offline", "&eClick to try (offline)")));
            } else if (status == null && allowConnectUnknown) {
                lore.add(ColorCode.color(loreDefaults.getString("click-to-try-unknown", "&eClick to try (unknown)")));
            } else {
                lore.add(ColorCode.color(loreDefaults.getString("server-unavailable", "&cServer unavailable")));
            }

            meta.setLore(lore);
            // Glow is only added to online, non-full items; the true flag lets the enchantment be
            // added without level restrictions.
            if (enchanted && !isFull) {
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                if (itemDefaults.getBoolean("hide-enchants", true)) hideEnchantsIfSupported(meta);
            }

            item.setItemMeta(meta);
            return item;
        } catch (Exception e) {
            plugin.getLogger().warning("Could not create the item of server " + server.getId() + ": " + e);
            return null;
        }
    }

    /**
     * Looks the method up by reflection so servers whose ItemMeta lacks it simply keep the
     * enchantment visible; any failure is ignored.
     */
    private void hideEnchantsIfSupported(ItemMeta meta) {
        try {
            Method addItemFlags = meta.getClass().getMethod("addItemFlags", ItemFlag[].class);
            // The Object cast passes the array as the single varargs argument instead of spreading
            // it.
            addItemFlags.invoke(meta, (Object) new ItemFlag[] { ItemFlag.HIDE_ENCHANTS });
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels every click while the menu flag is set, then tells controls apart by rebuilding them
     * from gui.yml and comparing material and display name; any other item is mapped from its slot
     * back to a server.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        if (!isRoomGuiOpen(player)) return;
        // Cancelled before any other check so nothing can be moved out of the menu even when the
        // click is otherwise ignored.
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        if (item == null || !item.hasItemMeta()) return;
        // Checked only after an item with meta was hit, so clicks on empty slots do not use up the
        // cooldown.
        if (!canPerformAction(player)) return;
        updateLastActionTime(player);
        String roomName = getPlayerRoomName(player);
        int currentPage = getPlayerPage(player);
        if (roomName == null) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "gui.yml"));
        ConfigurationSection guiConfig = config.getConfigurationSection("guis.room-gui");
        if (guiConfig == null) return;
        ConfigurationSection controls = guiConfig.getConfigurationSection("controls");
        ItemStack prevPage = createControlItem(controls.getConfigurationSection("previous-page"));
        ItemStack nextPage = createControlItem(controls.getConfigurationSection("next-page"));
        ItemStack refresh = createControlItem(controls.getConfigurationSection("refresh"));
        ItemStack close = createControlItem(controls.getConfigurationSection("close"));
        // Checked in this order, so if two controls share material and name the earlier branch
        // wins.
        if (isItemSimilar(item, prevPage)) {
            if (currentPage > 1) {
                openRoomGUI(player, roomName, currentPage - 1);
            }
        } else if (isItemSimilar(item, nextPage)) {
            // The page limit is recomputed from the current servers.yml rather than taken from the
            // open menu.
            List<ServerInfo> allServers = getServersForRoom(roomName);
            int maxPages = getMaxPages(allServers.size());
            if (currentPage < maxPages) {
                openRoomGUI(player, roomName, currentPage + 1);
            }
        } else if (isItemSimilar(item, refresh)) {
            // Refresh re-pings every server ignoring the cache; the message is sent before the
            // async work completes.
            refreshGUI(player, roomName, currentPage);
            Lang.sendListMessage(player, "refresh-message");
        } else if (isItemSimilar(item, close)) {
            // Metadata is cleared explicitly as well as by the close handler.
            player.closeInventory();
            cleanupPlayerMetadata(player);
        } else {
            // Raw slot numbers match the top inventory's slot indices, which calculateServerSlot
            // produces.
            int slot = event.getRawSlot();
            int startIndex = (currentPage - 1) * serversPerPage();
            List<ServerInfo> allServers = getServersForRoom(roomName);
            // -1 when the slot is not a server position or no server exists there.
            int serverIndex = findServerIndexBySlot(slot, startIndex, allServers.size());
            if (serverIndex >= 0 && serverIndex < allServers.size()) {
                ServerInfo server = allServers.get(serverIndex);
                connectToServer(player, server);
            }
        }
    }

    /**
     * A per-server metadata key blocks repeat requests for the same server until the pending check
     * finishes; status comes from the cache or a fresh ping off the main thread, and the decision
     * and transfer run back on the main thread.
     */
    private void connectToServer(Player player, ServerInfo server) {
        String connectingKey = "ConnectingToServer_" + server.getId();
        if (player.hasMetadata(connectingKey)) return;
        player.setMetadata(connectingKey, new FixedMetadataValue(plugin, true));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ServerStatus status = getCachedOrPingServer(server);
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Removed before the online check so the guard is cleared even if the player has
                // left.
                player.removeMetadata(connectingKey, plugin);
                if (!player.isOnline()) return;
                // A full server is refused before the allow-connect settings are considered: limit
                // 10 with 10 online is always refused.
                if (server.getExpectedPlayers() > 0 && status.getOnlinePlayers() >= server.getExpectedPlayers()) {
                    Lang.sendListMessage(player, "server-unavailable", server.getName());
                    return;
                }
                if (status.isOnline()) {
                    Lang.sendListMessage(player, "server-connecting", server.getName());
                    new SendToBungeeServer(plugin).connect(player, server.getId());
                } else if (status != null && allowConnectOffline) {
                    Lang.sendListMessage(player, "try-connect-offline", server.getName());
                    new SendToBungeeServer(plugin).connect(player, server.getId());
                } else if (status == null && allowConnectUnknown) {
                    Lang.sendListMessage(player, "try-connect-unknown", server.getName());
                    new SendToBungeeServer(plugin).connect(player, server.getId());
                } else {
                    Lang.sendListMessage(player, "server-unavailable", server.getName());
                }
            });
        });
    }

    /**
     * True when no time is stored or it cannot be read; stored at 1000, a click at 1999 is refused
     * (999 < 1000) and one at 2000 is accepted.
     */
    private boolean canPerformAction(Player player) {
        try {
            if (!player.hasMetadata(lastActionMetadataKey)) return true;
            long lastAction = player.getMetadata(lastActionMetadataKey).get(0).asLong();
            return System.currentTimeMillis() - lastAction >= ACTION_COOLDOWN;
        } catch (Exception e) {
            return true;
        }
    }

    private void updateLastActionTime(Player player) {
        player.setMetadata(lastActionMetadataKey, new FixedMetadataValue(plugin, System.currentTimeMillis()));
    }

    /**
     * Requires the flag to be true and an inventory to be open; any read error counts as closed.
     */
    private boolean isRoomGuiOpen(Player player) {
        try {
            return player.hasMetadata(METADATA_KEY) &&
                    player.getMetadata(METADATA_KEY).get(0).asBoolean() &&
                    player.getOpenInventory() != null &&
                    player.getOpenInventory().getTopInventory() != null;
        } catch (Exception e) {
            return false;
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clears all menu state, including the task id, so pending async results are dropped for a
        // player who left.
        cleanupAllRelatedMetadata(event.getPlayer());
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only clears state when the room menu flag is set, so closing unrelated inventories
        // leaves it alone.
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            if (isRoomGuiOpen(player)) {
                cleanupPlayerMetadata(player);
            }
        }
    }

    /**
     * Returns "roomcount" (1 if the room section exists, else 0), "roompeople" (players on online,
     * non-full servers) and "has_online_server" (1 or 0); it blocks the caller on join until every
     * ping completes, which can take up to the ping timeout for stale entries.
     */
    public Map<String, Integer> getRoomStatistics(String roomName) {
        Map<String, Integer> stats = new HashMap<>();
        AtomicInteger totalPlayers = new AtomicInteger(0);
        AtomicBoolean roomExists = new AtomicBoolean(false);
        AtomicBoolean hasOnlineServer = new AtomicBoolean(false);
        YamlConfiguration config = getServersConfig();
        ConfigurationSection roomsSection = config.getConfigurationSection("rooms");
        if (roomsSection != null && roomsSection.isConfigurationSection(roomName)) {
            ConfigurationSection roomSection = roomsSection.getConfigurationSection(roomName);
            if (roomSection != null) {
                roomExists.set(true);
                List<ServerInfo> servers = new ArrayList<>();
                collectServersFromSection(roomSection, servers);
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                for (ServerInfo server : servers) {
                    CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                        ServerStatus status = getCachedOrPingServer(server);
                        // Same full rule as elsewhere: a positive limit reached or exceeded
                        // excludes the server from both counts.
                        boolean isFull = server.getExpectedPlayers() > 0 && status.getOnlinePlayers() >= server.getExpectedPlayers();
                        if (status.isOnline() && !isFull) {
                            totalPlayers.addAndGet(status.getOnlinePlayers());
                            hasOnlineServer.set(true);
                        }
                    }, executorService);
                    futures.add(future);
                }
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            }
        }
        stats.put("roomcount", roomExists.get() ? 1 : 0);
        stats.put("roompeople", totalPlayers.get());
        stats.put("has_online_server", hasOnlineServer.get() ? 1 : 0);
        return stats;
    }

    /**
     * Uses the room and page stored on the player when present, falling back to the arguments;
     * getPlayerPage returns 1 when no page is stored, so the page argument is only used if a
     * stored value is zero or negative.
     */
    private void refreshGUI(Player player, String roomName, int page) {
        String currentRoom = getPlayerRoomName(player);
        if (currentRoom == null) currentRoom = roomName;
        int currentPage = getPlayerPage(player);
        if (currentPage <= 0) currentPage = page;
        // A fresh id makes any still-running open or older refresh discard its result.
        String taskId = UUID.randomUUID().toString();
        player.setMetadata(taskIdMetadataKey, new FixedMetadataValue(plugin, taskId));
        String finalCurrentRoom = currentRoom;
        int finalCurrentPage = currentPage;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<ServerInfo> allServers = getServersForRoom(finalCurrentRoom);
            Map<String, ServerStatus> serverStatuses = new ConcurrentHashMap<>();
            AtomicInteger roomPlayers = new AtomicInteger(0);
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (ServerInfo server : allServers) {
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    // Pings directly instead of through getCachedOrPingServer, then stores the
                    // result so later opens reuse it.
                    ServerStatus status = serverPinger.ping(server);
                    status.setLastUpdated(System.currentTimeMillis());
                    statusCache.put(server.getId(), status);
                    serverStatuses.put(server.getId(), status);
                    if (status.isOnline() && (server.getExpectedPlayers() <= 0 || status.getOnlinePlayers() < server.getExpectedPlayers())) {
                        roomPlayers.addAndGet(status.getOnlinePlayers());
                    }
                }, executorService);
                futures.add(future);
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            final int roomPlayersFinal = roomPlayers.get();
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline() || !isTaskValid(player, taskId)) return;
                createAndOpenGUI(player, finalCurrentRoom, finalCurrentPage, allServers, serverStatuses, roomPlayersFinal);
            });
        });
    }

    /**
     * Matches on material and exact display name only; lore is ignored, and items without a
     * display name never match.
     */
    private boolean isItemSimilar(ItemStack item1, ItemStack item2) {
        if (item1 == null || item2 == null) return false;
        if (item1.getType() != item2.getType()) return false;
        ItemMeta meta1 = item1.getItemMeta();
        ItemMeta meta2 = item2.getItemMeta();
        if (meta1 == null || meta2 == null) return false;
        if (!meta1.hasDisplayName() || !meta2.hasDisplayName()) return false;
        return meta1.getDisplayName().equals(meta2.getDisplayName());
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) { }

    /**
     * Places controls in the bottom row of the actual inventory: at 54 slots the row starts at 45,
     * giving previous 46, refresh 49, close 50 and next 52; previous and next appear only when
     * such a page exists.
     */
    private void addControlButtons(Inventory gui, int currentPage, int maxPages, int roomPlayers) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "gui.yml"));
        ConfigurationSection controlsConfig = config.getConfigurationSection("guis.room-gui.controls");
        if (controlsConfig == null) return;
        int row = gui.getSize() / 9 - 1;
        int startSlot = row * 9;
        if (currentPage > 1) {
            ItemStack prev = createControlItem(controlsConfig.getConfigurationSection("previous-page"));
            gui.setItem(startSlot + 1, prev);
        }
        if (currentPage < maxPages) {
            ItemStack next = createControlItem(controlsConfig.getConfigurationSection("next-page"));
            gui.setItem(startSlot + 7, next);
        }
        ItemStack refresh = createControlItem(controlsConfig.getConfigurationSection("refresh"));
        gui.setItem(startSlot + 4, refresh);
        ItemStack close = createControlItem(controlsConfig.getConfigurationSection("close"));
        gui.setItem(startSlot + 5, close);
    }

    /**
     * A missing section yields a plain barrier with no display name, which isItemSimilar can never
     * match, so that control is inert; lore is set only when the list is non-empty.
     */
    private ItemStack createControlItem(ConfigurationSection section) {
        if (section == null) return new ItemStack(Material.BARRIER);
        String materialName = section.getString("material", "ARROW");
        Material material = parseMaterial(materialName, Material.STONE);
        if (material == null) material = Material.STONE;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = section.getString("name", "Button");
            meta.setDisplayName(ColorCode.color(name));
            List<String> lore = section.getStringList("lore").stream()
                    .map(line -> ColorCode.color(line))
                    .collect(Collectors.toList());
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    // 避开边缘时每页只有中间几行可放服务器
    private int serversPerPage() {
        // With edge avoidance and 7 per row: (6 - 2) * 7 = 28 per page; without it the full 45.
        return avoidEdgeItems ? (ROWS - 2) * serversPerRow : SERVERS_PER_PAGE;
    }

    /**
     * Rounds up: 29 servers at 28 per page is 2 pages, 28 is 1, and 0 servers gives 0.
     */
    private int getMaxPages(int totalServers) {
        return (int) Math.ceil(totalServers / (double) serversPerPage());
    }

    /**
     * Inverse of calculateServerSlot by linear search over one page's positions: with edge
     * avoidance and 7 per row, slot 20 is position 8, giving startIndex + 8, and -1 when no
     * position matches or the index is past the last server.
     */
    private int findServerIndexBySlot(int slot, int startIndex, int totalServers) {
        int startSlot = avoidEdgeItems ? 10 : 0;
        for (int i = 0; i < serversPerPage(); i++) {
            int calculatedSlot = calculateServerSlot(startSlot, i);
            if (calculatedSlot == slot) {
                int serverIndex = startIndex + i;
                if (serverIndex < totalServers) {
                    return serverIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Copies the bundled servers.yml on first use and re-reads it on every call, so room edits
     * apply without a reload.
     */
    public YamlConfiguration getServersConfig() {
        File serversFile = new File(plugin.getDataFolder(), "servers.yml");
        if (!serversFile.exists()) {
            plugin.saveResource("servers.yml", false);
        }
        return YamlConfiguration.loadConfiguration(serversFile);
    }

    /**
     * Removes all five menu keys, including the last-action time, so the cooldown record goes with
     * them.
     */
    private void cleanupPlayerMetadata(Player player) {
        player.removeMetadata(METADATA_KEY, plugin);
        player.removeMetadata(ROOM_METADATA_KEY, plugin);
        player.removeMetadata(pageMetadataKey, plugin);
        player.removeMetadata(taskIdMetadataKey, plugin);
        player.removeMetadata(lastActionMetadataKey, plugin);
    }

    /**
     * Also clears the listed keys from other menus; removeMetadata only removes values owned by
     * this plugin.
     */
    private void cleanupAllRelatedMetadata(Player player) {
        cleanupPlayerMetadata(player);
        String[] otherMetadataKeys = {
                "MainGuiOpen",
                "SelectGuiOpen",
                "OtherMenuOpen"
        };
        for (String key : otherMetadataKeys) {
            if (player.hasMetadata(key)) {
                player.removeMetadata(key, plugin);
            }
        }
    }

    /**
     * Null when absent or unreadable; callers treat null as no room.
     */
    private String getPlayerRoomName(Player player) {
        try {
            if (!player.hasMetadata(ROOM_METADATA_KEY)) return null;
            return player.getMetadata(ROOM_METADATA_KEY).get(0).asString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Defaults to page 1 when absent or unreadable.
     */
    private int getPlayerPage(Player player) {
        try {
            if (!player.hasMetadata(pageMetadataKey)) return 1;
            return player.getMetadata(pageMetadataKey).get(0).asInt();
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Stops the optional task, lets queued pings finish for up to one second before forcing
     * shutdown, then unregisters both BungeeCord channels.
     */
    public void onDisable() {
        if (periodicPingTask != null) {
            periodicPingTask.cancel();
        }
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "BungeeCord", this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "BungeeCord");
    }

    /**
     * Null for an unknown id; otherwise a cached or fresh status, which can block for the ping
     * timeout on a cache miss.
     */
    public ServerStatus getServerStatus(String serverId) {
        ServerInfo server = findServerById(serverId);
        if (server == null) return null;
        return getCachedOrPingServer(server);
    }

    /**
     * Searches rooms in key order and returns the first match, so an id reused in several rooms
     * resolves to the first of them.
     */
    private ServerInfo findServerById(String serverId) {
        YamlConfiguration config = getServersConfig();
        ConfigurationSection roomsSection = config.getConfigurationSection("rooms");
        if (roomsSection == null) return null;
        for (String roomKey : roomsSection.getKeys(false)) {
            ConfigurationSection roomSection = roomsSection.getConfigurationSection(roomKey);
            List<ServerInfo> servers = new ArrayList<>();
            collectServersFromSection(roomSection, servers);
            for (ServerInfo server : servers) {
                if (server.getId().equals(serverId)) {
                    return server;
                }
            }
        }
        return null;
    }

    /**
     * Servers are gathered on the calling thread, then each room runs as one pool task pinging its
     * servers one after another under the shared semaphore; a room is true if any server is online
     * and below its limit, and a room with no servers is false.
     */
    public Map<String, Boolean> getAllRoomsOnlineStatus() {
        Map<String, Boolean> roomStatuses = new ConcurrentHashMap<>();
        YamlConfiguration config = getServersConfig();
        ConfigurationSection roomsSection = config.getConfigurationSection("rooms");
        if (roomsSection == null) return roomStatuses;
        Map<String, List<ServerInfo>> allRoomsServers = new HashMap<>();
        for (String roomKey : roomsSection.getKeys(false)) {
            ConfigurationSection roomSection = roomsSection.getConfigurationSection(roomKey);
            List<ServerInfo> servers = new ArrayList<>();
            collectServersFromSection(roomSection, servers);
            allRoomsServers.put(roomKey, servers);
        }
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (Map.Entry<String, List<ServerInfo>> entry : allRoomsServers.entrySet()) {
            final String roomKey = entry.getKey();
            final List<ServerInfo> servers = entry.getValue();
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                AtomicBoolean anyOnline = new AtomicBoolean(false);
                servers.forEach(server -> {
                    boolean acquired = false;
                    try {
                        pingSemaphore.acquire();
                        acquired = true;
                        ServerStatus status = getCachedOrPingServer(server);
                        boolean isFull = server.getExpectedPlayers() > 0 && status.getOnlinePlayers() >= server.getExpectedPlayers();
                        if (status.isOnline() && !isFull) {
                            anyOnline.set(true);
                        }
                    } catch (InterruptedException e) {
                        // The restored interrupt flag makes each later acquire in this room throw
                        // at once, so the rest of its servers are skipped and count as not online.
                        Thread.currentThread().interrupt();
                    } finally {
                        // Released only when acquired, so an interrupted wait does not add a
                        // permit.
                        if (acquired) pingSemaphore.release();
                    }
                });
                roomStatuses.put(roomKey, anyOnline.get());
            }, executorService);
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        return roomStatuses;
    }

    /**
     * Maps each room to {total servers, servers online and below their limit}, e.g. three servers
     * with two available gives {3, 2}; keys that are not sections are skipped, and the caller
     * blocks until every room task finishes.
     */
    public Map<String, int[]> getAllRoomsServerCounts() {
        Map<String, int[]> allRoomCounts = new ConcurrentHashMap<>();
        YamlConfiguration config = getServersConfig();
        ConfigurationSection roomsSection = config.getConfigurationSection("rooms");
        if (roomsSection == null) return allRoomCounts;
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (String roomKey : roomsSection.getKeys(false)) {
            ConfigurationSection roomSection = roomsSection.getConfigurationSection(roomKey);
            if (roomSection == null) continue;
            List<ServerInfo> servers = new ArrayList<>();
            collectServersFromSection(roomSection, servers);
            int totalServers = servers.size();
            AtomicInteger onlineServers = new AtomicInteger(0);
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                servers.forEach(server -> {
                    boolean acquired = false;
                    try {
                        pingSemaphore.acquire();
                        acquired = true;
                        ServerStatus status = getCachedOrPingServer(server);
                        boolean isFull = server.getExpectedPlayers() > 0 && status.getOnlinePlayers() >= server.getExpectedPlayers();
                        if (status.isOnline() && !isFull) {
                            onlineServers.incrementAndGet();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } finally {
                        if (acquired) pingSemaphore.release();
                    }
                });
                allRoomCounts.put(roomKey, new int[]{totalServers, onlineServers.get()});
            }, executorService);
            futures.add(future);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        return allRoomCounts;
    }
}
