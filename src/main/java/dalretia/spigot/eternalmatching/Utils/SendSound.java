/*
 * Plays a sound for one player at that player's own location through Player.playSound.
 */
package dalretia.spigot.eternalmatching.Utils;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class SendSound {

    /**
     * 在玩家所在位置为其播放声音
     */
    public static void play(Player player, Sound sound, float volume, float pitch) {
        player.playSound(player.getLocation(), sound, volume, pitch);
    }
}
