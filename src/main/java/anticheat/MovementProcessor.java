package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {

    private final Main plugin;
    private final FalsePositiveFilter evaluator;
    private final ExemptionEvaluator exemptionEvaluator;

    public MovementProcessor(Main plugin) {
        this.plugin = plugin;
        this.evaluator = plugin.getFalsePositiveFilter();
        this.exemptionEvaluator = new ExemptionEvaluator(plugin);
    }

    private static final double GRAVITY = 0.08;
    private static final double VERTICAL_DRAG = 0.98f;
    private static final double JUMP_VELOCITY = 0.42f;      // Normal jump
    private static final double LOW_JUMP_VELOCITY = 0.3613;
    private static final int HISTORY_SIZE = 10;
    private static final long VELOCITY_WINDOW_MS = 2500L;
    private static final long EXPLOSION_WINDOW_MS = 5000L;
    private static final long LIQUID_WINDOW_MS = 4000L;
    private static final long COMBAT_WINDOW_MS = 5000L;

    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> motionHistory = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, FlightState> playerStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long> fallDamageTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Integer> playerCombatHits = new ConcurrentHashMap<>();
    private static final int MAX_COMBAT_HITS = 20;
    private final ConcurrentHashMap<UUID, double[]> lastMotion = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> deltaYHistory = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> nearLiquidCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> cobwebCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> climbableCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> slimeCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> honeyCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> iceCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> soulSandCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> powderSnowCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> bubbleColumnCache = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 250L;
    private static final int MAX_CACHE_ENTRIES = 2048;
    private static final int BLOCK_SCAN_RADIUS = 8;
    private static final double GROUND_SPEED_LIMIT = 0.31;
    private static final double SLOW_SPEED_LIMIT = 0.25;
    private static final double SPRINT_JUMP_SPEED_LIMIT = 0.405;
    private static final double AIR_SPEED_LIMIT = 0.38;
    private static final int SPEED_SAMPLE_WINDOW = 40;
    private static final int SPEED_VIOLATION_THRESHOLD = 5;
    private static final long SPEED_GRACE_MS = 650L;
    private static final int HOVER_TICK_LIMIT = 14;
    private static final int GLIDE_TICK_LIMIT = 18;
    private static final int ASCENT_TICK_LIMIT = 12;
    private static final double SPEED_RATIO_LIMIT = 1.045;
    private static final double DELTA_Y_EPSILON = 0.012;
    private static final double MAX_JUMP_HEIGHT = 4.5;
    private static final double FALL_DISTANCE_LIMIT = 58.0;
    private static final double VERTICAL_BURST_LIMIT = 2.0;
    private static final double HORIZONTAL_BURST_LIMIT = 3.0;
    private static final int JUMP_COOLDOWN_TICKS = 40;
    private static final int STABLE_RUN_LIMIT = 12;
    private static final double STABLE_RUN_RATIO = 0.9;
    private static final double GLIDE_DRAG_RATIO = 0.55;
    private static final int MAX_TRACKED_TICKS = 160;
    private static final int MIN_SAMPLES = 3;
    private static final double VARIANCE_LIMIT = 0.04;
    private static final int VARIANCE_SAMPLES = 8;
    private static final double ZERO_DELTA_Y_EPSILON = 0.012;
    private static final double FAST_FALL_DELTA_Y = -0.2;
    private static final double SLOW_FALL_DELTA_Y = -0.03;
    private static final int FALL_TRACK_TICKS = 35;
    private static final int SLOW_FALL_TICK_LIMIT = 6;
    private static final double SLOW_FALL_RATIO = 0.4;

    private record TimedBoolean(boolean value, long timestamp) {}

    private static final class FlightState {
        double groundY, maxY;
        boolean tracking;
        int lastBigJumpTick = -1000;
        double lastBigJumpY = 0;
        int consecutiveZeroDeltaYTicks = 0;
        int consecutiveSyntheticGlideTicks = 0;
        int postJumpHoverTicks = 0;
        int sustainedAscentTicks = 0;
        double lastDeltaY = 0.0;
        double lastDeltaYVariance = 0.0;
        int stableDeltaYRunLength = 0;
    }

    // Widens the base tolerance for ping, low TPS, mobile clients and lag, and adjusts it by trust.
    private double computeTolerance(PlayerData data, double base) {
        double tolerance = base;

        int ping = data.getPing();
        if (ping > 100) {
            double pingFactor = Math.min((ping - 100) / 2000.0, 0.12);
            tolerance += pingFactor;
        }
        if (ping > 250) {
            tolerance += 0.1;
        }

        if (plugin.getTpsMonitor() != null) {
            double tps = plugin.getTpsMonitor().getTPS();
            if (tps < 19.0) {
                tolerance += 0.06;
            }
            if (tps < 17.0) {
                tolerance += 0.1;
            }
            if (tps < 15.0) {
                tolerance += 0.15;
            }
        }

        if (data.isMobile()) {
            tolerance += 0.08;
        }

        if (data.isLagSpiking()) {
            tolerance += 0.1;
        }

        if (data.getPingVariance() > 60.0) {
            tolerance += 0.08;
        }

        double trust = data.getTrustScore();
        if (trust < 0.3) {
            tolerance -= 0.03;
        }
        if (trust > 0.8) {
            tolerance += 0.03;
        }

        Player player = data.getPlayer();
        double playerVariantMultiplier =
                (player != null) ? plugin.getPlayerVariantMultiplier(player) : 1.0;

        return Math.max(base * 0.6, tolerance) * playerVariantMultiplier;
    }

    public boolean isLowTpsMode() {
        return false;
    }

    private void clearStaleExemptions(Player player, PlayerData data, long currentTime) {
        if (!PlayerModes.isSurvival(player) && player.getGameMode() != GameMode.ADVENTURE) {
            return;
        }

        boolean staleVelocity = data.getVelocityQueue().stream()
                .mapToLong(entry -> entry.timestamp)
                .max()
                .orElse(0) > 0
                && currentTime - data.getVelocityQueue().stream()
                .mapToLong(entry -> entry.timestamp)
                .max()
                .orElse(0) > 12000L;

        boolean staleExplosion = data.getLastExplosionTime() > 0
                && currentTime - data.getLastExplosionTime() > 12000L;

        if (staleVelocity || staleExplosion) {
            if (data.isVelocityExempt()) {
                data.clearMovementExemptions();
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            }
        }
    }

    @EventHandler
    public void onVelocity(PlayerVelocityEvent event) {
        final Player player = event.getPlayer();
        final PlayerData data = plugin.getData(player);
        if (data == null) return;

        Vector velocity = event.getVelocity();

        if (shouldIgnoreVelocity(player, data, velocity)) {
            data.setWaitingForVelocity(false);
            data.setExpectedVelocity(null);
            return;
        }

        if (player.isGliding()) {
            data.setLastFireworkBoost(System.currentTimeMillis());
        }

        if (!plugin.isUsingPacketEvents()) {
            data.addVelocity(velocity);
        }

        double velocityH = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        int exemptionTicks;
        if (velocity.getY() > 0.42) {
            exemptionTicks = 40;
        } else if (velocity.getY() > 0.12) {
            exemptionTicks = 25;
        } else if (velocityH > 0.7) {
            exemptionTicks = 55;
        } else if (velocityH > 0.4) {
            exemptionTicks = 40;
        } else if (velocityH > 0.2) {
            exemptionTicks = 25;
        } else {
            exemptionTicks = 15;
        }

        boolean isBoatExitVelocity = data.getBoatExitTick() >= 0
                && data.getTickCount() - data.getBoatExitTick() <= 2
                && !PlayerModes.inVehicle(player);
        if (isBoatExitVelocity) {
            data.setLastBoatExitVelocityTick(data.getTickCount());
            return;
        }

        boolean isLunge = isLungeItem(player.getInventory().getItemInMainHand())
                || isLungeItem(player.getInventory().getItemInOffHand());
        if (isLunge) {
            exemptionTicks = Math.max(exemptionTicks, velocityH > 0.35 ? 45 : 25);
            data.setVelocityExemption(exemptionTicks);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
        } else {
            if (isLiquid(player.getLocation()) || isNearLiquid(player.getLocation())) {
                data.setLastLiquidKnockbackTime(System.currentTimeMillis());
            }
            if (velocityH > 0.35) {
                exemptionTicks = Math.max(exemptionTicks, 35);
            }
            data.setVelocityExemption(exemptionTicks);
            if (velocity.getY() > 0.42 || velocityH > 0.35) {
                data.resetSimulationState();
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            }
        }
        data.recordServerVelocity(velocity);
        data.recordVelocityExemptionGrant(System.currentTimeMillis());
        data.setExpectedVelocity(velocity.clone());
        data.setWaitingForVelocity(true);
        data.setVelocityTicks(0);
    }

    private boolean isLungeItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        String type = item.getType().name();
        if (type.contains(new String(decryptString(""))) || type.contains(new String(decryptString("")))) {
            return true;
        }
        if (!item.hasItemMeta() || item.getItemMeta() == null || !item.getItemMeta().hasDisplayName()) {
            return false;
        }
        String stripped = ChatColor.stripColor(item.getItemMeta().getDisplayName());
        if (stripped == null) {
            return false;
        }
        String lower = stripped.toLowerCase(Locale.ROOT);
        return lower.contains(new String(decryptString("")))
                || lower.contains(new String(decryptString("")))
                || lower.contains(new String(decryptString("")));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) {
            return;
        }

        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        fallDamageTimes.put(player.getUniqueId(), System.currentTimeMillis());

        PlayerData data = plugin.getData(player);
        if (data != null) {
            data.recordDamage(event.getFinalDamage());
            data.clearWeakMovementVelocities();
        }
    }


    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnvironmentalDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        EntityDamageEvent.DamageCause cause = event.getCause();
        boolean isEnvironmental = cause == EntityDamageEvent.DamageCause.FIRE ||
                cause == EntityDamageEvent.DamageCause.FIRE_TICK ||
                cause == EntityDamageEvent.DamageCause.LAVA ||
                cause == EntityDamageEvent.DamageCause.HOT_FLOOR ||
                cause == EntityDamageEvent.DamageCause.FREEZE ||
                cause == EntityDamageEvent.DamageCause.CONTACT;

        if (!isEnvironmental) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        data.recordEnvironmentalDamage();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombatDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        long current = System.currentTimeMillis();
        data.recordDamage(event.getFinalDamage());

        String damagerType = event.getDamager().getType().name();
        boolean strongLauncher = damagerType.equals(new String(decryptString("")))
                || damagerType.equals(new String(decryptString("")))
                || damagerType.equals(new String(decryptString("")))
                || damagerType.equals(new String(decryptString("")));

        int combatVelocityTicks;
        if (strongLauncher) {
            combatVelocityTicks = 60;
        } else if (data.isInventoryOpen()) {
            combatVelocityTicks = 40;
        } else {
            combatVelocityTicks = 25;
        }
        data.setVelocityExemption(combatVelocityTicks);
        data.setVelocityReceivedTick(data.getTickCount());
        data.setLastVelocityTime(current);
        data.recordCombatExemptionGrant(current);
        data.recordVelocityExemptionGrant(current);

        if (strongLauncher) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            data.setLastCombatExemptionGrant(current);
        } else {
            final double cw = 0.6;
            data.decrementBuffer(new String(decryptString("")), cw);
            data.decrementBuffer(new String(decryptString("")), cw);
            data.decrementBuffer(new String(decryptString("")), cw);
            data.decrementBuffer(new String(decryptString("")), cw);
            data.decrementBuffer(new String(decryptString("")), cw);
            data.decrementBuffer(new String(decryptString("")), cw);
            data.decrementBuffer(new String(decryptString("")), cw);
            data.decrementBuffer(new String(decryptString("")), cw);
            data.decrementBuffer(new String(decryptString("")), cw);
        }

        // Clear player state from previous movement check
        playerStates.remove(player.getUniqueId());

        if (isInCobweb(player.getLocation())) {
            data.setVelocityExemption(Math.max(combatVelocityTicks, 55));
            data.setBuffer(new String(decryptString("")), 0.0);
        }
    }
    private boolean shouldIgnoreVelocity(Player player, PlayerData data, Vector velocity) {
        Long fallDamageTime = fallDamageTimes.get(player.getUniqueId());
        boolean afterFallDamage = fallDamageTime != null
                && System.currentTimeMillis() - fallDamageTime < 700;
        if (fallDamageTime != null && !afterFallDamage) {
            fallDamageTimes.remove(player.getUniqueId(), fallDamageTime);
        }

        boolean recentEntityDamage =
                !afterFallDamage && System.currentTimeMillis() - data.getLastDamageTime() < 900;

        return !recentEntityDamage && data.shouldIgnoreMovementVelocity(velocity);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWindChargeDamage(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player player && event.getDamager().getType().name().contains(new String(decryptString("")))) {
            PlayerData data = plugin.getData(player);
            if (data != null) {
                data.setLastWindChargeTick(data.getTickCount());
            }
        }
    }

}
