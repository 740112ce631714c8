/*
 * Turns & colour codes into § codes, and gives an empty string for null.
 */
package dalretia.spigot.eternalmatching.Utils;

import org.bukkit.ChatColor;

public class ColorCode {

    /**
     * 将 & 颜色代码转换为游戏内颜色
     */
    public static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }
}
