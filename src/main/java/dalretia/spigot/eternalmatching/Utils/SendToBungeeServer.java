/*
 * Moves a player to another server behind a BungeeCord or Velocity proxy while showing a loading
 * animation, and reports failure if the player is still here after a timeout. connect creates a
 * PlayerSession kept in sessions and starts the loading stage: looping titles, sounds and an
 * action-bar progress counter. It sends a "Connect" plugin message either after the loading
 * duration or, with transfer-first, before the loading stage begins. Once the message is sent, a
 * timeout task can switch to the failure stage, which plays its titles and sounds once and ends
 * the session about two seconds later. stopSession tears down a session's tasks, the on-screen
 * title, the "InConnecting" metadata guard and the action-bar task, and a player quitting runs it
 * too; reloadConfig, called from the constructor, supplies the stages and proxy channel that
 * connect relies on.
 */
package dalretia.spigot.eternalmatching.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class SendToBungeeServer implements Listener {
    private final JavaPlugin plugin;
    /**
     * Active connection sessions keyed by player. The presence of an entry is what pending
     * transfer, timeout and failure tasks check before acting, so removing it in stopSession
     * disarms tasks that were not cancelled directly.
     */
    private final ConcurrentHashMap<Player, PlayerSession> sessions = new ConcurrentHashMap<>();
    /**
     * Current action-bar task per player, either the progress timer or a delayed clear; each show
     * method cancels the old entry before storing a new one, so at most one runs per player.
     */
    private final Map<Player, BukkitTask> actionbarTasks = new HashMap<>();
    
    // 配置项
    private boolean enabled;
    /**
     * Milliseconds to wait after the Connect message before treating the transfer as failed;
     * converted to ticks by msToTicks.
     */
    private long transferTimeout;
    /**
     * Milliseconds the loading stage plays before the Connect message is sent; not used for the
     * transfer when transferFirst is set.
     */
    private long loadingDuration;
    /**
     * When true the Connect message goes out immediately and the loading stage starts one tick
     * later.
     */
    private boolean transferFirst;
    /**
     * Lower-cased proxy.type; "bungeecord" selects the BungeeCord channel and any other value
     * selects velocity:main.
     */
    private String proxyType;
    /**
     * Outgoing plugin channel derived from proxyType and registered again on every reload.
     */
    private String proxyChannel;

    /**
     * Titles and sounds for the loading stage; its titles loop until the stage is stopped.
     */
    private  StageConfig loadingStage;
    /**
     * Titles and sounds for the failure stage; played once, with {server} and {roomplayers} filled
     * in.
     */
    private  StageConfig failureStage;

    /**
     * Minor version string such as "1.12", or "unknown", fixed at construction and used to pick
     * legacy sound names.
     */
    private final String serverVersion;

    // 现代声音名称到旧版本声音名称的映射表
    private static final Map<String, String> SOUND_MAPPINGS = new HashMap<>();

    //actionbar
    private boolean actionbarEnabled;
    /**
     * Action-bar text while waiting; {progress} is replaced with the current counter value.
     */
    private String matchingInProgressActionBar;
    private String matchingSuccessActionBar;
    private String matchingFailedActionBar;
    /**
     * Ticks between progress updates, used as the repeat period of the progress timer.
     */
    private int actionbarUpdateInterval;
    /**
     * Ticks the success or failure text stays before being overwritten with an empty action bar.
     */
    private int actionbarDisplayDuration;

    static {
        // Maps current Sound enum names to the names used before 1.9. It is consulted only for the
        // built-in default sounds through createSoundSequence, not for sounds parsed from
        // configuration.
        SOUND_MAPPINGS.put("BLOCK_WOOD_BREAK", "WOOD_CLICK");
        SOUND_MAPPINGS.put("ENTITY_VILLAGER_NO", "VILLAGER_NO");
        SOUND_MAPPINGS.put("BLOCK_NOTE_BLOCK_PLING", "NOTE_PLING");
        SOUND_MAPPINGS.put("ENTITY_PLAYER_LEVELUP", "LEVEL_UP");
        SOUND_MAPPINGS.put("BLOCK_ANVIL_BREAK", "ANVIL_BREAK");
        SOUND_MAPPINGS.put("ENTITY_ZOMBIE_ATTACK", "ZOMBIE_ATTACK");
        SOUND_MAPPINGS.put("ENTITY_SKELETON_ATTACK", "SKELETON_ATTACK");
        SOUND_MAPPINGS.put("ENTITY_ENDERMAN_TELEPORT", "ENDERMAN_TELEPORT");
        SOUND_MAPPINGS.put("BLOCK_CHEST_OPEN", "CHEST_OPEN");
        SOUND_MAPPINGS.put("BLOCK_CHEST_CLOSE", "CHEST_CLOSE");
        SOUND_MAPPINGS.put("ENTITY_GENERIC_EXPLODE", "EXPLODE");
        SOUND_MAPPINGS.put("ENTITY_FIREWORK_ROCKET_BLAST", "FIREWORK_BLAST");
        SOUND_MAPPINGS.put("ENTITY_FIREWORK_ROCKET_LARGE_BLAST", "FIREWORK_BLAST2");
        SOUND_MAPPINGS.put("ENTITY_FIREWORK_ROCKET_TWINKLE", "FIREWORK_TWINKLE");
        SOUND_MAPPINGS.put("ENTITY_FIREWORK_ROCKET_LARGE_TWINKLE", "FIREWORK_TWINKLE2");
        SOUND_MAPPINGS.put("ENTITY_BAT_TAKEOFF", "BAT_TAKEOFF");
        SOUND_MAPPINGS.put("ENTITY_CREEPER_PRIMED", "CREEPER_HISS");
        SOUND_MAPPINGS.put("ENTITY_IRON_GOLEM_ATTACK", "IRONGOLEM_ATTACK");
        SOUND_MAPPINGS.put("ENTITY_WOLF_GROWL", "WOLF_GROWL");
        SOUND_MAPPINGS.put("ENTITY_WOLF_BARK", "WOLF_BARK");
        SOUND_MAPPINGS.put("BLOCK_GLASS_BREAK", "GLASS_BREAK");
        SOUND_MAPPINGS.put("ENTITY_PIG_AMBIENT", "PIG_IDLE");
        SOUND_MAPPINGS.put("ENTITY_SHEEP_AMBIENT", "SHEEP_IDLE");
        SOUND_MAPPINGS.put("BLOCK_STONE_BREAK", "STEP_STONE");
        SOUND_MAPPINGS.put("BLOCK_GRASS_BREAK", "STEP_GRASS");
        SOUND_MAPPINGS.put("ENTITY_COW_AMBIENT", "COW_IDLE");
        SOUND_MAPPINGS.put("ENTITY_CHICKEN_AMBIENT", "CHICKEN_IDLE");
        SOUND_MAPPINGS.put("ENTITY_HORSE_AMBIENT", "HORSE_IDLE");
        SOUND_MAPPINGS.put("ENTITY_DOG_AMBIENT", "WOLF_IDLE");
        SOUND_MAPPINGS.put("ENTITY_CAT_AMBIENT", "CAT_IDLE");
        SOUND_MAPPINGS.put("ENTITY_BEE_HURT", "BEE_HURT");
        SOUND_MAPPINGS.put("BLOCK_LAVA_AMBIENT", "LAVA");
        SOUND_MAPPINGS.put("BLOCK_WATER_AMBIENT", "WATER");
        SOUND_MAPPINGS.put("ENTITY_RAIN_AMBIENT", "RAIN");
        SOUND_MAPPINGS.put("ENTITY_THUNDER_AMBIENT", "THUNDER");
        SOUND_MAPPINGS.put("ENTITY_ZOMBIE_DEATH", "ZOMBIE_DEATH");
        SOUND_MAPPINGS.put("ENTITY_SKELETON_DEATH", "SKELETON_DEATH");
        SOUND_MAPPINGS.put("ENTITY_CREEPER_DEATH", "CREEPER_DEATH");
        SOUND_MAPPINGS.put("ENTITY_PIG_DEATH", "PIG_DEATH");
        SOUND_MAPPINGS.put("ENTITY_SHEEP_DEATH", "SHEEP_DEATH");
        SOUND_MAPPINGS.put("BLOCK_FIRE_AMBIENT", "FIRE");
        SOUND_MAPPINGS.put("BLOCK_PORTAL_AMBIENT", "PORTAL");
        SOUND_MAPPINGS.put("BLOCK_ENCHANTMENT_TABLE_USE", "ENCHANT");
        SOUND_MAPPINGS.put("ENTITY_PLAYER_ATTACK_STRONG", "PLAYER_ATTACK_STRONG");
        SOUND_MAPPINGS.put("ENTITY_PLAYER_ATTACK_WEAK", "PLAYER_ATTACK_WEAK");
        SOUND_MAPPINGS.put("ENTITY_ARROW_HIT", "ARROW_HIT");
        SOUND_MAPPINGS.put("ENTITY_FISHING_BOBBER_SPLASH", "FISHINGSPLASH");
        SOUND_MAPPINGS.put("BLOCK_TRIPWIRE_TRIGGER", "TRIPWIRE_TRIGGER");
        SOUND_MAPPINGS.put("ENTITY_VILLAGER_TRADING", "VILLAGER_HAGGLE");
        SOUND_MAPPINGS.put("ENTITY_WITCH_CAST_SPELL", "WITCH_MAGIC");
        SOUND_MAPPINGS.put("ENTITY_ILLUSIONER_CAST_SPELL", "ILLUSIONER_MAGIC");
        SOUND_MAPPINGS.put("BLOCK_BEACON_AMBIENT", "BEACON_AMBIENT");
        SOUND_MAPPINGS.put("BLOCK_BEACON_ACTIVATE", "BEACON_ACTIVATE");
        SOUND_MAPPINGS.put("ENTITY_DRAGON_FIREBALL_EXPLODE", "ENDERDRAGON_FIREBALL_EXPLODE");
        SOUND_MAPPINGS.put("ENTITY_ENDER_DRAGON_AMBIENT", "ENDERDRAGON_IDLE");
        SOUND_MAPPINGS.put("ENTITY_WITHER_AMBIENT", "WITHER_IDLE");
        SOUND_MAPPINGS.put("ENTITY_WITHER_SHOOT", "WITHER_SHOOT");
        SOUND_MAPPINGS.put("ENTITY_GHAST_SHOOT", "GHAST_SHOOT");
        SOUND_MAPPINGS.put("ENTITY_GHAST_AMBIENT", "GHAST_IDLE");
        SOUND_MAPPINGS.put("ENTITY_PARROT_AMBIENT", "PARROT_IDLE");
        SOUND_MAPPINGS.put("ENTITY_DOLPHIN_AMBIENT", "DOLPHIN_IDLE");
        SOUND_MAPPINGS.put("ENTITY_PUFFER_FISH_BLOW_UP", "PUFFERFISH_BLOW_UP");
        SOUND_MAPPINGS.put("ENTITY_TURTLE_EGG_HATCH", "TURTLE_EGG_HATCH");
        SOUND_MAPPINGS.put("ENTITY_PANDA_AMBIENT", "PANDA_IDLE");
        SOUND_MAPPINGS.put("ENTITY_FOX_AMBIENT", "FOX_IDLE");
        SOUND_MAPPINGS.put("ENTITY_BEEHIVE_WORK", "BEEHIVE_WORK");
        SOUND_MAPPINGS.put("ENTITY_AXOLOTL_AMBIENT", "AXOLOTL_IDLE");
        SOUND_MAPPINGS.put("ENTITY_GOAT_AMBIENT", "GOAT_IDLE");
        SOUND_MAPPINGS.put("ENTITY_CAMEL_AMBIENT", "CAMEL_IDLE");
        SOUND_MAPPINGS.put("ENTITY_SNIFFER_AMBIENT", "SNIFFER_IDLE");
        SOUND_MAPPINGS.put("BLOCK_BAMBOO_BREAK", "BAMBOO_BREAK");
        SOUND_MAPPINGS.put("BLOCK_CHERRY_LEAVES_BREAK", "CHERRY_LEAVES_BREAK");
        SOUND_MAPPINGS.put("ENTITY_WARDEN_AMBIENT", "WARDEN_IDLE");
        SOUND_MAPPINGS.put("ENTITY_WARDEN_ANGRY", "WARDEN_ANGRY");
        SOUND_MAPPINGS.put("ENTITY_ALLAY_AMBIENT", "ALLAY_IDLE");
        SOUND_MAPPINGS.put("ENTITY_FROG_AMBIENT", "FROG_IDLE");
        SOUND_MAPPINGS.put("ENTITY_TADPOLE_AMBIENT", "TADPOLE_IDLE");
        SOUND_MAPPINGS.put("ENTITY_SALMON_AMBIENT", "SALMON_IDLE");
        SOUND_MAPPINGS.put("ENTITY_COD_AMBIENT", "COD_IDLE");
        SOUND_MAPPINGS.put("ENTITY_PIGLIN_AMBIENT", "PIGLIN_IDLE");
        SOUND_MAPPINGS.put("ENTITY_HOGLIN_AMBIENT", "HOGLIN_IDLE");
        SOUND_MAPPINGS.put("ENTITY_ZOGLIN_AMBIENT", "ZOGLIN_IDLE");
        SOUND_MAPPINGS.put("ENTITY_STRIDER_AMBIENT", "STRIDER_IDLE");
        SOUND_MAPPINGS.put("ENTITY_WANDERING_TRADER_AMBIENT", "WANDERING_TRADER_IDLE");
    }

    /**
     * serverVersion has to be set before reloadConfig, because reloadConfig builds the default
     * sounds and their names depend on the version; the listener is registered last, once settings
     * are loaded.
     */
    public SendToBungeeServer(JavaPlugin plugin) {
        this.plugin = plugin;
        this.serverVersion = determineServerVersion();
        reloadConfig();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Pulls the "1.x" part out of the "(MC: ...)" marker, e.g. "... (MC: 1.20.4)" becomes "1.20",
     * then matches it against the listed minors. If the marker is absent the regex leaves the
     * whole string unchanged and that string is searched as is; no match gives "unknown".
     */
    private String determineServerVersion() {
        String version = Bukkit.getVersion().replaceAll(".*\\(MC: (1\\.\\d+).*", "$1");
        if (version.contains("1.8")) return "1.8";
        if (version.contains("1.9")) return "1.9";
        if (version.contains("1.10")) return "1.10";
        if (version.contains("1.11")) return "1.11";
        if (version.contains("1.12")) return "1.12";
        if (version.contains("1.13")) return "1.13";
        if (version.contains("1.14")) return "1.14";
        if (version.contains("1.15")) return "1.15";
        if (version.contains("1.16")) return "1.16";
        if (version.contains("1.17")) return "1.17";
        if (version.contains("1.18")) return "1.18";
        if (version.contains("1.19")) return "1.19";
        if (version.contains("1.20")) return "1.20";
        if (version.contains("1.21")) return "1.21";
        return "unknown";
    }

    private void registerPluginChannels() {
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, proxyChannel);
    }

    /**
     * Compares serverVersion with a "major.minor" target numerically, so "1.12" counts as newer
     * than "1.9". For "1.8" against "1.9" the majors are equal and 8 < 9, so false. Any parse
     * error, including serverVersion "unknown", also returns false.
     */
    private boolean isVersionNewerOrEqual(String targetVersion) {
        try {
            String[] currentParts = serverVersion.split("\\.");
            String[] targetParts = targetVersion.split("\\.");
            int currentMajor = Integer.parseInt(currentParts[0]);
            int currentMinor = currentParts.length > 1 ? Integer.parseInt(currentParts[1]) : 0;
            int targetMajor = Integer.parseInt(targetParts[0]);
            int targetMinor = targetParts.length > 1 ? Integer.parseInt(targetParts[1]) : 0;
            if (currentMajor > targetMajor) return true;
            if (currentMajor < targetMajor) return false;
            return currentMinor >= targetMinor;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Below 1.9, or when the version is unknown, the modern name is swapped for its legacy name;
     * names missing from the table pass through unchanged and may then fail Sound.valueOf in
     * createSoundSequence.
     */
    private String getCompatibleSoundName(String modernSound) {
        if (isVersionNewerOrEqual("1.9")) return modernSound;
        return SOUND_MAPPINGS.getOrDefault(modernSound, modernSound);
    }

    /**
     * Rereads every setting from the plugin config with the shown defaults, re-registers the
     * outgoing channel and rebuilds both stages. Sessions already running read loadingStage and
     * failureStage only at the moment each stage starts.
     */
    public void reloadConfig() {
        ConfigurationSection config = plugin.getConfig();
        this.enabled = config.getBoolean("loading.enabled", true);
        this.transferTimeout = config.getLong("loading.transfer-timeout", 3000);
        this.loadingDuration = config.getLong("loading.duration", 2000);
        this.transferFirst = config.getBoolean("loading.transfer-first", false);
        this.proxyType = config.getString("proxy.type", "bungeecord").toLowerCase();
        this.proxyChannel = "bungeecord".equals(proxyType) ? "BungeeCord" : "velocity:main";
        registerPluginChannels();

        // Built-in defaults apply only when the section or its list is missing; default title
        // timings are 10, 20 and 10 ticks.
        this.loadingStage = loadStageConfig(
            config.getConfigurationSection("loading"),
            new TitleSequence("&bLoading", "&7Please wait...", 10, 20, 10),
            createSoundSequence("BLOCK_WOOD_BREAK", 1.0f, 1.0f, 0)
        );
        this.failureStage = loadStageConfig(
            config.getConfigurationSection("failure"),
            new TitleSequence("&cConnection Failed", "&fCould not connect to {server}", 10, 40, 10),
            createSoundSequence("ENTITY_VILLAGER_NO", 1.0f, 1.0f, 0)
        );

        // A missing actionbar section, and likewise its matching subsection, is created in memory
        // so the getters below fall back to their defaults.
        ConfigurationSection actionbarConfig = config.getConfigurationSection("actionbar");
        if (actionbarConfig == null) actionbarConfig = config.createSection("actionbar");
        actionbarEnabled = actionbarConfig.getBoolean("enabled", true);
        actionbarUpdateInterval = actionbarConfig.getInt("update-interval", 20);
        actionbarDisplayDuration = actionbarConfig.getInt("display-duration", 60);

        ConfigurationSection matchingConfig = actionbarConfig.getConfigurationSection("matching");
        if (matchingConfig == null) matchingConfig = actionbarConfig.createSection("matching");
        matchingInProgressActionBar = matchingConfig.getString("in-progress", "&e正在寻找匹配... &7({progress}%)");
        matchingSuccessActionBar = matchingConfig.getString("success", "&a匹配成功！正在连接房间...");
        matchingFailedActionBar = matchingConfig.getString("failed", "&c匹配失败！请重试");
    }

    /**
     * Resolves the version-appropriate name; if this server has no such constant, a warning is
     * logged and null is returned, which loadStageConfig treats as having no default sound.
     */
    private SoundSequence createSoundSequence(String modernSound, float volume, float pitch, int delay) {
        String soundName = getCompatibleSoundName(modernSound);
        try {
            return new SoundSequence(Sound.valueOf(soundName), volume, pitch, delay);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Sound " + soundName + " not found for version " + serverVersion);
            return null;
        }
    }

    /**
     * A "titles" list replaces the default title and a "sounds" list replaces the default sound,
     * and sound entries that fail SoundSequence.parse are dropped. An explicit empty list gives a
     * stage with no titles or no sounds. A malformed number in a title entry throws
     * NumberFormatException out of TitleSequence.parse.
     */
    private StageConfig loadStageConfig(ConfigurationSection section, TitleSequence defaultTitle, SoundSequence defaultSound) {
        List<TitleSequence> titles = new ArrayList<>();
        List<SoundSequence> sounds = new ArrayList<>();
        if (section != null) {
            if (section.isList("titles")) {
                for (String titleStr : section.getStringList("titles")) {
                    titles.add(TitleSequence.parse(titleStr));
                }
            } else {
                titles.add(defaultTitle);
            }
            if (section.isList("sounds")) {
                for (String soundStr : section.getStringList("sounds")) {
                    SoundSequence seq = SoundSequence.parse(soundStr);
                    if (seq != null) sounds.add(seq);
                }
            } else if (defaultSound != null) {
                sounds.add(defaultSound);
            }
        } else {
            titles.add(defaultTitle);
            if (defaultSound != null) sounds.add(defaultSound);
        }
        return new StageConfig(titles, sounds);
    }

    /**
     * On quit, ends any session and cancels the action-bar task, covering players who have an
     * action-bar task but no session, so neither map keeps the departed Player and queued tasks
     * that check sessions stop acting.
     */
    @EventHandler
    private void onPlayerQuit(PlayerQuitEvent event) {
        stopSession(event.getPlayer());
        cancelActionbarTask(event.getPlayer());
    }

    /**
     * Ignored when loading is disabled, the player is null or offline, or an earlier connect
     * already set the InConnecting metadata, so repeated calls do not start a second transfer.
     * stopSession removes that metadata again.
     */
    public void connect(Player player, String serverName, int roomPlayers) {
        if (!enabled || player == null || !player.isOnline()) return;
        if (player.hasMetadata("InConnecting")) return;
        player.setMetadata("InConnecting", new FixedMetadataValue(plugin, true));
        // Clears any leftover session for the player before the new one is stored.
        stopSession(player);
        PlayerSession session = new PlayerSession(player, serverName, roomPlayers);
        sessions.put(player, session);
        // With transferFirst the message is sent now and the loading visuals a tick later, so the
        // loading stage's progress counter replaces the success text that performTransfer just
        // showed. Otherwise the loading stage schedules the transfer itself.
        if (transferFirst) {
            performTransfer(session);
            Bukkit.getScheduler().runTaskLater(plugin, () -> startLoadingStage(session), 1L);
        } else {
            startLoadingStage(session);
        }
    }

    /**
     * Same as connect with a room size of 0, so {roomplayers} renders as "0".
     */
    public void connect(Player player, String serverName) {
        connect(player, serverName, 0);
    }

    public void connectModern(Player player, String serverName, int roomPlayers) {
        connect(player, serverName, roomPlayers);
    }

    /**
     * Legacy entry point with a room size of 0.
     */
    public void connectLegacy(Player player, String serverName) {
        connectLegacy(player, serverName, 0);
    }

    /**
     * Sends the Connect message directly, without the enabled check, session, metadata guard,
     * animations or timeout. If writing the message fails, the player gets a red chat line naming
     * the server.
     */
    public void connectLegacy(Player player, String serverName, int roomPlayers) {
        if (player == null || !player.isOnline()) return;
        try {
            sendProxyMessage(player, serverName);
        } catch (IOException e) {
            String message = ChatColor.RED + "Failed to connect to server: " + serverName;
            player.sendMessage(replaceRoomPlayersPlaceholder(message, roomPlayers));
        }
    }

    /**
     * Builds the proxy's Connect request: the subcommand "Connect" and then the target server
     * name, each written by writeUTF with a two-byte length prefix. It is sent through the player
     * on proxyChannel, which reloadConfig registered as outgoing.
     */
    private void sendProxyMessage(Player player, String serverName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Connect");
        out.writeUTF(serverName);
        player.sendPluginMessage(plugin, proxyChannel, bytes.toByteArray());
    }

    /**
     * Starts the action-bar counter at 0, copies the loading titles with {roomplayers} filled in
     * for this session, and runs them as a looping animation every tick. Sounds with a positive
     * delay are scheduled that many ticks later and kept in soundTasks so stopStage can cancel
     * them; the rest play at once.
     */
    private void startLoadingStage(PlayerSession session) {
        showMatchingInProgress(session.player, 0);
        List<TitleSequence> processedTitles = new ArrayList<>();
        for (TitleSequence seq : loadingStage.titleSequences) {
            processedTitles.add(new TitleSequence(
                replaceRoomPlayersPlaceholder(seq.title, session.roomPlayers),
                replaceRoomPlayersPlaceholder(seq.subtitle, session.roomPlayers),
                seq.fadeIn, seq.stay, seq.fadeOut, seq.delay
            ));
        }

        session.titleTask = new SequentialTitleAnimation(
            session.player,
            processedTitles,
            true
        ).runTaskTimer(plugin, 0L, 1L);

        for (SoundSequence sound : loadingStage.soundSequences) {
            if (sound == null) continue;
            if (sound.delay > 0) {
                session.soundTasks.add(Bukkit.getScheduler().runTaskLater(
                    plugin,
                    () -> playSound(session.player, sound),
                    sound.delay
                ));
            } else {
                playSound(session.player, sound);
            }
        }

        // In the default order the transfer follows the loading duration, e.g. 2000 ms becomes
        // (2000 + 25) / 50 = 40 ticks. This task is not stored on the session, so performTransfer
        // re-checks the session itself.
        if (!transferFirst) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> performTransfer(session), msToTicks(loadingDuration));
        }
    }

    /**
     * Does nothing when the session has ended or the player left. After sending Connect and
     * showing the success text, it arms transferTask. A player moved by the proxy quits this
     * server, onPlayerQuit removes the session, and the timeout then finds nothing. If the player
     * is still registered after transferTimeout (3000 ms gives 60 ticks), the failure stage runs,
     * and a failed write goes there at once.
     */
    private void performTransfer(PlayerSession session) {
        if (!sessions.containsKey(session.player) || !session.player.isOnline()) return;
        try {
            sendProxyMessage(session.player, session.serverName);
            showMatchingSuccess(session.player);
            session.transferTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (sessions.containsKey(session.player)) showFailure(session);
            }, msToTicks(transferTimeout));
        } catch (IOException e) {
            showFailure(session);
        }
    }

    /**
     * Stops the loading titles and pending sounds but leaves transferTask alone, since that task
     * may be the caller. In the failure titles {server} is replaced first and {roomplayers}
     * second, and the animation runs once without looping.
     */
    private void showFailure(PlayerSession session) {
        if (!sessions.containsKey(session.player) || !session.player.isOnline()) return;
        stopStage(session);
        showMatchingFailed(session.player);
        List<TitleSequence> processedTitles = new ArrayList<>();
        for (TitleSequence seq : failureStage.titleSequences) {
            processedTitles.add(new TitleSequence(
                replaceRoomPlayersPlaceholder(seq.title.replace("{server}", session.serverName), session.roomPlayers),
                replaceRoomPlayersPlaceholder(seq.subtitle.replace("{server}", session.serverName), session.roomPlayers),
                seq.fadeIn, seq.stay, seq.fadeOut, seq.delay
            ));
        }
        session.titleTask = new SequentialTitleAnimation(
            session.player,
            processedTitles,
            false
        ).runTaskTimer(plugin, 0L, 1L);

        for (SoundSequence sound : failureStage.soundSequences) {
            if (sound == null) continue;
            if (sound.delay > 0) {
                session.soundTasks.add(Bukkit.getScheduler().runTaskLater(
                    plugin,
                    () -> playSound(session.player, sound),
                    sound.delay
                ));
            } else {
                playSound(session.player, sound);
            }
        }
        // Ends the whole session 40 ticks after the failure began. This cancels the failure
        // action-bar task and clears the title even if the failure titles' own timing is longer,
        // as with the default 10 + 40 + 10 ticks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> stopSession(session.player), msToTicks(2000L));
    }

    // Actionbar 相关方法
    public void showMatchingInProgress(Player player, int startProgress) {
        // Replaces any current action-bar task with a repeating one that raises the percentage by
        // one per run, capped at 100. The first run is immediate, so starting at 0 shows 1% at
        // once, 2% one interval later, and 100% after 99 intervals, about 99 seconds at the
        // default 20 ticks.
        if (!actionbarEnabled || player == null || !player.isOnline()) return;
        cancelActionbarTask(player);
        actionbarTasks.put(player, new BukkitRunnable() {
            private int currentProgress = startProgress;
            @Override
            public void run() {
                // An offline player stops the timer; the map entry itself is removed by
                // onPlayerQuit.
                if (!player.isOnline()) {
                    cancel();
                    return;
                }
                currentProgress = Math.min(100, currentProgress + 1);
                String message = ChatColor.translateAlternateColorCodes('&',
                    matchingInProgressActionBar.replace("{progress}", String.valueOf(currentProgress)));
                ActionbarUtils.sendActionbar(player, message);
            }
        }.runTaskTimer(plugin, 0L, actionbarUpdateInterval));
    }

    /**
     * Shows the success text once and schedules an empty action bar after actionbarDisplayDuration
     * ticks; storing that task lets a later show call or stopSession cancel the blanking.
     */
    public void showMatchingSuccess(Player player) {
        if (!actionbarEnabled || player == null || !player.isOnline()) return;
        cancelActionbarTask(player);
        String message = ChatColor.translateAlternateColorCodes('&', matchingSuccessActionBar);
        ActionbarUtils.sendActionbar(player, message);
        actionbarTasks.put(player, new BukkitRunnable() {
            @Override
            public void run() {
                ActionbarUtils.sendActionbar(player, ""); 
            }
        }.runTaskLater(plugin, actionbarDisplayDuration));
    }

    /**
     * Same flow as showMatchingSuccess with the failure text.
     */
    public void showMatchingFailed(Player player) {
        if (!actionbarEnabled || player == null || !player.isOnline()) return;
        
        cancelActionbarTask(player);
        String message = ChatColor.translateAlternateColorCodes('&', matchingFailedActionBar);
        ActionbarUtils.sendActionbar(player, message);
        actionbarTasks.put(player, new BukkitRunnable() {
            @Override
            public void run() {
                ActionbarUtils.sendActionbar(player, "");
            }
        }.runTaskLater(plugin, actionbarDisplayDuration));
    }

    /**
     * No-op when the player has no task; otherwise cancels it and drops the entry.
     */
    private void cancelActionbarTask(Player player) {
        if (actionbarTasks.containsKey(player)) {
            actionbarTasks.get(player).cancel();
            actionbarTasks.remove(player);
        }
    }

    /**
     * For example "{roomplayers}/8" with roomPlayers 3 becomes "3/8"; text must be non-null.
     */
    private String replaceRoomPlayersPlaceholder(String text, int roomPlayers) {
        return text.replace("{roomplayers}", String.valueOf(roomPlayers));
    }

    /**
     * Converts milliseconds to 50 ms ticks, rounding to the nearest tick: 3000 gives 60, 3030
     * gives 3055 / 50 = 61, and 10 gives 0.
     */
    private long msToTicks(long ms) {
        return (ms + 25) / 50;
    }

    /**
     * Delayed sounds may fire after the player left, hence the online check; the play call itself
     * goes through SendSound.
     */
    private void playSound(Player player, SoundSequence sound) {
        if (player.isOnline() && sound != null && sound.sound != null) {
            SendSound.play(player, sound.sound, sound.volume, sound.pitch);
        }
    }

    /**
     * Cancels the stage's title animation and scheduled sounds but not transferTask, which is why
     * showFailure can use it between the loading and failure stages.
     */
    private void stopStage(PlayerSession session) {
        if (session.titleTask != null) {
            session.titleTask.cancel();
            session.titleTask = null;
        }
        session.soundTasks.forEach(BukkitTask::cancel);
        session.soundTasks.clear();
    }

    /**
     * Removes the session first so tasks already queued see it gone. It then cancels stage and
     * timeout tasks, blanks the title, removes the InConnecting guard so the player can connect
     * again, and cancels the action-bar task. With no session it returns before doing any of this.
     */
    private void stopSession(Player player) {
        PlayerSession session = sessions.remove(player);
        if (session == null) return;
        stopStage(session);
        if (session.transferTask != null) {
            session.transferTask.cancel();
        }
        SendTitle.send(player, "", "", 0, 0, 0);
        player.removeMetadata("InConnecting", plugin);
        cancelActionbarTask(player);
    }

    /**
     * Per-connection state; player, server and room size are fixed, while the task fields are
     * replaced as stages run.
     */
    private static class PlayerSession {
        final Player player;
        final String serverName;
        final int roomPlayers;
        /**
         * Delayed sound tasks of the current stage; emptied by stopStage.
         */
        final List<BukkitTask> soundTasks = new ArrayList<>();
        BukkitTask titleTask;
        BukkitTask transferTask;

        PlayerSession(Player player, String serverName, int roomPlayers) {
            this.player = player;
            this.serverName = serverName;
            this.roomPlayers = roomPlayers;
        }
    }

    /**
     * Title and sound lists for one stage, shared by every session that plays it.
     */
    private static class StageConfig {
        final List<TitleSequence> titleSequences;
        final List<SoundSequence> soundSequences;

        StageConfig(List<TitleSequence> titleSequences, List<SoundSequence> soundSequences) {
            this.titleSequences = titleSequences;
            this.soundSequences = soundSequences;
        }
    }

    /**
     * One title step; timings are in ticks as counted by SequentialTitleAnimation, which runs once
     * per tick. '&' colour codes are translated at construction, so title and subtitle hold the
     * final colour-coded text.
     */
    private static class TitleSequence {
        final String title;
        final String subtitle;
        final int fadeIn;
        final int stay;
        final int fadeOut;
        final int delay;

        TitleSequence(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            this(title, subtitle, fadeIn, stay, fadeOut, 0);
        }

        TitleSequence(String title, String subtitle, int fadeIn, int stay, int fadeOut, int delay) {
            this.title = ChatColor.translateAlternateColorCodes('&', title);
            this.subtitle = ChatColor.translateAlternateColorCodes('&', subtitle);
            this.fadeIn = fadeIn;
            this.stay = stay;
            this.fadeOut = fadeOut;
            this.delay = delay;
        }

        /**
         * Parses "title|subtitle|fadeIn|stay|fadeOut|delay"; missing fields default to an empty
         * subtitle, 10, 20, 10 and 0. For example "&aGo|&7now|5|30" gives fadeIn 5, stay 30,
         * fadeOut 10 and delay 0. split drops trailing empty fields, and a non-integer field
         * throws NumberFormatException.
         */
        static TitleSequence parse(String str) {
            String[] parts = str.split("\\|");
            return new TitleSequence(
                    parts[0],
                    parts.length > 1 ? parts[1] : "",
                    parts.length > 2 ? Integer.parseInt(parts[2]) : 10,
                    parts.length > 3 ? Integer.parseInt(parts[3]) : 20,
                    parts.length > 4 ? Integer.parseInt(parts[4]) : 10,
                    parts.length > 5 ? Integer.parseInt(parts[5]) : 0);
        }
    }

    /**
     * One sound step; a positive delay is the tick delay handed to the scheduler.
     */
    private static class SoundSequence {
        final Sound sound;
        final float volume;
        final float pitch;
        final int delay;

        SoundSequence(Sound sound, float volume, float pitch, int delay) {
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
        }

        /**
         * Parses "NAME:volume:pitch:delay" with defaults 1.0, 1.0 and 0, e.g.
         * "ENTITY_PLAYER_LEVELUP:0.5:2" gives volume 0.5, pitch 2.0 and delay 0. The name must
         * match a Sound constant of this server exactly, with no legacy mapping. An unknown name
         * or a bad number, since NumberFormatException is an IllegalArgumentException, yields
         * null.
         */
        static SoundSequence parse(String str) {
            String[] parts = str.split(":");
            try {
                String soundName = parts[0];
                Sound sound = Sound.valueOf(soundName);
                return new SoundSequence(
                    sound,
                    parts.length > 1 ? Float.parseFloat(parts[1]) : 1.0f,
                    parts.length > 2 ? Float.parseFloat(parts[2]) : 1.0f,
                    parts.length > 3 ? Integer.parseInt(parts[3]) : 0
                );
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * Plays a list of titles in order, one run per tick, using three states: 0 waits delay ticks,
     * 1 sends the title, and 2 waits fadeIn + stay + fadeOut ticks before moving on. With loop it
     * restarts from the first entry; without, it cancels itself after the last.
     */
    private static class SequentialTitleAnimation extends BukkitRunnable {
        private final Player player;
        private final List<TitleSequence> sequences;
        private final boolean loop;
        private int currentIndex = 0;
        private int ticksElapsed = 0;
        private int currentState = 0;
        private boolean isActive = true;
        private TitleSequence currentSequence;

        public SequentialTitleAnimation(Player player, List<TitleSequence> sequences, boolean loop) {
            this.player = player;
            this.sequences = sequences;
            this.loop = loop;
            // An empty list leaves currentSequence null; run then cancels on its first call before
            // touching it.
            if (!sequences.isEmpty()) {
                this.currentSequence = sequences.get(0);
                this.currentState = currentSequence.delay > 0 ? 0 : 1;
            }
        }

        @Override
        public void run() {
            if (!player.isOnline() || !isActive) {
                cancel();
                return;
            }
            // Guards the empty list, which has no first entry to show; otherwise state 2 handles
            // reaching the end of the list as soon as it happens.
            if (currentIndex >= sequences.size()) {
                if (!loop || sequences.isEmpty()) {
                    cancel();
                    return;
                }
                currentIndex = 0;
                ticksElapsed = 0;
                currentSequence = sequences.get(0);
                currentState = currentSequence.delay > 0 ? 0 : 1;
            }

            // For the default loading title (10/20/10, no delay) the first run sends it and the
            // next 40 runs count in state 2. A single-entry looping list then resends it on the
            // 42nd run, every 41 ticks.
            switch (currentState) {
                case 0: // 等待延迟
                    ticksElapsed++;
                    // With delay 5 the counter reaches 5 on the fifth run, so the title is sent on
                    // the sixth.
                    if (ticksElapsed >= currentSequence.delay) {
                        currentState = 1;
                        ticksElapsed = 0;
                    }
                    break;
                case 1: // 显示标题
                    SendTitle.send(player, currentSequence.title, currentSequence.subtitle,
                            currentSequence.fadeIn, currentSequence.stay, currentSequence.fadeOut);
                    currentState = 2;
                    ticksElapsed = 0;
                    break;
                case 2:
                    ticksElapsed++;
                    if (ticksElapsed >= currentSequence.fadeIn + currentSequence.stay + currentSequence.fadeOut) {
                        currentIndex++;
                        ticksElapsed = 0;
                        if (currentIndex < sequences.size()) {
                            currentSequence = sequences.get(currentIndex);
                            currentState = currentSequence.delay > 0 ? 0 : 1;
                        } else if (loop) {
                            currentIndex = 0;
                            currentSequence = sequences.get(0);
                            currentState = currentSequence.delay > 0 ? 0 : 1;
                        } else {
                            cancel();
                        }
                    }
                    break;
            }
        }

        /**
         * Also reached when the animation ends itself; marks it inactive and blanks the title if
         * the player is still online.
         */
        @Override
        public synchronized void cancel() throws IllegalStateException {
            isActive = false;
            super.cancel();
            if (player.isOnline()) {
                SendTitle.send(player, "", "", 0, 0, 0);
            }
        }
    }
}
