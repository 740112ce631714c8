/*
 * Handles the /em command and its tab completion: onCommand picks a handler from the first
 * argument, case-insensitively, and each handler checks the sender type, permission, argument
 * count and room existence before it opens a GUI or starts a match. Room names are read from the
 * rooms section of servers.yml in the data folder. That file is loaded from disk on every
 * completion and every room check, so edits show up without a reload. The cached
 * auto-player-permission flag is read in the constructor and again by the reload subcommand, and
 * it widens both player permission and access to the help listing.
 */
package dalretia.spigot.eternalmatching.Commands;

import dalretia.spigot.eternalmatching.Utils.AutoMatch;
import dalretia.spigot.eternalmatching.Utils.ColorCode;
import dalretia.spigot.eternalmatching.Utils.Lang;
import dalretia.spigot.eternalmatching.gui.MainGui;
import dalretia.spigot.eternalmatching.gui.RoomGui;
import dalretia.spigot.eternalmatching.gui.SelectGui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;

public class CMD implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final MainGui mainGui;
    private final RoomGui roomGui;
    /**
     * When true, every player passes hasPlayerPermission and sendHelp lets any sender see the help
     * text.
     */
    private boolean autoPlayerPermission;
    // 使用 final 修饰的常量字段存储消息
    private final String NO_PERMISSION = ChatColor.RED + "You don't have permission to use this command!";
    private final String PLAYER_ONLY = ChatColor.RED + "Only players can execute this command!";
    private final String OPEN_USAGE = ChatColor.RED + "Usage: /em open <room name>";
    private final String ROOM_USAGE = ChatColor.RED + "Usage: /em room <room name>";
    private final String AUTOJOIN_USAGE = ChatColor.RED + "Usage: /em autojoin <room name>";
    /**
     * The %d placeholder receives the elapsed reload time in milliseconds from handleReload.
     */
    private final String RELOAD_SUCCESS = ChatColor.GREEN + "Configuration reloaded successfully! Took: %dms";
    private final String RELOAD_FAILED = ChatColor.RED + "Failed to reload configuration! Check console for details";
    private final String RELOAD_WARNING1 = ChatColor.YELLOW + "Some configurations might not have loaded correctly";
    private final String RELOAD_WARNING2 = ChatColor.YELLOW + "It's recommended to restart the server for full effect";
    private final String ROOM_NOT_EXIST = ChatColor.RED + "The specified room does not exist!";

    public CMD(JavaPlugin plugin, MainGui mainGui, RoomGui roomGui) {
        this.plugin = plugin;
        this.mainGui = mainGui;
        this.roomGui = roomGui;
        loadConfigSettings();
    }

    private void loadConfigSettings() {
        this.autoPlayerPermission = plugin.getConfig().getBoolean("auto-player-permission", false);
    }

    /**
     * Most paths return true, so Bukkit does not print the usage text from plugin.yml. Only a
     * failed reload returns false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload":
                return handleReload(sender);

            case "open":
                return handleOpen(sender, args);

            case "room":
                return handleRoomOpen(sender, args);

            case "autojoin":
                return handleAutojoin(sender, args);

            default:
                sender.sendMessage(ChatColor.RED + "Unknown subcommand. Type /em for help.");
                return true;
        }
    }

    /**
     * Only the first two argument positions get suggestions, and the second only after open, room
     * or autojoin; any other position gets an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // 如果是第一个参数（子命令）
        if (args.length == 1) {
            List<String> subcommands = new ArrayList<>();
            subcommands.add("reload");
            subcommands.add("open");
            subcommands.add("room");
            subcommands.add("autojoin");

            // copyPartialMatches keeps candidates that start with the typed prefix, ignoring case,
            // so "r" yields reload and room.
            StringUtil.copyPartialMatches(args[0], subcommands, completions);
        }
        // 如果是第二个参数（房间名称）且第一个参数是open/room/autojoin
        else if (args.length == 2) {
            String subcommand = args[0].toLowerCase();
            if (subcommand.equals("open") || subcommand.equals("room") || subcommand.equals("autojoin")) {
                // 获取所有房间名称
                List<String> roomKeys = getRoomKeys();
                // Room names come straight from disk here, so each keystroke rereads servers.yml.
                StringUtil.copyPartialMatches(args[1], roomKeys, completions);
            }
        }

        // 排序并返回
        Collections.sort(completions);
        return completions;
    }

    /**
     * 获取所有已配置的房间名称
     */
    private List<String> getRoomKeys() {
        // Returns an empty list when the file or its rooms section is missing; getKeys(false)
        // gives only the top-level room names, not their nested settings.
        List<String> roomKeys = new ArrayList<>();
        File serversFile = new File(plugin.getDataFolder(), "servers.yml");

        if (!serversFile.exists()) {
            return roomKeys;
        }

        YamlConfiguration serversConfig = YamlConfiguration.loadConfiguration(serversFile);
        ConfigurationSection roomsSection = serversConfig.getConfigurationSection("rooms");

        if (roomsSection != null) {
            roomKeys.addAll(roomsSection.getKeys(false));
        }

        return roomKeys;
    }

    /**
     * 检查房间是否存在
     */
    private boolean isRoomExists(String roomKey) {
        File serversFile = new File(plugin.getDataFolder(), "servers.yml");

        if (!serversFile.exists()) {
            return false;
        }

        YamlConfiguration serversConfig = YamlConfiguration.loadConfiguration(serversFile);
        ConfigurationSection roomsSection = serversConfig.getConfigurationSection("rooms");

        if (roomsSection == null) {
            return false;
        }

        // contains takes a configuration path, so it checks for a key under rooms rather than
        // comparing plain strings.
        return roomsSection.contains(roomKey);
    }

    /**
     * 处理重载命令
     */
    private boolean handleReload(CommandSender sender) {
        // Reload is limited to admins, meaning holders of eternalmatching.admin or operators;
        // other senders get NO_PERMISSION and true.
        if (!hasAdminPermission(sender)) {
            sender.sendMessage(NO_PERMISSION);
            return true;
        }

        try {
            long startTime = System.currentTimeMillis();

            // 重新加载配置
            plugin.reloadConfig();
            // saveDefaultConfig writes the bundled config.yml only when no file exists on disk,
            // and leaves an existing file alone.
            plugin.saveDefaultConfig();

            // 重新加载各个GUI的配置
            if (mainGui != null) {
                // Each GUI is reloaded only if it was injected; a missing one is reported to the
                // sender and does not abort the reload.
                mainGui.reload();
            } else {
                sender.sendMessage(ColorCode.color("&eMain GUI not initialized, skipping reload"));
            }

            if (roomGui != null) {
                roomGui.reloadConfigs();
            } else {
                sender.sendMessage(ColorCode.color("&eRoom GUI not initialized, skipping reload"));
            }

            // 重新加载选择GUI
            new SelectGui(plugin).reload();

            // 重新加载当前类的配置
            loadConfigSettings();

            // 重新加载语言文件
            Lang.loadAll();

            // The difference of two wall-clock readings, for example 1050 minus 1000, is sent as
            // "Took: 50ms".
            long reloadTime = System.currentTimeMillis() - startTime;

            sender.sendMessage(String.format(RELOAD_SUCCESS, reloadTime));
            sender.sendMessage(RELOAD_WARNING1);
            sender.sendMessage(RELOAD_WARNING2);

            return true;
        } catch (Exception e) {
            // Any exception from the steps above stops the remaining reload steps; it is logged
            // with its stack trace, and false is returned.
            plugin.getLogger().severe("Failed to reload configuration: " + e.getMessage());
            e.printStackTrace();
            sender.sendMessage(RELOAD_FAILED);
            return false;
        }
    }

    /**
     * 处理打开主菜单命令
     */
    private boolean handleOpen(CommandSender sender, String[] args) {
        // isPlayer already sent PLAYER_ONLY to a console or other non-player sender, so only true
        // is returned here.
        if (!isPlayer(sender)) return true;
        Player player = (Player) sender;

        if (!hasPlayerPermission(player)) {
            player.sendMessage(NO_PERMISSION);
            return true;
        }

        // A missing room argument gets the usage line; extra arguments after args[1] are ignored.
        if (args.length < 2) {
            player.sendMessage(OPEN_USAGE);
            return true;
        }

        String roomKey = args[1];

        // 检查房间是否存在
        if (!isRoomExists(roomKey)) {
            player.sendMessage(ROOM_NOT_EXIST);
            return true;
        }

        mainGui.openMainMenu(player, roomKey);
        return true;
    }

    /**
     * 处理直接打开房间GUI命令
     */
    private boolean handleRoomOpen(CommandSender sender, String[] args) {
        if (!isPlayer(sender)) return true;
        Player player = (Player) sender;

        if (!hasPlayerPermission(player)) {
            player.sendMessage(NO_PERMISSION);
            return true;
        }

        if (args.length < 2) {
            player.sendMessage(ROOM_USAGE);
            return true;
        }

        String roomKey = args[1];

        // 检查房间是否存在
        if (!isRoomExists(roomKey)) {
            player.sendMessage(ROOM_NOT_EXIST);
            return true;
        }

        // The shared roomGui field is used here, unlike handleAutojoin, which builds its own
        // instance.
        roomGui.openRoomGUI(player, roomKey);
        return true;
    }

    /**
     * 处理自动加入命令
     */
    private boolean handleAutojoin(CommandSender sender, String[] args) {
        if (!isPlayer(sender)) return true;
        Player player = (Player) sender;

        if (!hasPlayerPermission(player)) {
            player.sendMessage(NO_PERMISSION);
            return true;
        }

        if (args.length < 2) {
            player.sendMessage(AUTOJOIN_USAGE);
            return true;
        }

        String roomKey = args[1];

        // 检查房间是否存在
        if (!isRoomExists(roomKey)) {
            player.sendMessage(ROOM_NOT_EXIST);
            return true;
        }

        // Each call builds a new RoomGui and AutoMatch for this one match attempt rather than
        // reusing the roomGui field.
        new AutoMatch(plugin, new RoomGui(plugin)).autoMatchServer(player, roomKey);
        return true;
    }

    /**
     * 发送帮助信息
     */
    private void sendHelp(CommandSender sender) {
        // 检查默认玩家是否被允许查看命令列表
        if (!hasAdminPermission(sender) && !autoPlayerPermission &&
                !plugin.getConfig().getBoolean("Allow-CommandListForDefault")) {
            return;
        }

        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&b[ &fEternal Matching &b]"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Version: " + plugin.getDescription().getVersion()));
        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7- &b/em open <room name> &7- Open selection menu"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7- &b/em room <room name> &7- Open specified room"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7- &b/em autojoin <room name> &7- Auto join specified room"));

        // The reload line is listed only for senders who would pass the admin check in
        // handleReload.
        if (hasAdminPermission(sender)) {
            sender.sendMessage("");
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7- &b/em reload &7- Reload plugin configuration"));
        }

        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&fAuthor: ExampleDev"));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7Created: " + "2025/7/20"));
        sender.sendMessage("");
    }

    /**
     * 检查管理员权限
     */
    private boolean hasAdminPermission(CommandSender sender) {
        // Operators count as admins even without the explicit permission node.
        return sender.hasPermission("eternalmatching.admin") || sender.isOp();
    }

    /**
     * 检查玩家权限
     */
    private boolean hasPlayerPermission(Player player) {
        // The config flag is checked first, so when it is on, the permission lookups are skipped.
        return autoPlayerPermission ||
                player.hasPermission("eternalmatching.open") ||
                player.isOp();
    }

    /**
     * 检查发送者是否为玩家
     */
    private boolean isPlayer(CommandSender sender) {
        // Sends the rejection itself, so callers only have to return when it gives false.
        if (!(sender instanceof Player)) {
            sender.sendMessage(PLAYER_ONLY);
            return false;
        }
        return true;
    }

    public void register() {
        // getCommand gives null when plugin.yml declares no command of this name; registration is
        // then skipped silently and /em has no executor.
        PluginCommand cmd = plugin.getCommand("eternalmatching");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }
    }
}
