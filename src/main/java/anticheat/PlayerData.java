/*
 * Collects the state the checks share for one player, grouped by topic: buffers, exemptions,
 * setback, movement, prediction, velocity, combat, rotation, clicks, blocks, timer and ping.
 * Packet-side calls record raw facts (noteFlyingPacket, recordPositionPacket, recordAttackPacket,
 * addRotationHistory) and server-side calls record confirmed ones (addPosition, updateMotion,
 * setServerOnGround). Checks read derived values and keep scratch counters in the buffer map.
 * noteFlyingPacket drives advanceTick, which ages every tick-counted exemption; addPosition steps
 * the clock only after a second without flying packets. Histories are bounded deques trimmed on
 * each insert; many getters return copies, while several hand out the live collection.
 */
package anticheat;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Per-player state. One instance per online player, created on join and dropped on quit.
 *
 * Holds the player's per-player services (check registry, actor queue, world cache, prediction
 * state, velocity/knockback trackers, histories) and the counters, timestamps and buffers the
 * checks read and write. It is touched both from packet threads and from the main thread; the
 * components it wraps are thread-aware and the plain fields are single-writer in practice.
 *
 * Clocks: {@code ...Time} values are epoch milliseconds, {@code ...Tick} values are ticks of the
 * per-player clock {@link #getTickCount()}, which advances once per client movement tick.
 */
public final class PlayerData {

    /** How alerts are rendered for a staff member; persisted by {@code name()}. */
    public enum AlertDisplayMode {
        COMPACT,
        STANDARD,
        DEBUG
    }

    /** Protocol facts resolved once per client version and reused while the version is unchanged. */
    public static final class CachedProtocolStatics {
        /**
         * Plain holder with no logic; a caller builds it and stores it with
         * setCachedProtocolStatics, and this class never reads its fields.
         */
        public final String version;
        public final boolean bedrock;
        public final boolean legacy;
        public final boolean modern;
        public final PhysicsMode physics;

        public CachedProtocolStatics(String version, boolean bedrock, boolean legacy, boolean modern, PhysicsMode physics) {
            this.version = version;
            this.bedrock = bedrock;
            this.legacy = legacy;
            this.modern = modern;
            this.physics = physics;
        }
    }

    /**
     * Sentinel for tick fields never set. It lies so far below any real tick that "ticks since"
     * differences come out huge: at tick 0, isWindChargeExempt computes 0 - (-1000000) = 1000000,
     * far above 40.
     */
    private static final int NEVER_TICK = -1_000_000;
    /**
     * Shared cap for the jitter, elytra, timer-sample and tick-duration histories.
     */
    private static final int MAX_SAMPLES = 40;

    // ── Identity and per-player services ─────────────────────────────────────
    private final Player player;
    private final UUID uuid;
    private final long joinTime;
    /**
     * Per-player task queue; actorDrainScheduled ensures only one caller at a time owns the drain,
     * see tryScheduleActorDrain.
     */
    private final TaskQueue actor = new TaskQueue();
    private final AtomicBoolean actorDrainScheduled = new AtomicBoolean();
    private final CheckRegistry2 checks;
    /**
     * lastClient holds what the client reported and predicted holds the simulated state.
     * syncPredictedSetback rewrites both, while resetSimulationState only marks predicted
     * uninitialised.
     */
    private final PlayerState lastClient = new PlayerState();
    private final PlayerState predicted = new PlayerState();
    private final StateHistory rewindHistory = new StateHistory();
    private final MovementDelta uncertainty = new MovementDelta();
    private final FrameBuffer clientDeltaHistory = new FrameBuffer();
    private final HypothesisMixture hypotheses = new HypothesisMixture();
    private final WorldCache worldCache;
    private final KnockbackTracker velocityImpulse = new KnockbackTracker();
    /**
     * The velocity tracker is constructed with this same knockback tracker instance, so both refer
     * to one object.
     */
    private final VelocityTracker velocityTracker = new VelocityTracker(velocityImpulse);
    /**
     * Teleports waiting for transaction confirmation; hasSetbackPending counts them while
     * hasPending reports true, and confirmTransaction confirms them by id.
     */
    private final TransactionQueue teleportQueue = new TransactionQueue();
    private final MovementHistory movementHistory = new MovementHistory();
    private final LocationHistory locationHistory = new LocationHistory();
    private final RotationSampler3 rotationSampler = new RotationSampler3();
    private final CombatTrackingEngine combatTrackingEngine = new CombatTrackingEngine();
    private final ClickTracker hitTracker = new ClickTracker();
    private final CompensatedEntities compensatedEntities = new CompensatedEntities();
    private final PacketCorrelationTimeline packetCorrelationTimeline = new PacketCorrelationTimeline();
    private final ContainerClickTracker containerClickTracker = new ContainerClickTracker();

    /**
     * Per-player clock, incremented only in advanceTick. ++ on a volatile is a read followed by a
     * write, so advanceTick must run on one thread at a time.
     */
    private volatile int tickCount;
    /**
     * Time of the latest noteFlyingPacket; addPosition compares against it to decide whether
     * flying packets are still driving the clock.
     */
    private volatile long lastFlyingNoteTime;

    /** Click delays in ms, filled by {@link #addClickSample(int)}. */
    public final Deque<Integer> clickSamples = new ConcurrentLinkedDeque<>();

    public PlayerData(Player player) {
        // A null player is tolerated: uuid and the world id given to WorldCache become null. All
        // field initialisers in the class run before this body, so the registry created with this,
        // and the defaults it registers here, see fully initialised collections.
        this.player = player;
        this.uuid = player != null ? player.getUniqueId() : null;
        this.joinTime = System.currentTimeMillis();
        World world = player != null ? player.getWorld() : null;
        this.worldCache = new WorldCache(uuid, world != null ? world.getUID() : null);
        this.checks = new CheckRegistry2(this);
        this.checks.registerDefaults();
    }

    // ── A. Identity, lifecycle, per-player services ──────────────────────────

    public Player getPlayer() {
        return player;
    }

    public UUID getUuid() {
        return uuid;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public CheckRegistry2 checks() {
        return checks;
    }

    public TaskQueue actor() {
        return actor;
    }

    /** True when the caller won the right to drain {@link #actor()}; pair with {@link #finishActorDrain()}. */
    public boolean tryScheduleActorDrain() {
        // compareAndSet lets exactly one caller flip false to true. Later callers get false until
        // finishActorDrain clears the flag, so a drain that exits without calling it leaves every
        // future drain refused.
        return actorDrainScheduled.compareAndSet(false, true);
    }

    public void finishActorDrain() {
        actorDrainScheduled.set(false);
    }

    /** The per-player movement clock. */
    public int getTickCount() {
        return tickCount;
    }

    /**
     * Advances the per-player clock by one movement tick and ages everything counted in ticks.
     */
    private void advanceTick() {
        // Each tick counter stops at 0 instead of going negative. Re-arming is cleared in the same
        // step in which the velocity exemption reaches 0, so it never outlives the exemption. The
        // open-inventory, item-use and blocking counters only grow while their flag is set, and
        // their setters zero them.
        tickCount++;
        if (teleportExemptionTicks > 0) teleportExemptionTicks--;
        if (velocityExemptTicks > 0) velocityExemptTicks--;
        if (velocityExemptTicks <= 0) velocityExemptionRearming = false;
        if (teleportSettleTicks > 0) teleportSettleTicks--;
        if (movementSettleTicks > 0) movementSettleTicks--;
        // The lag-compensation history ages on the same clock step as the counters above.
        locationHistory.tickAges();
        if (inventoryOpen) ticksSinceInventoryOpen++;
        if (usingItem) usingItemTicks++;
        if (blockingPacketLevel) blockingTicks++;
    }

    /** The player's transaction clock, kept by the transaction ping manager; null while it is unavailable. */
    public MessageKind clock() {
        // Looks the clock up through the plugin singleton on every call. It returns null when the
        // plugin instance, the player or the ping manager is missing; recordPositionPacket then
        // falls back to lastTransactionId.
        com.alpha.novaac.Main main = com.alpha.novaac.Main.getInstance();
        if (main == null || player == null || main.getTransactionPingManager() == null) return null;
        return main.getTransactionPingManager().clockOf(player);
    }

    /** Clears every check-facing counter, buffer and history, keeping identity and services. */
    public void fullReset() {
        // Identity, services, client profile, alert preferences and most timestamps stay in place.
        // Only the counters, buffers and histories listed below are cleared, and trust returns to
        // 1.0.
        buffers.clear();
        signals.clear();
        checkViolationCounts.clear();
        checkHistory.clear();
        violationCount = 0;
        violationSequence = 0L;
        trustScore = 1.0;
        warnLog.clear();
        resetSimulationState();
        resetMovementEWMA();
        resetConsecutiveDeviations();
        uncertainty.clearTickTransient();
        rewindHistory.clear();
        clientDeltaHistory.clear();
        hypotheses.reset();
        velocityTracker.queue().clear();
        teleportQueue.clear();
        movementHistory.clearMovementSnapshots();
        movementHistory.clearCombatHistory();
        locationHistory.clear();
        positionHistory.clear();
        // motionHistory is a plain ArrayList, so it is cleared under the same lock that
        // addMotionHistory and getMotionHistory take.
        synchronized (motionHistory) {
            motionHistory.clear();
        }
        airTicks = 0;
        groundTicks = 0;
        jumpTicks = 0;
        fallingTicks = 0;
        invalidGroundTicks = 0;
        bhopStreak = 0;
        velocityExemptTicks = 0;
        teleportExemptionTicks = 0;
        teleportSettleTicks = 0;
        waitingForVelocity = false;
        expectedVelocity = null;
        anchorFrozen = false;
        constantTpbackActive = false;
        persistentRollbackLocation = null;
        elytraMovements.clear();
        clickSamples.clear();
        clickTimes.clear();
        peakCps = 0;
        timerBalance = 0L;
        timerScore = 0.0;
        timerBurstDebt = 0.0;
        timerSubtleCount = 0;
        spiderClimbCount = 0;
        phaseCounter = 0;
        smoothAimViolations = 0;
        snapAimViolations = 0;
        predictionAimViolations = 0.0;
        elytraHoverViolations = 0;
        elytraSpeedViolations = 0;
        velocityConsecutiveViolations = 0;
    }

    // ── B. Buffers, violations, signals, trust ───────────────────────────────

    private final Map<String, Double> buffers = new ConcurrentHashMap<>();
    /**
     * Per key, a deque of {time, weight bits} pairs. Storing the weight as raw double bits lets
     * both fit in one long[]; countRecentSignals reads only the time.
     */
    private final Map<String, Deque<long[]>> signals = new ConcurrentHashMap<>();
    private final Map<String, Integer> checkViolationCounts = new ConcurrentHashMap<>();
    /**
     * checkHistory grows in both incrementCheckViolation and recordCheckFlag, so it counts
     * violations and flags together; checkViolationCounts grows only through
     * incrementCheckViolation.
     */
    private final Map<String, Integer> checkHistory = new ConcurrentHashMap<>();
    private final Map<String, Long> analysisSampleTimes = new ConcurrentHashMap<>();
    private final Deque<String> recentGrimPunishments = new ConcurrentLinkedDeque<>();
    private final Deque<WarnLogEntry> warnLog = new ConcurrentLinkedDeque<>();
    /**
     * Plain ArrayDeque, so every access goes through synchronized(combatCorrelations).
     */
    private final Deque<Double> combatCorrelations = new ArrayDeque<>();
    private volatile int violationCount;
    /**
     * violationSequence also moves on every recordCheckFlag, so it changes whenever either a
     * violation or a flag is recorded, while violationCount counts violations only.
     */
    private volatile long violationSequence;
    private volatile double trustScore = 1.0;
    private volatile long lastKolmogorovEvaluation;
    private volatile double grimCombatBoost;
    private volatile long grimCombatBoostTime;
    private volatile String lastGrimCombatCheck = "";
    private volatile int grimMoveCombatFlags;
    private volatile long lastGrimReplayTrigger;
    private volatile int punishmentCount;
    private volatile double behavioralRiskScore;

    /** Unset keys read 0. */
    public double getBuffer(String key) {
        Double v = buffers.get(key);
        return v == null ? 0.0 : v;
    }

    /** Stores the value as given (deadlines and signed scratch values included). */
    public void setBuffer(String key, double value) {
        buffers.put(key, value);
    }

    public void incrementBuffer(String key, double amount) {
        // An absent key is created at amount; negative amounts pass through with no floor, unlike
        // decrementBuffer.
        buffers.merge(key, amount, Double::sum);
    }

    /** Subtracts {@code amount}; a non-negative buffer does not go below 0. */
    public void decrementBuffer(String key, double amount) {
        buffers.compute(key, (k, v) -> {
            double cur = v == null ? 0.0 : v;
            double next = cur - amount;
            // The floor applies only when the current value is non-negative, so a signed scratch
            // value below 0 keeps falling: 0.3 - 0.5 gives 0.0, but -0.2 - 0.5 gives -0.7. An
            // absent key counts as 0 and is stored as max(0, -amount).
            return cur >= 0.0 ? Math.max(0.0, next) : next;
        });
    }

    /** Time-stamped signal log per key: (weight, time). */
    public void registerSignal(String key, double weight, long now) {
        Deque<long[]> log = signals.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<>());
        // Only the newest 64 entries per key are kept; concurrent adds can push the size past 64
        // until the trim loop catches up.
        log.addLast(new long[]{now, Double.doubleToLongBits(weight)});
        while (log.size() > 64) log.pollFirst();
    }

    /** Number of signals for {@code key} within the last {@code windowMs}. */
    public int countRecentSignals(String key, long now, long windowMs) {
        Deque<long[]> log = signals.get(key);
        if (log == null) return 0;
        int n = 0;
        for (long[] s : log) {
            // A signal counts when 0 <= now - time <= windowMs; entries stamped after now are
            // skipped. Example: now 10 000, window 1 000; times 9 000 and 9 500 count, 8 999 does
            // not.
            if (now - s[0] <= windowMs && s[0] <= now) n++;
        }
        return n;
    }

    /** Bumps the per-check count and returns the new count. */
    public int incrementCheckViolation(String check) {
        // Bumps the global counters and both per-check maps but returns only the per-check
        // violation count. The third call for a check returns 3, even if recordCheckFlag has
        // raised that check's history further.
        violationCount++;
        violationSequence++;
        checkHistory.merge(check, 1, Integer::sum);
        return checkViolationCounts.merge(check, 1, Integer::sum);
    }

    public Map<String, Integer> getCheckViolationCounts() {
        return checkViolationCounts;
    }

    public Map<String, Integer> getCheckHistory() {
        return checkHistory;
    }

    /** Records a flag of {@code check} (alert sent) in the history and the warn log. */
    public void recordCheckFlag(String check) {
        // The warn-log value is the check's history count, not a violation level. Each flag costs
        // 0.01 trust, so about 100 flags take trust from 1.0 to 0.0.
        checkHistory.merge(check, 1, Integer::sum);
        violationSequence++;
        addWarn(check, checkHistory.getOrDefault(check, 0), "");
        decrementTrust(0.01);
    }

    public Iterable<WarnLogEntry> getWarnLog() {
        // Live deque, newest first because addWarn inserts at the front; its iterator is weakly
        // consistent while entries are being added.
        return warnLog;
    }

    public int getViolationCount() {
        return violationCount;
    }

    public long getViolationSequence() {
        return violationSequence;
    }

    public double getTrustScore() {
        return trustScore;
    }

    public void incrementTrust(double amount) {
        // Trust stays within [0, 1]: increments cap at 1.0 and decrements floor at 0.0.
        trustScore = Math.min(1.0, trustScore + amount);
    }

    public void decrementTrust(double amount) {
        trustScore = Math.max(0.0, trustScore - amount);
    }

    /** Risk from flags, trust loss and correlated combat evidence, in [0,1]. */
    public double getBehavioralRiskScore() {
        return behavioralRiskScore;
    }

    /** Re-derives the behavioural risk score from the recorded counters. */
    public void updateAdaptiveProfile() {
        // Blends three parts into a target risk and moves the score 10% toward it per call; the
        // flag part saturates at 40 violations. Example: trust 0.8, 20 violations, correlation 0.5
        // gives 0.45*0.2 + 0.35*0.5 + 0.20*0.5 = 0.365; from a score of 0, one call yields 0.0365.
        double flags = Math.min(1.0, violationCount / 40.0);
        double risk = 0.45 * (1.0 - trustScore) + 0.35 * flags + 0.20 * Math.min(1.0, getCombatCorrelationScore());
        behavioralRiskScore = behavioralRiskScore * 0.9 + risk * 0.1;
    }

    public void addCombatCorrelation(double value) {
        synchronized (combatCorrelations) {
            // Keeps the newest 20 samples.
            combatCorrelations.addLast(value);
            while (combatCorrelations.size() > 20) combatCorrelations.pollFirst();
        }
    }

    /** Mean of the recent combat correlation samples. */
    public double getCombatCorrelationScore() {
        synchronized (combatCorrelations) {
            // An empty window reads 0, which adds nothing in updateAdaptiveProfile.
            if (combatCorrelations.isEmpty()) return 0.0;
            double sum = 0.0;
            for (double v : combatCorrelations) sum += v;
            return sum / combatCorrelations.size();
        }
    }

    /** Extra weight when several distinct checks flagged within the last 10 seconds. */
    public double getCrossCheckCorrelationBonus() {
        // Counts signal keys with at least one entry in the last 10 s. One key gives nothing, each
        // further key adds 0.1, and the total is capped at 0.3 from four keys; three active keys
        // give 0.2.
        long now = System.currentTimeMillis();
        int keys = 0;
        for (Map.Entry<String, Deque<long[]>> e : signals.entrySet()) {
            if (countRecentSignals(e.getKey(), now, 10_000L) > 0) keys++;
        }
        return keys <= 1 ? 0.0 : Math.min(0.3, (keys - 1) * 0.1);
    }

    public long getLastKolmogorovEvaluation() {
        return lastKolmogorovEvaluation;
    }

    public void setLastKolmogorovEvaluation(long time) {
        this.lastKolmogorovEvaluation = time;
    }

    /**
     * Rate limiter for statistical samples of {@code key}: true at most once per {@code baseMs}; when
     * the player is lagging the interval grows to {@code lagMs}, and to at least {@code minMs}.
     */
    public boolean shouldRunAnalysisSample(String key, long now, long baseMs, long minMs, long lagMs) {
        // The interval is lagMs while a lag spike is active, else baseMs, and never below minMs. A
        // stored time after now does not block: the sample runs and now becomes the reference.
        // Example: base 1 000, min 500, lag 3 000; while spiking, a key last sampled 2 000 ms ago
        // is refused. The first call for a key always passes.
        long interval = Math.max(minMs, isLagSpiking() ? lagMs : baseMs);
        Long last = analysisSampleTimes.get(key);
        if (last != null && now - last < interval && now >= last) return false;
        analysisSampleTimes.put(key, now);
        return true;
    }

    /** Grim reported a combat flag: boosts combat sensitivity for a while. */
    public void applyGrimCombatSignal(String check, double vl) {
        // Adds vl/20, clamped to [0.05, 0.5], to the already-faded current boost, caps the sum at
        // 1.0 and restarts the 30 s fade. vl 4 adds 0.2, vl 0 still adds 0.05, and vl 40 adds 0.5.
        // The faded value is read before the time is restamped, so repeated signals build on what
        // remains, not on the stale peak.
        lastGrimCombatCheck = check == null ? "" : check;
        grimCombatBoost = Math.min(1.0, getGrimCombatBoost() + Math.min(0.5, Math.max(0.05, vl / 20.0)));
        grimCombatBoostTime = System.currentTimeMillis();
    }

    /** Boost in [0,1], fading out over 30 seconds. */
    public double getGrimCombatBoost() {
        // The fade is linear: 15 s after the last signal, half the stored boost remains. A
        // negative age, from the clock moving back, reads 0.
        long age = System.currentTimeMillis() - grimCombatBoostTime;
        if (age >= 30_000L || age < 0) return 0.0;
        return grimCombatBoost * (1.0 - age / 30_000.0);
    }

    public String getLastGrimCombatCheck() {
        return lastGrimCombatCheck;
    }

    /** Counts Grim movement/combat flags; returns the running total. */
    public int noteGrimMoveCombatFlag() {
        // This counter is only ever incremented; nothing in the class, fullReset included, sets it
        // back.
        return ++grimMoveCombatFlags;
    }

    /** True at most once per minute. */
    public boolean consumeGrimReplayTrigger() {
        // The first call passes because the stored time starts at 0. A passing call stamps now, so
        // calls in the next 60 s return false, and so does any call after the clock moves back.
        long now = System.currentTimeMillis();
        if (now - lastGrimReplayTrigger < 60_000L) return false;
        lastGrimReplayTrigger = now;
        return true;
    }

    public void recordGrimPunishment(String check, String command, double vl) {
        // Keeps the newest 10 check names and writes the punishment, with its vl and command, into
        // the warn log.
        punishmentCount++;
        recentGrimPunishments.addLast(check);
        while (recentGrimPunishments.size() > 10) recentGrimPunishments.pollFirst();
        addWarn(check, vl, command);
    }

    private void addWarn(String check, double vl, String info) {
        // Newest entries go to the front and the oldest drop off the back beyond 45 entries.
        warnLog.addFirst(new WarnLogEntry(System.currentTimeMillis(), player != null ? player.getName() : null, check, vl, info));
        while (warnLog.size() > 45) warnLog.pollLast();
    }

    public List<String> getRecentGrimPunishments() {
        return new ArrayList<>(recentGrimPunishments);
    }

    public int getPunishmentCount() {
        return punishmentCount;
    }

    // ── C. Alert / staff UI preferences, spectate ────────────────────────────

    private volatile AlertDisplayMode alertDisplayMode = AlertDisplayMode.STANDARD;
    private volatile boolean soundAlertsEnabled = true;
    private volatile String alertSound = "";
    private volatile String alertSoundMode = "";
    private volatile int alertSoundThreshold;
    private final Map<UUID, Long> alertSoundLocks = new ConcurrentHashMap<>();
    private volatile Location preSpectateLocation;
    private volatile GameMode preSpectateMode;
    private volatile Player spectatingTarget;

    public AlertDisplayMode getAlertDisplayMode() {
        return alertDisplayMode;
    }

    public void setAlertDisplayMode(AlertDisplayMode mode) {
        // null falls back to STANDARD instead of being stored.
        this.alertDisplayMode = mode == null ? AlertDisplayMode.STANDARD : mode;
    }

    public boolean isSoundAlertsEnabled() {
        return soundAlertsEnabled;
    }

    public void setSoundAlertsEnabled(boolean enabled) {
        this.soundAlertsEnabled = enabled;
    }

    public String getAlertSound() {
        return alertSound;
    }

    public void setAlertSound(String sound) {
        this.alertSound = sound;
    }

    public String getAlertSoundMode() {
        return alertSoundMode;
    }

    public void setAlertSoundMode(String mode) {
        this.alertSoundMode = mode;
    }

    public int getAlertSoundThreshold() {
        return alertSoundThreshold;
    }

    public void setAlertSoundThreshold(int threshold) {
        this.alertSoundThreshold = threshold;
    }

    /** Drops the alert-sound lock this staff member holds for the given (quitting) player. */
    public void clearAlertSoundLocksFor(UUID target) {
        if (target != null) alertSoundLocks.remove(target);
    }

    public Location getPreSpectateLocation() {
        return preSpectateLocation;
    }

    public void setPreSpectateLocation(Location location) {
        this.preSpectateLocation = location;
    }

    public GameMode getPreSpectateMode() {
        return preSpectateMode;
    }

    public void setPreSpectateMode(GameMode mode) {
        this.preSpectateMode = mode;
    }

    public Player getSpectatingTarget() {
        return spectatingTarget;
    }

    public void setSpectatingTarget(Player target) {
        this.spectatingTarget = target;
    }

    // ── D. Exemptions, grace windows, idle/death ─────────────────────────────

    private volatile long idleResumeTime;
    private volatile long deathTime;
    private volatile long lastCombatExemptionGrant;

    /** True for {@code graceMs} after joining or resuming from idle. */
    public boolean isInGracePeriod(long graceMs) {
        // The window runs from the later of join and the last idle resume, so resuming restarts
        // it. With grace 1 000 ms, a player who joined 10 s ago and resumed 400 ms ago is still in
        // grace.
        long anchor = Math.max(joinTime, idleResumeTime);
        return System.currentTimeMillis() - anchor < graceMs;
    }

    /** The player came back from a long idle stretch: stale movement state is dropped. */
    public void resumeFromIdleActivity() {
        // Stamps the resume time first, so isInGracePeriod and isInPostIdleResume count from now.
        // It then drops prediction, deviation, snapshot and delta state gathered before the idle
        // stretch and zeros the air and invalid-ground counters, so the first moves are not
        // measured against stale data.
        idleResumeTime = System.currentTimeMillis();
        resetSimulationState();
        resetConsecutiveDeviations();
        movementHistory.clearMovementSnapshots();
        clientDeltaHistory.clear();
        rewindHistory.clear();
        airTicks = 0;
        invalidGroundTicks = 0;
    }

    public boolean isInPostIdleResume() {
        // idleResumeTime stays 0 until the first resume, which keeps this false for a fresh
        // player.
        return idleResumeTime > 0L && System.currentTimeMillis() - idleResumeTime < 5_000L;
    }

    public boolean isInDeathWindow() {
        // deathTime is set only by recordDamage when a hit would empty health; 0 means no death
        // recorded.
        return deathTime > 0L && System.currentTimeMillis() - deathTime < 3_000L;
    }

    /** ms since the recorded death, or -1 when none. */
    public long getTimeSinceDeath() {
        return deathTime <= 0L ? -1L : System.currentTimeMillis() - deathTime;
    }

    /** Any exemption that makes movement checks skip this tick. */
    public boolean isMovementExempt() {
        long now = System.currentTimeMillis();
        // Any one condition suffices: the tick-counted teleport and velocity windows, riding, a
        // vehicle exit within 1 s, the first second after join or idle resume, or 3 s after a
        // lethal hit. lastVehicleExitTime starts at 0, so the vehicle term is false until a real
        // exit.
        return isTeleportExempt()
                || isTeleportSettling()
                || isVelocityExempt()
                || ridingVehicle
                || now - lastVehicleExitTime < 1_000L
                || isInGracePeriod(1_000L)
                || isInDeathWindow();
    }

    /** Drops the velocity exemption and pending velocity (stale velocity). */
    public void clearMovementExemptions() {
        velocityExemptTicks = 0;
        velocityExemptionRearming = false;
        waitingForVelocity = false;
        expectedVelocity = null;
        // Also empties the velocity tracker's queue, including entries not yet confirmed.
        velocityTracker.queue().clear();
    }

    public void recordCombatExemptionGrant(long time) {
        this.lastCombatExemptionGrant = time;
    }

    public void setLastCombatExemptionGrant(long time) {
        this.lastCombatExemptionGrant = time;
    }

    // ── E. Setback, rollback, safe anchor, teleport confirmation ─────────────

    private volatile int teleportExemptionTicks;
    private volatile int teleportSettleTicks;
    private volatile int movementSettleTicks;
    private volatile long lastTeleportTime;
    private volatile boolean internalSetbackPending;
    private volatile long internalSetbackTime;
    private volatile boolean setbackResponsePending;
    private volatile double setbackX;
    private volatile double setbackY;
    private volatile double setbackZ;
    private volatile float setbackYaw;
    private volatile float setbackPitch;
    private volatile boolean anchorFrozen;
    private volatile Location persistentRollbackLocation;
    private volatile Location rollbackLocation;
    private volatile boolean constantTpbackActive;
    private volatile int cleanGroundTicks;

    /** Exempts teleport-affected checks for {@code ticks} movement ticks; a positive value marks a teleport now. */
    public void setTeleportExemption(int ticks) {
        this.teleportExemptionTicks = Math.max(0, ticks);
        // Zero or a negative value clears the exemption without touching lastTeleportTime.
        if (ticks > 0) lastTeleportTime = System.currentTimeMillis();
    }

    public void tickDownTeleportExemption() {
        // advanceTick already counts this exemption down every tick, so calling this as well takes
        // two ticks off in that tick.
        if (teleportExemptionTicks > 0) teleportExemptionTicks--;
    }

    public int getTeleportExemptionTicks() {
        return teleportExemptionTicks;
    }

    public boolean isTeleportExempt() {
        return teleportExemptionTicks > 0;
    }

    public long getLastTeleportTime() {
        return lastTeleportTime;
    }

    public long getTimeSinceTeleport() {
        // lastTeleportTime starts at 0, so before any teleport this is the whole epoch time, far
        // above any window.
        return System.currentTimeMillis() - lastTeleportTime;
    }

    public void setTeleportSettleTicks(int ticks) {
        this.teleportSettleTicks = Math.max(0, ticks);
    }

    public int getTeleportSettleTicks() {
        return teleportSettleTicks;
    }

    public boolean isTeleportSettling() {
        return teleportSettleTicks > 0;
    }

    /** The client answered the setback: at most {@code ticks} settle ticks remain. */
    public void capTeleportSettle(int ticks) {
        // Only lowers: with 8 ticks left, a cap of 3 gives 3; with 2 left, a cap of 3 keeps 2.
        if (teleportSettleTicks > ticks) teleportSettleTicks = Math.max(0, ticks);
    }

    public int getMovementSettleTicks() {
        return movementSettleTicks;
    }

    /** Settles movement after one of our own setback teleports landed (default 5 ticks). */
    public void applyInternalSetbackSettle() {
        applyInternalSetbackSettle(5);
    }

    public void applyInternalSetbackSettle(int ticks) {
        // max keeps a shorter settle from shortening one already running. The call also stamps the
        // teleport time and drops consecutive deviations, the client delta history and transient
        // uncertainty, so the jump back is not scored as movement.
        teleportSettleTicks = Math.max(teleportSettleTicks, ticks);
        movementSettleTicks = Math.max(movementSettleTicks, ticks);
        lastTeleportTime = System.currentTimeMillis();
        resetConsecutiveDeviations();
        clientDeltaHistory.clear();
        uncertainty.clearTickTransient();
    }

    /** Marks that the next large move is the server's own setback teleport. */
    public void markInternalSetbackTeleport() {
        internalSetbackPending = true;
        internalSetbackTime = System.currentTimeMillis();
        lastTeleportTime = internalSetbackTime;
    }

    /** True once for a pending internal setback (within 5 s of marking it). */
    public boolean consumeInternalSetbackTeleport() {
        // The flag is cleared on every call that finds it set, even past the 5 s window, so a
        // stale mark is dropped and reported as false. Marked 6 s ago: returns false, and the flag
        // is gone.
        if (!internalSetbackPending) return false;
        internalSetbackPending = false;
        return System.currentTimeMillis() - internalSetbackTime < 5_000L;
    }

    public void clearInternalSetbackTeleport() {
        internalSetbackPending = false;
    }

    /** Moves the predicted and last client state to the setback target and waits for the client's answer. */
    public void syncPredictedSetback(double x, double y, double z, float yaw, float pitch) {
        // Writes the target into both predicted and lastClient, each keeping its own ground flag,
        // and zeros their velocities and the simulated velocity, so the next tick starts from rest
        // at the setback spot. The flying position is moved too, so the first packet at the target
        // is not read as a jump from the old spot.
        setbackX = x;
        setbackY = y;
        setbackZ = z;
        setbackYaw = yaw;
        setbackPitch = pitch;
        setbackResponsePending = true;
        predicted.captureClient(x, y, z, yaw, pitch, predicted.onGround);
        predicted.velX = 0.0;
        predicted.velY = 0.0;
        predicted.velZ = 0.0;
        lastClient.captureClient(x, y, z, yaw, pitch, lastClient.onGround);
        lastClient.velX = 0.0;
        lastClient.velY = 0.0;
        lastClient.velZ = 0.0;
        setSimVelocity(0.0, 0.0, 0.0);
        rewindHistory.clear();
        clientDeltaHistory.clear();
        lastFlyingX = x;
        lastFlyingY = y;
        lastFlyingZ = z;
    }

    /** True when an incoming position answers the pending setback (same position). */
    public boolean consumeSetbackResponse(double x, double y, double z) {
        if (!setbackResponsePending) return false;
        double dx = x - setbackX;
        double dy = y - setbackY;
        double dz = z - setbackZ;
        // Squared distance 1.0E-4 means within 0.01 blocks. A y off by 0.005 gives 2.5E-5 and
        // matches; a farther position leaves the setback pending.
        if (dx * dx + dy * dy + dz * dz > 1.0E-4) return false;
        setbackResponsePending = false;
        return true;
    }

    public boolean hasSetbackPending() {
        // True while any of three mechanisms is waiting: the setback response, an unconsumed
        // internal setback mark, or a queued teleport.
        return setbackResponsePending || internalSetbackPending || teleportQueue.hasPending();
    }

    /** Queues a teleport sent under {@code transactionId}; confirmed by {@link #confirmTransaction(int)}. */
    public void addTeleportEntry(Location destination, int transactionId) {
        teleportQueue.add(destination, transactionId);
    }

    /** Freezes the rollback anchor at {@code location}. */
    public void freezeAnchorAt(Location location) {
        if (location == null) return;
        // Stores a clone, so later changes to the caller's Location cannot move the anchor, and
        // restarts the clean-ground count needed for release.
        persistentRollbackLocation = location.clone();
        anchorFrozen = true;
        cleanGroundTicks = 0;
    }

    /** Freezes the anchor at the current rollback location when it is not frozen yet. */
    public void freezeAnchorIfNeeded() {
        // Without an anchor, or when already frozen, nothing happens, so repeated calls do not
        // restart the clean-ground count.
        if (anchorFrozen || persistentRollbackLocation == null) return;
        anchorFrozen = true;
        cleanGroundTicks = 0;
    }

    /** Unfreezes the anchor once the player stood clean on the ground for 10 ticks. */
    public void tryReleaseFrozenAnchor() {
        // Counting is left to callers through incrementCleanGroundTicks and resetCleanGroundTicks.
        // Freezing zeros the count, so 10 counted ticks are needed after the latest freeze.
        if (anchorFrozen && cleanGroundTicks >= 10) anchorFrozen = false;
    }

    public boolean isAnchorFrozen() {
        return anchorFrozen;
    }

    /** Moves the safe anchor to a standable location unless the anchor is frozen. */
    public void updateSafeAnchor(Location location) {
        // While frozen, only freezeAnchorAt can move the anchor, however often callers report good
        // ground.
        if (location == null || anchorFrozen) return;
        persistentRollbackLocation = location.clone();
    }

    public Location getPersistentRollbackLocation() {
        // A clone, so callers cannot move the stored anchor.
        return persistentRollbackLocation == null ? null : persistentRollbackLocation.clone();
    }

    public void clearPersistentRollback() {
        persistentRollbackLocation = null;
        anchorFrozen = false;
        cleanGroundTicks = 0;
    }

    /** The frozen anchor in {@code world} (its own world when null); null when nothing is frozen. */
    public Location exactSetbackLocation(World world) {
        // The field is read once into a local, so a concurrent clear cannot null it between the
        // check and the copy. Yaw and pitch come from the anchor, and a null world falls back to
        // the anchor's own.
        Location anchor = persistentRollbackLocation;
        if (!anchorFrozen || anchor == null) return null;
        World w = world != null ? world : anchor.getWorld();
        return new Location(w, anchor.getX(), anchor.getY(), anchor.getZ(), anchor.getYaw(), anchor.getPitch());
    }

    public Location getRollbackLocation() {
        // Separate from the persistent anchor; stored and returned as given, without cloning.
        return rollbackLocation;
    }

    public void setRollbackLocation(Location location) {
        this.rollbackLocation = location;
    }

    public boolean isConstantTpbackActive() {
        return constantTpbackActive;
    }

    public void setConstantTpbackActive(boolean active) {
        this.constantTpbackActive = active;
    }

    public void incrementCleanGroundTicks() {
        cleanGroundTicks++;
    }

    public void resetCleanGroundTicks() {
        cleanGroundTicks = 0;
    }

    // ── F. Movement state: ground/air/jump counters, motion, fall ────────────

    private volatile int airTicks;
    private volatile int groundTicks;
    private volatile int jumpTicks;
    private volatile int fallingTicks;
    private volatile int invalidGroundTicks;
    private volatile int bhopStreak;
    private volatile int consecutiveZeroVarianceBhops;
    private volatile double groundSpeedEwma;
    private volatile int groundSpeedEwmaSamples;
    private volatile double lastAirPeakVelocityY;
    private volatile double lastCompletedFallDistance;
    private volatile double serverFallDistance;
    private volatile double lastHorizontalDistance;
    private volatile long lastJumpTime;
    private volatile Vector lastMotion;
    private volatile double lastYMotion;
    private volatile double prevYMotion;
    private volatile double lastFallVelocity;
    private volatile boolean clientOnGround;
    private volatile boolean serverOnGround;
    private volatile boolean lastOnGround;
    private volatile boolean legitimateAirPhase;
    private volatile int lastAirPhaseTicks;
    /**
     * Starts at NEVER_TICK, so the first air phase is not treated as already ended.
     */
    private volatile int lastAirPhaseEndTick = NEVER_TICK;
    /**
     * NaN never compares equal, so the first updateMotion call always records, even for a zero
     * move.
     */
    private volatile double motionFromX = Double.NaN;
    private volatile double motionFromY = Double.NaN;
    private volatile double motionFromZ = Double.NaN;
    private volatile double motionToX = Double.NaN;
    private volatile double motionToY = Double.NaN;
    private volatile double motionToZ = Double.NaN;
    /**
     * Plain ArrayList, guarded by synchronizing on itself.
     */
    private final List<Vector> motionHistory = new ArrayList<>();
    /**
     * Poses oldest first, capped at 48 in addPosition; ticks never decrease from head to tail,
     * which getRecentPosition and getInterpolatedLocation rely on.
     */
    private final Deque<TickPose> positionHistory = new ConcurrentLinkedDeque<>();
    private final Deque<double[]> bhopCycleHistory = new ConcurrentLinkedDeque<>();

    public int getAirTicks() {
        return airTicks;
    }

    public void setAirTicks(int ticks) {
        this.airTicks = ticks;
    }

    public int getGroundTicks() {
        return groundTicks;
    }

    public void setGroundTicks(int ticks) {
        this.groundTicks = ticks;
    }

    public int getJumpTicks() {
        return jumpTicks;
    }

    public void incrementJumpTicks() {
        jumpTicks++;
    }

    public void resetJumpTicks() {
        jumpTicks = 0;
    }

    /** Consecutive descending ticks off the ground, counted by {@link #updateMotion(Location, Location)}. */
    public int getFallingTicks() {
        return fallingTicks;
    }

    public void resetFallingTicks() {
        fallingTicks = 0;
    }

    public int getInvalidGroundTicks() {
        return invalidGroundTicks;
    }

    public void incrementInvalidGroundTicks() {
        invalidGroundTicks++;
    }

    public void resetInvalidGroundTicks() {
        invalidGroundTicks = 0;
    }

    public int getBhopStreak() {
        return bhopStreak;
    }

    public void incrementBhopStreak() {
        bhopStreak++;
    }

    public void resetBhopStreak() {
        bhopStreak = 0;
    }

    public int getConsecutiveZeroVarianceBhops() {
        return consecutiveZeroVarianceBhops;
    }

    public void incrementConsecutiveZeroVarianceBhops() {
        consecutiveZeroVarianceBhops++;
    }

    public void resetConsecutiveZeroVarianceBhops() {
        consecutiveZeroVarianceBhops = 0;
    }

    /** Live cycle log: callers append {speed, groundTicks, time, bias} and trim it. */
    public Deque<double[]> getBhopCycleHistory() {
        return bhopCycleHistory;
    }

    public double getGroundSpeedEwma() {
        return groundSpeedEwma;
    }

    public void setGroundSpeedEwma(double value) {
        this.groundSpeedEwma = value;
    }

    public int getGroundSpeedEwmaSamples() {
        return groundSpeedEwmaSamples;
    }

    public void setGroundSpeedEwmaSamples(int samples) {
        this.groundSpeedEwmaSamples = samples;
    }

    public double getLastAirPeakVelocityY() {
        return lastAirPeakVelocityY;
    }

    public void setLastAirPeakVelocityY(double value) {
        this.lastAirPeakVelocityY = value;
    }

    public double getLastCompletedFallDistance() {
        return lastCompletedFallDistance;
    }

    /** Fall distance accumulated from server-side moves since the player last stood on the ground. */
    public double getServerFallDistance() {
        return serverFallDistance;
    }

    public void setLastFallVelocity(double velocity) {
        this.lastFallVelocity = velocity;
    }

    public double getLastHorizontalDistance() {
        return lastHorizontalDistance;
    }

    public void setLastHorizontalDistance(double distance) {
        this.lastHorizontalDistance = distance;
    }

    public long getLastJumpTime() {
        return lastJumpTime;
    }

    public void setLastJumpTime(long time) {
        this.lastJumpTime = time;
    }

    public boolean isClientOnGround() {
        return clientOnGround;
    }

    public void setClientOnGround(boolean onGround) {
        this.clientOnGround = onGround;
    }

    public boolean isServerOnGround() {
        return serverOnGround;
    }

    public void setServerOnGround(boolean onGround) {
        // Landing closes the fall: a positive accumulated distance moves to
        // lastCompletedFallDistance, and the accumulator and falling ticks reset. Falls of 1.2 and
        // 0.8 give 2.0 on landing. Leaving the ground changes nothing else; accumulation happens
        // in updateMotion.
        this.serverOnGround = onGround;
        if (onGround) {
            if (serverFallDistance > 0.0) lastCompletedFallDistance = serverFallDistance;
            serverFallDistance = 0.0;
            fallingTicks = 0;
        }
    }

    /** Ground the server can vouch for: server ground, or client ground backed by ground ticks. */
    public boolean isActuallyOnGround() {
        // Client ground with zero ground ticks is not enough; a recorded ground tick must back it.
        return serverOnGround || (clientOnGround && groundTicks > 0);
    }

    public boolean wasLastOnGround() {
        return lastOnGround;
    }

    public void setLastOnGround(boolean onGround) {
        this.lastOnGround = onGround;
    }

    public void setLegitimateAirPhase(boolean legitimate) {
        this.legitimateAirPhase = legitimate;
    }

    /**
     * Notes the air phase at {@code tick}: when the player is grounded again, the length of the
     * phase that just ended is kept and the phase's legitimacy flag is reset.
     */
    public void noteAirPhase(int air, boolean grounded, int tick) {
        if (grounded) {
            // While grounded, a phase is recorded at most once per tick and only if it had air
            // ticks, so repeated calls in one tick keep the first value. While airborne, the
            // current length replaces the stored one only if it is longer and the stored phase
            // ended before this one began. A 12-tick phase ended at tick 100: at tick 110 with air
            // 5 it stays 12; at tick 120 with air 15 it becomes 15.
            if (lastAirPhaseEndTick != tick && air > 0) {
                lastAirPhaseTicks = air;
                lastAirPhaseEndTick = tick;
            }
            legitimateAirPhase = false;
        } else if (air > lastAirPhaseTicks && lastAirPhaseEndTick < tick - air) {
            lastAirPhaseTicks = air;
        }
    }

    /** True when the block at or just below the last position is a slab or stair. */
    public boolean isOnSlabOrStair() {
        // Prefers the last packet location and falls back to the player's server location. It
        // reads the block at the feet and the one 0.01 below: at y 64.0 these are layers 64 and
        // 63, at y 64.5 both are layer 64.
        Location loc = lastPacketLocation;
        if (loc == null && player != null) loc = player.getLocation();
        if (loc == null) return false;
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int y = (int) Math.floor(loc.getY() - 0.01);
        Material at = worldCache.getBlockType(x, loc.getBlockY(), z);
        Material below = worldCache.getBlockType(x, y, z);
        return BlockShapes.isSlab(at) || BlockShapes.isStair(at) || BlockShapes.isSlab(below) || BlockShapes.isStair(below);
    }

    /**
     * Records the move from {@code from} to {@code to}: last motion, falling ticks and the server-side
     * fall distance. Repeating the same move within a tick changes nothing.
     */
    public void updateMotion(Location from, Location to) {
        if (from == null || to == null) return;
        // Exact equality with the previous from/to pair is the duplicate test, so a repeated
        // report of one move does not count falling ticks or fall distance twice.
        if (from.getX() == motionFromX && from.getY() == motionFromY && from.getZ() == motionFromZ
                && to.getX() == motionToX && to.getY() == motionToY && to.getZ() == motionToZ) {
            return;
        }
        motionFromX = from.getX();
        motionFromY = from.getY();
        motionFromZ = from.getZ();
        motionToX = to.getX();
        motionToY = to.getY();
        motionToZ = to.getZ();
        Vector motion = new Vector(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());
        lastMotion = motion;
        double dy = motion.getY();
        // Distance only accumulates while the server says airborne and the move goes down: dy -0.3
        // adds 0.3. A rise or ground contact resets the falling ticks but keeps the accumulated
        // distance, which setServerOnGround clears.
        if (serverOnGround) {
            fallingTicks = 0;
        } else if (dy < 0.0) {
            fallingTicks++;
            serverFallDistance -= dy;
        } else {
            fallingTicks = 0;
        }
        // Reads the block 0.2 below the start of the move; from y 64.0 that is layer 63. Any of
        // the four ice kinds stamps lastIceTime.
        Material below = worldCache.getBlockType(from.getBlockX(), (int) Math.floor(from.getY() - 0.2), from.getBlockZ());
        if (below == Material.ICE || below == Material.PACKED_ICE || below == Material.BLUE_ICE || below == Material.FROSTED_ICE) {
            lastIceTime = System.currentTimeMillis();
        }
        // A bounce is an upward move from slime right after a descent faster than 0.1 per tick.
        // lastYMotion must still hold the previous value here, so updateYMotion for this move has
        // to come after this call, or the bounce is never seen.
        if (below == Material.SLIME_BLOCK && dy > 0.0 && lastYMotion < -0.1) {
            lastSlimeBounceTick = tickCount;
        }
    }

    public Vector getLastMotion() {
        return lastMotion;
    }

    /** Shifts the vertical motion: the previous value becomes {@link #getPrevYMotion()}. */
    public void updateYMotion(double yMotion) {
        prevYMotion = lastYMotion;
        lastYMotion = yMotion;
    }

    public double getLastYMotion() {
        return lastYMotion;
    }

    public double getPrevYMotion() {
        return prevYMotion;
    }

    /** Newest first, at most 20. */
    public void addMotionHistory(Vector motion) {
        if (motion == null) return;
        synchronized (motionHistory) {
            // Stores a clone, so the caller may keep mutating its Vector; only the newest 20 stay.
            motionHistory.add(0, motion.clone());
            while (motionHistory.size() > 20) motionHistory.remove(motionHistory.size() - 1);
        }
    }

    /** Snapshot of the motion history, newest first. */
    public List<Vector> getMotionHistory() {
        synchronized (motionHistory) {
            return new ArrayList<>(motionHistory);
        }
    }

    /**
     * Records the server-side position of this tick (position history and lag-compensation history).
     * When no movement packets arrive (packet pipeline off), this move also advances the clock.
     */
    public void addPosition(Location location) {
        if (location == null) return;
        // The clock steps here only after more than 1 s without a flying packet, so poses keep
        // getting fresh tick numbers when flying packets stop. lastFlyingNoteTime starts at 0, so
        // before the first flying packet every call advances the clock.
        if (System.currentTimeMillis() - lastFlyingNoteTime > 1_000L) advanceTick();
        boolean sneaking = player != null && player.isSneaking();
        int ping = getPing();
        // Both histories get the same tick, sneak flag and ping, and this one keeps a clone so the
        // caller may reuse its Location.
        positionHistory.addLast(new TickPose(tickCount, location.clone(), sneaking, ping));
        while (positionHistory.size() > 48) positionHistory.pollFirst();
        locationHistory.record(tickCount, location, sneaking, ping);
    }

    /** Oldest first, at most 48 poses. */
    public Deque<TickPose> getPositionHistory() {
        return positionHistory;
    }

    /** The pose recorded {@code ticksBack} ticks before the newest one (clamped to the oldest). */
    public Location getRecentPosition(int ticksBack) {
        // Walks from newest to oldest and stops at the first pose at or before the wanted tick; if
        // none is that old, it ends on the oldest. With poses at ticks 95..100, ticksBack 3 gives
        // tick 97 and ticksBack 20 gives tick 95. A negative ticksBack counts as 0.
        TickPose newest = positionHistory.peekLast();
        if (newest == null) return null;
        int wanted = newest.tick - Math.max(0, ticksBack);
        TickPose best = null;
        Iterator<TickPose> it = positionHistory.descendingIterator();
        while (it.hasNext()) {
            TickPose p = it.next();
            best = p;
            if (p.tick <= wanted) break;
        }
        return best == null ? null : best.location.clone();
    }

    /** Position at a fractional tick of the per-player clock, interpolated between recorded poses. */
    public Location getInterpolatedLocation(double tick) {
        // Finds the last pose at or before tick and the first pose after it. Before the oldest
        // pose it returns the oldest, and past the newest it returns the newest. With poses at 10
        // and 12, tick 11.5 gives f = 1.5 / 2 = 0.75 toward the later pose; f is clamped to [0,1].
        TickPose before = null;
        TickPose after = null;
        for (TickPose p : positionHistory) {
            if (p.tick <= tick) {
                before = p;
            } else {
                after = p;
                break;
            }
        }
        if (before == null && after == null) return null;
        if (before == null) return after.location.clone();
        if (after == null || after.tick == before.tick) return before.location.clone();
        double f = (tick - before.tick) / (double) (after.tick - before.tick);
        return TickPose.getInterpolated(before, after, Math.max(0.0, Math.min(1.0, f)));
    }

    /** Past positions usable for lag compensation at {@code ping} ms. */
    public List<Location> getHistoryForPing(int ping) {
        return locationHistory.getHistoryForPing(ping);
    }

    public List<TimelineSample> getRecentMovementTimeline(int max) {
        // A timeline no longer than max is returned as timelineList gave it; a longer one is cut
        // to its first max entries and copied. A negative max yields an empty list.
        List<TimelineSample> all = movementHistory.timelineList();
        return all.size() <= max ? all : new ArrayList<>(all.subList(0, Math.max(0, max)));
    }

    // ── G. Prediction engine state ───────────────────────────────────────────

    private static final double DEVIATION_HIT = 0.03;
    private volatile double simVelX;
    private volatile double simVelY;
    private volatile double simVelZ;
    private volatile boolean simValid;
    private volatile int simTicks;
    private volatile long lastSimUpdate;
    private volatile double movementEWMA;
    private volatile double horizontalDeviationEwma;
    private volatile double predAccuracyEwma;
    private volatile int consecutiveDeviations;
    /**
     * Newest outcome last, at most 64.
     */
    private final Deque<Boolean> deviationHits = new ConcurrentLinkedDeque<>();
    private volatile boolean blockPredictedOffsets;
    private volatile TrafficContext lastTickContext;
    private volatile long lastTickContextTime;
    private volatile PlayerInput lastTickInput;
    private volatile MoveFrame lastMoveFrame;
    private volatile PredictionOutcome.Metrics2 lastMovementPredResult;
    private volatile MovementContext4 packetPredictionExemption;
    /**
     * Per jump tick, a deque of {horizontal, vertical} pairs, at most 20 each.
     */
    private final Map<Integer, Deque<double[]>> tickOffsetSamples = new ConcurrentHashMap<>();

    public PlayerState lastClient() {
        return lastClient;
    }

    public PlayerState predicted() {
        return predicted;
    }

    public StateHistory rewindHistory() {
        return rewindHistory;
    }

    public MovementDelta uncertainty() {
        return uncertainty;
    }

    public FrameBuffer clientDeltaHistory() {
        return clientDeltaHistory;
    }

    public HypothesisMixture hypotheses() {
        return hypotheses;
    }

    public WorldCache getWorldCache() {
        return worldCache;
    }

    /** Binds the world cache to the player's current world. */
    public void updateWorldCache() {
        // Rebinds only when the world id changed, so calling this every tick does nothing within
        // one world.
        if (player == null) return;
        World world = player.getWorld();
        if (world == null) return;
        UUID id = world.getUID();
        if (!id.equals(worldCache.getWorldUid())) worldCache.setWorldUid(id);
    }

    /** Writes a block the server just changed (place/break) into the player's world view. */
    public void updateBlockCache(Location location, Material type, boolean solid, boolean liquid, boolean special) {
        if (location == null) return;
        // Changes in a world other than the cache's are ignored; a location with a null world
        // skips that test. Only the material reaches the cache, encoded by BlockAccess, and a null
        // type is written as AIR.
        if (location.getWorld() != null && !location.getWorld().getUID().equals(worldCache.getWorldUid())) return;
        worldCache.updateBlock(location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                BlockAccess.encodeMaterial(type == null ? Material.AIR : type));
    }

    /** A per-tick search budget (fresh deadline each call). */
    public SearchBudget simulationBudget() {
        // The budget is halved from 48 to 24 while a lag spike is active.
        return isLagSpiking() ? SearchBudget.of(24) : SearchBudget.of(48);
    }

    public double getSimVelX() {
        return simVelX;
    }

    public double getSimVelY() {
        return simVelY;
    }

    public double getSimVelZ() {
        return simVelZ;
    }

    public void setSimVelocity(double x, double y, double z) {
        this.simVelX = x;
        this.simVelY = y;
        this.simVelZ = z;
    }

    public boolean isSimValid() {
        return simValid;
    }

    public void setSimValid(boolean valid) {
        this.simValid = valid;
    }

    public int getSimTicks() {
        return simTicks;
    }

    public void incrementSimTicks() {
        simTicks++;
    }

    public void setLastSimUpdate(long time) {
        this.lastSimUpdate = time;
    }

    /** Drops the simulated motion so the next tick starts from the client's own state. */
    public void resetSimulationState() {
        // predicted is only marked uninitialised, not cleared; the rewind, delta and hypothesis
        // histories stay, unlike in reinitializeMovementContext.
        simVelX = 0.0;
        simVelY = 0.0;
        simVelZ = 0.0;
        simTicks = 0;
        blockPredictedOffsets = false;
        predicted.initialized = false;
        uncertainty.clearTickTransient();
        resetConsecutiveDeviations();
    }

    /** Forgets the prediction context (long gap or corrupt delta); callers recapture the state. */
    public void reinitializeMovementContext() {
        // Clears the rewind, delta and hypothesis histories and the tick context, but keeps the
        // simulated velocity and the predicted state that resetSimulationState clears.
        rewindHistory.clear();
        clientDeltaHistory.clear();
        hypotheses.reset();
        uncertainty.clearTickTransient();
        blockPredictedOffsets = false;
        lastTickContext = null;
        resetConsecutiveDeviations();
    }

    /** Feeds a simulation deviation into the EWMA, the consecutive counter and the hit window. */
    public void recordSimDeviation(double deviation) {
        // NaN and infinite deviations are dropped entirely so they cannot poison the EWMA. The
        // EWMA moves 10% per sample: from 0, a deviation of 0.5 gives 0.05. Any sample at or below
        // 0.03 resets the consecutive count.
        if (!Double.isFinite(deviation)) return;
        movementEWMA = movementEWMA * 0.9 + deviation * 0.1;
        boolean hit = deviation > DEVIATION_HIT;
        if (hit) {
            consecutiveDeviations++;
        } else {
            consecutiveDeviations = 0;
        }
        deviationHits.addLast(hit);
        while (deviationHits.size() > 64) deviationHits.pollFirst();
    }

    public int getConsecutiveDeviations() {
        return consecutiveDeviations;
    }

    public void resetConsecutiveDeviations() {
        consecutiveDeviations = 0;
    }

    /** Deviation hits among the newest {@code samples} recorded deviations. */
    public int getDeviationHitsInWindow(int samples) {
        // Walks newest first and stops after samples entries. With fewer recorded, all are
        // counted, and samples <= 0 gives 0.
        int n = 0;
        int seen = 0;
        Iterator<Boolean> it = deviationHits.descendingIterator();
        while (it.hasNext() && seen < samples) {
            if (it.next()) n++;
            seen++;
        }
        return n;
    }

    public double getMovementEWMA() {
        return movementEWMA;
    }

    public void resetMovementEWMA() {
        // Also clears the horizontal EWMA fed by setLastTickContext; predAccuracyEwma is left as
        // it is.
        movementEWMA = 0.0;
        horizontalDeviationEwma = 0.0;
    }

    public double getHorizontalDeviationEwma() {
        return horizontalDeviationEwma;
    }

    public double getPredAccuracyEwma() {
        return predAccuracyEwma;
    }

    public void setPredAccuracyEwma(double value) {
        this.predAccuracyEwma = value;
    }

    public boolean blockPredictedOffsets() {
        return blockPredictedOffsets;
    }

    public void setBlockPredictedOffsets(boolean block) {
        this.blockPredictedOffsets = block;
    }

    public TrafficContext lastTickContext() {
        return lastTickContext;
    }

    /** Stores this tick's context; its horizontal offset feeds {@link #getHorizontalDeviationEwma()}. */
    public void setLastTickContext(TrafficContext context) {
        // A null context still stamps the time, so millisSinceLastTickContext counts from that
        // call while hasRecentTickContext reports false.
        this.lastTickContext = context;
        this.lastTickContextTime = System.currentTimeMillis();
        if (context != null) {
            // Enters the EWMA at 10% per call, and non-finite lengths are skipped. Offsets 0.03
            // and 0.04 give 0.05, moving the EWMA from 0 to 0.005.
            double h = Math.hypot(context.offsetX(), context.offsetZ());
            if (Double.isFinite(h)) horizontalDeviationEwma = horizontalDeviationEwma * 0.9 + h * 0.1;
        }
    }

    public boolean hasRecentTickContext(long maxAgeMs) {
        return lastTickContext != null && System.currentTimeMillis() - lastTickContextTime <= maxAgeMs;
    }

    public long millisSinceLastTickContext() {
        // Long.MAX_VALUE before the first context, so any "older than" test passes.
        return lastTickContextTime == 0L ? Long.MAX_VALUE : System.currentTimeMillis() - lastTickContextTime;
    }

    public PlayerInput lastTickInput() {
        return lastTickInput;
    }

    public void setLastTickInput(PlayerInput input) {
        this.lastTickInput = input;
    }

    public MoveFrame lastMoveFrame() {
        return lastMoveFrame;
    }

    public void setLastMoveFrame(MoveFrame frame) {
        this.lastMoveFrame = frame;
    }

    public void setLastMovementPredResult(PredictionOutcome.Metrics2 result) {
        this.lastMovementPredResult = result;
    }

    public void setPacketPredictionExemption(MovementContext4 exemption) {
        this.packetPredictionExemption = exemption;
    }

    /** The exemption snapshot taken at packet time, handed out once. */
    public MovementContext4 consumePacketPredictionExemption() {
        MovementContext4 e = packetPredictionExemption;
        packetPredictionExemption = null;
        return e;
    }

    /** Samples {horizontal, vertical} offsets seen {@code jumpTick} ticks into a jump. */
    public void recordTickOffsetSample(int jumpTick, double horizontal, double vertical) {
        // One deque per jump tick, created atomically; the oldest pair drops beyond 20.
        Deque<double[]> d = tickOffsetSamples.computeIfAbsent(jumpTick, k -> new ConcurrentLinkedDeque<>());
        d.addLast(new double[]{horizontal, vertical});
        while (d.size() > 20) d.pollFirst();
    }

    public Deque<double[]> getTickOffsetSamples(int jumpTick) {
        // Reading an unseen jump tick creates and stores an empty deque, so reads also grow the
        // map; the deque returned is live.
        return tickOffsetSamples.computeIfAbsent(jumpTick, k -> new ConcurrentLinkedDeque<>());
    }

    // ── H. Declared client input and sneak/sprint ────────────────────────────

    private volatile boolean declaredForward;
    private volatile boolean declaredBackward;
    private volatile boolean declaredLeft;
    private volatile boolean declaredRight;
    private volatile boolean declaredSneak;
    private volatile boolean declaredSprint;
    private volatile boolean hasDeclaredInput;
    private volatile int invalidSprintTicks;
    private volatile long lastShiftTime;
    private volatile long lastSneakSprintAlertTime;
    private volatile boolean sneakingLastTick;
    /**
     * Newest toggle first, at most 20.
     */
    private final Deque<Long> sprintToggleTimes = new ConcurrentLinkedDeque<>();
    /**
     * Index 0 oldest, 2 newest; guarded by this object's monitor through the synchronized methods
     * below.
     */
    private final double[] yawMotionHistory = new double[3];
    private final int[] keystateHistory = new int[3];

    /** Keys the client declared (PLAYER_INPUT): forward, backward, left, right, sneak, sprint. */
    public void applyDeclaredInput(boolean forward, boolean backward, boolean left, boolean right, boolean sneak, boolean sprint) {
        long now = System.currentTimeMillis();
        // A sprint change is logged only after the first declaration, so the initial state is not
        // counted as a toggle. lastShiftTime is stamped when sneak is pressed, not when it is
        // released.
        if (hasDeclaredInput && sprint != declaredSprint) {
            sprintToggleTimes.addFirst(now);
            while (sprintToggleTimes.size() > 20) sprintToggleTimes.pollLast();
        }
        if (sneak && !declaredSneak) lastShiftTime = now;
        declaredForward = forward;
        declaredBackward = backward;
        declaredLeft = left;
        declaredRight = right;
        declaredSneak = sneak;
        declaredSprint = sprint;
        hasDeclaredInput = true;
    }

    public boolean hasDeclaredInput() {
        return hasDeclaredInput;
    }

    public boolean hasActiveDirectionalInput() {
        return hasDeclaredInput && (declaredForward || declaredBackward || declaredLeft || declaredRight);
    }

    public boolean isLastDeclaredForward() {
        return declaredForward;
    }

    public boolean isLastDeclaredBackward() {
        return declaredBackward;
    }

    public boolean isLastDeclaredLeft() {
        return declaredLeft;
    }

    public boolean isLastDeclaredRight() {
        return declaredRight;
    }

    public boolean isLastDeclaredSneak() {
        return declaredSneak;
    }

    public boolean isLastDeclaredSprint() {
        return declaredSprint;
    }

    /** Sprint toggle times, newest first. */
    public List<Long> getSprintToggleTimes() {
        return new ArrayList<>(sprintToggleTimes);
    }

    public int getInvalidSprintTicks() {
        return invalidSprintTicks;
    }

    public void setInvalidSprintTicks(int ticks) {
        this.invalidSprintTicks = ticks;
    }

    public long getLastShiftTime() {
        return lastShiftTime;
    }

    public void setLastShiftTime(long time) {
        this.lastShiftTime = time;
    }

    public long getLastSneakSprintAlertTime() {
        return lastSneakSprintAlertTime;
    }

    public void setLastSneakSprintAlertTime(long time) {
        this.lastSneakSprintAlertTime = time;
    }

    public boolean wasSneakingLastTick() {
        return sneakingLastTick;
    }

    public void setSneakingLastTick(boolean sneaking) {
        this.sneakingLastTick = sneaking;
    }

    /**
     * Shifts the last three yaw motions and key states (index 0 oldest, 2 newest); the key state
     * packs forward/backward/left/right as bits.
     */
    public synchronized void updateKeystateSnapHistory(float yawMotion, boolean forward, boolean backward, boolean left, boolean right) {
        yawMotionHistory[0] = yawMotionHistory[1];
        yawMotionHistory[1] = yawMotionHistory[2];
        // Stored as a magnitude, so the direction of turning is lost.
        yawMotionHistory[2] = Math.abs(yawMotion);
        keystateHistory[0] = keystateHistory[1];
        keystateHistory[1] = keystateHistory[2];
        // Bits: forward 1, backward 2, left 4, right 8; forward plus left packs to 5. The
        // synchronized getters return clones, so a reader never sees a half-shifted window.
        keystateHistory[2] = (forward ? 1 : 0) | (backward ? 2 : 0) | (left ? 4 : 0) | (right ? 8 : 0);
    }

    public synchronized double[] getYawMotionHistory() {
        return yawMotionHistory.clone();
    }

    public synchronized int[] getKeystateHistory() {
        return keystateHistory.clone();
    }

    // ── I. Raw movement packets ──────────────────────────────────────────────

    private volatile int duplicatePosCount;
    private volatile int identicalFlyingStreak;
    private volatile boolean lastFlyingOnGround;
    private volatile boolean lastFlyingHasPosition;
    private volatile boolean lastFlyingHasRotation;
    private volatile double lastFlyingX;
    private volatile double lastFlyingY;
    private volatile double lastFlyingZ;
    private volatile float lastFlyingYaw;
    private volatile float lastFlyingPitch;
    private volatile long lastMovePacketTime;
    private volatile long movePackets;
    private volatile Location lastPacketLocation;
    private volatile Vector lastPacketMotion;
    private volatile long lastPositionPacketTime;
    private volatile Location lastRawMovementPacketLocation;
    private volatile boolean packetHorizontalCollision;
    private volatile boolean lastJesusGroundPacket;
    private volatile long lastJesusGroundPacketTime;

    /**
     * A movement (flying) packet arrived: one client tick. Advances the per-player clock and samples
     * the packet interval into the jitter history.
     */
    public void noteFlyingPacket(long now) {
        long prev = lastFlyingNoteTime;
        lastFlyingNoteTime = now;
        // The first packet only stamps the time. Negative gaps and gaps of 1 s or more stay out of
        // the jitter history, but the clock still advances once per call.
        if (prev > 0L) {
            long interval = now - prev;
            if (interval >= 0L && interval < 1_000L) {
                // Plain ArrayDeque guarded by its own lock. Jitter is the distance from 50 ms:
                // intervals of 45 and 58 ms give 5 and 8.
                synchronized (jitterHistory) {
                    jitterHistory.addLast((double) Math.abs(interval - 50L));
                    while (jitterHistory.size() > MAX_SAMPLES) jitterHistory.pollFirst();
                }
            }
        }
        advanceTick();
    }

    /** A position packet: feeds the packet movement snapshots, combat history and timeline. */
    public void recordPositionPacket(double x, double y, double z, float yaw, float pitch, boolean horizontalCollision, long now) {
        // The transaction comes from the clock when it is available, else from the last confirmed
        // id.
        World world = player != null ? player.getWorld() : null;
        Location to = new Location(world, x, y, z, yaw, pitch);
        Location from = lastRawMovementPacketLocation;
        // Worlds are compared by reference. After a world change, from is null: lastPacketMotion
        // keeps its old value, and recordMove receives a null start.
        if (from != null && from.getWorld() != world) from = null;
        if (from != null) {
            lastPacketMotion = new Vector(x - from.getX(), y - from.getY(), z - from.getZ());
        }
        boolean sneaking = player != null && player.isSneaking();
        boolean swimming = player != null && player.isSwimming();
        MessageKind clock = clock();
        int transaction = clock != null ? clock.lastConfirmed() : lastTransactionId;
        movementHistory.recordMove(from, to, now, sneaking, swimming, transaction, getPing(), horizontalCollision);
        lastRawMovementPacketLocation = to;
        packetHorizontalCollision = horizontalCollision;
        lastPositionPacketTime = now;
    }

    /**
     * The packet snapshot whose destination is {@code to}; it and every older snapshot are removed.
     * Null when no queued packet move ends there.
     */
    public MoveSnapshot pollPacketMovementSnapshot(Location to) {
        if (to == null) return null;
        MoveSnapshot match = null;
        // Scans the whole queue and keeps the last snapshot whose destination lies within 0.001
        // blocks (squared 1.0E-6) in the same world, so with duplicates the latest match wins.
        for (MoveSnapshot s : movementHistory.movementSnapshots()) {
            Location t = s.to();
            if (t != null && t.getWorld() == to.getWorld()) {
                double dx = t.getX() - to.getX();
                double dy = t.getY() - to.getY();
                double dz = t.getZ() - to.getZ();
                if (dx * dx + dy * dy + dz * dz < 1.0E-6) match = s;
            }
        }
        if (match == null) return null;
        MoveSnapshot s;
        // Polls from the head up to and including the match, so older snapshots that were never
        // claimed are discarded with it.
        while ((s = movementHistory.movementSnapshots().poll()) != null) {
            if (s == match) break;
        }
        return match;
    }

    public void clearPacketMovementSnapshots() {
        movementHistory.clearMovementSnapshots();
    }

    public Location getLastRawMovementPacketLocation() {
        return lastRawMovementPacketLocation;
    }

    public boolean hasPacketHorizontalCollision() {
        return packetHorizontalCollision;
    }

    public long getLastPositionPacketTime() {
        return lastPositionPacketTime;
    }

    public Vector getLastPacketMotion() {
        return lastPacketMotion;
    }

    public int getDuplicatePosCount() {
        return duplicatePosCount;
    }

    public void setDuplicatePosCount(int count) {
        this.duplicatePosCount = count;
    }

    public int getIdenticalFlyingStreak() {
        return identicalFlyingStreak;
    }

    public void incrementIdenticalFlyingStreak() {
        identicalFlyingStreak++;
    }

    public void resetIdenticalFlyingStreak() {
        identicalFlyingStreak = 0;
    }

    public boolean getLastFlyingOnGround() {
        return lastFlyingOnGround;
    }

    public void setLastFlyingOnGround(boolean onGround) {
        this.lastFlyingOnGround = onGround;
    }

    public void setLastFlyingHasPosition(boolean hasPosition) {
        this.lastFlyingHasPosition = hasPosition;
    }

    public void setLastFlyingHasRotation(boolean hasRotation) {
        this.lastFlyingHasRotation = hasRotation;
    }

    public double getLastFlyingX() {
        return lastFlyingX;
    }

    public void setLastFlyingX(double x) {
        this.lastFlyingX = x;
    }

    public double getLastFlyingY() {
        return lastFlyingY;
    }

    public void setLastFlyingY(double y) {
        this.lastFlyingY = y;
    }

    public double getLastFlyingZ() {
        return lastFlyingZ;
    }

    public void setLastFlyingZ(double z) {
        this.lastFlyingZ = z;
    }

    public float getLastFlyingYaw() {
        return lastFlyingYaw;
    }

    public void setLastFlyingYaw(float yaw) {
        this.lastFlyingYaw = yaw;
    }

    public float getLastFlyingPitch() {
        return lastFlyingPitch;
    }

    public void setLastFlyingPitch(float pitch) {
        this.lastFlyingPitch = pitch;
    }

    public long getLastMovePacketTime() {
        return lastMovePacketTime;
    }

    public void setLastMovePacketTime(long time) {
        this.lastMovePacketTime = time;
    }

    public long getMovePackets() {
        return movePackets;
    }

    public void setMovePackets(long count) {
        this.movePackets = count;
    }

    public Location getLastPacketLocation() {
        return lastPacketLocation;
    }

    public void setLastPacketLocation(Location location) {
        this.lastPacketLocation = location;
    }

    /** Ground flag of the latest movement packet (liquid-walk tracking). */
    public void recordJesusGroundPacket(boolean onGround, long now) {
        this.lastJesusGroundPacket = onGround;
        this.lastJesusGroundPacketTime = now;
    }

    // ── J. Velocity, knockback, explosions, wind charge, riptide, fireworks ──

    private volatile int velocityExemptTicks;
    private volatile boolean velocityExemptionRearming;
    private volatile long lastVelocityExemptionGrant;
    /**
     * Tick fields start at NEVER_TICK, so the "ticks since" getters read huge before any velocity.
     */
    private volatile int lastVelocityTick = NEVER_TICK;
    private volatile int serverVelocityTick = NEVER_TICK;
    private volatile int velocityReceivedTick = NEVER_TICK;
    private volatile int velocityTicks;
    private volatile boolean waitingForVelocity;
    private volatile Vector expectedVelocity;
    private volatile Vector lastServerVelocity;
    private volatile long lastServerVelocityTime;
    private volatile long lastVelocityTime;
    private volatile long lastExplosionTime;
    private volatile long lastExplosionVelocityTime;
    private volatile long lastFireworkBoost;
    private volatile long lastRealFireworkBoost;
    private volatile long lastLiquidKnockbackTime;
    private volatile long lastLungeTime;
    private volatile int lastRiptideLaunchTick = NEVER_TICK;
    private volatile long lastRiptideTime;
    private volatile int lastSlimeBounceTick = NEVER_TICK;
    private volatile int lastWindChargeTick = NEVER_TICK;
    private volatile int velocityConsecutiveViolations;
    /**
     * Plain ArrayDeque, guarded by synchronizing on itself; velocityEWMA is updated under the same
     * lock.
     */
    private final Deque<Double> velocityRatios = new ArrayDeque<>();
    private volatile double velocityEWMA;

    public KnockbackTracker velocityImpulse() {
        return velocityImpulse;
    }

    /** Velocity entries awaiting or past their transaction confirmation. */
    public Deque<VelocityTransaction> getVelocityQueue() {
        return velocityTracker.queue();
    }

    /** A server velocity packet bracketed by transactions {@code startTid}..{@code endTid}. */
    public void addVelocityEntry(Vector velocity, int startTid, int endTid, boolean explosion) {
        if (velocity == null) return;
        // Stamps only the velocity tick, not lastVelocityTime; addVelocity and setLastVelocityTime
        // set both.
        velocityTracker.add(velocity, startTid, endTid, explosion);
        lastVelocityTick = tickCount;
    }

    /** Velocity applied without packet tracking: confirmed at once. */
    public void addVelocity(Vector velocity) {
        if (velocity == null) return;
        // Transaction id -1 is added and then confirmed at once, so the entry counts as already
        // acknowledged.
        velocityTracker.add(velocity, -1, false);
        velocityTracker.confirm(-1);
        lastVelocityTick = tickCount;
        lastVelocityTime = System.currentTimeMillis();
    }

    public void addExplosionVelocity(Vector impulse, int explosionId) {
        if (impulse == null) return;
        // Tagged as an explosion under explosionId; markExplosionVelocity then stamps both
        // explosion times and the velocity tick.
        velocityTracker.add(impulse, explosionId, true);
        markExplosionVelocity();
    }

    public void markExplosionVelocity() {
        long now = System.currentTimeMillis();
        lastExplosionTime = now;
        lastExplosionVelocityTime = now;
        lastVelocityTick = tickCount;
    }

    public boolean hasExplosionVelocity() {
        return velocityTracker.hasExplosion();
    }

    /** An explosion push within the last 3 seconds or still tracked. */
    public boolean hasRecentExplosionVelocity() {
        // Either the 3 s window or a still-tracked explosion entry keeps this true.
        return System.currentTimeMillis() - lastExplosionVelocityTime < 3_000L || velocityTracker.hasExplosion();
    }

    /** Friction step for tracked velocity entries (per movement tick). */
    public void tickVelocityEntries(double horizontalFriction, double verticalFriction) {
        // One friction step, then cleanup with the current time drops entries older than 3 s.
        velocityTracker.tick(horizontalFriction, verticalFriction);
        velocityTracker.cleanup(System.currentTimeMillis(), 3_000L);
    }

    /** Drops velocity entries too weak to affect movement (e.g. after damage replaced them). */
    public void clearWeakMovementVelocities() {
        // Removes entries with no current vector, or with horizontal length and vertical magnitude
        // both under 0.1. Current (0.05, 0.09, 0.05) has horizontal length 0.071 and is removed;
        // (0.05, 0.2, 0.05) stays.
        velocityTracker.queue().removeIf(v -> v.current == null
                || (Math.hypot(v.current.getX(), v.current.getZ()) < 0.1 && Math.abs(v.current.getY()) < 0.1));
    }

    public void clearPendingVelocity() {
        waitingForVelocity = false;
        expectedVelocity = null;
        velocityTicks = 0;
    }

    /** Velocity that cannot change movement: no horizontal push and only the resting gravity pull. */
    public boolean shouldIgnoreMovementVelocity(Vector velocity) {
        if (velocity == null) return true;
        double h = Math.hypot(velocity.getX(), velocity.getZ());
        double y = velocity.getY();
        // Horizontal length under 0.01, with y either near 0 or within 0.005 of -0.0784. That
        // value is what PhysicsMode.endOfTickVertical yields from vY 0 with gravity 0.08 and drag
        // 0.98.
        return h < 0.01 && (Math.abs(y) < 0.01 || Math.abs(y + 0.0784) < 0.005);
    }

    public void recordServerVelocity(Vector velocity) {
        if (velocity == null) return;
        // Stores a clone and stamps both the server-velocity tick and the general velocity tick,
        // so both "ticks since" getters restart.
        lastServerVelocity = velocity.clone();
        lastServerVelocityTime = System.currentTimeMillis();
        serverVelocityTick = tickCount;
        lastVelocityTick = tickCount;
    }

    public Vector getLastServerVelocity() {
        return lastServerVelocity;
    }

    public long getLastServerVelocityTime() {
        return lastServerVelocityTime;
    }

    public int getTicksSinceServerVelocity() {
        // Counts only velocities recorded through recordServerVelocity.
        return tickCount - serverVelocityTick;
    }

    /** Ticks since the latest velocity of any kind (server velocity, knockback, explosion). */
    public int getTicksSinceVelocity() {
        // Uses the later of the general tick and the received tick; both start at NEVER_TICK, so
        // before any velocity this is about a million.
        return tickCount - Math.max(lastVelocityTick, velocityReceivedTick);
    }

    public void setVelocityExemption(int ticks) {
        this.velocityExemptTicks = Math.max(0, ticks);
    }

    public boolean isVelocityExempt() {
        return velocityExemptTicks > 0;
    }

    /** A new exemption grant arriving while the previous one is still running marks it as re-arming. */
    public void recordVelocityExemptionGrant(long time) {
        // A grant within 1 s of the previous one, but not at the same instant, marks re-arming.
        // Grants at 1 000 and 1 400 ms mark it; 1 000 and 2 100 ms do not. advanceTick clears the
        // flag when the exemption runs out, and clearMovementExemptions clears it directly.
        if (lastVelocityExemptionGrant > 0L && time - lastVelocityExemptionGrant < 1_000L && time != lastVelocityExemptionGrant) {
            velocityExemptionRearming = true;
        }
        lastVelocityExemptionGrant = time;
    }

    public boolean isVelocityExemptionRearming() {
        // Reports re-arming only while the exemption is still running.
        return velocityExemptionRearming && velocityExemptTicks > 0;
    }

    /** Reach is exempt for the first 10 ticks of a velocity exemption. */
    public boolean isReachVelocityExempt() {
        // Both must hold: an active exemption, and a velocity at most 9 ticks old.
        return isVelocityExempt() && getTicksSinceVelocity() < 10;
    }

    public boolean isWindChargeExempt() {
        // The stored tick is compared with tickCount, so setters must pass a tick from
        // getTickCount().
        return tickCount - lastWindChargeTick < 40;
    }

    public int getVelocityReceivedTick() {
        return velocityReceivedTick;
    }

    public void setVelocityReceivedTick(int tick) {
        this.velocityReceivedTick = tick;
    }

    public int getVelocityTicks() {
        return velocityTicks;
    }

    public void setVelocityTicks(int ticks) {
        this.velocityTicks = ticks;
    }

    public void incrementVelocityTicks() {
        velocityTicks++;
    }

    public boolean isWaitingForVelocity() {
        return waitingForVelocity;
    }

    public void setWaitingForVelocity(boolean waiting) {
        this.waitingForVelocity = waiting;
    }

    public Vector getExpectedVelocity() {
        return expectedVelocity;
    }

    public void setExpectedVelocity(Vector velocity) {
        this.expectedVelocity = velocity;
    }

    public long getLastVelocityTime() {
        return lastVelocityTime;
    }

    public void setLastVelocityTime(long time) {
        this.lastVelocityTime = time;
        // Also stamps the velocity tick with the current clock, whatever time is passed.
        this.lastVelocityTick = tickCount;
    }

    /** Taken/expected horizontal ratio of a velocity; feeds the velocity statistics (20 samples). */
    public void recordVelocityResult(double ratio, int ticksSinceVelocity) {
        if (!Double.isFinite(ratio)) return;
        synchronized (velocityRatios) {
            // The first sample seeds the EWMA directly; later ones move it 20%, so from 1.0 a
            // ratio of 0.5 gives 0.9.
            velocityEWMA = velocityRatios.isEmpty() ? ratio : velocityEWMA * 0.8 + ratio * 0.2;
            velocityRatios.addLast(ratio);
            while (velocityRatios.size() > 20) velocityRatios.pollFirst();
        }
    }

    public double getVelocityEWMA() {
        return velocityEWMA;
    }

    public double getVelocityAverage() {
        synchronized (velocityRatios) {
            return mean(velocityRatios);
        }
    }

    public double getVelocityVariance() {
        synchronized (velocityRatios) {
            // Population variance, dividing by the sample count; fewer than 2 samples read 0.
            return variance(velocityRatios);
        }
    }

    public int getVelocitySampleCount() {
        synchronized (velocityRatios) {
            return velocityRatios.size();
        }
    }

    public void recordVelocityViolation() {
        velocityConsecutiveViolations++;
    }

    public void decayVelocityViolations() {
        if (velocityConsecutiveViolations > 0) velocityConsecutiveViolations--;
    }

    public int getVelocityConsecutiveViolations() {
        return velocityConsecutiveViolations;
    }

    public long getLastExplosionTime() {
        return lastExplosionTime;
    }

    public void setLastExplosionTime(long time) {
        this.lastExplosionTime = time;
    }

    public long getLastFireworkBoost() {
        return lastFireworkBoost;
    }

    public void setLastFireworkBoost(long time) {
        this.lastFireworkBoost = time;
    }

    public long getLastRealFireworkBoost() {
        return lastRealFireworkBoost;
    }

    public void setLastRealFireworkBoost(long time) {
        this.lastRealFireworkBoost = time;
    }

    public long getLastLiquidKnockbackTime() {
        return lastLiquidKnockbackTime;
    }

    public void setLastLiquidKnockbackTime(long time) {
        this.lastLiquidKnockbackTime = time;
    }

    public long getLastLungeTime() {
        return lastLungeTime;
    }

    public int getLastRiptideLaunchTick() {
        return lastRiptideLaunchTick;
    }

    public void setLastRiptideLaunchTick(int tick) {
        this.lastRiptideLaunchTick = tick;
    }

    public long getLastRiptideTime() {
        return lastRiptideTime;
    }

    public void setLastRiptideTime(long time) {
        this.lastRiptideTime = time;
    }

    public int getLastSlimeBounceTick() {
        return lastSlimeBounceTick;
    }

    public int getLastWindChargeTick() {
        return lastWindChargeTick;
    }

    public void setLastWindChargeTick(int tick) {
        this.lastWindChargeTick = tick;
    }

    // ── K. Elytra / gliding ──────────────────────────────────────────────────

    private final Deque<MotionSample> elytraMovements = new ConcurrentLinkedDeque<>();
    private volatile double elytraDistanceThisFlight;
    private volatile double elytraMomentum;
    private volatile int elytraHoverViolations;
    private volatile int elytraSpeedViolations;
    private volatile int consecutiveGlideTicks;
    private volatile int elytraGroundTouchTicks;
    private volatile int elytraTicksWithoutBoost;
    private volatile int elytraBoostCount;
    private volatile int elytraInvalidPitchTicks;
    private volatile long elytraLandingTime;
    private volatile long elytraStartTime;
    private volatile double elytraStartY;
    private volatile int glideTogglesCount;
    private volatile float lastElytraPitch;
    private volatile float lastElytraYaw;
    private volatile double lastElytraSpeed;
    private volatile long lastGlideTime;
    private volatile long lastGlideToggleTime;
    private volatile int lowAltitudeGlideRestarts;
    private volatile long lowAltitudeGlideWindowStart;
    private volatile long verifiedGlideTime;
    private volatile boolean wasElytraEquipped;

    /** One glide sample (newest last, at most 40). */
    public void addElytraMovement(double hSpeed, double yDelta, float pitch, long now) {
        elytraMovements.addLast(new MotionSample(hSpeed, yDelta, pitch, now));
        while (elytraMovements.size() > MAX_SAMPLES) elytraMovements.pollFirst();
    }

    /** The newest {@code n} glide samples, oldest first. */
    public List<MotionSample> getRecentElytraMovements(int n) {
        // Copies first, then takes the tail. An n above the count returns every sample; n <= 0
        // returns none.
        List<MotionSample> all = new ArrayList<>(elytraMovements);
        int from = Math.max(0, all.size() - Math.max(0, n));
        return new ArrayList<>(all.subList(from, all.size()));
    }

    public void clearElytraMovements() {
        elytraMovements.clear();
    }

    public void addElytraDistance(double distance) {
        elytraDistanceThisFlight += distance;
    }

    public double getElytraDistanceThisFlight() {
        return elytraDistanceThisFlight;
    }

    public void setElytraDistanceThisFlight(double distance) {
        this.elytraDistanceThisFlight = distance;
    }

    public void addElytraMomentum(double amount) {
        elytraMomentum += amount;
    }

    /** Momentum bleeds off by 10% per call. */
    public void decayElytraMomentum() {
        elytraMomentum *= 0.9;
        // Magnitudes below 1.0E-4 snap to 0; starting from 1.0, that happens after about 88 calls.
        if (Math.abs(elytraMomentum) < 1.0E-4) elytraMomentum = 0.0;
    }

    public double getElytraMomentum() {
        return elytraMomentum;
    }

    public void setElytraMomentum(double momentum) {
        this.elytraMomentum = momentum;
    }

    public int getElytraHoverViolations() {
        return elytraHoverViolations;
    }

    public void setElytraHoverViolations(int violations) {
        this.elytraHoverViolations = violations;
    }

    public void incrementElytraHoverViolations() {
        elytraHoverViolations++;
    }

    public void decayElytraHover() {
        if (elytraHoverViolations > 0) elytraHoverViolations--;
    }

    public int getElytraSpeedViolations() {
        return elytraSpeedViolations;
    }

    public void setElytraSpeedViolations(int violations) {
        this.elytraSpeedViolations = violations;
    }

    public void incrementElytraSpeedViolations() {
        elytraSpeedViolations++;
    }

    public void decayElytraSpeed() {
        if (elytraSpeedViolations > 0) elytraSpeedViolations--;
    }

    public int getConsecutiveGlideTicks() {
        return consecutiveGlideTicks;
    }

    public void setConsecutiveGlideTicks(int ticks) {
        this.consecutiveGlideTicks = ticks;
    }

    public void incrementConsecutiveGlideTicks() {
        consecutiveGlideTicks++;
    }

    public int getElytraGroundTouchTicks() {
        return elytraGroundTouchTicks;
    }

    public void setElytraGroundTouchTicks(int ticks) {
        this.elytraGroundTouchTicks = ticks;
    }

    public void incrementElytraGroundTouchTicks() {
        elytraGroundTouchTicks++;
    }

    public int getElytraTicksWithoutBoost() {
        return elytraTicksWithoutBoost;
    }

    public void setElytraTicksWithoutBoost(int ticks) {
        this.elytraTicksWithoutBoost = ticks;
    }

    public void incrementElytraTicksWithoutBoost() {
        elytraTicksWithoutBoost++;
    }

    public void setElytraBoostCount(int count) {
        this.elytraBoostCount = count;
    }

    public void resetElytraConsecutiveBoosts() {
        elytraBoostCount = 0;
    }

    public void setElytraInvalidPitchTicks(int ticks) {
        this.elytraInvalidPitchTicks = ticks;
    }

    public long getElytraLandingTime() {
        return elytraLandingTime;
    }

    public void setElytraLandingTime(long time) {
        this.elytraLandingTime = time;
    }

    public long getElytraStartTime() {
        return elytraStartTime;
    }

    public void setElytraStartTime(long time) {
        this.elytraStartTime = time;
    }

    public double getElytraStartY() {
        return elytraStartY;
    }

    public void setElytraStartY(double y) {
        this.elytraStartY = y;
    }

    public int getGlideTogglesCount() {
        return glideTogglesCount;
    }

    public void setGlideTogglesCount(int count) {
        this.glideTogglesCount = count;
    }

    public float getLastElytraPitch() {
        return lastElytraPitch;
    }

    public void setLastElytraPitch(float pitch) {
        this.lastElytraPitch = pitch;
    }

    public float getLastElytraYaw() {
        return lastElytraYaw;
    }

    public void setLastElytraYaw(float yaw) {
        this.lastElytraYaw = yaw;
    }

    public void setLastElytraSpeed(double speed) {
        this.lastElytraSpeed = speed;
    }

    public long getLastGlideTime() {
        return lastGlideTime;
    }

    public void setLastGlideTime(long time) {
        this.lastGlideTime = time;
    }

    public long getLastGlideToggleTime() {
        return lastGlideToggleTime;
    }

    public void setLastGlideToggleTime(long time) {
        this.lastGlideToggleTime = time;
    }

    public int getLowAltitudeGlideRestarts() {
        return lowAltitudeGlideRestarts;
    }

    public void setLowAltitudeGlideRestarts(int restarts) {
        this.lowAltitudeGlideRestarts = restarts;
    }

    public long getLowAltitudeGlideWindowStart() {
        return lowAltitudeGlideWindowStart;
    }

    public void setLowAltitudeGlideWindowStart(long time) {
        this.lowAltitudeGlideWindowStart = time;
    }

    public long getVerifiedGlideTime() {
        return verifiedGlideTime;
    }

    public void setVerifiedGlideTime(long time) {
        this.verifiedGlideTime = time;
    }

    public boolean wasElytraEquipped() {
        return wasElytraEquipped;
    }

    public void setWasElytraEquipped(boolean equipped) {
        this.wasElytraEquipped = equipped;
    }

    // ── L. Vehicles & boats ──────────────────────────────────────────────────

    private volatile int boatExitTick = -1;
    private volatile int lastBoatExitVelocityTick = NEVER_TICK;
    private volatile double[][] cachedBoatBoxes;
    private volatile long cachedBoatBoxesAt;
    private volatile int lastStandingOnBoatTick = NEVER_TICK;
    private volatile long lastVehicleExitTime;
    private volatile Location lastVehicleLocation;
    private volatile Vector lastVehicleMotion;
    private volatile int vehicleTicks;
    private volatile boolean ridingVehicle;

    /** Tick of the latest vehicle exit; -1 before any. */
    public int getBoatExitTick() {
        return boatExitTick;
    }

    public void setLastBoatExitVelocityTick(int tick) {
        this.lastBoatExitVelocityTick = tick;
    }

    public double[][] getCachedBoatBoxes() {
        return cachedBoatBoxes;
    }

    /** Caches nearby boat boxes (null when none) and stamps the time. */
    public void setCachedBoatBoxes(double[][] boxes) {
        this.cachedBoatBoxes = boxes;
        this.cachedBoatBoxesAt = System.currentTimeMillis();
    }

    public long getCachedBoatBoxesAt() {
        return cachedBoatBoxesAt;
    }

    public int getLastStandingOnBoatTick() {
        return lastStandingOnBoatTick;
    }

    public void setLastStandingOnBoatTick(int tick) {
        this.lastStandingOnBoatTick = tick;
    }

    public long getLastVehicleExitTime() {
        return lastVehicleExitTime;
    }

    public void markVehicleExit() {
        // Stamps exit time and tick and clears the riding state in one call; isMovementExempt then
        // exempts the next second through lastVehicleExitTime.
        lastVehicleExitTime = System.currentTimeMillis();
        boatExitTick = tickCount;
        ridingVehicle = false;
        vehicleTicks = 0;
        lastVehicleLocation = null;
    }

    public Location getLastVehicleLocation() {
        return lastVehicleLocation;
    }

    public void setLastVehicleLocation(Location location) {
        this.lastVehicleLocation = location;
    }

    public Vector getLastVehicleMotion() {
        return lastVehicleMotion;
    }

    public void setLastVehicleMotion(Vector motion) {
        this.lastVehicleMotion = motion;
    }

    public int getVehicleTicks() {
        return vehicleTicks;
    }

    public void setVehicleTicks(int ticks) {
        this.vehicleTicks = ticks;
    }

    public boolean isRidingVehicle() {
        return ridingVehicle;
    }

    public void setRidingVehicle(boolean riding) {
        this.ridingVehicle = riding;
    }

    // ── M. Environment: liquids, climbing, effects, ice, no-clip ─────────────

    private volatile Location climbEntryLocation;
    private volatile double climbExcessEwma;
    private volatile int phaseCounter;
    private volatile int consecutiveSurfaceFloatTicks;
    private volatile long lastIceTime;
    private volatile long lastLevitationEffectTime;
    private volatile int lastLiquidTick = NEVER_TICK;
    private volatile Location noClipTrapOrigin;
    private volatile boolean noClipLastToOverlap;
    private volatile int spiderClimbCount;
    private volatile boolean lastKnownSwimming;
    /**
     * Replaced whole by syncTrustedEffects with an unmodifiable map, so readers always see one
     * complete snapshot.
     */
    private volatile Map<PotionEffectType, Integer> trustedPotionEffects = Collections.emptyMap();

    public Location getClimbEntryLocation() {
        return climbEntryLocation;
    }

    public void setClimbEntryLocation(Location location) {
        this.climbEntryLocation = location;
    }

    public void clearClimbEntryLocation() {
        this.climbEntryLocation = null;
    }

    /** Blends a climb excess sample into the EWMA and returns it. */
    public double updateClimbExcessEwma(double excess) {
        // 20% per sample: from 0, an excess of 0.1 gives 0.02.
        climbExcessEwma = climbExcessEwma * 0.8 + excess * 0.2;
        return climbExcessEwma;
    }

    public void resetClimbExcessEwma() {
        climbExcessEwma = 0.0;
    }

    public int getPhaseCounter() {
        return phaseCounter;
    }

    public void incrementPhaseCounter() {
        phaseCounter++;
    }

    public void decrementPhaseCounter() {
        if (phaseCounter > 0) phaseCounter--;
    }

    public int getConsecutiveSurfaceFloatTicks() {
        return consecutiveSurfaceFloatTicks;
    }

    public void incrementConsecutiveSurfaceFloatTicks() {
        consecutiveSurfaceFloatTicks++;
    }

    public void resetConsecutiveSurfaceFloatTicks() {
        consecutiveSurfaceFloatTicks = 0;
    }

    /** Last time the player moved on ice (seen by {@link #updateMotion(Location, Location)}). */
    public long getLastIceTime() {
        return lastIceTime;
    }

    public long getLastLevitationEffectTime() {
        return lastLevitationEffectTime;
    }

    public void markLevitationEffect(long time) {
        this.lastLevitationEffectTime = time;
    }

    public int getLastLiquidTick() {
        return lastLiquidTick;
    }

    public void setLastLiquidTick(int tick) {
        this.lastLiquidTick = tick;
    }

    public Location getNoClipTrapOrigin() {
        return noClipTrapOrigin;
    }

    public void setNoClipTrapOrigin(Location origin) {
        this.noClipTrapOrigin = origin;
    }

    public boolean isNoClipLastToOverlap() {
        return noClipLastToOverlap;
    }

    public void setNoClipLastToOverlap(boolean overlap) {
        this.noClipLastToOverlap = overlap;
    }

    public int getSpiderClimbCount() {
        return spiderClimbCount;
    }

    public void setSpiderClimbCount(int count) {
        this.spiderClimbCount = count;
    }

    public void incrementSpiderClimbCount() {
        spiderClimbCount++;
    }

    public boolean isLastKnownSwimming() {
        return lastKnownSwimming;
    }

    public void setLastKnownSwimming(boolean swimming) {
        this.lastKnownSwimming = swimming;
    }

    /** Effect amplifiers the server vouched for at the last sync. */
    public Map<PotionEffectType, Integer> getTrustedPotionEffects() {
        return trustedPotionEffects;
    }

    public void syncTrustedEffects(Collection<PotionEffect> effects) {
        // Builds a fresh map. A type listed twice keeps the higher amplifier, and a null
        // collection yields an empty map.
        Map<PotionEffectType, Integer> m = new HashMap<>();
        if (effects != null) {
            for (PotionEffect e : effects) {
                if (e != null && e.getType() != null) m.merge(e.getType(), e.getAmplifier(), Math::max);
            }
        }
        trustedPotionEffects = Collections.unmodifiableMap(m);
    }

    // ── N. Combat: attacks, targets, reach, entity tracking, damage ──────────

    private volatile long lastAttackTime;
    private volatile Location lastAttackLocation;
    private volatile Location lastAttackerLocation;
    private volatile long tpAuraAnchorTime;
    /**
     * NaN until the first position, which makes advanceTpAuraStep return 0 on its first call.
     */
    private volatile double tpAuraLastX = Double.NaN;
    private volatile double tpAuraLastY = Double.NaN;
    private volatile double tpAuraLastZ = Double.NaN;
    /**
     * Oldest first, at most 100, trimmed in recordAttackPacket.
     */
    private final Deque<Long> attackTimes = new ConcurrentLinkedDeque<>();
    private final Deque<Double> attackAngles = new ConcurrentLinkedDeque<>();
    private final Deque<Double> reachDistances = new ConcurrentLinkedDeque<>();
    private volatile int totalCombatHits;
    private volatile int criticalCombatHits;
    private volatile long lastDamageTime;
    private volatile long lastEnvironmentalDamageTime;
    private volatile double lastDamage;
    private volatile int lastTargetId;
    private volatile long lastUseEntityTime;
    private volatile int pendingAttackTick = NEVER_TICK;
    private volatile ReachEvaluator.ReachResult lastReachVerdict;
    private volatile CompensatedEntities.EntitySample lastCompensatedTargetSample;
    private volatile boolean packetReachJudged;
    private volatile boolean packetReachRollback;
    private volatile boolean packetHitboxJudged;
    private final Deque<double[]> critSamples = new ConcurrentLinkedDeque<>();

    public long getLastAttackTime() {
        return lastAttackTime;
    }

    public void setLastAttackPacketTime(long time) {
        this.lastAttackTime = time;
    }

    /**
     * An attack packet at {@code now}: becomes the tp-aura anchor and the attack location; returns the
     * number of attacks within the last {@code windowMs}.
     */
    public int recordAttackPacket(long now, long windowMs) {
        lastAttackTime = now;
        tpAuraAnchorTime = now;
        // Each attack clears the packet reach and hitbox judgements, so they apply to the new
        // attack.
        packetReachJudged = false;
        packetHitboxJudged = false;
        if (player != null) lastAttackLocation = player.getLocation();
        attackTimes.addLast(now);
        while (attackTimes.size() > 100) attackTimes.pollFirst();
        int n = 0;
        // The count includes this attack and skips times after now. Attacks at 0, 400 and 900 with
        // window 500 at now 900 count 2.
        for (long t : attackTimes) {
            if (now - t <= windowMs && t <= now) n++;
        }
        return n;
    }

    /** Intervals between the recorded attack packets (oldest first, at most 99). */
    public List<Long> getAttackDeltas() {
        List<Long> out = new ArrayList<>();
        long prev = -1L;
        for (long t : attackTimes) {
            if (prev >= 0L) out.add(t - prev);
            prev = t;
        }
        return out;
    }

    /** The newest 20 attack intervals. */
    public List<Long> getRecentAttackIntervals() {
        List<Long> all = getAttackDeltas();
        return all.size() <= 20 ? all : new ArrayList<>(all.subList(all.size() - 20, all.size()));
    }

    public Location getLastAttackLocation() {
        return lastAttackLocation;
    }

    /** Location of the last entity that hit this player; null until one is known. */
    public Location getLastAttackerLocation() {
        return lastAttackerLocation;
    }

    public long getTpAuraAnchorTime() {
        return tpAuraAnchorTime;
    }

    /** Distance of this position packet from the previous one. */
    public double advanceTpAuraStep(double x, double y, double z) {
        // The new point is always stored before returning, so the next call measures from here.
        // (0,64,0) then (3,64,4) returns 5.
        double px = tpAuraLastX;
        double py = tpAuraLastY;
        double pz = tpAuraLastZ;
        tpAuraLastX = x;
        tpAuraLastY = y;
        tpAuraLastZ = z;
        if (Double.isNaN(px)) return 0.0;
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The player attacked from {@code current} after jumping more than 3 blocks away from the attack location. */
    public boolean isTpAuraSuspicious(Location current) {
        Location attack = lastAttackLocation;
        // Worlds are compared by reference. The attack location is the player's server location at
        // the last attack packet; 3 blocks in x and 1 in z give about 3.16, which is over 3.
        if (current == null || attack == null || attack.getWorld() != current.getWorld()) return false;
        return attack.distance(current) > 3.0;
    }

    public void addAttackAngle(double angle) {
        attackAngles.addLast(angle);
        while (attackAngles.size() > 20) attackAngles.pollFirst();
    }

    public List<Double> getRecentAttackAngles() {
        return new ArrayList<>(attackAngles);
    }

    public void addReachDistance(double distance) {
        reachDistances.addLast(distance);
        while (reachDistances.size() > 20) reachDistances.pollFirst();
    }

    public void recordCombatHit(boolean critical) {
        totalCombatHits++;
        if (critical) criticalCombatHits++;
        // Also overwrites lastAttackTime, so it holds whichever of attack packet or hit was
        // recorded last.
        lastAttackTime = System.currentTimeMillis();
        hitTracker.recordHit();
    }

    public int getTotalCombatHits() {
        return totalCombatHits;
    }

    public double getCriticalRateCombat() {
        // 3 critical hits out of 12 give 0.25.
        return totalCombatHits == 0 ? 0.0 : criticalCombatHits / (double) totalCombatHits;
    }

    public long getLastHitTime() {
        return hitTracker.getLastHitTime();
    }

    /** Damage taken; a hit that empties the player's health starts the death window. */
    public void recordDamage(double damage) {
        long now = System.currentTimeMillis();
        lastDamage = damage;
        lastDamageTime = now;
        // Health is read at call time and this damage subtracted: 4 health and 5 damage set
        // deathTime and open the 3 s window of isInDeathWindow.
        if (player != null && player.getHealth() - damage <= 0.0) deathTime = now;
    }

    public void recordEnvironmentalDamage() {
        lastEnvironmentalDamageTime = System.currentTimeMillis();
    }

    public long getLastEnvironmentalDamageTime() {
        return lastEnvironmentalDamageTime;
    }

    public long getLastDamageTime() {
        return lastDamageTime;
    }

    public void setLastDamageTime(long time) {
        this.lastDamageTime = time;
    }

    public boolean wasRecentlyDamaged() {
        // lastDamageTime starts at 0, so this is false until the first damage.
        return System.currentTimeMillis() - lastDamageTime < 1_500L;
    }

    public int getLastTargetId() {
        return lastTargetId;
    }

    public void setLastTargetId(int id) {
        this.lastTargetId = id;
    }

    public long getLastUseEntityTime() {
        return lastUseEntityTime;
    }

    public void setLastUseEntityTime(long time) {
        this.lastUseEntityTime = time;
    }

    public void setPendingAttackTick(int tick) {
        this.pendingAttackTick = tick;
    }

    public ReachEvaluator.ReachResult lastReachVerdict() {
        return lastReachVerdict;
    }

    public void setLastReachVerdict(ReachEvaluator.ReachResult verdict) {
        this.lastReachVerdict = verdict;
    }

    public CompensatedEntities compensatedEntities() {
        return compensatedEntities;
    }

    public void setLastCompensatedTargetSample(CompensatedEntities.EntitySample sample) {
        this.lastCompensatedTargetSample = sample;
    }

    public void markPacketReachJudged(boolean rollback) {
        packetReachJudged = true;
        packetReachRollback = rollback;
    }

    public void markPacketHitboxJudged() {
        packetHitboxJudged = true;
    }

    public CombatTrackingEngine getCombatTrackingEngine() {
        return combatTrackingEngine;
    }

    public void updateEntityPosition(int entityId, double x, double y, double z) {
        combatTrackingEngine.update(entityId, x, y, z);
    }

    public void updateEntityPosition(int entityId, double x, double y, double z, float yaw, float pitch) {
        combatTrackingEngine.update(entityId, x, y, z, yaw, pitch);
    }

    public void addEntityPosition(int entityId, TrackedPosition position) {
        combatTrackingEngine.addHistory(entityId, position);
    }

    public TrackedPosition getEntityPosition(int entityId) {
        return combatTrackingEngine.latest(entityId);
    }

    /** Combat samples of the packet movement history, newest first. */
    public List<CombatSample> getPacketCombatHistory() {
        return movementHistory.combatHistoryList();
    }

    public void clearPacketCombatHistory() {
        movementHistory.clearCombatHistory();
    }

    /** 1.8 (pre-1.9) clients: protocol below 107. */
    public boolean hasOldCombatMechanics() {
        // An unknown version (-1) or 0 counts as not old.
        int protocol = protocolNumber();
        return protocol > 0 && protocol < 107;
    }

    /** Samples {y, onGround, time} of each movement packet, for the packet-criticals signature. */
    public void recordPacketCritSample(double y, boolean onGround, long now) {
        // Keeps the newest 8 samples; the time is stored as a double beside y and a 1/0 ground
        // flag.
        critSamples.addLast(new double[]{y, onGround ? 1.0 : 0.0, now});
        while (critSamples.size() > 8) critSamples.pollFirst();
    }

    /**
     * Packet criticals: within the last 250 ms the client left the ground by a tiny hop (below 0.2
     * blocks, far short of a jump) right before attacking.
     */
    public boolean matchesPacketCriticalsSignature(long now) {
        // Samples are walked oldest first, and those older than 250 ms are ignored. A ground
        // sample sets the base y and restarts the count; each later airborne sample can raise the
        // peak. Air samples before any ground sample are ignored, and a final ground sample leaves
        // the count at 0. Ground 64.0, then air 64.11 and 64.05, gives peak 0.11 and matches; a
        // peak of 0.42 does not.
        double groundY = Double.NaN;
        double peak = Double.NEGATIVE_INFINITY;
        int airborne = 0;
        for (double[] s : critSamples) {
            if (now - (long) s[2] > 250L) continue;
            if (s[1] > 0.5) {
                groundY = s[0];
                peak = Double.NEGATIVE_INFINITY;
                airborne = 0;
            } else if (!Double.isNaN(groundY)) {
                airborne++;
                peak = Math.max(peak, s[0] - groundY);
            }
        }
        return airborne > 0 && peak > 0.0 && peak < 0.2;
    }

    // ── O. Rotation & aim analysis ───────────────────────────────────────────

    private final Deque<RotationSample> rotationHistory = new ConcurrentLinkedDeque<>();
    private final Deque<Float> yawHistory = new ConcurrentLinkedDeque<>();
    private final Deque<Float> pitchHistory = new ConcurrentLinkedDeque<>();
    private final Deque<Float> yawDeltas = new ConcurrentLinkedDeque<>();
    private final Deque<Double> yawOffsetsToTarget = new ConcurrentLinkedDeque<>();
    private final Deque<Double> pitchOffsetsToTarget = new ConcurrentLinkedDeque<>();
    private volatile boolean rotationResetPending;
    private volatile float rotationResetBaselineYaw;
    private volatile long rotationResetSince;
    private volatile int rotationResetTargetId;
    private volatile double aimMlEwma;
    private volatile int aimMlSamples;
    private volatile double cachedAimMlScore;
    private volatile double predictionAimViolations;
    private volatile int smoothAimViolations;
    private volatile int snapAimViolations;
    private volatile long lastSmoothViolation;
    private volatile long lastSnapViolation;

    /**
     * A look direction (absolute yaw/pitch): rotation history, yaw/pitch histories and deltas,
     * sensitivity estimate, and the offsets to the current combat target.
     */
    public void addRotationHistory(float yaw, float pitch) {
        long now = System.currentTimeMillis();
        // The previous newest sample is read before the insert, so deltas compare consecutive
        // rotations.
        RotationSample prev = rotationHistory.peekFirst();
        rotationHistory.addFirst(new RotationSample(yaw, pitch, now));
        while (rotationHistory.size() > 60) rotationHistory.pollLast();
        pushNewestFirst(yawHistory, yaw, 20);
        pushNewestFirst(pitchHistory, pitch, 20);
        if (prev != null) {
            // Yaw deltas wrap across ±180, so 179 then -179 gives 2, not 358; pitch is taken
            // without wrapping. Zero yaw deltas stay out of yawDeltas but still reach the sampler,
            // and the sensitivity step is recomputed only when pitch moved.
            float dYaw = Math.abs(wrapDegrees(yaw - prev.yaw));
            float dPitch = Math.abs(pitch - prev.pitch);
            if (dYaw > 0f) pushNewestFirst(yawDeltas, dYaw, 40);
            rotationSampler.addDeltas(dYaw, dPitch);
            if (dPitch > 0f) updateSensitivityStep();
        }
        recordTargetOffsets(yaw, pitch, now);
    }

    private static void pushNewestFirst(Deque<Float> d, float v, int max) {
        d.addFirst(v);
        while (d.size() > max) d.pollLast();
    }

    private static float wrapDegrees(float deg) {
        // Maps into [-180, 180): 190 gives -170, -190 gives 170, and 180 gives -180.
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /** Smallest pitch step all recent pitch deltas are multiples of (the mouse sensitivity step). */
    private void updateSensitivityStep() {
        // Needs at least 6 recent pitch deltas. They are folded with a floating-point gcd, giving
        // up when the step falls under 1.0E-4, which leaves the previous estimate. Deltas 0.3,
        // 0.45, 0.6, 0.15, 0.3, 0.75 fold to about 0.15.
        List<Float> deltas = rotationSampler.recentPitch();
        if (deltas.size() < 6) return;
        double step = deltas.get(0);
        for (int i = 1; i < deltas.size(); i++) {
            step = gcd(step, deltas.get(i));
            if (step < 1.0E-4) return;
        }
        rotationSampler.setSensitivityStep(step);
    }

    private static double gcd(double a, double b) {
        // Euclid on doubles: the loop stops once the remainder is 1.0E-4 or less, or after 64
        // rounds, and returns the last divisor. Floating remainders are inexact, so the result can
        // differ slightly from an exact divisor.
        double x = Math.max(a, b);
        double y = Math.min(a, b);
        int guard = 0;
        while (y > 1.0E-4 && guard++ < 64) {
            double r = x % y;
            x = y;
            y = r;
        }
        return x;
    }

    private void recordTargetOffsets(float yaw, float pitch, long now) {
        // Runs only within 3 s of the last attack and with a target id above 0. The eye is taken
        // 1.62 above the packet position, and the aim point 0.9 above the tracked target. Yaw uses
        // atan2(-dx, dz): a target due +z is yaw 0, due -x is 90. Pitch is positive toward a lower
        // target. Targets almost straight above or below (horizontal < 0.001) are skipped.
        if (lastTargetId <= 0 || now - lastAttackTime > 3_000L) return;
        TrackedPosition target = combatTrackingEngine.latest(lastTargetId);
        Location eye = lastRawMovementPacketLocation != null ? lastRawMovementPacketLocation : lastPacketLocation;
        if (target == null || eye == null) return;
        double dx = target.getX() - eye.getX();
        double dy = target.getY() + 0.9 - (eye.getY() + 1.62);
        double dz = target.getZ() - eye.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 1.0E-3) return;
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float targetPitch = (float) -Math.toDegrees(Math.atan2(dy, h));
        yawOffsetsToTarget.addLast((double) wrapDegrees(yaw - targetYaw));
        pitchOffsetsToTarget.addLast((double) (pitch - targetPitch));
        while (yawOffsetsToTarget.size() > 30) yawOffsetsToTarget.pollFirst();
        while (pitchOffsetsToTarget.size() > 30) pitchOffsetsToTarget.pollFirst();
    }

    /** Newest first, at most 60. */
    public Deque<RotationSample> getRotationHistory() {
        // Live deque, not a copy.
        return rotationHistory;
    }

    public RotationSample getLastRotation() {
        // peekFirst, since the history is kept newest first.
        return rotationHistory.peekFirst();
    }

    /** Absolute yaws, newest first. */
    public List<Float> getYawHistory() {
        return new ArrayList<>(yawHistory);
    }

    /** Absolute pitches, newest first. */
    public List<Float> getPitchHistory() {
        return new ArrayList<>(pitchHistory);
    }

    /** Absolute yaw changes between consecutive rotations, newest first. */
    public List<Float> getYawDeltas() {
        return new ArrayList<>(yawDeltas);
    }

    public List<Float> getRecentYawDeltas(int max) {
        return rotationSampler.recentYaw(max);
    }

    public List<Float> getAllYawDeltas() {
        return rotationSampler.allYaw();
    }

    public List<Float> getPitchDeltas() {
        return rotationSampler.recentPitch();
    }

    public double getSensitivityStep() {
        return rotationSampler.sensitivityStep();
    }

    public double pushAimSoftSessionScore(double score) {
        return rotationSampler.pushSessionScore(score);
    }

    public Collection<Double> getRecentYawOffsetsToTarget() {
        return new ArrayList<>(yawOffsetsToTarget);
    }

    public Collection<Double> getRecentPitchOffsetsToTarget() {
        return new ArrayList<>(pitchOffsetsToTarget);
    }

    /** Arms the yaw-revert watch after a large yaw jump on an attack. */
    public void armRotationReset(float baselineYaw, long now, int targetId) {
        rotationResetBaselineYaw = baselineYaw;
        rotationResetSince = now;
        rotationResetTargetId = targetId;
        rotationResetPending = true;
    }

    public void clearRotationReset() {
        rotationResetPending = false;
    }

    public boolean isRotationResetPending() {
        return rotationResetPending;
    }

    public float getRotationResetBaselineYaw() {
        return rotationResetBaselineYaw;
    }

    public long getRotationResetSince() {
        return rotationResetSince;
    }

    public int getRotationResetTargetId() {
        return rotationResetTargetId;
    }

    public double getAimMlEwma() {
        return aimMlEwma;
    }

    public void setAimMlEwma(double value) {
        this.aimMlEwma = value;
    }

    public int getAimMlSamples() {
        return aimMlSamples;
    }

    public void incrementAimMlSamples(int amount) {
        aimMlSamples += amount;
    }

    public void setCachedAimMlScore(double score) {
        this.cachedAimMlScore = score;
    }

    public double getPredictionAimViolations() {
        return predictionAimViolations;
    }

    public void setPredictionAimViolations(double violations) {
        this.predictionAimViolations = violations;
    }

    public int getSmoothAimViolations() {
        return smoothAimViolations;
    }

    /** A raised count stamps {@link #getLastSmoothViolation()}. */
    public void setSmoothAimViolations(int violations) {
        if (violations > smoothAimViolations) lastSmoothViolation = System.currentTimeMillis();
        this.smoothAimViolations = violations;
    }

    public int getSnapAimViolations() {
        return snapAimViolations;
    }

    /** A raised count stamps {@link #getLastSnapViolation()}. */
    public void setSnapAimViolations(int violations) {
        if (violations > snapAimViolations) lastSnapViolation = System.currentTimeMillis();
        this.snapAimViolations = violations;
    }

    public long getLastSmoothViolation() {
        return lastSmoothViolation;
    }

    public long getLastSnapViolation() {
        return lastSnapViolation;
    }

    // ── P. Clicks / CPS / swings / animations ────────────────────────────────

    private final Deque<Long> clickTimes = new ConcurrentLinkedDeque<>();
    private volatile int peakCps;
    private volatile long lastAnimationTime;
    private volatile int lastAnimationTick = NEVER_TICK;
    private volatile long lastSwingTime;
    private volatile long lastSwingPacketTime;
    private volatile int lastSwingTick = NEVER_TICK;
    private volatile boolean swungThisTick;

    /** A swing (click) now; keeps click times for CPS and intervals. */
    public void addClick() {
        long now = System.currentTimeMillis();
        // Keeps the newest 100 click times. peakCps only rises here, and falls only through
        // resetPeakCps or fullReset.
        clickTimes.addLast(now);
        while (clickTimes.size() > 100) clickTimes.pollFirst();
        int cps = getLiveCps();
        if (cps > peakCps) peakCps = cps;
    }

    /** A click delay in ms (at most 50 kept). */
    public void addClickSample(int delayMs) {
        clickSamples.addLast(delayMs);
        while (clickSamples.size() > 50) clickSamples.pollFirst();
    }

    /** Clicks within the last second. */
    public int getCPS() {
        // Counts clicks with now - t at most 1 000 ms; unlike the signal and attack counters,
        // timestamps after now also count.
        long now = System.currentTimeMillis();
        int n = 0;
        for (long t : clickTimes) {
            if (now - t <= 1_000L) n++;
        }
        return n;
    }

    public int getLiveCps() {
        return getCPS();
    }

    public int getPeakCps() {
        return peakCps;
    }

    public void resetPeakCps() {
        peakCps = 0;
    }

    /** Intervals between recorded clicks, oldest first. */
    public List<Long> getClickIntervals() {
        // Consecutive differences of the stored times, so 100 clicks give 99 intervals.
        List<Long> out = new ArrayList<>();
        long prev = -1L;
        for (long t : clickTimes) {
            if (prev >= 0L) out.add(t - prev);
            prev = t;
        }
        return out;
    }

    public double getClickVariance() {
        // Population variance of the intervals; fewer than 2 read 0.
        List<Double> v = new ArrayList<>();
        for (long i : getClickIntervals()) v.add((double) i);
        return variance(v);
    }

    public double getCPSSkewness() {
        // Third standardised moment using the population spread. It needs 3 intervals and a
        // nonzero spread, else reads 0, so perfectly even clicking reads 0, the same as symmetric
        // clicking.
        List<Double> v = new ArrayList<>();
        for (long i : getClickIntervals()) v.add((double) i);
        if (v.size() < 3) return 0.0;
        double m = mean(v);
        double sd = Math.sqrt(variance(v));
        if (sd == 0.0) return 0.0;
        double s = 0.0;
        for (double x : v) s += Math.pow((x - m) / sd, 3);
        return s / v.size();
    }

    public double getCPSKurtosis() {
        // Excess kurtosis, the fourth moment minus 3; it needs 4 intervals and a nonzero spread,
        // else 0. Intervals 90, 100, 110, 120 give about -1.36.
        List<Double> v = new ArrayList<>();
        for (long i : getClickIntervals()) v.add((double) i);
        if (v.size() < 4) return 0.0;
        double m = mean(v);
        double sd = Math.sqrt(variance(v));
        if (sd == 0.0) return 0.0;
        double s = 0.0;
        for (double x : v) s += Math.pow((x - m) / sd, 4);
        return s / v.size() - 3.0;
    }

    public long getLastAnimationTime() {
        return lastAnimationTime;
    }

    public void setLastAnimationTime(long time) {
        this.lastAnimationTime = time;
    }

    public int getLastAnimationTick() {
        return lastAnimationTick;
    }

    public void setLastAnimationTick(int tick) {
        this.lastAnimationTick = tick;
    }

    public long getLastSwingTime() {
        return lastSwingTime;
    }

    public void setLastSwingTime(long time) {
        this.lastSwingTime = time;
    }

    public void setLastSwingPacketTime(long time) {
        this.lastSwingPacketTime = time;
    }

    public int getLastSwingTick() {
        return lastSwingTick;
    }

    public void setLastSwingTick(int tick) {
        this.lastSwingTick = tick;
    }

    public boolean isSwungThisTick() {
        return swungThisTick;
    }

    public void setSwungThisTick(boolean swung) {
        this.swungThisTick = swung;
    }

    // ── Q. Blocks: place, break, dig, scaffold, mining ───────────────────────

    private volatile long lastBlockPlace;
    private volatile long lastBlockBreak;
    private volatile long lastBlockInteractionTime;
    private volatile Location lastBlockLocation;
    private volatile Location lastDigBlock;
    private volatile long lastToolTime;
    private volatile boolean digging;
    private volatile long diggingSince;
    private volatile BlockPlaceEvent lastPlaceEvent;
    private final Deque<Long> placeIntervals = new ConcurrentLinkedDeque<>();
    private final Deque<Double> buildSpeeds = new ConcurrentLinkedDeque<>();
    private final Deque<Double> miningAngles = new ConcurrentLinkedDeque<>();
    private final Deque<Vector> breakDirections = new ConcurrentLinkedDeque<>();
    private final Deque<Long> rareOreTimes = new ConcurrentLinkedDeque<>();
    private volatile int totalBlocksMined;
    private volatile int oresMined;
    private volatile int hiddenOresFound;
    private volatile int scaffoldConsecutive;
    private volatile int scaffoldSneakToggle;
    private volatile boolean pendingScaffoldRotationCheck;
    private volatile float pendingScaffoldYawBefore;
    private volatile float pendingScaffoldYawAtPlace;
    private volatile long pendingScaffoldArmTime;
    private volatile int fixedCursorStreak;
    private final Deque<float[]> placeCursors = new ConcurrentLinkedDeque<>();

    /**
     * A block placed at {@code location} ({@code event} null for packet-side places): place time and
     * interval, build speed, and the scaffold streak (blocks placed below the feet in a row).
     */
    public void updateBlockPlace(Location location, BlockPlaceEvent event) {
        long now = System.currentTimeMillis();
        long prev = lastBlockPlace;
        // Remembers the event so isBlockPlaceEventProcessed can recognise the same object;
        // packet-side places pass null and leave it unchanged.
        if (event != null) lastPlaceEvent = event;
        if (prev > 0L) {
            placeIntervals.addFirst(now - prev);
            while (placeIntervals.size() > 20) placeIntervals.pollLast();
        }
        // Last horizontal distance times 20 ticks: 0.2 per tick reads as 4 blocks/s.
        buildSpeeds.addLast(lastHorizontalDistance * 20.0);
        while (buildSpeeds.size() > 20) buildSpeeds.pollFirst();
        Location feet = player != null ? player.getLocation() : null;
        boolean underfoot = location != null && feet != null && location.getBlockY() < feet.getY()
                && Math.abs(location.getBlockX() + 0.5 - feet.getX()) <= 1.5
                && Math.abs(location.getBlockZ() + 0.5 - feet.getZ()) <= 1.5;
        // A place is underfoot when its block layer is below the feet's y and its centre lies
        // within 1.5 blocks on x and z. Underfoot places within 1.5 s extend the streak, one after
        // a longer gap (or the first ever) restarts it at 1, and any other place clears it.
        if (underfoot && now - prev < 1_500L) {
            scaffoldConsecutive++;
        } else if (underfoot) {
            scaffoldConsecutive = 1;
        } else {
            scaffoldConsecutive = 0;
        }
        lastBlockPlace = now;
        lastBlockInteractionTime = now;
        if (location != null) lastBlockLocation = location.clone();
    }

    public boolean isBlockPlaceEventProcessed(BlockPlaceEvent event) {
        // Identity comparison: only the exact event object last passed to updateBlockPlace
        // matches.
        return event != null && event == lastPlaceEvent;
    }

    public long getLastBlockPlace() {
        return lastBlockPlace;
    }

    public boolean wasBlockPlacedRecently() {
        return System.currentTimeMillis() - lastBlockPlace < 500L;
    }

    public Location getLastBlockLocation() {
        return lastBlockLocation;
    }

    /** Intervals between places, newest first. */
    public List<Long> getPlaceIntervals() {
        return new ArrayList<>(placeIntervals);
    }

    /** Horizontal speed (blocks/s) at each place, oldest first. */
    public List<Double> getBuildSpeeds() {
        return new ArrayList<>(buildSpeeds);
    }

    public int getScaffoldConsecutive() {
        return scaffoldConsecutive;
    }

    public void resetScaffoldConsecutive() {
        scaffoldConsecutive = 0;
    }

    public int getScaffoldSneakToggle() {
        return scaffoldSneakToggle;
    }

    public void incrementScaffoldSneakToggle() {
        scaffoldSneakToggle++;
    }

    public void resetScaffoldSneakToggle() {
        scaffoldSneakToggle = 0;
    }

    public void armPendingScaffoldRotationCheck(float yawBefore, float yawAtPlace, long now) {
        pendingScaffoldYawBefore = yawBefore;
        pendingScaffoldYawAtPlace = yawAtPlace;
        pendingScaffoldArmTime = now;
        pendingScaffoldRotationCheck = true;
    }

    public void clearPendingScaffoldRotationCheck() {
        pendingScaffoldRotationCheck = false;
    }

    public boolean isPendingScaffoldRotationCheck() {
        return pendingScaffoldRotationCheck;
    }

    public float getPendingScaffoldYawBefore() {
        return pendingScaffoldYawBefore;
    }

    public float getPendingScaffoldYawAtPlace() {
        return pendingScaffoldYawAtPlace;
    }

    public long getPendingScaffoldArmTime() {
        return pendingScaffoldArmTime;
    }

    /** Cursor position of a place packet; the same cursor as the previous place extends the fixed-cursor streak. */
    public void recordPlaceCursor(float x, float y, float z) {
        float[] last = placeCursors.peekLast();
        // Exact float equality with the previous cursor extends the streak, so n identical places
        // in a row give n - 1.
        if (last != null && last[0] == x && last[1] == y && last[2] == z) {
            fixedCursorStreak++;
        } else {
            fixedCursorStreak = 0;
        }
        placeCursors.addLast(new float[]{x, y, z});
        while (placeCursors.size() > 20) placeCursors.pollFirst();
    }

    public int getFixedCursorStreak() {
        return fixedCursorStreak;
    }

    public void resetFixedCursorStreak() {
        fixedCursorStreak = 0;
    }

    /** Over 10+ places every cursor coordinate sits on a coarse 1/16 grid or at the face centre. */
    public boolean hasRoboticPlaceCursorPattern() {
        if (placeCursors.size() < 10) return false;
        for (float[] c : placeCursors) {
            for (float v : c) {
                float scaled = v * 16f;
                // Each coordinate of every stored cursor (up to 20) must scale by 16 to a whole
                // number within 1.0E-4, or equal 0.5. 0.3125 scales to 5.0 and passes; 0.3 scales
                // to 4.8 and clears the pattern.
                if (Math.abs(scaled - Math.round(scaled)) > 1.0E-4f && Math.abs(v - 0.5f) > 1.0E-4f) return false;
            }
        }
        return true;
    }

    public void updateBlockBreak() {
        long now = System.currentTimeMillis();
        // A break also ends digging and counts as a block interaction.
        lastBlockBreak = now;
        lastBlockInteractionTime = now;
        digging = false;
    }

    public long getLastBlockBreak() {
        return lastBlockBreak;
    }

    public boolean wasBlockBrokenRecently() {
        return System.currentTimeMillis() - lastBlockBreak < 500L;
    }

    /** Start of digging (start-dig packet). */
    public void updateDigging() {
        digging = true;
        diggingSince = System.currentTimeMillis();
        lastBlockInteractionTime = diggingSince;
    }

    public void stopDigging() {
        digging = false;
    }

    public boolean isDigging() {
        return digging;
    }

    public long getLastBlockInteractionTime() {
        return lastBlockInteractionTime;
    }

    public void setLastBlockInteractionTime(long time) {
        this.lastBlockInteractionTime = time;
    }

    public Location getLastDigBlock() {
        return lastDigBlock;
    }

    public void setLastDigBlock(Location location) {
        this.lastDigBlock = location;
    }

    public long getLastToolTime() {
        return lastToolTime;
    }

    public void setLastToolTime(long time) {
        this.lastToolTime = time;
    }

    /** A mined block; {@code hiddenOre} marks an ore that no air face exposed. */
    public void addMinedBlock(Material type, boolean hiddenOre) {
        totalBlocksMined++;
        // Both ore counters grow only for hidden ores, while diamond times are logged for any
        // diamond ore, hidden or not, keeping 100.
        if (hiddenOre) {
            oresMined++;
            hiddenOresFound++;
        }
        if (type == Material.DIAMOND_ORE || type == Material.DEEPSLATE_DIAMOND_ORE) {
            rareOreTimes.addLast(System.currentTimeMillis());
            while (rareOreTimes.size() > 100) rareOreTimes.pollFirst();
        }
    }

    public int getTotalBlocksMined() {
        return totalBlocksMined;
    }

    public int getHiddenOresFound() {
        return hiddenOresFound;
    }

    /** Hidden ores per mined block. */
    public double getXrayRatio() {
        // 3 hidden ores among 200 mined blocks give 0.015; 0 before anything is mined.
        return totalBlocksMined == 0 ? 0.0 : hiddenOresFound / (double) totalBlocksMined;
    }

    public int getDiamondsMinedInLastWindow(long windowMs) {
        long now = System.currentTimeMillis();
        int n = 0;
        for (long t : rareOreTimes) {
            // Like getCPS, times after now also count.
            if (now - t <= windowMs) n++;
        }
        return n;
    }

    public void addMiningAngle(double angle) {
        miningAngles.addLast(angle);
        while (miningAngles.size() > 20) miningAngles.pollFirst();
    }

    public List<Double> getMiningAngles() {
        return new ArrayList<>(miningAngles);
    }

    public void addBreakDirection(Vector direction) {
        if (direction == null) return;
        breakDirections.addLast(direction.clone());
        while (breakDirections.size() > 20) breakDirections.pollFirst();
    }

    // ── R. Inventory, items, eating, totems, crystals ────────────────────────

    private volatile boolean inventoryOpen;
    private volatile long lastInventoryOpenTime;
    private volatile int ticksSinceInventoryOpen;
    private volatile long lastInventoryClickTime;
    private volatile long lastContainerClickTime;
    private volatile long lastInventoryClearTime;
    private volatile long lastItemSwitch;
    private volatile long lastItemUseTime;
    private volatile long lastUseItemTime;
    private volatile boolean usingItem;
    private volatile int usingItemTicks;
    private volatile boolean blockingPacketLevel;
    private volatile int blockingTicks;
    private volatile long eatStartTime;
    private volatile long lastEatTime;
    private volatile long lastSoupTime;
    private volatile long lastTotemPopTime;
    private final Deque<Long> totemIntervals = new ConcurrentLinkedDeque<>();
    private final Deque<Long> crystalTimestamps = new ConcurrentLinkedDeque<>();

    public boolean isInventoryOpen() {
        return inventoryOpen;
    }

    /** Opening stamps the open time and restarts the open-tick counter; closing stamps the clear time. */
    public void setInventoryOpen(boolean open) {
        // Only transitions stamp times; setting the same state twice changes nothing.
        if (open && !inventoryOpen) {
            lastInventoryOpenTime = System.currentTimeMillis();
            ticksSinceInventoryOpen = 0;
        } else if (!open && inventoryOpen) {
            lastInventoryClearTime = System.currentTimeMillis();
        }
        this.inventoryOpen = open;
    }

    public long getLastInventoryOpenTime() {
        return lastInventoryOpenTime;
    }

    public int getTicksSinceInventoryOpen() {
        return ticksSinceInventoryOpen;
    }

    public long getLastInventoryClearTime() {
        return lastInventoryClearTime;
    }

    public long getLastInventoryClickTime() {
        return lastInventoryClickTime;
    }

    public void setLastInventoryClickTime(long time) {
        this.lastInventoryClickTime = time;
    }

    public long getLastContainerClickTime() {
        return lastContainerClickTime;
    }

    public void setLastContainerClickTime(long time) {
        this.lastContainerClickTime = time;
    }

    public ContainerClickTracker getContainerClickTracker() {
        return containerClickTracker;
    }

    public long getLastItemSwitch() {
        return lastItemSwitch;
    }

    public void setLastItemSwitch(long time) {
        this.lastItemSwitch = time;
    }

    public long getLastItemUseTime() {
        return lastItemUseTime;
    }

    public void setLastItemUseTime(long time) {
        this.lastItemUseTime = time;
    }

    public long getLastUseItemTime() {
        return lastUseItemTime;
    }

    public void setLastUseItemTime(long time) {
        this.lastUseItemTime = time;
    }

    public boolean isUsingItem() {
        return usingItem;
    }

    public void setUsingItem(boolean using) {
        // Stopping zeros the counter that advanceTick raises while an item is in use.
        if (!using) usingItemTicks = 0;
        this.usingItem = using;
    }

    public int getUsingItemTicks() {
        return usingItemTicks;
    }

    public void setUsingItemTicks(int ticks) {
        this.usingItemTicks = ticks;
    }

    public boolean isBlockingPacketLevel() {
        return blockingPacketLevel;
    }

    public void setBlockingPacketLevel(boolean blocking) {
        // Releasing zeros the counter that advanceTick raises while blocking.
        if (!blocking) blockingTicks = 0;
        this.blockingPacketLevel = blocking;
    }

    public int getBlockingTicks() {
        return blockingTicks;
    }

    public void setBlockingTicks(int ticks) {
        this.blockingTicks = ticks;
    }

    /** Blocking as the server sees it (packet-level block or the player's own state). */
    public boolean isBlocking() {
        return blockingPacketLevel || (player != null && player.isBlocking());
    }

    public long getEatStartTime() {
        return eatStartTime;
    }

    public void setEatStartTime(long time) {
        this.eatStartTime = time;
    }

    public long getLastEatTime() {
        return lastEatTime;
    }

    public void setLastEatTime(long time) {
        this.lastEatTime = time;
    }

    public long getLastSoupTime() {
        return lastSoupTime;
    }

    public void setLastSoupTime(long time) {
        this.lastSoupTime = time;
    }

    public long getLastTotemPopTime() {
        return lastTotemPopTime;
    }

    public void setLastTotemPopTime(long time) {
        this.lastTotemPopTime = time;
    }

    /** A totem use now; the interval since the previous one is kept (at most 20). */
    public void recordTotemUsage() {
        long now = System.currentTimeMillis();
        // The previous pop time is read before being overwritten. setLastTotemPopTime moves the
        // same reference, so the next interval counts from whichever was set last.
        if (lastTotemPopTime > 0L) {
            totemIntervals.addLast(now - lastTotemPopTime);
            while (totemIntervals.size() > 20) totemIntervals.pollFirst();
        }
        lastTotemPopTime = now;
    }

    public Collection<Long> getTotemIntervals() {
        return new ArrayList<>(totemIntervals);
    }

    public double getTotemIntervalSD() {
        List<Double> v = new ArrayList<>();
        for (long i : totemIntervals) v.add((double) i);
        // Population standard deviation; fewer than 2 intervals read 0.
        return Math.sqrt(variance(v));
    }

    public void addCrystalInteractTimestamp(long time) {
        crystalTimestamps.addFirst(time);
        while (crystalTimestamps.size() > 40) crystalTimestamps.pollLast();
    }

    /** Crystal use times, newest first. */
    public List<Long> getRecentCrystalTimestamps() {
        return new ArrayList<>(crystalTimestamps);
    }

    // ── S. Timer & packet timing ─────────────────────────────────────────────

    private volatile long timerBalance;
    private volatile double timerBurstDebt;
    private volatile double timerScore;
    private volatile double timerAccelerationScore;
    private volatile int timerSubtleCount;
    private volatile long lastTimerUpdate;
    private volatile double timerElapsedEwma;
    private volatile int timerElapsedEwmaSamples;
    private volatile float packetTimerAccumulator;
    private volatile long lastPacketTime;
    private volatile long lastTickDurationTime;
    private final Deque<Double> timerSamples = new ConcurrentLinkedDeque<>();
    private final Deque<Long> timerDeltas = new ConcurrentLinkedDeque<>();
    private final Deque<Long> packetTimestamps = new ConcurrentLinkedDeque<>();
    private final Deque<Long> packetIntervals = new ConcurrentLinkedDeque<>();
    private final Deque<Double> tickDurations = new ConcurrentLinkedDeque<>();

    public long getTimerBalance() {
        return timerBalance;
    }

    public void setTimerBalance(long balance) {
        this.timerBalance = balance;
    }

    public void addTimerBalance(long amount) {
        timerBalance += amount;
    }

    public double getTimerBurstDebt() {
        return timerBurstDebt;
    }

    public void addTimerBurstDebt(double amount) {
        timerBurstDebt = Math.max(0.0, timerBurstDebt + amount);
    }

    public double getTimerScore() {
        return timerScore;
    }

    public void addTimerScore(double amount) {
        timerScore = Math.max(0.0, timerScore + amount);
    }

    public double getTimerAccelerationScore() {
        return timerAccelerationScore;
    }

    /**
     * A movement-rate sample ({@code movementsPerSecond}) and its packet delta: fills the timer samples
     * and deltas, grows the burst debt for early packets and the acceleration score above 20/s.
     */
    public void recordTimerMovement(double movementsPerSecond, long delta) {
        // Keeps 40 rate samples and 60 deltas. Burst debt adds the time a packet came early and
        // pays back lateness, never below 0: deltas 40 then 55 give 10 then 5. The acceleration
        // score decays 5% per call and adds any rate above 20. The timer score adds the excess
        // only above 20.5, so a rate of 21 adds 1.0; otherwise it drains 0.5 per call.
        timerSamples.addLast(movementsPerSecond);
        while (timerSamples.size() > MAX_SAMPLES) timerSamples.pollFirst();
        timerDeltas.addLast(delta);
        while (timerDeltas.size() > 60) timerDeltas.pollFirst();
        if (delta < 50L) {
            timerBurstDebt += 50L - delta;
        } else {
            timerBurstDebt = Math.max(0.0, timerBurstDebt - (delta - 50L));
        }
        timerAccelerationScore = timerAccelerationScore * 0.95 + Math.max(0.0, movementsPerSecond - 20.0);
        if (movementsPerSecond > 20.5) {
            timerScore += movementsPerSecond - 20.0;
        } else {
            timerScore = Math.max(0.0, timerScore - 0.5);
        }
    }

    public List<Double> getTimerSamples() {
        return new ArrayList<>(timerSamples);
    }

    public List<Long> getTimerDeltas() {
        return new ArrayList<>(timerDeltas);
    }

    /** After a timer alert: the accumulated advantage is written off. */
    public void compensateTimer() {
        // The balance, debt and acceleration restart at 0, but timerScore is only halved, so it
        // keeps building across repeated alerts.
        timerBalance = 0L;
        timerBurstDebt = 0.0;
        timerAccelerationScore = 0.0;
        timerScore = timerScore * 0.5;
    }

    public void resetTimerTracking() {
        timerBalance = 0L;
        timerBurstDebt = 0.0;
        timerScore = 0.0;
        timerAccelerationScore = 0.0;
        timerSubtleCount = 0;
        timerSamples.clear();
        timerDeltas.clear();
        timerElapsedEwma = 0.0;
        timerElapsedEwmaSamples = 0;
    }

    public void resetTimerPacketWindow() {
        packetTimestamps.clear();
        packetIntervals.clear();
    }

    public void setPacketTimerAccumulator(float accumulator) {
        this.packetTimerAccumulator = accumulator;
    }

    public int getTimerSubtleCount() {
        return timerSubtleCount;
    }

    public void incrementTimerSubtleCount() {
        timerSubtleCount++;
    }

    public void decayTimerSubtleCount() {
        if (timerSubtleCount > 0) timerSubtleCount--;
    }

    public void resetTimerSubtleCount() {
        timerSubtleCount = 0;
    }

    public long getLastTimerUpdate() {
        return lastTimerUpdate;
    }

    public void setLastTimerUpdate(long time) {
        this.lastTimerUpdate = time;
    }

    public double getTimerElapsedEwma() {
        return timerElapsedEwma;
    }

    public void setTimerElapsedEwma(double value) {
        this.timerElapsedEwma = value;
    }

    public int getTimerElapsedEwmaSamples() {
        return timerElapsedEwmaSamples;
    }

    public void setTimerElapsedEwmaSamples(int samples) {
        this.timerElapsedEwmaSamples = samples;
    }

    public long getLastPacketTime() {
        return lastPacketTime;
    }

    public void setLastPacketTime(long time) {
        this.lastPacketTime = time;
    }

    /** A movement packet time: kept (at most 100) with the interval to the previous one. */
    public void addPacketTimestamp(long time) {
        // The interval is recorded only when a previous timestamp exists; the two deques are each
        // trimmed to 100.
        Long prev = packetTimestamps.peekLast();
        packetTimestamps.addLast(time);
        while (packetTimestamps.size() > 100) packetTimestamps.pollFirst();
        if (prev != null) {
            packetIntervals.addLast(time - prev);
            while (packetIntervals.size() > 100) packetIntervals.pollFirst();
        }
    }

    public Queue<Long> getPacketTimestamps() {
        // Live deque.
        return packetTimestamps;
    }

    public List<Long> getPacketIntervals() {
        return new ArrayList<>(packetIntervals);
    }

    /** Client tick duration (ms) between consecutive movement packets, at most 40 kept. */
    public void recordTickDuration(long now) {
        // The first call only stamps the time. Negative gaps and gaps over 1 s are dropped, but
        // the reference still moves, so the next gap counts from this call.
        long prev = lastTickDurationTime;
        lastTickDurationTime = now;
        if (prev <= 0L) return;
        long d = now - prev;
        if (d < 0L || d > 1_000L) return;
        tickDurations.addLast((double) d);
        while (tickDurations.size() > MAX_SAMPLES) tickDurations.pollFirst();
    }

    public double[] getTickDurationHistory() {
        List<Double> list = new ArrayList<>(tickDurations);
        double[] out = new double[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    public PacketCorrelationTimeline getPacketCorrelationTimeline() {
        return packetCorrelationTimeline;
    }

    // ── T. Ping, transactions, connection quality ────────────────────────────

    private final Map<Integer, Long> sentTransactions = new ConcurrentHashMap<>();
    private final Deque<Double> pingSamples = new ArrayDeque<>();
    /**
     * Plain ArrayDeque; noteFlyingPacket writes to it and the getters read it under
     * synchronized(jitterHistory).
     */
    private final Deque<Double> jitterHistory = new ArrayDeque<>();
    /**
     * Newest 20 spike start times, read by isConnectionUnstable.
     */
    private final Deque<Long> lagSpikeTimes = new ConcurrentLinkedDeque<>();
    private volatile int transactionPing = -1;
    private volatile long transactionPingTime;
    private volatile int rawTransactionPing;
    private volatile int lastTransactionId;
    /**
     * Epoch ms until which isLagSpiking reports true; only ever raised, by updateLagSpike.
     */
    private volatile long lagSpikeUntil;
    private volatile int grimTransactionPing = -1;
    private volatile int grimKeepAlivePing = -1;

    public void recordTransactionSent(int id) {
        sentTransactions.put(id, System.currentTimeMillis());
        // Entries are pruned only once more than 200 are outstanding, and then only those older
        // than 30 s go.
        if (sentTransactions.size() > 200) {
            long cutoff = System.currentTimeMillis() - 30_000L;
            sentTransactions.values().removeIf(t -> t < cutoff);
        }
    }

    /** The client answered transaction {@code id}: its round trip becomes a ping sample. */
    public void recordTransactionAck(int id) {
        // remove lets each id count at most once, so unknown or already answered ids are ignored.
        // The round trip is floored at 0 if the clock moved back, then becomes the raw ping and
        // joins the newest 20 samples.
        Long sent = sentTransactions.remove(id);
        if (sent == null) return;
        int rtt = (int) Math.max(0L, System.currentTimeMillis() - sent);
        rawTransactionPing = rtt;
        synchronized (pingSamples) {
            pingSamples.addLast((double) rtt);
            while (pingSamples.size() > 20) pingSamples.pollFirst();
        }
    }

    /** Confirms {@code id} on everything waiting for it: velocity entries and queued teleports. */
    public void confirmTransaction(int id) {
        velocityTracker.confirm(id);
        teleportQueue.confirm(id);
        // Takes the id even when it is lower than an earlier one, so it is the latest confirmed,
        // not the largest.
        lastTransactionId = id;
    }

    /** The newest confirmed transaction id. */
    public int getLastTransactionId() {
        return lastTransactionId;
    }

    public int getTransactionPing() {
        // The initial -1 reads as 0.
        return Math.max(0, transactionPing);
    }

    public void setTransactionPing(int ping) {
        this.transactionPing = ping;
        this.transactionPingTime = System.currentTimeMillis();
    }

    public int getRawTransactionPing() {
        return rawTransactionPing;
    }

    /** Transaction round trip when one is recent, else the server's own ping, else the Grim hint. */
    public int getPing() {
        // A transaction ping counts only if it was set within 10 s; one set 12 s ago falls through
        // to the server ping, then to the applyGrimConnectionHint value, then to the raw round
        // trip floored at 0.
        if (transactionPing >= 0 && System.currentTimeMillis() - transactionPingTime < 10_000L) return transactionPing;
        if (player != null) {
            int p = player.getPing();
            if (p > 0) return p;
        }
        if (grimTransactionPing >= 0) return grimTransactionPing;
        return Math.max(0, rawTransactionPing);
    }

    /** Spread (standard deviation, ms) of the recent round-trip samples. */
    public double getPingVariance() {
        synchronized (pingSamples) {
            // Population spread; fewer than 2 samples read 0.
            return pingSamples.size() < 2 ? 0.0 : Math.sqrt(variance(pingSamples));
        }
    }

    /** Takes the previous movement-packet time as reference: a gap over 200 ms or a ping jump starts a lag spike. */
    public void updateLagSpike() {
        long now = System.currentTimeMillis();
        // The gap is measured from lastMovePacketTime, so call this before setLastMovePacketTime
        // for the current packet.
        long gap = lastMovePacketTime > 0L ? now - lastMovePacketTime : 0L;
        boolean pingJump;
        synchronized (pingSamples) {
            // A ping jump needs 5 samples and a raw ping more than 150 ms above their mean.
            pingJump = pingSamples.size() >= 5 && rawTransactionPing - mean(pingSamples) > 150.0;
        }
        if (gap > 200L || pingJump) {
            // The spike lasts 1 s plus the gap, with the gap capped at 4 s, and never shortens one
            // already running: a 700 ms gap extends it to now + 1 700.
            lagSpikeUntil = Math.max(lagSpikeUntil, now + 1_000L + Math.min(gap, 4_000L));
            lagSpikeTimes.addLast(now);
            while (lagSpikeTimes.size() > 20) lagSpikeTimes.pollFirst();
        }
    }

    public boolean isLagSpiking() {
        return System.currentTimeMillis() < lagSpikeUntil;
    }

    /** Ping spread above 50 ms or three lag spikes within 10 seconds. */
    public boolean isConnectionUnstable() {
        if (getPingVariance() > 50.0) return true;
        long now = System.currentTimeMillis();
        int n = 0;
        for (long t : lagSpikeTimes) {
            if (now - t < 10_000L) n++;
        }
        return n >= 3;
    }

    /** Transaction round trip and keep-alive ping disagree by more than 200 ms. */
    public boolean isPingSpoofing() {
        // Needs both values positive: a transaction ping of 400 ms against a keep-alive of 150 ms
        // differs by 250 and returns true.
        if (player == null || rawTransactionPing <= 0) return false;
        int keepAlive = player.getPing();
        return keepAlive > 0 && Math.abs(rawTransactionPing - keepAlive) > 200;
    }

    public void applyGrimConnectionHint(int transactionPing, int keepAlivePing) {
        // Negative values leave the previous hint in place; getPing consults only the transaction
        // hint.
        if (transactionPing >= 0) grimTransactionPing = transactionPing;
        if (keepAlivePing >= 0) grimKeepAlivePing = keepAlivePing;
    }

    /** |movement packet interval - 50 ms| samples, oldest first. */
    public Deque<Double> getJitterHistory() {
        synchronized (jitterHistory) {
            return new ArrayDeque<>(jitterHistory);
        }
    }

    /**
     * Empty reads 0, which getJitterCoefficientOfVariation treats as no data.
     */
    public double getJitterMean() {
        synchronized (jitterHistory) {
            return mean(jitterHistory);
        }
    }

    /** Double.MAX_VALUE while fewer than 2 samples exist. */
    public double getJitterVariance() {
        synchronized (jitterHistory) {
            return jitterHistory.size() < 2 ? Double.MAX_VALUE : variance(jitterHistory);
        }
    }

    /** Double.MAX_VALUE while the mean is 0 or samples are missing. */
    public double getJitterCoefficientOfVariation() {
        // A mean of 5 ms and variance of 4 give a spread of 2 and a ratio of 0.4.
        double m = getJitterMean();
        double v = getJitterVariance();
        if (m <= 0.0 || v == Double.MAX_VALUE) return Double.MAX_VALUE;
        return Math.sqrt(v) / m;
    }

    // ── U. Client brand / version / platform profile ─────────────────────────

    private volatile String clientType;
    private volatile String clientVersion;
    private volatile double clientTypeConfidence;
    private volatile boolean clientBrandFromGrim;
    private volatile CachedProtocolStatics cachedProtocolStatics;

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String type) {
        // A direct set clears the hint flag; applyGrimPlatformHint never overwrites a non-empty
        // type.
        this.clientType = type;
        this.clientBrandFromGrim = false;
    }

    public void setClientTypeConfidence(double confidence) {
        this.clientTypeConfidence = confidence;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String version) {
        this.clientVersion = version;
    }

    public boolean isClientBrandFromGrim() {
        return clientBrandFromGrim;
    }

    /** Brand/version/platform learned from Grim; fills only what is still unknown. */
    public void applyGrimPlatformHint(String brand, String versionName, Boolean bedrock) {
        // Brand and version are filled only when unset or empty. A true Bedrock hint sets
        // bedrockPlayer, while false or null never clears it.
        if (brand != null && (clientType == null || clientType.isEmpty())) {
            clientType = brand;
            clientBrandFromGrim = true;
        }
        if (versionName != null && (clientVersion == null || clientVersion.isEmpty())) clientVersion = versionName;
        if (bedrock != null && bedrock) bedrockPlayer = true;
    }

    /** Client type with its detection confidence in percent. */
    public String formatClientWithConfidence() {
        String type = clientType == null ? "" : clientType;
        // Confidence is stored as a fraction: 0.873 shows as 87%.
        return type + " (" + Math.round(clientTypeConfidence * 100.0) + "%)";
    }

    /** Client type with the client version it was detected on. */
    public String formatClientWithSource() {
        String type = clientType == null ? "" : clientType;
        return clientVersion == null || clientVersion.isEmpty() ? type : type + " (" + clientVersion + ")";
    }

    public CachedProtocolStatics getCachedProtocolStatics() {
        return cachedProtocolStatics;
    }

    public void setCachedProtocolStatics(CachedProtocolStatics statics) {
        this.cachedProtocolStatics = statics;
    }

    /** Protocol number of the client version (stored as its number, or as a name: then the connection's), or -1 when unknown. */
    private int protocolNumber() {
        // A numeric version string is taken as the protocol number directly. Anything else falls
        // back to the version PacketEvents reports for the player's connection, or -1 when that is
        // unknown.
        String v = clientVersion;
        if (v == null || v.isEmpty()) return -1;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
            return user == null || user.getClientVersion() == null ? -1 : user.getClientVersion().getProtocolVersion();
        }
    }

    /** Touch-style players: Bedrock clients not known to use keyboard/mouse or a controller. */
    public boolean isMobile() {
        // A Bedrock player whose mode is still UNKNOWN counts as mobile, since only keyboard/mouse
        // and controller are excluded.
        if (!bedrockPlayer) return false;
        InputMode mode = getBedrockInputMode();
        return mode != InputMode.KEYBOARD_MOUSE && mode != InputMode.CONTROLLER;
    }

    /** Key per platform/input mode, so false-positive statistics stay apart per platform. */
    public String platformKey(String base) {
        // Base "reach" gives "reach:KEYBOARD_MOUSE" for Java players and "reach:UNKNOWN" for a
        // Bedrock player whose mode is not yet known.
        return base + ":" + (bedrockPlayer ? getBedrockInputMode().name() : InputMode.KEYBOARD_MOUSE.name());
    }

    // ── V. Bedrock players ───────────────────────────────────────────────────

    private volatile boolean bedrockPlayer;
    private volatile InputMode bedrockInputMode = InputMode.UNKNOWN;
    private volatile long lastBedrockAimAssistEvaluation;
    private volatile long lastBedrockAutoClickerEvaluation;
    private volatile long lastBedrockKillAuraEvaluation;
    private volatile long lastBedrockMovementJitterEvaluation;

    public boolean isBedrockPlayer() {
        return bedrockPlayer;
    }

    public void setBedrockPlayer(boolean bedrock) {
        this.bedrockPlayer = bedrock;
    }

    /** Java players use keyboard and mouse; a Bedrock player's mode stays UNKNOWN until learned. */
    public InputMode getBedrockInputMode() {
        return bedrockPlayer ? bedrockInputMode : InputMode.KEYBOARD_MOUSE;
    }

    public void setBedrockInputMode(InputMode mode) {
        this.bedrockInputMode = mode == null ? InputMode.UNKNOWN : mode;
    }

    public long getLastBedrockAimAssistEvaluation() {
        return lastBedrockAimAssistEvaluation;
    }

    public void setLastBedrockAimAssistEvaluation(long time) {
        this.lastBedrockAimAssistEvaluation = time;
    }

    public long getLastBedrockAutoClickerEvaluation() {
        return lastBedrockAutoClickerEvaluation;
    }

    public void setLastBedrockAutoClickerEvaluation(long time) {
        this.lastBedrockAutoClickerEvaluation = time;
    }

    public long getLastBedrockKillAuraEvaluation() {
        return lastBedrockKillAuraEvaluation;
    }

    public void setLastBedrockKillAuraEvaluation(long time) {
        this.lastBedrockKillAuraEvaluation = time;
    }

    public long getLastBedrockMovementJitterEvaluation() {
        return lastBedrockMovementJitterEvaluation;
    }

    public void setLastBedrockMovementJitterEvaluation(long time) {
        this.lastBedrockMovementJitterEvaluation = time;
    }

    // ── statistics helpers ───────────────────────────────────────────────────

    private static double mean(Collection<Double> values) {
        // An empty collection reads 0.
        if (values.isEmpty()) return 0.0;
        double sum = 0.0;
        for (double v : values) sum += v;
        return sum / values.size();
    }

    private static double variance(Collection<Double> values) {
        // Population variance, dividing by n; fewer than 2 values read 0. Values 2, 4 and 6 give
        // 8/3, about 2.67.
        if (values.size() < 2) return 0.0;
        double m = mean(values);
        double sum = 0.0;
        for (double v : values) sum += (v - m) * (v - m);
        return sum / values.size();
    }
}
