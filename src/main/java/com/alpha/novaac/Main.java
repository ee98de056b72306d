/*
 * Bukkit plugin entry point for the anticheat. onEnable reads and migrates the config, builds
 * every component with a reference back to this class, and registers the listeners; components
 * reach each other through the getters below. It then wires the "nova" command, starts the packet
 * listener and the timers, and seeds per-player data. Per-player PlayerData lives in a UUID-keyed
 * map that is filled on join and removed on quit. sendAlert is the shared violation path: gate,
 * count, optionally lag back, tell rate-limited staff, log to several sinks, and finally punish.
 * The rest is config accessors and staff tools for spectating, vanish and offline inspection.
 */
package com.alpha.novaac;

import anticheat.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

/** The plugin's main class: builds, registers and starts the anticheat's parts, and holds per-player state. */
public class Main extends JavaPlugin implements Listener {
    public static final String VERSION = "1.0";
    /** Entities by id, for the packet path that only sees ids. */
    public static final Map<Integer, Entity> entityIdCache = new ConcurrentHashMap<>();
    /**
     * Set both by the constructor and by onEnable, so getInstance returns this plugin from the
     * moment Bukkit constructs it.
     */
    private static Main instance;

    /** What a player left behind on quit, for staff inspecting them while offline. */
    public static class OfflineProfile {
        /**
         * openOfflineInspectGUI shows at most the first 36 entries; a null array is treated as
         * empty.
         */
        public ItemStack[] inventory;
        /**
         * At most four entries are shown, in GUI slots 36 to 39.
         */
        public ItemStack[] armor;
        /**
         * Only the length of this array reaches the GUI, as lore on the ender chest icon.
         */
        public ItemStack[] enderChest;
        public List<PotionEffect> effects;
        /**
         * Shown as whole hours by dividing by 72000 (20 ticks × 3600 seconds), so 144000 ticks
         * reads "2 h".
         */
        public long playtimeTicks;
        /**
         * Truncated to an int for display, so 19.5 shows as 19.
         */
        public double health;
        public int food;
        public GameMode gamemode;
        public World world;
    }

    /**
     * Volatile because it is read in sendAlert without a lock; while false, sendAlert returns
     * before any counting or alerting.
     */
    public volatile boolean anticheatEnabled = true;
    /**
     * Keyed by player name rather than UUID.
     */
    public final Map<String, OfflineProfile> offlineProfiles = new ConcurrentHashMap<>();
    public final Map<UUID, Long> lastSpectateSoundTime = new ConcurrentHashMap<>();

    /**
     * Holds entries only for players seen by onJoin or by the loop at the end of onEnable, so
     * getData can return null and callers must check.
     */
    private final Map<UUID, PlayerData> playerData = new ConcurrentHashMap<>();
    /**
     * Each value holds two arrays: index 0 is the main inventory contents and index 1 is the
     * armour.
     */
    private final Map<UUID, ItemStack[][]> spectateInventories = new ConcurrentHashMap<>();
    /**
     * Maps a viewer's UUID to the UUID of the player they are inspecting.
     */
    private final Map<UUID, UUID> inspecting = new ConcurrentHashMap<>();
    /**
     * Synchronized list that onCommand keeps at no more than 500 lines by dropping the oldest.
     */
    private final List<String> commandLogs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Per-staff alert throttle: index 0 is the start of the current one-second window in
     * milliseconds, index 1 is how many alerts were counted in it.
     */
    private final Map<UUID, long[]> alertRate = new ConcurrentHashMap<>();
    /**
     * Shared with CommandProbeListener, so its timestamps and the in-memory command log use the
     * same format.
     */
    private final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * These component references are assigned once in onEnable; before that they are null, and so
     * are the getters that return them.
     */
    private CheckConfigManager configManager;
    private CheckConfig pipelineFlags;
    private FalsePositiveFilter falsePositiveFilter;
    private LagLimiter lagLimiter;
    private MovementProcessor movementProcessor;
    private SetbackManager rollbackManager;
    private PingManager pingManager;
    private PingLatencyTracker latencyGuard;
    private ProtocolVersionAdapter protocolVersionAdapter;
    private ClientDetector clientDetector;
    private BehaviorMonitor sessionTracker;
    private AltDetector altDetector;
    private CpsMonitor cpsMonitor;
    private GuiMenus guiMenus;
    private BanListGui banListGui;
    private BanManager banManager;
    private UpdateChecker updateChecker;
    private GrimBridge grimBridge;
    private AutoClickerListener autoClickerBlocker;
    private NoFallListener noFallCheck;
    private MovementListener groundSpoofCheck;
    private FastLootCheck chestStealerCheck;
    private RotationCheck rotationCheck;
    private PacketTimingChecks exploitProcessor;
    private AttackQueue attackQueue;
    private MovementHandler predictionRunner;
    private ViolationScoreboard suspiciousPlayerTracker;
    private EntityPositionHistory entityPositionBuffer;
    private CombatProcessor combatProcessor;
    private PacketFingerprint packetFingerprint;
    private AttackRateDamageLimiter attackRateDamageLimiter;
    private BedrockSessionTracker bedrockSessionTracker;
    private SimulationEngine simulationEngine;
    private StatisticalAnomalyCheck statisticalAnomalyCheck;
    private VariantManager variantManager;
    private ReplayRecorder replayRecorder;
    private ReplayRecorder2 replayRecorder2;
    private ReplayManager replayManager;
    private ViolationLogger violationLogger;
    private ViolationLogger2 violationLogger2;
    private DiscordAlertManager discordAlertManager;
    private ViolationMetrics violationMetrics;
    private AnalysisExecutor analysisExecutor;
    private PacketListenerImpl packetListener;
    /**
     * Set to true in onEnable; disablePacketEventsFallback turns it off once and uses it as its
     * guard.
     */
    private boolean usingPacketEvents;

    public Main() {
        instance = this;
    }

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config only when none exists yet, and runs before anything below
        // reads getConfig.
        saveDefaultConfig();
        // Runs before CheckConfigManager and ConfigMigrator are built, so both read files that
        // have already been moved into place.
        DataPaths.migrateRootClutter(this);
        configManager = new CheckConfigManager(this);
        new ConfigMigrator(this, configManager).migrate();
        // A snapshot of the main config; softReload rebuilds it, and until then edits to
        // config.yml don't reach it.
        pipelineFlags = CheckConfig.from(getConfig());
        CollisionUtil.configure(this);
        OrderStreakTracker.configure(this);
        AimMlScorer.loadConfig(getDataFolder());

        // Build order follows constructor arguments: MovementProcessor must exist before
        // SetbackManager, and BehaviorMonitor before AltDetector.
        falsePositiveFilter = new FalsePositiveFilter();
        lagLimiter = new LagLimiter(this);
        variantManager = new VariantManager();
        statisticalAnomalyCheck = new StatisticalAnomalyCheck(this);
        movementProcessor = new MovementProcessor(this);
        rollbackManager = new SetbackManager(this, movementProcessor);
        latencyGuard = new PingLatencyTracker();
        pingManager = new PingManager(this);
        protocolVersionAdapter = new ProtocolVersionAdapter();
        clientDetector = new ClientDetector(this);
        sessionTracker = new BehaviorMonitor(this);
        altDetector = new AltDetector(this, sessionTracker);
        cpsMonitor = new CpsMonitor(this);
        guiMenus = new GuiMenus(this);
        banManager = new BanManager(this);
        banListGui = new BanListGui(this);
        updateChecker = new UpdateChecker(this);
        grimBridge = new GrimBridge(this);
        autoClickerBlocker = new AutoClickerListener(this);
        noFallCheck = new NoFallListener(this);
        groundSpoofCheck = new MovementListener(this);
        chestStealerCheck = new FastLootCheck(this);
        rotationCheck = new RotationCheck();
        exploitProcessor = new PacketTimingChecks(this);
        attackQueue = new AttackQueue(this);
        predictionRunner = new DefaultMovementHandler(this);
        suspiciousPlayerTracker = new ViolationScoreboard();
        entityPositionBuffer = new EntityPositionHistory();
        combatProcessor = new CombatProcessor(this);
        packetFingerprint = new PacketFingerprint(this);
        attackRateDamageLimiter = new AttackRateDamageLimiter(this);
        bedrockSessionTracker = new BedrockSessionTracker(this);
        simulationEngine = new SimulationEngine(this);
        replayRecorder = new ReplayRecorder(this);
        replayRecorder2 = new ReplayRecorder2(this);
        replayManager = new ReplayManager(this);
        violationLogger = new ViolationLogger(this);
        violationLogger2 = new ViolationLogger2(this);
        // A failure here leaves discordAlertManager null; every later use of it checks for null,
        // so the rest of the plugin runs without Discord.
        try {
            discordAlertManager = new DiscordAlertManager(this);
        } catch (RuntimeException e) {
            getLogger().warning("Discord alerts are off: their settings could not be read (" + e + ")");
        }
        violationMetrics = new ViolationMetrics(this);
        analysisExecutor = new AnalysisExecutor(this);

        // These five instances are passed both to registerListeners and to the
        // AbstractCheckDispatcher list, so the same objects, with the same state, receive Bukkit
        // events and dispatcher calls.
        BedrockAutoClickerCheck bedrockAutoClicker = new BedrockAutoClickerCheck();
        FastBuildCheck fastBuild = new FastBuildCheck(this);
        NoClipCheck noClip = new NoClipCheck(this);
        OreXrayCheck oreXray = new OreXrayCheck(this);
        TotemRefillCheck totemRefill = new TotemRefillCheck(this);
        // The first listener is this class itself, which registers onJoin, onQuit and onCommand.
        registerListeners(this, new PlayerEventListener(this), lagLimiter, movementProcessor, autoClickerBlocker,
                noFallCheck, groundSpoofCheck, chestStealerCheck, violationMetrics, attackRateDamageLimiter,
                bedrockAutoClicker, fastBuild, noClip, oreXray, totemRefill,
                new AttackRateListener(this), new BedBlockListener(this), new BedrockTeleportListener(this),
                new BehaviorListener(this), new BlockBreakCheck(this), new BlockCheckListener(this),
                new BlockInteractCheck(this), new CinematicRotationCheck(this),
                new CommandProbeListener(this, logDateFormat), new ConsumeRateListener(this),
                new CrystalAuraListener(this), new DamageListener(this),
                new FastEatCheck(this), new InteractListener(this), new InteractionReachCheck(this),
                new InventoryClickCheck(this), new JumpCadenceListener(this), new MacroActionCheck(this),
                new MiningSpeedCheck(this), new MovementCheck(this), new MovementCheck2(this),
                new MovementCheck3(this), new MovementCheck5(this), new MovementPatternCheck2(this),
                new PlayerInputListener(this), new ReducedDebugListener(this), new RespawnAnchorListener(this),
                new RoutePatternCheck(this), new SneakCadenceListener(this), new SoupChainListener(this),
                new SprintCheck(this), new TextInputListener(this), new ToolSwitchListener(this),
                new VehicleMoveCheck(this), new CombatExemptions(this), BlockAccess.getInstance(),
                new GuiClickListener(this),
                new AbstractCheckDispatcher(this, List.of(new BedrockAimAssistCheck(), bedrockAutoClicker,
                        new BedrockJitterCheck(), new BedrockKillAuraCheck(), new SilentMoveCheck(),
                        new YawEntropyCheck(), new ClickDistributionCheck(), chestStealerCheck, totemRefill,
                        fastBuild, noClip, oreXray, rotationCheck)));

        // getCommand returns null when plugin.yml declares no "nova" command, in which case the
        // command is simply left unwired.
        AntiCheatCommands commands = new AntiCheatCommands(this);
        PluginCommand command = getCommand("nova");
        if (command != null) {
            command.setExecutor(commands);
            command.setTabCompleter(commands);
        }

        // Set before the bridge starts because disablePacketEventsFallback returns early while the
        // flag is false; setting it afterwards would let a failure during start be ignored and
        // then overwritten here.
        usingPacketEvents = true;
        PacketEventsBridge.init(this);
        packetListener = new PacketListenerImpl(this);
        packetListener.run();

        // Paired with saveSpyToggles in onDisable, so spy settings persist across restarts.
        guiMenus.loadSpyToggles();
        cpsMonitor.start();
        // First run after 20 ticks and then every 20 ticks, which is about once a second at 20
        // TPS.
        Bukkit.getScheduler().runTaskTimer(this, () -> PotionEffectCheck.runCycle(this), 20L, 20L);
        updateChecker.start();
        // detect runs first so the two calls after it act on what it found.
        grimBridge.detect();
        grimBridge.applyAutomaticRuntimeIfNeeded();
        grimBridge.subscribeCombatFeed();
        new IntegrityGuard(this);

        // Players who were already online when the plugin enabled, as after a reload, never fire
        // PlayerJoinEvent, so only their PlayerData is created here; entityIdCache and the join
        // hooks are not filled for them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            playerData.put(player.getUniqueId(), new PlayerData(player));
        }
    }

    /**
     * Registers each listener under this plugin, so Bukkit drops them all when the plugin is
     * disabled.
     */
    private void registerListeners(Listener... listeners) {
        for (Listener listener : listeners) {
            Bukkit.getPluginManager().registerEvents(listener, this);
        }
    }

    @Override
    public void onDisable() {
        // Each component is null-checked because onEnable may stop before assigning it;
        // PacketEventsBridge.terminate and BlockAccess cleanup are called without any check.
        if (packetListener != null) packetListener.shutdown();
        PacketEventsBridge.terminate();
        if (cpsMonitor != null) cpsMonitor.stop();
        if (rollbackManager != null) rollbackManager.shutdown();
        if (replayRecorder2 != null) replayRecorder2.shutdown();
        if (violationLogger != null) violationLogger.shutdown();
        if (violationLogger2 != null) violationLogger2.close();
        if (analysisExecutor != null) analysisExecutor.shutdown();
        // Bans and spy toggles are written here, so an abrupt stop that skips onDisable loses any
        // changes made since the last save.
        if (banManager != null) banManager.saveBansConfig();
        if (guiMenus != null) guiMenus.saveSpyToggles();
        BlockAccess.getInstance().cleanup();
        // Cleared last, after the components that might still read player data have shut down.
        playerData.clear();
        entityIdCache.clear();
    }

    // ── Per-player state ───────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // LOWEST priority runs first among join handlers, so listeners at higher priorities for
        // the same event already find this player's PlayerData.
        Player player = event.getPlayer();
        // Replaces any existing entry, so a rejoin starts from a fresh PlayerData.
        playerData.put(player.getUniqueId(), new PlayerData(player));
        entityIdCache.put(player.getEntityId(), player);
        clientDetector.onPlayerJoin(player);
        sessionTracker.onPlayerJoin(player);
        altDetector.onPlayerJoin(player);
        replayRecorder2.startRecording(player);
        // Staff preferences load only for holders of nova.staff, and update notices go only to
        // operators.
        if (isAuthorized(player)) guiMenus.loadStaffPrefs(player);
        if (player.isOp()) updateChecker.notifyIfNeeded(player);
    }

    /**
     * MONITOR runs last, so other quit handlers can still read this player's data through getData;
     * no other per-player state is dropped here.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        playerData.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Returns null both for a null player and for a player without an entry.
     */
    public PlayerData getData(Player player) {
        return player == null ? null : playerData.get(player.getUniqueId());
    }

    /** Drops everything the parts keep for a player who left. */
    public void cleanupPlayerState(Player player) {
        // Every component is called without a null check except the Discord manager, so this
        // assumes onEnable finished.
        UUID uuid = player.getUniqueId();
        entityIdCache.remove(player.getEntityId());
        pingManager.cleanup(player);
        attackQueue.cleanup(uuid);
        rollbackManager.cleanup(player);
        noFallCheck.cleanup(uuid);
        groundSpoofCheck.cleanup(uuid);
        rotationCheck.cleanup(uuid);
        // For the session tracker, client detector and alt detector, the quit hook is called
        // before cleanup.
        sessionTracker.onPlayerQuit(player);
        sessionTracker.cleanup(uuid);
        clientDetector.onPlayerQuit(player);
        clientDetector.cleanup(uuid);
        altDetector.onPlayerQuit(player);
        altDetector.cleanup(uuid);
        replayRecorder2.stopRecording(player);
        movementProcessor.cleanup(uuid);
        packetListener.cleanupPlayer(uuid);
        suspiciousPlayerTracker.remove(uuid);
        if (discordAlertManager != null) discordAlertManager.removePlayer(uuid);
        autoClickerBlocker.resetPlayerData(uuid);
        cpsMonitor.disable(player);
        // This matters when the leaving player is staff: their throttle window is dropped.
        alertRate.remove(uuid);
    }

    public void appendViolationLog(String line) {
        // Reopens the file in append mode, as UTF-8, on every call; try-with-resources closes it,
        // and an IOException is logged instead of thrown, so callers never see a write failure.
        try (PrintWriter out = new PrintWriter(new FileWriter(DataPaths.logFile(this, "violations.log"), StandardCharsets.UTF_8, true))) {
            out.println(line);
        } catch (IOException e) {
            getLogger().warning("Could not write the violation log: " + e.getMessage());
        }
    }

    // ── Config and messages ────────────────────────────────────────────────────

    public String getGradientPrefix() {
        // Falls back to a grey-and-aqua "[AC]" tag when config.yml has no prefix.
        return getConfig().getString("prefix", "§8[§bAC§8]");
    }

    /**
     * Keys are looked up under "messages.", so getMessage("kick", d) reads messages.kick.
     */
    public String getMessage(String key, String def) {
        return getConfig().getString("messages." + key, def);
    }

    public CheckConfigManager getConfigManager() {
        return configManager;
    }

    public CheckConfig pipelineFlags() {
        return pipelineFlags;
    }

    public void softReload() {
        // reloadConfig runs first so every read below sees the new file; components built in
        // onEnable are not rebuilt, and only those listed here reload.
        reloadConfig();
        configManager.reloadAllConfigs();
        pipelineFlags = CheckConfig.from(getConfig());
        CollisionUtil.configure(this);
        OrderStreakTracker.configure(this);
        if (discordAlertManager != null) discordAlertManager.reload();
        autoClickerBlocker.reload();
        lagLimiter.reload();
    }

    public boolean isAnticheatEnabled() {
        return anticheatEnabled;
    }

    public boolean isCheckEnabled(String category, String check) {
        return configManager.isCheckEnabled(category, check);
    }

    public boolean isCheckEnabled(String category, String check, String cacheKey) {
        return configManager.isCheckEnabled(category, check, cacheKey);
    }

    public boolean isCheckLagbackEnabled(String category, String check) {
        return configManager.isLagbackEnabled(category, check);
    }

    public String getCheckThreshold(String category, String check) {
        // The numeric threshold is returned as text, for example "20".
        return String.valueOf(configManager.getViolationThreshold(category, check));
    }

    public boolean isRollbackEnabled() {
        return getConfig().getBoolean("rollback.enabled", true);
    }

    public void setRollbackEnabled(boolean enabled) {
        // The change is written to disk at once, so it survives a restart; the punishment setters
        // below do the same.
        getConfig().set("rollback.enabled", enabled);
        saveConfig();
    }

    public String getRuntimeMode() {
        return configManager.getRuntimeMode();
    }

    public boolean isAutomaticRuntime() {
        return configManager.isAutomaticMode();
    }

    public boolean isBedrockOnlyMode() {
        return configManager.isBedrockOnlyMode();
    }

    public String getPredictionSensitivity() {
        return getConfig().getString("prediction.sensitivity", "normal");
    }

    public double getBufferDecaySpeed() {
        return getConfig().getDouble("prediction.buffer-decay", 1.0);
    }

    public boolean isLagCompensation() {
        return getConfig().getBoolean("prediction.lag-compensation", true);
    }

    public boolean isImpossibleActionBlockEnabled() {
        return getConfig().getBoolean("block-impossible-actions", true);
    }

    public void setImpossibleActionBlockEnabled(boolean enabled) {
        getConfig().set("block-impossible-actions", enabled);
        saveConfig();
    }

    /**
     * These helpers prefix keys with "punishment.", so punishmentInt("max", 3) reads
     * punishment.max and falls back to 3.
     */
    public boolean punishmentBool(String key, boolean def) {
        return getConfig().getBoolean("punishment." + key, def);
    }

    public int punishmentInt(String key, int def) {
        return getConfig().getInt("punishment." + key, def);
    }

    public String punishmentString(String key, String def) {
        return getConfig().getString("punishment." + key, def);
    }

    public void setPunishment(String key, Object value) {
        getConfig().set("punishment." + key, value);
        saveConfig();
    }

    // ── TPS ────────────────────────────────────────────────────────────────────

    public LagLimiter getTpsMonitor() {
        // Both accessors return the same LagLimiter.
        return lagLimiter;
    }

    public LagLimiter getAntiLagProcessor() {
        return lagLimiter;
    }

    public boolean isLowTps() {
        // False while lagLimiter is still null; otherwise it compares against low-tps, which
        // defaults to 15.
        return lagLimiter != null && lagLimiter.getTPS() < getConfig().getDouble("low-tps", 15.0);
    }

    /** Checks pause while the server runs below the configured TPS (0 turns the pause off). */
    public boolean isTpsPauseActive() {
        // For example, with tps-pause-below set to 18, a TPS of 17.5 pauses checks.
        return lagLimiter != null && lagLimiter.getTPS() < getConfig().getDouble("tps-pause-below", 0.0);
    }

    // ── Gates ──────────────────────────────────────────────────────────────────

    public boolean isAuthorized(Player player) {
        // nova.staff decides who gets alerts, command spy and staff preferences, and who can still
        // see a vanished staff member.
        return player.hasPermission("nova.staff");
    }

    public boolean isPluginAdmin(Player player) {
        return player.hasPermission("nova.admin");
    }

    public boolean hasBypass(Player player) {
        return player.hasPermission("nova.bypass");
    }

    // ── Violations ─────────────────────────────────────────────────────────────

    /** A check flagged {@code player}: count it, lag back, tell staff and the logs, and punish past the threshold. */
    public void sendAlert(Player player, String check, String info, Cancellable event) {
        // Returns silently while the anticheat is switched off.
        if (player == null || !anticheatEnabled) return;
        PlayerData data = getData(player);
        // A player without PlayerData, not yet joined or already quit, is ignored.
        if (data == null) return;
        // The category is resolved from the check name alone, since the first argument is null.
        String category = configManager.resolveCheckCategory(null, check);
        // A flag the gate refuses stops here, before it is counted; the outcome's score is carried
        // on as the confidence.
        CheckEvaluator.CheckOutcome outcome = PunishmentGate.gate(player, data, category, check, info, 1.0);
        if (!outcome.allow()) return;
        int vl = data.incrementCheckViolation(check);
        double confidence = outcome.score();

        // All three conditions must hold. For example, with a lagback VL of 5, the fifth flag
        // allowed by the gate triggers the rollback.
        if (isCheckLagbackEnabled(category, check) && vl >= configManager.getLagbackVl(category, check)
                && configManager.isLagbackEventCancelEnabled(category, check)) {
            // Without an event to cancel, the player is teleported through the rollback manager to
            // their current location; with one, the event is cancelled first and then rolled back.
            if (event == null) {
                rollbackManager.teleportToSafeLocation(player, data, player.getLocation());
            } else {
                event.setCancelled(true);
                rollbackManager.applyMovementRollback(player, data, event);
            }
        }

        // Staff notification and logging happen whether or not a lagback was applied.
        notifyStaff(player, check, info, vl);
        violationLogger.logAlert(check, player.getName(), info);
        violationLogger2.record(player.getUniqueId(), player.getName(), check, vl, confidence, info);
        if (discordAlertManager != null) discordAlertManager.sendAlert(player, check, info, vl, confidence);
        CheckStats.recordAlert(check);
        violationMetrics.addFlag(check);
        suspiciousPlayerTracker.refresh(player, data);
        replayRecorder2.flagSegment(player, check);
        replayRecorder2.recordAction(player, "flag", check + " " + info);

        // PunishmentGate makes the final decision, so reaching the threshold alone does not
        // punish.
        int threshold = configManager.getViolationThreshold(category, check);
        if (PunishmentGate.allowPunishment(data, category, check, vl, threshold, false, true)) {
            punish(player, data, category, check, info);
        }
    }

    private void notifyStaff(Player player, String check, String info, int vl) {
        // Fixed one-second windows per staff member, shared by all alerts. With a limit of 3, a
        // fourth alert within 1000 ms of the window start is dropped, and the window resets only
        // once a full second has passed since its start.
        long now = System.currentTimeMillis();
        // Clamped to at least 1, so a config value of 0 or below still lets one alert per second
        // through.
        int maxPerSecond = Math.max(1, configManager.getMaxAlertsPerSecond());
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (!isAuthorized(staff) || !guiMenus.hasAlertsEnabled(staff)) continue;
            // A new entry starts with a window start of 0, so the check below resets it on first
            // use.
            long[] rate = alertRate.computeIfAbsent(staff.getUniqueId(), k -> new long[2]);
            if (now - rate[0] >= 1000L) {
                rate[0] = now;
                rate[1] = 0;
            }
            // The counter is incremented before the comparison, so the first alert in a window
            // counts as 1.
            if (++rate[1] > maxPerSecond) continue;
            PlayerData staffData = getData(staff);
            // Staff without PlayerData get the standard layout.
            PlayerData.AlertDisplayMode mode = staffData != null ? staffData.getAlertDisplayMode() : PlayerData.AlertDisplayMode.STANDARD;
            String line = getGradientPrefix() + " §f" + player.getName() + " §7" + check + " §8(§c" + vl + "§8)";
            // COMPACT leaves out the info text, and DEBUG adds the flagged player's ping.
            if (mode != PlayerData.AlertDisplayMode.COMPACT && info != null && !info.isEmpty()) line += " §7" + info;
            if (mode == PlayerData.AlertDisplayMode.DEBUG) line += " §8[ping " + player.getPing() + "]";
            staff.sendMessage(line);
            // && binds tighter than ||: staff without PlayerData always hear the sound when sound
            // is enabled; the others need their own toggle on and the VL at or above their
            // threshold.
            if (configManager.isSoundEnabled() && (staffData == null
                    || staffData.isSoundAlertsEnabled() && vl >= staffData.getAlertSoundThreshold())) {
                // An empty personal sound falls back to the configured one; a name that
                // Sound.valueOf rejects falls back to the note-block pling.
                String own = staffData != null ? staffData.getAlertSound() : "";
                try {
                    staff.playSound(staff.getLocation(), Sound.valueOf(own.isEmpty() ? configManager.getAlertSound() : own),
                            configManager.getAlertVolume(), configManager.getAlertPitch());
                } catch (IllegalArgumentException ignored) {
                    staff.playSound(staff.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING,
                            configManager.getAlertVolume(), configManager.getAlertPitch());
                }
            }
        }
    }

    private void punish(Player player, PlayerData data, String category, String check, String info) {
        // The type is compared ignoring case; any value other than kick, ban or lagback does
        // nothing.
        String type = configManager.getPunishmentType(category, check);
        if ("kick".equalsIgnoreCase(type)) {
            violationMetrics.addKick();
            violationMetrics.addPunishment();
            // Kicks are logged with a duration of "0".
            violationLogger.logBan(player.getName(), check, "0", type);
            player.kickPlayer(getGradientPrefix() + " §c" + check);
        } else if ("ban".equalsIgnoreCase(type)) {
            violationMetrics.addBan();
            violationMetrics.addPunishment();
            // Converts milliseconds to whole hours, truncated and clamped at 0, so 5,400,000 ms
            // becomes 1 hour.
            int hours = (int) Math.max(0, configManager.getPunishmentDuration(category, check) / 3_600_000L);
            violationLogger.logBan(player.getName(), check, String.valueOf(hours), type);
            // An available AdvancedBan bridge takes the ban; otherwise BanManager bans the player.
            if (AdvancedBanBridge.getInstance().isAvailable()) {
                AdvancedBanBridge.getInstance().executeBan(player, hours, check);
            } else {
                banManager.executeOnlineBan(player, check, info, hours);
            }
        } else if ("lagback".equalsIgnoreCase(type)) {
            // Does nothing when the player has no stored rollback location.
            Location safe = data.getPersistentRollbackLocation();
            if (safe != null) rollbackManager.teleportToSafeLocation(player, data, safe);
        }
    }

    /**
     * MONITOR with ignoreCancelled means only commands that no other handler cancelled are logged,
     * and this runs after all other handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String line = logDateFormat.format(new Date()) + " " + player.getName() + ": " + event.getMessage();
        // Trims the oldest lines after each add, keeping the list at 500 lines at most.
        commandLogs.add(line);
        while (commandLogs.size() > 500) commandLogs.remove(0);
        violationLogger.logCommand(player.getName(), event.getMessage());
        // Discord is also told whether the sender holds nova.staff.
        if (discordAlertManager != null) discordAlertManager.sendCommandLog(player, event.getMessage(), isAuthorized(player));
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // Staff never see their own commands, and only staff with spy turned on see anyone
            // else's.
            if (staff != player && isAuthorized(staff) && guiMenus.hasSpyEnabled(staff)) {
                staff.sendMessage(getGradientPrefix() + " §7" + player.getName() + ": §f" + event.getMessage());
            }
        }
    }

    public List<String> getCommandLogs() {
        // Returns the live synchronized list, so callers that iterate it must synchronize on it
        // themselves.
        return commandLogs;
    }

    // ── Parts ──────────────────────────────────────────────────────────────────

    public FalsePositiveFilter getFalsePositiveFilter() { return falsePositiveFilter; }
    /**
     * Getter names don't always match the returned type: getReplayManager returns the
     * ReplayRecorder, getReplayPlayer the ReplayManager, and getReplayBuffer the ReplayRecorder2.
     */
    public MovementProcessor getMovementProcessor() { return movementProcessor; }
    public SetbackManager getRollbackManager() { return rollbackManager; }
    public PingManager getTransactionPingManager() { return pingManager; }
    public PingLatencyTracker getBacktrackLatencyGuard() { return latencyGuard; }
    public ProtocolVersionAdapter getProtocolVersionAdapter() { return protocolVersionAdapter; }
    public ClientDetector getClientDetectionEngine() { return clientDetector; }
    public BehaviorMonitor getSessionTracker() { return sessionTracker; }
    public CpsMonitor getCpsMonitor() { return cpsMonitor; }
    public GuiMenus getGuiManager() { return guiMenus; }
    public BanManager getBanManager() { return banManager; }
    public UpdateChecker getUpdateChecker() { return updateChecker; }
    public GrimBridge getGrimBridge() { return grimBridge; }
    public AutoClickerListener getAutoClickerBlocker() { return autoClickerBlocker; }
    public NoFallListener getNoFallCheck() { return noFallCheck; }
    public MovementListener getGroundSpoofCheck() { return groundSpoofCheck; }
    public FastLootCheck getChestStealerCheck() { return chestStealerCheck; }
    public RotationCheck getRotationModuloResetCheck() { return rotationCheck; }
    public PacketTimingChecks getExploitProcessor() { return exploitProcessor; }
    public AttackQueue getPacketReachQueueEngine() { return attackQueue; }
    public MovementHandler getPredictionRunner() { return predictionRunner; }
    public ViolationScoreboard getSuspiciousPlayerTracker() { return suspiciousPlayerTracker; }
    public EntityPositionHistory getEntityPositionBuffer() { return entityPositionBuffer; }
    public CombatProcessor getCombatProcessor() { return combatProcessor; }
    public PacketFingerprint getPacketFingerprint() { return packetFingerprint; }
    public AttackRateDamageLimiter getAttackRateDamageLimiter() { return attackRateDamageLimiter; }
    public BedrockSessionTracker getBedrockSessionTracker() { return bedrockSessionTracker; }
    public SimulationEngine getSimulationEngine() { return simulationEngine; }
    public StatisticalAnomalyCheck getStatisticalAnomalyCheck() { return statisticalAnomalyCheck; }
    public VariantManager getVariantManager() { return variantManager; }
    public ReplayRecorder getReplayManager() { return replayRecorder; }
    public ReplayManager getReplayPlayer() { return replayManager; }
    public ReplayRecorder2 getReplayBuffer() { return replayRecorder2; }

    public double getPlayerVariantMultiplier(Player player) {
        return variantManager.getMultiplier(player);
    }

    // ── Packets ────────────────────────────────────────────────────────────────

    public boolean isPacketEventsPresent() {
        // True if any one of the three holds, including when only this plugin's own listener
        // exists.
        return PacketEventsBridge.isExternalPacketEventsPresent() || PacketEventsBridge.getApi() != null
                || packetListener != null;
    }

    public boolean isUsingPacketEvents() {
        return usingPacketEvents;
    }

    /** The packet path failed: the Bukkit-event checks carry on alone. */
    public void disablePacketEventsFallback(String reason) {
        // Acts only once: later calls return here, and the listener reference is kept so onDisable
        // still calls shutdown on it.
        if (!usingPacketEvents) return;
        usingPacketEvents = false;
        getLogger().warning("Packet checks disabled: " + reason);
        if (packetListener != null) packetListener.stop();
    }

    public void reportCriticalError(Throwable error, String context) {
        // Logs at SEVERE with the full stack trace and does not rethrow.
        getLogger().log(Level.SEVERE, "Error in " + context, error);
    }

    /** The text of a brand payload: a length-prefixed (VarInt) UTF-8 string, or null when it isn't one. */
    public String decodePluginString(byte[] payload) {
        if (payload == null || payload.length == 0) return null;
        int length = 0;
        int index = 0;
        // Each byte contributes its low seven bits, lowest group first, and a set high bit means
        // another byte follows; at most five bytes are read. For example, {0x03, 'a', 'b', 'c'}
        // gives length 3 and returns "abc", while 0x80 0x01 gives a length of 128.
        for (int shift = 0; index < payload.length && shift < 35; shift += 7) {
            byte b = payload[index++];
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return length >= 0 && index + length <= payload.length
                        ? new String(payload, index, length, StandardCharsets.UTF_8) : null;
            }
        }
        return null;
    }

    /** A client string with colour codes and control characters taken out, trimmed to 64 characters. */
    public String cleanClientString(String raw) {
        if (raw == null) return "";
        // "§." removes each section sign together with the character after it, and \p{Cntrl}
        // removes ASCII control characters, so "§aHi\n" becomes "Hi".
        String text = raw.replaceAll("§.", "").replaceAll("\\p{Cntrl}", "").trim();
        // The cut is by UTF-16 char count.
        return text.length() > 64 ? text.substring(0, 64) : text;
    }

    // ── Staff tools ────────────────────────────────────────────────────────────

    public void openMainGUI(Player player) {
        guiMenus.openMainGUI(player);
    }

    public void setInspectingTarget(Player viewer, OfflinePlayer target, boolean inspecting) {
        // Clears the viewer's entry when inspecting is false or the target is null.
        if (inspecting && target != null) this.inspecting.put(viewer.getUniqueId(), target.getUniqueId());
        else this.inspecting.remove(viewer.getUniqueId());
    }

    /** Shows what an offline player left behind: inventory, armour, ender chest and effects, read-only; 53 goes back. */
    public void openOfflineInspectGUI(Player viewer, String name, OfflineProfile profile) {
        if (profile == null) return;
        // A 54-slot inventory with no holder, titled with the player's name: slots 0–35 hold the
        // inventory, 36–39 the armour, 45 the ender chest count, 47 the effects, 49 the stats, and
        // 53 an arrow.
        Inventory inv = Bukkit.createInventory(null, 54, name);
        ItemStack[] contents = profile.inventory == null ? new ItemStack[0] : profile.inventory;
        for (int i = 0; i < Math.min(36, contents.length); i++) inv.setItem(i, contents[i]);
        ItemStack[] armor = profile.armor == null ? new ItemStack[0] : profile.armor;
        for (int i = 0; i < Math.min(4, armor.length); i++) inv.setItem(36 + i, armor[i]);
        ItemStack[] ender = profile.enderChest == null ? new ItemStack[0] : profile.enderChest;
        inv.setItem(45, createItem(Material.ENDER_CHEST, 0, name, ender.length + " slots"));
        List<PotionEffect> effects = profile.effects == null ? List.of() : profile.effects;
        // Each effect shows its level as amplifier plus 1 and its duration converted from ticks to
        // seconds, so amplifier 1 with 600 ticks reads "2 30s".
        inv.setItem(47, createItem(Material.POTION, 0, name, effects.stream().map(e -> e.getType().getName() + " "
                + (e.getAmplifier() + 1) + " " + e.getDuration() / 20 + "s").toArray(String[]::new)));
        // A null gamemode is printed as "null" by String.valueOf, and a null world as an empty
        // line.
        inv.setItem(49, createItem(Material.CLOCK, 0, name, (profile.playtimeTicks / 72000L) + " h",
                "health " + (int) profile.health, "food " + profile.food,
                String.valueOf(profile.gamemode), profile.world != null ? profile.world.getName() : ""));
        inv.setItem(53, createItem(Material.ARROW, 0, ""));
        viewer.openInventory(inv);
    }

    public ItemStack createItem(Material material, int data, String name, String... lore) {
        // Delegates to GuiMenus, passing the data value through unchanged.
        return guiMenus.createItem(material, data, name, lore);
    }

    /** Ban list GUI title and the bans file (kept by BanManager in the data folder). */
    public String getBansTitle() {
        return getGradientPrefix() + " §cBans";
    }

    public FileConfiguration getBansConfig() {
        return banManager.getBansConfig();
    }

    public void openBansGUI(Player player) {
        banListGui.openBansGUI(player);
    }

    /** A ban hammer: CombatExemptions recognises the tagged tool. */
    public void giveGenericBanHammer(Player player) {
        ItemStack hammer = createItem(Material.NETHERITE_AXE, 1, "§cBan hammer");
        ItemMeta meta = hammer.getItemMeta();
        // The tag is stored under this plugin's namespace with key "tool" and value "banhammer".
        meta.getPersistentDataContainer().set(new NamespacedKey(this, "tool"), PersistentDataType.STRING, "banhammer");
        hammer.setItemMeta(meta);
        player.getInventory().addItem(hammer);
    }

    public void saveSpectateInventory(Player staff) {
        // clone copies the arrays, not the ItemStacks inside them; a second call overwrites any
        // earlier save.
        spectateInventories.put(staff.getUniqueId(), new ItemStack[][] {
                staff.getInventory().getContents().clone(), staff.getInventory().getArmorContents().clone() });
    }

    public void restoreSpectateInventory(Player staff) {
        // remove makes each save restorable only once; with no save, nothing changes.
        ItemStack[][] saved = spectateInventories.remove(staff.getUniqueId());
        if (saved == null) return;
        staff.getInventory().setContents(saved[0]);
        staff.getInventory().setArmorContents(saved[1]);
    }

    public void applyVanish(Player staff) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Other staff keep seeing the vanished player; only players online now are hidden
            // from, so anyone who joins later is not.
            if (other != staff && !isAuthorized(other)) other.hidePlayer(this, staff);
        }
    }

    public void removeVanish(Player staff) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Shows the staff member to every other online player, including players they were
            // never hidden from.
            if (other != staff) other.showPlayer(this, staff);
        }
    }

    /** Spectate tools: a compass named after the target, and a barrier that stops spectating. */
    public void giveSpectateItems(Player staff, Player target) {
        // Overwrites hotbar slots 0 and 8 whatever they held, which is why saveSpectateInventory
        // is there.
        staff.getInventory().setItem(0, createItem(Material.COMPASS, 1, "§b" + target.getName()));
        staff.getInventory().setItem(8, createItem(Material.BARRIER, 1, "§c/nova"));
    }

    public void removeAllSpectateItems(Player staff) {
        // Removes every compass and barrier in the inventory, not only the ones giveSpectateItems
        // added.
        staff.getInventory().remove(Material.COMPASS);
        staff.getInventory().remove(Material.BARRIER);
    }

    public void playNotificationSound(Player player) {
        // Plays at full volume with pitch 1.2, the same pling used as the fallback in notifyStaff.
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);
    }
}
