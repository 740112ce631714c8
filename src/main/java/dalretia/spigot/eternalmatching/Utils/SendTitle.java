/*
 * Shows a title and subtitle to a player, choosing a method that works on the server version it
 * finds at runtime. A static initializer parses the version from the server's package name or
 * version string and checks whether the Adventure title classes can be loaded. On servers from 1.8
 * that will not use Adventure, it also caches reflective handles to the server's internal title
 * packet classes. send cleans up its inputs and then tries Adventure, the Bukkit sendTitle API or
 * raw packets, in that order of preference. Failures drop to simpler paths and finally to plain
 * chat messages; broadcast calls send for every online player.
 */
package dalretia.spigot.eternalmatching.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class SendTitle {

    /**
     * Last segment of the server implementation's package name; the version numbers below are
     * parsed from it when it begins with "v", and otherwise from Bukkit.getVersion().
     */
    private static final String SERVER_VERSION;
    private static final int MAJOR_VERSION;
    private static final int MINOR_VERSION;
    private static final int PATCH_VERSION;

    /**
     * Filled only by init1_8Reflection; any of these may stay null when a class or member is not
     * found, so each user checks for null first.
     */
    private static Class<?> NMS_PACKET_TITLE;
    private static Class<?> NMS_TITLE_ACTION;
    private static Class<?> NMS_CHAT_COMPONENT;
    private static Method NMS_CHAT_SERIALIZER;
    private static Method NMS_SEND_PACKET;
    private static Field NMS_PLAYER_CONNECTION;
    private static Method CRAFT_PLAYER_GET_HANDLE;
    private static Class<?> CRAFT_PLAYER_CLASS;

    /**
     * Constants of the packet's title action enum, picked by their toString names; null when that
     * enum was not found.
     */
    private static Object ACTION_TITLE;
    private static Object ACTION_SUBTITLE;
    private static Object ACTION_TIMES;

    /**
     * Needs three numeric parts, so "v1_20_4" matches here but "v1_8_R3" does not and is handled
     * by the two-part pattern in parseVersion.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("v(\\d+)_(\\d+)_(\\d+).*");
    /**
     * AVAILABLE only records that the Adventure Component class loads; USE also requires version
     * 1.17 or later, and send checks both.
     */
    private static boolean ADVENTURE_API_AVAILABLE = false;
    private static boolean USE_ADVENTURE_API = false;

    static {
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        SERVER_VERSION = packageName.substring(packageName.lastIndexOf('.') + 1);
        // For a package segment without "v", the "(MC: x.y.z)" part of the version string is
        // captured, so "... (MC: 1.20.4)" becomes "v1_20_4" and parses as 1, 20, 4. Without that
        // part the string stays unchanged and usually ends in the 1.8.0 default.
        int[] versionParts = parseVersion(SERVER_VERSION.startsWith("v") ? SERVER_VERSION
                : "v" + Bukkit.getVersion().replaceAll(".*\\(MC: ([\\d.]+)\\).*", "$1").replace('.', '_'));
        MAJOR_VERSION = versionParts[0];
        MINOR_VERSION = versionParts[1];
        PATCH_VERSION = versionParts[2];

        try {

            Class.forName("net.kyori.adventure.text.Component");
            ADVENTURE_API_AVAILABLE = true;
            // Example: 1.16.5 with Adventure present gives false and keeps the reflective paths;
            // 1.17.0 gives true.
            USE_ADVENTURE_API = MAJOR_VERSION > 1 || (MAJOR_VERSION == 1 && MINOR_VERSION >= 17);
        } catch (ClassNotFoundException e) {
            ADVENTURE_API_AVAILABLE = false;
            USE_ADVENTURE_API = false;
        }

        // The parser's 1.8.0 default also passes this check, so an unparsed version still loads
        // the packet handles.
        if (isVersion(1, 8, 0) && !USE_ADVENTURE_API) {
            init1_8Reflection();
        }
    }


    /**
     * Tries a three-number form, then a two-number form with patch 0, then returns 1.8.0. The
     * catches cover parse errors such as a digit run too long for an int.
     */
    private static int[] parseVersion(String version) {
        try {
            Matcher matcher = VERSION_PATTERN.matcher(version);
            if (matcher.matches()) {
                return new int[]{
                        Integer.parseInt(matcher.group(1)),
                        Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3))
                };
            }
        } catch (Exception ignored) {}


        // Example: "v1_8_R3" yields {1, 8, 0}.
        try {
            Pattern altPattern = Pattern.compile("v(\\d+)_(\\d+).*");
            Matcher altMatcher = altPattern.matcher(version);
            if (altMatcher.matches()) {
                return new int[]{
                        Integer.parseInt(altMatcher.group(1)),
                        Integer.parseInt(altMatcher.group(2)),
                        0
                };
            }
        } catch (Exception ignored) {}
        

        return new int[]{1, 8, 0};
    }


    /**
     * Compares major, then minor, then patch, so the first differing part decides. Example with
     * 1.12.2: isVersion(1, 13, 0) is false because 12 < 13, while isVersion(1, 9, 0) is true.
     */
    private static boolean isVersion(int major, int minor, int patch) {
        if (MAJOR_VERSION > major) return true;
        if (MAJOR_VERSION < major) return false;
        if (MINOR_VERSION > minor) return true;
        if (MINOR_VERSION < minor) return false;
        return PATCH_VERSION >= patch;
    }


    /**
     * Handles are looked up in sequence inside one try. An exception such as NoSuchMethodException
     * stops the remaining lookups, leaves later fields null and prints the stack trace.
     */
    private static void init1_8Reflection() {
        try {

            NMS_PACKET_TITLE = getNMSClass("PacketPlayOutTitle");
            if (NMS_PACKET_TITLE != null) {
                // The action enum is a nested class, so its binary name joins the outer name with
                // '$'.
                NMS_TITLE_ACTION = Class.forName(NMS_PACKET_TITLE.getName() + "$EnumTitleAction");
            }


            NMS_CHAT_COMPONENT = getNMSClass("IChatBaseComponent");
            if (NMS_CHAT_COMPONENT != null) {
                Class<?> chatSerializer = getNMSClass("IChatBaseComponent$ChatSerializer");
                if (chatSerializer != null) {
                    // Static "a" taking a JSON string; send1_8Title invokes it with a null
                    // receiver.
                    NMS_CHAT_SERIALIZER = chatSerializer.getMethod("a", String.class);
                }
            }

            
            Class<?> playerConnection = getNMSClass("PlayerConnection");
            if (playerConnection != null) {
                NMS_SEND_PACKET = playerConnection.getMethod("sendPacket", getNMSClass("Packet"));
            }

            
            Class<?> entityPlayer = getNMSClass("EntityPlayer");
            if (entityPlayer != null) {
                NMS_PLAYER_CONNECTION = entityPlayer.getField("playerConnection");
            }

            
            CRAFT_PLAYER_CLASS = getCraftClass("entity.CraftPlayer");
            if (CRAFT_PLAYER_CLASS != null) {
                CRAFT_PLAYER_GET_HANDLE = CRAFT_PLAYER_CLASS.getMethod("getHandle");
            }


            // Each constant is compared by its toString name; any name not listed is ignored.
            if (NMS_TITLE_ACTION != null) {
                for (Object enumConstant : NMS_TITLE_ACTION.getEnumConstants()) {
                    String name = enumConstant.toString();
                    if ("TITLE".equals(name)) {
                        ACTION_TITLE = enumConstant;
                    } else if ("SUBTITLE".equals(name)) {
                        ACTION_SUBTITLE = enumConstant;
                    } else if ("TIMES".equals(name)) {
                        ACTION_TIMES = enumConstant;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Tries the versioned server package first, then the protocol.game package; returns null when
     * neither holds the class.
     */
    private static Class<?> getNMSClass(String name) {
        try {
            return Class.forName("net.minecraft.server." + SERVER_VERSION + "." + name);
        } catch (ClassNotFoundException e) {

            try {
                return Class.forName("net.minecraft.network.protocol.game." + name);
            } catch (ClassNotFoundException ex) {
                return null;
            }
        }
    }


    /**
     * Only the versioned CraftBukkit package is tried; null when it is absent.
     */
    private static Class<?> getCraftClass(String name) {
        try {
            return Class.forName("org.bukkit.craftbukkit." + SERVER_VERSION + "." + name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }


    /**
     * Returns silently for a null or offline player. Null texts become empty, '&' codes are
     * translated, and negative timings are clamped to 0 (fadeIn -5 becomes 0). Timings are in
     * ticks; the Adventure path converts them at 50 ms each.
     */
    public static void send(Player player, String title, String subtitle,
                            int fadeIn, int stay, int fadeOut) {
        if (player == null || !player.isOnline()) {
            return;
        }


        String titleText = title == null ? "" : title;
        String subText = subtitle == null ? "" : subtitle;


        titleText = ChatColor.translateAlternateColorCodes('&', titleText);
        subText = ChatColor.translateAlternateColorCodes('&', subText);


        fadeIn = Math.max(0, fadeIn);
        stay = Math.max(0, stay);
        fadeOut = Math.max(0, fadeOut);

        try {
            // Newest method first. Example: 1.12.2 without Adventure fails the 1.13 check and goes
            // to send1_9Title. Any exception escaping a branch ends in chat messages.
            if (USE_ADVENTURE_API && ADVENTURE_API_AVAILABLE) {

                sendAdventureTitle(player, titleText, subText, fadeIn, stay, fadeOut);
            } else if (isVersion(1, 13, 0)) {

                sendModernTitle(player, titleText, subText, fadeIn, stay, fadeOut);
            } else if (isVersion(1, 9, 0)) {

                send1_9Title(player, titleText, subText, fadeIn, stay, fadeOut);
            } else if (isVersion(1, 8, 0)) {
                send1_8Title(player, titleText, subText, fadeIn, stay, fadeOut);
            } else {
                // Reached only when a parsed version is below 1.8.
                sendFallback(player, titleText, subText);
            }
        } catch (Exception e) {
            sendFallback(player, titleText, subText);
        }
    }
    

    /**
     * Each player goes through send separately, so a player who fails only gets the chat fallback.
     */
    public static void broadcast(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            send(player, title, subtitle, fadeIn, stay, fadeOut);
        }
    }


    /**
     * Needs the handle, connection and sendPacket members; if any is missing it uses chat instead.
     * The times packet goes first, then one packet each for a non-empty title and subtitle, each
     * wrapped as {"text":"..."} JSON.
     */
    private static void send1_8Title(Player player, String title, String subtitle,
                                     int fadeIn, int stay, int fadeOut) {
        try {
            if (CRAFT_PLAYER_GET_HANDLE == null || NMS_PLAYER_CONNECTION == null ||
                    NMS_SEND_PACKET == null) {
                sendFallback(player, title, subtitle);
                return;
            }


            Object handle = CRAFT_PLAYER_GET_HANDLE.invoke(player);
            Object connection = NMS_PLAYER_CONNECTION.get(handle);



            // Errors in the times packet are printed inside that method and do not stop the text
            // packets.
            send1_8TimesPacket(connection, fadeIn, stay, fadeOut);


            // When the serializer handle is null this text is skipped without a chat fallback.
            if (!title.isEmpty() && NMS_CHAT_SERIALIZER != null) {
                Object titleComponent = NMS_CHAT_SERIALIZER.invoke(null,
                        "{\"text\":\"" + escapeJson(title) + "\"}");
                Object titlePacket = createTitlePacket(ACTION_TITLE, titleComponent);
                if (titlePacket != null) {
                    NMS_SEND_PACKET.invoke(connection, titlePacket);
                }
            }


            if (!subtitle.isEmpty() && NMS_CHAT_SERIALIZER != null) {
                Object subComponent = NMS_CHAT_SERIALIZER.invoke(null,
                        "{\"text\":\"" + escapeJson(subtitle) + "\"}");
                Object subPacket = createTitlePacket(ACTION_SUBTITLE, subComponent);
                if (subPacket != null) {
                    NMS_SEND_PACKET.invoke(connection, subPacket);
                }
            }

        } catch (Exception e) {
            sendFallback(player, title, subtitle);
        }
    }


    /**
     * Tries a (action, component) constructor, then a five-argument one with zero timings. Returns
     * null when the class or action is missing or construction fails, and callers then send
     * nothing.
     */
    private static Object createTitlePacket(Object action, Object component) {
        try {
            if (NMS_PACKET_TITLE == null || action == null) {
                return null;
            }


            try {
                Constructor<?> constructor = NMS_PACKET_TITLE.getConstructor(
                        NMS_TITLE_ACTION, NMS_CHAT_COMPONENT);
                return constructor.newInstance(action, component);
            } catch (NoSuchMethodException e) {

                try {
                    Constructor<?> constructor = NMS_PACKET_TITLE.getConstructor(
                            NMS_TITLE_ACTION, NMS_CHAT_COMPONENT, int.class, int.class, int.class);
                    return constructor.newInstance(action, component, 0, 0, 0);
                } catch (NoSuchMethodException ex) {

                }
            }

        } catch (Exception e) {

        }

        return null;
    }


    /**
     * Tries three constructor shapes in turn: action plus null component plus three ints, three
     * ints, and action plus three ints. If the last one is also missing, its NoSuchMethodException
     * reaches the outer catch and is printed.
     */
    private static void send1_8TimesPacket(Object connection, int fadeIn, int stay, int fadeOut) {
        try {
            if (NMS_PACKET_TITLE == null || ACTION_TIMES == null) {
                return;
            }


            try {
                Constructor<?> timesConstructor = NMS_PACKET_TITLE.getConstructor(
                        NMS_TITLE_ACTION, NMS_CHAT_COMPONENT, int.class, int.class, int.class);
                // Times packets carry no text, so the component argument is null.
                Object timesPacket = timesConstructor.newInstance(ACTION_TIMES, null, fadeIn, stay, fadeOut);
                NMS_SEND_PACKET.invoke(connection, timesPacket);
                return;
            } catch (NoSuchMethodException e) {

            }


            try {
                Constructor<?> timesConstructor = NMS_PACKET_TITLE.getConstructor(
                        int.class, int.class, int.class);
                Object timesPacket = timesConstructor.newInstance(fadeIn, stay, fadeOut);
                NMS_SEND_PACKET.invoke(connection, timesPacket);
            } catch (NoSuchMethodException e) {

                Constructor<?> timesConstructor = NMS_PACKET_TITLE.getConstructor(
                        NMS_TITLE_ACTION, int.class, int.class, int.class);
                Object timesPacket = timesConstructor.newInstance(ACTION_TIMES, fadeIn, stay, fadeOut);
                NMS_SEND_PACKET.invoke(connection, timesPacket);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Looks up the five-argument sendTitle by reflection; any failure, including its absence,
     * hands off to sendModernTitle.
     */
    private static void send1_9Title(Player player, String title, String subtitle,
                                     int fadeIn, int stay, int fadeOut) {
        try {
            Method sendTitle = Player.class.getMethod("sendTitle",
                    String.class, String.class, int.class, int.class, int.class);
            sendTitle.invoke(player, title, subtitle, fadeIn, stay, fadeOut);
        } catch (Exception e) {

            sendModernTitle(player, title, subtitle, fadeIn, stay, fadeOut);
        }
    }


    /**
     * Calls sendTitle directly. A NoSuchMethodError means the running API lacks it, so it clears
     * the title, sends the two-argument form and then sets times, all by reflection. Any other
     * failure goes to chat.
     */
    private static void sendModernTitle(Player player, String title, String subtitle,
                                        int fadeIn, int stay, int fadeOut) {
        try {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        } catch (NoSuchMethodError e) {

            try {
                Method clearTitle = Player.class.getMethod("clearTitle");
                clearTitle.invoke(player);
                Method sendTitle = Player.class.getMethod("sendTitle",
                        String.class, String.class);
                sendTitle.invoke(player, title, subtitle);

                Method setTitleTimes = Player.class.getMethod("setTitleTimes",
                        int.class, int.class, int.class);
                setTitleTimes.invoke(player, fadeIn, stay, fadeOut);
            } catch (Exception ex) {
                sendFallback(player, title, subtitle);
            }
        } catch (Exception e) {
            sendFallback(player, title, subtitle);
        }
    }


    /**
     * Uses Adventure only through reflection, so the class loads where Adventure is absent. Times
     * are sent before the title is shown. On failure it tries the five-argument sendTitle, then
     * sendModernTitle.
     */
    private static void sendAdventureTitle(Player player, String title, String subtitle,
                                           int fadeIn, int stay, int fadeOut) {
        try {

            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            Class<?> legacySerializer = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
            Class<?> titleClass = Class.forName("net.kyori.adventure.title.Title");
            Class<?> titleTimesClass = Class.forName("net.kyori.adventure.title.Title$Times");


            // The legacy-section serializer reads '§' codes, which send produced from '&' codes.
            Method serializerMethod = legacySerializer.getMethod("legacySection");
            Object serializer = serializerMethod.invoke(null);


            Method deserialize = legacySerializer.getMethod("deserialize", String.class);
            Object titleComponent = deserialize.invoke(serializer, title);
            Object subComponent = deserialize.invoke(serializer, subtitle);


            Method timesOf = titleTimesClass.getMethod("of",
                    Duration.class, Duration.class, Duration.class);
            // Ticks become milliseconds at 50 each, computed in long: stay 70 gives 3500 ms.
            Object times = timesOf.invoke(null,
                    Duration.ofMillis(fadeIn * 50L),
                    Duration.ofMillis(stay * 50L),
                    Duration.ofMillis(fadeOut * 50L));


            Method titleOf = titleClass.getMethod("of", componentClass, componentClass);
            Object titleObj = titleOf.invoke(null, titleComponent, subComponent);


            Method showTitle = Player.class.getMethod("showTitle", titleClass);
            Method sendTitleTimes = Player.class.getMethod("sendTitleTimes", titleTimesClass);


            sendTitleTimes.invoke(player, times);
            showTitle.invoke(player, titleObj);

        } catch (Exception e) {

            try {
                Method sendTitle = Player.class.getMethod("sendTitle",
                        String.class, String.class, int.class, int.class, int.class);
                sendTitle.invoke(player, title, subtitle, fadeIn, stay, fadeOut);
            } catch (Exception ex) {

                sendModernTitle(player, title, subtitle, fadeIn, stay, fadeOut);
            }
        }
    }


    /**
     * Each non-empty line goes out as its own chat message with '&' codes translated; if both are
     * empty nothing is sent.
     */
    private static void sendFallback(Player player, String title, String subtitle) {
        if (!title.isEmpty()) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', title));
        }
        if (!subtitle.isEmpty()) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', subtitle));
        }
    }


    /**
     * Backslashes are escaped first so that backslashes added by later replacements are not
     * doubled. Example: a"b becomes a\"b. Null gives an empty string.
     */
    private static String escapeJson(String input) {
        if (input == null) return "";
        return input.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }


    /**
     * These getters return values fixed once in the static initializer.
     */
    public static String getServerVersion() {
        return SERVER_VERSION;
    }


    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }


    public static int getMinorVersion() {
        return MINOR_VERSION;
    }


    public static int getPatchVersion() {
        return PATCH_VERSION;
    }
}
