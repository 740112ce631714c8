/*
 * Builds a per-room chest menu from the "main_menu" entry of gui.yml and runs the actions
 * configured on its items. openMainMenu fills an inventory with configured items, resolving
 * placeholders in names and lore. It stores four per-player metadata values: the open flag, the
 * inventory, the room key and a map from slot to item key. The click handler reads these back to
 * find which item was pressed, then runs its meta action, its command and an optional close. The
 * close and quit handlers remove that metadata again, so a player's menu state lives only on the
 * player and never in fields of this class.
 */
package dalretia.spigot.eternalmatching.gui;

import dalretia.spigot.eternalmatching.Utils.AutoMatch;
import dalretia.spigot.eternalmatching.Utils.ColorCode;
import dalretia.spigot.eternalmatching.Utils.Lang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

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
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A single instance serves every player; it registers itself as an event listener in the
 * constructor, so creating a second instance would handle every event twice.
 */
public class MainGui implements Listener {
    private final JavaPlugin plugin;
    /**
     * Holds one entry per key under "guis" in gui.yml, but only the "main_menu" entry is ever read
     * back.
     */
    private final Map<String, ConfigurationSection> guiConfigs = new ConcurrentHashMap<>();
    /**
     * Checked once at construction and again on reload, not on every placeholder call.
     */
    private boolean placeholderApiEnabled;

    // Version detection
    private static final boolean pre1_9;
    private static final boolean is1_13OrNewer;

    static {
        // Takes the fourth dot-separated segment of the server implementation's package name, e.g.
        // a package ending in ".v1_8_R3" yields "v1_8_R3". When the package has fewer than four
        // segments, the fixed fallback string is used instead.
        String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.").length >= 4 ?
                Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3] : "v1_20_R1";
        // The minor number is the second underscore-separated part: "v1_8_R3" gives 8, so pre1_9
        // is true and is1_13OrNewer is false; the fallback "v1_20_R1" gives 20, which sets only
        // is1_13OrNewer.
        int minor = Integer.parseInt(version.split("_")[1]);
        pre1_9 = minor < 9;
        is1_13OrNewer = minor >= 13;
    }

    // Metadata keys
    public static final String METADATA_OPEN_KEY = "MainGuiOpen";
    /**
     * Holds the Inventory instance built for the player; clicks are matched by equality with it,
     * because the inventory is created without a holder.
     */
    public static final String METADATA_INVENTORY_KEY = "MainGuiInventory";
    /**
     * Holds the room key the menu was opened for; handleItemClick falls back to it when an action
     * names no room.
     */
    public static final String METADATA_ROOM_KEY = "MainGuiRoomKey";
    /**
     * Holds the Map from raw slot to item key, filled while items are placed.
     */
    public static final String METADATA_SLOT_TO_ITEM_KEY = "MainGuiSlotToItemKey";

    /**
     * Loads the config before registering for events, so no click can be handled with an empty
     * guiConfigs.
     */
    public MainGui(JavaPlugin plugin) {
        this.plugin = plugin;
        this.placeholderApiEnabled = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");

        loadGuiConfig();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Copies the bundled gui.yml only when no file exists, so edits on disk are never overwritten.
     * Keys under "guis" that are not sections are skipped. The map is not cleared here; reload
     * clears it first.
     */
    private void loadGuiConfig() {
        File guiFile = new File(plugin.getDataFolder(), "gui.yml");
        if (!guiFile.exists()) {
            plugin.saveResource("gui.yml", false);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(guiFile);
        ConfigurationSection guisSection = config.getConfigurationSection("guis");
        if (guisSection != null) {
            for (String guiKey : guisSection.getKeys(false)) {
                ConfigurationSection guiSection = guisSection.getConfigurationSection(guiKey);
                if (guiSection != null) {
                    guiConfigs.put(guiKey, guiSection);
                }
            }
        }
    }

    public void openMainMenu(Player player, String roomKey) {
        // Closing first fires the close handler while the old metadata still exists, and only then
        // is everything wiped.
        if (player.getOpenInventory() != null) {
            player.closeInventory();
        }

        // 清理所有相关的元数据
        clearAllRelatedMetadata(player);

        // 确保GUI配置存在
        if (!guiConfigs.containsKey("main_menu")) {
            // Sent when gui.yml has no "guis.main_menu" section; no inventory is opened and no
            // metadata is set.
            player.sendMessage(ColorCode.color(Lang.getMessage("gui-configuration-not-found")));
            return;
        }

        ConfigurationSection menuConfig = guiConfigs.get("main_menu");
        String title = parsePlaceholders(player, menuConfig.getString("title", "Main Menu"), roomKey);
        // Clamps rows to 1..6 before multiplying by 9, e.g. rows: 8 gives 54 slots and rows: 0
        // gives 9.
        int rows = Math.min(6, Math.max(1, menuConfig.getInt("rows", 3)));

        Inventory inventory = Bukkit.createInventory(null, rows * 9, ColorCode.color(title));

        // 记录房间密钥和slot信息
        player.setMetadata(METADATA_ROOM_KEY, new FixedMetadataValue(plugin, roomKey));
        // The same map instance is stored in metadata before items are added, so every slot that
        // addItemToInventory records is already visible through the metadata.
        Map<Integer, String> slotToItemKey = new ConcurrentHashMap<>();
        player.setMetadata(METADATA_SLOT_TO_ITEM_KEY, new FixedMetadataValue(plugin, slotToItemKey));

        // 添加物品到GUI
        ConfigurationSection itemsSection = menuConfig.getConfigurationSection("items");
        if (itemsSection != null) {
            // When two items name the same slot, the later key in iteration order replaces the
            // earlier one in both the inventory and the slot map.
            for (String itemKey : itemsSection.getKeys(false)) {
                ConfigurationSection itemConfig = itemsSection.getConfigurationSection(itemKey);
                if (itemConfig != null) {
                    addItemToInventory(player, inventory, slotToItemKey, itemKey, itemConfig, roomKey);
                }
            }
        }

        // 记录GUI相关信息
        player.setMetadata(METADATA_INVENTORY_KEY, new FixedMetadataValue(plugin, inventory));
        // The open flag is set only after openInventory. Any close event fired while the view
        // switches therefore finds the flag unset and leaves the new metadata alone.
        player.openInventory(inventory);
        player.setMetadata(METADATA_OPEN_KEY, new FixedMetadataValue(plugin, true));
    }

    /**
     * A missing slot defaults to -1 and is dropped, as is any slot at or past the size. For
     * example, slot 27 in a 3-row (27-slot) menu is never placed or mapped.
     */
    private void addItemToInventory(Player player, Inventory gui, Map<Integer, String> slotToItemKey,
                                    String itemKey, ConfigurationSection itemConfig, String roomKey) {
        ItemStack item = createItemStack(player, itemConfig, roomKey);
        if (item == null) return;

        int slot = itemConfig.getInt("slot", -1);
        if (slot >= 0 && slot < gui.getSize()) {
            gui.setItem(slot, item);
            slotToItemKey.put(slot, itemKey);
        }
    }

    /**
     * Returns null when "material" is absent or unparseable, so the caller skips the item. It
     * returns the bare item when it has no meta, which skips name, lore, enchant and skull
     * handling.
     */
    private ItemStack createItemStack(Player player, ConfigurationSection itemConfig, String roomKey) {
        String materialName = itemConfig.getString("material");
        if (materialName == null) return null;

        ItemStack item = parseMaterial(materialName);
        if (item == null) return null;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        // 设置显示名称
        String displayName = itemConfig.getString("name");
        if (displayName != null) {
            meta.setDisplayName(ColorCode.color(parsePlaceholders(player, displayName, roomKey)));
        }

        // 设置lore
        List<String> lore = itemConfig.getStringList("lore");
        if (!lore.isEmpty()) {
            List<String> coloredLore = new ArrayList<>();
            for (String line : lore) {
                coloredLore.add(ColorCode.color(parsePlaceholders(player, line, roomKey)));
            }
            meta.setLore(coloredLore);
        }

        // 设置附魔
        if (itemConfig.getBoolean("isEnchant", false)) {
            // Adds a hidden enchantment for a glow. The hide flag is applied only from 1.9 on, so
            // on older servers the enchantment line stays visible.
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            if (!pre1_9) {
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        }

        // 处理玩家头颅
        if (meta instanceof SkullMeta) {
            // The meta type decides whether this branch runs; setupSkullMeta then also requires a
            // matching material name.
            setupSkullMeta((SkullMeta)meta, materialName, player);
        }

        item.setItemMeta(meta);
        return item;
    }

    private void setupSkullMeta(SkullMeta meta, String materialName, Player player) {
        // Matching is on the raw configured string and is case-sensitive, so "SKULL_ITEM:3"
        // matches through the prefix, while "player_head" does not.
        boolean isSkull = materialName.startsWith("SKULL_ITEM") ||
                materialName.equals("PLAYER_HEAD") ||
                materialName.equals("SKULL");

        if (isSkull) {
            if (!pre1_9) {
                try {
                    // On 1.9 and newer the owner is set from the Player object; older servers take
                    // the name string. Any exception leaves the head without an owner instead of
                    // aborting the menu.
                    meta.setOwningPlayer(player);
                } catch (Exception e) {
                    // 忽略
                }
            } else {
                try {
                    meta.setOwner(player.getName());
                } catch (Exception e) {
                    // 忽略
                }
            }
        }
    }

    private ItemStack parseMaterial(String materialName) {
        try {
            // 先尝试解析 material:damage 格式
            if (materialName.contains(":")) {
                // For "WOOL:14", parts become ["WOOL", "14"] and the damage value is 14. For
                // "STONE:", split drops the trailing empty part, leaving one part, so the damage
                // stays 0.
                String[] parts = materialName.split(":");
                Material material;
                if (is1_13OrNewer) {
                    // On 1.13 and newer, only names are resolved, through matchMaterial; the
                    // numeric-ID fallback below applies to older servers alone.
                    material = Material.matchMaterial(parts[0]);
                } else {
                    try {
                        material = Material.valueOf(parts[0]);
                    } catch (IllegalArgumentException e) {
                        try {
                            int id = Integer.parseInt(parts[0]);
                            // 使用Deprecated方法兼容旧版本
                            @SuppressWarnings("deprecation")
                            Material tempMaterial = Material.getMaterial(id);
                            material = tempMaterial;
                        } catch (Exception ex) {
                            material = null;
                        }
                    }
                }

                if (material == null) {
                    return null;
                }

                short durability = 0;
                if (parts.length > 1) {
                    try {
                        // A non-numeric or out-of-range damage value such as "WOOL:red" or
                        // "WOOL:40000" yields 0 instead of rejecting the item.
                        durability = Short.parseShort(parts[1]);
                    } catch (NumberFormatException e) {
                        // 忽略数值解析错误，使用默认值
                        durability = 0;
                    }
                }
                return new ItemStack(material, 1, durability);
            }

            // 尝试解析为材料名称或ID
            Material material;
            // The same resolution as above without a damage value: an exact enum name first, then
            // a numeric ID on servers older than 1.13.
            if (is1_13OrNewer) {
                material = Material.matchMaterial(materialName);
            } else {
                try {
                    material = Material.valueOf(materialName);
                } catch (IllegalArgumentException e) {
                    try {
                        int id = Integer.parseInt(materialName);
                        // 使用Deprecated方法兼容旧版本
                        @SuppressWarnings("deprecation")
                        Material tempMaterial = Material.getMaterial(id);
                        material = tempMaterial;
                    } catch (Exception ex) {
                        material = null;
                    }
                }
            }

            if (material == null) {
                return null;
            }

            return new ItemStack(material);
        } catch (Exception e) {
            // Catches anything the inner handlers let through, logs it and makes the item be
            // skipped.
            plugin.getLogger().warning("Invalid material: " + materialName + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * Each call reads servers.yml from disk and builds a new RoomGui for statistics, so a title
     * plus N lore lines triggers this N+1 times per menu build. The built-in tokens are replaced
     * before PlaceholderAPI runs, so they take precedence over any PlaceholderAPI placeholder of
     * the same name.
     */
    private String parsePlaceholders(Player player, String text, String roomKey) {
        if (text == null) return "";

        String displayName = getRoomDisplayName(roomKey);
        Map<String, Integer> stats = new RoomGui(plugin).getRoomStatistics(roomKey);
        // Missing statistic keys default to 0 instead of leaving the token in place.
        int totalRooms = stats.getOrDefault("roomcount", 0);
        int totalPlayers = stats.getOrDefault("roompeople", 0);

        // The room display name is accepted as both {displayname} and %displayname%; a room with
        // no display name turns both into an empty string.
        text = text.replace("%player_name%", player.getName())
                .replace("%player_displayname%", player.getDisplayName())
                .replace("%player_world%", player.getWorld().getName())
                .replace("%server_online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("{displayname}", displayName != null ? displayName : "")
                .replace("%displayname%", displayName != null ? displayName : "")
                .replace("%roomcount%", String.valueOf(totalRooms))
                .replace("%roompeople%", String.valueOf(totalPlayers));

        if (placeholderApiEnabled) {
            try {
                // Any PlaceholderAPI failure keeps the text with only the built-in tokens
                // replaced.
                text = PlaceholderAPI.setPlaceholders(player, text);
            } catch (Exception e) {
                // 忽略PlaceholderAPI错误
            }
        }

        return text;
    }

    /**
     * Returns null when the file, the "rooms" section, the room section or its "displayname" value
     * is missing.
     */
    private String getRoomDisplayName(String roomKey) {
        File serversFile = new File(plugin.getDataFolder(), "servers.yml");
        if (!serversFile.exists()) return null;

        YamlConfiguration config = YamlConfiguration.loadConfiguration(serversFile);
        ConfigurationSection roomsSection = config.getConfigurationSection("rooms");
        if (roomsSection == null) return null;

        ConfigurationSection roomSection = roomsSection.getConfigurationSection(roomKey);
        if (roomSection == null) return null;

        return roomSection.getString("displayname");
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The inventory from the event is the top inventory of the view, so clicks in the player's
        // own inventory below the menu are also cancelled while the menu is open.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        if (!isMainGuiOpen(player)) return;

        Inventory gui = getPlayerGuiInventory(player);
        if (gui == null || !gui.equals(event.getInventory())) return;

        // Cancelled before any lookup, so even clicks on empty or unmapped slots cannot move
        // items.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;

        Map<Integer, String> slotToItemKey = getSlotToItemKeyMap(player);
        if (slotToItemKey == null) return;

        // Raw slots in the top inventory equal its slot numbers. Clicks in the bottom inventory
        // have raw slots at or above the menu size, which are never in the map.
        String itemKey = slotToItemKey.get(event.getRawSlot());
        if (itemKey == null) return;

        // Item keys are looked up in the current config, so after a reload, a menu that is already
        // open runs the new actions for its old slots.
        ConfigurationSection menuConfig = guiConfigs.get("main_menu");
        if (menuConfig == null) {
            player.closeInventory();
            return;
        }

        ConfigurationSection itemConfig = menuConfig.getConfigurationSection("items." + itemKey);
        if (itemConfig != null) {
            handleItemClick(player, itemConfig);
        }
    }

    private boolean isMainGuiOpen(Player player) {
        try {
            // The flag must be true and the stored inventory must equal the current top inventory.
            // A missing or empty metadata list, or a value of the wrong type, throws and yields
            // false.
            return player.hasMetadata(METADATA_OPEN_KEY) &&
                    player.getMetadata(METADATA_OPEN_KEY).get(0).asBoolean() &&
                    player.getOpenInventory() != null &&
                    getPlayerGuiInventory(player) != null &&
                    getPlayerGuiInventory(player).equals(player.getOpenInventory().getTopInventory());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs in a fixed order: the meta action, then the command, then the optional close. For
     * example, meta "open:roomgui:arena" becomes "roomgui:arena" after substring(5), giving parts
     * ["roomgui", "arena"] and opening room "arena".
     */
    private void handleItemClick(Player player, ConfigurationSection itemConfig) {
        String roomKey = getPlayerRoomKey(player);
        boolean actionPerformed = false;

        // 处理meta操作
        String meta = itemConfig.getString("meta", "none");
        // Both spellings open the stored room, or the first configured room when the player has no
        // room key.
        if (meta.equals("open_roomgui") || meta.equals("open:roomgui")) {
            actionPerformed = roomKey != null && !roomKey.isEmpty() ?
                    openRoomGuiWithKey(player, roomKey) : openDefaultRoomGui(player);
        } else if (meta.startsWith("open:")) {
            String[] parts = meta.substring(5).split(":", 2);
            if (parts.length == 2 && "roomgui".equals(parts[0])) {
                actionPerformed = openRoomGuiWithKey(player, parts[1]);
            } else if ("roomgui".equals(parts[0]) && roomKey != null && !roomKey.isEmpty()) {
                actionPerformed = openRoomGuiWithKey(player, roomKey);
            } else if (parts.length >= 1 && "selectgui".equals(parts[0])) {
                // 处理 open:selectgui 或 open:selectgui:roomkey
                String targetRoomKey = parts.length == 2 ? parts[1] : roomKey; // 使用参数中的房间号或当前房间号
                SelectGui selectGui = new SelectGui(plugin);
                selectGui.openSelectMenu(player, targetRoomKey);
                // Counts as an action, so isClose will not close the select menu that was just
                // opened.
                actionPerformed = true;
            }
        } else if (meta.equals("room:autojoin")) {
            if (roomKey != null && !roomKey.isEmpty()) {
                // Auto-join leaves actionPerformed false, so an item with isClose still closes the
                // menu afterwards.
                AutoMatch autoMatch = new AutoMatch(plugin, new RoomGui(plugin));
                autoMatch.autoMatchServer(player, roomKey);
            } else {
                Lang.sendListMessage(player, "invalid-room-key");
            }
        }

        // 处理命令执行
        String command = itemConfig.getString("command");
        // Runs in addition to any meta action, as the player, with placeholders filled and one
        // leading slash removed, e.g. "/spawn %player_name%" runs "spawn" followed by the player's
        // name.
        if (command != null && !command.isEmpty()) {
            String parsedCommand = parsePlaceholders(player, command, roomKey);
            if (parsedCommand.startsWith("/")) {
                parsedCommand = parsedCommand.substring(1);
            }

            try {
                Bukkit.dispatchCommand(player, parsedCommand);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to execute command: " + parsedCommand + " - " + e.getMessage());
            }
        }

        // 处理关闭操作 - 只有在没有执行其他打开操作时才关闭GUI
        if (itemConfig.getBoolean("isClose", false) && !actionPerformed) {
            // Skipped after another GUI was opened; otherwise closing here would shut that new
            // GUI.
            player.closeInventory();
        }
    }

    /**
     * Opens whichever room key the servers config returns first from its "rooms" section. It
     * reports no rooms when the config or the section is missing or empty.
     */
    private boolean openDefaultRoomGui(Player player) {
        RoomGui roomGui = new RoomGui(plugin);
        YamlConfiguration serversConfig = roomGui.getServersConfig();
        if (serversConfig == null) {
            Lang.sendListMessage(player, "no-available-rooms");
            return false;
        }

        ConfigurationSection roomsSection = serversConfig.getConfigurationSection("rooms");
        if (roomsSection == null || roomsSection.getKeys(false).isEmpty()) {
            Lang.sendListMessage(player, "no-available-rooms");
            return false;
        }

        roomGui.openRoomGUI(player, roomsSection.getKeys(false).iterator().next());
        return true;
    }

    private boolean openRoomGuiWithKey(Player player, String roomKey) {
        // An empty key is rejected like a null one. A key is accepted only when "rooms.<key>"
        // exists in the servers config.
        if (roomKey == null || roomKey.isEmpty()) {
            Lang.sendListMessage(player, "invalid-room-key");
            return false;
        }

        RoomGui roomGui = new RoomGui(plugin);
        if (roomGui.getServersConfig() != null && roomGui.getServersConfig().contains("rooms." + roomKey)) {
            roomGui.openRoomGUI(player, roomKey);
            return true;
        } else {
            Lang.sendListMessage(player, "room-not-found");
            return false;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Clears only when isMainGuiOpen still matches the stored menu, so closing an unrelated
        // inventory leaves the menu metadata in place.
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            if (isMainGuiOpen(player)) {
                clearPlayerMetadata(player);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Quit clears both this menu's keys and the other GUI flags, so no inventory reference
        // stays attached to a player who left.
        clearAllRelatedMetadata(event.getPlayer());
    }

    /**
     * 清理所有相关的元数据
     */
    private void clearAllRelatedMetadata(Player player) {
        // 清理MainGui相关的元数据
        clearPlayerMetadata(player);

        // 清理其他GUI的元数据
        String[] otherMetadataKeys = {
                "RoomGuiOpen",
                "SelectGuiOpen",
                "OtherMenuOpen"
        };

        // The other GUI flags are removed only for values owned by this plugin; values that other
        // plugins set under the same names are left alone.
        for (String key : otherMetadataKeys) {
            if (player.hasMetadata(key)) {
                player.removeMetadata(key, plugin);
            }
        }
    }

    /**
     * Each key is checked before removal. A failure is logged, not thrown, so an event handler
     * never aborts here.
     */
    private void clearPlayerMetadata(Player player) {
        try {
            if (player.hasMetadata(METADATA_OPEN_KEY)) {
                player.removeMetadata(METADATA_OPEN_KEY, plugin);
            }
            if (player.hasMetadata(METADATA_INVENTORY_KEY)) {
                player.removeMetadata(METADATA_INVENTORY_KEY, plugin);
            }
            if (player.hasMetadata(METADATA_ROOM_KEY)) {
                player.removeMetadata(METADATA_ROOM_KEY, plugin);
            }
            if (player.hasMetadata(METADATA_SLOT_TO_ITEM_KEY)) {
                player.removeMetadata(METADATA_SLOT_TO_ITEM_KEY, plugin);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error clearing metadata for player " + player.getName() + ": " + e.getMessage());
        }
    }

    private Inventory getPlayerGuiInventory(Player player) {
        try {
            if (!player.hasMetadata(METADATA_INVENTORY_KEY)) return null;
            // Only the first metadata value is read; a value that is not an Inventory is treated
            // as absent.
            Object inv = player.getMetadata(METADATA_INVENTORY_KEY).get(0).value();
            if (!(inv instanceof Inventory)) return null;
            return (Inventory) inv;
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting GUI inventory for player " + player.getName() + ": " + e.getMessage());
            return null;
        }
    }

    private String getPlayerRoomKey(Player player) {
        try {
            if (!player.hasMetadata(METADATA_ROOM_KEY)) return null;
            // asString converts whatever value is stored, so a non-string value still yields some
            // text instead of null.
            return player.getMetadata(METADATA_ROOM_KEY).get(0).asString();
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting room key for player " + player.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The cast checks only that the value is a Map; its key and value types are taken on trust
     * from openMainMenu, which is the only place that stores it.
     */
    @SuppressWarnings("unchecked")
    private Map<Integer, String> getSlotToItemKeyMap(Player player) {
        try {
            if (!player.hasMetadata(METADATA_SLOT_TO_ITEM_KEY)) return null;
            Object map = player.getMetadata(METADATA_SLOT_TO_ITEM_KEY).get(0).value();
            if (!(map instanceof Map)) return null;
            return (Map<Integer, String>) map;
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting slot map for player " + player.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Clears before loading, so GUI keys removed from gui.yml disappear. Metadata of menus that
     * are already open is kept, and their clicks resolve against the new config.
     */
    public void reload() {
        guiConfigs.clear();
        loadGuiConfig();
        this.placeholderApiEnabled = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }
}
