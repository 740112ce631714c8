/*
 * Plugin entry point. On enable it saves the default config, initialises Lang, builds the room GUI
 * and registers the command with a main GUI and the room GUI. On disable it hands shutdown to the
 * room GUI.
 */
package dalretia.spigot.eternalmatching;

import dalretia.spigot.eternalmatching.Commands.CMD;
import dalretia.spigot.eternalmatching.Utils.Lang;
import dalretia.spigot.eternalmatching.gui.MainGui;
import dalretia.spigot.eternalmatching.gui.RoomGui;

import org.bukkit.plugin.java.JavaPlugin;

public class EternalMatching extends JavaPlugin {
    private RoomGui roomGui;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        Lang.initialize(this);
        roomGui = new RoomGui(this);
        // 写出默认的 servers.yml，命令据此判断房间是否存在
        roomGui.getServersConfig();
        new CMD(this, new MainGui(this), roomGui).register();
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before the room GUI was created.
        if (roomGui != null) {
            roomGui.onDisable();
        }
    }
}
