/*
 * Holds the plugin's localized messages in static maps and formats them for sending. initialize
 * must run first: it stores the plugin, records whether PlaceholderAPI is installed and makes sure
 * config.yml lists language files. It then copies any missing bundled files into the Lang folder
 * and has loadAll read the files whose names start with the configured Language code. Single
 * values land in messages and list values in listMessages. getMessage and sendListMessage read
 * both maps, and sendListMessage also fills numbered placeholders and PlaceholderAPI values.
 */
package dalretia.spigot.eternalmatching.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Lang {
    /**
     * Unset until initialize runs; the loading methods all dereference it.
     */
    private static JavaPlugin plugin;
    private static final Map<String, String> messages = new HashMap<>();
    /**
     * Keyed by full dotted path, such as "auto-match.connecting", with each list value kept line
     * by line.
     */
    public static final Map<String, List<String>> listMessages = new HashMap<>();
    private static final int BUFFER_SIZE = 4096;
    /**
     * Set in initialize; processLine calls PlaceholderAPI only when this is true.
     */
    public static boolean placeholderAPIEnabled;

    /**
     * Used when config.yml has no LangFiles entries, and written into config.yml by
     * ensureLangFilesConfigured.
     */
    private static final List<String> DEFAULT_LANG_FILES = Arrays.asList(
            "en.yml",    // English
            "zh-cn.yml"  // Chinese Simplified
    );

    // ==================== 公有API ====================
    public static void initialize(JavaPlugin pluginInstance) {
        plugin = pluginInstance;
        placeholderAPIEnabled = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        ensureLangFilesConfigured();
        initializeLangFiles();
        loadAll();
    }

    private static void ensureLangFilesConfigured() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");

        if (!configFile.exists()) {
            // saveDefaultConfig writes the bundled config.yml so the load below reads a real file.
            plugin.saveDefaultConfig();
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // An empty list counts as missing, so a config with an empty LangFiles list is also given
        // the defaults.
        if (!config.contains("LangFiles") || config.getStringList("LangFiles").isEmpty()) {
            config.set("LangFiles", DEFAULT_LANG_FILES);

            try {
                config.save(configFile);
                plugin.getLogger().info("Added default language files list to config.yml");
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to save language files list to config.yml");
                e.printStackTrace();
            }
        }
    }

    public static void initializeLangFiles() {
        File langFolder = new File(plugin.getDataFolder(), "Lang");
        if (!langFolder.exists() && !langFolder.mkdirs()) {
            plugin.getLogger().severe("Failed to create Lang directory!");
            return;
        }

        List<String> langFiles = plugin.getConfig().getStringList("LangFiles");
        if (langFiles.isEmpty()) {
            // Falls back to the defaults when the loaded configuration still has no LangFiles
            // list.
            langFiles = DEFAULT_LANG_FILES;
        }

        for (String fileName : langFiles) {
            File targetFile = new File(langFolder, fileName);

            // Existing files are never overwritten, so edits made in the data folder survive
            // restarts.
            if (targetFile.exists()) {
                continue;
            }

            // Bundled copies are looked up under Lang/ among the plugin's resources; a listed name
            // with no bundled copy is logged and skipped.
            try (InputStream in = plugin.getResource("Lang/" + fileName)) {
                if (in == null) {
                    plugin.getLogger().warning("Language file not found in resources: Lang/" + fileName);
                    continue;
                }

                try (OutputStream out = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int length;
                    // Copies in BUFFER_SIZE chunks until read returns -1 at end of stream.
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    plugin.getLogger().info("Generated language file: " + fileName);
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to generate language file: " + fileName);
                e.printStackTrace();
            }
        }
    }

    public static void loadAll() {
        // Both maps are cleared first so a reload drops keys that were removed from the files.
        messages.clear();
        listMessages.clear();

        // Defaults to "en" and is lowercased to compare with the lowercased file names below.
        String locale = plugin.getConfig().getString("Language", "en").toLowerCase();

        List<String> langFiles = plugin.getConfig().getStringList("LangFiles");
        if (langFiles.isEmpty()) {
            langFiles = DEFAULT_LANG_FILES;
        }

        for (String fileName : langFiles) {
            // Prefix match: Language "en" picks en.yml and "zh" picks zh-cn.yml; if several files
            // match, later ones overwrite earlier keys.
            if (!fileName.toLowerCase().startsWith(locale)) {
                continue;
            }

            String filePath = "Lang/" + fileName;
            File langFile = new File(plugin.getDataFolder(), filePath);
            // The data-folder copy wins, and the bundled resource is used only when that file does
            // not exist.
            try (InputStream inputStream = langFile.exists()
                    ? new FileInputStream(langFile) : plugin.getResource(filePath)) {
                if (inputStream == null) {
                    plugin.getLogger().severe("Can't find language file: " + filePath);
                    continue;
                }

                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8)
                );

                // getKeys(true) walks every nested path, which is why messages are addressed by
                // dotted keys.
                for (String key : yaml.getKeys(true)) {
                    Object value = yaml.get(key);
                    if (value instanceof List) {
                        List<String> lines = new ArrayList<>();
                        for (Object item : (List<?>) value) {
                            // Null items become empty strings, and an empty list becomes one blank
                            // line so the key still counts as a list message.
                            lines.add(item != null ? item.toString() : "");
                        }
                        if (lines.isEmpty()) {
                            lines.add("");
                        }
                        listMessages.put(key, lines);
                    } else if (value != null) {
                        messages.put(key, value.toString());
                    }
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to read language file: " + filePath);
                e.printStackTrace();
            }
        }
    }

    public static String getMessage(String key) {
        // List messages are joined with newlines and returned without colour translation or quote
        // stripping.
        if (listMessages.containsKey(key)) {
            return String.join("\n", listMessages.get(key));
        }
        // A key missing from both maps comes back as its own text, so getMessage("x.y") gives
        // "x.y".
        return ChatColor.translateAlternateColorCodes('&',
                stripQuotes(messages.getOrDefault(key, key)));
    }

    public static boolean isListMessage(String key) {
        return listMessages.containsKey(key);
    }

    public static void sendListMessage(Player player, String key, String... replacements) {
        if (listMessages.containsKey(key)) {
            List<String> lines = listMessages.get(key);
            for (String line : lines) {
                // Each list line is processed and sent as its own chat message.
                player.sendMessage(processLine(player, line, replacements));
            }
        } else {
            // getMessage has already translated colours and stripped quotes, and processLine
            // applies both again to its result.
            String message = getMessage(key);
            player.sendMessage(processLine(player, message, replacements));
        }
    }

    private static String processLine(Player player, String line, String... replacements) {
        String processedLine = ChatColor.translateAlternateColorCodes('&',
                stripQuotes(line));

        for (int i = 0; i < replacements.length; i++) {
            // The first replacement fills %player% and the rest fill %arg1%, %arg2% and so on:
            // ("Steve", "lobby") turns "%player% to %arg1%" into "Steve to lobby".
            String placeholder = i == 0 ? "%player%" : "%arg" + i + "%";
            processedLine = processedLine.replace(placeholder, replacements[i]);
        }

        // PlaceholderAPI runs last, after the local placeholders are replaced, and only when there
        // is a player to resolve against.
        if (placeholderAPIEnabled && player != null) {
            processedLine = PlaceholderAPI.setPlaceholders(player, processedLine);
        }

        return processedLine;
    }

    // ==================== 工具方法 ====================
    private static String stripQuotes(String message) {
        // Null becomes an empty string rather than failing.
        if (message == null) return "";
        // The length check keeps a lone quote character from counting as both ends; only one
        // matching outer pair is removed, so "'&aHi'" becomes "&aHi".
        if (message.length() >= 2 && ((message.startsWith("\"") && message.endsWith("\"")) ||
                (message.startsWith("'") && message.endsWith("'")))) {
            return message.substring(1, message.length() - 1);
        }
        return message;
    }
}
