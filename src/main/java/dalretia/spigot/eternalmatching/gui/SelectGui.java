/*
 * Builds and runs a chest menu, defined by the "select_menu" section under "guis" in gui.yml, from
 * which a player picks actions for a room key. openSelectMenu cancels any earlier load, stamps the
 * player with a random task id, and builds the inventory asynchronously. It then fills the
 * inventory on the main thread and records the inventory, a slot-to-item-key map, the room key and
 * an open flag as player metadata, which the click, close and repeating color logic read back. A
 * timer started with a one-second period repaints "colorfulglass" slots through sixteen pane
 * colors, using legacy data values or modern per-color materials depending on version flags
 * computed once at class load. Clicks are cancelled and mapped back through the slot map to the
 * item's config, which may open a room menu, start auto-matching, dispatch a command or close the
 * menu.
 */
package dalretia.spigot.eternalmatching.gui;

import dalretia.spigot.eternalmatching.Utils.AutoMatch;
import dalretia.spigot.eternalmatching.Utils.ColorCode;
import dalretia.spigot.eternalmatching.Utils.Lang;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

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
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class SelectGui implements Listener {
    // 彩色玻璃循环使用的16种颜色
    private static final List<String> COLOR_GLASS_NAMES = Arrays.asList(
            "STAINED_GLASS_PANE:0",
            "STAINED_GLASS_PANE:1",
            "STAINED_GLASS_PANE:2",
            "STAINED_GLASS_PANE:3",
            "STAINED_GLASS_PANE:4",
            "STAINED_GLASS_PANE:5",
            "STAINED_GLASS_PANE:6",
            "STAINED_GLASS_PANE:7",
            "STAINED_GLASS_PANE:8",
            "STAINED_GLASS_PANE:9",
            "STAINED_GLASS_PANE:10",
            "STAINED_GLASS_PANE:11",
            "STAINED_GLASS_PANE:12",
            "STAINED_GLASS_PANE:13",
            "STAINED_GLASS_PANE:14",
            "STAINED_GLASS_PANE:15"
    );

    // 1.13 起每种颜色的玻璃板是单独的材料，按上面数据值的顺序
    private static final List<String> MODERN_GLASS_COLORS = Arrays.asList(
            "WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME", "PINK", "GRAY",
            "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"
    );

    // 元数据键标识（直接关联到玩家）
    public static final String METADATA_OPEN_KEY = "SelectGuiOpen";
    /**
     * Holds the Inventory object itself; isSelectGuiOpen compares it with the player's top
     * inventory, so a stale value from an older opening never counts as open.
     */
    public static final String METADATA_INVENTORY_KEY = "SelectGuiInventory";
    public static final String METADATA_ROOM_KEY = "SelectGuiRoomKey";
    public static final String METADATA_SLOT_TO_ITEM_KEY = "SelectGuiSlotToItemKey";
    /**
     * Holds a random UUID string that identifies the current load, not the scheduler's numeric
     * task id.
     */
    public static final String METADATA_TASK_ID = "SelectGuiTaskId"; // 任务标识元数据
    /**
     * Only the async load task of openSelectMenu is tracked here; the main-thread fill task it
     * spawns is guarded solely by isTaskValid.
     */
    private final Map<UUID, Integer> playerTaskIds = new ConcurrentHashMap<>(); // 玩家ID到任务ID的映射

    private final JavaPlugin plugin;
    /**
     * Filled from every child section of "guis", but only the "select_menu" entry is read in this
     * class.
     */
    private final Map<String, ConfigurationSection> guiConfigs = new ConcurrentHashMap<>();
    private boolean placeholderApiEnabled;
    /**
     * One entry per opened menu inventory; entries are dropped on close or when the repaint loop
     * finds no viewer.
     */
    private final Map<Inventory, Set<Integer>> colorfulGlassSlots = new ConcurrentHashMap<>();
    /**
     * Shared by every open menu, so all colorful panes everywhere show the same color at the same
     * moment.
     */
    private int colorIndex = 0;
    /**
     * Only the "servers" key is cached, loaded lazily by getServersConfig and emptied by reload.
     */
    private final Map<String, YamlConfiguration> configs = new ConcurrentHashMap<>();
    private final RoomGui roomGui;
    private BukkitTask colorUpdateTask;

    // 版本兼容性判断
    private static final String SERVER_VERSION;
    /**
     * At most one of these four flags is true. If the version string cannot be parsed, all are
     * false and every version check falls through to the legacy branches.
     */
    private static final boolean IS_1_8_X;
    private static final boolean IS_1_9_TO_1_12;
    private static final boolean IS_1_13_TO_1_20;
    private static final boolean IS_V1_21_PLUS;

    // 版本检查工具（解析失败时返回false）
    private static boolean checkVersion(String version, int majorTarget, int minorTarget) {
        try {
            // Drops the leading 'v' and reads the first two underscore-separated numbers. For
            // example, "v1_20_R3" gives major 1 and minor 20, so a target of 1.21 returns false.
            String[] parts = version.substring(1).split("_");
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            return major > majorTarget || (major == majorTarget && minor >= minorTarget);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean checkVersionRange(String version, int majorStart, int minorStart, int majorEnd, int minorEnd) {
        try {
            // Both ends are inclusive. "v1_12_R1" lies inside 1.9 to 1.12, while "v1_13_R2" does
            // not.
            String[] parts = version.substring(1).split("_");
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);

            if (major < majorStart || (major == majorStart && minor < minorStart)) return false;
            return major < majorEnd || (major == majorEnd && minor <= minorEnd);
        } catch (Exception e) {
            return false;
        }
    }

    // 静态初始化版本标识（提前缓存，减少重复计算）
    static {
        // Older servers put the version in the CraftBukkit package name, such as
        // "...craftbukkit.v1_12_R1", and the last segment is used. When the package ends plainly
        // in ".craftbukkit", the "(MC: 1.21.1)" part of Bukkit.getVersion() is turned into
        // "v1_21_1". If that pattern is absent, the whole version text is kept and the later
        // parsing fails, so the flags are false.
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        SERVER_VERSION = packageName.endsWith(".craftbukkit")
                ? "v" + Bukkit.getVersion().replaceAll(".*\\(MC: ([\\d.]+)\\).*", "$1").replace('.', '_')
                : packageName.substring(packageName.lastIndexOf('.') + 1);

        // Uses a prefix rather than a range, so "v1_8_R3" matches but a bare "v1_8" would not.
        IS_1_8_X = SERVER_VERSION.startsWith("v1_8_");
        IS_1_9_TO_1_12 = checkVersionRange(SERVER_VERSION, 1, 9, 1, 12);
        IS_1_13_TO_1_20 = checkVersionRange(SERVER_VERSION, 1, 13, 1, 20);
        IS_V1_21_PLUS = checkVersion(SERVER_VERSION, 1, 21);
    }

    public SelectGui(JavaPlugin plugin) {
        this.plugin = plugin;
        this.roomGui = new RoomGui(plugin);
        this.placeholderApiEnabled = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        // Config is loaded before events are registered and the timer starts, so the first repaint
        // already finds guiConfigs filled.
        loadGuiConfig();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startColorUpdateTask();
    }

    // 启动彩色玻璃更新任务（统一管理，避免重复启动）
    private void startColorUpdateTask() {
        // Cancelling first keeps reload from stacking a second timer, which would advance
        // colorIndex twice per cycle and skip colors.
        if (colorUpdateTask != null && !colorUpdateTask.isCancelled()) {
            colorUpdateTask.cancel();
        }

        colorUpdateTask = new BukkitRunnable() {
            @Override
            public void run() {
                updateColorfulGlasses();
                // Repaints with the current color, then advances it, wrapping from 15 back to 0.
                // With a delay of 0 the first repaint happens at once, then every 20 ticks.
                colorIndex = (colorIndex + 1) % COLOR_GLASS_NAMES.size();
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    // 更新彩色玻璃
    private void updateColorfulGlasses() {
        // An explicit iterator lets stale entries be removed during the walk, which
        // ConcurrentHashMap permits.
        Iterator<Map.Entry<Inventory, Set<Integer>>> iterator = colorfulGlassSlots.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Inventory, Set<Integer>> entry = iterator.next();
            Inventory inventory = entry.getKey();
            Set<Integer> slots = entry.getValue();

            // 检查玩家是否在线且GUI仍打开
            Player viewer = findViewer(inventory);
            // Dropping the entry when no viewer is found, or when the viewer's metadata no longer
            // marks this menu open, also covers closes that bypassed onInventoryClose.
            if (viewer == null || !isSelectGuiOpen(viewer)) {
                iterator.remove();
                continue;
            }

            // 获取玩家相关信息
            String roomKey = getPlayerRoomKey(viewer);
            // The config is looked up again on every repaint, so names and lore set by a reload
            // take effect on the next cycle.
            ConfigurationSection menuConfig = guiConfigs.get("select_menu");
            if (menuConfig == null) continue;

            Map<Integer, String> slotToItemKey = getSlotToItemKeyMap(viewer);
            if (slotToItemKey == null) continue;

            // 更新每个槽位
            for (int slot : slots) {
                String itemKey = slotToItemKey.get(slot);
                if (itemKey == null) continue;

                ConfigurationSection itemConfig = menuConfig.getConfigurationSection("items." + itemKey);
                if (itemConfig == null) continue;

                // Rebuilding the whole item re-resolves the placeholders in its name and lore, so
                // values like %roomcount% refresh once per cycle along with the color.
                ItemStack newGlass = createColorfulGlassItem(viewer, itemConfig, roomKey);
                if (newGlass != null) {
                    inventory.setItem(slot, newGlass);
                }
            }
        }
    }

    // 查找正在查看指定背包的玩家
    private Player findViewer(Inventory inventory) {
        // Returns the first online player whose top inventory equals this one; each opening
        // creates its own inventory, so one viewer is expected.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory() != null &&
                    player.getOpenInventory().getTopInventory().equals(inventory)) {
                return player;
            }
        }
        return null;
    }

    // 加载GUI配置
    private void loadGuiConfig() {
        File guiFile = new File(plugin.getDataFolder(), "gui.yml");
        // The bundled default is copied only when the file is missing; the false flag never
        // overwrites an existing file.
        if (!guiFile.exists()) plugin.saveResource("gui.yml", false);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(guiFile);

        // 加载配置项
        ConfigurationSection guisSection = config.getConfigurationSection("guis");
        if (guisSection != null) {
            // Only direct children are read; a child that is a plain value instead of a section is
            // skipped.
            for (String guiKey : guisSection.getKeys(false)) {
                ConfigurationSection guiSection = guisSection.getConfigurationSection(guiKey);
                if (guiSection != null) {
                    guiConfigs.put(guiKey, guiSection);
                }
            }
        }
    }

    // 打开选择菜单（通过任务ID丢弃过期的加载任务）
    public void openSelectMenu(Player player, String roomKey) {
        cancelPlayerTask(player); // 取消之前的任务
        // This token lets loads that are already running notice they have been superseded, because
        // isTaskValid compares it with the player's current metadata.
        final String taskId = UUID.randomUUID().toString(); // 生成唯一任务ID

        // 强制关闭现有菜单并清理状态
        forceCloseAllMenus(player);
        // cleanupAllMetadata also removes METADATA_TASK_ID, so it has to run before the new id is
        // stored below. In the reverse order the new load would see no id and abort.
        cleanupAllMetadata(player);

        // 设置新的任务标识
        player.setMetadata(METADATA_TASK_ID,
                new FixedMetadataValue(plugin, taskId));

        // 异步创建背包，主线程填充
        BukkitRunnable loadTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Exits if the player left or a newer openSelectMenu call or a cleanup replaced
                // the task id.
                if (!isTaskValid(player, taskId)) return;

                ConfigurationSection menuConfig = guiConfigs.get("select_menu");
                if (menuConfig == null) {
                    Lang.sendListMessage(player, "gui-configuration-missing");
                    return;
                }

                // 解析标题和行数
                String title = parsePlaceholders(player,
                        menuConfig.getString("title", "&a服务器列表"), roomKey);
                // Row count is clamped to 1 through 6. For example, 0 becomes 1, 9 becomes 6, and
                // the default 3 gives 27 slots.
                int rows = Math.min(6, Math.max(1, menuConfig.getInt("rows", 3)));

                // 创建背包实例
                Inventory inventory = Bukkit.createInventory(null, rows * 9, ColorCode.color(title));

                // 回到主线程填充物品
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Checked again because the player may have reopened the menu, clicked
                        // another action or quit between the async build and this main-thread run;
                        // only a quit also clears the metadata.
                        if (!isTaskValid(player, taskId) || !player.isOnline()) {
                            if (!player.isOnline()) cleanupPlayerMetadata(player);
                            return;
                        }

                        // 设置元数据（确保与当前背包绑定）
                        player.setMetadata(METADATA_INVENTORY_KEY,
                                new FixedMetadataValue(plugin, inventory));
                        // The map is stored in metadata by reference and then filled by
                        // addItemToInventory, so the click handler and repaint loop read the same
                        // entries.
                        Map<Integer, String> slotToItemKey = new ConcurrentHashMap<>();
                        player.setMetadata(METADATA_SLOT_TO_ITEM_KEY,
                                new FixedMetadataValue(plugin, slotToItemKey));

                        // 添加物品
                        ConfigurationSection itemsSection = menuConfig.getConfigurationSection("items");
                        if (itemsSection != null) {
                            // Items are placed in config order. When two items share a slot, the
                            // later one replaces both the item and its map entry.
                            for (String itemKey : itemsSection.getKeys(false)) {
                                ConfigurationSection itemConfig = itemsSection.getConfigurationSection(itemKey);
                                if (itemConfig != null) {
                                    addItemToInventory(player, inventory, slotToItemKey, itemKey, itemConfig, roomKey);
                                }
                            }
                        }

                        // 打开背包并设置状态
                        player.openInventory(inventory);
                        player.setMetadata(METADATA_OPEN_KEY,
                                new FixedMetadataValue(plugin, true));
                        player.setMetadata(METADATA_ROOM_KEY,
                                new FixedMetadataValue(plugin, roomKey));
                    }
                }.runTask(plugin);
            }
        };

        // The scheduler's numeric id is kept so cancelPlayerTask, onPlayerQuit and onDisable can
        // cancel this load.
        int taskIdNum = loadTask.runTaskAsynchronously(plugin).getTaskId();
        playerTaskIds.put(player.getUniqueId(), taskIdNum);
    }

    // 取消玩家关联的异步任务
    private void cancelPlayerTask(Player player) {
        UUID playerId = player.getUniqueId();
        // Does nothing for players without a tracked load; the entry is removed after cancelling
        // so the id is not cancelled twice.
        if (playerTaskIds.containsKey(playerId)) {
            Bukkit.getScheduler().cancelTask(playerTaskIds.get(playerId));
            playerTaskIds.remove(playerId);
        }
    }

    // 强制关闭所有可能的菜单
    private void forceCloseAllMenus(Player player) {
        // 关闭当前打开的背包
        if (player.getOpenInventory() != null) {
            // Closing fires InventoryCloseEvent. If this select menu was showing, onInventoryClose
            // clears its metadata and colorful-slot entry before the new load begins.
            player.closeInventory();
            // 短暂延迟确保背包关闭完成
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    // 检查任务是否有效（防止过期任务执行）
    private boolean isTaskValid(Player player, String taskId) {
        // Only the first metadata value under the key is compared. Keys set by this class are
        // written with this plugin as the only owner.
        return player.isOnline() &&
                player.hasMetadata(METADATA_TASK_ID) &&
                taskId.equals(player.getMetadata(METADATA_TASK_ID).get(0).asString());
    }

    // 添加单个物品到背包
    private void addItemToInventory(Player player, Inventory gui, Map<Integer, String> slotToItemKey,
                                    String itemKey, ConfigurationSection itemConfig, String roomKey) {
        ItemStack item = createItemStack(player, itemConfig, roomKey);
        // Items whose material cannot be resolved are skipped entirely and leave no slot mapping.
        if (item == null) return;

        // A missing slot defaults to -1 and is skipped, as is a slot past the end. For example,
        // slot 27 in a 3-row, 27-slot menu is skipped.
        int slot = itemConfig.getInt("slot", -1);
        if (slot >= 0 && slot < gui.getSize()) {
            gui.setItem(slot, item);
            slotToItemKey.put(slot, itemKey);

            // 记录彩色玻璃槽位
            if ("colorfulglass".equalsIgnoreCase(itemConfig.getString("material"))) {
                // Only slots that received an item are recorded, so the repaint loop never writes
                // to slots the menu left empty.
                colorfulGlassSlots.computeIfAbsent(gui, k -> new HashSet<>()).add(slot);
            }
        }
    }

    // 创建物品堆栈
    private ItemStack createItemStack(Player player, ConfigurationSection itemConfig, String roomKey) {
        String materialName = itemConfig.getString("material");
        if (materialName == null) return null;

        // 处理彩色玻璃
        if ("colorfulglass".equalsIgnoreCase(materialName)) {
            // Colorful glass takes its own path, which picks the current color and never applies
            // skull ownership.
            return createColorfulGlassItem(player, itemConfig, roomKey);
        }

        // 解析常规材料
        ItemStack item = parseMaterial(materialName);
        if (item == null) return null;

        ItemMeta meta = item.getItemMeta();
        // Some materials, such as AIR, have no meta; the bare item is returned without name or
        // lore.
        if (meta == null) return item;

        // 设置名称
        String displayName = itemConfig.getString("name");
        if (displayName != null) {
            meta.setDisplayName(ColorCode.color(parsePlaceholders(player, displayName, roomKey)));
        }

        // 设置Lore
        List<String> lore = itemConfig.getStringList("lore");
        // getStringList returns an empty list when lore is absent, so no lore is set.
        if (!lore.isEmpty()) {
            meta.setLore(lore.stream()
                    .map(line -> ColorCode.color(parsePlaceholders(player, line, roomKey)))
                    .collect(Collectors.toList()));
        }

        // 处理附魔
        if (itemConfig.getBoolean("isEnchant", false)) {
            // Adds a level-1 enchantment only for its glint, with the level restriction ignored.
            // On every version except 1.8 the enchantment line is also hidden from the tooltip.
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            if (!IS_1_8_X) meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        // 处理头颅
        if (meta instanceof SkullMeta) {
            // setupSkullMeta checks the material name again, so only named player heads are given
            // an owner.
            setupSkullMeta((SkullMeta) meta, materialName, player);
        }

        item.setItemMeta(meta);
        return item;
    }

    // 解析材料类型（旧版本支持名称或数字ID，新版本按名称匹配）
    private ItemStack parseMaterial(String materialName) {
        try {
            // Splits only at the first colon. For example, "STAINED_GLASS_PANE:14" gives the name
            // "STAINED_GLASS_PANE" and the data value "14".
            if (materialName.contains(":")) { // 带数据值的物品
                String[] parts = materialName.split(":", 2);
                Material material;

                // Modern servers resolve names through matchMaterial. Legacy servers try the exact
                // enum constant first and fall back to a numeric id.
                if (IS_1_13_TO_1_20 || IS_V1_21_PLUS) {
                    material = Material.matchMaterial(parts[0]);
                } else {
                    try {
                        material = Material.valueOf(parts[0]);
                    } catch (IllegalArgumentException e) {
                        // A name that is neither an enum constant nor a number throws
                        // NumberFormatException, which the outer catch turns into null.
                        int id = Integer.parseInt(parts[0]);
                        @SuppressWarnings("deprecation")
                        Material temp = Material.getMaterial(id);
                        material = temp;
                    }
                }

                if (material == null) return null;

                short durability = 0;
                // An unparseable data part leaves the data value at 0 instead of rejecting the
                // item.
                try { durability = Short.parseShort(parts[1]); }
                catch (NumberFormatException e) { /* 忽略错误 */ }

                // The data value is applied only on legacy servers; on 1.13 and later the part
                // after the colon has no effect.
                return (!IS_1_13_TO_1_20 && !IS_V1_21_PLUS)
                        ? new ItemStack(material, 1, durability)
                        : new ItemStack(material);
            } else { // 无数据值的物品
                Material material;

                if (IS_1_13_TO_1_20 || IS_V1_21_PLUS) {
                    material = Material.matchMaterial(materialName);
                } else {
                    try {
                        material = Material.valueOf(materialName);
                    } catch (IllegalArgumentException e) {
                        int id = Integer.parseInt(materialName);
                        @SuppressWarnings("deprecation")
                        Material temp = Material.getMaterial(id);
                        material = temp;
                    }
                }

                return material == null ? null : new ItemStack(material);
            }
        } catch (Exception e) {
            return null;
        }
    }

    // 创建当前颜色的彩色玻璃
    private ItemStack createColorfulGlassItem(Player player, ConfigurationSection itemConfig, String roomKey) {
        // The same colorIndex selects matching positions in both lists. For example, index 3 gives
        // "LIGHT_BLUE_STAINED_GLASS_PANE" on modern servers and "STAINED_GLASS_PANE:3" on legacy
        // ones.
        String glassName = (IS_1_13_TO_1_20 || IS_V1_21_PLUS)
                ? MODERN_GLASS_COLORS.get(colorIndex) + "_STAINED_GLASS_PANE"
                : COLOR_GLASS_NAMES.get(colorIndex);
        ItemStack item = parseMaterial(glassName);

        // 默认玻璃
        if (item == null) {
            // If the computed pane name cannot be resolved, a plain white or data-0 pane is used
            // so the slot still shows glass.
            item = (IS_1_13_TO_1_20 || IS_V1_21_PLUS)
                    ? new ItemStack(Material.valueOf("WHITE_STAINED_GLASS_PANE"))
                    : new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 0);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        // 设置名称、Lore和附魔
        String displayName = itemConfig.getString("name");
        if (displayName != null) {
            meta.setDisplayName(ColorCode.color(parsePlaceholders(player, displayName, roomKey)));
        }

        List<String> lore = itemConfig.getStringList("lore");
        if (!lore.isEmpty()) {
            meta.setLore(lore.stream()
                    .map(line -> ColorCode.color(parsePlaceholders(player, line, roomKey)))
                    .collect(Collectors.toList()));
        }

        if (itemConfig.getBoolean("isEnchant", false)) {
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            if (!IS_1_8_X) meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);
        return item;
    }

    // 设置头颅元数据
    private void setupSkullMeta(SkullMeta meta, String materialName, Player player) {
        // Names are compared exactly as written in the config. Only these names get an owner,
        // which is always the viewing player.
        boolean isSkull = (IS_1_13_TO_1_20 || IS_V1_21_PLUS)
                ? (materialName.equals("PLAYER_HEAD") || materialName.equals("PLAYER_WALL_HEAD"))
                : (materialName.equals("SKULL_ITEM") || materialName.equals("SKULL"));

        if (isSkull) {
            if (IS_1_8_X) {
                // 1.8 sets the owner by name, while later versions pass the Player itself. Any
                // failure is ignored and the head keeps no owner.
                try { meta.setOwner(player.getName()); } catch (Exception e) { /* 忽略 */ }
            } else {
                try { meta.setOwningPlayer(player); } catch (Exception e) { /* 忽略 */ }
            }
        }
    }

    // 处理背包点击
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        // 严格验证：只处理当前打开的SelectGui
        if (!isSelectGuiOpen(player)) return;

        // 点击窗口外时忽略
        Inventory clickedInventory = event.getClickedInventory();
        // A null clicked inventory means the click landed outside the window.
        if (clickedInventory == null) return;

        // 取消事件，防止物品被取走或放入
        event.setCancelled(true);

        // 获取点击位置的物品
        ItemStack clickedItem = event.getCurrentItem();

        // 检查物品是否有效
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;

        // 处理物品点击
        String roomKey = getPlayerRoomKey(player);
        Map<Integer, String> slotToItemKey = getSlotToItemKeyMap(player);
        if (slotToItemKey == null) return;

        // Raw slots number the top inventory from 0 and continue into the player inventory. With
        // 27 menu slots, raw slot 27 is the player's first slot and has no key.
        String itemKey = slotToItemKey.get(event.getRawSlot());
        if (itemKey == null) return;

        ConfigurationSection menuConfig = guiConfigs.get("select_menu");
        if (menuConfig == null) return;

        ConfigurationSection itemConfig = menuConfig.getConfigurationSection("items." + itemKey);
        if (itemConfig != null) {
            handleItemClick(player, itemConfig, roomKey);
        }
    }

    // 处理物品点击事件
    private void handleItemClick(Player player, ConfigurationSection itemConfig, String roomKey) {
        // 处理打开Room GUI
        String meta = itemConfig.getString("meta", "none");
        // Both spellings open the room menu for the room key this menu was opened with.
        if (meta.equals("open_roomgui") || meta.equals("open:roomgui")) {
            cancelPlayerTask(player); // 取消当前任务
            cleanupPlayerMetadata(player);
            roomGui.openRoomGUI(player, roomKey);
        } else if (meta.startsWith("open:")) {
            // 格式 open:roomgui:<房间Key>
            String[] parts = meta.substring(5).split(":", 2);
            if (parts.length == 2 && "roomgui".equals(parts[0])) {
                cancelPlayerTask(player);
                cleanupPlayerMetadata(player);
                roomGui.openRoomGUI(player, parts[1]);
            }
        } else if (meta.equals("room:autojoin")) {
            // The room key comes from metadata and is null if it was never set.
            if (roomKey == null || roomKey.isEmpty()) {
                Lang.sendListMessage(player, "invalid-room-key");
            }else {
                AutoMatch autoMatch = new AutoMatch(plugin, new RoomGui(plugin));
                // The menu is closed and its state cleared before auto-matching takes over the
                // player.
                player.closeInventory();
                cancelPlayerTask(player);
                cleanupPlayerMetadata(player);
                autoMatch.autoMatchServer(player, roomKey);
            }
        }

        // 执行命令
        String command = itemConfig.getString("command");
        // The command is still run after any meta action above, as the player, with one leading
        // slash removed because dispatchCommand takes the command without it.
        if (command != null && !command.isEmpty()) {
            String parsedCmd = parsePlaceholders(player, command, roomKey);
            if (parsedCmd.startsWith("/")) parsedCmd = parsedCmd.substring(1);
            Bukkit.dispatchCommand(player, parsedCmd);
        }

        // 处理关闭
        if (itemConfig.getBoolean("isClose", false)) {
            player.closeInventory();
            cancelPlayerTask(player);
            cleanupPlayerMetadata(player);
        }
    }

    // 玩家退出时清理任务
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Cancels any pending load and removes both this menu's and the other menus' metadata, so
        // nothing stale survives into the next login.
        cancelPlayerTask(player);
        cleanupAllMetadata(player);
        playerTaskIds.remove(player.getUniqueId());
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            if (isSelectGuiOpen(player)) {
                // The inventory is read before cleanup because cleanupPlayerMetadata deletes the
                // metadata it comes from, and the colorful-slot entry is keyed by that inventory.
                Inventory playerInventory = getPlayerGuiInventory(player);
                cancelPlayerTask(player); // 取消相关任务
                cleanupPlayerMetadata(player);

                if (playerInventory != null) {
                    colorfulGlassSlots.remove(playerInventory);
                }
            }
        }
    }

    // 解析占位符
    private String parsePlaceholders(Player player, String text, String roomKey) {
        // A null template yields an empty string rather than failing in the replace chain below.
        if (text == null) return "";

        // Statistics come from the room menu for this key; a missing count is shown as 0.
        Map<String, Integer> stats = roomGui.getRoomStatistics(roomKey);

        // The built-in tokens are replaced first, and PlaceholderAPI then sees only what is left.
        // The room display name is available as both {displayname} and %displayname%.
        text = text
                .replace("%player_name%", player.getName())
                .replace("%player_displayname%", player.getDisplayName())
                .replace("%player_world%", player.getWorld().getName())
                .replace("%server_online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%roomcount%", String.valueOf(stats.getOrDefault("roomcount", 0)))
                .replace("%roompeople%", String.valueOf(stats.getOrDefault("roompeople", 0)))
                .replace("{displayname}", getRoomDisplayName(roomKey))
                .replace("%displayname%", getRoomDisplayName(roomKey));

        if (placeholderApiEnabled) {
            // A PlaceholderAPI error is ignored, and the text keeps the built-in substitutions.
            try { text = PlaceholderAPI.setPlaceholders(player, text); }
            catch (Exception e) { /* 忽略PlaceholderAPI错误 */ }
        }

        return text;
    }

    // 获取房间显示名称（找不到时返回空字符串）
    private String getRoomDisplayName(String roomKey) {
        YamlConfiguration serversConfig = getServersConfig();
        ConfigurationSection roomsSection = serversConfig.getConfigurationSection("rooms");
        // The display name is read from rooms.<key>.displayname in servers.yml; a missing room or
        // field gives an empty string.
        if (roomsSection != null && roomsSection.isConfigurationSection(roomKey)) {
            return roomsSection.getString(roomKey + ".displayname", "");
        }
        return "";
    }

    // 清理玩家所有相关元数据
    private void cleanupPlayerMetadata(Player player) {
        // Removes only the five keys this class writes, each under this plugin as owner.
        player.removeMetadata(METADATA_OPEN_KEY, plugin);
        player.removeMetadata(METADATA_INVENTORY_KEY, plugin);
        player.removeMetadata(METADATA_ROOM_KEY, plugin);
        player.removeMetadata(METADATA_SLOT_TO_ITEM_KEY, plugin);
        player.removeMetadata(METADATA_TASK_ID, plugin);
    }

    // 清理所有可能相关的元数据（含其他菜单）
    private void cleanupAllMetadata(Player player) {
        cleanupPlayerMetadata(player);
        // 移除可能的其他菜单元数据
        String[] otherKeys = {
                "MainGuiOpen", "RoomGuiOpen", "OtherMenuOpen", "RoomGuiRoom"
        };
        for (String key : otherKeys) {
            // removeMetadata with this plugin as owner removes only values this plugin set under
            // those keys.
            if (player.hasMetadata(key)) player.removeMetadata(key, plugin);
        }
    }

    // 检查SelectGui是否正在打开（通过元数据验证）
    private boolean isSelectGuiOpen(Player player) {
        try {
            // Every condition must hold. Any exception, such as an empty metadata list, counts as
            // not open.
            return player.hasMetadata(METADATA_OPEN_KEY) &&
                    player.getMetadata(METADATA_OPEN_KEY).get(0).asBoolean() &&
                    player.getOpenInventory() != null &&
                    getPlayerGuiInventory(player) != null &&
                    getPlayerGuiInventory(player).equals(player.getOpenInventory().getTopInventory());
        } catch (Exception e) {
            return false;
        }
    }

    // 获取玩家当前GUI背包
    private Inventory getPlayerGuiInventory(Player player) {
        try {
            if (!player.hasMetadata(METADATA_INVENTORY_KEY)) return null;
            // Metadata values are stored as plain objects; the instanceof check turns anything
            // other than an Inventory into null.
            Object inv = player.getMetadata(METADATA_INVENTORY_KEY).get(0).value();
            return inv instanceof Inventory ? (Inventory) inv : null;
        } catch (Exception e) {
            plugin.getLogger().warning("获取GUI界面失败: " + e.getMessage());
            return null;
        }
    }

    // 获取玩家当前房间Key
    private String getPlayerRoomKey(Player player) {
        try {
            if (!player.hasMetadata(METADATA_ROOM_KEY)) return null;
            return player.getMetadata(METADATA_ROOM_KEY).get(0).asString();
        } catch (Exception e) {
            plugin.getLogger().warning("获取房间Key失败: " + e.getMessage());
            return null;
        }
    }

    // 获取玩家的槽位到物品Key的映射
    private Map<Integer, String> getSlotToItemKeyMap(Player player) {
        try {
            if (!player.hasMetadata(METADATA_SLOT_TO_ITEM_KEY)) return null;
            Object map = player.getMetadata(METADATA_SLOT_TO_ITEM_KEY).get(0).value();
            // The map's key and value types are not checked, only that the value is some Map.
            return map instanceof Map ? (Map<Integer, String>) map : null;
        } catch (Exception e) {
            plugin.getLogger().warning("获取槽位映射失败: " + e.getMessage());
            return null;
        }
    }

    // 公共方法：获取servers.yml配置
    public YamlConfiguration getServersConfig() {
        // servers.yml is parsed once and reused until reload clears the cache; the default file is
        // copied in if it is missing.
        return configs.computeIfAbsent("servers", k -> {
            File serversFile = new File(plugin.getDataFolder(), "servers.yml");
            if (!serversFile.exists()) plugin.saveResource("servers.yml", false);
            return YamlConfiguration.loadConfiguration(serversFile);
        });
    }

    // 重新加载配置
    public void reload() {
        // Cached sections are cleared before reloading. servers.yml is re-read lazily on next use,
        // and the color timer is restarted.
        guiConfigs.clear();
        configs.clear();
        loadGuiConfig();
        placeholderApiEnabled = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        startColorUpdateTask();
    }

    // 插件禁用时清理资源
    public void onDisable() {
        // Stops the color timer and every tracked menu load.
        if (colorUpdateTask != null) colorUpdateTask.cancel();
        // 取消所有玩家的异步任务
        for (int taskId : playerTaskIds.values()) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        playerTaskIds.clear();
    }
}
