// Stand-in for a player on the Spigot 1.12.2 server: it keeps what the plugin gives it (metadata, the open
// inventory), its own 36 slots and the item on its cursor, and prints what a player would see: chat, titles,
// the action bar, sounds and the menus it opens.
package org.bukkit.craftbukkit.v1_12_R1;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * Holds the player's state in its own fields, and sends every line meant for the player through
 * show to the server's print.
 */
public class StandInPlayer implements Player {
    private static final World WORLD = () -> "world";

    private final CraftServer server;
    private final String name;
    private final boolean op;
    private final UUID uniqueId;
    /**
     * One value per key, whichever plugin set it; Bukkit keeps one value per plugin for each key.
     */
    private final Map<String, MetadataValue> metadata = new ConcurrentHashMap<>();
    private final Inventory inventory = new Inventory(36, "Inventory");
    private volatile InventoryView openInventory;
    ItemStack cursor;
    private volatile boolean online = true;

    StandInPlayer(CraftServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        // Always the offline-mode id built from the name; an online-mode Spigot server uses the
        // account's id.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Prints what the player sees; nothing reaches a player who has left. */
    private void show(String what) {
        if (online) {
            server.print("[" + name + "] " + what);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public World getWorld() {
        return WORLD;
    }

    @Override
    public Location getLocation() {
        // A fixed spot, unlike Spigot, where it is the player's current position.
        return new Location(WORLD, 0.5, 64, 0.5);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        switch (server.getPluginManager().getPermissionDefault(permission)) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    @Override
    public void sendMessage(String message) {
        show("chat: " + message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (!title.isEmpty() || !subtitle.isEmpty()) {
            show("title: " + title + " | " + subtitle);
        }
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound: " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `"
                    + channel + "'.");
        }
        server.receiveAtProxy(this, channel, message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                show(position == ChatMessageType.ACTION_BAR ? "actionbar: " + text : "chat: " + text);
            }
        };
    }

    @Override
    public InventoryView getOpenInventory() {
        // Null when nothing is open, unlike Spigot, which then returns the player's own crafting
        // view.
        return openInventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openInventory = new InventoryView(inventory, this.inventory);
        show("opens \"" + inventory.getTitle() + "\" (" + inventory.getSize() + " slots)");
        server.printContents(this, inventory);
        return openInventory;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openInventory;
        if (view != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(this));
            openInventory = null;
            show("closes \"" + view.getTopInventory().getTitle() + "\"");
        }
    }

    /** The player's own inventory. */
    public Inventory getInventory() {
        return inventory;
    }

    /** Leaves the server: the open inventory closes, then the plugins hear of the quit. */
    void quit() {
        closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
        server.print("[" + name + "] left the server");
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        metadata.put(key, value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        MetadataValue value = metadata.get(key);
        return value == null ? Collections.<MetadataValue>emptyList() : Collections.singletonList(value);
    }

    @Override
    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        metadata.computeIfPresent(key, (k, value) -> value.getOwningPlugin() == owningPlugin ? null : value);
    }
}
