/*
 * Sends § colour text to one player's action bar, converting it to chat components with
 * TextComponent.fromLegacyText.
 */
package dalretia.spigot.eternalmatching.Utils;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class ActionbarUtils {

    /**
     * 在玩家的动作栏显示消息（1.12 通过 Spigot 的聊天组件发送）
     */
    public static void sendActionbar(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }
}
