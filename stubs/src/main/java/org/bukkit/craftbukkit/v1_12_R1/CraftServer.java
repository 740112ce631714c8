// Stand-in for a Spigot 1.12.2 server and, for the plugin channel, the BungeeCord/Velocity proxy in front of it.
// It loads the plugin jars in plugins/, ticks the scheduler 20 times a second on its main thread, and reads a
// console (type help) that lets players join, run commands, get items, click menus and leave. It prints what the
// players see, with colour codes as &x. A `Connect <server>` on the BungeeCord or velocity:main channel moves the
// player off this server when the proxy knows the server (the names given at start), as a real transfer would.
//
// Run it in the folder that holds plugins/: java -jar eternalmatching-stubs-1.12.2-server.jar [proxy servers...]
package org.bukkit.craftbukkit.v1_12_R1;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class CraftServer implements Server {
    private static final String CONSOLE_HELP = "Console commands: join <player> [op] | cmd <player> <command> | "
            + "give <player> <slot> <material[:data]> [name] | click <player> <slot> | close <player> | inv <player> | "
            + "tab <player> <partial command> | "
            + "quit <player> | console <command> | stop";

    private final File folder;
    private final Set<String> proxyServers;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final Thread mainThread;
    private volatile boolean running = true;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** A server in folder, whose proxy knows the servers named; its main thread starts ticking at once. */
    public CraftServer(File folder, Collection<String> proxyServers) {
        this.folder = folder;
        this.proxyServers = new HashSet<>(proxyServers);
        this.pluginManager = new PluginManager(this, new File(folder, "plugins"));
        Bukkit.setServer(this);
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.start();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        CraftServer server = new CraftServer(new File("."), Arrays.asList(args));
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(jar);
        }
        server.print("Done. The proxy knows the servers " + server.proxyServers + ". " + CONSOLE_HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
        System.exit(0); // plugins may leave threads of their own running
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    /** Runs the task on the main thread and waits for it. */
    public void sync(Runnable task) {
        if (Thread.currentThread() == mainThread) {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(task, null);
        scheduler.runTask(null, future);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Loads a plugin jar or class folder and enables it, as at start-up. */
    public void loadPlugin(File file) {
        sync(() -> {
            try {
                pluginManager.enablePlugin(pluginManager.loadPlugin(file));
            } catch (Exception e) {
                System.err.println("Could not load " + file);
                e.printStackTrace();
            }
        });
    }

    public void stop() {
        sync(() -> {
            for (StandInPlayer player : players.values()) {
                quit(player);
            }
            pluginManager.disablePlugins();
        });
        running = false;
    }

    /** Prints a line of what the server shows and keeps it in the output. */
    public void print(String line) {
        String shown = line.replace(ChatColor.COLOR_CHAR, '&');
        output.add(shown);
        System.out.println(shown);
    }

    /** Every line printed so far. */
    public List<String> getOutput() {
        return new ArrayList<>(output);
    }

    /** The online player of that name, or null. */
    public Player getPlayer(String name) {
        // An exact, case-sensitive map lookup; the real server's getPlayer also ignores case and,
        // failing an exact match, returns an online player whose name starts with the given text.
        return players.get(name);
    }

    /** One console line, run on the main thread. */
    public void handle(String line) {
        String[] words = line.split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        sync(() -> {
            try {
                handle(words[0], words.length > 1 ? words[1] : "", withoutSlash(rest));
            } catch (RuntimeException e) {
                print("Cannot do \"" + line + "\": " + e);
            }
        });
    }

    private void handle(String action, String name, String rest) {
        if (action.equals("join") && !name.isEmpty()) {
            if (players.putIfAbsent(name, new StandInPlayer(this, name, rest.equals("op"))) == null) {
                print("[" + name + "] joined the game" + (rest.equals("op") ? " as an op" : ""));
            } else {
                print(name + " is online already");
            }
            return;
        }
        if (action.equals("console")) {
            dispatchCommand(console, withoutSlash(name) + " " + rest);
            return;
        }
        StandInPlayer player = players.get(name);
        if (player == null) {
            print((name.isEmpty() ? "" : "No player " + name + " is online. ") + CONSOLE_HELP);
            return;
        }
        Inventory open = player.getOpenInventory() == null ? null : player.getOpenInventory().getTopInventory();
        switch (action) {
            case "cmd":
                dispatchCommand(player, rest);
                break;
            case "give":
                String[] item = rest.split(" ", 3);
                give(player, Integer.parseInt(item[0]), item[1], item.length > 2 ? item[2] : null);
                break;
            case "click":
                if (open != null) {
                    click(player, Integer.parseInt(rest.trim()));
                }
                break;
            case "close":
                player.closeInventory();
                break;
            case "inv":
                print("[" + name + "] has " + (open == null ? "no inventory" : "\"" + open.getTitle() + "\"") + " open");
                if (open != null) {
                    printContents(player, open);
                }
                printContents(player, player.getInventory(), "own slot ");
                if (player.cursor != null) {
                    print("[" + name + "]   on the cursor: " + describe(player.cursor));
                }
                break;
            case "tab":
                String[] parts = rest.split(" ", -1);
                PluginCommand command = pluginManager.getPluginCommand(parts[0]);
                print("[" + name + "] tab: " + (command == null ? "[]"
                        : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
                break;
            case "quit":
                quit(player);
                break;
            default:
                print(CONSOLE_HELP);
        }
    }

    /** A command as typed in chat, with its slash, or without. */
    private static String withoutSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /** Puts an item, named with &-codes or not, into a slot of the player's own inventory. */
    private void give(StandInPlayer player, int slot, String material, String name) {
        String[] type = material.split(":");
        ItemStack item = new ItemStack(Material.valueOf(type[0].toUpperCase()), 1,
                type.length > 1 ? Short.parseShort(type[1]) : 0);
        if (name != null) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
            item.setItemMeta(meta);
        }
        player.getInventory().setItem(slot, item);
        print("[" + player.getName() + "] gets " + describe(item) + " in own slot " + slot);
    }

    /**
     * A left click on a raw slot: the menu's slots come first, then the player's own. Unless a plugin cancels it,
     * the item in the slot and the one on the cursor change places, as on a server.
     */
    private void click(StandInPlayer player, int rawSlot) {
        InventoryClickEvent event = new InventoryClickEvent(player, player.getOpenInventory(), rawSlot);
        pluginManager.callEvent(event);
        Inventory clicked = event.getClickedInventory();
        ItemStack taken = clicked == null ? null : clicked.getItem(event.getSlot());
        if (event.isCancelled() || clicked == null || (taken == null && player.cursor == null)) {
            return;
        }
        // The two stacks always trade places, even when they are of the same kind; a real left
        // click with a matching stack on the cursor adds it to the slot's stack instead.
        clicked.setItem(event.getSlot(), player.cursor);
        player.cursor = taken;
        String where = (clicked == player.getInventory() ? "own slot " : "slot ") + event.getSlot();
        print("[" + player.getName() + "] " + (taken != null ? "picks up " + describe(taken) + " from " + where
                : "puts " + describe(clicked.getItem(event.getSlot())) + " into " + where));
    }

    private void quit(StandInPlayer player) {
        player.quit();
        players.remove(player.getName());
    }

    void printContents(Player player, Inventory inventory) {
        printContents(player, inventory, "slot ");
    }

    private void printContents(Player player, Inventory inventory, String label) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                print("[" + player.getName() + "]   " + label + slot + ": " + describe(item));
            }
        }
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + ":" + item.getDurability());
        if (item.getAmount() != 1) {
            text.append(" x").append(item.getAmount());
        }
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) {
            text.append(" \"").append(meta.getDisplayName()).append('"');
        }
        if (meta instanceof SkullMeta && ((SkullMeta) meta).getOwner() != null) {
            text.append(" head of ").append(((SkullMeta) meta).getOwner());
        }
        if (meta.getLore() != null) {
            text.append(" lore ").append(meta.getLore());
        }
        if (meta.getEnchants().containsKey(Enchantment.DURABILITY)) {
            text.append(meta.hasItemFlag(ItemFlag.HIDE_ENCHANTS) ? " enchanted (enchants hidden)" : " enchanted (enchants shown)");
        }
        return text.toString();
    }

    /** The proxy's side of the plugin channel: prints the message, and carries out Connect. */
    void receiveAtProxy(StandInPlayer player, String channel, byte[] message) {
        List<String> fields = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) {
                fields.add(in.readUTF());
            }
        } catch (IOException e) {
            fields.add("(" + message.length + " bytes that are not text)");
        }
        print("[proxy] " + player.getName() + " on " + channel + ": " + String.join(" ", fields));
        boolean proxyChannel = channel.equals("BungeeCord") || channel.equals("velocity:main");
        if (!proxyChannel || fields.size() < 2 || !fields.get(0).equals("Connect")) {
            return;
        }
        if (proxyServers.contains(fields.get(1))) {
            scheduler.runTask(null, () -> {
                print("[proxy] " + player.getName() + " moves to " + fields.get(1));
                quit(player);
            });
        } else {
            print("[proxy] no server " + fields.get(1) + " is known: " + player.getName() + " stays");
        }
    }

    @Override
    public String getVersion() {
        // A fixed string here; the real server builds it from its own build and the Minecraft
        // version.
        return "git-Spigot-stand-in (MC: 1.12.2)";
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken at the call; the real server returns an unmodifiable live view of its
        // players.
        return new ArrayList<>(players.values());
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = pluginManager.getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
        return true;
    }
}
