package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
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

/**
 * MovementProcessor - Handles movement-related events and checks.
 *
 * This processor:
 * - Tracks teleportation and sets up exemptions
 * - Handles firework boosts
 * - Manages elytra gliding events
 * - Handles riptide trident boosts
 * - Tracks item usage and consumption
 * - Tracks Wind Charge use
 * - Resets state on vehicle exit
 */
    // ==================== TELEPORT HANDLING ====================

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        PlayerData data = plugin.getData(event.getPlayer());
        if (data != null) {
            Location to = event.getTo();
            if (data.consumeInternalSetbackTeleport()) {
                        if (to != null) {
                            data.syncPredictedSetback(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
                        }
                        data.applyInternalSetbackSettle();
                        data.setBlockPredictedOffsets(false);
                        return;
            }

            int exemptionTicks = 45; // Default exemption

            // Dynamic exemption based on TeleportCause
            PlayerTeleportEvent.TeleportCause cause = event.getCause();

            if (cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
                exemptionTicks = 55;
            } else if (cause == PlayerTeleportEvent.TeleportCause.PLUGIN || cause == PlayerTeleportEvent.TeleportCause.COMMAND ||
                       cause == PlayerTeleportEvent.TeleportCause.UNKNOWN || cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL ||
                       cause == PlayerTeleportEvent.TeleportCause.END_PORTAL || cause == PlayerTeleportEvent.TeleportCause.SPECTATE) {
                exemptionTicks = 60;
            } else if (cause == PlayerTeleportEvent.TeleportCause.EXIT_BED || cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT) {
                exemptionTicks = 60;
            }

            // Long-distance teleports get a larger exemption
            Location from = event.getFrom();
            if (to != null && from != null) {
                double dx = to.getX() - from.getX();
                double dy = to.getY() - from.getY();
                double dz = to.getZ() - from.getZ();
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (dist > 8.0) {
                    exemptionTicks = Math.max(exemptionTicks, 70); // Large jumps get extra exemption
                }
            }

            // Extend exemption when teleporting into air above a non-solid block
            if (to != null) {
                World world = to.getWorld();
                BlockAccess access = BlockAccess.getInstance();
                if (world != null) {
                    int blockX = to.getBlockX();
                    int blockY = to.getBlockY();

                    // Check block below and at destination
                    Material blockBelow = access.getBlock(world, blockX, blockY - 1, to.getBlockZ());
                    Material blockAt = access.getBlock(world, to.getBlockX(), to.getBlockY(), to.getBlockZ());

                    if (blockAt == Material.AIR &&
                        blockBelow != null && !blockBelow.isSolid()) {
                        exemptionTicks = Math.max(exemptionTicks, 55);
                    }
                }
            }

            if (to != null) {
                data.syncPredictedSetback(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
                data.actor().clear();
                data.setAirTicks(0);
                data.setGroundTicks(1);
            }

            data.setTeleportExemption(exemptionTicks);
            data.setTeleportSettleTicks(1);

            if (data.getVehicleTicks() > 0 || PlayerModes.inVehicle(event.getPlayer())) {
                data.markVehicleExit();
            }

            data.clearPersistentRollback();
            data.clearPacketCombatHistory();
        }
    }

    // ==================== ITEM INTERACTION ====================

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!event.getAction().name().contains(new String(decryptString("")))) return;

        ItemStack item = event.getItem();
        Player player = event.getPlayer();
        PlayerData data = plugin.getData(player);

        // Track item interaction time
        if (item != null && data != null) {
            data.setLastItemUseTime(System.currentTimeMillis());
        }

        // Boost item used while gliding or riding a vehicle
        if (item != null && item.getType().name().contains(new String(decryptString(""))) &&
            data != null && (player.isGliding() || PlayerModes.inVehicle(player))) {

            int exempt;
            int baseExempt = 30; // Base 30 ticks (2s)
            try {
                ItemMeta meta = item.getItemMeta();
                if (meta instanceof FireworkMeta fm) {
                    int power = Math.max(0, Math.min(3, fm.getPower()));
                    baseExempt = 24 + (power * 8);
                }
            } catch (Throwable ignored) {
                // Keep the base exemption if the item meta cannot be read
            }
            exempt = baseExempt;

            data.setVelocityExemption(exempt);
            data.resetSimulationState();
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
        }

        // Wind charge tracking
        if (item != null && item.getType().name().contains(new String(decryptString(""))) && data != null) {
            data.setLastWindChargeTick(data.getTickCount());
        }
    }

    // ==================== ENTITY SPAWN HANDLING ====================

    @EventHandler
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (event.getEntity() instanceof Firework firework) {
            LivingEntity attached = firework.getAttachedTo();

            if (attached instanceof Player player) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    long now = System.currentTimeMillis();
                    data.setLastRealFireworkBoost(now);
                    data.setLastFireworkBoost(now);
                    // Notify FireworkBoostTracker
                    FireworkBoostTracker.getInstance().onFireworkInteraction(player, data);
                }
            }
        }
    }

    // ==================== ELYTRA GLIDING ====================

    @EventHandler
    public void onToggleGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // === ELYTRA GLIDING ANTI-SPAM ===
        // Counts glide toggles within short time windows; toggles near the ground
        // use a more lenient threshold than toggles while airborne.
        long now = System.currentTimeMillis();
        long timeDiff = now - data.getLastGlideToggleTime();
        boolean nearGround = ElytraCheck.isNearGround(player);
        int airTicks = data.getAirTicks();

        boolean midAirSpamContext = airTicks >= 12 || (!nearGround && airTicks >= 6);

        if (!nearGround || airTicks > 8 || midAirSpamContext) {
            if (timeDiff < 450) {
                int count = data.getGlideTogglesCount() + 1;
                data.setGlideTogglesCount(count);
                if (count >= 5) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), count), null);
                    data.setGlideTogglesCount(Math.max(2, count - 3));
                }
            } else if (timeDiff < 1000) {
                int count = data.getGlideTogglesCount() + 1;
                data.setGlideTogglesCount(count);
                if (count >= 8) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), count), null);
                    data.setGlideTogglesCount(3);
                }
            } else {
                data.setGlideTogglesCount(1);
            }
        } else {
            if (timeDiff < 400) {
                data.setGlideTogglesCount(data.getGlideTogglesCount() + 1);
            } else {
                data.setGlideTogglesCount(1);
            }
            if (data.getGlideTogglesCount() >= 10 && timeDiff < 350) {
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), data.getGlideTogglesCount()), null);
                data.setGlideTogglesCount(4);
            }
        }

        data.setLastGlideToggleTime(now);

        if (!event.isGliding()) {
            data.setElytraLandingTime(now);
            data.setLastGlideTime(now);

            // Reset NoFall tracker when Elytra gliding stops
            if (plugin.getNoFallCheck() != null) {
                plugin.getNoFallCheck().resetTracker(player.getUniqueId());
            }
        }

        // Low-altitude glide restart detection
        if (event.isGliding()) {
            if (nearGround && !PlayerModes.isCreativeOrSpectator(player)) {
                if (now - data.getLowAltitudeGlideWindowStart() > 4000L) {
                    data.setLowAltitudeGlideWindowStart(now);
                    data.setLowAltitudeGlideRestarts(1);
                } else {
                    int restarts = data.getLowAltitudeGlideRestarts() + 1;
                    data.setLowAltitudeGlideRestarts(restarts);
                    if (restarts >= 5) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), restarts),
                            null);
                        data.setLowAltitudeGlideRestarts(2);
                        data.setLowAltitudeGlideWindowStart(now);
                    }
                }
            }
        }
    }

    // ==================== RIPTIDE TRIDENT ====================

    @EventHandler
    public void onRiptide(PlayerRiptideEvent event) {
        PlayerData data = plugin.getData(event.getPlayer());
        if (data == null) return;

        // Set exemption window for riptide velocity boost
        data.setLastRiptideTime(System.currentTimeMillis());
        data.setLastRiptideLaunchTick(data.getTickCount());
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setVelocityExemption(35);
    }

    // ==================== ITEM CONSUMPTION ====================

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        // Clear item usage flag when consumption completes
        PlayerData data = plugin.getData(event.getPlayer());
        if (data != null) {
            data.setUsingItem(false);
        }
    }

    // ==================== SCAFFOLD ROTATION CHECK ====================

    /**
     * Check whether the player snapped their yaw toward a block when placing it
     * and then turned back to their original direction shortly after.
     *
     * @param player          the player
     * @param data            player data
     * @param currentYaw      yaw at this tick (after the place)
     * @param event           cancellable event for alerts
     */
    private void checkScaffoldRotation(Player player, PlayerData data,
                                       float currentYaw,
                                         Cancellable event) {
        if (!data.isPendingScaffoldRotationCheck()) return;

        // Wait a bit after the place packet so later yaw packets can arrive.
        long armTime = data.getPendingScaffoldArmTime();
        long elapsed = System.currentTimeMillis() - armTime;
        if (elapsed < 40) return;

        // Window expired
        if (elapsed > 250) {
            data.clearPendingScaffoldRotationCheck();
            return;
        }

        float yawBefore  = data.getPendingScaffoldYawBefore();
        float yawAtPlace = data.getPendingScaffoldYawAtPlace();

        data.clearPendingScaffoldRotationCheck();

        // Sneak-bridge exemption: only skip when ALL sneak-bridge conditions are met
        // (sneaking, near ground, slow horizontal movement, looking downward).
        boolean isSneakBridge = (player.isSneaking() || data.wasSneakingLastTick())
            && data.getLastHorizontalDistance() > 0.12
            && data.getLastHorizontalDistance() <= 0.55
            && data.getAirTicks() < 4
            && player.getLocation().getPitch() > 45.0f;

        if (isSneakBridge) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // How much did the player snap to face the block?
        float snapDiff = (float) normalizeAngle(yawAtPlace - yawBefore);
        float absSnap = Math.abs(snapDiff);

        // Did the player correct back toward their original direction after the place?
        float returnDiff = (float) normalizeAngle(currentYaw - yawBefore);
        float absReturn = Math.abs(returnDiff);

        // FLAG: large snap toward a different direction AND the player reverted back
        // shortly after.
        if (absSnap > 18.0f && absReturn < 8.0f) {
            data.incrementBuffer(new String(decryptString("")), 2.2);
            if (data.getBuffer(new String(decryptString(""))) > 6.5) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), absSnap, absReturn), event);
                data.setBuffer(new String(decryptString("")), 2.5);
            }
            if (data.getBuffer(new String(decryptString(""))) > 3.5) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }
    }

    // ==================== VEHICLE EXIT HANDLING ====================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleExit(VehicleExitEvent event) {
        LivingEntity exited = event.getExited();
        if (!(exited instanceof Player)) return;

        Player player = (Player) exited;
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        handleVehicleExit(data);
        data.setRidingVehicle(false);
    }

    // Handles players dismounting a vehicle as reported by EntityDismountEvent.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDismount(EntityDismountEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(event.getDismounted() instanceof Vehicle)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        handleVehicleExit(data);
        data.setRidingVehicle(false);
    }

    private void handleVehicleExit(PlayerData data) {
        data.markVehicleExit();
        data.setLastBoatExitVelocityTick(data.getTickCount());
        data.setBuffer(new String(decryptString("")), 0.0);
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
    }

    private final ConcurrentHashMap<UUID, Integer> counters = new ConcurrentHashMap<>();

    private void checkFloating(Player player, PlayerData data, Location to, PlayerMoveEvent event, long now) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        boolean velocityExempt = data.isVelocityExempt();
        boolean movementExempt = data.isMovementExempt();
        boolean teleportExempt = data.isTeleportExempt();
        boolean mobile = data.isMobile();
        boolean lagSpiking = data.isLagSpiking();
        boolean inVehicle = PlayerModes.inVehicle(player);
        boolean gliding = player.isGliding();
        boolean riptiding = player.isRiptiding();
        boolean hasLevitation = player.hasPotionEffect(PotionEffectType.LEVITATION);
        boolean hasSlowFalling = player.hasPotionEffect(PotionEffectType.SLOW_FALLING);

        if (movementExempt || velocityExempt || teleportExempt || mobile || lagSpiking 
                || inVehicle || gliding || riptiding
                || hasLevitation || hasSlowFalling) {
            counters.remove(player.getUniqueId());
            return;
        }

        long timeSinceTeleport = now - data.getLastTeleportTime();
        if (timeSinceTeleport < 3000) {
            counters.remove(player.getUniqueId());
            return;
        }

        long timeSinceVelocity = now - data.getLastVelocityTime();
        if (timeSinceVelocity < 2500) {
            counters.remove(player.getUniqueId());
            return;
        }

        long timeSinceDamage = now - data.getLastDamageTime();
        if (timeSinceDamage < 1500) {
            counters.remove(player.getUniqueId());
            return;
        }

        long timeSinceFirework = now - data.getLastFireworkBoost();
        if (timeSinceFirework < 5000) {
            counters.remove(player.getUniqueId());
            return;
        }

        long timeSinceGlide = now - data.getLastGlideTime();
        if (timeSinceGlide < 3000) {
            counters.remove(player.getUniqueId());
            return;
        }

        if (isLiquid(to) || isNearLiquid(to) || isClimbable(to) || isNearClimbable(to)
                || isNearCobweb(to) || isNearCobweb(event.getFrom())) {
            counters.remove(player.getUniqueId());
            return;
        }

        boolean trulyFloating = !hasSupportBelow(data, to)
                && !isStandableGround(to, 0.15)
                && !isFeetSupport(to);
        data.setServerOnGround(!trulyFloating);

        if (!trulyFloating) {
            counters.remove(player.getUniqueId());
            data.setAirTicks(0);
            return;
        }

        data.setAirTicks(data.getAirTicks() + 1);

        int count = counters.merge(player.getUniqueId(), 1, Integer::sum);
        if (count > 20 && data.getAirTicks() > 20) {
            data.incrementBuffer(new String(decryptString("")), 1.2);
            if (data.getBuffer(new String(decryptString(""))) > 3) {
                plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), count, data.getAirTicks()), event);
                data.setBuffer(new String(decryptString("")), 1.2);
            }
        }
    }

    private void checkBunnyHop(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;

        if (data.isMobile() || data.isMovementExempt() || data.isVelocityExempt()
                || data.isTeleportExempt() || data.isLagSpiking()
                || PlayerModes.inVehicle(player) || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION))
            return;

        Deque<double[]> history = data.getBhopCycleHistory();
        if (history.size() < 8) return;

        List<double[]> snapshot = new ArrayList<>(history);
        int windowSize = Math.min(10, snapshot.size());
        int startIndex = snapshot.size() - windowSize;
        List<double[]> lastCycles = snapshot.subList(startIndex, snapshot.size());

        double sum = 0.0;
        for (double[] cycle : lastCycles) {
            sum += cycle[0];
        }
        double mean = sum / lastCycles.size();

        double variance = 0.0;
        for (double[] cycle : lastCycles) {
            double diff = cycle[0] - mean;
            variance += diff * diff;
        }
        variance /= lastCycles.size();
        double stdDev = Math.sqrt(variance);

        int perfectTimingCount = 0;
        int nearPerfectTimingCount = 0;
        double groundTicksSum = 0.0;
        for (double[] cycle : lastCycles) {
            double groundTicks = cycle[1];
            groundTicksSum += groundTicks;
            if (groundTicks == 0.0) {
                perfectTimingCount++;
                nearPerfectTimingCount++;
            } else if (groundTicks <= 1.0) {
                nearPerfectTimingCount++;
            }
        }
        double avgGroundTicks = groundTicksSum / lastCycles.size();

        boolean perfectTimingPattern = stdDev < 0.0025
                && perfectTimingCount >= windowSize
                && mean > 0.34
                && avgGroundTicks < 0.05;

        boolean cadenceLocked = perfectTimingCount >= windowSize
                && avgGroundTicks < 0.05
                && mean > 0.36
                && stdDev < 0.008
                && windowSize >= 9;

        boolean nearPerfectCadence = nearPerfectTimingCount >= windowSize
                && avgGroundTicks <= 0.15
                && stdDev < 0.006
                && mean > 0.36
                && windowSize >= 10;

        boolean consistentBiasPattern = false;
        double avgBias = 0.0;
        double biasStdDev = 0.0;
        int ping = data.getPing();
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && ping <= 200) {
            double totalBias = 0.0;
            double totalSpeed = 0.0;
            for (double[] cycle : lastCycles) {
                double bias = cycle.length > 3 ? cycle[3] : 0.0;
                totalBias += bias;
                totalSpeed += cycle[0];
            }
            avgBias = totalBias / lastCycles.size();
            double avgSpeed = totalSpeed / lastCycles.size();

            double biasVariance = 0.0;
            for (double[] cycle : lastCycles) {
                double bias = cycle.length > 3 ? cycle[3] : 0.0;
                double diff = bias - avgBias;
                biasVariance += diff * diff;
            }
            biasVariance /= lastCycles.size();
            biasStdDev = Math.sqrt(biasVariance);

            double biasThreshold = 0.14 + (ping * 0.0009);
            boolean frozenBias = biasStdDev < 0.00001;
            boolean quantizedCoupledNoise = frozenBias && avgBias < 0.28;
            boolean strongNearConstantBias = avgBias > Math.max(biasThreshold, 0.26)
                    && biasStdDev < Math.max(0.012, biasThreshold * 0.35)
                    && biasStdDev > 0.00001
                    && avgBias < 0.50;
            boolean extremeFrozenBias = frozenBias
                    && avgBias > 0.34
                    && avgBias < 0.55;
            consistentBiasPattern = !quantizedCoupledNoise && avgSpeed > 0.36
                    && (strongNearConstantBias || extremeFrozenBias);
        }

        if (perfectTimingPattern || cadenceLocked || nearPerfectCadence || consistentBiasPattern) {
            data.incrementConsecutiveZeroVarianceBhops();

            int requiredVoidCycles;
            if (cadenceLocked) {
                requiredVoidCycles = 4;
            } else if (perfectTimingPattern || nearPerfectCadence) {
                requiredVoidCycles = 6;
            } else if (consistentBiasPattern) {
                requiredVoidCycles = 8;
            } else {
                requiredVoidCycles = 6;
            }

            if (data.getConsecutiveZeroVarianceBhops() >= requiredVoidCycles) {
                String details;
                if (cadenceLocked) {
                    details = String.format(new String(decryptString("")),
                            perfectTimingCount, windowSize, avgGroundTicks, mean);
                } else if (perfectTimingPattern || nearPerfectCadence) {
                    details = String.format(new String(decryptString("")),
                            stdDev, perfectTimingCount, windowSize);
                } else {
                    details = String.format(new String(decryptString("")),
                            avgBias, biasStdDev);
                }

                plugin.sendAlert(player, new String(decryptString("")), details, event);
                data.resetConsecutiveZeroVarianceBhops();

                // Keep only the newest cycle so the next window starts fresh
                double[] lastCycle = history.peekLast();
                history.clear();
                if (lastCycle != null) history.addLast(lastCycle);
            }
        } else {
            data.resetConsecutiveZeroVarianceBhops();
        }
    }

    private static final int maxTrackedTicks = 400;

    public void handleFlyCheck(Player player, PlayerData data, Vector actualMotion, Location to, Location from,
            PlayerMoveEvent event, double simDeviation, boolean isMobile) {
        if (data.getTickCount() - data.getLastSlimeBounceTick() < 60L) {
            return;
        }
        if (data.isMovementExempt()) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            return;
        }
        double actualY = actualMotion.getY();
        double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
        long now = System.currentTimeMillis();

        // Levitation / yavaş düşme etkisi (gerçek veya güvenilen) varken uçuş tamponları sıfırlanır
        boolean activeLevitation = player.hasPotionEffect(PotionEffectType.LEVITATION)
                || data.getTrustedPotionEffects().containsKey(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || data.getTrustedPotionEffects().containsKey(PotionEffectType.SLOW_FALLING);
        if (activeLevitation) {
            data.markLevitationEffect(now);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 2.0);
            data.resetSimulationState();
            return;
        }
        boolean recentLevitationEnd = !activeLevitation && now - data.getLastLevitationEffectTime() < 2000L;
        if (recentLevitationEnd) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 1.5);
            return;
        }
        boolean recentVehicleExit = now - data.getLastVehicleExitTime() < 5000L;
        boolean wallClimbContext = isNearClimbable(to) || isNearClimbable(from) || hasWallContact(to)
                || hasWallContact(from) || isNearWall(to) || isNearWall(from);
        boolean recentRiptide = player.isRiptiding() || System.currentTimeMillis() - data.getLastRiptideTime() < 3000L;
        if (recentRiptide) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            return;
        }
        boolean recentLunge = System.currentTimeMillis() - data.getLastLungeTime() < 1200L;
        if (recentLunge) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        long damageAge = System.currentTimeMillis() - data.getLastDamageTime();
        double earlyH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
        boolean speedAbuseDespiteKb = data.getTicksSinceVelocity() >= 12 && earlyH > 1.45;
        // Geri tepme (knockback) sonrası hava hareketi: sadece hafif kontrol, tamponlar azaltılır
        boolean kbAir = !speedAbuseDespiteKb && (data.isVelocityExempt() || data.getTicksSinceVelocity() < 35
                || data.getLastDamageTime() > 0L && damageAge < 1500L && data.getAirTicks() > 0
                && data.getAirTicks() < 40);
        if (kbAir) {
            double ayKb = actualMotion.getY();
            checkAirControl(player, data, ayKb, earlyH, to, from, event, isMobile);
            data.decrementBuffer(new String(decryptString("")), 0.9);
            data.decrementBuffer(new String(decryptString("")), 0.7);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetSimulationState();
            return;
        }
        if (recentLevitationEnd) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            return;
        }
        if (recentVehicleExit) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            return;
        }
        checkAirControl(player, data, actualY, actualH, to, from, event, isMobile);
        if (wallClimbContext && actualY > -0.24 && actualY < 0.42 && actualH < 0.42) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.resetMovementEWMA();
            data.resetConsecutiveDeviations();
            return;
        }
        checkVerticalPresets(player, data, actualY, actualH, to, from, event, isMobile);
        checkAirWalk(player, data, actualY, actualH, to, from, event, isMobile);
        checkExplosionFlight(player, data, actualY, actualH, to, from, event, isMobile);
        checkGravityReset(player, data, actualY, actualH, to, from, event, isMobile);
        if (this.plugin.isCheckEnabled(new String(decryptString("")),
                new String(decryptString("")))) {
            checkLevitation(player, data, actualY, actualH, to, from, event, isMobile);
        }
        checkAirMovement(player, data, actualY, actualH, to, from, event, isMobile);
        if (data.getMovementSettleTicks() > 0) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            return;
        }
        boolean standingOnBoat = isOnBoatSupport(player, to) || isOnBoatSupport(player, from);
        if (standingOnBoat) {
            data.setLastStandingOnBoatTick(data.getTickCount());
        }
        // Velocity muafiyeti sırasında havada süzülme / jetpack darbesi tespiti
        if (data.isVelocityExempt() && data.getAirTicks() > 5 && !isMobile && !wallClimbContext) {
            double deltaY = Math.abs(actualY - data.getLastMotion().getY());
            boolean serverGround = isStandableGround(to) || isStandableGround(from)
                    || isColliding(to.clone().add(0.0, -0.12, 0.0));
            int ticksSinceVelocity = data.getTicksSinceVelocity();
            boolean recentVelocity = ticksSinceVelocity < 24 && !data.isVelocityExemptionRearming();
            boolean normalJumpArc = recentVelocity || data.getAirTicks() < 24 || actualY < 0.12;
            boolean jetpackPulse = !serverGround && !normalJumpArc && data.getAirTicks() > 24 && actualY > 0.12
                    && actualY < 0.42 && actualH > 0.05
                    && (deltaY < 0.01 || actualY > data.getLastMotion().getY() + 0.018);
            if (jetpackPulse) {
                double hoverExempt = data.getBuffer(new String(decryptString(""))) + 0.9;
                data.setBuffer(new String(decryptString("")), hoverExempt);
                data.incrementBuffer(new String(decryptString("")), 0.45);
                if (hoverExempt >= 3.4 && data.getBuffer(new String(decryptString(""))) >= 2.8) {
                    this.plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                            actualY, actualH, data.getAirTicks()),
                            event);
                    data.setBuffer(new String(decryptString("")), 1.2);
                    data.setBuffer(new String(decryptString("")), 1.2);
                }
            } else if (deltaY < 0.005 && actualY > -0.08) {
                double hoverExempt = data.getBuffer(new String(decryptString("")));
                data.setBuffer(new String(decryptString("")),
                        hoverExempt + (normalJumpArc ? 0.15 : 0.65));
                if (!normalJumpArc && hoverExempt > 3.2) {
                    this.plugin.sendAlert(player, new String(decryptString("")),
                            new String(decryptString("")),
                            event);
                }
            } else {
                data.setBuffer(new String(decryptString("")),
                        Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 0.2));
            }
        }
        if (!data.isMovementExempt() && !PlayerModes.inVehicle(player) && !player.isGliding()
                && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !player.hasPotionEffect(PotionEffectType.SLOWNESS) && !player.isSwimming()
                && !isLiquid(player.getLocation()) && !isNearLiquid(to) && !isNearLiquid(from)
                && data.getTickCount() - data.getLastLiquidTick() >= 20
                && data.getTickCount() - data.getLastWindChargeTick() >= 60
                && System.currentTimeMillis() - data.getLastFireworkBoost() >= 5000L && !standingOnBoat
                && data.getTickCount() - data.getLastStandingOnBoatTick() >= 20
                && System.currentTimeMillis() - data.getLastBlockPlace() >= 400L) {
            boolean normalSprintJumpArc = player.isSprinting() && data.getAirTicks() <= 14 && actualH <= 0.78
                    && actualY > -0.34
                    && (data.getGroundTicks() < 4 || isStandableGround(from)
                    || isStandableGround(to.clone().add(0.0, -0.55, 0.0)));
            boolean earlyJumpArc = data.getAirTicks() <= 6 && actualY > -0.18 && actualH <= 0.72
                    && (isStandableGround(from) || isStandableGround(to.clone().add(0.0, -0.65, 0.0)));
            boolean simGrace = (normalSprintJumpArc || earlyJumpArc) && !data.isLagSpiking()
                    && !data.isVelocityExempt() && !data.isTeleportExempt();
            boolean runningJumpGrace = player.isSprinting() && data.getAirTicks() <= 24 && actualH <= 0.9
                    && actualY > -0.62 && !data.isLagSpiking()
                    && !data.isVelocityExempt() && !data.isTeleportExempt() && (data.getGroundTicks() < 5
                    || isStandableGround(from) || isStandableGround(to.clone().add(0.0, -0.85, 0.0))
                    || isDownhillTerrain(player, from, to, actualMotion));
            // Simülasyon sapması değerlendirmesi
            if (simGrace && simDeviation < 2.1 || runningJumpGrace && simDeviation < 2.6) {
                data.setBuffer(new String(decryptString("")), 0.0);
                data.decrementBuffer(new String(decryptString("")), runningJumpGrace ? 0.55 : 0.35);
                data.decrementBuffer(new String(decryptString("")), 0.25);
                evaluator.recordLegitAction(player, new String(decryptString("")));
            } else if (simDeviation > 0.1) {
                double hDev = data.getBuffer(new String(decryptString("")));
                double vDev = data.getBuffer(new String(decryptString("")));
                String simCheckName = hDev > vDev * 1.5 ? new String(decryptString(""))
                        : new String(decryptString(""));
                boolean softAirMovement = simCheckName.equals(new String(decryptString("")))
                        && data.getAirTicks() <= 18 && actualH <= 0.82 && actualY > -0.42
                        && (player.isSprinting() || data.getGroundTicks() < 4);
                if (softAirMovement && simDeviation < 2.2) {
                    data.setBuffer(new String(decryptString("")), 0.0);
                    data.decrementBuffer(new String(decryptString("")), 0.25);
                    evaluator.recordLegitAction(player, new String(decryptString("")));
                } else if (simDeviation > 0.25) {
                    int blatantCount = (int) data.getBuffer(new String(decryptString("")));
                    data.setBuffer(new String(decryptString("")), blatantCount + 1);
                    if (blatantCount >= 2) {
                        this.plugin.sendAlert(player, simCheckName,
                                String.format(new String(decryptString("")),
                                simDeviation), event);
                        data.setBuffer(new String(decryptString("")), 0.0);
                        data.setBuffer(new String(decryptString("")), 0.5);
                    }
                } else {
                    data.setBuffer(new String(decryptString("")), 0.0);
                }
                double simAdd = simDeviation > 1.6 ? 1.2 : 0.6;
                data.incrementBuffer(new String(decryptString("")), simAdd);
                double buffer = data.getBuffer(new String(decryptString("")));
                if (buffer > 3.4) {
                    FalsePositiveFilter.FilterResult filterResult = evaluator.evaluate(player, simCheckName, simDeviation,
                            String.format(new String(decryptString("")),
                            simDeviation));
                    if (!filterResult.shouldFilter) {
                        this.plugin.sendAlert(player, simCheckName, String.format(new String(decryptString("")),
                                simDeviation, filterResult.adjustedConfidence), event);
                    }
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            } else {
                data.setBuffer(new String(decryptString("")), 0.0);
                data.decrementBuffer(new String(decryptString("")), 0.05);
                evaluator.recordLegitAction(player, new String(decryptString("")));
            }
            boolean isBuilding = now - data.getLastBlockPlace() < 1000L;
            float pitch = player.getLocation().getPitch();
            boolean looksBridging = pitch > 60.0F;
            boolean isPillar = isBuilding && actualY > 0.0 && actualH < 0.3;
            double jumpMotion = 0.41999998688697815;
            PotionEffect jumpEffect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (jumpEffect != null) {
                int amp = jumpEffect.getAmplifier();
                jumpMotion += (amp + 1) * 0.1;
            }
            boolean isRecentJump = Math.abs(actualY - jumpMotion) < 0.1 && data.getAirTicks() <= 3;
            boolean isNormalJump = !isBuilding && isRecentJump;
            boolean pillarJump = isBuilding && isRecentJump;
            boolean isJumpingPattern = !isBuilding && actualY > 0.3 && actualY < 0.6 && data.getAirTicks() <= 5;
            boolean isConsecutiveJumps = data.getGroundTicks() < 3 && actualY > 0.2 && data.getAirTicks() <= 5;
            if (pillarJump) {
                data.decrementBuffer(new String(decryptString("")), 0.3);
                return;
            }
            if (data.isBedrockPlayer()) {
                return;
            }
            if (isPillar) {
                data.decrementBuffer(new String(decryptString("")), 0.25);
                return;
            }
            if (isBuilding && looksBridging) {
                data.decrementBuffer(new String(decryptString("")), 0.2);
                return;
            }
            if (isNormalJump || isJumpingPattern || isConsecutiveJumps) {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
            checkAirMotionPattern(player, data, actualY, actualH, to, from, event, isMobile);

            // Yer sahteciliği: istemci yerde diyor, sunucu zemin bulamıyor
            boolean clientOnGround = data.isClientOnGround();
            boolean looseSupport = hasLooseSupport(data, to) || hasLooseSupport(data, from);
            boolean serverOnGround = looseSupport || isStandableGround(to) || isStandableGround(from)
                    || isColliding(to.clone().add(0.0, -0.1, 0.0));
            if (clientOnGround && !serverOnGround && !data.isOnSlabOrStair() && !isMobile) {
                boolean flatHistory = countLowMotionSamples(data, 0.035, 7) >= 5;
                boolean recentPlacement = System.currentTimeMillis() - data.getLastBlockPlace() < 1200L;
                double expectedVanillaY = (data.getPrevYMotion() - 0.08) * 0.9800000190734863;
                boolean vanillaAscent = actualY > 0.0 && data.getPrevYMotion() > actualY
                        && Math.abs(actualY - expectedVanillaY) < 0.035;
                boolean airWalkSpoof = Math.abs(actualY) < 0.04 && actualH > 0.09 && data.getAirTicks() > 6
                        && data.getInvalidGroundTicks() > 6 && flatHistory && !recentPlacement;
                if (!vanillaAscent && actualMotion.getY() >= 0.0 || airWalkSpoof) {
                    double add = airWalkSpoof ? 1.2 : 0.8;
                    if (airWalkSpoof && actualH < 0.25 && data.getAirTicks() < 15) {
                        add *= 0.4;
                    } else if (airWalkSpoof) {
                        if (actualH < 0.3 && data.getAirTicks() < 20) {
                            add *= 0.55;
                        }
                    }
                    boolean nearWater = isLiquid(to) || isLiquid(from) || isNearLiquid(to) || isNearLiquid(from);
                    if (!nearWater) {
                        data.incrementBuffer(new String(decryptString("")), add);
                        if (data.getBuffer(new String(decryptString(""))) > (airWalkSpoof ? 3.5 : 3.0)) {
                            this.plugin.sendAlert(player, new String(decryptString("")),
                                    airWalkSpoof
                                            ? String.format(new String(decryptString("")), actualH, actualY)
                                            : new String(decryptString("")),
                                    event);
                            data.setBuffer(new String(decryptString("")), 1.5);
                        }
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.5);
                    }
                }
            }
            boolean nearWall = isNearWall(to) && actualY > 0.0;
            if (nearWall) {
                data.decrementBuffer(new String(decryptString("")), 0.05);
            }
            if (data.getAirTicks() < 1) {
                data.decrementBuffer(new String(decryptString("")), 0.05);
                return;
            }
            if (!isLiquid(to) && !isLiquid(from) && !isClimbable(to)
                    && !isNearLiquid(to) && !isNearLiquid(from) && !player.isGliding()
                    && now - data.getLastGlideTime() >= 3000L
                    && now - data.getLastFireworkBoost() >= 5000L) {
                // Yerçekimi tahmini: (sonY - 0.08) * 0.98
                double lastY = data.getLastMotion().getY();
                double exactGravity = 0.08;
                double exactDrag = 0.9800000190734863;
                double expectedY = (lastY - exactGravity) * exactDrag;
                if (Math.abs(expectedY) < 0.005) {
                    expectedY = 0.0;
                }
                double jumpMotionCheck = 0.41999998688697815;
                PotionEffect jumpCheckEffect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
                if (jumpCheckEffect != null) {
                    int amp = jumpCheckEffect.getAmplifier();
                    jumpMotionCheck += (amp + 1) * 0.1;
                }
                boolean isJump = data.getAirTicks() <= 2 && Math.abs(actualY - jumpMotionCheck) < 0.05;
                boolean nearSolid = isNearComplexBlock(to) || isNearComplexBlock(from) || isNearWall(to)
                        || isNearWall(from) || hasWallContact(to) || hasWallContact(from)
                        || isColliding(to.clone().add(0.0, 1.8, 0.0))
                        || isColliding(to.clone().add(0.0, -0.1, 0.0));
                boolean onSoulSand = false;
                try {
                    Block sb = to.clone().subtract(0.0, 0.3, 0.0).getBlock();
                    String sn = sb.getType().name();
                    onSoulSand = sn.contains(new String(decryptString("")))
                            || sn.contains(new String(decryptString("")));
                    if (!onSoulSand) {
                        sb = from.clone().subtract(0.0, 0.3, 0.0).getBlock();
                        sn = sb.getType().name();
                        onSoulSand = sn.contains(new String(decryptString("")))
                                || sn.contains(new String(decryptString("")));
                    }
                } catch (Throwable e) {}
                if (onSoulSand) {
                    nearSolid = true;
                    data.decrementBuffer(new String(decryptString("")), 0.8);
                    data.decrementBuffer(new String(decryptString("")), 0.8);
                    data.resetSimulationState();
                    return;
                }
                boolean downhillTerrain = isDownhillTerrain(player, from, to, actualMotion);
                double tolerance = computeTolerance(data, isMobile ? 0.1 : 0.06);
                if (nearSolid) {
                    tolerance += 0.04;
                }
                if (isBuilding) {
                    tolerance += 0.1;
                }
                if (downhillTerrain) {
                    tolerance += 0.12;
                }
                // Son hareketlerde düz (Y ~ 0) hava örnekleri sayılır
                int flatAirSamples = 0;
                int stableHoverSamples = 0;
                for (Vector sample : data.getMotionHistory()) {
                    if (Math.abs(sample.getY()) < 0.025) {
                        flatAirSamples++;
                    }
                    double sampleH = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
                    if (Math.abs(sample.getY()) < 0.025 && sampleH >= 0.18 && sampleH <= 0.42) {
                        stableHoverSamples++;
                    }
                    if (flatAirSamples >= 4 && stableHoverSamples >= 3) {
                        break;
                    }
                }
                boolean zeroGravityHover = data.getAirTicks() >= 14 && Math.abs(actualY) <= 0.025
                        && expectedY < -0.03 && !isJump && data.getAirTicks() > 16;
                boolean stableHorizontalHover = data.getAirTicks() >= 12 && Math.abs(actualY) <= 0.025
                        && actualH >= 0.18 && actualH <= 0.42 && stableHoverSamples >= 3
                        && data.getAirTicks() >= 12;
                boolean matchesPhysics = Math.abs(actualY - expectedY) < tolerance || isJump || pillarJump
                        || isNormalJump || isJumpingPattern || isConsecutiveJumps;
                if (zeroGravityHover || stableHorizontalHover) {
                    matchesPhysics = false;
                }
                if (data.getAirTicks() <= 2) {
                    data.decrementBuffer(new String(decryptString("")), 0.1);
                    return;
                }
                if (downhillTerrain && actualY <= 0.08 && actualY >= -0.36
                        && Math.abs(actualY) > 0.03) {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                    data.resetSimulationState();
                    return;
                }
                boolean wallJumpDescent = nearSolid && data.getAirTicks() <= 22 && actualY < 0.0
                        && actualY > -0.28 && actualH < 0.45 && Math.abs(actualY) > 0.03;
                if (wallJumpDescent) {
                    data.decrementBuffer(new String(decryptString("")), 0.45);
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                    data.decrementBuffer(new String(decryptString("")), 0.25);
                    data.resetSimulationState();
                    return;
                }
                boolean verticalHoverLike = data.getAirTicks() > 4 && Math.abs(actualY) < 0.025
                        && expectedY < -0.02 && flatAirSamples >= 2;
                boolean verticalMotionMismatch = data.getAirTicks() > 5
                        && Math.abs(actualY - expectedY) > tolerance + 0.08
                        && actualY > expectedY + 0.06
                        && (!nearSolid || actualY > 0.5 || zeroGravityHover) && !downhillTerrain
                        && (!(actualY > 0.25 && actualY < 0.55) || data.getAirTicks() > 10);
                boolean recentCombatAir = isRecentCombatAir(player, data, actualY, actualH);
                if (recentCombatAir && !stableHorizontalHover && !zeroGravityHover) {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                    data.decrementBuffer(new String(decryptString("")), 0.25);
                    data.resetSimulationState();
                    return;
                }
                if (stableHorizontalHover && !isMobile && data.getAirTicks() >= 12) {
                    double add = 1.2;
                    if (stableHoverSamples >= 4) {
                        add += 0.5;
                    }
                    data.incrementBuffer(new String(decryptString("")), add);
                    if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                        this.plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                actualY, actualH, data.getAirTicks(), stableHoverSamples), event);
                        data.setBuffer(new String(decryptString("")), 1.2);
                    }
                } else if (!matchesPhysics && !isMobile && actualY >= -0.5 && expectedY >= -0.5
                        && (verticalHoverLike || verticalMotionMismatch || zeroGravityHover)
                        && data.getAirTicks() >= 10) {
                    double increment = nearSolid && !zeroGravityHover ? 0.5 : 1.2;
                    if (zeroGravityHover) {
                        increment = 1.4;
                    }
                    if (data.getAirTicks() < 12) {
                        increment *= 0.45;
                    }
                    data.incrementBuffer(new String(decryptString("")), increment);
                    if (actualMotion.getY() > 0.0 && !isJump && data.getAirTicks() > 8) {
                        data.incrementBuffer(new String(decryptString("")), 0.2);
                    }
                    if (data.getBuffer(new String(decryptString(""))) > (zeroGravityHover ? 4.5 : 5.0)) {
                        this.plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                actualY, expectedY, data.getAirTicks()), event);
                        data.setBuffer(new String(decryptString("")), 1.5);
                    }
                } else if (Math.abs(actualMotion.getY()) < 0.025 && data.getAirTicks() > 12
                        && flatAirSamples >= 4 && !downhillTerrain && !isMobile) {
                    double add = nearSolid ? 0.7 : 1.1;
                    data.incrementBuffer(new String(decryptString("")), add);
                    if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                        this.plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                actualMotion.getY(), actualH, data.getAirTicks()), event);
                        data.setBuffer(new String(decryptString("")), 1.2);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.15);
                }
                // Düşüş sırasında ani yavaşlama (düşme hasarı sıfırlama)
                if (data.getAirTicks() > 6 && actualY > -0.02 && actualY < 0.0 && lastY < -0.04
                        && !isMobile && !data.isLagSpiking()) {
                    boolean nearWater = isLiquid(to) || isLiquid(from) || isNearLiquid(to)
                            || isNearLiquid(from);
                    boolean onSoftLanding = isSoftLanding(to) || isSoftLanding(from);
                    if (!nearWater && !onSoftLanding) {
                        data.incrementBuffer(new String(decryptString("")), 1.2);
                        double buffer = data.getBuffer(new String(decryptString("")));
                        if (buffer > 3.5) {
                            this.plugin.sendAlert(player, new String(decryptString("")),
                                    String.format(new String(decryptString("")),
                                    actualY, lastY, data.getAirTicks()), event);
                            data.setBuffer(new String(decryptString("")), 1.5);
                        }
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.5);
                    }
                }
                // Havada yatay hız sınırı
                if (data.getAirTicks() > 8 && !isMobile) {
                    double flySpeedAttr = getFlySpeedAttribute(player);
                    double maxH = player.isSprinting() ? 0.55 : 0.42;
                    maxH += (flySpeedAttr - 0.1) / 0.1 * 0.08;
                    maxH += Math.min(0.08, Math.max(0, data.getPing() - 80) * 0.0004);
                    if (data.getAirTicks() <= 30) {
                        maxH += 0.08;
                    }
                    if (player.isSprinting()) {
                        maxH += 0.04;
                    }
                    boolean isSprintJumpCoast = player.isSprinting() && data.getAirTicks() <= 16;
                    double airExcess = actualH - maxH;
                    if (airExcess > 0.06 && actualY > -0.1 && !isSprintJumpCoast) {
                        data.incrementBuffer(new String(decryptString("")),
                                0.8 + airExcess * 4.0);
                        if (data.getBuffer(new String(decryptString(""))) > 3.2) {
                            this.plugin.sendAlert(player, new String(decryptString("")),
                                    String.format(new String(decryptString("")),
                                    actualH, maxH, data.getAirTicks()), event);
                            data.setBuffer(new String(decryptString("")), 1.2);
                        }
                    }
                }
                return;
            }
            data.decrementBuffer(new String(decryptString("")), 0.1);
            return;
        }
        if (wallClimbContext && actualY > -0.12 && actualY < 0.42) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }
        if (standingOnBoat) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
        }
        if (isMovementGraceActive(player, data)) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 0.2);
        } else {
            data.setBuffer(new String(decryptString("")), 0.0);
        }
        data.decrementBuffer(new String(decryptString("")), 0.1);
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            data.resetSimulationState();
        }
    }

    public void handleSpeedCheck(Player player, PlayerData data, org.bukkit.util.Vector actualMotion,
            double actualH_real, Location from, Location to, boolean isActuallyOnGround, PlayerMoveEvent event) {
        if (MovementDispatcher.packetPipelineMovementActive(plugin))
            return;
        double actualH = actualH_real;
        if (actualH > 0.55) {
            double ratio = actualH_real / 0.42;
            if (ratio > 1.25)
                actualH = actualH_real / ratio;
        }
        boolean isMobile = data.isMobile();
        long now = System.currentTimeMillis();
        boolean isVerifiedStep = StepVerifier.isVerifiedStep(data, from, to,
                actualMotion.getX(), actualMotion.getY(), actualMotion.getZ(),
                data.wasLastOnGround(), isActuallyOnGround);
        boolean isOnLadderForBypass = player.isClimbing()
                || data.getBuffer(new String(decryptString(""))) > 0.0
                || isClimbable(from) || isClimbable(to);
        if (!isOnLadderForBypass) {
            if (isNearClimbable(from) && actualMotion.getY() <= 0.08)
                isOnLadderForBypass = true;
            else if (isNearClimbable(to) && actualMotion.getY() <= 0.08)
                isOnLadderForBypass = true;
        }
        boolean fallingClearly = data.getAirTicks() >= 8
                && actualMotion.getY() < -0.55
                && actualH <= 0.70
                && !isOnLadderForBypass;

        if (isOnLadderForBypass) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.decrementBuffer(new String(decryptString("")), 0.55);
            return;
        }
        boolean elytraInertiaActive = player.isGliding()
                || (now - data.getVerifiedGlideTime()) < 2500L
                || (now - data.getLastGlideTime()) < 4000L
                || (data.getElytraLandingTime() > 0 && (now - data.getElytraLandingTime()) < 5000L)
                || (now - data.getLastFireworkBoost()) < 5000L;
        // Blatant hard caps; a buffered but not yet alerting violation skips the rest of these checks.
        farmChecks:
        if (!isMobile && !PlayerModes.inVehicle(player) && player.getVehicle() == null && !player.isSwimming()
                && !player.isGliding() && !player.isRiptiding()
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !data.isTeleportExempt()
                && now - data.getLastVehicleExitTime() >= 5000L && !elytraInertiaActive) {
            boolean insideCeiling = isSolid(to.clone().add(0, 2.0, 0))
                    || isSolid(to.clone().add(0, 1.8, 0));
            double verifiedStepBonus = isVerifiedStep ? 0.10 : 0.0;
            double farmMul = 1.0;
            double farmBuffer = 0.0;
            double farmJumpBonus = 0.0;
            try {
                farmMul = MovementModifiers3.movementSpeedMultiplier(player);
                farmBuffer += MovementModifiers3.horizontalUncertainty(player);
                farmJumpBonus = MovementModifiers3.jumpHorizontalBoost(player);
            } catch (Throwable ignored1) {
            }
            double farmGroundHardCap = (insideCeiling ? 0.90 : 0.85) * farmMul + verifiedStepBonus + farmBuffer
                    + farmJumpBonus;
            double farmAirHardCap = (insideCeiling ? 0.95 : 0.90) * farmMul + verifiedStepBonus + farmBuffer + farmJumpBonus;

            boolean hasActiveKnockback = data.isVelocityExempt()
                    || now - data.getLastVelocityTime() < 1800L
                    || now - data.getLastDamageTime() < 1800L
                    || data.getTicksSinceVelocity() < 28
                    || data.hasRecentExplosionVelocity()
                    || now - data.getLastExplosionTime() < 2500L;
            boolean recentServerLag = data.isLagSpiking()
                    || data.getPingVariance() > 80.0
                    || data.getPing() > 200;

            if (!hasActiveKnockback && !recentServerLag
                    && actualH > farmGroundHardCap && data.getAirTicks() <= 1) {
                boolean validAirborne = isValidAirborneMove(player, data, from, to, actualMotion, actualH);
                if (!validAirborne) {
                    data.incrementBuffer(new String(decryptString("")), actualH >= 0.55 ? 3.0 : 1.5);
                    if (data.getBuffer(new String(decryptString("")))
                            >= 1.0 || actualH >= 0.95 * farmMul) {
                        double movementSpeed = getMovementSpeed(player);
                        double maxG = Math.max(0.15, movementSpeed * 1.3);
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString(""))
                                        ,
                                        actualH, maxG, insideCeiling),
                                event);
                        data.setBuffer(new String(decryptString("")), 0.0);
                        data.setBuffer(new String(decryptString("")), 0.3);
                        data.setBuffer(new String(decryptString("")),
                                Math.max(data.getBuffer(
                                        new String(decryptString(""))), 8.0));
                        return;
                    }
                    break farmChecks;
                }
            }

            if (!hasActiveKnockback && !recentServerLag
                    && actualH > farmAirHardCap
                    && data.getAirTicks() > 2
                    && !isValidAirborneMove(player, data, from, to, actualMotion, actualH)) {
                data.incrementBuffer(new String(decryptString("")),
                        actualH >= 0.55 ? 3.0 : 1.5);
                if (data.getBuffer(new String(decryptString("")))
                        >= 2.5 || actualH >= 1.35 * farmMul) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    actualH, data.getAirTicks(), insideCeiling),
                            event);
                    data.setBuffer(new String(decryptString("")), 0.0);
                    data.setBuffer(new String(decryptString("")), 0.3);
                    data.setBuffer(new String(decryptString("")),
                            Math.max(data.getBuffer(
                                    new String(decryptString(""))), 8.0));
                    return;
                }
                break farmChecks;
            }
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }

        boolean recentCombat = (now - data.getLastDamageTime()) < 1800L
                || (now - data.getLastVelocityTime()) < 1600L
                || data.getTicksSinceVelocity() < 28;
        boolean combatAirborneKnockback = recentCombat
                && data.getAirTicks() > 0
                && data.getAirTicks() <= 25;
        if (!data.isMovementExempt() && !PlayerModes.inVehicle(player) && player.getVehicle() == null
                && !player.isSwimming() && !player.isGliding() && !player.isRiptiding()
                && now - data.getLastRiptideTime() >= 3000L
                && !data.isVelocityExempt() && !combatAirborneKnockback
                && !(recentCombat && actualH < 0.85)
                && now - data.getLastLungeTime() >= 1200L
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !isLiquid(to) && !isLiquid(from)
                && now - data.getLastExplosionTime() >= 3500L
                && !data.hasRecentExplosionVelocity()
                && now - data.getLastUseItemTime() >= 1200L
                && now - data.getLastBlockInteractionTime() >= 900L
                && !elytraInertiaActive) {

            if (data.getBuffer(new String(decryptString(""))) <= 3.0
                    && now - data.getLastVehicleExitTime() >= 5000L) {
                double baseSpeed = getMovementSpeed(player);
                org.bukkit.util.Vector lastMot = data.getLastMotion();
                double hStart = Math.sqrt(lastMot.getX() * lastMot.getX() + lastMot.getZ() * lastMot.getZ());
                boolean isSprinting = player.isSprinting();
                if (!isSprinting) {
                    java.util.List<Long> toggles = data.getSprintToggleTimes();
                    if (!toggles.isEmpty() && (now - toggles.get(0)) < 300L)
                        isSprinting = true;
                    else if ((now - data.getLastAttackTime()) < 250L)
                        isSprinting = true;
                    else if (hStart > 0.235)
                        isSprinting = true;
                }
                double slipFrom = getSlipperiness(from);
                double fFrom = slipFrom * 0.91f;
                double targetMomentum = 0.16277136 / (fFrom * fFrom * fFrom);
                double targetWS = baseSpeed * targetMomentum;
                if (isSprinting)
                    targetWS *= 1.3;
                if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                    int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
                    targetWS *= (1.0 - (0.15 * (amp + 1)));
                }
                targetWS = Math.max(0.0, targetWS);
                double maxPossibleAir = (baseSpeed * 1.3) / (1.0 - fFrom);
                if (maxPossibleAir < 0.15)
                    maxPossibleAir = 0.15;
                double expected = 0.2857671997172534;
                if (isSprinting) {
                    expected = 0.2857671997172534;
                } else {
                    expected = 0.22;
                }
                if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                    int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                    expected += (amp + 1) * 0.06;
                }
                double baseG = isSprinting ? 0.13 : 0.10;
                if (baseSpeed > baseG)
                    expected += (baseSpeed - baseG) * 3.5;
                double exJumpFinal = expected + (isSprinting ? 0.38 : 0.18);
                double rawSpeedAbsoluteMax = (expected * 1.55) + (isSprinting ? 0.12 : 0.04);
                double expAir;
                if (isActuallyOnGround && data.getAirTicks() <= 0) {
                    double airStartH = Math.min(hStart, expected);
                    expAir = (airStartH * fFrom) + targetWS;
                    expAir = Math.min(expAir, expected * 1.06);
                    double frictionOnlyMaxAir = (expected * fFrom) + targetWS;
                    expAir = Math.min(expAir, frictionOnlyMaxAir * 1.06);
                    java.util.List<Long> toggles = data.getSprintToggleTimes();
                    boolean recentSprintToggleAbsolute = !toggles.isEmpty()
                            && System.currentTimeMillis() - toggles.get(0) < 150L;
                    double slipTo = getSlipperiness(to);
                    double fTo = slipTo * 0.91f;
                    boolean justLanded = data.getGroundTicks() <= 1;
                    MovementPrediction.TrafficContext predictionCtx = new MovementPrediction.TrafficContext(
                            airStartH, fFrom, fTo, baseSpeed, isSprinting, recentSprintToggleAbsolute, justLanded);
                    double bestCaseGround = MovementPrediction.bestCaseExpected(predictionCtx);
                    expAir = Math.max(expAir, Math.min(bestCaseGround, exJumpFinal));
                } else {
                    double jumpReferenceDrag = data.getAirTicks() <= 1 ? exJumpFinal
                            : rawSpeedAbsoluteMax;
                    double airStartH = Math.min(hStart, expected);
                    expAir = (airStartH * 0.91f) + (isSprinting ? 0.026 : 0.02);
                    if (data.getAirTicks() <= 1 && isSprinting && actualMotion.getY() > 0.0)
                        expAir += 0.20;
                    double frictionOnlyAir = (expected * 0.91f) + (isSprinting ? 0.026 : 0.02);
                    if (data.getAirTicks() <= 1 && isSprinting)
                        frictionOnlyAir = Math.min(jumpReferenceDrag, expected + 0.18);
                    expAir = Math.min(expAir, jumpReferenceDrag);
                    expAir = Math.min(expAir, frictionOnlyAir * 1.06);
                }
                double tolerance = computeTolerance(data, isMobile ? 0.14 : 0.045);
                if (isVerifiedStep)
                    tolerance += 0.10;
                if (player.hasPotionEffect(PotionEffectType.SPEED))
                    tolerance += (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.04;
                if (data.getAirTicks() > 0 && isSprinting)
                    tolerance += 0.06;
                if (data.getAirTicks() > 0 && data.getAirTicks() <= 16)
                    tolerance += 0.05; // ticks 1-16
                boolean nearCeiling_heapJump = isSolid(to.clone().add(0, 2.0, 0))
                        || isSolid(to.clone().add(0, 1.8, 0))
                        || isSolid(to.clone().add(0, 2.1, 0));
                if (nearCeiling_heapJump) {
                    tolerance += 0.15;
                    expAir += 0.08;
                }
                // Absolute horizontal cap by movement phase: jump tick, airborne, or on ground.
                double universalMaxHAir;
                if (data.getAirTicks() <= 1)
                    universalMaxHAir = exJumpFinal;
                else if (data.getAirTicks() > 0)
                    universalMaxHAir = rawSpeedAbsoluteMax;
                else
                    universalMaxHAir = (expected * 1.12);
                double movementEnvelopeMaxH = (expected * 1.25) + (isSprinting ? 0.08 : 0.0);
                if (fallingClearly) {
                    double recentlyMeasuredQuick = Math.max(hStart,
                            Math.hypot(data.getSimVelX(), data.getSimVelZ()));
                    movementEnvelopeMaxH = Math.max(movementEnvelopeMaxH,
                            Math.min(0.70, recentlyMeasuredQuick + 0.07));
                    tolerance += 0.05;
                }
                if (player.hasPotionEffect(PotionEffectType.SPEED))
                    movementEnvelopeMaxH += (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.07;
                double tolerantMaxHAir = Math.min(universalMaxHAir, movementEnvelopeMaxH);
                if (now - data.getLastDamageTime() < 1200L
                        || now - data.getLastVelocityTime() < 1000L
                        || data.getTicksSinceVelocity() < 16) {
                    tolerantMaxHAir = Math.max(tolerantMaxHAir, rawSpeedAbsoluteMax + 0.12);
                    tolerantMaxHAir = Math.min(tolerantMaxHAir, movementEnvelopeMaxH + 0.18);
                    tolerance += 0.08;
                }
                if (actualH > tolerantMaxHAir + tolerance && !isMobile) {
                    if (fallingClearly) {
                        double fallH = Math.max(hStart, Math.hypot(data.getSimVelX(), data.getSimVelZ()));
                        double airEnvelope = Math.min(0.70, fallH + 0.07);
                        if (actualH <= airEnvelope) {
                            data.decrementBuffer(new String(decryptString("")), 0.60);
                            data.decrementBuffer(new String(decryptString("")), 0.60);
                            return;
                        }
                    }
                    double excess = actualH - (tolerantMaxHAir + tolerance);
                    if (excess >= 0.02) {
                        double absInc = excess < 0.08
                                ? 0.80 + (excess * 4.0)
                                : 2.00 + (excess * 8.0);
                        data.incrementBuffer(new String(decryptString("")), absInc);
                        data.incrementBuffer(new String(decryptString("")),
                                excess < 0.08 ? 1.0 : 2.0);
                        double absAlert = excess >= 0.15 ? 1.0 : (excess >= 0.08 ? 1.5 : 2.2);
                        if (data.getBuffer(new String(decryptString("")))
                                >= absAlert || data.getBuffer(
                                        new String(decryptString("")))
                                        >= 2.5
                                || excess >= 0.25) {
                            plugin.sendAlert(player,
                                    new String(decryptString("")),
                                    String.format(
                                            new String(decryptString("")),
                                            actualH, (tolerantMaxHAir + tolerance), excess, data.getAirTicks()),
                                    event);
                            data.setBuffer(new String(decryptString("")), 0.4);
                            data.setBuffer(
                                    new String(decryptString("")),
                                    0.8);
                        }
                    }
                }
                double modMul_f = 1.0;
                try {
                    modMul_f = MovementModifiers3.movementSpeedMultiplier(player);
                } catch (Throwable ignored2) {
                }
                double modBuf_f = 0.0;
                try {
                    modBuf_f = MovementModifiers3.horizontalUncertainty(player);
                } catch (Throwable ignored3) {
                }
                double modJump_f = 0.0;
                try {
                    modJump_f = MovementModifiers3.jumpHorizontalBoost(player);
                } catch (Throwable ignored4) {
                }
                double blatantGroundCap = (nearCeiling_heapJump ? 0.90 : 0.85) * modMul_f + modJump_f + modBuf_f;
                if (actualH > blatantGroundCap && !isMobile) {
                    if (data.getAirTicks() <= 1 && !isValidAirborneMove(player, data, from, to, actualMotion, actualH)) {
                        data.incrementBuffer(new String(decryptString("")),
                                actualH >= 0.55 ? 3.0 : 1.5);
                        if (data.getBuffer(new String(decryptString("")))
                                >= 1.0 || actualH >= 0.95 * modMul_f) {
                            plugin.sendAlert(player,
                                    new String(decryptString("")),
                                    String.format(new String(
                                            decryptString("")),
                                            actualH, maxPossibleAir, nearCeiling_heapJump),
                                    event);
                            data.setBuffer(
                                    new String(decryptString("")),
                                    0.0);
                            data.setBuffer(
                                    new String(decryptString("")),
                                    0.3);
                        }
                        return;
                    }
                }
                double blatantAirCap = (nearCeiling_heapJump ? 1.00 : 0.95) * modMul_f + modJump_f + modBuf_f + 0.08;
                boolean isJumpBlather_f = checkVerticalMotion(data, actualMotion);
                boolean isDraggingSpeedfull = data.getAirTicks() > 10 && actualH > 0.66 && actualMotion.getY() > -0.08;
                boolean recentHighKnockback = data.hasRecentExplosionVelocity()
                        || (System.currentTimeMillis() - data.getLastExplosionTime()) < 5000L
                        || (System.currentTimeMillis() - data.getLastVelocityTime()) < 3000L;
                if (actualH > blatantAirCap && data.getAirTicks() > 2 && !isMobile) {
                    if (recentHighKnockback) {
                    } else if (isValidAirborneMove(player, data, from, to, actualMotion, actualH)) {
                    } else {
                        data.incrementBuffer(new String(decryptString("")), 1.25);
                        if (data.getBuffer(new String(decryptString("")))
                                >= 1.0) {
                            String check = (!isJumpBlather_f && !isDraggingSpeedfull)
                                    ? new String(
                                            decryptString(""))
                                    : new String(decryptString(""));
                            plugin.sendAlert(player, check,
                                    String.format(new String(
                                            decryptString("")),
                                            actualH, data.getAirTicks(), nearCeiling_heapJump),
                                    event);
                            data.setBuffer(
                                    new String(decryptString("")),
                                    0.0);
                            data.setBuffer(
                                    new String(decryptString("")),
                                    0.5);
                        }
                        return;
                    }
                }
                data.decrementBuffer(new String(decryptString(""))
                        , 0.08);

                if (actualH > expAir + tolerance) {
                    data.incrementBuffer(new String(decryptString(""))
                            , 1.25);
                    if (data.getBuffer(
                            new String(decryptString("")))
                            > 12.0) {
                        data.incrementBuffer(new String(decryptString(""))
                                , 1.0);
                        data.setBuffer(new String(decryptString(""))
                                , 8.0);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString(""))
                            , 0.5);
                }

                double relTolerance = tolerance + 0.05;
                boolean insideNormalBhopWindow = !isMobile && actualH <= 0.42 && actualH >= 0.20;

                if (actualH > expAir + relTolerance) {
                    double exceed = actualH - (expAir + relTolerance);
                    if (exceed >= 0.018 && (!insideNormalBhopWindow || exceed >= 0.028)) {
                        boolean physicallySuspicious = data.getAirTicks() <= 1
                                && actualH > 1.0;
                        if (exceed > 0.22 && !isMobile && !data.isLagSpiking()
                                && (isJumpBlather_f || isDraggingSpeedfull
                                        || physicallySuspicious)) {
                            data.incrementBuffer(
                                    new String(decryptString("")),
                                    0.70);
                            if (data.getBuffer(new String(
                                    decryptString("")))
                                    > 2.80) {
                                String check = (!isJumpBlather_f && !isDraggingSpeedfull)
                                        ? new String(
                                                decryptString(""))
                                        : new String(
                                                decryptString(""));
                                plugin.sendAlert(player, check,
                                        String.format(new String(
                                                decryptString("")),
                                                actualH,
                                                (expAir + relTolerance)),
                                        event);
                                data.setBuffer(
                                        new String(decryptString("")),
                                        0.0);
                                data.setBuffer(new String(
                                        decryptString("")),
                                        0.5);
                            }
                            return;
                        }

                        boolean hardSpeedformFlag = data.getBuffer(new String(
                                decryptString("")))
                                > 7.0;
                        boolean repeatedSprintBurstOverflow = data.getBhopStreak() > 14 && exceed > 0.05;
                        boolean speedformMagnitudeLow = !isMobile && actualH < 0.60
                                && exceed < 0.12
                                && !hardSpeedformFlag
                                && !repeatedSprintBurstOverflow;

                        boolean isSprintBurst = !isMobile && actualH < 0.60 && !hardSpeedformFlag
                                && (data.getAirTicks() > 0 && data.getAirTicks() <= 14
                                        || !(!insideNormalBhopWindow
                                                && !isValidSprintJump(player, from, to, actualMotion)
                                                && !isNearComplexBlock(to) && !isNearComplexBlock(from)
                                                && !data.isOnSlabOrStair()
                                                && now - data.getLastDamageTime() >= 2000L
                                                && data.getBhopStreak() < 2));

                        if (speedformMagnitudeLow || insideNormalBhopWindow) {
                            double softSpeedPreviousBuffer = Math.min(0.35,
                                    0.08 + (exceed * 1.20));
                            data.incrementBuffer(new String(decryptString("")),
                                    softSpeedPreviousBuffer);
                            double softBufferInc = Math.min(0.45, 0.10 + (exceed * 1.50));
                            data.incrementBuffer(
                                    new String(decryptString("")),
                                    softBufferInc);
                        } else {
                            data.decrementBuffer(new String(
                                    decryptString("")),
                                    0.15);
                            double inc = isMobile ? 1.0
                                    : 0.45 + (exceed * 3.5);
                            if (repeatedSprintBurstOverflow && exceed > 0.04)
                                inc *= 1.25;

                            if (isSprintBurst)
                                inc *= 0.40;

                            if (!isMobile && data.getAirTicks() > 0 && data.getAirTicks() <= 14
                                    && actualH < 0.60)
                                inc *= 0.55;

                            if (!isMobile && exceed > 0.10)
                                inc += 0.15;

                            if (isSprintBurst)
                                inc = Math.min(inc, 0.40);

                            data.incrementBuffer(new String(
                                    decryptString("")),
                                    inc);
                        }

                        double buffThreshold = (isSprintBurst || insideNormalBhopWindow) ? 5.5 : 3.8;
                        if (data.getBuffer(new String(
                                decryptString("")))
                                >= buffThreshold) {
                            String check = (!isJumpBlather_f && !isDraggingSpeedfull)
                                    ? new String(
                                            decryptString(""))
                                    : new String(
                                            decryptString(""));
                            plugin.sendAlert(player, check,
                                    String.format(new String(
                                            decryptString("")),
                                            actualH,
                                            (expAir + relTolerance)),
                                    event);
                            data.setBuffer(new String(
                                    decryptString("")),
                                    Math.min(1.20, buffThreshold * 0.25));
                        }
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.2);
                        data.decrementBuffer(new String(decryptString("")), 0.12);
                    }
                } else {
                    double bufferDecay = data.getBuffer(new String(
                            decryptString("")))
                            > 5.0 ? 0.20 : 0.50;
                    data.decrementBuffer(new String(
                            decryptString("")),
                            bufferDecay);
                    data.decrementBuffer(new String(
                            decryptString("")),
                            0.40);
                }
                return;
            }
        }
        data.decrementBuffer(new String(decryptString(""))
                , 0.25);
        data.decrementBuffer(new String(decryptString(""))
                , 0.60);
        data.decrementBuffer(new String(decryptString(""))
                , 0.60);
    }

    // Last seen [look yaw, movement direction] per player
    private final ConcurrentHashMap<UUID, double[]> lastLookAndMove = new ConcurrentHashMap<>();
    // Sliding window of [turning_flag, lockstep_flag] samples per player
    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> pendingWindows = new ConcurrentHashMap<>();

    private static double normalizeAngle(double deg) {
        deg %= 360.0;
        while (deg > 180.0) deg -= 360.0;
        while (deg < -180.0) deg += 360.0;
        return deg;
    }

    private static double interquartileRange(List<Float> samples, int window) {
        if (samples == null || samples.size() < 4) return 999.0;
        int n = Math.min(window, samples.size());
        List<Float> sorted = new ArrayList<>(n);
        for (int i = 0; i < n; i++) sorted.add(samples.get(i));
        Collections.sort(sorted);
        int q1i = Math.max(0, n / 4);
        int q3i = Math.min(n - 1, 3 * n / 4);
        return Math.abs(sorted.get(q3i) - sorted.get(q1i));
    }

    /**
     * Turn→lockstep timing check.
     * Detects if player's movement direction sweeps in lockstep with camera rotation.
     */
    private void checkLockstepTurning(Player player, PlayerData data,
            Vector actualMotion, double actualH, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        UUID uuid = player.getUniqueId();

        if (data.isTeleportExempt() || data.isVelocityExempt()
                || data.isLagSpiking() || data.isMobile()
                || player.isGliding() || PlayerModes.inVehicle(player)
                || player.isSwimming() || data.isMovementExempt()
                || actualH < 0.06) {
            lastLookAndMove.remove(uuid);
            pendingWindows.remove(uuid);
            return;
        }

        boolean conventionalForwardSprint = data.isLastDeclaredForward()
                && !data.isLastDeclaredBackward();
        if (conventionalForwardSprint) {
            lastLookAndMove.remove(uuid);
            pendingWindows.remove(uuid);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        double negX  = -actualMotion.getX();
        double moveDir = Math.toDegrees(Math.atan2(negX, actualMotion.getZ()));
        double lookYaw = player.getLocation().getYaw();

        double[] prev = lastLookAndMove.put(uuid, new double[]{ lookYaw, moveDir });
        if (prev == null) return;

        double yawDelta = normalizeAngle(lookYaw - prev[0]);
        double movDelta = normalizeAngle(moveDir  - prev[1]);

        boolean isTurningTick = Math.abs(yawDelta) > 2.0;
        ArrayDeque<double[]> win = pendingWindows.computeIfAbsent(
                uuid, k -> new ArrayDeque<>());

        boolean inLockstep = isTurningTick && Math.abs(normalizeAngle(yawDelta - movDelta)) < 3.0;
        win.addLast(new double[]{ isTurningTick ? 1.0 : 0.0, inLockstep ? 1.0 : 0.0 });
        if (win.size() > 40) win.removeFirst();

        int turningTicks = 0, lockstepTicks = 0;
        for (var t : win) {
            if (t[0] > 0.5) {
                turningTicks++;
                if (t[1] > 0.5) lockstepTicks++;
            }
        }

        if (turningTicks >= 12) {
            double ratio = (double) lockstepTicks / turningTicks;
            if (ratio > 0.9) {
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    ratio, turningTicks), event);
                    data.setBuffer(new String(decryptString("")), 2.5);
                    win.clear();
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
        }
    }

    public void handleStepCheck(Player player, PlayerData data, Vector actualMotion, Location to,
                                PlayerMoveEvent event) {
        MovementTimelineAnalyzer.Analysis packetStep = MovementTimelineAnalyzer.analyze(data, player,
                event != null ? event.getFrom() : null, to);
        if (packetStep.suspicious()) {
            data.incrementBuffer(new String(decryptString("")), 2.4);
            data.incrementBuffer(new String(decryptString("")), 2.0);
            if (data.getBuffer(new String(decryptString(""))) >= 2.8
                    || data.getBuffer(new String(decryptString(""))) >= 3.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                packetStep.kind(), packetStep.dy(), packetStep.horizontal(),
                                packetStep.positiveSegments(), packetStep.elapsedMs()), event);
                data.setBuffer(new String(decryptString("")), 1.0);
                data.setBuffer(new String(decryptString("")), 1.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.4);
        }

        if (data.isTeleportExempt() || data.isVelocityExempt()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isGliding() || player.isFlying() || PlayerModes.inVehicle(player)
                || data.getBuffer(new String(decryptString(""))) > 0.1
                || data.getBuffer(new String(decryptString(""))) > 1.5) {
            return;
        }
        double yChange = actualMotion.getY();

        double maxStep = 0.6;
        PotionEffect jump = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jump != null) maxStep += 0.2 * (jump.getAmplifier() + 1);

        boolean recentlyGrounded = data.getGroundTicks() > 1 || data.getAirTicks() <= 1;

        // ── Contexts to exclude ───────────────────────────────────────────────
        boolean inLiquid = isLiquid(to) || isLiquid(event.getFrom()) || isNearLiquid(to) || isNearLiquid(event.getFrom());
        boolean onClimbable = isNearClimbable(to) || isNearClimbable(event.getFrom());
        boolean nearLiquidEdge = isLiquid(to.clone().add(0, -0.5, 0))
                || isLiquid(event.getFrom().clone().add(0, -0.5, 0));
        boolean nearWall = isNearWall(to) || isNearWall(event.getFrom());
        boolean onIce = isIceAt(to) || isIceAt(event.getFrom())
                || isPackedIceAt(to) || isPackedIceAt(event.getFrom());
        boolean onSlime = isSlimeAt(to) || isSlimeAt(event.getFrom());
        boolean inJumpBurst = actualMotion.getY() > 0.31 && data.getAirTicks() < 4;

        if (!inLiquid && !onClimbable && !nearLiquidEdge && !onIce && !onSlime && !inJumpBurst) {
            boolean hasPhysicsContext = data.isOnSlabOrStair()
                    || isNearSlab(to)
                    || isNearSlab(event.getFrom())
                    || isNearStair(to)
                    || isNearStair(event.getFrom());

            if (yChange > maxStep && yChange < 2.5 && recentlyGrounded) {
                if (!hasPhysicsContext) {
                    double overshoot = yChange - maxStep;
                    double add = 1.8 + Math.max(0.0, overshoot) * 2.8;
                    data.incrementBuffer(new String(decryptString("")), add);

                    if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                        yChange, maxStep, data.getGroundTicks()), event);
                        data.setBuffer(new String(decryptString("")), 1.5);
                    }
                } else if (yChange > 0.95) {
                    data.incrementBuffer(new String(decryptString("")), 1.2);
                    if (data.getBuffer(new String(decryptString(""))) >= 4.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                        yChange), event);
                        data.setBuffer(new String(decryptString("")), 1.5);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.3);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.15);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }
    }

    public void handleNoFallCheck(Player player, PlayerData data, Location to, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        if (PlayerModes.inVehicle(player) || (data.getTickCount() - data.getLastStandingOnBoatTick()) < 20) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        if (data.isTeleportExempt() || data.isVelocityExempt()
                || player.isGliding() || player.isFlying() || player.getAllowFlight()
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isSwimming() || player.isRiptiding()) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        Location fromLoc = null;
        if (event != null && event.getFrom() != null) {
            fromLoc = event.getFrom();
        }
        MoveFrame frame = data.lastMoveFrame();
        if (fromLoc == null && frame != null && frame.from != null) {
            fromLoc = frame.from;
        }
        if (fromLoc == null && frame != null && frame.motion != null && to != null) {
            fromLoc = to.clone().subtract(frame.motion.getX(), frame.motion.getY(), frame.motion.getZ());
        }
        if (fromLoc == null || to == null) return;

        if (isNearLiquid(to) || isNearLiquid(fromLoc) || isNearCobweb(to) || isNearCobweb(fromLoc)
                || isOnBounceSurface(to) || isOnBounceSurface(fromLoc)) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // Wall contact only counts when a climbable block is nearby as well
        boolean climbableEdgeContext = isNearClimbable(to) || isNearClimbable(fromLoc)
                || ((hasWallContact(to) || hasWallContact(fromLoc)
                || isNearWall(to) || isNearWall(fromLoc))
                && (hasClimbableNearby(to) || hasClimbableNearby(fromLoc)));
        if (climbableEdgeContext) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        Vector actualMotion = to.toVector().subtract(fromLoc.toVector());
        double yMotion = actualMotion.getY();
        double horizontal = Math.hypot(actualMotion.getX(), actualMotion.getZ());
        boolean claimedGround = data.isClientOnGround();
        boolean serverGround = isFeetSupport(to);
        double serverFall = data.getServerFallDistance();
        float clientFall = player.getFallDistance();

        if (yMotion < -0.08 && !serverGround) {
            data.updateYMotion(yMotion);
        }

        if (claimedGround && !serverGround && yMotion < -0.08 && data.getFallingTicks() >= 1) {
            double add = 1.4;
            if (serverFall > 2.0) add += 0.8;
            if (serverFall > 3.5) add += 1.2;
            if (yMotion < -0.25) add += 0.6;
            data.incrementBuffer(new String(decryptString("")), add);
            data.registerSignal(new String(decryptString("")), Math.min(3.0, add), System.currentTimeMillis());

            if (data.getBuffer(new String(decryptString(""))) >= 2.8) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), serverFall, data.getFallingTicks(), yMotion), event);
                data.setBuffer(new String(decryptString("")), 1.0);
            }
            return;
        }
        if (serverGround && serverFall >= 3.0) {
            if (claimedGround && (clientFall + 0.5 >= serverFall * 0.45)) {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            } else {
                data.incrementBuffer(new String(decryptString("")), 2.2);
                if (data.getBuffer(new String(decryptString(""))) >= 2.8) {
                    plugin.sendAlert(player, new String(decryptString("")),
                          String.format(new String(decryptString("")), serverFall, clientFall), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            }
            data.resetFallingTicks();
            return;
        }
        if (!claimedGround && !serverGround && serverFall > 2.5 && yMotion < -0.2) {
            if (clientFall + 1.0 < serverFall * 0.5) {
                data.incrementBuffer(new String(decryptString("")), 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 3.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), serverFall, clientFall), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
                return;
            }
        }

        if (serverGround || yMotion >= 0.0) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        if (isValidSprintJump(player, fromLoc, to, actualMotion) && data.getFallingTicks() <= 12) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 0.6);
        }
        else {
            data.decrementBuffer(new String(decryptString("")), 0.12);
        }
    }

    private boolean isOnBounceSurface(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Location[] checks = { loc, loc.clone().add(0, -0.6, 0) };
        for (Location check : checks) {
            Material type = check.getBlock().getType();
            if (type == Material.SLIME_BLOCK || type == Material.HAY_BLOCK
                    || type == Material.HONEY_BLOCK || type == Material.POWDER_SNOW
                    || type.name().contains(new String(decryptString("")))) {
                return true;
            }
        }
        return false;
    }

    public void handleFastClimbCheck(Player player, PlayerData data, Location to, Vector actualMotion, PlayerMoveEvent event) {
        Location fromHint = event != null ? event.getFrom() : null;
        handleFastClimbCheck(player, data, fromHint, to, actualMotion, event);
    }

    // Per-player tracking for ground reference and max jump height
    private static final class FlightState {
        double groundY;           // Y level where player left the ground
        double maxY;              // highest Y observed in the ascent arc
        boolean tracking;
        int lastBigJumpTick = -1000; // Tick of the last large upward jump
        double lastBigJumpY = 0.0;   // Y position at big jump
        int consecutiveZeroDeltaYTicks = 0; // Count of consecutive zero/near-zero deltaY while airborne
        int consecutiveSyntheticGlideTicks = 0; // Count of consecutive synthetic glide ticks
        int postJumpHoverTicks = 0;  // Count of ticks hovering after jump without falling
        int sustainedAscentTicks = 0; // Count of consecutive ticks with persistent upward deltaY
        double lastDeltaY = 0.0;     // Last observed deltaY
        double lastDeltaYVariance = 0.0; // Variance in recent deltaY
        int stableDeltaYRunLength = 0; // Count of consecutive stable deltaY ticks
    }

    /**
     * Returns the best reference Y for hover calculation.
     * Scans backwards through the history samples to find the most recent
     * DISTINCT Y value (i.e. a Y that differs from the current Y by more than 1e-4),
     * then falls back to the previous Y motion and the last motion's Y.
     */
    private double findReferenceY(List<Double> vec3dHistory, double positionCheckY, PlayerData data) {
        // Walk backwards through the history to find a distinct Y reference.
        if (vec3dHistory != null) {
            // The scan runs from the end of the list, so the first distinct sample found is the
            // one nearest the end.
            for (int i = vec3dHistory.size() - 1; i >= 0; i--) {
                Double sample = vec3dHistory.get(i);
                if (sample != null && Math.abs(sample - positionCheckY) > 1e-4) {
                    return sample;
                }
            }
        }
        // Fallback to last tracked Y motion value
        double prevY = data.getPrevYMotion();
        if (Math.abs(prevY - positionCheckY) > 1e-4) return prevY;
        // Last resort: the very last motion's position
        if (data.getLastMotion() != null && Math.abs(data.getLastMotion().getY() - positionCheckY) > 1e-4) {
            return data.getLastMotion().getY();
        }
        // Reached when no candidate differs from positionCheckY, so the value returned can match
        // the current Y.
        return prevY;
    }

    /**
     * Detect if player is descending after a peak.
     * Checks if the recent samples reach a moderate peak and then
     * (almost) never rise again.
     */
    private boolean isDescendingAfterPeak(List<Double> vec3dHistory, double deltaYFromVec3D) {
        if (vec3dHistory == null || vec3dHistory.size() < 3) return false;
        
        // Look at the last 6 samples (or available)
        int size = vec3dHistory.size();
        int lookback = Math.max(0, size - 6);
        
        int descendCount = 0;
        // If every sample in the window is null, maxY stays at -1.0 and the range check below
        // rejects it.
        double maxY = -1.0;
        
        for (int i = lookback; i < size; i++) {
            Double curr = vec3dHistory.get(i);
            if (curr == null) continue;
            
            maxY = Math.max(maxY, curr);
        }

        // Peak must be a noticeable but moderate rise
        if (maxY < 0.12 || maxY > 0.55) return false;
        
        int dataPoints = 0;
        
        // Pairs start one past lookback, so a 6-sample window yields at most 5 comparisons.
        for (int i = lookback + 1; i < size; i++) {
            Double prev = vec3dHistory.get(i - 1);
            Double curr = vec3dHistory.get(i);
            if (prev != null && curr != null) {
                dataPoints++;
                if (curr <= prev + 0.012) {
                    descendCount++; // Accept very small net rises as noise
                }
            }
        }
        
        if (dataPoints < 2) return false;

        // One rising step is tolerated. With 5 pairs, 4 must be non-rising.
        return descendCount >= dataPoints - 1 && deltaYFromVec3D <= maxY + 0.02;
    }

    /**
     * Counts the number of consecutive upward/level ticks at the end of the last 6 samples.
     */
    private int countSustainedAscent(List<Double> vec3dHistory) {
        if (vec3dHistory == null || vec3dHistory.size() < 2) return 0;
        
        int count = 0;
        int startIdx = Math.max(0, vec3dHistory.size() - 6);
        int i = startIdx + 1;  // Start comparison from startIdx+1
        while (i < vec3dHistory.size()) {
            Double prev = vec3dHistory.get(i - 1);
            Double curr = vec3dHistory.get(i);
            if (prev != null && curr != null) {
                // Tick rises (or stays level) and not falling fast
                boolean isSustainedAscent = curr > 0.05 && curr >= prev - 0.005;
                if (isSustainedAscent) {
                    count++;
                } else {
                    // Only the trailing run counts, so any earlier descent discards prior ascent.
                    // Pairs with a null neither add to the count nor reset it.
                    count = 0; // Reset on descent
                }
            }
            i++;
        }
        return count;
    }

    /**
     * Check if the sample pattern matches normal free-fall physics:
     * each sample should be close (within 0.07) to (previous - 0.08) * 0.98.
     */
    private boolean matchesFreeFallPattern(List<Double> vec3dHistory) {
        if (vec3dHistory == null || vec3dHistory.size() < 3) return false;
        
        // Look at the last 8 samples
        int size = vec3dHistory.size();
        int lookback = Math.max(0, size - 8);
        
        int matchCount = 0;
        int checkCount = 0;
        
        // Each successive sample should follow gravity
        for (int i = lookback + 1; i < size; i++) {
            Double prevY = vec3dHistory.get(i - 1);
            Double currY = vec3dHistory.get(i);
            
            if (prevY == null || currY == null) continue;
            
            // Pairs that are both near zero are not counted as checks at all, so they cannot
            // dilute the match ratio.
            if (Math.abs(prevY) < 0.01 && Math.abs(currY) < 0.01) continue; // Both ~zero, skip
            
            // One step of gravity and drag applied to the previous sample. For example, 0.42 gives
            // (0.42 - 0.08) * 0.98 = 0.3332.
            double expectedDelta = (prevY - 0.08) * 0.98;
            
            checkCount++;
            if (Math.abs(currY - expectedDelta) <= 0.07) {
                matchCount++;
            }
        }
        
        // Require at least two thirds (and at least 2) of the samples to match
        if (checkCount < 2) return false;
        // Integer division rounds the threshold down, so it is not always a strict two thirds: 3
        // checks need 2 matches, and 7 checks need 14 / 3 = 4 matches, which is below two thirds.
        return matchCount >= Math.max(2, (checkCount * 2) / 3);
    }

    private boolean checkLiquidBounce(Player p, PlayerData data, double deltaY, double horizontal,
            boolean fromLiquid, boolean hasMomentum, Location to, Location from, PlayerMoveEvent e,
            boolean mobileCompat) {
        if (mobileCompat || p.isFlying() || PlayerModes.inVehicle(p))
            return false;
        if (!fromLiquid && !hasMomentum
                && !isNearLiquid(to) && !isNearLiquid(from))
            return false;
        // Head-level liquid: cool the buffers down
        if (isLiquid(to.clone().add(0, 0.35, 0))
                || isLiquid(from.clone().add(0, 0.35, 0))
                || isLiquid(to.clone().add(0, 0.85, 0))
                || isLiquid(from.clone().add(0, 0.85, 0))) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return false;
        }
        if (isStandableGround(to) || isStandableGround(from)
                || isClimbable(to) || isClimbable(from)
                || data.getPing() > 180 || data.getPingVariance() > 70)
            return false;

        List<Vector> hist = data.getMotionHistory();
        int oscillation = 0;
        int risingClusters = 0;
        int fallingClusters = 0;
        int rawOscillation = 0;
        int lastSign = 0;
        double maxY = Math.max(0, deltaY);
        double minY = Math.min(0, deltaY);

        for (int i = 0; i < Math.min(10, hist.size()); i++) {
            Vector m = hist.get(i);
            double my = m.getY();
            double mh = Math.sqrt(m.getX() * m.getX() + m.getZ() * m.getZ());

            if (my > 0.035 && my < 0.28 && mh > 0.045)
                risingClusters++;
            if (my < -0.012 && my > -0.16 && mh > 0.045)
                fallingClusters++;
            if (Math.abs(my) < 0.018 && mh > 0.07)
                oscillation++;

            int sign = my > 0.028 ? 1 : my < -0.01 ? -1 : 0;
            if (sign != 0 && lastSign != 0 && sign != lastSign)
                rawOscillation++;
            if (sign != 0)
                lastSign = sign;

            maxY = Math.max(maxY, my);
            minY = Math.min(minY, my);
        }

        boolean classicSurface = !fromLiquid && horizontal > 0.07 && deltaY > 0.07 && deltaY < 0.20;
        boolean flip = risingClusters >= 4 && fallingClusters >= 3 && rawOscillation >= 3 && horizontal > 0.075;
        boolean headSkim = !fromLiquid && risingClusters >= 4 && oscillation >= 3
                && horizontal > 0.12 && maxY > 0.065 && minY > -0.07;
        boolean noSolidSupport = !fromLiquid
                && (hasMomentum
                        || isLiquid(to.clone().add(0, -0.05, 0))
                        || isLiquid(from.clone().add(0, -0.05, 0)));
        boolean strongEvidence = flip || headSkim;

        if (noSolidSupport && (classicSurface || flip || headSkim)) {
            double amount = flip ? 2.2 : headSkim ? 1.7 : 0.85;
            data.incrementBuffer(new String(decryptString("")), amount);
            data.incrementBuffer(new String(decryptString("")),
                    flip ? 0.55 : 0.15);

            if (strongEvidence
                    && data.getBuffer(new String(decryptString(""))) >= 7.0) {
                plugin.sendAlert(p, new String(decryptString("")),
                        String.format(
                                new String(decryptString("")),
                                deltaY, horizontal, risingClusters, fallingClusters, rawOscillation),
                        e);
                data.setBuffer(new String(decryptString("")), 3.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            }
            return true;
        }
        data.decrementBuffer(new String(decryptString("")), 0.35);
        return false;
    }

    private void checkLiquidSurface(Player p, PlayerData data, Vector velocity, double deltaY, double horizontal,
            boolean fromLiquid, boolean hasMomentum, Location to, Location from, PlayerMoveEvent e,
            boolean mobileCompat) {
        if (mobileCompat || data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking())
            return;
        if (!fromLiquid && !hasMomentum
                && !isNearLiquid(to) && !isNearLiquid(from)) {
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        boolean supportedByBlocks = BlockSupport.hasSupportBelow(to) || BlockSupport.hasSupportBelow(from);
        boolean solidBelow = supportedByBlocks
                || isColliding(to.clone().add(0, -0.16, 0));
        if (solidBelow
                || isClimbable(to) || isClimbable(from)) {
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        if (fromLiquid && deltaY < -0.045) {
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        List<Vector> hist = data.getMotionHistory();
        int stableSlow = 0;
        int lowMotion = 0;

        for (int i = 0; i < Math.min(8, hist.size()); i++) {
            Vector m = hist.get(i);
            double my = m.getY();
            double mh = Math.sqrt(m.getX() * m.getX() + m.getZ() * m.getZ());
            if (my > -0.09 && my < 0.09 && mh > 0.05)
                stableSlow++;
            if (Math.abs(my) < 0.018 && mh > 0.08)
                lowMotion++;
        }

        // On the liquid surface without being inside it
        boolean enteringShallow = hasMomentum && !fromLiquid;
        boolean staleYawWalk = enteringShallow && horizontal > 0.08 && Math.abs(deltaY) < 0.03
                && lowMotion >= 3;
        boolean shallowStableSurface = enteringShallow && horizontal > 0.10
                && deltaY > -0.04 && deltaY < 0.04 && stableSlow >= 4 && lowMotion >= 2;
        boolean noRiseSurfaceWalk = enteringShallow && lowMotion >= 4
                && horizontal > 0.09 && Math.abs(deltaY) < 0.04;
        boolean shallowForwardWalk = enteringShallow && horizontal > 0.08
                && deltaY > 0.03 && deltaY <= 0.12;
        boolean stationaryRiseSurface = enteringShallow && horizontal > 0.06
                && deltaY > 0.12 && deltaY < 0.25 && stableSlow >= 2;
        boolean shallowRiseStep = enteringShallow && horizontal > 0.04
                && deltaY > 0.13 && deltaY < 0.24;
        boolean shallowMicroShift = enteringShallow && horizontal > 0.05
                && Math.abs(deltaY) > 0.0004
                && Math.abs(deltaY) < 0.003 && lowMotion >= 2;
        boolean suspiciousClientGround = data.isClientOnGround()
                && enteringShallow
                && !solidBelow
                && deltaY > -0.10;
        if (suspiciousClientGround)
            data.incrementBuffer(new String(decryptString("")), 1.0);
        else
            data.setBuffer(new String(decryptString("")), 0.0);
        boolean repeatedClientGround = suspiciousClientGround
                && data.getBuffer(new String(decryptString(""))) >= 1.0;

        double baseAmount = repeatedClientGround ? 2.2
                : shallowMicroShift ? 2.0
                        : shallowRiseStep ? 1.8
                                : stationaryRiseSurface ? 1.45
                                        : shallowForwardWalk ? 1.0
                                                : noRiseSurfaceWalk ? 1.2 : 0.9;

        if (staleYawWalk || shallowStableSurface || noRiseSurfaceWalk || shallowForwardWalk
                || stationaryRiseSurface || shallowRiseStep || repeatedClientGround || shallowMicroShift) {
            data.incrementBuffer(new String(decryptString("")),
                    baseAmount);
            data.incrementBuffer(new String(decryptString("")),
                    repeatedClientGround || shallowMicroShift || shallowRiseStep ? 1.0 : 0.4);
            double threshold = repeatedClientGround ? 3.5
                    : shallowMicroShift || shallowRiseStep ? 3.5 : 5.5;
            if (data.getBuffer(new String(decryptString("")))
                    >= threshold) {
                String label = repeatedClientGround ? new String(decryptString(""))
                        : shallowMicroShift ? new String(decryptString(""))
                                : shallowRiseStep ? new String(decryptString(""))
                                : stationaryRiseSurface ? new String(decryptString(""))
                                : shallowForwardWalk ? new String(decryptString(""))
                                        : noRiseSurfaceWalk ? new String(decryptString(""))
                                        : staleYawWalk ? new String(decryptString(""))
                                                : new String(decryptString(""));
                plugin.sendAlert(p, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                label, deltaY, horizontal, stableSlow,
                                lowMotion), e);
                data.setBuffer(new String(decryptString("")), 1.5);
                data.setBuffer(new String(decryptString("")),
                        Math.max(data.getBuffer(new String(decryptString(""))), 1.5));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
    }

// This file is a fragment of the MovementProcessor class: the horizontal speed, bounce and air jump checks.
// Members used here but declared in other parts of the class:
//   private boolean checkLiquidBounce(Player player, PlayerData data, double actualY, double actualH, boolean inLiquid, boolean onLiquid, Location to, Location from, PlayerMoveEvent event, boolean isMobile)
//   private double getMovementSpeed(Player player)
//   public boolean isLiquid(Location loc)
//   public boolean isLiquid(World world, int x, int y, int z)
//   private boolean isValidSprintJump(Player player, Location from, Location to, Vector motion)
//   public boolean isNearComplexBlock(Location loc)
//   private static byte[] decryptString(String s)
    private void checkHorizontalSpeed(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        // Skip players in vehicles
        if (PlayerModes.inVehicle(player)) {
            return;
        }
        
        long now = System.currentTimeMillis();
        
        if (data.isTeleportExempt() || now - data.getLastTeleportTime() < 2500L) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.setBuffer(new String(decryptString("")), Math.min(data.getBuffer(new String(decryptString(""))), 1.0));
            data.setBuffer(new String(decryptString("")), Math.min(data.getBuffer(new String(decryptString(""))), 1.0));
            return;
        }

            if (now - data.getLastVehicleExitTime() < 5000L) {
                data.decrementBuffer(new String(decryptString("")), 0.8);
                data.decrementBuffer(new String(decryptString("")), 0.8);
                data.decrementBuffer(new String(decryptString("")), 0.8);
                return;
            }

            // Gliding, or shortly after a verified glide
            if (player.isGliding() || now - data.getVerifiedGlideTime() < 2500L) {
                data.decrementBuffer(new String(decryptString("")), 0.6);
                data.decrementBuffer(new String(decryptString("")), 0.6);
                data.decrementBuffer(new String(decryptString("")), 0.6);
                return;
            }

        if (CombatExemptions.hasRecentMovementExemption(player)) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }

        double speed = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
                double blatantSpeedAttr = getMovementSpeed(player);
        double baseLimit = Math.max(blatantSpeedAttr * 7.5, 0.75);
        double limit = data.isMobile() ? baseLimit + 0.2 : baseLimit;

        if (player.isSprinting()) limit += 0.08;

        if (data.getAirTicks() > 0 && data.getAirTicks() <= 10) {
            limit += 0.12;
        }
        
        boolean recentDamage = now - data.getLastDamageTime() < 1800L;
        boolean recentVelocity = now - data.getLastVelocityTime() < 1800L || data.getTicksSinceVelocity() < 24;
        boolean recentCombat = now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 900L;
        boolean recentPvpMotion = recentDamage || recentVelocity || recentCombat;
        
        if (recentPvpMotion) {
            limit += (data.getAirTicks() > 0) ? 0.55 : 0.35;
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            if (speed < 1.35) {
                data.decrementBuffer(new String(decryptString("")), 0.7);
                return;
            }
        }

        Location from = event.getFrom();
        boolean sprintJump = isValidSprintJump(player, from, event.getTo(), actualMotion);
        boolean nearObstacle = isNearComplexBlock(event.getTo()) || isNearComplexBlock(event.getFrom());
        
        if (sprintJump || nearObstacle || data.isOnSlabOrStair()) {
            limit += 0.10;
        }

        // Long air time replaces all bonuses with a scaled base limit
        if (data.getAirTicks() > 10) {
            limit = baseLimit * 2.2;
        }

        if (speed > limit && !data.isVelocityExempt() && !data.isTeleportExempt() && !player.isGliding()) {
            String check = (data.getAirTicks() > 1 || !data.wasLastOnGround()) ? new String(decryptString("")) : new String(decryptString(""));
            double excessRatio = speed / Math.max(0.01, limit);
            
            double bufferIncrement = recentPvpMotion ? 0.55 : 1.5;
            if (excessRatio >= 1.8) {
                bufferIncrement = recentPvpMotion ? 2.5 : 4.0;
            } else if (excessRatio >= 1.4) {
                bufferIncrement = recentPvpMotion ? 1.2 : 2.5;
            }
            data.incrementBuffer(check, bufferIncrement);
            
            double maxBuffer = recentPvpMotion ? 8.0 : 4.5;
            if (excessRatio >= 2.0) {
                maxBuffer = recentPvpMotion ? 3.0 : 1.5;
            } else if (excessRatio >= 1.6) {
                maxBuffer = recentPvpMotion ? 5.0 : 2.5;
            }
            if (data.getBuffer(check) >= maxBuffer) {
                plugin.sendAlert(player, check, String.format(new String(decryptString("")), speed), event);
                data.setBuffer(check, recentPvpMotion ? 3.0 : 2.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }
    }

    public void handleBounceHackCheck(Player player, PlayerData data, Vector actualMotion, Location from, PlayerMoveEvent event) {
        if (player == null || data == null || from == null || actualMotion == null) return;
        if (data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()) return;

        Location to = player.getLocation();
        double actualY = actualMotion.getY();
        double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());

        boolean inLiquid = isLiquid(from) || isLiquid(to);
        boolean groundProbeInLiquid = data.getWorldCache().isLiquid(to.getBlockX(), to.getBlockY(), to.getBlockZ());
        CheckStats.recordFacadeShadow(
                new String(decryptString("")),
                inLiquid,
                groundProbeInLiquid);
        if (plugin.getConfig().getBoolean(
                new String(decryptString("")),
                false)) {
            inLiquid = groundProbeInLiquid;
        }
        boolean onLiquid = !inLiquid && (isLiquid(from.clone().add(0, -0.05, 0)) || isLiquid(to.clone().add(0, -0.05, 0)));

        boolean isMobile = data.isMobile();

        checkLiquidBounce(player, data, actualY, actualH, inLiquid, onLiquid, to, from, event, isMobile);
    }
    


            public void handleAirJumpCheck(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        if (player == null || data == null || actualMotion == null) return;
        if (data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()) return;
        
        if (data.getAirTicks() <= 0) { 
            data.decrementBuffer(new String(decryptString("")), 0.5); 
            return; 
        }
        
        double actualY = actualMotion.getY();
        double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
        double prevY = data.getPrevYMotion();
        int air = data.getAirTicks();

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
             data.decrementBuffer(new String(decryptString("")), 0.8);
             return;
        }

        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && actualY <= 0.1) {
             data.decrementBuffer(new String(decryptString("")), 0.5);
             return;
        }

        boolean instantJetpack = (air >= 1 && actualY >= 0.30 && actualY <= 0.62 && actualH < 0.25);
        boolean pureVerticalJetpack = (air >= 1 && actualY >= 0.18 && actualY <= 0.62 && actualY >= prevY - 0.02 && actualH < 0.22);
        boolean illegalReascend = (air >= 2 && actualY > 0.06 && actualY > prevY + 0.01 && actualH < 0.28 && !data.isActuallyOnGround());
        boolean airJumpPattern = (air > 3 && actualY > 0.05 && actualY > prevY + 0.03 && actualH > 0.05);
        
        if (instantJetpack || pureVerticalJetpack || illegalReascend || airJumpPattern) {
            
            double bufferIncr = instantJetpack ? 2.5 : (pureVerticalJetpack ? 2.0 : (illegalReascend ? 1.6 : 1.2));
            data.incrementBuffer(new String(decryptString("")), bufferIncr);
            double limit = instantJetpack ? 1.2 : (pureVerticalJetpack ? 1.5 : 2.0);
            
            if (data.getBuffer(new String(decryptString(""))) >= limit) {
                String type = instantJetpack ? new String(decryptString("")) : 
                              (pureVerticalJetpack ? new String(decryptString("")) : 
                              (illegalReascend ? new String(decryptString("")) : new String(decryptString("")))); 
                
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), type, actualY, prevY, air, actualH), event);
                data.setBuffer(new String(decryptString("")), 0.25);
                data.setBuffer(new String(decryptString("")), Math.max(1.0, data.getBuffer(new String(decryptString(""))) + 0.5));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }
    }

    public void handleHighJumpCheck(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        if (data.getTickCount() - data.getLastSlimeBounceTick() < 60) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        if (data.isMovementExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            playerStates.remove(player.getUniqueId());
            return;
        }

        if (System.currentTimeMillis() - data.getLastExplosionTime() < 3500
                || data.hasRecentExplosionVelocity()) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            playerStates.remove(player.getUniqueId());
            return;
        }

        boolean hasRecentDamageVelocity = System.currentTimeMillis() - data.getLastDamageTime() < 2800;
        boolean hasRecentRiptideVelocity = player.isRiptiding()
                || System.currentTimeMillis() - data.getLastRiptideTime() < 3000
                || wasRiptideLaunchRecent(data);

        if (data.isTeleportExempt() || data.isVelocityExempt() || hasRecentDamageVelocity
                || player.isGliding() || PlayerModes.inVehicle(player) || data.isMobile()
                || hasRecentRiptideVelocity || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || isExemptMovement(player, from, to) || data.getTicksSinceVelocity() < 55) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            playerStates.remove(player.getUniqueId());
            return;
        }

        long lastInteract = Math.max(data.getLastUseEntityTime(), data.getLastAttackTime());
        if (System.currentTimeMillis() - lastInteract < 1200) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            playerStates.remove(player.getUniqueId());
            return;
        }

        if (isOnEntitySupport(player, to) || isOnEntitySupport(player, from)) {
            data.setLastStandingOnBoatTick(data.getTickCount());
            data.decrementBuffer(new String(decryptString("")), 1.0);
            playerStates.remove(player.getUniqueId());
            return;
        }

        if (data.isVelocityExempt() && Math.abs(data.getTickCount() - data.getVelocityReceivedTick()) < 10) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            playerStates.remove(player.getUniqueId());
            return;
        }

        if (data.getLastWindChargeTick() > 0 && Math.abs(data.getTickCount() - data.getLastWindChargeTick()) < 30) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            playerStates.remove(player.getUniqueId());
            return;
        }

        double actualY = actualMotion.getY();
        double maxAllowedY = 0.41999998688697815 + getJumpBoostFactor(player);
        double tpsLag = (plugin.getTpsMonitor() != null &&
                plugin.getTpsMonitor().getTPS() < 19.0) ? 0.02 : 0.0;
        double pingLeniency = Math.max(0, data.getPing() - 80);
        double tick16Tolerance = 0.06 + Math.min(0.05, pingLeniency * 0.0003) + tpsLag;
        double maximumYallowed = maxAllowedY + tick16Tolerance;

        boolean onGroundNow = isStandableGround(to);

        FlightState state = playerStates.computeIfAbsent(player.getUniqueId(), k -> new FlightState());

        if (onGroundNow) {
            state.groundY = to.getY();
            state.maxY = to.getY();
            state.tracking = false;
            data.decrementBuffer(new String(decryptString("")), 0.08);
            return;
        }

        // Counts as a take-off if the player was on ground or has only just left it
        boolean wasOnGround = data.wasLastOnGround() || (data.getAirTicks() <= 2 || isStandableGround(from));
        if (!state.tracking && (wasOnGround || actualY > 0.2)) {
            state.groundY = from.getY();
            state.maxY = Math.max(from.getY(), to.getY());
            state.tracking = true;
        } else if (state.tracking) {
            state.maxY = Math.max(state.maxY, to.getY());
        }

        if (actualY > maximumYallowed) {
            double diff = actualY - maximumYallowed;
            boolean verticalFlyPattern = data.getAirTicks() > 5 || (data.getPrevYMotion() > maximumYallowed * 0.85);

            if (actualY >= 0.55) {
                state.lastBigJumpTick = data.getTickCount();
                state.lastBigJumpY = actualY;
                state.postJumpHoverTicks = 0;
            }

            if (!verticalFlyPattern) {
                data.incrementBuffer(new String(decryptString("")), 1.6 + (diff * 10.0));
                if (data.getBuffer(new String(decryptString("")))>= 3.2) {
                    plugin.sendAlert(player, new String(decryptString("")), 
                        String.format(new String(decryptString("")),
                                     actualY, maximumYallowed), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            }
            return;
        }

        if (state.tracking) {
            double highestBlockY = getHighestSolidY(from, to);
            double maxRise = Math.max(0.0, highestBlockY - state.groundY);

            boolean onDownhill = isValidSprintJump(player, from, to, actualMotion);

            double allowedRise = 1.45 + maxRise + (getJumpBoostFactor(player) * 5.8) + Math.min(0.15, data.getPing() * 0.0004);
            if (onDownhill) {
                allowedRise += 0.4;
            }

            double actualRise = state.maxY - state.groundY;
            if (actualRise > allowedRise && data.getAirTicks() <= 24) {
                double diff = actualRise - allowedRise;
                boolean verticalFlyPattern = data.getAirTicks() > 5 || (data.getPrevYMotion() > maximumYallowed * 0.85);

                if (!verticalFlyPattern) {
                    data.incrementBuffer(new String(decryptString("")), 2.2 + (diff * 4.0));
                    if (data.getBuffer(new String(decryptString("")))>= 3.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                         String.format(new String(decryptString("")),
                                                       actualRise, allowedRise), event);
                        data.setBuffer(new String(decryptString("")), 1.2);
                    }
                }
            } else {
                data.decrementBuffer(new String(decryptString("")),
                    actualY <= 0.0 ? 0.18 : 0.04);
            }
        } else {
            if (data.getAirTicks() <= 4 && actualY > 0.38 && data.getPrevYMotion() > 0.30 && actualY >= data.getPrevYMotion() - 0.015) {
                data.incrementBuffer(new String(decryptString("")), 1.6);
                if (data.getBuffer(new String(decryptString("")))>= 2.5) {
                    plugin.sendAlert(player, new String(decryptString("")), 
                                     String.format(new String(decryptString("")),
                                                   actualY, data.getPrevYMotion()), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
                return;
            }
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    public void handleElytraCheck(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        long now = System.currentTimeMillis();
        FireworkBoostTracker.getInstance().update(player, data);

        if (!player.isGliding()) {
            if (data.getElytraStartTime() > 0) {
                data.setLastGlideTime(now);
                data.setElytraStartTime(0L);
            }
            data.decrementBuffer(new String(decryptString("")), 0.1);
            return;
        }

        long lastFirework = now - data.getLastFireworkBoost();
        long lastVelocity = now - data.getLastVelocityTime();

        long glideStart = data.getElytraStartTime() > 0 ? (now - data.getElytraStartTime())
                                                        : Long.MAX_VALUE;

        if (lastVelocity < 2000 || lastFirework < 5000 || glideStart < 2500) {
            data.decrementBuffer(new String(decryptString("")), 0.15);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        double horizontal = Math.sqrt(
                actualMotion.getX() * actualMotion.getX() +
                actualMotion.getZ() * actualMotion.getZ());
        double vertical = actualMotion.getY();

        data.incrementElytraTicksWithoutBoost();
        data.addElytraDistance(horizontal);

        List<MotionSample> recent = data.getRecentElytraMovements(40);
        long dives = recent.stream()
                .filter(s -> {
                    try {
                        if (s.pitch > 25.0F || s.yDelta < -0.15) {
                            throw new RuntimeException("");
                        }
                        return false;
                    } catch (RuntimeException e) {
                        return true;
                    }
                })
                .count();

        boolean recentStrongDive = dives >= 8;

        double diveMomentum = data.getElytraMomentum();
        double diveBonus = diveMomentum * 0.5;

        double totalDescent = data.getElytraStartY() - player.getLocation().getY();
        double durationSec = Math.max(1.0, (now - data.getElytraStartTime()) / 1000.0);
        boolean isGenuineGlide = (totalDescent / durationSec) > 0.15 && data.getElytraDistanceThisFlight() > 15.0;

        if (isGenuineGlide && data.getElytraDistanceThisFlight() > 20.0) {
            double efficiency = data.getElytraDistanceThisFlight() / Math.max(0.5, totalDescent);
            if (efficiency > 15.0) {
                isGenuineGlide = false;
            }
        }

        double diveThreshold = 4.2 + Math.min(1.4, data.getPing() / 400.0);

        if (player.getLocation().getPitch() > 28.0F && vertical < -0.08) {
            diveThreshold += 2.0;
        }
        if (data.getPing() > 150) {
            diveThreshold += 0.5;
        }

        boolean reliableGlideWindow =
                data.getPing() < 180
                && data.getPingVariance() < 70.0
                && (plugin.getTpsMonitor() == null || plugin.getTpsMonitor().getTPS() >= 18.5);

        boolean noBoostLongEnough = lastFirework > 5200
                && data.getElytraTicksWithoutBoost() > 24
                && glideStart > 2200
                && reliableGlideWindow;

        boolean climbingWithoutBoost = noBoostLongEnough
                && vertical > (0.035 + diveBonus)
                && horizontal > 0.32
                && !recentStrongDive;

        boolean noThrustWithoutImpulse = noBoostLongEnough
                && Math.abs(vertical) < 0.016
                && horizontal > 0.68
                && Math.abs(player.getLocation().getPitch()) < 18.0F
                && !isGenuineGlide;

        boolean noAccelerationGlide = noBoostLongEnough
                && vertical > -0.012
                && vertical < 0.055
                && horizontal > 0.38
                && data.getLastMotion().getY() <= vertical + 0.004
                && !isGenuineGlide;

        if (!climbingWithoutBoost && !noThrustWithoutImpulse && !noAccelerationGlide) {
            if (horizontal > diveThreshold && lastFirework > 8000) {
                data.incrementBuffer(new String(decryptString("")), 1.3);
                if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                                     String.format(new String(decryptString("")), horizontal), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
                return;
            }

            if (vertical >= 0.12 + diveBonus && horizontal > 0.8 && lastFirework > 10000
                    && player.getLocation().getPitch() < -10.0F && !recentStrongDive) {
                data.incrementBuffer(new String(decryptString("")), 0.9);
                if (data.getBuffer(new String(decryptString(""))) >= 6.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                                     String.format(new String(decryptString("")),
                                                   vertical, horizontal), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
                return;
            }

            data.decrementBuffer(new String(decryptString("")), 0.08);
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        double buffAdd = climbingWithoutBoost ? 1.6 : 1.2;
        if (noThrustWithoutImpulse) buffAdd += 0.5;
        data.incrementBuffer(new String(decryptString("")), buffAdd);
        data.incrementBuffer(new String(decryptString("")), 0.8);

        if (data.getBuffer(new String(decryptString("")))>= 3.0) {
            String type = climbingWithoutBoost   ? new String(decryptString("")) :
                         noThrustWithoutImpulse ? new String(decryptString("")) : new String(decryptString(""));

            plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                         type, vertical, horizontal,
                                         data.getElytraTicksWithoutBoost()), event);

            data.setBuffer(new String(decryptString("")), 1.5);
            data.setBuffer(new String(decryptString("")),
                          Math.max(data.getBuffer(new String(decryptString(""))), 3.0));
        }
    }

// Movement checks that compare horizontal and vertical motion against predicted limits,
// the soul-sand and recent-placement exemptions, and the reaction to explosion damage.
    private void checkHorizontalSpeed(Player player, PlayerData data, Vector actualMotion,
                                     PlayerMoveEvent event, boolean wasSneaking, boolean wasUsingItem) {
        if (data.isVelocityExempt() || data.isTeleportExempt()) { data.decrementBuffer(new String(decryptString("")), 1.0); return; }
        if (data.isLagSpiking() || data.isMobile() || PlayerModes.inVehicle(player) || player.isFlying() || player.isGliding() || player.isSwimming()) { data.decrementBuffer(new String(decryptString("")), 1.0); return; }

        double actualH = Math.hypot(actualMotion.getX(), actualMotion.getZ());

        double attr = getMovementSpeed(player);
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
            attr *= (1.0 + (0.20 * amplifier));
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() + 1;
            attr *= Math.max(0.0, 1.0 - (0.15 * amplifier));
        }

        boolean sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        double friction = 0.546f;
        double predictedX = data.getSimVelX() * friction;
        double predictedZ = data.getSimVelZ() * friction;
        double inputAccel = MovementPhysics.groundAcceleration(attr, 0.6, sprinting);
        int soulSpeedLevel = getSoulSpeedLevel(player);
        if (soulSpeedLevel > 0) {
            inputAccel *= (1.04 + soulSpeedLevel * 0.105);
        } else {
            inputAccel *= 0.40;
            predictedX *= 0.40;
            predictedZ *= 0.40;
        }
        if (wasSneaking) {
            inputAccel *= 0.30;
            predictedX *= 0.30;
            predictedZ *= 0.30;
        }

        double predictedH = Math.hypot(predictedX, predictedZ) + inputAccel;
        double networkEase = Math.min(0.045, Math.max(0.0, (data.getPing() - 60) * 0.00025));
        double tolerance = 0.045 + networkEase;
        if (wasUsingItem) {
            tolerance += 0.025;
        }
        if (soulSpeedLevel > 0) {
            tolerance += 0.025 * soulSpeedLevel;
        }

        double maxAllowed = predictedH + tolerance;
        double excess = actualH - maxAllowed;
        if (excess > 0.055 && actualH > Math.max(0.105, maxAllowed * 1.22)) {
            double severity = 0.9 + Math.min(2.5, excess * 10.0);
            if (actualH > 0.160) {
                severity += 0.8;
            }
            data.incrementBuffer(new String(decryptString("")), severity);
            if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), actualH, maxAllowed, excess,
                                sprinting, soulSpeedLevel), event);
                data.setBuffer(new String(decryptString("")), 1.5);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }
    }

    private int getSoulSpeedLevel(Player player) {
        try {
            ItemStack boots = player.getInventory().getBoots();
            if (boots == null) return 0;
            return Math.max(0, boots.getEnchantmentLevel(Enchantment.SOUL_SPEED));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private boolean isOnSoulBlock(PlayerData data, Location from, Location to, Location current) {
        Location[] locations = {from, to, current};
        WorldCache cache = data != null ? data.getWorldCache() : null;
        if (cache != null && cache.hasKnownData()) {
            for (Location loc : locations) {
                if (loc == null) continue;
                int x = loc.getBlockX();
                int y = (int) Math.floor(loc.getY() - 0.20);
                int z = loc.getBlockZ();
                Material material = cache.getBlockType(x, y, z);
                if (material == Material.SOUL_SAND || material == Material.SOUL_SOIL) return true;
            }
        }
        // Fall back to direct block lookups
        for (Location loc : locations) {
            if (loc == null || loc.getWorld() == null) continue;
            int x = loc.getBlockX();
            int y = (int) Math.floor(loc.getY() - 0.20);
            int z = loc.getBlockZ();
            Material material = BlockAccess.getInstance().getBlock(loc.getWorld(), x, y, z);
            if (material == Material.SOUL_SAND || material == Material.SOUL_SOIL) return true;
        }
        return false;
    }

    private boolean isSupportedByRecentPlace(Player player, PlayerData data, Location to) {
        long now = System.currentTimeMillis();
        long age = now - data.getLastBlockPlace();
        if (age < 0 || age > Math.min(1_600L, 850L + data.getPing() * 3L)) return false;

        Location placed = data.getLastBlockLocation();
        if (placed == null || to == null || placed.getWorld() == null || to.getWorld() == null) return false;
        if (!placed.getWorld().equals(to.getWorld())) return false;

        Location feet = player.getLocation();
        double dx = (placed.getBlockX() + 0.5) - feet.getX();
        double dz = (placed.getBlockZ() + 0.5) - feet.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double dy = placed.getY() - Math.floor(feet.getY());
        boolean under = horizontal <= 3.35 && dy >= -1.75 && dy <= 0.90;
        boolean placeMomentum = data.getAirTicks() <= 18 || data.getLastYMotion() > -0.18;
        boolean reasonableHorizontal = data.getLastHorizontalDistance() <= 0.86
                + Math.min(0.20, data.getPing() / 1500.0);
        return under && placeMomentum && reasonableHorizontal;
    }

    private boolean isStandingOnRecentPlace(Player player, PlayerData data, Location placed) {
        if (placed == null || placed.getWorld() == null) return false;
        Location feet = player.getLocation();
        if (feet.getWorld() == null || !feet.getWorld().equals(placed.getWorld())) return false;
        double dx = (placed.getBlockX() + 0.5) - feet.getX();
        double dz = (placed.getBlockZ() + 0.5) - feet.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double dy = placed.getY() - Math.floor(feet.getY());
        if (horizontal > 3.55 || dy < -1.65 || dy > 0.85) return false;
        boolean clearlyUnderFeet = horizontal <= 1.55 && dy >= -1.25 && dy <= 0.35;
        boolean nearFeet = horizontal <= 2.35 && dy >= -1.45 && dy <= 0.55;
        boolean looksDown = feet.getPitch() >= 28.0f;
        boolean grounded = data.isActuallyOnGround()
                || data.getAirTicks() <= 12
                || (data.getGroundTicks() > 0 && data.getAirTicks() <= 18);
        double horizontalLimit = 0.92 + Math.min(0.22, data.getPing() / 1400.0);
        if (data.getLastHorizontalDistance() > horizontalLimit || data.isMovementExempt()) return false;
        return (clearlyUnderFeet && grounded)
                || (nearFeet && (looksDown || grounded))
                || (looksDown && feet.getPitch() >= 42.0f && nearFeet);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosionDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION &&
            cause != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        long now = System.currentTimeMillis();
        data.setLastExplosionTime(now);
        data.setVelocityExemption(90);
        data.setVelocityReceivedTick(data.getTickCount());
        data.markExplosionVelocity();
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
    }

    private void checkVerticalMotion(Player player, PlayerData data, Location to,
                                     Vector actualMotion, PlayerMoveEvent event) {
        if (to == null || to.getWorld() == null) return;
        if (player.isGliding() || System.currentTimeMillis() - data.getLastFireworkBoost() < 5_000L
                || data.getTickCount() - data.getLastWindChargeTick() < 60
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || data.isVelocityExempt() || data.isTeleportExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        if (to.getY() < to.getWorld().getMinHeight() + 5 && actualMotion.getY() > 0) {
            data.incrementBuffer(new String(decryptString("")), 4.0);
            if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), to.getY()), event);
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }
    }

    private void checkBridgeEdge(Player player, PlayerData data, Vector actual, float currentPitch, double horizontalSpeed, long sincePlace, int consecutive, Location lastPlaced, boolean isSprinting, PlayerMoveEvent event) {
        if (lastPlaced == null || consecutive < 2 || sincePlace > 400) return;
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) return;
        double pdy = player.getLocation().getY();
        double bdy = lastPlaced.getY();
        if (bdy > pdy + 0.35 || bdy < pdy - 2.35) return;

        double dx = lastPlaced.getX() + 0.5 - player.getLocation().getX();
        double dz = lastPlaced.getZ() + 0.5 - player.getLocation().getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        boolean movingTowardEdge = horizontalSpeed > 0.14 && dist < 1.65;
        if (!movingTowardEdge) return;

        double buffer = 0.55;
        if (consecutive >= 3) buffer += 0.45;
        if (consecutive >= 5) buffer += 0.55;
        if (isSprinting && horizontalSpeed > 0.22) buffer += 0.5;
        if (currentPitch > 50f && !player.isSneaking()) buffer += 0.4;
        if (sincePlace < 120L && consecutive >= 3) buffer += 0.45;
        if (data.getAirTicks() > 0 && data.getAirTicks() < 12 && consecutive >= 2) buffer += 0.35;

        String bufKey = new String(decryptString(""));
        data.incrementBuffer(bufKey, buffer);
        bufKey = new String(decryptString(""));
        data.incrementBuffer(bufKey, buffer * 0.6);
        bufKey = new String(decryptString(""));
        data.registerSignal(bufKey, Math.min(2.5, buffer), System.currentTimeMillis());
        double alertThreshold = isSprinting ? 2.6 : 3.2;
        if (data.getBuffer(new String(decryptString(""))) >= alertThreshold) {
            plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), consecutive, horizontalSpeed, currentPitch, sincePlace), event);
            data.setBuffer(new String(decryptString("")), 2.5);
            data.setBuffer(new String(decryptString("")), 1.0);
        }
    }

    private void checkBufferCombo(Player player, PlayerData data, int consecutive, double horizontalSpeed, long sincePlace, PlayerMoveEvent event) {
        if (sincePlace > 700 || consecutive < 2 || horizontalSpeed < 0.05) return;
        double main = data.getBuffer(new String(decryptString("")));
        double rotSnap = data.getBuffer(new String(decryptString("")));
        double bridge = data.getBuffer(new String(decryptString("")));
        double reach = data.getBuffer(new String(decryptString("")));
        int elevated = 0;
        if (main >= 2.0) elevated++;
        if (rotSnap >= 1.5) elevated++;
        if (bridge >= 1.5) elevated++;
        if (reach >= 1.5) elevated++;
        if (elevated < 2) return;

        double comboBuffer = 0.75 + (elevated - 2) * 0.5;
        String comboKey = new String(decryptString(""));
        data.incrementBuffer(comboKey, comboBuffer);
        if (data.getBuffer(new String(decryptString("")))
                >= 5.5 && elevated >= 2) {
            plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), elevated, main, rotSnap), event);
            data.setBuffer(new String(decryptString("")), 3.5);
        }
    }

    private void checkBridgeMovement(Player player, PlayerData data, Vector actual, float currentPitch,
                                     float currentYaw, double horizontalSpeed, long sincePlace,
                                     int consecutive, boolean looksBridging, boolean onSolidBelow,
                                     boolean isMobile, boolean isSprinting,
                                     List<Float> pitchHist, List<Float> yawHist, PlayerMoveEvent event) {
        Location lastPlaced = data.getLastBlockLocation();

        if (player.isSneaking() != data.wasSneakingLastTick() && sincePlace < 150 && horizontalSpeed > 0.15) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }

        if (looksBridging && horizontalSpeed < 0.28 && !isSprinting && consecutive < 5) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }

        if (lastPlaced != null && !isMobile && LocationUtil.sameWorld(lastPlaced, player.getEyeLocation())) {
            double dist = lastPlaced.distance(player.getEyeLocation());
            double blockY = lastPlaced.getY();
            double pY = player.getLocation().getY();
            boolean groundBlock = blockY <= pY + 0.5 && blockY >= pY - 2.2;
            if (dist > 5.35 && horizontalSpeed > 0.28 && sincePlace < 160 && consecutive >= 3 && !groundBlock) {
                data.incrementBuffer(new String(decryptString("")), 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), dist, horizontalSpeed), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }
        }

        if (currentPitch > 55f && consecutive >= 3 && horizontalSpeed > 0.15 && lastPlaced != null && sincePlace < 280 && !player.isSneaking()) {
            data.incrementBuffer(new String(decryptString("")), 1.4);
            if (data.getBuffer(new String(decryptString(""))) >= 5.5) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), currentPitch, horizontalSpeed, consecutive), event);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        }

        if (pitchHist.size() >= 8) {
            float first = pitchHist.get(0);
            int identical = 0;
            for (int i = 1; i < Math.min(8, pitchHist.size()); i++)
                if (Math.abs(first - pitchHist.get(i)) < 0.12f) identical++;
            if (identical >= 7 && sincePlace < 220 && horizontalSpeed > 0.28 && !onSolidBelow && Math.abs(first) < 35f && consecutive > 6) {
                data.incrementBuffer(new String(decryptString("")), 1.6);
                if (data.getBuffer(new String(decryptString(""))) >= 7.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), first, identical), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }

            double pitchIqr = interquartileRange(pitchHist, 8);
            if (pitchIqr < 0.18 && consecutive > 4 && sincePlace < 280 && horizontalSpeed > 0.2 && !onSolidBelow) {
                data.incrementBuffer(new String(decryptString("")), 1.6);
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), pitchIqr), event);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }
            }
        }

        if (pitchHist.size() >= 6 && sincePlace < 150 && horizontalSpeed > 0.2) {
            float base = pitchHist.get(0);
            boolean constant = true;
            for (int i = 1; i < 6; i++) {
                if (Math.abs(base - pitchHist.get(i)) > 0.15f) { constant = false; break; }
            }
            if (constant && !looksBridging && !onSolidBelow && consecutive > 5 && Math.abs(base) < 40f) {
                data.incrementBuffer(new String(decryptString("")), 1.4);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            new String(decryptString("")), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }
        }

        if (pitchHist.size() >= 3 && consecutive > 5 && sincePlace < 120) {
            float snap = Math.abs(pitchHist.get(0) - pitchHist.get(1));
            if (snap > 62f && horizontalSpeed > 0.22 && !looksBridging) {
                data.incrementBuffer(new String(decryptString("")), 2.0);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), pitchHist.get(1), pitchHist.get(0)), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }
        }

        if (yawHist.size() >= 10) {
            float base = yawHist.get(0);
            int identicalYaw = 0;
            for (int i = 1; i < Math.min(10, yawHist.size()); i++)
                if (Math.abs(normalizeAngle(base - yawHist.get(i))) < 0.18) identicalYaw++;
            if (identicalYaw >= 9 && sincePlace < 220 && horizontalSpeed > 0.28 && !looksBridging && !onSolidBelow && consecutive > 6) {
                data.incrementBuffer(new String(decryptString("")), 1.2);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), base, identicalYaw), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }

            double yawIqr = interquartileRange(yawHist, 10);
            if (yawIqr < 0.25 && consecutive > 5 && sincePlace < 280 && horizontalSpeed > 0.2 && !looksBridging && !onSolidBelow) {
                data.incrementBuffer(new String(decryptString("")), 1.4);
                if (data.getBuffer(new String(decryptString(""))) >= 5.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), yawIqr), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }
        }

        // Compare the current rotation with the rotation needed to look at the last placed block.
        if (lastPlaced != null && consecutive > 2 && sincePlace < 200) {
            Location eye = player.getEyeLocation();
            Location center = lastPlaced.clone().add(0.5, 0.5, 0.5);
            double dx = center.getX() - eye.getX();
            double dy = center.getY() - eye.getY();
            double dz = center.getZ() - eye.getZ();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            if (horiz > 0.05) {
                float expectedYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float expectedPitch = (float) Math.toDegrees(-Math.atan2(dy, horiz));
                float yawDelta = (float) Math.abs(normalizeAngle(currentYaw - expectedYaw));
                float pitchDelta = Math.abs(currentPitch - expectedPitch);
                if (lastPlaced.getY() <= player.getLocation().getY() - 0.4 && expectedPitch >= 40 &&
                        (pitchDelta > 32f || yawDelta > 65f) && consecutive > 3 && horizontalSpeed > 0.12 && !looksBridging) {
                    data.incrementBuffer(new String(decryptString("")), 2.0);
                    if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), pitchDelta, yawDelta, expectedPitch), event);
                        data.setBuffer(new String(decryptString("")), 3.0);
                    }
                }
            }
        }

        // Sprinting while moving almost opposite to the look direction.
        if (isSprinting && horizontalSpeed > 0.18 && consecutive > 4 && !isMobile) {
            float velYaw = (float) Math.toDegrees(Math.atan2(-actual.getX(), actual.getZ()));
            float sprintDelta = Math.abs(((currentYaw - velYaw + 180f + 360f) % 360f) - 180f);
            if (sprintDelta > 165f && currentPitch < 75f) {
                data.incrementBuffer(new String(decryptString("")), 3);
                if (data.getBuffer(new String(decryptString(""))) >= 5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), sprintDelta), event);
                    data.setBuffer(new String(decryptString("")), 2.5);
                }
            }
        }
    }

/**
 * Motion validation and environment analysis
 */
    private void checkSpiderClimb(Player player, PlayerData data, Location to, Location from, Vector actualMotion, PlayerMoveEvent event) {
        
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        
        if (data.isMovementExempt() || data.isTeleportExempt()) return;
        // Recent knockback or hits: decay the buffer instead of checking
        if (data.isVelocityExempt() || data.getTicksSinceVelocity() < 2 * 16
                || data.getTicksSinceServerVelocity() < 8 * 4
                || System.currentTimeMillis() - data.getLastHitTime() < 700 * 2) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.setSpiderClimbCount(0);
            return;
        }
        if (data.isMobile() || data.isLagSpiking()) return;

        if (player.isGliding() || player.isSwimming()) return;
        if (PlayerModes.inVehicle(player)) return;
        if (isLiquid(to) || isNearLiquid(to)) return;

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            if (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() >= 2) return;
        }

        if (System.currentTimeMillis() - data.getLastBlockPlace() < 400) return;
        if (data.getTickCount() - data.getLastLiquidTick() < 15) return;

        
        boolean isOnGround = isStandingOnBlock(to) || isStandingOnBlock(from);
        boolean hasWallContact = hasEnhancedWallContact(to) || hasEnhancedWallContact(from)
                || hasWallContact(to) || hasWallContact(from)
                || isNearWall(to) || isNearWall(from);

        if (isOnGround && !hasWallContact) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.setSpiderClimbCount(0);
            return;
        }

        
        double deltaY = to.getY() - from.getY();
        double velY = actualMotion.getY();
        int airTicks = data.getAirTicks();

        if (deltaY <= 0.008 && velY <= 0.008) {
            
            data.decrementBuffer(new String(decryptString("")), 0.15);
            data.setSpiderClimbCount(Math.max(0, data.getSpiderClimbCount() - 1));
            return;
        }

        
        boolean legitClimbableContact = player.isClimbing() || isClimbable(to) || isClimbable(from);
        boolean nearClimbable = isNearClimbable(to) || isNearClimbable(from);

        
        if (legitClimbableContact) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.setSpiderClimbCount(0);
            return;
        }

        
        if (velY < -0.15 || deltaY < -0.15) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.setSpiderClimbCount(0);
            return;
        }

        
        if (!hasWallContact && !nearClimbable) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.setSpiderClimbCount(0);
            return;
        }

        
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double horizDelta = Math.sqrt(dx * dx + dz * dz);
        
        
        int upwardTicks = 0;
        double minVelY = deltaY, maxVelY = deltaY;
        double upwardBonus = Math.max(0, deltaY);
        double totalUpward = upwardBonus;
        double consistencyScore = 0;
        double lastVelY = 0;
        
        for (Vector mv : data.getMotionHistory()) {
            double mvY = mv.getY();
            double mvH = Math.sqrt(mv.getX() * mv.getX() + mv.getZ() * mv.getZ());
            if (mvY > 0.01 && mvY < 0.45 && mvH < 0.42) {
                
                if (Math.abs(mvY - lastVelY) < 0.025 && lastVelY > 0.01) {
                    consistencyScore += 0.55;
                }
                upwardTicks++;
                totalUpward += mvY;
                lastVelY = mvY;
            }
            maxVelY = Math.max(maxVelY, mvY);
            minVelY = Math.min(minVelY, mvY);
        }
        
        
        if (deltaY > 0.01 && deltaY < 0.45) {
            upwardTicks++;
        }

        
        boolean inLiquid = isLiquid(to) || isLiquid(from) || isNearLiquid(to) || isNearLiquid(from);
        if (data.getTickCount() - data.getLastLiquidTick() < 40) {
            inLiquid = true;
        }

        
        boolean repeatedWallClimbPattern = !inLiquid && airTicks >= 3 
                && upwardTicks >= 2 
                && totalUpward > 0.1 
                && maxVelY < 0.42 
                && minVelY > -0.08
                && deltaY > 0.015;
        
        
        boolean sharpRepeatedWallClimb = !inLiquid && airTicks >= 2 
                && deltaY > 0.03 && deltaY < 0.42
                && horizDelta < 0.45
                && totalUpward > 0.08
                && upwardTicks >= 2
                && consistencyScore > 0;
        
        
        boolean slowWallCrawl = !inLiquid && airTicks >= 3 
                && upwardTicks >= 2 
                && totalUpward > 0.12 
                && horizDelta < 0.38
                && deltaY > 0.012;
        
        
        boolean directWallRise = !inLiquid && deltaY > 0.02 && deltaY < 0.42
                && airTicks >= 2
                && hasWallContact
                && upwardTicks >= 2
                && consistencyScore > 0;
        
        
        boolean sustainedWallAscent = !inLiquid && hasWallContact && airTicks >= 3 
                && deltaY > 0.015 && deltaY < 0.40 
                && horizDelta < 0.48
                && upwardTicks >= 2
                && consistencyScore > 0;
        
        boolean impossibleClimb = !inLiquid && consistencyScore >= 2.0 && upwardTicks >= 2 && deltaY > 0.015;
        
        
        boolean climbableDecoyRise = !inLiquid && nearClimbable && !legitClimbableContact
                && airTicks >= 3 && deltaY > 0.025
                && totalUpward > 0.1 && horizDelta < 0.48;

        boolean violation = repeatedWallClimbPattern || sharpRepeatedWallClimb || slowWallCrawl 
                || directWallRise
                || sustainedWallAscent 
                || impossibleClimb
                || climbableDecoyRise;

        if (violation) {
            data.incrementSpiderClimbCount();
            
            
            double vlAdd = 1.0;
            if (climbableDecoyRise) vlAdd = 1.4;
            else if (slowWallCrawl) vlAdd = 1.5;
            else if (repeatedWallClimbPattern) vlAdd = 1.4;
            else if (impossibleClimb) vlAdd = 1.3;
            else if (sustainedWallAscent) vlAdd = 1.25;
            else if (directWallRise) vlAdd = 1.15;
            
            if (data.getSpiderClimbCount() >= 2) vlAdd += 0.7;
            if (data.getSpiderClimbCount() >= 4) vlAdd += 0.5;
            
            data.incrementBuffer(new String(decryptString("")), vlAdd);
            
            if (data.getBuffer(new String(decryptString(""))) >= 2.8) {
                String climbType = impossibleClimb ? new String(decryptString("")) :
                                   climbableDecoyRise ? new String(decryptString("")) :
                                   sustainedWallAscent ? new String(decryptString("")) :
                                   slowWallCrawl ? new String(decryptString("")) :
                                   repeatedWallClimbPattern ? new String(decryptString("")) :
                                   new String(decryptString(""));
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                climbType, deltaY, airTicks, horizDelta, upwardTicks, totalUpward, data.getSpiderClimbCount()), event);
                data.setBuffer(new String(decryptString("")), 1.2);
            }
        } else {
            
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.setSpiderClimbCount(Math.max(0, data.getSpiderClimbCount() - 1));
        }
    }

    private boolean isStandingOnBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        double footY = loc.getY();
        int blockX = loc.getBlockX();
        int blockZ = loc.getBlockZ();
        
        for (int offset = 0; offset <= 1; offset++) {
            int checkY = (int) Math.floor(footY - 0.05) - offset;
            Material type = BlockAccess.getInstance().getBlock(world, blockX, checkY, blockZ);
            if (type != null && type.isSolid() 
                    && type != Material.BARRIER
                    && !type.name().equals(new String(decryptString("")))
                    && !BlockShapes.isLiquid(type)
                    && type != Material.LADDER 
                    && type != Material.VINE
                    && type != Material.SCAFFOLDING
                    && !type.name().contains(new String(decryptString("")))) {
                
                Block block = new Location(world, blockX, checkY, blockZ).getBlock();
                try {
                    BoundingBox box = block.getBoundingBox();
                    double blockTopY = box.getMaxY();
                    if (footY >= blockTopY - 0.05 && footY - blockTopY < 0.12) {
                        return true;
                    }
                } catch (Exception ignored) {
                    if (footY - checkY < 1.12 && footY >= checkY - 0.05) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasWallContact(Location loc) {
        if (loc == null) return false;
        double[] verticalOffsets = {0.05, 0.75, 1.35};
        double checkDist = 0.36;
        
        for (double yOff : verticalOffsets) {
            if (isSolid(loc.clone().add(checkDist, yOff, 0))) return true;
            if (isSolid(loc.clone().add(-checkDist, yOff, 0))) return true;
            if (isSolid(loc.clone().add(0, yOff, checkDist))) return true;
            if (isSolid(loc.clone().add(0, yOff, -checkDist))) return true;
        }
        return false;
    }

    public boolean hasEnhancedWallContact(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        double[] checkDists = {0.35, 0.45, 0.55};
        double[] heightOffsets = {0.05, 0.5, 0.9, 1.35, 1.75};
        double diagonal = 0.7;
        
        double[][] horizontalDirs = {
                {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {diagonal, diagonal}, {diagonal, -diagonal},
                {-diagonal, diagonal}, {-diagonal, -diagonal}
        };
        
        for (double dist : checkDists) {
            for (double[] dir : horizontalDirs) {
                double x = dir[0] * dist;
                double z = dir[1] * dist;
                
                for (double yOff : heightOffsets) {
                    Location checkLoc = loc.clone().add(x, yOff, z);
                    if (isSolid(checkLoc)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void handleLongJumpCheck(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        // Skip after teleports, knockback, gliding, boosts, explosions and item or block use
        if (data.isTeleportExempt() || data.isVelocityExempt()) return;
        if (data.getTicksSinceVelocity() < 20) return;
        if (player.isGliding()) return;
        if (System.currentTimeMillis() - data.getLastGlideTime() < 3000) return;
        if (System.currentTimeMillis() - data.getLastFireworkBoost() < 5000) return;
        if (System.currentTimeMillis() - data.getLastExplosionTime() < 9000 || data.hasRecentExplosionVelocity()) return;
        if (System.currentTimeMillis() - data.getLastUseItemTime() < 1200) return;
        if (System.currentTimeMillis() - data.getLastBlockInteractionTime() < 900) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        // Only check if just left ground
        if (data.getGroundTicks() > 2 || data.getAirTicks() <= 0) return;
        
        // Calculate horizontal speed
        double hSpeed = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
        
        double standingJumpMax = 0.42 + (getMovementSpeed(player) / 0.10) * 0.20; // Scale with speed
        standingJumpMax += getJumpBoostFactor(player) * 0.30;
        
        if (hSpeed > standingJumpMax + 0.08 && actualMotion.getY() > 0) {
            data.incrementBuffer(new String(decryptString("")), 1.1 + Math.max(0, hSpeed - standingJumpMax) * 2.0);
            if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), hSpeed, standingJumpMax), event);
                
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.2);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        Player player = event.getPlayer();
        if (PlayerModes.isCreativeOrSpectator(player)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        Location placed = event.getBlockPlaced().getLocation();
        if (!data.isBlockPlaceEventProcessed(event)) {
            data.updateBlockPlace(placed, event);
        }

        List<Long> intervals = data.getPlaceIntervals();
        long placeDelta = !intervals.isEmpty() ? intervals.get(0) : Long.MAX_VALUE;

        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        int consec = data.getScaffoldConsecutive();
        double h = data.getLastHorizontalDistance();
        boolean underfootPlace = isStandingOnRecentPlace(player, data, placed);
        boolean onGroundNow = player.isOnGround() || data.isActuallyOnGround() || data.isServerOnGround() || data.getGroundTicks() > 0;
        boolean groundedStill = onGroundNow && h < 0.08;

        // ---- Fast consecutive placements under the player while airborne ----
        if (placeDelta < 150 && consec >= 3 && !onGroundNow && underfootPlace) {
            float pitch = player.getLocation().getPitch();
            double add = 1.6 + (placeDelta < 80 ? 1.2 : 0.0) + (placeDelta < 50 ? 1.0 : 0.0);
            if (h > 0.12 || pitch > 50.0f || consec >= 6) add += 1.0;
            data.incrementBuffer(new String(decryptString("")), add);
            if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                // Additional in-air horizontal movement requirement
                if (h > 0.10) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), placeDelta, consec, h), null);
                    data.setBuffer(new String(decryptString("")), 1.5);
                }
            }
        } else if (groundedStill) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
        }

        // ---- Horizontal speed limit while placing ----
        double hDist = data.getLastHorizontalDistance();
        double pingBonus = Math.min(0.20, data.getPing() / 1400.0);
        double scaleLimit;
        if (underfootPlace) {
            scaleLimit = 0.88 + pingBonus;
        } else {
            Location playerLoc = player.getLocation();
            double dx = placed.getBlockX() + 0.5 - playerLoc.getX();
            double dz = placed.getBlockZ() + 0.5 - playerLoc.getZ();
            double placeH = Math.sqrt(dx * dx + dz * dz);
            double yDelta = placed.getY() - Math.floor(playerLoc.getY());
            boolean nearFeet = placeH <= 2.0 && yDelta >= -1.5 && yDelta <= 0.6;
            boolean shortAir = data.isActuallyOnGround() || data.getAirTicks() <= 14; 
            if (nearFeet && shortAir) scaleLimit = 0.62 + pingBonus;
            else if (nearFeet) scaleLimit = 0.48 + (pingBonus * 0.5);
            else scaleLimit = 0.40 + (pingBonus * 0.35);
        }

        if (hDist > scaleLimit && !data.isVelocityExempt() && !data.isLagSpiking()) {
            double overshoot = hDist - scaleLimit;
            double bump = underfootPlace ? 0.6 : (overshoot > 0.25 ? 1.6 : 1.0);
            data.incrementBuffer(new String(decryptString("")), bump);
            double flagAt = underfootPlace ? 7.0 : 5.5;
            if (data.getBuffer(new String(decryptString(""))) >= flagAt) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), hDist), null);
                data.setBuffer(new String(decryptString("")), flagAt - 1.5);
            }
        } else if (underfootPlace) {
            data.decrementBuffer(new String(decryptString("")), 1.5);
            data.decrementBuffer(new String(decryptString("")), 1.0);
        } else if (hDist <= scaleLimit) {
            data.decrementBuffer(new String(decryptString("")), 0.45);
        }

        // ---- Placement reach, buffered ----
        Location placedCenter = placed.clone().add(0.5, 0.5, 0.5);
        if (!LocationUtil.sameWorld(player.getEyeLocation(), placedCenter)) return;
        double dist = player.getEyeLocation().distance(placedCenter);
        double maxBlockReach = 5.2;
        if (dist > maxBlockReach && !data.isLagSpiking()) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            if (data.getBuffer(new String(decryptString(""))) >= 4.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), dist, maxBlockReach), null);
                if (plugin.isRollbackEnabled()) event.setCancelled(true);
                data.setBuffer(new String(decryptString("")), 0.5);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.10);
        }

        // ---- Invalid rotation: placing behind the look direction while airborne ----
        if (!underfootPlace && !onGroundNow) {
            Vector toBlock = placed.toVector().add(new Vector(0.5, 0.5, 0.5)).subtract(player.getEyeLocation().toVector()).normalize();
            Vector look = player.getLocation().getDirection();
            double dot = look.dot(toBlock);
            if (dot < -0.15 && !data.isLagSpiking()) {
                data.incrementBuffer(new String(decryptString("")), 1.8);
                if (data.getBuffer(new String(decryptString(""))) >= 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")), "invalid-rotation (" + String.format(new String(decryptString("")), dot) + ")", null);
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            }
        }
    }

    public void handleSneakCheck(Player player, PlayerData data, double horizontalSpeed, PlayerMoveEvent event) {
        // Validates maximum horizontal speed while sneaking on the ground.

        long now = System.currentTimeMillis();

        // 1) Basic sneaking & safety checks
        if (!player.isSneaking() || data.isVelocityExempt() || data.getAirTicks() > 0 || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // 2) Ping / variance sanity
        if (data.getPing() > 180 || data.getPingVariance() > 70.0) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // 3) Suspicious recent actions
        if (now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 1200 || now - data.getLastInventoryClearTime() < 5000) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // 4) Baseline expected sneak movement calculation
        double baseAttr = getMovementSpeed(player);
        float slipperiness = getSlipperiness(event.getFrom());
        double k = slipperiness * 0.9100000262260437;
        double sneakingFactor = 0.3;
        double onGroundAccFactor = 0.16277136 / (k * k * k);
        double sneakEffAcc = baseAttr * sneakingFactor * onGroundAccFactor;
        double expected = data.getLastHorizontalDistance() * k + sneakEffAcc;

        // 5) Dynamic tolerance (base + ping)
        final double base = 0.095;
        double pingAllowance = Math.min(0.06, data.getPing() * 0.00025);
        double allowedLimit = expected + base + pingAllowance;

        if (!(horizontalSpeed > allowedLimit)) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        double excess = horizontalSpeed - allowedLimit;
        if (horizontalSpeed < 0.42) {
            data.incrementBuffer(new String(decryptString("")), Math.min(0.4, 0.08 + excess * 0.8));
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        // 6) Otherwise strong suspicious signal (sprint-level speed while sneaking)
        double add = 0.9 + (excess * 2.5);
        data.incrementBuffer(new String(decryptString("")), add);

        // 7) Alert only once the buffer threshold is passed
        if (data.getBuffer(new String(decryptString(""))) > 12.0) {
            plugin.sendAlert(player, new String(decryptString("")),
                             String.format(new String(decryptString("")), horizontalSpeed, allowedLimit),
                             event);
            data.setBuffer(new String(decryptString("")), 4.0);
        }
    }

    /**
     * Flags a single move that covers more than 4 blocks within the same world.
     * Skips exempt, gliding, riding and sleeping players.
     */
    private void checkMovementDistance(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        // Skip if exempt or in special states
        if (data.isTeleportExempt() || data.isVelocityExempt() || player.isGliding() || PlayerModes.inVehicle(player) || player.isSleeping()) return;

        // Skip if worlds differ
        if (from.getWorld() == null || to.getWorld() == null || !from.getWorld().equals(to.getWorld())) return;

        double distSq = from.distanceSquared(to);
        double threshold = 16.0; // squared = 4 blocks

        if (distSq > threshold) {
            data.incrementBuffer(new String(decryptString("")), 2.0 + Math.min(distSq / 20.0, 300));
            if (data.getBuffer(new String(decryptString(""))) > 2.5) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), Math.sqrt(distSq)), event);
                data.setBuffer(new String(decryptString("")), 1.5);
            }
        } else {
            // Decay buffer for legit small movement
            data.decrementBuffer(new String(decryptString("")), 0.05);
        }
    }

    public void handleBoatFlyCheck(Player player, PlayerData data, Vector actual, PlayerMoveEvent event) {
        if (!PlayerModes.inVehicle(player)) {
            // Reset vehicle timing state when not in vehicle
            if (data.getVehicleTicks() > 0) {
                data.markVehicleExit();
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.resetSimulationState();
            }
            data.setVehicleTicks(0);
            data.setLastVehicleMotion(new Vector(0, 0, 0));
            return;
        }

        // Warm-up delay after entering vehicle - don't check first 5 ticks
        data.setVehicleTicks(data.getVehicleTicks() + 1);
        if (data.getVehicleTicks() < 5) {
            return;
        }

        // === GET THE VEHICLE ===
        Entity vehicle = PlayerModes.vehicle(player);

        // === DELEGATE TO APPROPRIATE CHECK ===
        if (vehicle != null && isSpecialVehicle(vehicle)) {
            checkVehicleHover(player, data, vehicle, actual, event);
            data.setLastVehicleMotion(actual.clone());
            return;
        }
        if (vehicle == null || !isSupportEntity(vehicle)) {
            // Unsupported vehicle type
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.setLastVehicleMotion(actual.clone());
            return;
        }

        // === EXEMPTIONS CHECK (EARLY EXIT) ===
        // Skip checks if any exemption is active
        if (data.isTeleportExempt() || data.isVelocityExempt() ||
            data.isLagSpiking() || data.isMobile()) {
            // Decay buffers when exempted
            data.decrementBuffer(new String(decryptString("")), 0.3);
            data.setLastVehicleMotion(actual.clone());
            return;
        }

        // === EXTRACT MOTION COMPONENTS ===
        double verticalDelta = actual.getY();
        double horizontalSpeed = Math.sqrt(actual.getX() * actual.getX() + actual.getZ() * actual.getZ());
        double lastHorizontalSpeed = Math.sqrt(data.getLastVehicleMotion().getX() * data.getLastVehicleMotion().getX() + data.getLastVehicleMotion().getZ() * data.getLastVehicleMotion().getZ());
        Vector vehicleVelocity = vehicle.getVelocity();
        double vehicleHorizontalSpeed = Math.sqrt(vehicleVelocity.getX() * vehicleVelocity.getX() + vehicleVelocity.getZ() * vehicleVelocity.getZ());
        double combinedHorizontalSpeed = Math.max(horizontalSpeed, vehicleHorizontalSpeed);
        double vehicleVerticalSpeed = vehicleVelocity.getY();

        // === FILTER NATURAL FALL ===
        // Don't flag a vehicle that is falling
        boolean isFalling = verticalDelta < -0.22 || vehicleVerticalSpeed < -0.22;
        if (isFalling) {
            // Decay both vertical and horizontal when falling naturally
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.setLastVehicleMotion(actual.clone());
            return;
        }

        // === SUPPORT DETECTION (LIQUID / VOID) ===
        boolean overVoid = isOverVoid(vehicle.getLocation());
        boolean nearLiquid = isNearLiquid(vehicle.getLocation()) || isLiquid(vehicle.getLocation());
        
        // === PING-AWARE THRESHOLDS ===
        double pingAllowance = Math.min(0.08, Math.max(0, data.getPing() - 80) * 0.0005);
        double horizontalLimitWater = 0.18 + pingAllowance;
        
        // Increase tolerance slightly if TPS is low
        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 19.0) {
            horizontalLimitWater += 0.06; // lag compensation
        }

        // === VERTICAL FLY DETECTION (unsupported, gaining altitude) ===
        boolean verticalFlyCheck = overVoid && verticalDelta > 0.05 && verticalDelta < 2.0;
        
        // === HORIZONTAL FLY (unsupported, level motion) ===
        boolean horizontalFlyCheck = overVoid && combinedHorizontalSpeed > horizontalLimitWater &&
            verticalDelta > -0.14 && verticalDelta < 0.14 &&
            (lastHorizontalSpeed > 0.06 || vehicleHorizontalSpeed > 0.06);

        // === BURST HORIZONTAL (extreme speed while moving horizontally) ===
        boolean burstHorizontalCheck = overVoid &&
        combinedHorizontalSpeed > (horizontalLimitWater + 0.12) && verticalDelta > -0.14;

        // === IMPOSSIBLE GROUND SPEED ===
        // Away from liquid, flag level motion faster than 0.78
        boolean impossibleGroundSpeedCheck = !nearLiquid && !hasLiquidBelow(vehicle.getLocation()) &&
            combinedHorizontalSpeed > 0.78 && Math.abs(verticalDelta) < 0.25;


        // === SCORING & DECISION ===
        if ((verticalFlyCheck || horizontalFlyCheck || burstHorizontalCheck || impossibleGroundSpeedCheck)
                && data.getVehicleTicks() > 5) {
            double increment = 1.2;
            if (verticalFlyCheck) {
                increment = 1.5; // vertical fly is more serious
            } else if (burstHorizontalCheck || impossibleGroundSpeedCheck) {
                increment = 1.7; // horizontal speed hacks are serious
            }
            
            data.incrementBuffer(new String(decryptString("")), increment);
            if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                String flyType;
                if (verticalFlyCheck) flyType = new String(decryptString(""));
                else if (impossibleGroundSpeedCheck) flyType = new String(decryptString(""));
                else flyType = new String(decryptString(""));
                
                plugin.sendAlert(player, new String(decryptString("")),
                               String.format(new String(decryptString("")),
                                           flyType,
                                           combinedHorizontalSpeed,
                                           verticalDelta),
                               event);
                data.setBuffer(new String(decryptString("")), 2.5);
            }
        } else {
            // Decay when no suspicious pattern
            data.decrementBuffer(new String(decryptString("")), overVoid ? 0.05 : 0.25); // decay slower when unsupported
        }

        // === UPDATE LAST VEHICLE MOTION FOR NEXT TICK ===
        data.setLastVehicleMotion(actual.clone());
    }

    // ═══════════════════════════════════════════════════════════════
    //  7. AIR MOTION PHYSICS
    // ═══════════════════════════════════════════════════════════════

    private void checkVehicleAirMotion(Player player, PlayerData data, Vector move, PlayerMoveEvent event) {
        if (!PlayerModes.inVehicle(player)) return;
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) return;
        if (data.isMobile()) return;

        Entity vehicle = PlayerModes.vehicle(player);
        if (vehicle == null || !isSupportEntity(vehicle)) return;

        // ── 1. Skip the first few vehicle ticks ──
        if (data.getVehicleTicks() < 5) return;

        // ── 2. Build a stable horizontal motion baseline ──
        Vector vel = vehicle.getVelocity();
        double horizontalSpeed = Math.sqrt(move.getX() * move.getX() + move.getZ() * move.getZ());

        // Use whichever is higher: the move-vector derived speed OR the entity's
        // physical velocity.
        double physicsSpeed = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());
        double effectiveSpeed = Math.max(horizontalSpeed, physicsSpeed);

        // ── 3. Fast descent: relax the buffers and skip ──
        double vertical = move.getY();
        if (vertical < -0.22 || vel.getY() < -0.22) {
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        double previousSpeed = Math.sqrt(data.getLastVehicleMotion().getX()
                * data.getLastVehicleMotion().getX() + data.getLastVehicleMotion().getZ()
                * data.getLastVehicleMotion().getZ());

        boolean unsupported = isOverVoid(vehicle.getLocation());
        double acceleration = effectiveSpeed - previousSpeed;

        // ── 4. Air control limit, a little looser with high ping ──
        double airPhysicsThreshold = 0.11 + Math.min(0.06, Math.max(0, data.getPing() - 80) * 0.0004);
        boolean hasLiquid = isNearLiquid(vehicle.getLocation()) || isLiquid(vehicle.getLocation());

        // ── 5. Flags ──
        boolean airNoGravity = unsupported && effectiveSpeed > airPhysicsThreshold
                && vertical > -0.16 && vertical < 0.22;

        boolean suddenAirSpeed = unsupported && acceleration > 0.08 && effectiveSpeed > 0.16
                && vertical > -0.16;

        boolean fastGroundReset = !hasLiquid && !isFastSurface(vehicle.getLocation())
            && effectiveSpeed > 0.78 && Math.abs(vertical) < 0.25;

        if (airNoGravity || suddenAirSpeed || fastGroundReset) {
            double weight = !suddenAirSpeed && !fastGroundReset ? 1.2 : 1.7;
            data.incrementBuffer(new String(decryptString("")), weight);
            data.incrementBuffer(new String(decryptString("")), fastGroundReset ? 1.2 : 0.8);

            if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), effectiveSpeed, acceleration), event);
                data.setBuffer(new String(decryptString("")), 2.0);
            }
        } else {
            // Slower decay while unsupported
            data.decrementBuffer(new String(decryptString("")), unsupported ? 0.08 : 0.35);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    private void checkVehicleHover(Player player, PlayerData data, Entity vehicle, Vector move, PlayerMoveEvent event) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking() || data.isMobile()) {
            data.decrementBuffer(new String(decryptString("")), 0.3);
            return;
        }

        // Only check when the vehicle is in the air.
        boolean onGroundish = false;
        Location loc = vehicle.getLocation();
        if (isStandableGround(loc)) {
            onGroundish = true;
        } else {
            Location down = loc.clone().add(0.0, -0.18, 0.0);
            if (isColliding(down) || isLiquid(loc) || isNearLiquid(loc)) onGroundish = true;
        }

        if (onGroundish) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        double vertical = move.getY();
        double lastVertical = data.getLastVehicleMotion().getY();
        double horizontalSpeed = Math.sqrt(move.getX() * move.getX() + move.getZ() * move.getZ());

        // Climbing, near-zero vertical motion over several ticks, a slow fall
        // or fast horizontal motion while airborne.
        boolean climbing = vertical > 0.08;
        boolean perfectHover = Math.abs(vertical) < 0.025 && data.getVehicleTicks() > 8;
        boolean negateGravity = vertical > -0.045 && vertical < 0.04 && lastVertical <= vertical + 0.01
                && data.getVehicleTicks() > 8; // slow fall: descent not speeding up
        boolean unnaturalFast = horizontalSpeed > 0.9 && vertical > -0.12;

        if (!climbing && !perfectHover && !negateGravity && !unnaturalFast) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        double weight = climbing ? 1.7 : (unnaturalFast ? 1.4 : 1.0);
        data.incrementBuffer(new String(decryptString("")), weight);

        if (data.getBuffer(new String(decryptString(""))) > 4.0) {
            String reason = climbing ? new String(decryptString(""))
                    : perfectHover ? new String(decryptString(""))
                    : negateGravity ? new String(decryptString(""))
                    : new String(decryptString(""));
            plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), reason, vehicle.getType().name(), vertical, horizontalSpeed, data.getVehicleTicks()), event);
            data.setBuffer(new String(decryptString("")), 2.0);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  9. VEHICLE PHASE
    // ═══════════════════════════════════════════════════════════════

    private boolean isSpecialVehicle(Entity vehicle) {
        String name = vehicle.getType().name();
        return name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")));
    }

    // ═══════════════════════════════════════════════════════════════
    private void checkVehicleSpeed(Player player, PlayerData data, Vector move, PlayerMoveEvent event) {
        if (!PlayerModes.inVehicle(player)) return;
        if (data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking() || data.isMobile()) return;

        Entity vehicle = PlayerModes.vehicle(player);
        if (vehicle == null) return;

        String type = vehicle.getType().name();

        double speed = Math.sqrt(move.getX() * move.getX() + move.getZ() * move.getZ());

        // Default horizontal limit per move
        double maxSpeed = 0.55;

        if (type.contains(new String(decryptString(""))) || type.contains(new String(decryptString("")))
                || type.contains(new String(decryptString(""))) || type.contains(new String(decryptString("")))
                || type.contains(new String(decryptString("")))) {
            maxSpeed = 0.75;
            if (player.isSprinting()) maxSpeed = 0.85;
        } else if (type.contains(new String(decryptString("")))) {
            maxSpeed = 0.55;
        } else if (type.contains(new String(decryptString("")))) {
            maxSpeed = 0.7;
        } else if (type.contains(new String(decryptString("")))) {
            Location loc = vehicle.getLocation();
            Material below = loc.clone().subtract(0.0, 0.1, 0.0).getBlock().getType();
            String name = below.name();
            if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))) {
                maxSpeed = 1.05;
            } else if (name.contains(new String(decryptString("")))) {
                maxSpeed = 0.75;
            } else {
                maxSpeed = 0.55;
            }
        } else if (type.contains(new String(decryptString("")))) {
            maxSpeed = 1.1;
        }

        int ping = data.getPing();
        if (ping > 150) {
            double ping_buffer = Math.min(0.15, (ping - 150) / 1000.0);
            maxSpeed += ping_buffer;
        }

        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 19.0) {
            maxSpeed += 0.08;
        }

        if (speed > maxSpeed) {
            double overspeed = speed - maxSpeed;
            double sevScale = Math.min(4.0, overspeed * 8.0);
            double severity = 1.4 + sevScale;
            if (overspeed >= 0.2) {
                severity += 2.0;
            }

            data.incrementBuffer(new String(decryptString("")), severity);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5 || overspeed >= 0.35) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), speed, maxSpeed, type), event);
                data.setBuffer(new String(decryptString("")), 0.8);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.6);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    /**
     * Check for EdgeStep: flags a player who stood at a ledge and is higher
     * than the ledge on the first airborne tick.
     */
    private void checkEdgeStep(Player player, PlayerData data, Location to, Location from, PlayerMoveEvent event) {
        boolean wasOnGround = isStandableGround(from);
        boolean isOnEdge = wasOnGround && !isStandableGround(from.clone().add(from.getDirection().setY(0).normalize().multiply(0.4)));
        
        if (isOnEdge && data.getAirTicks() == 1 && player.getLocation().getY() > from.getY()) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            if (data.getBuffer(new String(decryptString(""))) > 4.5) {
                plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                data.setBuffer(new String(decryptString("")), 4.5);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.05);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Slippy Check (Ice Physics)
    // ═══════════════════════════════════════════════════════════════

    /**
     * Slippy check using the block slipperiness under the player.
     * On slippery blocks the horizontal speed is held to a cap from sprint
     * state, Speed effect and slipperiness; elsewhere the ground speed has to
     * decay by the normal friction factor.
     *
     * Exempt while gliding and for a few seconds after.
     */
    public void handleSlippyCheck(Player player, PlayerData data, double h, Location lastLoc,
                                    PlayerMoveEvent event) {
        // Exemptions: external velocity, teleports, lag, mobile clients, riding and gliding.
        long now = System.currentTimeMillis();
        boolean recentlyGliding = now - data.getLastGlideTime() < 4000L;
        if (data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()
                || data.isMobile() || PlayerModes.inVehicle(player) || player.isGliding()
                || recentlyGliding) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        float slipperiness = getSlipperiness(lastLoc);
        if (slipperiness > 0.65f) {
            // On slippery ground — check speed against ice-adjusted limits
            double maxSlipperySpeed = 0.52;
            if (player.isSprinting()) maxSlipperySpeed = 0.68;
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                maxSlipperySpeed += 0.08 * (amp + 1);
            }
            if (slipperiness > 0.97f) {
                maxSlipperySpeed += 0.08;
            }

            double lastH = data.getLastHorizontalDistance();
            boolean exceedsFriction = h > Math.max(maxSlipperySpeed, lastH + 0.18);
            boolean sustainedSpeed = h > maxSlipperySpeed && data.getGroundTicks() > 4;
            boolean recentlyBoosted = data.hasRecentExplosionVelocity()
                    || System.currentTimeMillis() - data.getLastExplosionTime() < 5000L
                    || System.currentTimeMillis() - data.getLastVelocityTime() < 3000L;
            if ((exceedsFriction || sustainedSpeed) && !recentlyBoosted) {
                double excess = h - maxSlipperySpeed;
                double buf = 1.2 + Math.max(0.0, excess) * 6.0;
                if (excess > 0.15) buf *= 1.5;
                data.incrementBuffer(new String(decryptString("")), buf);
                if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), h, maxSlipperySpeed, slipperiness),
                            event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.15);
            }
            return;
        }

        // On normal ground the speed has to decay by the ground friction factor
        double lastH = data.getLastHorizontalDistance();
        double predicted = lastH * 0.9100000262260437;
        if (h > predicted + 0.1 && data.getAirTicks() == 0 && h > 0.2) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), h, predicted),
                        event);
                data.setBuffer(new String(decryptString("")), 6.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }
    }

// Checks that judge player movement: velocity, sneaking at edges, invalid positions and packet timing.
    private void checkVelocityMovement(Player player, PlayerData data, Vector actual, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        if (data.isTeleportExempt() || data.isLagSpiking()) return;

        if (data.isMobile()) return;

        long now = System.currentTimeMillis();
        long lastCombat = Math.max(data.getLastUseEntityTime(), data.getLastAttackTime());
        if (lastCombat > 0 && (now - lastCombat) < 700) {

            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }

        double hDist = Math.sqrt(actual.getX() * actual.getX() + actual.getZ() * actual.getZ());
        Vector expectedVel = data.getExpectedVelocity();
        double expectedH = expectedVel != null
                ? Math.sqrt(expectedVel.getX() * expectedVel.getX() + expectedVel.getZ() * expectedVel.getZ())
                : 0;
        double expectedY = expectedVel != null ? Math.abs(expectedVel.getY()) : 0;

        boolean activeVelocityWindow = data.getTicksSinceVelocity() >= 2 && data.getTicksSinceVelocity() <= 12;

        boolean strongVelocity = expectedH > 0.28 || expectedY > 0.28;

        // Skip check if player is in movement state that invalidates velocity
        boolean normalMovementState = data.getAirTicks() > 0 ||
                data.getGroundTicks() < 8 ||
                player.isSprinting() ||
                player.isSneaking() ||
                hDist > 0.015 ||
                Math.abs(actual.getY()) > 0.015 ||
                data.getLastHorizontalDistance() > 0.05 ||
                CombatExemptions.hasRecentMovementExemption(player);

        // Player got strong knockback but didn't move much
        if (data.isVelocityExempt() && activeVelocityWindow && strongVelocity
                && actual.length() < 0.001 &&
                data.getGroundTicks() > 8 &&
                !normalMovementState) {

            data.incrementBuffer(new String(decryptString("")), 0.75);
            if (data.getBuffer(new String(decryptString(""))) > 7.0) {
                plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        } else {
            // Pass - decay buffer
            data.decrementBuffer(new String(decryptString("")), normalMovementState ? 0.9 : 0.5);
        }

        // Check for a standing player resting exactly on a block center
        if (hDist < 0.001 && !player.isSneaking() && !data.isLagSpiking() && data.getGroundTicks() > 3) {
            double x = event.getTo().getX() % 1.0;
            double z = event.getTo().getZ() % 1.0;

            // Fractional offset of the position within its block
            x = x < 0 ? x + 1 : x;
            z = z < 0 ? z + 1 : z;
            x = Math.abs(x);
            z = Math.abs(z);

            // If player is exactly in the center of the block, this can be suspicious
            boolean perfectCenter = Math.abs(x - 0.5) < 0.000000001 && Math.abs(z - 0.5) < 0.000000001;

            if (perfectCenter) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                    data.setBuffer(new String(decryptString("")), 6.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }

        if (data.getLastHorizontalDistance() > 0.2 && hDist < 0.0001
                && !player.isSneaking() && !data.isLagSpiking() && data.getGroundTicks() > 5) {
            Vector directionToBlock = player.getLocation().getDirection().setY(0);
            if (directionToBlock.lengthSquared() > 0.01) {
                directionToBlock.normalize();

                // Check for walkable ground in the facing direction

                boolean obstruction = !isStandableGround(event.getTo().clone().add(directionToBlock.multiply(0.4)));

                boolean bordering = isNearComplexBlock(event.getTo());

                // Sudden stop with no standable ground ahead and no complex block nearby
                if (obstruction && !bordering) {
                    data.incrementBuffer(new String(decryptString("")), 0.8);
                    if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                        data.setBuffer(new String(decryptString("")), 5.0);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.3);
                }
            }
        }
    }

    private void checkSneakingEdge(Player player, PlayerData data, Vector actual, Location to, PlayerMoveEvent event) {
        if (player.isSneaking() || data.getAirTicks() > 0 || data.isVelocityExempt() || data.isTeleportExempt() || 
            data.isLagSpiking() || data.isMobile()) return;
        
        // Skip shortly after a block placement
        if (System.currentTimeMillis() - data.getLastBlockPlace() < 1400) return;
        
        // Skip shortly after combat
        long lastCombat = System.currentTimeMillis() - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime());
        if (lastCombat < 1000) return;
        
        double horizontal = Math.sqrt(actual.getX() * actual.getX() + actual.getZ() * actual.getZ());
        if (horizontal < 0.08) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        Location ahead = to.clone().add(player.getLocation().getDirection().setY(0).normalize().multiply(0.35));

        boolean edgeAhead = !isStandableGround(ahead) && isStandableGround(to);
        if (!edgeAhead) { data.decrementBuffer(new String(decryptString("")), 0.1); return; }

        double expectedSpeed = getMovementSpeed(player);
        double threshold = expectedSpeed * 2.35 + 0.12 + Math.min(0.05, data.getPing() * 0.0002);

        if (horizontal > threshold) {
            data.incrementBuffer(new String(decryptString("")), 0.55 + Math.max(0, horizontal - threshold) * 2.0);
            if (data.getBuffer(new String(decryptString(""))) > 16.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), horizontal, threshold), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.45);
        }
    }

    private void checkInvalidPosition(Player player, PlayerData data, Location to, Location from, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        
        // CRÍTICO: Se o jogador está em veículo, período. Não fazer mais nada.
        if (PlayerModes.inVehicle(player)) {
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            return;
        }
        
        // Check for NaN, infinite or out-of-range pitch
        float pitch = to.getPitch();
        float yaw = to.getYaw();
        
        if (Float.isNaN(pitch) || Float.isInfinite(pitch) || pitch > 90.1F || pitch < -90.1F) {
            data.incrementBuffer(new String(decryptString("")), 10.0);
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), pitch), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
            return;
        }
   
        // Check for NaN or infinite coordinates
        if (Double.isNaN(to.getX()) || Double.isNaN(to.getY()) || Double.isNaN(to.getZ()) ||
            Double.isInfinite(to.getX()) || Double.isInfinite(to.getY()) || Double.isInfinite(to.getZ())) {
            data.incrementBuffer(new String(decryptString("")), 10.0);
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
            return;
        }
        
        // Check if coordinates are way outside world bounds
        if (Math.abs(to.getX()) > 29999999 || Math.abs(to.getZ()) > 29999999 || Math.abs(to.getY()) > Integer.MAX_VALUE) {
            data.incrementBuffer(new String(decryptString("")), 25.0);
            event.setCancelled(true);
            
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), to.getX(), to.getY(), to.getZ()), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
            return;
        }
        
        // Check for impossible yaw values
        if (Float.isNaN(yaw) || Float.isInfinite(yaw)) {
            data.incrementBuffer(new String(decryptString("")), 5.0);
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
            return;
        }

        if (data.isTeleportExempt() || data.isVelocityExempt() || from.getWorld() == null || to.getWorld() == null) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        if (!from.getWorld().equals(to.getWorld())) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        double distance = from.distanceSquared(to);
        if (distance > 100) {
            data.incrementBuffer(new String(decryptString("")), 5.0);
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                               String.format(new String(decryptString("")),
                                           Math.sqrt(distance)), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }
    }

    private void checkPacketTiming(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        
        ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter() != null
        ? plugin.getProtocolVersionAdapter().getProfile(player, data)
        : null;

        if (data.isTeleportExempt() || data.isVelocityExempt() || (profile != null && profile.bedrock)) return;

        // Without a protocol profile, fall back to the mobile flag
        if (profile == null && data.isMobile()) return;

        if (from.getWorld() == null || to.getWorld() == null || !from.getWorld().equals(to.getWorld())) return;
        
        // Exemption: movement
        if (ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionType.MOVEMENT)) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }

        // Get recent packet timing data
        List<Long> recentTimings = new ArrayList<>(data.getPacketIntervals());
        recentTimings.removeIf(Objects::isNull);
        if (recentTimings.size() < 5) return;

        long lastInterval = recentTimings.get(recentTimings.size() - 1);

        long now = System.currentTimeMillis();

        long suspiciouslyShort = 0;   // < 10ms
        long gaps = 0;       // > 150ms
        long gigaGap = 0;    // > 800ms
        long totalTime = 0;
        for (long interval : recentTimings) {
            if (interval > 150) gaps++;
            if (interval > 0 && interval < 10) suspiciouslyShort++;
            if (interval > 800) gigaGap++;
            totalTime += interval;
        }

        double movementDistance = 0.0;
        int historySize = data.getPositionHistory().size();
        // Look back up to 5 positions for historical movement
        int lookback = Math.min(5, historySize - 1);
        Location oldPos = data.getRecentPosition(lookback);
        if (oldPos != null && oldPos.getWorld() != null && oldPos.getWorld().equals(to.getWorld())) {
            movementDistance = oldPos.distance(to);
        }

        String pattern = new String(decryptString(""));
        double likelihood = 0.0;
        boolean abnormal = false;

        boolean networkStable = data.getPingVariance() < 70.0 && data.getPing() < 320;

        // Case: a massive latency gap together with bursts of short intervals
        if (gigaGap >= 1 && suspiciouslyShort > 6 && movementDistance > 3.5 && networkStable) {
            pattern = new String(decryptString(""));
            abnormal = true;
            likelihood = 4.5;
        }

        else if (gaps >= 2 && suspiciouslyShort >= 5 && movementDistance > 2.0 && networkStable) {
            pattern = new String(decryptString(""));
            abnormal = true;
            likelihood = 3.5;
        }

        else if (gaps >= 2 && suspiciouslyShort >= 7 && totalTime > 600 && movementDistance > 1.5 && networkStable) {
            pattern = new String(decryptString(""));
            abnormal = true;
            likelihood = 3.0;
        }

        else if (lastInterval > 1200 && LocationUtil.sameWorld(from, to) && from.distance(to) > 1.8 && networkStable) {
            pattern = new String(decryptString(""));
            abnormal = true;
            likelihood = 2.5;
        }

        if (abnormal && LocationUtil.sameWorld(from, to)) {
            double dist = from.distance(to);
            likelihood += Math.max(dist, movementDistance) * 0.15; // compensar distâncias longas

            // Require stronger evidence before flagging
            if (likelihood > 2.5 && now - data.getLastTeleportTime() > 1500 && !data.isLagSpiking()) {

                // Accumulate evidence over time rather than instant triggers
                data.incrementBuffer(new String(decryptString("")), 1.0);

                if (data.getBuffer(new String(decryptString(""))) > 1.5) {
                    // Scale the buffer increment based on likelihood
                    data.incrementBuffer(new String(decryptString("")), Math.min(3.0, likelihood * 0.7));
                }

                // Only alert after substantial accumulated evidence and reset
                // We add a reset here so it doesn't spam alerts constantly once exceeded
                if (data.getBuffer(new String(decryptString(""))) > 7.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), pattern, gaps, suspiciouslyShort, dist), event);
                    
                    // Partially penalize to require new burst of evidence
                    data.setBuffer(new String(decryptString("")), 4.0);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            }

        } else {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.decrementBuffer(new String(decryptString("")), 0.4);
        }
    }

    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheOne = new ConcurrentHashMap<>();

    private void checkPacketFrequency(Player player, PlayerData data,
                                      long now, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }

        if (data.isMobile() || data.isLagSpiking()) {
            return;
        }

        List<Long> timestamps = new ArrayList<>(data.getPacketTimestamps());

        long windowMs = 1000L;
        long windowStart = now - windowMs;
        long packetCount = 0L;

        for (Long ts : timestamps) {
            if (ts == null || ts <= windowStart) continue;
            packetCount++;
        }

        if (packetCount > 45L) {
            data.incrementBuffer(new String(decryptString("")), 3.0);
            if (data.getBuffer(new String(decryptString(""))) >
                    8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                packetCount), event);
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }
    }

    private double getMovementSpeed(Player player) {
        Attribute speedAttr = findSpeedAttribute();

        if (speedAttr != null) {
            AttributeInstance attr = player.getAttribute(speedAttr);
            if (attr != null) {
                return attr.getValue();
            }
        }

        return 0.1;
    }

    private Attribute findSpeedAttribute() {
        try {
            return Attribute.valueOf(new String(decryptString("")));
        } catch (Throwable t) {

        }

        try {
            return Attribute.valueOf(new String(decryptString("")));
        } catch (Throwable t) {

        }

        return null;
    }

    private double getJumpBoostFactor(Player player) {
        PotionEffect jumpEffect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jumpEffect != null) {
            int amp = jumpEffect.getAmplifier();
            return (amp + 1) * 0.1;
        }
        return 0.0;
    }

    private boolean isInElytraGrace(Player player, PlayerData data) {
        if (player.isGliding()) {
            return true;
        }

        long now = System.currentTimeMillis();

        if (now - data.getLastGlideTime() < 5000L) {
            return true;
        }

        if (FireworkBoostTracker.getInstance().isInBoostOrGrace(player, data)) {
            return true;
        }

        boolean rocketUsedRecently = (now - data.getLastFireworkBoost() < 6000L)
                || (now - data.getLastRealFireworkBoost() < 6000L);

        if (rocketUsedRecently) {
            ItemStack chest = player.getInventory().getChestplate();
            return chest != null &&
                    chest.getType().name().contains(new String(decryptString("")));
        }

        return false;
    }

    private double computeUncertainty(Player player, PlayerData data,
                                      Location from, Location to, boolean nearLiquidBefore, boolean nearLiquidNow) {
        double uncertainty = 0.0;

        int ping = data.getPing();
        uncertainty += Math.min(0.045, Math.max(0, ping - 80) * 0.00018);
        uncertainty += Math.min(0.055, data.getPingVariance() * 0.00045);

        if (data.isLagSpiking()) {
            uncertainty += 0.055;
        }

        if (data.isMobile()) {
            uncertainty += 0.08;
        }

        if (data.isVelocityExempt()) {
            uncertainty += 0.06;
        }

        if (data.isTeleportExempt()) {
            uncertainty += 0.08;
        }

        if (PlayerModes.inVehicle(player)) {
            uncertainty += 0.09;
        }

        if (player.isGliding()) {
            uncertainty += 0.12;
        }

        if (nearLiquidBefore || nearLiquidNow) {
            uncertainty += 0.04;
        }

        if (isNearComplexBlock(to) || isNearComplexBlock(from)) {
            uncertainty += 0.035;
        }

        if (isNearClimbable(to)) {
            uncertainty += 0.08;
        } else if (isNearClimbable(from)) {
            uncertainty += 0.08;
        }

        if (isInCobweb(to) || isInCobweb(from)) {
            uncertainty += 0.05;
        }

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            uncertainty += 0.04;
        }

        if (plugin.getTpsMonitor() != null) {
            if (plugin.getTpsMonitor().getTPS() < 18.8) {
                uncertainty += Math.min(0.08, (20.0 - plugin.getTpsMonitor().getTPS()) * 0.02);
            }
        }

        data.setBuffer(new String(decryptString("")), uncertainty);
        return Math.min(0.22, uncertainty);
    }

    public boolean isSolid(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        return isSolid(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public boolean isSolid(World world, int x, int y, int z) {
        Material type = BlockAccess.getInstance().getBlock(world, x, y, z);
        if (type == null) {
            return false;
        }
        if (type.isSolid()) {
            return true;
        }
        return false;
    }

    public boolean isSolidOffset(Location loc, double dx, double dy, double dz) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        return isSolid(loc.getWorld(),
                (int) Math.floor(loc.getX() + dx),
                (int) Math.floor(loc.getY() + dy),
                (int) Math.floor(loc.getZ() + dz));
    }

    public boolean isLiquid(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        return isLiquid(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public boolean isLiquid(World world, int x, int y, int z) {
        Material type = BlockAccess.getInstance().getBlock(world, x, y, z);

        return BlockShapes.isLiquid(type)
                || type == Material.SEAGRASS
                || type == Material.TALL_SEAGRASS
                || type == Material.KELP
                || type == Material.BUBBLE_COLUMN;
    }

    public boolean isLiquidOffset(Location loc, double dx, double dy, double dz) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        return isLiquid(loc.getWorld(),
                (int) Math.floor(loc.getX() + dx),
                (int) Math.floor(loc.getY() + dy),
                (int) Math.floor(loc.getZ() + dz));
    }

    private boolean isInLiquidColumn(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        World world = loc.getWorld();
        BlockAccess blocks = BlockAccess.getInstance();
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();
        Material at = blocks.getBlock(world, bx, by, bz);
        if (BlockShapes.isLiquid(at) || at == Material.BUBBLE_COLUMN) {
            return true;
        }
        Material below = blocks.getBlock(world, bx, by - 1, bz);
        return BlockShapes.isLiquid(below) || below == Material.BUBBLE_COLUMN;
    }

    private double getBlockPenetration(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return 0.0;
        }
        double y = loc.getY();
        double maxPen = 0.0;
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Location sample = loc.clone().add(ox, 0.0, oz);
                Material type = BlockAccess.getInstance().getBlock(sample);
                if (!isLiquid(sample) && type != Material.WATER && type != Material.LAVA
                        && !type.name().contains(new String(decryptString("")))
                        && !type.name().contains(new String(decryptString("")))) {
                    continue;
                }
                double blockTop = Math.floor(sample.getY()) + 1.0;
                double pen = blockTop - y;
                if (pen > 0.0 && pen > maxPen) {
                    maxPen = pen;
                }
            }
        }
        if (maxPen > 0.0) {
            return maxPen;
        }
        Location below = loc.clone().add(0.0, -0.05, 0.0);
        if (isLiquid(below)) {
            double blockTop = Math.floor(below.getY()) + 1.0;
            double pen = blockTop - y;
            if (pen > 0.0) {
                return pen;
            }
            return 0.01;
        }
        return 0.0;
    }

    private boolean hasNearbySupport(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        if (BlockSupport.hasSupportBelow(loc) || isStandableGround(loc)) {
            return true;
        }
        if (BlockSupport.isThinSupportDecoration(loc) || BlockSupport.isThinSupportDecoration(loc.clone().add(0.0, -0.05, 0.0))) {
            return true;
        }
        double[] offsets = new double[]{-0.55, -0.3, 0.0, 0.3, 0.55};
        for (double ox : offsets) {
            for (double oz : offsets) {
                if (ox == 0.0 && oz == 0.0) {
                    continue;
                }
                Location sample = loc.clone().add(ox, 0.0, oz);
                if (BlockSupport.hasSupportBelow(sample) || isStandableGround(sample)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNearLava(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        Material at = BlockAccess.getInstance().getBlock(loc);
        if (at == Material.LAVA) {
            return true;
        }
        Material below = BlockAccess.getInstance().getBlock(loc.clone().add(0.0, -0.2, 0.0));
        return below == Material.LAVA;
    }

    private boolean isNearBubbleColumn(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        for (int dy = -1; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (BlockAccess.getInstance().getBlock(loc.clone().add(dx, dy, dz)) == Material.BUBBLE_COLUMN) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isInsideBubbleArea(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Location sample = loc.clone().add(ox, 0.0, oz);
                if (isBubbleColumnBlock(sample)) {
                    return true;
                }
                if (isBubbleColumnBlock(sample.clone().add(0.0, 0.5, 0.0))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isBubbleColumnBlock(Location loc) {
        Material type = BlockAccess.getInstance().getBlock(loc);
        if (type == Material.BUBBLE_COLUMN) {
            return true;
        }
        if (type != Material.WATER) {
            return false;
        }
        try {
            var blockData = loc.getBlock().getBlockData();
            if (!(blockData instanceof org.bukkit.block.data.Levelled levelled)) {
                return false;
            }
            return levelled.getLevel() > 0;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    public boolean isShallowWater(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        Material type = BlockAccess.getInstance().getBlock(loc);
        if (type != Material.WATER) {
            return false;
        }
        boolean flowingNonSource = false;
        try {
            var blockData = loc.getBlock().getBlockData();
            if (blockData instanceof org.bukkit.block.data.Levelled levelled) {
                flowingNonSource = levelled.getLevel() > 0;
            }
        } catch (RuntimeException exception) {
            return false;
        }
        Material below = BlockAccess.getInstance().getBlock(loc.clone().add(0.0, -1.0, 0.0));
        boolean solidSupport = below.isSolid()
                && below != Material.WATER
                && !below.name().contains(new String(decryptString("")));
        return flowingNonSource && solidSupport;
    }

    public boolean isLiquidBelowWithinRange(Location loc, double maxDistance) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        World world = loc.getWorld();
        BlockAccess blocks = BlockAccess.getInstance();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int startY = loc.getBlockY();
        int minY = (int) Math.floor(loc.getY() - maxDistance);
        for (int y = startY; y >= minY; y--) {
            Material sampleType = blocks.getBlock(world, x, y, z);
            if (BlockShapes.isLiquid(sampleType) || sampleType == Material.BUBBLE_COLUMN) {
                return true;
            }
            if (sampleType.isSolid() && sampleType != Material.BARRIER) {
                return false;
            }
        }
        return false;
    }

    public boolean isLiquidContext(PlayerData data, Location to, Location from) {
        if (to == null) {
            return false;
        }
        Location locFrom = from != null ? from : to;
        if (isLiquid(to) || isLiquid(locFrom)) {
            return true;
        }
        if (isNearLiquid(to) || isNearLiquid(locFrom)) {
            return true;
        }
        World world = to.getWorld();
        if (world == null) {
            return false;
        }
        BlockAccess blocks = BlockAccess.getInstance();
        int tx = to.getBlockX();
        int ty = to.getBlockY();
        int tz = to.getBlockZ();
        if (BlockShapes.isLiquid(blocks.getBlock(world, tx, ty, tz))) {
            return true;
        }
        if (BlockShapes.isLiquid(blocks.getBlock(world, tx, ty - 1, tz))) {
            return true;
        }
        int fx = locFrom.getBlockX();
        int fy = locFrom.getBlockY();
        int fz = locFrom.getBlockZ();
        if (BlockShapes.isLiquid(blocks.getBlock(world, fx, fy - 1, fz))) {
            return true;
        }
        return isLiquidBelowWithinRange(to, 2.5) || isLiquidBelowWithinRange(locFrom, 2.5);
    }

    public boolean isNearLiquid(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(loc);
        TimedBoolean cached = liquidCacheOne.get(key);
        if (cached != null && now - cached.timestamp() <= 250L) {
            return cached.value();
        }
        World world = loc.getWorld();
        double cx = loc.getX();
        double cy = loc.getY() + 0.5;
        double cz = loc.getZ();
        int minX = (int) Math.floor(cx - 0.45);
        int maxX = (int) Math.floor(cx + 0.45);
        int minY = (int) Math.floor(cy - 1.2);
        int maxY = (int) Math.floor(cy + 1.2);
        int minZ = (int) Math.floor(cz - 0.45);
        int maxZ = (int) Math.floor(cz + 0.45);
        BlockAccess blocks = BlockAccess.getInstance();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material type = blocks.getBlock(world, x, y, z);
                    if (!BlockShapes.isLiquid(type) && type != Material.BUBBLE_COLUMN) {
                        continue;
                    }
                    cacheResult(liquidCacheOne, key, true, now);
                    return true;
                }
            }
        }
        cacheResult(liquidCacheOne, key, false, now);
        return false;
    }

    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheTwo = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheFive = new ConcurrentHashMap<>();

    private boolean isOnBoatSupport(Player p, Location loc) {
    if (p == null || loc == null || loc.getWorld() == null) return false;

    try {
        Vector feet = loc.toVector().add(new Vector(0.0, 0.9, 0.0));
        BoundingBox playerHorizontalBox = BoundingBox.of(feet, 0.38, 0.9, 0.38);
        BoundingBox playerWideBox = playerHorizontalBox.clone().expand(0.18, 0.95, 0.18);

        for (Entity entity : EntityUtil.nearby(p, 1.4, 1.2, 1.4)) {
            if (!isSupportEntity(entity)) continue;
            BoundingBox boatBox = entity.getBoundingBox();
            boolean horizontallyAligned = playerWideBox.overlaps(boatBox);
            boolean belowPlayer = boatBox.getMaxY() <= loc.getY() + 0.35
                    && boatBox.getMaxY() >= loc.getY() - 1.15;
            if (horizontallyAligned && belowPlayer) return true;
        }
    } catch (RuntimeException ex) {
        plugin.getLogger().fine("Unable to inspect boat support: " + ex.getMessage());
    }

    return false;
}

private boolean isOnEntitySupport(Player player, Location location) {
    if (player == null || location == null || location.getWorld() == null) return false;

    try {
        BoundingBox playerFeet = BoundingBox.of(location.toVector().add(new Vector(0.0, 0.45, 0.0)),
                0.62,
                0.75,
                0.62);

        for (Entity entity : EntityUtil.nearby(player, 1.8, 1.4, 1.8)) {
                    if (!isSupportEntity(entity)) continue;
                    BoundingBox entityBox = entity.getBoundingBox().expand(0.24, 0.08, 0.24);
                    boolean overlap = playerFeet.overlaps(entityBox);
                    boolean verticallyCompatible = entityBox.getMaxY() >= location.getY() - 1.25
                            && entityBox.getMinY() <= location.getY() + 0.65;
                    if (overlap && verticallyCompatible) return true;
        }
    } catch (RuntimeException ex) {
        plugin.getLogger().fine("Unable to inspect entity support: " + ex.getMessage());
    }

    return false;
}

private boolean isSupportEntity(Entity entity) {
    return entity != null && entity.getType().name().contains(new String(decryptString("")));
}

private boolean isOverVoid(Location location) {
        if (location == null || location.getWorld() == null) return false;

        try {
                if (isLiquid(location) || isLiquid(location.clone().add(0.0, -0.35, 0.0)) || isLiquid(location.clone().add(0.0, -0.55, 0.0))) {
                        return false;
                }
                if (isStandableGround(location)
                                || isColliding(location.clone().add(0.0, -0.18, 0.0))
                                || isColliding(location.clone().add(0.0, -0.45, 0.0))) {
                        return false;
                }

                for (double dx : new double[]{-0.75, -0.45, 0.0, 0.45, 0.75}) {
                        for (double dz : new double[]{-0.75, -0.45, 0.0, 0.45, 0.75}) {
                                if (dx == 0.0 && dz == 0.0) continue;
                                Location support = location.clone().add(dx, 0.0, dz);
                                if (isLiquid(support) || isLiquid(support.clone().add(0.0, -0.35, 0.0))) return false;
                                if (isStandableGround(support)
                                                || isColliding(support.clone().add(0.0, -0.18, 0.0))
                                                || isColliding(support.clone().add(0.0, -0.45, 0.0))) {
                                        return false;
                                }
                        }
                }
        } catch (RuntimeException ex) {
                plugin.getLogger().fine("Unable to inspect ground support: " + ex.getMessage());
        }
        return true;
}

private boolean hasLiquidBelow(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    try {
        for (int step = 0; step <= 1; step++) {
            Location check = loc.clone().subtract(0.0, step * 0.5, 0.0);
            Material material = check.getBlock().getType();
            String name = material.name();
            if (name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))) {
                return true;
            }
        }
    } catch (RuntimeException ignored) {
    }

    return false;
}

private boolean isOnSpecialBlock(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    try {
        for (int step = 0; step <= 2; step++) {
            Location check = loc.clone().subtract(0.0, step * 0.5, 0.0);
            Material material = check.getBlock().getType();
            String name = material.name();
            if (name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))) {
                return true;
            }
        }
    } catch (RuntimeException ignored) {
    }

    return false;
}

private boolean isValidAirborneMove(Player p, PlayerData data, Location from, Location to, Vector motion, double actualH) {
    if (data.isMobile()) return false;

    if (actualH < 0.85) {
        return (data.getAirTicks() >= 0 && data.getAirTicks() <= 20)
                || data.isOnSlabOrStair()
                || isValidSprintJump(p, from, to, motion);
    }

    return actualH < 0.95 && isValidSprintJump(p, from, to, motion);
}

private boolean isValidSprintJump(Player p, Location from, Location to, Vector motion) {
    if (p == null || from == null || to == null || motion == null) return false;

    if (!p.isSprinting() || p.isSneaking() || PlayerModes.inVehicle(p) || p.isGliding() || p.isSwimming()) return false;

    double horizontalMovement = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
    if (horizontalMovement < 0.16 || motion.getY() >= -0.025) return false;
    if (isLiquid(to) || isNearLiquid(to) || isClimbable(to)) return false;

    return hasGroundWithinDrop(to, 1.25)
            || hasGroundWithinDrop(from, 1.25)
            || isStandableGround(to.clone().add(0.0, -0.45, 0.0))
            || isStandableGround(from.clone().add(0.0, -0.45, 0.0));
}

private boolean isValidKnockbackAir(Player p, PlayerData data, double actualY, double actualH) {
    long now = System.currentTimeMillis();
    long combatTime = Math.max(data.getLastUseEntityTime(), data.getLastAttackTime());
    long damageTime = data.getLastDamageTime();
    boolean recentHitTaken = damageTime > 0L && now - damageTime < 1600L;
    boolean recentHitDealt = combatTime > 0L && now - combatTime < 1200L;

    if (!recentHitTaken && !recentHitDealt && !data.isVelocityExempt() && data.getTicksSinceVelocity() >= 30) return false;
    if (PlayerModes.inVehicle(p) || p.isGliding() || p.isFlying() || p.isSwimming()) return false;

    int knockbackWindow = (recentHitTaken || data.isVelocityExempt() || data.getTicksSinceVelocity() < 40) ? 36 : 24;
    if (data.getAirTicks() < 2 || data.getAirTicks() > knockbackWindow) return false;
    if (!recentHitTaken && !data.isVelocityExempt() && data.getTicksSinceVelocity() >= 40) {
        if (actualY > 0.08 || actualY < -0.32) return false;
        return actualH < 0.82;
    }
    if (actualY > 0.85 || actualY < -0.55) return false;

    return actualH < 1.15;
}

private boolean hasGroundWithinDrop(Location loc, double maxDrop) {
    for (double drop = 0.12; drop <= maxDrop; drop += 0.25) {
        Location check = loc.clone().add(0.0, -drop, 0.0);
        if (isStandableGround(check) || isColliding(check)) return true;
    }
    return false;
}

private boolean hasGroundBelow(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    for (double dy = 0.25; dy <= 1.35; dy += 0.15) {
        Location check = loc.clone().subtract(0.0, dy, 0.0);
        if (isStandableGround(check, 0.08)) return true;
    }
    return false;
}

public boolean isClimbable(Location loc) {
    if (loc == null) return false;

    Material material = BlockAccess.getInstance().getBlock(loc);
    String name = material.name();
    return name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")));
}

public boolean isNearClimbable(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    long now = System.currentTimeMillis();
    long key = cacheKeyOf(loc);
    TimedBoolean cached = liquidCacheTwo.get(key);
    if (cached != null && now - cached.timestamp() <= 250L) return cached.value();

    for (double dx = -0.45; dx <= 0.45; dx += 0.45) {
        for (double dz = -0.45; dz <= 0.45; dz += 0.45) {
            for (double dy = -0.20; dy <= 1.80; dy += 0.40) {
                if (isClimbable(loc.clone().add(dx, dy, dz))) {
                    cacheResult(liquidCacheTwo, key, true, now);
                    return true;
                }
            }
        }
    }
    cacheResult(liquidCacheTwo, key, false, now);
    return false;
}

private boolean hasClimbableNearby(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

        for (double dx = -1.10; dx <= 1.10; dx += 0.55) {
            for (double dz = -1.10; dz <= 1.10; dz += 0.55) {
                for (double dy = -0.20; dy <= 1.80; dy += 0.50) {
                    if (isClimbable(loc.clone().add(dx, dy, dz))) return true;
                }
        }
    }
        return false;
}

private boolean isStandingOnSupport(Player p) {
    if (!p.isOnGround()) return false;

    Location loc = p.getLocation();
        return BlockSupport.hasSupportBelow(loc) || BlockSupport.isThinSupportDecoration(loc);
}

private boolean isInCobweb(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    return BlockShapes.isCobwebAt(loc);
}

private boolean isNearCobweb(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    long now = System.currentTimeMillis();
    long key = cacheKeyOf(loc);
    TimedBoolean cached = cobwebCache.get(key);
    if (cached != null && now - cached.timestamp() <= 250L) return cached.value();

    for (double dx = -0.70; dx <= 1.05; dx += 0.35) {
        for (double dz = -0.70; dz <= 1.05; dz += 0.35) {
            for (double dy = -0.35; dy <= 1.80; dy += 0.35) {
                int bx = loc.getBlockX() + (int) Math.floor(dx);
                int by = loc.getBlockY() + (int) Math.floor(dy);
                int bz = loc.getBlockZ() + (int) Math.floor(dz);
                Material material = BlockAccess.getInstance().getBlock(loc.getWorld(), bx, by, bz);
                if (material == Material.COBWEB) {
                    cacheResult(cobwebCache, key, true, now);
                    return true;
                }
            }
        }
    }

    cacheResult(cobwebCache, key, false, now);
    return false;
}

public boolean isColliding(Location loc) {
        return hasCollisionAround(loc, 0.3);
}

public boolean isFeetSupport(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    if (isStandableGround(loc, 0.12)) return true;

    Location check = loc.clone().add(0.0, -0.08, 0.0);
    BoundingBox box = BoundingBox.of(check.toVector(), 0.28, 0.1, 0.28);
    int minX = (int) Math.floor(box.getMinX());
    int maxX = (int) Math.floor(box.getMaxX());
    int minY = (int) Math.floor(box.getMinY());
    int maxY = (int) Math.floor(box.getMaxY());
    int minZ = (int) Math.floor(box.getMinZ());
    int maxZ = (int) Math.floor(box.getMaxZ());

    return scanCollisionBox(check, minX, maxX, minY, maxY, minZ, maxZ);
}

public boolean isNearWall(Location loc) {
    World world = loc.getWorld();
    if (world == null) return false;

    long now = System.currentTimeMillis(), key = cacheKeyOf(loc);
    TimedBoolean cached = this.liquidCacheFive.get(key);
    if (cached != null && now - cached.timestamp() <= 250L) return cached.value();

    BlockAccess cache = BlockAccess.getInstance();
    int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
    for (int y = by - 1; y <= by + 1; y++) {
        // Feet-level blocks below the body only count when they are a definite wall shape
        boolean bodyLevel = (y >= by);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0)
                    continue;
                Material type = cache.getBlock(world, bx + dx, y, bz + dz);
                boolean matches = bodyLevel ? BlockShapes.isWallLike(type) : BlockShapes.isDefiniteWallShape(type);
                if (matches) {
                    cacheResult(this.liquidCacheFive, key, true, now);
                    return true;
                }
            }
        }
    }
    cacheResult(this.liquidCacheFive, key, false, now);
    return false;
}

    private final ConcurrentHashMap<Long, TimedBoolean> complexBlockCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheSix = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheSeven = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheNine = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheTen = new ConcurrentHashMap<>();

    public float getSlipperiness(Location loc) {
        org.bukkit.World world = loc.getWorld();
        if (world == null) return 0.6f;
        int x = loc.getBlockX();
        int y = loc.getBlockY() - 1;
        int z = loc.getBlockZ();
        Material m = BlockAccess.getInstance().getBlock(world, x, y, z);
        if (m == Material.BLUE_ICE) return 0.989f;
        if (m == Material.PACKED_ICE || m == Material.ICE || m == Material.FROSTED_ICE) return 0.98f;
        if (m == Material.SLIME_BLOCK || m == Material.HONEY_BLOCK) return 0.8f;
        return 0.6f;
    }

    public boolean isNearComplexBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(loc);
        TimedBoolean cached = complexBlockCache.get(key);
        if (cached != null && now - cached.timestamp() <= 250L) return cached.value();
        World w = loc.getWorld();
        BlockAccess ba = BlockAccess.getInstance();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        boolean found = false;
        for (int x = -1; x <= 1 && !found; x++) {
            for (int y = 0; y <= 2 && !found; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (found) break;
                    if (x==0&&z==0) continue;
                    Material m = ba.getBlock(w, bx+x, by+y, bz+z);
                    if (BlockShapes.isComplex(m) || BedrockUtils.isBedrockCollisionBlock(m)) { found=true; break; }
                }
            }
        }
        cacheResult(complexBlockCache, key, found, now);
        return found;
    }

    private boolean isIceAt(Location l) {
        if (l == null || l.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(l);
        TimedBoolean c = iceCache.get(key);
        if (c != null && now - c.timestamp() <= 250L) return c.value();
        boolean res = hasAnyMaterialAt(l, Material.ICE, Material.FROSTED_ICE, Material.BLUE_ICE);
        cacheResult(iceCache, key, res, now);
        return res;
    }

    private boolean isPackedIceAt(Location l) {
        if (l == null || l.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(l);
        TimedBoolean c = liquidCacheNine.get(key);
        if (c != null && now - c.timestamp() <= 250L) return c.value();
        boolean res = hasAnyMaterialAt(l, Material.PACKED_ICE);
        cacheResult(liquidCacheNine, key, res, now);
        return res;
    }

    private boolean isSlimeAt(Location l) {
        if (l == null || l.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(l);
        TimedBoolean c = liquidCacheTen.get(key);
        if (c != null && now - c.timestamp() <= 250L) return c.value();
        boolean res = hasAnyMaterialAt(l, Material.SLIME_BLOCK);
        cacheResult(liquidCacheTen, key, res, now);
        return res;
    }

    private boolean isNearSlab(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(loc); // ✅ مفتاح ثابت
        TimedBoolean cached = liquidCacheSix.get(key);
        if (cached != null && now - cached.timestamp() <= 250L) {
            return cached.value();
        }

        BlockAccess ba = BlockAccess.getInstance();
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();

        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    Material m = ba.getBlock(w, bx + x, by + y, bz + z);
                    if (BlockShapes.isSlab(m)) {
                        cacheResult(liquidCacheSix, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(liquidCacheSix, key, false, now);
        return false;
    }


    private boolean isNearStair(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(loc); // ✅ مفتاح ثابت
        TimedBoolean cached = liquidCacheSeven.get(key);
        if (cached != null && now - cached.timestamp() <= 250L) return cached.value();

        BlockAccess ba = BlockAccess.getInstance();
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();

        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    Material m = ba.getBlock(w, bx + x, by + y, bz + z);
                    if (BlockShapes.isStair(m)) {
                        cacheResult(liquidCacheSeven, key, true, now);
                        return true;
                    }
                }
        cacheResult(liquidCacheSeven, key, false, now);
        return false;
    }


    private boolean hasAnyMaterialAt(Location loc, Material... mats) {
        if (loc == null || loc.getWorld() == null) return false;
        BlockAccess ba = BlockAccess.getInstance();
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    Material m = ba.getBlock(w, bx + x, by + y, bz + z);
                    for (Material mat : mats) if (m == mat) return true;
                }
            }
        }
        return false;
    }

    private long cacheKeyOf(Location loc) {
        org.bukkit.World w = loc.getWorld();
        if (w == null) return 0L;
        java.util.UUID u = w.getUID();
        long ws = u.getMostSignificantBits() ^ u.getLeastSignificantBits();
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        long hash = ws;
        hash = hash * 31L + x * 73856093L;
        hash = hash + y * 19349663L;
        hash = hash + z * 83492791L;
        return hash;
    }

    // Bounded cache: cleared entirely once it reaches 2048 entries
    private void cacheResult(ConcurrentHashMap<Long, TimedBoolean> m, long key, boolean val, long now) {
        if (m.size() >= 2048) m.clear();
        m.put(key, new TimedBoolean(val, now));
    }

    private boolean hasCollisionAround(Location location, double buffer) {
        Vector v = location.toVector();
        BoundingBox half = BoundingBox.of(v, buffer, 0.9, buffer);
        int minX = (int)Math.floor(half.getMinX());
        int maxX = (int)Math.floor(half.getMaxX());
        int minY = (int)Math.floor(half.getMinY());
        int maxY = (int)Math.floor(half.getMaxY());
        int minZ = (int)Math.floor(half.getMinZ());
        int maxZ = (int)Math.floor(half.getMaxZ());
        return scanCollisionBox(location, minX, maxX, minY, maxY, minZ, maxZ);
    }

    private boolean scanCollisionBox(Location loc, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        BlockAccess ba = BlockAccess.getInstance();
        World w = loc.getWorld();
        if (w == null) return false;
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) {
                    if (BlockShapes.isScanCollision(ba.getBlock(w, x, y, z))) return true;
                }
        return false;
    }

    public Location findSafeGroundLocation(Location desired) {
        if (desired == null || desired.getWorld() == null) return null;
        org.bukkit.World world = desired.getWorld();
        final int worldMinY = world.getMinHeight();
        final double desiredY = desired.getY();
        try {
            int x = desired.getBlockX();
            int z = desired.getBlockZ();
            int top = world.getHighestBlockYAt(x, z);
            Location candidate = desired.clone();
            candidate.setY(top + 1.0);

            // Check block types around candidate
            BlockAccess ba = BlockAccess.getInstance();
            Material groundMat = ba.getBlock(candidate.clone().add(0, -0.05, 0));
            Material bodyMat = ba.getBlock(candidate);
            Material headMat = ba.getBlock(candidate.clone().add(0, 1, 0));

            boolean groundSolid = groundMat.isSolid() && !groundMat.name().contains(new String(decryptString(""))) && !groundMat.name().contains(new String(decryptString("")));
            boolean bodySafe = !bodyMat.isSolid();
            boolean headSafe = !headMat.isSolid();

            if (groundSolid && bodySafe && headSafe && Math.abs(candidate.getY() - desiredY) <= 16.0 && candidate.getY() > worldMinY + 1.0) {
                candidate.setYaw(desired.getYaw());
                candidate.setPitch(desired.getPitch());
                return candidate;
            }
        } catch (Throwable ignored) {}
        Location foot = desired.clone();
        for (int i = 0; i < 8; i++) {
            foot = foot.clone().subtract(0, 1, 0);
            if (foot.getBlockY() < worldMinY) break;

            BlockAccess ba = BlockAccess.getInstance();
            Material below = ba.getBlock(foot);
            Material check1 = ba.getBlock(foot.clone().add(0, 1, 0));
            Material check2 = ba.getBlock(foot.clone().add(0, 2, 0));

            if (below.isSolid() && !below.name().contains(new String(decryptString(""))) && !below.name().contains(new String(decryptString("")))
                    && !check1.isSolid() && !check2.isSolid() && !check1.name().contains(new String(decryptString(""))) && !check1.name().contains(new String(decryptString("")))) {

                Location cand2 = foot.clone().add(0, 1, 0);
                if (!(Math.abs(cand2.getY() - desiredY) > 16.0)) {
                    cand2.setYaw(desired.getYaw());
                    cand2.setPitch(desired.getPitch());
                    return cand2;
                }
            }
        }
        return null;
    }

    public boolean isStandableGround(Location l) { return isStandableGround(l, 0.60); }
    public boolean isStandableGroundPublic(Location l) { return isStandableGround(l); }

    // Checks for supporting ground at the location or slightly below it
    private boolean hasSupportBelow(PlayerData d, Location loc) {
        if (loc == null || d == null) return false;
        WorldCache cache = d.getWorldCache();
        if (cache == null) return false;
        double px = loc.getX();
        double py = loc.getY();
        double pz = loc.getZ();

        if (BlockSupport.hasSupportBelow(cache, px, py, pz, 0.15)) return true;
        if (BlockSupport.hasSupportBelow(cache, px, py - 0.28, pz, 0.15)) return true;
        return false;
    }

    private int countLowMotionSamples(PlayerData d, double threshold, int frames) {
        int count = 0;
        List<Vector> hist = d.getMotionHistory();
        for (int i = 0; i < Math.min(frames, hist.size()); i++) {
            if (Math.abs(hist.get(i).getY()) <= threshold) count++;
        }
        return count;
    }

    // Ground check with a vertical tolerance above the block top
    public boolean isStandableGround(Location l, double offset) {
        if (l == null) return false;

        // Scan a 3x3 grid of points around the player's feet
        double[] offsets = new double[]{-0.3, 0.0, 0.3}; // X/Z offsets

        for (double ox : offsets) {
            for (double oz : offsets) {
                Location rayPoint = l.clone().add(ox, -0.1, oz);
                Material m = BlockAccess.getInstance().getBlock(rayPoint);

                if (m.isSolid() && m != Material.BARRIER && !m.name().equals(new String(decryptString("")))) {
                    if (Bukkit.isPrimaryThread()) {
                        Block b = rayPoint.getBlock();
                        if (isWithinBlockTop(b, l.getY(), offset)) {
                            return true;
                        }
                    } else {
                        // Fallback for Async: Check blockY + 1.0
                        double blockTop = Math.floor(rayPoint.getY()) + 1.0;
                        if (l.getY() - blockTop < offset && l.getY() >= blockTop - 0.1) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private boolean isWithinBlockTop(Block b, double playerFootY, double offset) {
        // Use the block's actual bounding box top instead of a full block height
        org.bukkit.util.BoundingBox blockBox = b.getBoundingBox();
        if (blockBox.getHeight() < 0.01) return false; // No collision
        double actualTop = blockBox.getMaxY();
        return (playerFootY - actualTop < offset) && (playerFootY >= actualTop - 0.1);
    }

    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> positionHistories = new ConcurrentHashMap<>();

    private void checkMovement(Player player, PlayerData data, double horizontalSpeed,
                               boolean onGround, PlayerMoveEvent event) {
        // Any exemption drops the sample window and lets the buffer cool down
        if (data.isMovementExempt()
                || data.isVelocityExempt() || data.getTicksSinceVelocity() < 40
                || data.isTeleportExempt()
                || data.isMobile()
                || data.isLagSpiking()
                || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isSwimming()
                || isLiquid(player.getLocation()) || isNearLiquid(event.getTo()) || isNearLiquid(event.getFrom())
                || data.getTickCount() - data.getLastLiquidTick() < 20
                || System.currentTimeMillis() - data.getLastBlockInteractionTime() < 1200
                || System.currentTimeMillis() - data.getLastUseItemTime() < 1200
                || System.currentTimeMillis() - data.getLastExplosionTime() < 9000
                || data.hasRecentExplosionVelocity()
                || System.currentTimeMillis() - data.getLastFireworkBoost() < 5000
                || System.currentTimeMillis() - data.getElytraLandingTime() < 5000
                || System.currentTimeMillis() - data.getLastGlideTime() < 4000
                || System.currentTimeMillis() - data.getVerifiedGlideTime() < 2500
                || PlayerModes.inVehicle(player)
                || getSlipperiness(event.getFrom()) > 0.65f) {
            positionHistories.remove(player.getUniqueId());
            data.decrementBuffer(new String(decryptString("")), 0.1);
            return;
        }

        var history = positionHistories.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());

        double horizontalDelta = PacketTimingTracker.getMovementTickScale(data);
        double horizontal = horizontalSpeed / horizontalDelta;
        boolean sprinting = player.isSprinting();

        double safeH = 0.31;
        boolean recentLanding = onGround && data.getGroundTicks() > 0 && data.getGroundTicks() <= 5;
        boolean jumpAssist = !onGround && sprinting && data.getLastJumpTime() > 0 &&
                System.currentTimeMillis() - data.getLastJumpTime() <= 650;
        boolean airSprint = !onGround && sprinting && data.getAirTicks() > 0 &&
                data.getAirTicks() <= 12 && data.getLastJumpTime() > 0 &&
                System.currentTimeMillis() - data.getLastJumpTime() <= 650;
        double jumpBoost = 0.405;
        int streak = data.getBhopStreak();
        if (streak > 14) {
            double progress = Math.min(1.0, (streak - 14) / 18.0);
            jumpBoost -= (jumpBoost - 0.38) * progress * 0.35;
        }
        if (!sprinting) {
            safeH = 0.25;
        } else if (recentLanding || jumpAssist) {
            safeH = jumpBoost;
        } else if (airSprint) {
            safeH = Math.max(0.38, jumpBoost * 0.92);
        }

        double inputTolerance = 0.025;
        int ping = data.getPing();
        if (ping > 100) inputTolerance += Math.min((ping - 100) / 3000.0, 0.04);
        if (data.getPingVariance() > 35) inputTolerance += Math.min(data.getPingVariance() / 2500.0, 0.04);
        else inputTolerance += Math.min(data.getPingVariance() / 1200.0, 0.02);
        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 19.0) {
            inputTolerance += 0.04;
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            safeH += 0.065 * (amp + 1);
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            safeH -= 0.04 * (amp + 1);
        }
        double expectedAttrSpeed = getMovementSpeed(player);
        double baseAttrSpeed = player.isSprinting() ? 0.13 : 0.1;
        if (expectedAttrSpeed > baseAttrSpeed) {
            safeH += (expectedAttrSpeed - baseAttrSpeed) * 4.0;
        }

        safeH = Math.max(0.07, safeH);
        safeH += inputTolerance;

        history.addLast(new double[]{horizontal, safeH});
        if (history.size() > 8) {
            history.pollFirst();
        }
        if (history.size() < 8) return;

        double avgHorizontal = 0;
        double maxSafeH = 0;
        for (double[] entry : history) {
            avgHorizontal += entry[0];
            if (entry[1] > maxSafeH) maxSafeH = entry[1];
        }
        avgHorizontal /= history.size();

        maxSafeH += 0.025;

        if (avgHorizontal > maxSafeH && avgHorizontal - maxSafeH > 0.04) {
            double excess = avgHorizontal - maxSafeH;
            data.incrementBuffer(new String(decryptString("")), 0.55 + excess * 8.0);
            if (data.getBuffer(new String(decryptString(""))) >= 9.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                avgHorizontal, maxSafeH, excess), event);
                data.setBuffer(new String(decryptString("")), 4.0);
                history.clear();
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.2);
        }

        if (sprinting) {
            double predictedGroundSpeed = 0.2857671997172534;

            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                predictedGroundSpeed += 0.008003278196411223 * (amp + 1);
            }
            if (expectedAttrSpeed > baseAttrSpeed) {
                predictedGroundSpeed += (expectedAttrSpeed - baseAttrSpeed) * 4.0;
            }

            double sprintAlpha = 0.08;
            int ewmaSamples = data.getGroundSpeedEwmaSamples();
            double smoothedHorizontal = ewmaSamples == 0
                    ? horizontal
                    : data.getGroundSpeedEwma() * (1.0 - sprintAlpha) + horizontal * sprintAlpha;
            data.setGroundSpeedEwma(smoothedHorizontal);
            data.setGroundSpeedEwmaSamples(Math.min(ewmaSamples + 1, 100_000));

            double maxExpectedHorizontal = predictedGroundSpeed * 1.045 + inputTolerance;

            if (data.getGroundSpeedEwmaSamples() > 12
                    && smoothedHorizontal - maxExpectedHorizontal > 0.012) {
                double groundExcess = smoothedHorizontal - maxExpectedHorizontal;
                data.incrementBuffer(new String(decryptString("")), 0.55 + groundExcess * 10.0);
                if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    smoothedHorizontal, maxExpectedHorizontal, groundExcess), event);
                    data.setBuffer(new String(decryptString("")), 1.5);
                    data.setGroundSpeedEwma(predictedGroundSpeed);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.1);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.05);
        }
    }

    @EventHandler
    public void onQuitMovement(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    public void cleanup(UUID uuid) {
        positionHistories.remove(uuid);
        playerStates.remove(uuid);
        fallDamageTimes.remove(uuid);
        counters.remove(uuid);
        lastLookAndMove.remove(uuid);
        pendingWindows.remove(uuid);
        RiskEngine.instance().onQuit(uuid.toString());
    }

    private boolean isExemptMovement(Player player, Location from, Location to) {
        if (isLiquid(to) || isLiquid(from)) return true;
        if (isNearLiquid(to) || isNearLiquid(from)) return true;
        if (isClimbable(to) || isClimbable(from)) return true;
        if (isInCobweb(to) || isInCobweb(from)) return true;
        if (isNearComplexBlock(to) || isNearComplexBlock(from)) return true;
        if (isOnBouncyBlock(to) || isOnBouncyBlock(from)) return true;
        return player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
    }

    private boolean isOnBouncyBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (int y = -2; y <= 0; y++) {
            Location checkLoc = loc.clone().add(0, y, 0);
            Material type = BlockAccess.getInstance().getBlock(checkLoc);
            String name = type.name();
            if (type == Material.SLIME_BLOCK || name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString(""))))
                return true;
        }
        return false;
    }

    // The player box (see isColliding) grown by the given margin on each side
    private boolean isCollidingExpanded(Location loc, double expand) {
        if (loc == null || loc.getWorld() == null) return false;
        return hasCollisionAround(loc, 0.3 + Math.max(0.0, expand));
    }

    // Climbing blocks around the player, where rising out of water is ordinary climbing
    private boolean isAscentExemptBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        if (isClimbable(loc) || isClimbable(loc.clone().add(0.0, -0.2, 0.0)) || isNearClimbable(loc)) return true;
        return hasAnyMaterialAt(loc, Material.SCAFFOLDING, Material.POWDER_SNOW);
    }

    // Blocks that push a player upwards: bubble columns and bouncy blocks
    private boolean isLiftExemptBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        return isNearBubbleColumn(loc) || isInsideBubbleArea(loc) || isOnBouncyBlock(loc);
    }

    // Dry ground under the feet: a solid top, feet support or a support within a step of the edge
    private boolean isLandSupport(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        if (isLiquid(loc) || isLiquid(loc.clone().add(0.0, -0.2, 0.0))) return false;
        return isStandingOnBlock(loc) || isFeetSupport(loc) || hasNearbySupport(loc);
    }

    // Falling water (level 8 and up) in the blocks around and just above/below the player
    private boolean isNearWaterfall(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        BlockAccess blocks = BlockAccess.getInstance();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        for (int dy = -1; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (blocks.getBlock(world, bx + dx, by + dy, bz + dz) != Material.WATER) continue;
                    try {
                        var blockData = new Location(world, bx + dx, by + dy, bz + dz).getBlock().getBlockData();
                        if (blockData instanceof org.bukkit.block.data.Levelled levelled && levelled.getLevel() >= 8) {
                            return true;
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        return false;
    }

    // Places that move or carry a player on their own: liquids, bubble columns, bouncy blocks, climbables, ice
    private boolean isMovementExemptAt(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        if (isLiquid(loc) || isNearLiquid(loc) || isClimbable(loc)) return true;
        if (isNearBubbleColumn(loc) || isOnBouncyBlock(loc) || isInCobweb(loc)) return true;
        return getSlipperiness(loc) > 0.65f;
    }

    // Lenient ground test: the full standing reach of the player's block cache, thin decorations, edge support
    private boolean hasLooseSupport(PlayerData d, Location loc) {
        if (loc == null || d == null) return false;
        if (hasSupportBelow(d, loc)) return true;
        WorldCache cache = d.getWorldCache();
        if (cache != null && cache.hasKnownData()) {
            double px = loc.getX();
            double py = loc.getY();
            double pz = loc.getZ();
            if (BlockSupport.hasSupportBelow(cache, px, py, pz)) return true;
            int bx = loc.getBlockX(), bz = loc.getBlockZ();
            int by = (int) Math.floor(py - 0.05);
            if (BlockSupport.isThinSupportDecoration(cache, bx, by, bz)) return true;
        }
        return loc.getWorld() != null && hasNearbySupport(loc);
    }

    // Moving down a slope: the ground under (or just ahead of) the destination lies lower than under the start
    private boolean isDownhillTerrain(Player player, Location from, Location to, Vector motion) {
        if (player == null || from == null || to == null || motion == null) return false;
        if (to.getWorld() == null || from.getWorld() == null || !to.getWorld().equals(from.getWorld())) return false;
        if (player.isGliding() || player.isFlying() || PlayerModes.inVehicle(player)) return false;
        double horizontal = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        if (horizontal < 0.05 || motion.getY() > 0.08) return false;
        double fromGround = groundTopBelow(from, 2.5);
        if (Double.isNaN(fromGround)) return false;
        double scale = 0.6 / horizontal;
        Location ahead = to.clone().add(motion.getX() * scale, 0.0, motion.getZ() * scale);
        double toGround = groundTopBelow(to, 3.5);
        double aheadGround = groundTopBelow(ahead, 3.5);
        double lowest = Double.isNaN(toGround) ? aheadGround
                : Double.isNaN(aheadGround) ? toGround : Math.min(toGround, aheadGround);
        if (Double.isNaN(lowest)) return false;
        double drop = fromGround - lowest;
        return drop >= 0.45 && drop <= 3.0;
    }

    // Top of the first solid block at or below the feet within the given depth; NaN when there is none
    private double groundTopBelow(Location loc, double depth) {
        World world = loc.getWorld();
        if (world == null) return Double.NaN;
        BlockAccess blocks = BlockAccess.getInstance();
        int bx = loc.getBlockX(), bz = loc.getBlockZ();
        int startY = (int) Math.floor(loc.getY() - 0.05);
        int minY = (int) Math.floor(loc.getY() - depth);
        for (int y = startY; y >= minY; y--) {
            Material type = blocks.getBlock(world, bx, y, bz);
            if (type == null || !type.isSolid() || type == Material.BARRIER) continue;
            if (Bukkit.isPrimaryThread()) {
                try {
                    BoundingBox box = new Location(world, bx, y, bz).getBlock().getBoundingBox();
                    if (box.getHeight() < 0.01) continue;
                    return box.getMaxY();
                } catch (RuntimeException ignored) {
                }
            }
            return y + 1.0;
        }
        return Double.NaN;
    }

    // Horizontal air speed setting: the fly speed while flying, else the movement speed attribute (0.1 by default)
    private double getFlySpeedAttribute(Player player) {
        if (player == null) return 0.1;
        if (player.isFlying()) return player.getFlySpeed();
        return getMovementSpeed(player);
    }

    // Air motion right after a hit: knockback arcs or the combat movement exemption window
    private boolean isRecentCombatAir(Player player, PlayerData data, double actualY, double actualH) {
        if (player == null || data == null) return false;
        if (isValidKnockbackAir(player, data, actualY, actualH)) return true;
        if (PlayerModes.inVehicle(player) || player.isGliding() || player.isFlying()) return false;
        return CombatExemptions.hasRecentMovementExemption(player) && actualY <= 0.85 && actualY >= -0.55
                && actualH < 1.15;
    }

    // Blocks that slow or cushion a fall, so a fall may stop short of the ground
    private boolean isSoftLanding(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        if (isOnBounceSurface(loc) || isInCobweb(loc) || isClimbable(loc)) return true;
        return hasAnyMaterialAt(loc, Material.COBWEB, Material.SWEET_BERRY_BUSH, Material.POWDER_SNOW,
                Material.HONEY_BLOCK, Material.SCAFFOLDING)
                || hasAnyMaterialAt(loc.clone().add(0.0, -1.0, 0.0), Material.SLIME_BLOCK, Material.HAY_BLOCK,
                Material.HONEY_BLOCK, Material.POWDER_SNOW);
    }

    // Windows in which the air checks above stand down: exemptions, elytra/rocket flight, slow fall, liquids, wind charges, boats
    private boolean isMovementGraceActive(Player player, PlayerData data) {
        if (player == null || data == null) return false;
        if (data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt()) return true;
        if (isInElytraGrace(player, data)) return true;
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return true;
        }
        int tick = data.getTickCount();
        return tick - data.getLastLiquidTick() < 20
                || tick - data.getLastWindChargeTick() < 60
                || tick - data.getLastStandingOnBoatTick() < 20;
    }

    // Ice under a vehicle, on which boats glide far faster than on other ground
    private boolean isFastSurface(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        BlockAccess blocks = BlockAccess.getInstance();
        int topY = (int) Math.floor(loc.getY() - 0.1);
        for (double ox = -0.7; ox <= 0.7; ox += 0.7) {
            for (double oz = -0.7; oz <= 0.7; oz += 0.7) {
                int bx = (int) Math.floor(loc.getX() + ox);
                int bz = (int) Math.floor(loc.getZ() + oz);
                for (int y = topY; y >= topY - 1; y--) {
                    Material m = blocks.getBlock(world, bx, y, bz);
                    if (m == Material.ICE || m == Material.PACKED_ICE || m == Material.BLUE_ICE
                            || m == Material.FROSTED_ICE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        int len = data.length;
        byte[] keyBytes = new byte[16]; // placeholder key
        for (int i = 0; i < len; i++) {
            data[i] ^= keyBytes[i % keyBytes.length];
        }
        return data;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;

        Player player = event.getPlayer();
        if (event.isCancelled()) return;

        if (Objects.equals(PlayerModes.gameMode(player), GameMode.CREATIVE)
                || Objects.equals(PlayerModes.gameMode(player), GameMode.SPECTATOR)) return;
        if (player.isFlying() && player.getAllowFlight()) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (MovementDispatcher.packetPipelineMovementActive(plugin)) {
            data.setLastKnownSwimming(player.isSwimming());
            boolean inVehicle = PlayerModes.inVehicle(player);
            if ((data.isRidingVehicle() || data.getVehicleTicks() > 0) && !inVehicle) {
                handleVehicleExit(data);
            }
            data.setRidingVehicle(inVehicle);
            if (player.isGliding()) {
                data.setLastGlideTime(System.currentTimeMillis());
            }
            return;
        }
        if (data.isInGracePeriod(2000L)) return;
        data.setLastKnownSwimming(player.isSwimming());
        boolean inVehicle = PlayerModes.inVehicle(player);
        if ((data.isRidingVehicle() || data.getVehicleTicks() > 0) && !inVehicle) {
            handleVehicleExit(data);
        }
        data.setRidingVehicle(inVehicle);
        if (!plugin.isUsingPacketEvents()) {
            PacketTimingTracker.recordPacketArrival(data);
        }

        long now = System.currentTimeMillis();
        data.updateAdaptiveProfile();
        clearStaleExemptions(player, data, now);
        if (player.isGliding()) {
            data.setLastGlideTime(now);
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        MoveSnapshot packetSnapshot = data.pollPacketMovementSnapshot(to);
        if (packetSnapshot != null) {
            from = packetSnapshot.from().clone();
            to = packetSnapshot.to().clone();
        }

        // Gliding continuity tracking
        if (player.isGliding()) {
            data.incrementConsecutiveGlideTicks();
            double glideYDelta = to.getY() - from.getY();
            boolean physicallyPlausible = glideYDelta < 0.05 && glideYDelta > -1.2;
            boolean recentToggleAbuse = data.getGlideTogglesCount() > 3 && (now - data.getLastGlideToggleTime() < 2000L);
            if (data.getConsecutiveGlideTicks() >= 10 && physicallyPlausible && !recentToggleAbuse) {
                data.setVerifiedGlideTime(now);
            }
        } else {
            if (data.getConsecutiveGlideTicks() > 0) {
                data.setElytraLandingTime(now);
            }
            data.setConsecutiveGlideTicks(0);
        }

        boolean movedPosition = from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ();
        if (!movedPosition) {
            data.addRotationHistory(to.getYaw(), to.getPitch());
            checkScaffoldRotation(player, data, to.getYaw(), event);
            data.setLastPacketLocation(to.clone());
            data.updateAdaptiveProfile();

            if (!MovementDispatcher.packetMovementAuthoritative(plugin, data)) {
                checkFloating(player, data, to, event, now);
            }
            return;
        }

        boolean lowTpsMode = isLowTpsMode();
        if (plugin.getStatisticalAnomalyCheck() != null && !lowTpsMode && data.shouldRunAnalysisSample(new String(decryptString("")), now, 100L, 50L, 250L)) {
            double dx = to.getX() - from.getX();
            double dy = to.getY() - from.getY();
            double dz = to.getZ() - from.getZ();
            plugin.getStatisticalAnomalyCheck().recordMetric(player, new String(decryptString("")), Math.sqrt(dx * dx + dy * dy + dz * dz));
        }

        boolean serverGround = hasSupportBelow(data, to) || hasSupportBelow(data, from) || isStandableGround(to, 0.15) || isFeetSupport(to) || isFeetSupport(from);
        boolean onGround = serverGround || data.isClientOnGround();
        data.setServerOnGround(serverGround);
        data.addPosition(to);

        // Velocity flag check
        if (data.isWaitingForVelocity() && !data.isMobile()) {
            Vector expected = data.getExpectedVelocity();
            if (expected != null && Math.abs(expected.getY()) > 0.01) {
                data.incrementVelocityTicks();
                double actualY = to.getY() - from.getY();
                if (actualY > 0 && Math.abs(actualY - expected.getY()) <= 0.005) {
                    data.decrementBuffer(new String(decryptString("")), 1.0);
                    data.setWaitingForVelocity(false);
                } else {
                    int maxTicks = Math.max(28, data.getPing() / 40 + 26);
                    if (data.getVelocityTicks() > maxTicks) {
                        boolean blockAbove = isColliding(to.clone().add(0, 2.0, 0)) ||
                                isColliding(from.clone().add(0, 2.0, 0));
                        boolean weakVelocity = Math.abs(expected.getY()) < 0.32;
                        boolean unstableConnection = data.getPing() > 120 ||
                                data.getPingVariance() > 35.0 ||
                                data.isLagSpiking();
                        if (MovementDispatcher.packetPipelineMovementActive(plugin) || blockAbove || weakVelocity || unstableConnection) {
                            if (!MovementDispatcher.packetPipelineMovementActive(plugin)) {
                                data.decrementBuffer(new String(decryptString("")), 0.8);
                            }
                        } else {
                            data.incrementBuffer(new String(decryptString("")), 0.8);
                            if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), expected.getY(), data.getVelocityTicks()), event);
                            }
                        }
                        data.setWaitingForVelocity(false);
                    }
                }
            } else {
                data.setWaitingForVelocity(false);
            }
        }

        boolean clientOnGround = data.isClientOnGround();
        Vector actualMotion = to.toVector().subtract(from.toVector());
        double moveDist = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getY() * actualMotion.getY() + actualMotion.getZ() * actualMotion.getZ());

        if (moveDist > 8.0 && data.consumeInternalSetbackTeleport()) {
            data.syncPredictedSetback(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
            data.applyInternalSetbackSettle();
            data.setBlockPredictedOffsets(false);
            positionHistories.remove(player.getUniqueId());
        } else if (moveDist > 10.0) {
            long nowTp = System.currentTimeMillis();
            boolean verifiedTeleport = data.isTeleportExempt() || (nowTp - data.getLastTeleportTime()) < 3000L;
            if (!verifiedTeleport) {
                data.setTeleportExemption(50);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                positionHistories.remove(player.getUniqueId());
            } else {
                data.setTeleportExemption(Math.max(data.getTeleportExemptionTicks(), 40));
                data.setBuffer(new String(decryptString("")), 0.0);
                positionHistories.remove(player.getUniqueId());
            }
        } else if (moveDist > 8.0) {
            double verticalComponent = Math.abs(actualMotion.getY());
            boolean predominantlyVertical = verticalComponent > moveDist * 0.75 && verticalComponent > 1.2;
            boolean alreadyJustified = data.isTeleportExempt() || data.isVelocityExempt() || data.hasRecentExplosionVelocity() || player.isGliding() || data.getTicksSinceVelocity() < 20 || (System.currentTimeMillis() - data.getLastTeleportTime()) < 3000L;
            if (!predominantlyVertical || alreadyJustified) {
                data.setTeleportExemption(Math.max(data.getTeleportExemptionTicks(), 25));
                positionHistories.remove(player.getUniqueId());
            }
        }

        if (clientOnGround && !serverGround && !data.isVelocityExempt() && !data.isTeleportExempt()) {
            boolean looseSupport = hasSupportBelow(data, to) || hasSupportBelow(data, from);
            if (looseSupport || isOnEntitySupport(player, to) || isOnEntitySupport(player, from)) {
                data.setLastStandingOnBoatTick(data.getTickCount());
                data.resetInvalidGroundTicks();
                data.decrementBuffer(new String(decryptString("")), 1.0);
                data.decrementBuffer(new String(decryptString("")), 0.5);
            } else if (isNearComplexBlock(to) || isNearComplexBlock(from)) {
                data.resetInvalidGroundTicks();
                data.decrementBuffer(new String(decryptString("")), 0.2);
                data.decrementBuffer(new String(decryptString("")), 0.2);
            } else {
                boolean recentPlacement = System.currentTimeMillis() - data.getLastBlockPlace() < 1200L;
                boolean nearLiquid = isInLiquidColumn(to);
                boolean nearStairs = isNearComplexBlock(to) || isNearComplexBlock(from);
                boolean isBridging = player.getLocation().getPitch() > 48.0f;
                boolean isEscapeBridging = isBridging && data.getAirTicks() < 18 && data.getPingVariance() < 90.0;
                boolean isInAir = data.getAirTicks() > 0;
                boolean isJumping = data.getAirTicks() <= 8 && actualMotion.getY() > 0;
                
                if (nearLiquid) {
                    data.incrementInvalidGroundTicks();
                    boolean onEdge = isStandableGround(from) || isStandableGround(to);
                    double absDy = Math.abs(actualMotion.getY());
                    double horiz = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
                    boolean stableSurface = absDy < 0.08 && !player.isSwimming() && !player.isInWater();
                    if (nearLiquid && !onEdge && stableSurface && horiz > 0.02) {
                        data.incrementBuffer(new String(decryptString("")), 1.5);
                        if (data.getInvalidGroundTicks() >= 3) data.incrementBuffer(new String(decryptString("")), 1.5);
                        if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                            plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                            data.setBuffer(new String(decryptString("")), 2.0);
                        }
                    } else if (!nearStairs && !recentPlacement && !isEscapeBridging && (!isBridging || isInAir)) {
                        if (data.getInvalidGroundTicks() > 12) {
                            data.decrementBuffer(new String(decryptString("")), 1.0);
                            data.resetInvalidGroundTicks();
                        }
                    } else {
                        if (data.getInvalidGroundTicks() > 12) {
                            data.decrementBuffer(new String(decryptString("")), 2.0);
                            data.resetInvalidGroundTicks();
                        }
                    }
                } else if (!nearStairs && !recentPlacement && !isEscapeBridging && (!isBridging || isInAir)) {
                    if (isBridging) {
                        data.incrementInvalidGroundTicks();
                        if (data.getInvalidGroundTicks() > 10) {
                            data.decrementBuffer(new String(decryptString("")), 1.0);
                            if (data.getInvalidGroundTicks() > 16)
                                data.resetInvalidGroundTicks();
                        }
                    } else {
                        if (isInAir || isJumping) {
                            if (data.getInvalidGroundTicks() > 0)
                                data.decrementBuffer(new String(decryptString("")), 1.5);
                            data.resetInvalidGroundTicks();
                        } else {
                            data.incrementInvalidGroundTicks();
                            if (data.getInvalidGroundTicks() > 4) {
                                boolean onEdge = isStandableGround(from);
                                if (isInLiquidColumn(to) && !onEdge) {
                                    data.incrementBuffer(new String(decryptString("")), 2.0);
                                    if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                                        data.setBuffer(new String(decryptString("")), 2.0);
                                    }
                                } else {
                                    data.incrementBuffer(new String(decryptString("")), 2.0);
                                    if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                                        data.setBuffer(new String(decryptString("")), 3.0);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    data.incrementInvalidGroundTicks();
                    if (data.getInvalidGroundTicks() > 12) {
                        data.decrementBuffer(new String(decryptString("")), 2.0);
                        data.resetInvalidGroundTicks();
                    }
                }
            }
        } else {
            data.resetInvalidGroundTicks();
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }

        data.addPacketTimestamp(now);
        data.addRotationHistory(to.getYaw(), to.getPitch());
        checkScaffoldRotation(player, data, to.getYaw(), event);

        if (actualMotion.getY() < -0.03) {
            data.setLastFallVelocity(actualMotion.getY());
        }

        double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
        data.addMotionHistory(actualMotion);
        data.setLastHorizontalDistance(actualH);
        data.updateYMotion(actualMotion.getY());

        if (MovementDispatcher.packetPipelineMovementActive(plugin)) {
            boolean mobile = data.isMobile();
            double simDeviation = 0.0;
            double toleranceUsed = 0.0;
            if (data.hasRecentTickContext(150L) && data.lastTickContext() != null) {
                simDeviation = data.lastTickContext().deviation();
                toleranceUsed = data.lastTickContext().toleranceUsed();
                data.recordSimDeviation(simDeviation);
                if (!data.isMovementExempt()) {
                    double adjDev = Math.max(0.0, simDeviation - toleranceUsed);
                    data.setLastMovementPredResult(new PredictionOutcome.Metrics2(simDeviation, adjDev,
                            data.getMovementEWMA()));
                }
            }
            MovementDispatcher.capture(data, from, to, actualMotion, actualH, serverGround, mobile,
                    simDeviation, isLowTpsMode(), event);
            MovementDispatcher.dispatch(data);
            data.updateMotion(from, to);
            data.setLastOnGround(serverGround);
            data.setSneakingLastTick(player.isSneaking());
            if (serverGround) {
                int prevAirTicks = data.getAirTicks();
                if (prevAirTicks > 0) {
                    if (prevAirTicks >= 2 && data.getLastAirPeakVelocityY() >= 0.1) {
                        data.setLegitimateAirPhase(true);
                    } else {
                        data.setLegitimateAirPhase(false);
                    }
                    data.setLastAirPeakVelocityY(0.0);
                }
                data.setGroundTicks(data.getGroundTicks() + 1);
                data.setAirTicks(0);
                data.resetJumpTicks();
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            } else {
                double deltaYAuth = to.getY() - from.getY();
                if (deltaYAuth > data.getLastAirPeakVelocityY()) {
                    data.setLastAirPeakVelocityY(deltaYAuth);
                }
                data.setAirTicks(data.getAirTicks() + 1);
                data.setGroundTicks(0);
                data.incrementJumpTicks();
                data.setBuffer(new String(decryptString("")), 0.0);
            }
            data.clearPendingVelocity();
            return;
        }

        if (data.getLastPacketLocation() != null && data.getLastPacketLocation().equals(to)) {
            data.setDuplicatePosCount(data.getDuplicatePosCount() + 1);
            if (data.getDuplicatePosCount() > 5) {
                data.incrementBuffer(new String(decryptString("")), 2.0);
                if (data.getBuffer(new String(decryptString(""))) >= 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                }
            }
        } else {
            data.setDuplicatePosCount(0);
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }
        data.setLastPacketLocation(to.clone());

        boolean hasActiveFlags = data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8;

        if (!data.isTeleportExempt()) {
            if (data.isAnchorFrozen() && PlayerModes.isCreativeOrSpectator(player)) {
                data.setConstantTpbackActive(false);
                data.clearPersistentRollback();
            } else if (!data.isConstantTpbackActive()) {
                if (serverGround && !hasActiveFlags) {
                    if (isStandableGround(from)) data.updateSafeAnchor(from);
                    data.incrementCleanGroundTicks();
                    data.tryReleaseFrozenAnchor();
                } else if (hasActiveFlags) {
                    if (!data.isAnchorFrozen() && plugin.getRollbackManager() != null) {
                        plugin.getRollbackManager().freezeAnchorSafely(player, data, from);
                    } else if (!data.isAnchorFrozen()) {
                        data.freezeAnchorIfNeeded();
                    }
                    data.resetCleanGroundTicks();
                } else {
                    if (serverGround && isStandableGround(from)) {
                        data.updateSafeAnchor(from);
                    }
                    data.incrementCleanGroundTicks();
                    data.tryReleaseFrozenAnchor();
                }
            }
        }

        boolean nearLiquidNow = isNearLiquid(to);
        boolean nearLiquidBefore = isNearLiquid(from) || isLiquid(from) || isLiquid(to);
        boolean nearClimbable = isNearClimbable(to) || isNearClimbable(from);
        if (nearLiquidNow || nearLiquidBefore) data.setLastLiquidTick(data.getTickCount());
        if (isOnBoatSupport(player, to) || isOnBoatSupport(player, from)) data.setLastStandingOnBoatTick(data.getTickCount());
        if (nearLiquidBefore && !nearLiquidNow) data.setVelocityExemption(6);

        computeUncertainty(player, data, from, to, nearLiquidBefore, nearLiquidNow);
        boolean nearStairOrSlab = isNearComplexBlock(from) || isNearComplexBlock(to);
        MovementContext4 exemptionState = MovementContext4.create(player, data, now, nearClimbable, nearStairOrSlab, lowTpsMode);
        double simDeviation = data.isMobile() ? 0.06 : 0.0001;
        double toleranceUsed = 0.0;

        if (exemptionState.highSpeedBoost()) {
            data.setSimValid(false);
            data.resetMovementEWMA();
            data.resetConsecutiveDeviations();
            data.resetSimulationState();
            data.setBuffer(new String(decryptString("")), 0.0);
        }

        // ===== LOW TPS / EXEMPTION CHECKS =====
        // If any of these are true, we skip heavy simulation but still handle buffers
        
        boolean predictionEngineNeeded = MovementDispatcher.anyPostPredictionCheckEnabled(plugin);
        if (lowTpsMode || !predictionEngineNeeded || data.isMovementExempt() || exemptionState.recentFirework() || exemptionState.recentCustomLaunch()
                || exemptionState.hasLevitation() || exemptionState.highSpeedBoost()) {
            if (predictionEngineNeeded && !lowTpsMode) {
                data.actor().drain();
            } else {
                data.actor().clear();
            }
            data.setSimValid(false);
            data.resetMovementEWMA();
            data.resetConsecutiveDeviations();
            
            // Still decrement the buffer in exempt states
            if (exemptionState.isGliding() || exemptionState.recentFirework() || exemptionState.recentCustomLaunch()
                    || exemptionState.hasLevitation() || exemptionState.highSpeedBoost()) {
                data.decrementBuffer(new String(decryptString("")), 0.3);
            }
            if (exemptionState.nearStairOrSlab()) {
                data.decrementBuffer(new String(decryptString("")), 0.15);
            }
        } else {
            data.setPacketPredictionExemption(exemptionState);
            data.actor().drain();
            boolean reusePacketPrediction = plugin.isUsingPacketEvents() && data.hasRecentTickContext(100L);
            boolean packetTimer = plugin.isUsingPacketEvents()
                    && plugin.getConfig().getBoolean(new String(decryptString("")), true)
                    && plugin.getConfig().getBoolean(new String(decryptString("")), true);
            if (!MovementDispatcher.isolated(data, new String(decryptString(""))) || !packetTimer) {
                checkTimer(player, data, event);
            }
            if (reusePacketPrediction) {
                TrafficContext tickContext = data.lastTickContext();
                simDeviation = tickContext.deviation();
                toleranceUsed = tickContext.toleranceUsed();
            } else {
                PlayerInput tickInput = data.lastTickInput();
                if (tickInput == null || now - tickInput.timestampPacket() > 100L) {
                    tickInput = PlayerInput.fromLocations(from, to, data, now);
                }
                final PlayerInput inputForRun = tickInput;
                final Location runFrom = from;
                final Location runTo = to;
                final MovementContext4 runExempt = exemptionState;
                data.actor().offerAndDrain(() -> {
                    if (plugin.getPredictionRunner() != null) {
                        plugin.getPredictionRunner().run(data, inputForRun, runFrom, runTo, runExempt);
                    }
                });
                TrafficContext tickContext = data.lastTickContext();
                if (tickContext != null) {
                    simDeviation = tickContext.deviation();
                    toleranceUsed = tickContext.toleranceUsed();
                } else if (plugin.getSimulationEngine() != null) {
                    DeviationVerdict simResult = plugin.getSimulationEngine().calculateMovementDeviation(player, from, to, data, exemptionState);
                    simDeviation = simResult.deviation();
                    toleranceUsed = simResult.toleranceUsed();
                    data.recordSimDeviation(simDeviation);
                }
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                if (!data.checks().has(new String(decryptString(""))) && data.getSimTicks() > 15) {
                    double ewma = data.getMovementEWMA();
                    int consec = data.getConsecutiveDeviations();
                    double ensembleConf = ViolationScorer.scoreSimulationDeviation(data, simDeviation, Math.max(0.01, toleranceUsed),
                            data.getBuffer(new String(decryptString(""))));
                    int surfaceFloatTicks = data.getConsecutiveSurfaceFloatTicks();
                    if (surfaceFloatTicks > 20) {
                        double extra = Math.min(2.0, (surfaceFloatTicks - 20) * 0.4);
                        data.incrementBuffer(new String(decryptString("")), extra);
                    }
                    boolean flagged = !(reusePacketPrediction && MovementDispatcher.isolated(data, new String(decryptString("")))) && SimulationThresholds.shouldFlag(data, ewma, consec, ensembleConf);
                    if (flagged) {
                        data.incrementBuffer(new String(decryptString("")), 0.85 + ensembleConf * 0.45);
                        data.decrementTrust(0.015);
                        if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                            plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), ewma, consec, ensembleConf), event);
                            data.setBuffer(new String(decryptString("")), 0.6);
                        }
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.35);
                        data.incrementTrust(0.015);
                    }
                }
            }
        }

        if (!data.isMovementExempt() && !exemptionState.isGliding() && !exemptionState.recentFirework() && !exemptionState.recentCustomLaunch()
                && !exemptionState.hasLevitation() && !exemptionState.highSpeedBoost() && !exemptionState.nearClimbable()) {
            double adjDev = Math.max(0.0, simDeviation - toleranceUsed);
            data.setLastMovementPredResult(new PredictionOutcome.Metrics2(simDeviation, adjDev, data.getMovementEWMA()));
        } else {
            data.setLastMovementPredResult(PredictionOutcome.Metrics2.clean());
        }

        // ===== CHECK EXEMPTIONS & DISPATCH =====
        boolean mobile = data.isMobile();
        
        // Check general exemptions before dispatching to checks
        if (CombatExemptions.hasRecentMovementExemption(player) || ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionType.MOVEMENT)) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            positionHistories.remove(player.getUniqueId());
            data.resetSimulationState();
            data.updateMotion(from, to);
            return;
        }

        // Dispatch to the movement pipeline
        MovementDispatcher.capture(data, from, to, actualMotion, actualH, serverGround, mobile, simDeviation, lowTpsMode, event);
        MovementDispatcher.dispatch(data);

        if (MovementDispatcher.packetMovementAuthoritative(plugin, data)) {
            data.updateMotion(from, to);
            data.setLastOnGround(serverGround);
            data.setSneakingLastTick(player.isSneaking());
            if (serverGround) {
                int prevAirTicks = data.getAirTicks();
                if (prevAirTicks > 0) {
                    if (prevAirTicks >= 2 && data.getLastAirPeakVelocityY() >= 0.1) {
                        data.setLegitimateAirPhase(true);
                    } else {
                        data.setLegitimateAirPhase(false);
                    }
                    data.setLastAirPeakVelocityY(0.0);
                }
                data.setGroundTicks(data.getGroundTicks() + 1);
                data.setAirTicks(0);
                data.resetJumpTicks();
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            } else {
                double deltaYAuth = to.getY() - from.getY();
                if (deltaYAuth > data.getLastAirPeakVelocityY()) data.setLastAirPeakVelocityY(deltaYAuth);
                data.setAirTicks(data.getAirTicks() + 1);
                data.setGroundTicks(0);
                data.incrementJumpTicks();
                data.setBuffer(new String(decryptString("")), 0.0);
            }

            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
                checkSpiderClimb(player, data, to, from, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                checkMovementDistance(player, data, from, to, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
                handleFastClimbCheck(player, data, to, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                handleStepCheck(player, data, actualMotion, to, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                checkSneakingEdge(player, data, actualMotion, to, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    && !lowTpsMode) {
                checkVerticalMotion(player, data, to, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !lowTpsMode) {
                checkInventoryMove(player, data, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    && !lowTpsMode) {
                checkVehicleSpeed(player, data, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    && !lowTpsMode && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
                handleBoatFlyCheck(player, data, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !lowTpsMode) {
                checkVehicleAirMotion(player, data, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    && !lowTpsMode) {
                handleInvalidSprintCheck(player, data, actualMotion, actualH, event);
                checkLockstepTurning(player, data, actualMotion, actualH, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !lowTpsMode) {
                checkMovement(player, data, actualH, serverGround, event);
            }
            data.clearPendingVelocity();
            return;
        }

        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
            checkAirborneMovement(player, data, to, from, actualMotion, event, mobile);
        }
        if ((plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
            handlePhaseCheck(player, data, from, to, actualMotion, event, mobile);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkMovementDistance(player, data, from, to, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
            handleFastClimbCheck(player, data, to, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkHorizontalSpeed(player, data, actualMotion, event);
        }
        if (!lowTpsMode) {
            ElytraCheck.check(player, data, from, to, plugin);
            BoatFlightCheck.check(player, data, from, to, plugin);
        }
        if ((plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) && !MovementDispatcher.isolated(data, new String(decryptString(""))) ) {
            handleElytraCheck(player, data, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkVerticalMotion(player, data, to, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkInventoryMove(player, data, actualMotion, event);
        }
        if (!lowTpsMode && (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) && !MovementDispatcher.isolated(data, new String(decryptString(""))) ) {
            handleScaffoldCheck(player, data, actualMotion, to, event, mobile);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
            checkSpiderClimb(player, data, to, from, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode && !MovementDispatcher.isolated(data, new String(decryptString(""))) ) {
            handleBoatFlyCheck(player, data, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkVehicleAirMotion(player, data, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkVehicleSpeed(player, data, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkEdgeStep(player, data, to, from, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkVelocityMovement(player, data, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkSneakingEdge(player, data, actualMotion, to, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            handleInvalidSprintCheck(player, data, actualMotion, actualH, event);
            checkLockstepTurning(player, data, actualMotion, actualH, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkInvalidPosition(player, data, to, from, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkPacketTiming(player, data, from, to, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkPacketFrequency(player, data, now, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            if (plugin.isUsingPacketEvents() && data.checks().has(new String(decryptString("")))) {
                data.tickVelocityEntries(0.5460000157356262, 0.9800000190734863);
            } else {
                checkVelocity(player, data, actualMotion, event);
            }
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkMovement(player, data, actualH, serverGround, event);
        }

        int groundTicksBeforeMovementUpdate = data.getGroundTicks();
        data.updateMotion(from, to);
        data.setLastOnGround(serverGround);
        data.setSneakingLastTick(player.isSneaking());
        if (serverGround) {
            int prevAirTicks = data.getAirTicks();
            if (prevAirTicks > 0) {
                if (prevAirTicks >= 2 && data.getLastAirPeakVelocityY() >= 0.1) {
                    data.setLegitimateAirPhase(true);
                } else {
                    data.setLegitimateAirPhase(false);
                }
                data.setLastAirPeakVelocityY(0.0);
            }
            data.setGroundTicks(data.getGroundTicks() + 1);
            data.setAirTicks(0);
            data.resetJumpTicks();
            if (prevAirTicks >= 1 && prevAirTicks <= 8) {
                data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), prevAirTicks + 2.0));
            } else if (data.getBuffer(new String(decryptString(""))) > 0) {
                data.setBuffer(new String(decryptString("")), Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 1.0));
            }
            if (data.getGroundTicks() > 5 && data.getBuffer(new String(decryptString(""))) < 2.5) {
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            }
            data.setBuffer(new String(decryptString("")), 0.0);
        } else {
            double deltaY = to.getY() - from.getY();
            if (deltaY > data.getLastAirPeakVelocityY()) data.setLastAirPeakVelocityY(deltaY);
            data.setAirTicks(data.getAirTicks() + 1);
            data.setGroundTicks(0);
            data.incrementJumpTicks();
            data.setBuffer(new String(decryptString("")), 0.0);
            checkHopBias(player, data, event, from, to);
        }
        if (!serverGround && data.getAirTicks() == 1 && actualMotion.getY() > 0.0
                && !data.isMovementExempt() && !data.isVelocityExempt() && !data.isTeleportExempt()
                && !data.isMobile() && !data.isLagSpiking() && !PlayerModes.inVehicle(player)
                && !player.isGliding() && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !isLiquidContext(data, to, from) && !isNearClimbable(to) && !isNearClimbable(from)) {
            int groundTicksBeforeJump = Math.max(0, groundTicksBeforeMovementUpdate - 1);
            double rawSimBias = data.getBuffer(new String(decryptString("")));
            Deque<double[]> history = data.getBhopCycleHistory();
            history.addLast(new double[]{actualH, groundTicksBeforeJump, System.currentTimeMillis(), rawSimBias});
            while (history.size() > 10) history.pollFirst();
            checkBunnyHop(player, data, event);
            boolean noJumpBoost = !player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
            double jumpY = actualMotion.getY();
            if (noJumpBoost && jumpY > 0.28 && jumpY < 0.38 && actualH > 0.22 && groundTicksBeforeJump <= 1) {
                data.incrementBuffer(new String(decryptString("")), 1.2);
                if (data.getBuffer(new String(decryptString(""))) >= 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    jumpY, actualH), event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            }
        }
        data.clearPendingVelocity();
    }

    // Jump tick offsets at which movement deviation samples are collected
    private static final int[] sampleWindowSizes = {1, 2, 3, 4, 7, 9, 11};

    private void checkHopBias(Player player, PlayerData data, PlayerMoveEvent event, Location from, Location to) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;
        if (data.isMobile())
            return;
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isTeleportExempt())
            return;
        if (data.isLagSpiking())
            return;
        if (PlayerModes.inVehicle(player) || player.isGliding() || player.hasPotionEffect(PotionEffectType.LEVITATION))
            return;
        if (isLiquidContext(data, to, from))
            return;
        if (isNearClimbable(to) || isNearClimbable(from))
            return;
        int ping = data.getPing();
        if (ping > 180)
            return;
        double pingVariance = data.getPingVariance();
        if (pingVariance > 55.0)
            return;
        int jumpTicks = data.getJumpTicks();
        boolean inSampleWindow = false;
        for (int w : sampleWindowSizes) {
            if (w == jumpTicks) { inSampleWindow = true; break; }
        }
        if (!inSampleWindow)
            return;
        double horizontalDiff = Math.abs(data.getBuffer(new String(decryptString(""))));
        double verticalDiff = Math.abs(data.getBuffer(new String(decryptString(""))));
        data.recordTickOffsetSample(jumpTicks, horizontalDiff, verticalDiff);
        Deque<double[]> samples = data.getTickOffsetSamples(jumpTicks);
        if (samples.size() < 12)
            return;
        double meanH = 0;
        double meanV = 0;
        for (double[] s : samples) { meanH += s[0]; meanV += s[1]; }
        int n = samples.size();
        meanH /= n;
        meanV /= n;
        double varH = 0;
        double varV = 0;
        for (double[] s : samples) {
            double dh = s[0] - meanH;
            double dv = s[1] - meanV;
            varH += dh * dh;
            varV += dv * dv;
        }
        varH /= n;
        varV /= n;
        double stdH = Math.sqrt(varH);
        double stdV = Math.sqrt(varV);
        double ewmaUncertainty = data.getBuffer(new String(decryptString("")));
        double pingScale = 1.0 + (ping / 120.0) + (pingVariance / 80.0) + (ewmaUncertainty * 0.85);
        double biasThH = (0.012 + ping * 0.0011) * pingScale;
        double biasThV = (0.028 + ping * 0.0014) * pingScale;
        // A consistent, low-spread offset at the same jump tick indicates a bias pattern
        boolean biasedHorizontal = meanH > biasThH && stdH < meanH * 0.45 && meanH > stdH * 4.0 && meanH > 0.018;
        boolean biasedVertical = meanV > biasThV && stdV < meanV * 0.45 && meanV > stdV * 4.0 && meanV > 0.035;
        double biasScore = 0;
        if (biasedHorizontal)
            biasScore = Math.max(biasScore, Math.min(1.0, meanH / (biasThH * 2.2)));
        if (biasedVertical)
            biasScore = Math.max(biasScore, Math.min(1.0, meanV / (biasThV * 2.2)));
        double biasUncertainty = ViolationScorer.scoreHopBias(data, biasScore, meanH, meanV, stdH, stdV, ping, ewmaUncertainty);
        String typeKey = "SpeedHopTickBias_" + jumpTicks;
        if ((biasedHorizontal || biasedVertical) && biasUncertainty >= 0.62) {
            data.incrementBuffer(typeKey, 0.85 + (biasUncertainty * 0.4));
            if (data.getBuffer(typeKey) >= 5.5) {
                String details;
                if (biasedHorizontal && meanH >= meanV)
                    details = String.format(new String(decryptString("")), jumpTicks, meanH, stdH, biasUncertainty, ping);
                else
                    details = String.format(new String(decryptString("")), jumpTicks, meanV, stdV, biasUncertainty, ping);
                plugin.sendAlert(player, new String(decryptString("")), details, event);
                data.setBuffer(typeKey, 1.5);
                samples.clear();
            }
        } else {
            data.decrementBuffer(typeKey, 0.35);
        }
    }

    private void checkTimer(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;
        if (data.isLagSpiking() || data.isTeleportExempt() || PlayerModes.inVehicle(player) || !PlayerModes.isSurvival(player)) {
            data.setTimerBalance(0L);
            data.setLastTimerUpdate(System.nanoTime());
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.setTimerElapsedEwmaSamples(Math.max(0, data.getTimerElapsedEwmaSamples() - 4));
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }
        long now = System.nanoTime();
        long last = data.getLastTimerUpdate();
        if (last == 0L) {
            data.setLastTimerUpdate(now);
            return;
        }
        long elapsedNs = now - last;
        long expectedNs = 50_000_000L;
        if (elapsedNs < 5_000_000L || elapsedNs > expectedNs * 10L) {
            data.setLastTimerUpdate(now);
            data.setTimerBalance(Math.max(-expectedNs * 3L, Math.min(data.getTimerBalance(), 120_000_000L)));
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }
        // Smoothed average of the interval between moves, in milliseconds
        int ewmaSamples = data.getTimerElapsedEwmaSamples();
        double elapsedMs = elapsedNs / 1_000_000.0;
        double ewma = ewmaSamples == 0 ? elapsedMs : (0.95 * data.getTimerElapsedEwma()) + (0.05 * elapsedMs);
        data.setTimerElapsedEwma(ewma);
        data.setTimerElapsedEwmaSamples(Math.min(ewmaSamples + 1, 100_000));
        if (data.getTimerElapsedEwmaSamples() > 80 && ewma < 42.0) {
            double ewmaDeficit = 42.0 - ewma;
            data.incrementBuffer(new String(decryptString("")), 0.3 + (ewmaDeficit * 0.4));
            if (data.getBuffer(new String(decryptString(""))) >= 20.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), ewma, data.getTimerElapsedEwmaSamples()), event);
                data.setBuffer(new String(decryptString("")), 8.0);
                data.setTimerElapsedEwma(50.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.08);
        }
        if (elapsedNs < expectedNs / 2L || elapsedNs > 120_000_000L) {
            data.setLastTimerUpdate(now);
            data.setTimerBalance(Math.max(-expectedNs * 3L, Math.min(data.getTimerBalance(), 120_000_000L)));
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }
        // Balance grows when moves arrive faster than the expected tick interval
        data.addTimerBalance(expectedNs - elapsedNs);
        data.setLastTimerUpdate(now);
        if (data.getTimerBalance() < -expectedNs * 3L)
            data.setTimerBalance(-expectedNs * 3L);
        long balance = data.getTimerBalance();
        if (balance > expectedNs * 13L && data.getPingVariance() < 60.0 && !data.isVelocityExempt()) {
            data.incrementBuffer(new String(decryptString("")), 0.65);
            if (data.getBuffer(new String(decryptString(""))) >= 24.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), balance / 1_000_000L), event);
                data.addTimerBalance(-expectedNs * 7L);
                data.setBuffer(new String(decryptString("")), 10.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.08);
            if (balance > expectedNs * 5L) {
                data.addTimerBalance(-(expectedNs / 5L));
            }
        }
    }

    // Kiểm tra các mẫu chuyển động bay bất hợp lệ trên không (hyper/silent fly preset)
    private void checkVerticalPresets(Player player, PlayerData data, double yDiff, double horizontalDist,
                                      Location to, Location from, PlayerMoveEvent e, boolean isMobile) {
        long now = System.currentTimeMillis();
        boolean hasRecentExtremeVelocity = data.isVelocityExempt();
        boolean inMidLaunchPhase = data.getTicksSinceVelocity() >= 12 && data.getTicksSinceVelocity() < 90;
        if (isMobile
                || data.isMovementExempt()
                || data.isTeleportExempt()
                || (hasRecentExtremeVelocity && !(inMidLaunchPhase && horizontalDist > 1.35))
                || data.isLagSpiking()
                || PlayerModes.inVehicle(player)
                || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.isSwimming()
                || isLiquidContext(data, to, from)
                || isClimbable(to) || isClimbable(from)
                || now - data.getLastBlockPlace() < 900
                || data.getTickCount() - data.getLastWindChargeTick() < 60) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        boolean strongServerGround = isStandableGround(to) || isStandableGround(from)
                || isColliding(to.clone().add(0, -0.12, 0));
        if (strongServerGround || data.getAirTicks() < 3) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        // Vertical presets
        // V1: Y motion of about 0.5 per tick while in air
        boolean isConstantYPreset = yDiff > 0.43 && yDiff < 0.57
                && data.getAirTicks() > 3;
        // V2: Slow, steady descent (between -0.16 and -0.26) that barely changes from the last motion
        boolean isHoverPreset = yDiff < -0.16 && yDiff > -0.26
                && data.getAirTicks() > 6
                && Math.abs(yDiff - data.getLastMotion().getY()) < 0.035;
        // V3: Fast horizontal movement in air
        boolean isSilentFlyPreset = horizontalDist > 1.15 && data.getAirTicks() > 2;
        // V4: Extreme horizontal movement, or a fast one during the mid launch phase
        boolean isAirDashPreset = horizontalDist > 2.2 || (inMidLaunchPhase && horizontalDist > 1.55);

        int presetSamples = 0;
        java.util.List<Vector> hist = data.getMotionHistory();
        for (int i = 0; i < Math.min(8, hist.size()); i++) {
            double dy = hist.get(i).getY();
            double dx = hist.get(i).getX();
            double ds = Math.sqrt(dx * hist.get(i).getX() + hist.get(i).getZ() * hist.get(i).getZ());
            if ((dy > 0.43 && dy < 0.57) || (dy < -0.16 && dy > -0.26) || ds > 1.15) presetSamples++;
        }

        if (isAirDashPreset || isConstantYPreset || isHoverPreset || (isSilentFlyPreset && presetSamples >= 2)) {
            double add = isAirDashPreset ? 3.5 : (isSilentFlyPreset ? 2.4 : 1.6);
            if (isConstantYPreset || isHoverPreset) add += 0.5;
            data.incrementBuffer(new String(decryptString("")), add);
            data.incrementBuffer(new String(decryptString("")), isAirDashPreset ? 1.8 : 0.9);
            if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                String type = isAirDashPreset ? new String(decryptString(""))
                        : (isConstantYPreset ? new String(decryptString(""))
                        : (isHoverPreset ? new String(decryptString("")) : new String(decryptString(""))));
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), type, yDiff, horizontalDist, data.getAirTicks(), presetSamples), e);
                data.setBuffer(new String(decryptString("")), 1.4);
                data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 2.0));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    // Kiểm tra levitation bất hợp lệ (hack levitation)
    private void checkLevitation(Player player, PlayerData data, double yDiff, double horizontalDist,
                                  Location to, Location from, PlayerMoveEvent e, boolean isMobile) {
        long now = System.currentTimeMillis();
        boolean hasRecentExplosion = now - data.getLastExplosionTime() < 5000 || data.hasRecentExplosionVelocity();
        boolean hasRecentItemUse = now - data.getLastItemUseTime() < 1500 || now - data.getLastBlockInteractionTime() < 1200;

        if (isMobile
                || data.isTeleportExempt()
                || data.isVelocityExempt()
                || data.isLagSpiking()
                || PlayerModes.inVehicle(player)
                || player.isGliding()
                || player.isFlying()
                || isLiquidContext(data, to, from)
                || isClimbable(to) || isClimbable(from)
                || isNearCobweb(to) || isNearCobweb(from)
                || data.getTicksSinceVelocity() < 6
                || System.currentTimeMillis() - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 600
                || hasRecentExplosion
                || hasRecentItemUse
                || data.getTickCount() - data.getLastWindChargeTick() < 40
                || System.currentTimeMillis() - data.getLastFireworkBoost() < 2500) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        Location headCheck = to.clone().add(0, 1.85, 0);
        Location headCheck2 = to.clone().add(0, 2.05, 0);
        if (isSolid(headCheck) || isSolid(headCheck2)) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }
        if (isSupportedByRecentPlace(player, data, to) || isSupportedByRecentPlace(player, data, from)) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        PotionEffect leviPotion = player.getPotionEffect(PotionEffectType.LEVITATION);
        Integer trustedLev = data.getTrustedPotionEffects().get(PotionEffectType.LEVITATION);
        boolean isLevitating = leviPotion != null;
        boolean wasLevitating = trustedLev != null;
        int ping = Math.max(0, data.getPing() - 80);
        double pingAllowance = Math.min(0.04, ping * 0.00025);
        double Y_TOLERANCE = 0.025 + pingAllowance;

        if (!isLevitating && !wasLevitating) {
            checkAirRiseAndHover(player, data, yDiff, horizontalDist, to, e, isLevitating, wasLevitating);
            return;
        }

        int expectedAmp = isLevitating ? leviPotion.getAmplifier() + 1 : (trustedLev + 1);
        double minExpectedY = Math.min(0.28, 0.04 + expectedAmp * 0.045);

        boolean ineffectiveLevi = data.getAirTicks() > 2 || !isStandableGround(to);
        boolean isYViolation = ineffectiveLevi && yDiff < minExpectedY - Y_TOLERANCE;
        boolean isMotionLostDuringLevi = ineffectiveLevi && Math.abs(yDiff) < 0.014
                && data.getLastMotion().getY() < minExpectedY - Y_TOLERANCE;
        boolean leviticationNegated = ineffectiveLevi && data.getAirTicks() > 4
                && yDiff <= 0.0 && data.getPrevYMotion() <= 0.02;

        if (isYViolation || isMotionLostDuringLevi || leviticationNegated) {
            double add = isMotionLostDuringLevi ? 1.6 : (leviticationNegated ? 1.4 : 1.2 + Math.max(0, minExpectedY - yDiff) * 4.0);
            if (data.getAirTicks() >= 3) add += 0.25;
            data.incrementBuffer(new String(decryptString("")), add);
            if (data.getBuffer(new String(decryptString(""))) >= 2.8) {
                String type = leviticationNegated ? new String(decryptString("")) : (isMotionLostDuringLevi ? new String(decryptString("")) : new String(decryptString("")));
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), type, yDiff, minExpectedY, expectedAmp, data.getAirTicks()), e);
                data.setBuffer(new String(decryptString("")), 1.4);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.4);
        }
    }

    // Kiểm tra bay lên/lơ lửng không hợp lệ khi không có levitation
    private void checkAirRiseAndHover(Player player, PlayerData data, double yDiff, double horizontalDist,
                                      Location to, PlayerMoveEvent e, boolean isLevitating, boolean wasLevitating) {
    if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
    if (data.getAirTicks() < 6) {
        data.decrementBuffer(new String(decryptString("")), 0.2);
        return;
    }

        int riseCount = 0;
        int stableCount = 0;
        java.util.List<org.bukkit.util.Vector> hist = data.getMotionHistory();
        for (int i = 0; i < Math.min(8, hist.size()); i++) {
            double rawY = hist.get(i).getY();
            if (rawY > 0.025 && rawY < 0.34) riseCount++;
            if (Math.abs(rawY) < 0.013) stableCount++;
        }

    boolean isServerSupported = hasSupportBelow(data, to) || isStandableGround(to, 0.15) || isColliding(to.clone().add(0, -0.12, 0));
    boolean hasTrustedMeaningfulHorizontal = horizontalDist > 0.3;
    boolean gradualRiseTrend = riseCount >= 5 && data.getLastMotion().getY() > 0.025 && data.getPrevYMotion() > 0.015;

        boolean suspiciousRise = yDiff > 0.04 && yDiff < 0.30 && gradualRiseTrend
                && data.getAirTicks() > 11
            && (!hasTrustedMeaningfulHorizontal || riseCount >= 7)
                && !isServerSupported;

        boolean suspiciousHover = Math.abs(yDiff) < 0.016 && stableCount >= 4
                && data.getAirTicks() > 10
                && horizontalDist < 0.42
                && !isServerSupported;

        boolean ascendingInAir = data.getAirTicks() > 13
                && yDiff > 0.075 && yDiff < 0.28
                && data.getLastMotion().getY() > 0.045
                && data.getPrevYMotion() > 0.035
            && (!hasTrustedMeaningfulHorizontal || riseCount >= 7);

        boolean airborneJumpPattern = !isLevitating && !wasLevitating
            && data.getAirTicks() > 6
                && yDiff > 0.06
            && yDiff > data.getPrevYMotion() + 0.05
            && horizontalDist > 0.08;

        if (suspiciousRise || suspiciousHover || ascendingInAir) {
            if (airborneJumpPattern) {
                data.decrementBuffer(new String(decryptString("")), 0.6);

                data.incrementBuffer(new String(decryptString("")), 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    yDiff, data.getPrevYMotion(), data.getAirTicks(), horizontalDist), e);
                    data.setBuffer(new String(decryptString("")), 1.0);
                    data.setBuffer(new String(decryptString("")), Math.max(1.0, data.getBuffer(new String(decryptString(""))) + 0.5));
                }
                return;
            }
            double add = suspiciousHover ? 1.5 : (ascendingInAir ? 1.3 : 1.1);
            data.incrementBuffer(new String(decryptString("")), add);
            if (data.getBuffer(new String(decryptString(""))) >= 3.4) {
                String reason = suspiciousHover ? new String(decryptString(""))
                        : (ascendingInAir ? new String(decryptString("")) : new String(decryptString("")));
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), reason, yDiff, horizontalDist, data.getAirTicks(), riseCount, stableCount), e);
                data.setBuffer(new String(decryptString("")), 1.4);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }
    }

    /**
     * Check for air-walking (horizontal movement in air without elytra)
     */
    private void checkAirWalk(Player player, PlayerData data, double actualY, double actualH, Location to, Location from, PlayerMoveEvent event, boolean isMobile) {

        long now = System.currentTimeMillis();
        boolean recentExplosionVel = now - data.getLastExplosionTime() < 5000 || data.hasRecentExplosionVelocity();
        boolean recentCustomItemVel = now - data.getLastItemUseTime() < 1500 || now - data.getLastBlockInteractionTime() < 1200;

        // Exempt states: no check
        if (isMobile || data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking() ||
                PlayerModes.inVehicle(player) || player.isGliding() || player.isSwimming() || isLiquidContext(data, to, from) ||
                isClimbable(to) || isClimbable(from) || recentExplosionVel || recentCustomItemVel || (System.currentTimeMillis() - data.getLastFireworkBoost() < 5000)) {
            // Decay air-walk flags when exempt to prevent false accumulation
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        if (isSupportedByRecentPlace(player, data, to)) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        boolean clientGround = data.isClientOnGround();

        // Cross-reference: Is the player's SERVER POSITION actually on solid ground?
        // Also checks slightly below 'to' to catch shallow blocks.
        boolean serverGroundLenient = isStandableGround(to) || isColliding(to.clone().add(0, -0.12, 0));

        // If client says it's on the ground but server doesn't see a block beneath, it's a false ground claim (Air-Walk)
        if (clientGround && !serverGroundLenient) {
            if (data.getAirTicks() < 4) {
                data.decrementBuffer(new String(decryptString("")), 0.15);
                return;
            }

            boolean stableVertical = Math.abs(actualY) < 0.035;
            boolean walkSpeedRange = actualH > 0.06 && actualH < 0.58;
            boolean sprintSpeedRange = player.isSprinting() && actualH > 0.10 && actualH < 0.75;
            boolean noticeableHorizontal = walkSpeedRange || sprintSpeedRange;
            int stableSamples = 0;
            int movingSamples = 0;
            for (Vector sample : data.getMotionHistory()) {
                if (Math.abs(sample.getY()) < 0.032) stableSamples++;
                double sampleH = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
                if (sampleH > 0.06 && sampleH < 0.58) movingSamples++;
            }

            boolean historyWalk = stableVertical && noticeableHorizontal && stableSamples >= 3 && movingSamples >= 3;

            if (historyWalk) {
                if (data.getInvalidGroundTicks() <= 0 && actualH < 0.30 && data.getAirTicks() < 45) {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                    return;
                }

                double weight = sprintSpeedRange ? 1.4 : 1.1;
                if (data.getInvalidGroundTicks() > 4) weight += 0.35;
                if (data.getAirTicks() < 12 && actualH < 0.30) {
                    weight *= 0.5;
                } else if (data.getAirTicks() < 18 && actualH < 0.32) {
                    weight *= 0.65;
                }

                data.incrementBuffer(new String(decryptString("")), weight);
                double threshold = data.getInvalidGroundTicks() <= 0 && actualH < 0.32 ? 6.0 : 4.2;

                if (data.getBuffer(new String(decryptString(""))) >= threshold) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), actualY, actualH,
                                    data.getAirTicks(), data.getInvalidGroundTicks()), event);
                    data.setBuffer(new String(decryptString("")), 1.5);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.35);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    /**
     * Check for air control (AirMove/Horizontal Air Acceleration)
     */
    private void checkAirControl(Player player, PlayerData data, double actualY, double actualH, Location to, Location from, PlayerMoveEvent event, boolean isMobile) {

        // 1. Exemption check (bypass all)
        if (ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionType.MOVEMENT)) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        // 2. State exemptions
        if (data.isVelocityExempt() || isMobile || data.isLagSpiking() || data.isTeleportExempt() ||
                PlayerModes.inVehicle(player) || player.isGliding() || player.isSwimming() ||
                player.hasPotionEffect(PotionEffectType.LEVITATION) ||
                player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || isLiquidContext(data, to, from) ||
                isNearClimbable(to) || isNearClimbable(from) || data.getTickCount() - data.getLastWindChargeTick() < 60 || System.currentTimeMillis() - data.getLastFireworkBoost() < 5000 || System.currentTimeMillis() - data.getLastRiptideTime() < 3000) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        boolean hasGroundBelow = hasSupportBelow(data, to) || hasSupportBelow(data, from) || isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0, -0.12, 0));
        boolean recentServerVel = data.getLastServerVelocity() != null && System.currentTimeMillis() - data.getLastServerVelocityTime() < 700 && !data.isVelocityExemptionRearming();

        if (!hasGroundBelow && data.getAirTicks() >= 9 && !recentServerVel) {
            int continuousWalk = 0;
            int continuousUp = 0;
            int flyingSpeeds = 0;

            for (Vector history : data.getMotionHistory()) {
                double histH = Math.sqrt(history.getX() * history.getX() + history.getZ() * history.getZ());

                if (histH > 0.18 && histH < 0.85) {
                    if (history.getY() > -0.055) continuousWalk++;
                }
                if (histH > 0.16 && history.getY() > -0.035) continuousUp++;
                if (histH > 0.46 && history.getY() > -0.5) flyingSpeeds++;

                if (continuousWalk >= 5 && continuousUp >= 4 && flyingSpeeds >= 3) break;
            }

            boolean sustainedControl = actualH > 0.20 && actualH < 0.85 && actualY > -0.055 && continuousWalk >= 5 && continuousUp >= 4;

            double speedLevel = player.hasPotionEffect(PotionEffectType.SPEED) ? player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1 : 0;
            double maxAirSpeed = 0.46 + (speedLevel * 0.07);

            boolean potentialSpring = actualH > maxAirSpeed && actualY > -0.50 && flyingSpeeds >= 3;

            if (sustainedControl || potentialSpring) {
                double weight = potentialSpring ? 1.5 : 1.0;
                data.incrementBuffer(new String(decryptString("")), weight);

                if (data.getBuffer(new String(decryptString(""))) >= 3.5) {
                    String violationType = potentialSpring ? new String(decryptString("")) : new String(decryptString(""));
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    violationType, actualH, actualY, data.getAirTicks()), event);
                    data.setBuffer(new String(decryptString("")), 1.2);
                    data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.2));
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
    }

    private void checkAirMovement(Player player, PlayerData data, double actualY, double actualH, Location to, Location from,
                                  PlayerMoveEvent event, boolean isMobile) {
        long now = System.currentTimeMillis();
        if (isMobile || data.isMovementExempt() || data.isTeleportExempt() || data.isLagSpiking() || PlayerModes.inVehicle(player) || player.isGliding() || player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || now - data.getLastFireworkBoost() < 5000L || data.getTickCount() - data.getLastWindChargeTick() < 60
                || now - data.getLastGlideTime() < 3000L || now - data.getLastBlockPlace() < 900L) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        boolean inLiquid = isLiquid(to) || isLiquid(from) || isLiquid(player.getLocation());
        boolean nearLiquid = inLiquid || isNearLiquid(to) || isNearLiquid(from)
                || data.getTickCount() - data.getLastLiquidTick() < 8;
        boolean onLiquidSurface = !inLiquid && (isLiquid(to.clone().add(0, -0.1, 0)) || isLiquid(from.clone().add(0, -0.1, 0)));
        boolean serverGround = hasSupportBelow(data, to) || hasSupportBelow(data, from) || isStandableGround(to) || isStandableGround(from)
                || isColliding(to.clone().add(0, -0.12, 0));
        boolean strictGround = isStandableGround(to, 0.08) || isStandableGround(from, 0.08)
                || isColliding(to.clone().add(0, -0.02, 0));
        boolean lowAltitudeAirGap = !strictGround && (hasGroundBelow(to) || hasGroundBelow(from));

        if (inLiquid || (nearLiquid && !onLiquidSurface)) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }
        if (nearLiquid && (player.isSwimming() || serverGround)) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // Cobweb slows movement; skip broad airborne buffers while trapped in one.
        if (BlockShapes.isCobwebAt(to) || BlockShapes.isCobwebAt(from)) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        boolean groundSpoofWalk = data.isClientOnGround() && !serverGround;
        if (serverGround && !groundSpoofWalk && !lowAltitudeAirGap && data.getAirTicks() < 2) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }
        if (data.getAirTicks() < 2 && !groundSpoofWalk && !lowAltitudeAirGap && !serverGround) {
            data.decrementBuffer(new String(decryptString("")), 0.15);
        }
        boolean downhillTerrain = isValidSprintJump(player, from, to, to.toVector().subtract(from.toVector()));
        if (downhillTerrain) {
            data.decrementBuffer(new String(decryptString("")), 0.3);
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }
        boolean stableVertical = Math.abs(actualY) < 0.028;
        boolean lowFall = actualY > -0.06 && actualY < 0.09;
        boolean antiGravity = !nearLiquid && data.getAirTicks() > 9 && lowFall
                && data.getLastMotion().getY() <= actualY + 0.006;
        boolean airWalk = !nearLiquid && data.getAirTicks() > 4 && stableVertical
                && actualH > (groundSpoofWalk ? 0.08 : 0.14)
                && !player.isSwimming();
        boolean liquidSurface = onLiquidSurface && !player.isSwimming()
                && !serverGround
                && actualH > 0.12
                && Math.abs(actualY) < 0.035;
        boolean fastLiquid = false;
        int stableSamples = 0;
        List<Vector> history = data.getMotionHistory();
        for (int i = 0; i < Math.min(6, history.size()); i++) {
            Vector sample = history.get(i);
            if (Math.abs(sample.getY()) < 0.025) stableSamples++;
        }
        int controlledAirSamples = 0;
        for (int i = 0; i < Math.min(8, history.size()); i++) {
            Vector sample = history.get(i);
            double sampleH = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
            if (sampleH > 0.24 && sampleH < 0.48 && sample.getY() > -0.08 && sample.getY() < 0.11) {
                controlledAirSamples++;
            }
        }
        int lockedGlideSamples = 0;
        int lockedGlideAlternations = 0;
        double previousLockedGlideY = Double.NaN;
        for (int i = 0; i < Math.min(10, history.size()); i++) {
            double sampleY = history.get(i).getY();
            double sampleH = Math.sqrt(history.get(i).getX() * history.get(i).getX() + history.get(i).getZ() * history.get(i).getZ());
            if (sampleY >= -0.18 && sampleY <= -0.08 && sampleH > 0.08) {
                lockedGlideSamples++;
                if (!Double.isNaN(previousLockedGlideY) && Math.abs(sampleY - previousLockedGlideY) >= 0.035
                        && Math.abs(sampleY - previousLockedGlideY) <= 0.08) {
                    lockedGlideAlternations++;
                }
                previousLockedGlideY = sampleY;
            }
        }
        boolean controlledAir = !nearLiquid && !serverGround && data.getAirTicks() > 8
                && actualH > 0.24 && actualH < 0.50
                && lowFall
                && controlledAirSamples >= 4
                && !isNearComplexBlock(to) && !isNearComplexBlock(from)
                && !isValidSprintJump(player, from, to, to.toVector().subtract(from.toVector()));
        double previousY = data.getLastMotion().getY();
        boolean lowAltitudeGlide = !nearLiquid && lowAltitudeAirGap && data.getAirTicks() <= 18
                && actualH > 0.24 && actualH < 0.75
                && Math.abs(actualY) < 0.055
                && Math.abs(actualY - previousY) < 0.045
                && stableSamples >= 4
                && !isNearComplexBlock(to) && !isNearComplexBlock(from)
                && !isValidSprintJump(player, from, to, to.toVector().subtract(from.toVector()));
        boolean lockedGlide = !nearLiquid && lowAltitudeAirGap
                && actualY >= -0.18
                && actualY <= -0.08
                && actualH > 0.08 && actualH < 0.75
                && lockedGlideSamples >= 4
                && lockedGlideAlternations >= 2
                && !isNearComplexBlock(to) && !isNearComplexBlock(from)
                && !isValidSprintJump(player, from, to, to.toVector().subtract(from.toVector()));
        boolean stableAirTimerPattern = !nearLiquid && !serverGround && data.getAirTicks() > 6
                && actualH > 0.28 && actualH < 0.55
                && lowFall
                && stableSamples >= 4
                && controlledAirSamples >= 5
                && data.getTimerScore() > 15.0
                && !isNearComplexBlock(to) && !isNearComplexBlock(from);
        int sentinel27Samples = 0;
        int sentinel27HStable = 0;
        int sentinel10Pulse = 0;
        int sentinelPrevBucket = -1;
        double sentinelPrevY = Double.NaN;
        // Vertical motion is sorted into fixed buckets (0.42, 0.20, -0.40); a Y held
        // in the same bucket on consecutive samples counts as a locked value.
        for (int i = 0; i < Math.min(20, history.size()); i++) {
            Vector sample = history.get(i);
            double sy = sample.getY();
            double sh = Math.sqrt(sample.getX()*sample.getX() + sample.getZ()*sample.getZ());
            int bucket = -1;
            if (Math.abs(sy - 0.42) < 0.05) bucket = 0;
            else if (Math.abs(sy - 0.20) < 0.05) bucket = 1;
            else if (Math.abs(sy + 0.40) < 0.05) bucket = 2;
            boolean lockedY = bucket >= 0 && bucket == sentinelPrevBucket
                    && !Double.isNaN(sentinelPrevY) && Math.abs(sy - sentinelPrevY) < 0.02;
            if (lockedY && sh > 0.18 && sh < 0.50) {
                sentinel27Samples++;
            }
            if (sh > 0.22 && sh < 0.45) {
                sentinel27HStable++;
            }
            if (bucket == 0 && lockedY && sh > 0.22 && sh < 0.48) {
                sentinel10Pulse++;
            }
            sentinelPrevBucket = bucket;
            sentinelPrevY = sy;
        }
        int currentSentinelBucket = -1;
        if (Math.abs(actualY - 0.42) < 0.05) currentSentinelBucket = 0;
        else if (Math.abs(actualY - 0.20) < 0.05) currentSentinelBucket = 1;
        else if (Math.abs(actualY + 0.40) < 0.05) currentSentinelBucket = 2;
        int lastSentinelBucket = -1;
        if (Math.abs(previousY - 0.42) < 0.05) lastSentinelBucket = 0;
        else if (Math.abs(previousY - 0.20) < 0.05) lastSentinelBucket = 1;
        else if (Math.abs(previousY + 0.40) < 0.05) lastSentinelBucket = 2;
        boolean currentDiscreteY = currentSentinelBucket >= 0
                && currentSentinelBucket == lastSentinelBucket
                && Math.abs(actualY - previousY) < 0.02
                && actualH > 0.18 && actualH < 0.50;
        if (currentDiscreteY) {
            sentinel27Samples++;
            data.incrementBuffer(new String(decryptString("")), 1.0);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.15);
        }
        if (currentSentinelBucket == 0 && currentDiscreteY && actualH > 0.22 && actualH < 0.48) {
            sentinel10Pulse++;
            data.incrementBuffer(new String(decryptString("")), 1.0);
        } else if (groundSpoofWalk && actualH > 0.22 && actualH < 0.48) {
            // Ground spoofing at walking speed keeps this buffer from decaying.
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.12);
        }
        if (groundSpoofWalk && actualH > 0.22 && actualH < 0.48 && !nearLiquid) {
            data.incrementBuffer(new String(decryptString("")), 0.45);
        }
        boolean notReallyGround = !strictGround || groundSpoofWalk || data.getAirTicks() > 2;
        boolean sentinel27Pattern = !nearLiquid && notReallyGround
                && (data.getAirTicks() > 4 || groundSpoofWalk)
                && (sentinel27Samples >= 1 || data.getBuffer(new String(decryptString(""))) >= 2.5)
                && (sentinel27HStable >= 2 || actualH > 0.22)
                && actualH > 0.18 && actualH < 0.50
                && (currentDiscreteY || data.getBuffer(new String(decryptString(""))) >= 3.0);
        boolean sentinel10Pattern = !nearLiquid && notReallyGround
                && (data.getAirTicks() > 3 || groundSpoofWalk)
                && (sentinel10Pulse >= 1 || data.getBuffer(new String(decryptString(""))) >= 2.0)
                && actualH > 0.20 && actualH < 0.50
                && (groundSpoofWalk || Math.abs(actualY - 0.42) < 0.06 || data.getBuffer(new String(decryptString(""))) >= 2.5);
        boolean postVelocitySpeedAbuse = !nearLiquid && !serverGround && data.getAirTicks() > 6
                && data.getTicksSinceVelocity() >= 12 && data.getTicksSinceVelocity() < 80
                && actualH > 1.45
                && !isNearComplexBlock(to) && !isNearComplexBlock(from);
        boolean sentinel20Hover = !nearLiquid && !serverGround && data.getAirTicks() > 10
                && data.getTicksSinceVelocity() >= 8
                && Math.abs(actualY) < 0.05
                && actualH > 0.85
                && !isNearComplexBlock(to) && !isNearComplexBlock(from);
        if ((!airWalk || stableSamples < 3) && (!liquidSurface || stableSamples < 2)
                && !antiGravity && !controlledAir && !lowAltitudeGlide && !lockedGlide && !fastLiquid && !stableAirTimerPattern
                && !sentinel27Pattern && !sentinel10Pattern && !postVelocitySpeedAbuse && !sentinel20Hover) {
            data.decrementBuffer(new String(decryptString("")), nearLiquid ? 0.18 : 0.3);
            return;
        }

        double add = fastLiquid ? 1.8 : (lockedGlide ? 1.45 : (lowAltitudeGlide ? 1.25 : (nearLiquid ? 1.35 : 1.1)));
        if (antiGravity) add += 0.5;
        if (controlledAir) add += 0.65;
        if (lowAltitudeGlide) add += 0.45;
        if (lockedGlide) add += 0.55;
        if (stableAirTimerPattern) add += 0.85;
        if (sentinel27Pattern) add += 1.35;
        if (sentinel10Pattern) add += 1.45;
        if (postVelocitySpeedAbuse) add += 2.2;
        if (sentinel20Hover) add += 1.6;
        data.incrementBuffer(new String(decryptString("")), add);
        if (!liquidSurface) data.incrementBuffer(new String(decryptString("")), nearLiquid ? 0.65 : 0.45);
        if (postVelocitySpeedAbuse || sentinel20Hover) {
            data.incrementBuffer(new String(decryptString("")), 1.2);
            data.incrementBuffer(new String(decryptString("")), 1.5);
        }
        if (sentinel10Pattern || sentinel27Pattern) data.incrementBuffer(new String(decryptString("")), 0.85);

        double alertThreshold = airWalk && groundSpoofWalk ? 2.6 : 3.4;
        if (sentinel27Pattern || sentinel10Pattern || postVelocitySpeedAbuse) {
            alertThreshold = 1.6;
        } else if (sentinel20Hover) {
            alertThreshold = 1.6;
        }
        if (data.getBuffer(new String(decryptString(""))) > alertThreshold && !liquidSurface) {
            String tag = postVelocitySpeedAbuse ? new String(decryptString(""))
                    : sentinel20Hover ? new String(decryptString(""))
                    : sentinel10Pattern ? new String(decryptString(""))
                    : sentinel27Pattern ? new String(decryptString(""))
                    : stableAirTimerPattern ? new String(decryptString(""))
                    : fastLiquid ? new String(decryptString("")) : liquidSurface ? new String(decryptString("")) : antiGravity ? new String(decryptString("")) : lockedGlide ? new String(decryptString("")) : lowAltitudeGlide ? new String(decryptString("")) : controlledAir ? new String(decryptString("")) : new String(decryptString(""));
            plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), tag, actualY, actualH, data.getAirTicks(), Math.max(stableSamples, Math.max(controlledAirSamples, Math.max(sentinel27Samples, sentinel10Pulse)))), event);
            data.setBuffer(new String(decryptString("")), 1.5);
            data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.2));
        } else {
            data.setBuffer(new String(decryptString("")), Math.max(0, data.getBuffer(new String(decryptString(""))) - 0.5));
        }
    }

    private void checkAirMotionPattern(Player player, PlayerData data,
                                       double vBlocks, double hBlocks,
                                       Location to, Location from,
                                       PlayerMoveEvent event, boolean skipChecks) {
        long now = System.currentTimeMillis();

        boolean exempt = skipChecks
                || data.isMovementExempt()
                || data.isTeleportExempt()
                || data.isLagSpiking()
                || PlayerModes.inVehicle(player)
                || player.isGliding()
                || player.isSwimming()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || now - data.getLastRealFireworkBoost() < 5000L
                || data.getTickCount() - data.getLastWindChargeTick() < 60
                || now - data.getLastGlideTime() < 3000L
                || isNearLiquid(to)
                || isNearLiquid(from)
                || isClimbable(to)
                || isClimbable(from)
                || isNearClimbable(to)
                || isNearClimbable(from);

        if (exempt) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        if (isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0, -0.16, 0))
                || data.getAirTicks() < 7) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        Vector motion = to.toVector().subtract(from.toVector());
        if (isValidSprintJump(player, from, to, motion)) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        boolean recentGround = data.getAirTicks() <= 24
                || isStandableGround(from.clone().add(0, -0.9, 0))
                || isStandableGround(to.clone().add(0, -0.9, 0))
                || isColliding(from.clone().add(0, -0.9, 0))
                || isColliding(to.clone().add(0, -0.9, 0));

        boolean normalHop = recentGround
                && hBlocks < 0.48
                && vBlocks > -0.34
                && vBlocks <= data.getLastMotion().getY() + 0.045
                && (player.isSprinting() || data.getGroundTicks() < 4 || isValidSprintJump(player, from, to, to.toVector().subtract(from.toVector())));
        boolean naturalFall = vBlocks < 0.02
                && vBlocks <= data.getLastMotion().getY() + 0.02
                && vBlocks > -0.42
                && hBlocks < 0.56;

        if (normalHop || naturalFall || data.isVelocityExempt() || data.getTicksSinceVelocity() < 35) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            return;
        }

        int controlledSamples = 0;
        int shortPulses = 0;
        double prevY = Double.NaN;
        for (Vector sample : data.getMotionHistory()) {
            double sy = sample.getY();
            double sh = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
            if (sy > -0.11 && sy < 0.42 && sh > 0.03) controlledSamples++;
            if (!Double.isNaN(prevY) && sy > prevY + 0.012 && sy > -0.04) shortPulses++;
            prevY = sy;
            if (controlledSamples >= 5 && shortPulses >= 2) break;
        }

        boolean gravityOffsetPulse = vBlocks > -0.02
                && vBlocks < 0.42
                && hBlocks > 0.03
                && data.getLastMotion().getY() > -0.08
                && (vBlocks > 0.035
                || vBlocks > data.getLastMotion().getY() + 0.018
                || controlledSamples >= 5);
        boolean airLongEnough = data.getAirTicks() > 24;
        boolean hoverLike = airLongEnough && vBlocks > -0.04;
        boolean verticalOnlyJetpack = vBlocks > 0.02
                && vBlocks < 0.42
                && hBlocks < 0.05
                && data.getAirTicks() > 15
                && data.getLastMotion().getY() > 0.01;

        if ((gravityOffsetPulse && hoverLike && (controlledSamples >= 4 || shortPulses >= 1)) || verticalOnlyJetpack) {
            boolean liquid = isLiquid(to) || isLiquid(from) || isNearLiquid(to) || isNearLiquid(from);
            double add = vBlocks > 0.025 ? 1.45 : 1.05;
            if (shortPulses >= 2) add += 0.45;
            if (verticalOnlyJetpack) add = 1.8;
            data.incrementBuffer(new String(decryptString("")), add);
            if (!liquid) data.incrementBuffer(new String(decryptString("")), 0.55);

            if (data.getBuffer(new String(decryptString(""))) >= 2.6) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                vBlocks, hBlocks, data.getAirTicks(), controlledSamples, shortPulses), event);
                data.setBuffer(new String(decryptString("")), 1.0);
                if (!liquid) data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.4));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    private void checkGravityReset(Player player, PlayerData data,
                                   double vBlocks, double hBlocks,
                                   Location to, Location from,
                                   PlayerMoveEvent event, boolean skipChecks) {
        long now = System.currentTimeMillis();
        boolean recentCombat = now - data.getLastDamageTime() < 2000L
                || now - data.getLastVelocityTime() < 1800L
                || now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 1200L
                || data.getTicksSinceVelocity() < 40
                || player.getNoDamageTicks() > 0;

        boolean exempt = skipChecks
                || data.isMovementExempt()
                || data.isTeleportExempt()
                || data.isVelocityExempt()
                || recentCombat
                || data.isLagSpiking()
                || PlayerModes.inVehicle(player)
                || player.isGliding()
                || player.isRiptiding()
                || player.isSwimming()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || now - data.getLastRealFireworkBoost() < 5000L
                || data.getTickCount() - data.getLastWindChargeTick() < 60
                || isNearLiquid(to)
                || isNearLiquid(from)
                || isClimbable(to)
                || isClimbable(from)
                || isNearClimbable(to)
                || isNearClimbable(from);

        if (exempt) {
            data.decrementBuffer(new String(decryptString("")), recentCombat ? 1.2 : 0.5);
            return;
        }

        if (hasSupportBelow(data, to) || hasSupportBelow(data, from)
                || isStandableGround(to) || isStandableGround(from)
                || isColliding(to.clone().add(0, -0.16, 0))
                || data.getAirTicks() < 7) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        double prevY = data.getLastMotion().getY();
        // One tick of vanilla gravity and drag applied to the previous vertical motion
        double predictedY = (prevY - 0.08) * 0.9800000190734863;
        boolean justResetGravity = vBlocks > -0.025 && prevY < -0.055 && vBlocks > predictedY + 0.11;

        int controlledFalls = 0;
        int resetPulses = 0;
        List<Vector> history = data.getMotionHistory();
        int scan = Math.min(20, history.size());
        for (int i = 0; i < scan; i++) {
            double y = history.get(i).getY();
            if (y > -0.055 && y < 0.46) controlledFalls++;
            if (i + 1 < scan) {
                double prev = history.get(i + 1).getY();
                if (prev < -0.055 && y > -0.025 && y - prev > 0.10) resetPulses++;
            }
        }
        boolean sustainedReset = justResetGravity
                && controlledFalls >= 16
                && data.getAirTicks() > 20;
        boolean repeatedResets = resetPulses >= 4 && controlledFalls >= 14;
        boolean displacementPulse = vBlocks > 1.25;

        if (displacementPulse || repeatedResets || sustainedReset) {
            double add = displacementPulse ? 2.2 : repeatedResets ? 1.6 : 1.1;
            data.incrementBuffer(new String(decryptString("")), add);
            data.incrementBuffer(new String(decryptString("")), displacementPulse ? 0.9 : 0.5);

            if (data.getBuffer(new String(decryptString(""))) >= 3.0) {
                String subtype = displacementPulse ? new String(decryptString(""))
                        : (repeatedResets ? new String(decryptString("")) : new String(decryptString("")));
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                subtype, vBlocks, prevY, hBlocks, data.getAirTicks(), resetPulses), event);
                data.setBuffer(new String(decryptString("")), 1.0);
                data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.5));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    private void checkExplosionFlight(Player player, PlayerData data,
                                      double vBlocks, double hBlocks,
                                      Location to, Location from,
                                      PlayerMoveEvent event, boolean skipChecks) {
        long now = System.currentTimeMillis();
        long sinceExplosion = now - data.getLastExplosionTime();
        boolean exempt = skipChecks
                || sinceExplosion < 1600L
                || sinceExplosion > 9000L
                || data.isTeleportExempt()
                || data.isLagSpiking()
                || PlayerModes.inVehicle(player)
                || player.isGliding()
                || player.isFlying()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.isSwimming()
                || isLiquid(to)
                || isLiquid(from)
                || isNearLiquid(to)
                || isNearLiquid(from)
                || isClimbable(to)
                || isClimbable(from)
                || isNearComplexBlock(to)
                || isNearComplexBlock(from);

        if (exempt) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }
        if (isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0, -0.18, 0))
                || data.getAirTicks() < 28) {
            data.decrementBuffer(new String(decryptString("")), 0.3);
            return;
        }

        int controlledFalls = 0;
        int sustainedSideMotion = 0;
        for (Vector sample : data.getMotionHistory()) {
            double sh = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
            if (sample.getY() > -0.095 && sample.getY() < 0.12) controlledFalls++;
            if (sh > 0.14 && sh < 0.7) sustainedSideMotion++;
            if (controlledFalls >= 6 && sustainedSideMotion >= 5) break;
        }

        boolean shouldBeFalling = data.getAirTicks() > 40 && vBlocks > -0.06;
        boolean controlledFallWithSidewaysBoost = shouldBeFalling
                && hBlocks > 0.16
                && hBlocks < 0.75
                && controlledFalls >= 8
                && sustainedSideMotion >= 6;
        boolean explosionFlightStillApplied = sinceExplosion > 3000L
                && data.getAirTicks() > 36
                && vBlocks > 0.04
                && data.getLastMotion().getY() > -0.02
                && hBlocks > 0.12;

        if (controlledFallWithSidewaysBoost || explosionFlightStillApplied) {
            double add = explosionFlightStillApplied ? 1.6 : 1.25;
            if (sinceExplosion > 1800L) add += 0.45;
            data.incrementBuffer(new String(decryptString("")), add);
            data.incrementBuffer(new String(decryptString("")), 0.5);

            if (data.getBuffer(new String(decryptString(""))) >= 3.8) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                vBlocks, hBlocks, data.getAirTicks(), sinceExplosion), event);
                data.setBuffer(new String(decryptString("")), 1.6);
                data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.4));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    // ===============================================================================================================
    // VERTICAL MOTION - UP (player moving upward without jumping or being pushed)
    // ===============================================================================================================
    private boolean checkVerticalMotion(PlayerData data, Vector actualMotion) {
        if (data.getAirTicks() > 6 && actualMotion.getY() > 0.16 && data.getPrevYMotion() < 0.08 && actualMotion.getY() > data.getPrevYMotion() + 0.06) {
            if (data.getBuffer(new String(decryptString(""))) > 0.5) return true;
        }

        return false;
    }

    // ===============================================================================================================
    // VERTICAL MOTION - SUSTAINED/HOVER (player hovering or rising in the air while claiming ground)
    // ===============================================================================================================
    private void checkAirborneMovement(Player player, PlayerData data, Location to, Location from, Vector actualMotion, PlayerMoveEvent event, boolean isMobile) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isMobile() ||
            data.isLagSpiking() || player.isGliding()) return;

        // Check if the player is standing on a boat (or entity).
        boolean onBoat = isOnBoatSupport(player, to) || isOnBoatSupport(player, from)
                      || isOnEntitySupport(player, to) || isOnEntitySupport(player, from);

        // Cool down for 20 ticks after leaving a boat.
        if (!onBoat && data.getTickCount() - data.getLastStandingOnBoatTick() >= 20) {
            if (isSupportedByRecentPlace(player, data, to)) {
                // Player just placed blocks below - legitimate support
                data.decrementBuffer(new String(decryptString("")), 1.0);
                data.decrementBuffer(new String(decryptString("")), 0.6);
                return;
            }
            boolean clientOnGround = data.isClientOnGround();
            boolean serverSupport  = hasSupportBelow(data, to) || hasSupportBelow(data, from)
                    || isStandableGround(to)
                    || isColliding(to.clone().add(0, -0.1, 0))
                    || data.isOnSlabOrStair();

            if (!clientOnGround) {
                data.decrementBuffer(new String(decryptString("")), 0.3);
                return;
            }

            if (serverSupport) {
                data.decrementBuffer(new String(decryptString("")), 0.5);
                return;
            }

            if (isLiquidContext(data, to, from)) {
                data.decrementBuffer(new String(decryptString("")), 0.8);
                return;
            }

            // Client claims ground, server sees none and no liquid around.
            double yDelta = actualMotion.getY();
            double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());

            boolean nearBarrierCollision = isNearComplexBlock(to) || isNearComplexBlock(from);
            boolean hasHighSpeed = player.hasPotionEffect(PotionEffectType.SPEED)
                    && player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() >= 2;

            // Low-motion history: player has been moving flat for most recent samples.
            boolean stableHistory = countLowMotionSamples(data, 0.035, 8) >= 5;

            // Recent block placement (bridge, pillar, etc.)
            boolean recentlyPlaced = (System.currentTimeMillis() - data.getLastBlockPlace()) < 1200L;

            // Partial support below current position (slab / farmland etc.).
            boolean partialSupport = hasSupportBelow(data, to.clone().add(0, -0.45, 0))
                                  || hasSupportBelow(data, from.clone().add(0, -0.45, 0));

            boolean onEdge = isValidSprintJump(player, from, to, actualMotion);

            boolean liquidNearby = isLiquidContext(data, to, from);

            // Check if velocity matches standard ascent profile
            double expected = (data.getPrevYMotion() - 0.08) * 0.98F;
            boolean matchesPhysics = false;
            if (yDelta > 0 && data.getPrevYMotion() > yDelta) {
                if (Math.abs(yDelta - expected) < 0.035) matchesPhysics = true;
            }

            // 0.42 = a player jumping from solid ground naturally.
            double maxJump = 0.42;
            if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                int amp = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
                maxJump += 0.1 * (amp + 1);
            }

            boolean isJumpPadLaunch = yDelta > 0.38 && yDelta <= maxJump + 0.03 && Math.abs(data.getPrevYMotion()) < 0.05;
            boolean recentlyOnSolidGround = data.getGroundTicks() > 0 || data.getAirTicks() <= 2;

            // A jump launch while long airborne and not recently on ground is a desync "pulse" jump.
            boolean suspiciousLaunch = false;
            if (isJumpPadLaunch) {
                if (clientOnGround && !serverSupport && data.getAirTicks() >= 4 && !recentlyOnSolidGround) {
                    suspiciousLaunch = true;
                }
            }

            // Air-walk: flat horizontal movement while airborne for a long time.
            boolean isAirWalkSpoof = Math.abs(yDelta) < 0.035
                                    && actualH > 0.09
                                    && data.getAirTicks() > 7
                                    && data.getInvalidGroundTicks() > 7
                                    && stableHistory
                                    && !nearBarrierCollision
                                    && !hasHighSpeed
                                    && !recentlyPlaced
                                    && !partialSupport
                                    && !liquidNearby;

            if (suspiciousLaunch) {
                data.incrementBuffer(new String(decryptString("")), 2.2);
                long now = System.currentTimeMillis();
                data.registerSignal(new String(decryptString("")), 1.0, now);
                int pulseHits = data.countRecentSignals(new String(decryptString("")), now, 8000L);
                if (pulseHits >= 3 || data.getBuffer(new String(decryptString(""))) >= 4.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), yDelta, pulseHits, data.getAirTicks()), event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
                return;
            }

            if (yDelta > 0 && !data.isVelocityExempt()) {
                if (!matchesPhysics && !nearBarrierCollision && !hasHighSpeed && !recentlyPlaced && !onEdge && !liquidNearby
                        && !(isJumpPadLaunch && recentlyOnSolidGround)) {
                    data.incrementBuffer(new String(decryptString("")), 2.0);
                    long now = System.currentTimeMillis();
                    data.registerSignal(new String(decryptString("")), 1.0, now);
                    int recentHits = data.countRecentSignals(new String(decryptString("")), now, 12000L);
                    if (recentHits >= 3) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), actualMotion.getY(), recentHits), event);
                        data.setBuffer(new String(decryptString("")), 2.0);
                        return;
                    }
                    if (data.getBuffer(new String(decryptString(""))) >= 4.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), actualMotion.getY()), event);
                        data.setBuffer(new String(decryptString("")), 2.0);
                    }
                    return;
                }
                data.decrementBuffer(new String(decryptString("")), 0.8);
                return;
            }

            if (isAirWalkSpoof) {
                data.incrementBuffer(new String(decryptString("")), 1.8);
                if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                    plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), actualH, data.getAirTicks()), event);
                    data.setBuffer(new String(decryptString("")), 1.4);
                }
            } else if (Math.abs(yDelta) < 0.001
                    && data.getAirTicks() > 2
                    && data.getInvalidGroundTicks() > 2) {
                // Sustained float: exactly flat Y while airborne.
                if (!liquidNearby && !nearBarrierCollision && !hasHighSpeed && !recentlyPlaced && !partialSupport) {
                    data.incrementBuffer(new String(decryptString("")), 2.0);
                    if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), data.getAirTicks()), event);
                        data.setBuffer(new String(decryptString("")), 2.5);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                }
            } else {
                // Reduce suspicion when it looks vanilla.
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
            return;
        }

        if (onBoat) {
            data.setLastStandingOnBoatTick(data.getTickCount());
        }

        data.setBuffer(new String(decryptString("")), 0.0);
        data.decrementBuffer(new String(decryptString("")), 0.8);
    }

    // ===============================================================================================================
    // PHASE / ZERO-HITBOX
    // ===============================================================================================================

    /**
     * Detects Phase (walking through walls) and ZeroHitbox (physical collision disabled).
     *
     * Moves longer than 3 blocks are ignored.
     */
    public void handlePhaseCheck(Player player, PlayerData data, Location from, Location to,
                                  Vector actualMotion, PlayerMoveEvent event, boolean isMobile) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking() || data.isMobile()) return;

        double deltaLen = Math.sqrt(
            actualMotion.getX() * actualMotion.getX()
          + actualMotion.getY() * actualMotion.getY()
          + actualMotion.getZ() * actualMotion.getZ());
        if (deltaLen > 3.0) return;

        // Only grounded, near-flat moves away from complex blocks and standable ground.
        if (data.getAirTicks() > 0 || Math.abs(actualMotion.getY()) > 0.08
                || isNearComplexBlock(to) || isNearComplexBlock(from)
                || isStandableGround(to) || isStandableGround(from)) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // Phase: the midpoint of the move passes through a solid block, ending inside a block.
        if (deltaLen >= 0.18) {
            Location mid = from.clone()
                    .add(actualMotion.getX() * 0.5, actualMotion.getY() * 0.5, actualMotion.getZ() * 0.5);
            if (isCollidingExpanded(mid, 0.18) && !isClimbable(mid) && !isLiquid(mid)) {
                boolean startSolid = isColliding(from);
                boolean endSolid = isColliding(to);
                if (!startSolid && endSolid) {
                    data.incrementBuffer(new String(decryptString("")), 1.2);
                    if (data.getBuffer(new String(decryptString(""))) >= 4.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), deltaLen), event);
                        data.setBuffer(new String(decryptString("")), 1.5);
                    }
                    return;
                }
            }
        }

        // ZeroHitbox: a tiny move that ends inside a block without starting in one.
        if (deltaLen > 0.001 && deltaLen < 0.1 && isColliding(to)) {
            if (!isClimbable(to) && !isLiquid(to) && !isColliding(from)) {
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), deltaLen), event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
                return;
            }
        }

        data.decrementBuffer(new String(decryptString("")), 0.15);
    }

    // ===============================================================================================================
    // STRAFE
    // ===============================================================================================================

    /**
     * Detects strafe speed hacks: sprinting sideways without declared forward input
     * faster than the allowed strafe speed.
     */
    public void handleStrafeCheck(Player player, PlayerData data, Vector actualMotion,
                                   double actualH, PlayerMoveEvent event) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isMobile() || data.isLagSpiking() || player.isGliding()) return;
        if (actualH < 0.05) return; // stationary - micro-jitter, skip
        if (data.getAirTicks() > 3) return;

        // Compute yaw difference between move direction and look direction.
        double moveAngle = Math.toDegrees(Math.atan2(-actualMotion.getX(), actualMotion.getZ()));
        float  lookYaw   = player.getLocation().getYaw();
        double yawDiff   = normalizeAngle(moveAngle - lookYaw);
        double absYawDiff = Math.abs(yawDiff);

        double airStrafeTolerance = computeTolerance(data, 0.05);
        if (!data.isLastDeclaredForward() && data.hasDeclaredInput()) {
            List<Float> yawHistory = data.getRecentYawDeltas(4);
            double recentTurnMax = 0.0;
            if (yawHistory != null) {
                for (Float delta : yawHistory) {
                    if (delta != null) recentTurnMax = Math.max(recentTurnMax, Math.abs(delta));
                }
            }
            if (recentTurnMax >= 22.0) {
                // Sharp recent turns: just damp the buffer.
                data.decrementBuffer(new String(decryptString("")), 0.25);
                return;
            }

            if (player.isSprinting() && absYawDiff > 50 && absYawDiff < 310) {
                if (actualH > 0.18 + airStrafeTolerance) {
                    double buf = absYawDiff > 90 ? 2.0 : 1.2;
                    // Extra weight for very high horizontal speed.
                    if (actualH > 0.3613) {
                        buf += 1.0;
                    }

                    data.incrementBuffer(new String(decryptString("")), buf);

                    if (data.getBuffer(new String(decryptString(""))) >= 3.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), absYawDiff, actualH), event);
                        data.setBuffer(new String(decryptString("")), 1.0);
                    }
                    return;
                }
            }
        }

        data.decrementBuffer(new String(decryptString("")), 0.25);
    }

    // ===============================================================================================================
    // INVALID SPRINT DIRECTION
    // ===============================================================================================================

    /**
     * Detects players sprinting in an obviously wrong direction (backwards or sideways)
     * without declared forward input. Recent yaw turns widen the allowed angle.
     */
    public void handleInvalidSprintCheck(Player player, PlayerData data, Vector actualMotion,
                                         double actualH, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }
        if (!data.isTeleportExempt() && !data.isVelocityExempt() && !data.isLagSpiking() && !data.isMobile()
                && !player.isGliding() && !PlayerModes.inVehicle(player) && !player.isSwimming()
                && !data.isMovementExempt()) {
            if (player.isSprinting() && !(actualH < 0.12)) {
                if (!data.isLastDeclaredForward() && data.hasDeclaredInput()) {
                    double moveYaw = Math.toDegrees(Math.atan2(-actualMotion.getX(), actualMotion.getZ()));
                    float lookYaw = player.getLocation().getYaw();
                    double diff = normalizeAngle(moveYaw - lookYaw);
                    double absDiff = Math.abs(diff);
                    double tolerance = computeTolerance(data, 0.0);

                    List<Float> recentYawDeltas = data.getRecentYawDeltas(3);
                    double maxRecentTurn = 0.0;
                    for (Float yawDelta : recentYawDeltas) {
                        if (yawDelta != null) {
                            maxRecentTurn = Math.max(maxRecentTurn, Math.abs(yawDelta));
                        }
                    }
                    double turnAllowance = Math.min(45.0, maxRecentTurn * 0.6);
                    double angleGate = Math.max(40.0, 48.0) + tolerance * 50.0 + turnAllowance;
                    if (absDiff > angleGate) {
                        data.setInvalidSprintTicks(data.getInvalidSprintTicks() + 1);
                        if (data.getInvalidSprintTicks() >= 3) {
                            boolean recentCombat = System.currentTimeMillis()
                                    - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 800L;
                            double inc = recentCombat ? 0.6 : 1.6;
                            if (absDiff > 90.0) {
                                inc += 0.8;
                            }
                            data.incrementBuffer(new String(decryptString("")), inc);
                            if (data.getBuffer(new String(decryptString(""))) >= 3.0) {
                                plugin.sendAlert(player, new String(decryptString("")),
                                    String.format(new String(decryptString("")), absDiff, actualH, data.getInvalidSprintTicks()), event);
                                data.setBuffer(new String(decryptString("")), 1.0);
                                data.setInvalidSprintTicks(0);
                            }
                        }
                    } else {
                        data.setInvalidSprintTicks(Math.max(0, data.getInvalidSprintTicks() - 2));
                        data.decrementBuffer(new String(decryptString("")), 0.35);
                    }
                    return;
                }
                data.setInvalidSprintTicks(Math.max(0, data.getInvalidSprintTicks() - 2));
                data.decrementBuffer(new String(decryptString("")), 0.2);
                return;
            }
            data.setInvalidSprintTicks(Math.max(0, data.getInvalidSprintTicks() - 2));
            data.decrementBuffer(new String(decryptString("")), 0.15);
            return;
        }
        data.setInvalidSprintTicks(0);
    }

    public void handleFastClimbCheck(Player player, PlayerData data, Location from, Location to, Vector actualMotion, PlayerMoveEvent event) {
        if (player == null || data == null || to == null || actualMotion == null) return;
        if (data.isVelocityExempt() || data.isTeleportExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetClimbExcessEwma();
            return;
        }
        if (data.isLagSpiking() || data.isMovementExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetClimbExcessEwma();
            return;
        }
        if (player.isGliding() || player.isSwimming() || player.isFlying() || PlayerModes.inVehicle(player)) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetClimbExcessEwma();
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetClimbExcessEwma();
            return;
        }

        Location effectiveFrom = from != null ? from : to.clone().subtract(actualMotion.getX(), actualMotion.getY(), actualMotion.getZ());
        double actualYMotion = actualMotion.getY();
        double deltaX = to.getX() - effectiveFrom.getX();
        double deltaZ = to.getZ() - effectiveFrom.getZ();
        double horizontalSpeed = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

        boolean directClimbable = isClimbable(to) || isClimbable(effectiveFrom);
        // Both positions are probed against the cached world; the result is recorded next to the direct check.
        boolean groundProbeClimbableTo = BlockSupport.isClimbable(data.getWorldCache(), to.getX(), to.getY(), to.getZ());
        boolean groundProbeClimbableFrom = BlockSupport.isClimbable(data.getWorldCache(), effectiveFrom.getX(), effectiveFrom.getY(), effectiveFrom.getZ());
        boolean groundProbeDirectClimbable = groundProbeClimbableTo || groundProbeClimbableFrom;
        CheckStats.recordFacadeShadow(new String(decryptString("")), directClimbable, groundProbeDirectClimbable);

        if (plugin.getConfig().getBoolean(new String(decryptString("")), false)) {
            directClimbable = groundProbeDirectClimbable;
        }

        boolean nearClimbable = directClimbable || isNearClimbable(to) || isNearClimbable(effectiveFrom);

        if (!nearClimbable) {
            for (double x = -0.5; x <= 0.5; x += 0.5) {
                for (double z = -0.5; z <= 0.5; z += 0.5) {
                    for (double y = -0.5; y <= 1.5; y += 0.5) {
                        if (isClimbable(to.clone().add(x, y, z))) { nearClimbable = true; break; }
                    }
                    if (nearClimbable) break;
                }
                if (nearClimbable) break;
            }
        }

        boolean nearWall = hasWallContact(to) || hasWallContact(effectiveFrom)
            || isNearWall(to) || isNearWall(effectiveFrom)
            || hasEnhancedWallContact(to) || hasEnhancedWallContact(effectiveFrom);

        boolean cameFromGround = data.wasLastOnGround();
        boolean isVerifiedStep = StepVerifier.isVerifiedStep(data, effectiveFrom, to,
                deltaX, actualYMotion, deltaZ, cameFromGround, true);

        if (!nearClimbable && !nearWall) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetClimbExcessEwma();
            return;
        }
        
        if (!nearClimbable && !player.isClimbing() && !directClimbable) {
            if (data.getBuffer(new String(decryptString(""))) > 0) {
                data.setBuffer(new String(decryptString("")), Math.max(0, data.getBuffer(new String(decryptString(""))) - 1.0));
                if (actualYMotion <= 0.05) {
                    data.decrementBuffer(new String(decryptString("")), 0.9);
                    data.resetClimbExcessEwma();
                    return;
                }
            }
            if (isStandingOnBlock(to) || isStandingOnBlock(effectiveFrom)) {
                data.decrementBuffer(new String(decryptString("")), 0.4);
                return;
            }
            if (data.getAirTicks() < 2) {
                data.decrementBuffer(new String(decryptString("")), 0.3);
                return;
            }
            if (actualYMotion <= 0.04) {
                data.decrementBuffer(new String(decryptString("")), 0.35);
                return;
            }
            if (isLiquid(to) || isLiquid(effectiveFrom) || isNearLiquid(to) || isNearLiquid(effectiveFrom)) {
                data.decrementBuffer(new String(decryptString("")), 0.5);
                return;
            }
            if (System.currentTimeMillis() - data.getLastBlockPlace() < 400) {
                data.decrementBuffer(new String(decryptString("")), 0.5);
                return;
            }
            if (data.getTicksSinceVelocity() < 20 || data.getTicksSinceServerVelocity() < 20) {
                data.decrementBuffer(new String(decryptString("")), 0.5);
                return;
            }

            ArrayList<Double> yMotions = new ArrayList<>();
            for (Vector v : data.getMotionHistory()) {
                if (v == null) continue;
                yMotions.add(v.getY());
            }
            if (yMotions.isEmpty() || Math.abs(yMotions.get(yMotions.size() - 1) - actualYMotion) > 0.0001) {
                yMotions.add(actualYMotion);
            }

            double previousMotion = findReferenceY(yMotions, actualYMotion, data);
            // Vanilla gravity step: subtract 0.08, then apply 0.98 drag.
            double expectedPhysicsMotion = (previousMotion - 0.08) * 0.98;
            double errorMargin = Math.abs(actualYMotion - expectedPhysicsMotion);
            int airTicks = data.getAirTicks();

            boolean matchesFallingPattern = matchesFreeFallPattern(yMotions) || isDescendingAfterPeak(yMotions, actualYMotion);
            if (matchesFallingPattern) {
                data.decrementBuffer(new String(decryptString("")), 0.7);
                return;
            }
            if (airTicks <= 10) {
                if (actualYMotion > 0.0 && actualYMotion < 0.48 && (actualYMotion <= previousMotion + 0.02 || errorMargin <= 0.1)) {
                    data.decrementBuffer(new String(decryptString("")), 0.65);
                    return;
                }
            }
            if (errorMargin <= 0.08 && actualYMotion <= previousMotion + 0.015) {
                data.decrementBuffer(new String(decryptString("")), 0.55);
                return;
            }

            boolean nonDecayingAscent = actualYMotion > 0.06
                && previousMotion > 0.02
                && actualYMotion >= previousMotion - 0.005
                && Math.abs(actualYMotion - previousMotion) > 0.0001
                && airTicks >= 6;

            boolean flatMotionHover = actualYMotion > 0.03
                && actualYMotion < 0.12
                && Math.abs(actualYMotion - previousMotion) < 0.025
                && airTicks >= 8;

            boolean impossibleRise = actualYMotion > previousMotion + 0.04
                && previousMotion > 0.02
                && airTicks >= 5
                && actualYMotion < 0.42;

            int sustainedAscentTicks = countSustainedAscent(yMotions);

            if (sustainedAscentTicks < 3 && !impossibleRise) {
                data.decrementBuffer(new String(decryptString("")), 0.4);
                return;
            }
            if (!nonDecayingAscent && !flatMotionHover && !impossibleRise) {
                data.decrementBuffer(new String(decryptString("")), 0.4);
                return;
            }

            double buffIncrease = 0.9;
            if (nonDecayingAscent) buffIncrease += 0.7;
            if (flatMotionHover) buffIncrease += 0.9;
            if (impossibleRise) buffIncrease += 1.0;
            if (airTicks >= 10) buffIncrease += 0.5;
            if (sustainedAscentTicks >= 4) buffIncrease += 0.6;

            data.incrementBuffer(new String(decryptString("")), buffIncrease);

            if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                String details = String.format(new String(decryptString("")), actualYMotion, previousMotion, expectedPhysicsMotion, errorMargin, airTicks, horizontalSpeed, sustainedAscentTicks);
                plugin.sendAlert(player, new String(decryptString("")), details, event);
                data.setBuffer(new String(decryptString("")), 1.8);
            }
            return;
        }

        data.setBuffer(new String(decryptString("")), 18.0);

        boolean wasClimbing = isClimbable(effectiveFrom) || isNearClimbable(effectiveFrom);

        boolean leavingLadder = wasClimbing && !directClimbable && actualYMotion < -0.05;
        boolean fallingDown = actualYMotion < -0.12 && (!wasClimbing || data.getAirTicks() > 2 || (data.getLastMotion() != null && data.getLastMotion().getY() < -0.15));
        if (fallingDown || leavingLadder) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            data.resetClimbExcessEwma();
            data.setBuffer(new String(decryptString("")), 22.0);
            return;
        }

        if (!player.isClimbing() && !directClimbable && !nearClimbable) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        ClimbResolver.ClimbKind climbKind = ClimbResolver.resolve(data.getWorldCache(), to, true);
        if (climbKind == ClimbResolver.ClimbKind.NONE) {
            climbKind = ClimbResolver.resolve(data.getWorldCache(), effectiveFrom, true);
        }
        if (climbKind == ClimbResolver.ClimbKind.NONE) {
            climbKind = ClimbResolver.ClimbKind.LADDER;
        }
        double canonicalUp = ClimbResolver.upSpeed(climbKind, PhysicsMode.MODERN);

        double maxClimbSpeed = canonicalUp * 1.45;
        double expectedDescentSpeed = -0.78;

        if (isVerifiedStep) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.resetClimbExcessEwma();
            return;
        }

        if (data.isMobile()) {
            maxClimbSpeed += 0.06;
            expectedDescentSpeed -= 0.08;
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            maxClimbSpeed += (amp + 1) * 0.03;
        }
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int amp = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
            maxClimbSpeed += (amp + 1) * 0.02;
        }

        int ping = data.getPing();
        if (ping > 80) {
            maxClimbSpeed += Math.min(0.08, (ping - 80) * 0.0004);
            expectedDescentSpeed -= Math.min(0.12, (ping - 80) * 0.0005);
        }

        if (player.isSneaking()) {
            expectedDescentSpeed = Math.min(expectedDescentSpeed, -0.35);
        }

        boolean violation = false;
        String reason = new String(decryptString(""));

        if (actualYMotion > maxClimbSpeed) {
            violation = true;
            reason = String.format(new String(decryptString("")), actualYMotion, maxClimbSpeed, canonicalUp);
        } else if (actualYMotion < expectedDescentSpeed) {
            // Simulate free fall over the air time (capped at 40 ticks) to get the fastest legal descent.
            double airborneFreefall = -0.08;
            int ticksToSimulate = Math.min(Math.max(1, data.getAirTicks()), 40);
            for (int i = 0; i < ticksToSimulate; i++) {
                airborneFreefall = (airborneFreefall - 0.08) * 0.98;
            }
            airborneFreefall -= 0.12;
            if (actualYMotion < airborneFreefall) {
                violation = true;
                reason = String.format(new String(decryptString("")),
                    actualYMotion, expectedDescentSpeed, airborneFreefall);
            }
        }

        if (!violation && actualYMotion > canonicalUp * 1.35) {
            double excess = actualYMotion - canonicalUp - 0.10;
            double ewma = data.updateClimbExcessEwma(excess);
            if (ewma > 0.22 && actualYMotion > maxClimbSpeed * 0.85) {
                violation = true;
                reason = String.format(new String(decryptString("")), ewma, canonicalUp);
            }
        } else if (actualYMotion > 0) {
            data.updateClimbExcessEwma(Math.max(-0.05, actualYMotion - canonicalUp - 0.10));
        } else {
            data.resetClimbExcessEwma();
        }

        boolean blatantClimb = actualYMotion > Math.max(maxClimbSpeed + 0.06, canonicalUp * 1.9);
        if (blatantClimb) {
            data.incrementBuffer(new String(decryptString("")), 2.4);
        }
        
        if (violation) {
            double pingVar = data.getPingVariance();
            double varianceTolerance = pingVar < 150 ? 1.0 : Math.max(0.3, 150.0 / pingVar);
            double buffIncrease = (actualYMotion > 0.45 ? 1.8 : 1.0) * varianceTolerance;
            data.incrementBuffer(new String(decryptString("")), buffIncrease);
            
            if (data.getBuffer(new String(decryptString(""))) >= (blatantClimb ? 4.8 : 5.2)) {
                plugin.sendAlert(player, new String(decryptString("")), reason, event);
                data.setBuffer(new String(decryptString("")), 2.0);

                Location rollbackLoc = data.getClimbEntryLocation();
                if (rollbackLoc == null) {
                    rollbackLoc = effectiveFrom != null ? effectiveFrom.clone() : player.getLocation();
                }
                
                if (plugin.isRollbackEnabled() && plugin.getRollbackManager() != null) {
                    data.freezeAnchorAt(rollbackLoc);
                    plugin.getRollbackManager().teleportToSafeLocation(player, data, rollbackLoc, 10);
                }
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.85);
        }
    }

    public void handleJesusCheck(Player player, PlayerData data, Location to, Location from, Vector motion, PlayerMoveEvent event, boolean isMobile) {
        double actualY = motion.getY();
        double flatSq = motion.getX() * motion.getX() + motion.getZ() * motion.getZ();
        double actualH = Math.sqrt(flatSq);

        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            return;
        }

        if (System.currentTimeMillis() - data.getLastLiquidKnockbackTime() < 1500) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        double depth = Math.max(getBlockPenetration(to), getBlockPenetration(from));
        boolean rawLiquid = isLiquid(to) || isLiquid(from);
        boolean shallowWater = depth > 0 && depth < 0.08;
        boolean submersionSafe = depth >= 0.08;

        boolean inLiquid = submersionSafe || (rawLiquid && depth >= 0.08);

        if (rawLiquid || depth > 0) {
            data.incrementBuffer(new String(decryptString("")), 1.0);
        } else {
            data.setBuffer(new String(decryptString("")), 0.0);
        }

        boolean onGroundLikeLiquid = isLiquidBelowWithinRange(to, 4.0) || isLiquidBelowWithinRange(from, 4.0)
                || shallowWater || (rawLiquid && depth < 0.08);

        boolean onBoatSurface = isOnBoatSupport(player, to) || isOnBoatSupport(player, from);
        // Riding on or just after leaving a boat: reset the liquid buffers
        if (onBoatSurface || data.getTickCount() - data.getLastStandingOnBoatTick() < 20) {
            if (onBoatSurface) {
                data.setLastStandingOnBoatTick(data.getTickCount());
            }
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        if (checkSubmergedAscent(player, data, actualY, actualH, inLiquid, onGroundLikeLiquid, to, from, event, isMobile)) return;

        double givenHigh = 0.42;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int boostLvl = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
            givenHigh += 0.1 * boostLvl;
        }
        boolean jumpFromShallow = inLiquid && actualY > 0.08 && actualY <= givenHigh && data.getAirTicks() <= 6 && data.getPrevYMotion() <= 0.05
                && data.getBuffer(new String(decryptString(""))) < 1.0 && data.getBuffer(new String(decryptString(""))) < 1.0;
        if (jumpFromShallow && data.getBuffer(new String(decryptString(""))) <= 0) {
            data.setBuffer(new String(decryptString("")), 5.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }
        if (data.getBuffer(new String(decryptString(""))) > 0) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }
        boolean bounceChecked = checkLiquidBounce(player, data, actualY, actualH, inLiquid, onGroundLikeLiquid, to, from, event, isMobile);
        boolean hopChecked = checkLiquidRise(player, data, actualY, actualH, inLiquid, onGroundLikeLiquid, to, from, event, isMobile);
        if (inLiquid && actualY < -0.045 && data.getBuffer(new String(decryptString(""))) > 0.0
                && !bounceChecked) {
            if (!hopChecked) {
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 8.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            }
        }
        if (data.getBuffer(new String(decryptString(""))) > 0.0) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }
        boolean swimming = false;
        try {
            swimming = player.isSwimming() || player.isGliding() || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE);
        } catch (LinkageError error) {
            this.plugin.getLogger().fine("Swimming state API unavailable: " + error.getMessage());
        }
        if (!swimming && !player.isFlying() && !PlayerModes.inVehicle(player)) {
            checkLiquidSurface(player, data, motion, actualY, actualH, inLiquid, onGroundLikeLiquid, to, from, event, isMobile);
        }
        if (swimming || player.isFlying() || PlayerModes.inVehicle(player) || data.isMovementExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        if (!inLiquid && !onGroundLikeLiquid) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        if (!isMobile) {
            try {
                BoundingBox playerAABB = BoundingBox.of(to.clone(), 0.3, 0.3, 0.3);
                boolean inActualWater = false;

                int minX = (int) Math.floor(playerAABB.getMinX());
                int maxX = (int) Math.floor(playerAABB.getMaxX());
                int minY = (int) Math.floor(playerAABB.getMinY());
                int maxY = (int) Math.floor(playerAABB.getMaxY());
                int minZ = (int) Math.floor(playerAABB.getMinZ());
                int maxZ = (int) Math.floor(playerAABB.getMaxZ());

                for (int x = minX; x <= maxX && !inActualWater; x++) {
                    for (int y = minY; y <= maxY && !inActualWater; y++) {
                        for (int z = minZ; z <= maxZ && !inActualWater; z++) {
                            Material b = BlockAccess.getInstance().getBlock(new Location(to.getWorld(), x, y, z));
                            if (b.name().contains(new String(decryptString(""))) || b.name().contains(new String(decryptString("")))) {
                                BoundingBox blockBox = BoundingBox.of(new Location(to.getWorld(), x, y, z).getBlock());
                                if (playerAABB.overlaps(blockBox)) {
                                    inActualWater = true;
                                }
                            }
                        }
                    }
                }

                BoundingBox headAABB = BoundingBox.of(to.clone().add(0.0, 1.5, 0.0), 0.3, 0.3, 0.3);
                boolean headInWater = false;
                int headMinX = (int) Math.floor(headAABB.getMinX());
                int headMaxX = (int) Math.floor(headAABB.getMaxX());
                int headMinY = (int) Math.floor(headAABB.getMinY());
                int headMaxY = (int) Math.floor(headAABB.getMaxY());
                int headMinZ = (int) Math.floor(headAABB.getMinZ());
                int headMaxZ = (int) Math.floor(headAABB.getMaxZ());

                for (int x = headMinX; x <= headMaxX && !headInWater; x++) {
                    for (int y = headMinY; y <= headMaxY && !headInWater; y++) {
                        for (int z = headMinZ; z <= headMaxZ && !headInWater; z++) {
                            Material b = BlockAccess.getInstance().getBlock(new Location(to.getWorld(), x, y, z));
                            if (b.name().contains(new String(decryptString(""))) || b.name().contains(new String(decryptString("")))) {
                                BoundingBox blockBox = BoundingBox.of(new Location(to.getWorld(), x, y, z).getBlock());
                                if (headAABB.overlaps(blockBox)) {
                                    headInWater = true;
                                }
                            }
                        }
                    }
                }

                if (headInWater) {
                    data.decrementBuffer(new String(decryptString("")), 0.3);
                    return;
                }

                if (inActualWater && Math.abs(actualY) < 0.001 && !data.isClientOnGround()) {
                    data.incrementBuffer(new String(decryptString("")), 0.8);
                    if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                        data.setBuffer(new String(decryptString("")), 1.0);
                    }
                }
            } catch (RuntimeException exception) {
                this.plugin.getLogger().fine("Unable to evaluate liquid movement for "
                        + player.getUniqueId() + ": " + exception.getMessage());
            }
        }

        double horizontalSpeed = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        double verticalSpeed = Math.abs(motion.getY());
        boolean supportedAtFeet = BlockSupport.hasSupportBelow(to) || BlockSupport.hasSupportBelow(from);
        boolean inLiquidBody = isLiquid(to.clone().add(0.0, 0.25, 0.0)) || isLiquid(from.clone().add(0.0, 0.25, 0.0))
                || isLiquid(to.clone().add(0.0, 0.65, 0.0)) || isLiquid(from.clone().add(0.0, 0.65, 0.0));
        boolean overThinSupport = BlockSupport.isThinSupportDecoration(to) || BlockSupport.isThinSupportDecoration(from)
                || BlockSupport.isThinSupportDecoration(to.clone().add(0.0, -0.05, 0.0))
                || BlockSupport.isThinSupportDecoration(from.clone().add(0.0, -0.05, 0.0));
        boolean touchedLiquidSurface = depth >= 0.002 || isLiquid(to) || isLiquid(from)
                || isLiquid(to.clone().add(0.0, -0.12, 0.0)) || isLiquid(from.clone().add(0.0, -0.12, 0.0));
        boolean liquidSurfaceOnly = touchedLiquidSurface && !submersionSafe && !inLiquidBody
                && !overThinSupport && !isColliding(to.clone().add(0.0, -0.1, 0.0))
                && !hasNearbySupport(to) && !hasNearbySupport(from)
                && !hopChecked && !bounceChecked;

        if (liquidSurfaceOnly) {
            boolean groundLying = data.isClientOnGround() && !supportedAtFeet && actualY > -0.09;
            boolean sustainedSurface = !data.isClientOnGround() && !supportedAtFeet && Math.abs(actualY) < 0.001;
            if (groundLying || sustainedSurface) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) >= 2.0) {
                    data.incrementBuffer(new String(decryptString("")), 1.5);
                    if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                        data.setBuffer(new String(decryptString("")), 1.0);
                    }
                }
            } else {
                data.setBuffer(new String(decryptString("")), 0.0);
                data.decrementBuffer(new String(decryptString("")), 0.05);
            }

            boolean ncpSurfaceGlide = depth >= 0.002 && verticalSpeed < 0.012 && horizontalSpeed > 0.16;
            boolean ncpGroundOnLiquid = data.isClientOnGround() && !supportedAtFeet
                    && actualY > -0.08 && actualY < 0.12;
            boolean ncpMicroOscillation = depth >= 0.002 && verticalSpeed > 0.0004 && verticalSpeed < 0.0025 && horizontalSpeed > 0.10;
            boolean ncpSurfaceViolation = ncpSurfaceGlide || ncpGroundOnLiquid || ncpMicroOscillation;
            if (ncpSurfaceViolation) {
                double severity = ncpGroundOnLiquid ? 2.4 : (ncpMicroOscillation ? 0.9 : 0.7);
                data.incrementBuffer(new String(decryptString("")), severity);
                data.incrementBuffer(new String(decryptString("")), ncpMicroOscillation ? 1.8 : 1.4);
                if (data.getBuffer(new String(decryptString(""))) >= 2.8 || data.getBuffer(new String(decryptString(""))) >= 4.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), horizontalSpeed, actualY, data.isClientOnGround(), depth), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                    data.setBuffer(new String(decryptString("")), 1.5);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.05);
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }

            // Hover and micro-bobbing patterns over the recent motion samples
            List<Vector> liqBuf = data.getMotionHistory();
            int hoverZeroTicks = 0;
            int reversals = 0;
            int microBobTicks = 0;
            int lastDir = 0;
            int hsize = Math.min(12, liqBuf.size());
            for (int i = 0; i < hsize; i++) {
                Vector m = liqBuf.get(i);
                double mdy = m.getY();
                double mh = Math.sqrt(m.getX() * m.getX() + m.getZ() * m.getZ());
                if (Math.abs(mdy) < 0.07 && mh > 0.08) hoverZeroTicks++;
                if (mh > 0.05 && Math.abs(mdy) > 0.0002 && Math.abs(mdy) < 0.0035) microBobTicks++;
                int dir = mdy > 0.015 ? 1 : (mdy < -0.015 ? -1 : 0);
                if (dir != 0 && lastDir != 0 && dir != lastDir) reversals++;
                if (dir != 0) lastDir = dir;
            }
            if (microBobTicks >= 3 && horizontalSpeed > 0.06) {
                data.incrementBuffer(new String(decryptString("")), 1.8);
                data.incrementBuffer(new String(decryptString("")), 2.0);
                if (data.getBuffer(new String(decryptString(""))) >= 3.5 || data.getBuffer(new String(decryptString(""))) >= 2.8) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), microBobTicks, horizontalSpeed), event);
                    data.setBuffer(new String(decryptString("")), 1.2);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
            if (hoverZeroTicks >= 5 && reversals >= 2 && actualH > 0.08) {
                data.incrementBuffer(new String(decryptString("")), 0.8);
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            }
        }

        if (inLiquid && !isMobile) {
            boolean isUnderwaterHead = !isLiquid(to.clone().add(0.0, 1.6, 0.0));
            boolean walkingOnSurface = isLiquid(to) || isLiquid(to.clone().add(0.0, -0.2, 0.0));

            if (isUnderwaterHead && walkingOnSurface && actualH > 0.18 && actualY > 0.04 && actualY < 0.12) {
                data.incrementBuffer(new String(decryptString("")), 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 3.5) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), actualY, actualH), event);
                    data.setBuffer(new String(decryptString("")), 1.4);
                }
            }
        }

        if (inLiquid) {
            double baseSpeed = 0.2 + (data.isMobile() ? 0.3 : 0.0);
            double sprintWaterBoost = 0.0;
            double waterTicks = data.getBuffer(new String(decryptString("")));
            if (waterTicks < 6) {
                sprintWaterBoost = Math.max(0.0, 0.16 * (6 - waterTicks) / 4.0);
            }
            double baseHorizontal = baseSpeed + sprintWaterBoost;

            try {
                if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
                    baseHorizontal += 1.5;
                }
            } catch (LinkageError error) {
                this.plugin.getLogger().fine("Dolphin's Grace API unavailable: " + error.getMessage());
            }

            ItemStack boots = player.getInventory().getBoots();
            if (boots != null && boots.hasItemMeta()) {
                if (boots.containsEnchantment(Enchantment.DEPTH_STRIDER)) {
                    int dsLevel = boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER);
                    baseHorizontal += 0.25 * dsLevel;
                }
            }

            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int level = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
                baseHorizontal += 0.15 * level;
            }

            if (player.isSwimming()) baseHorizontal += 0.08;
            if (isShallowWater(to) || isShallowWater(from)) baseHorizontal += 0.11;

            if (horizontalSpeed > baseHorizontal && !player.isGliding() && !player.isFlying()) {
                if (data.getBuffer(new String(decryptString(""))) >= 2.0) {
                    data.incrementBuffer(new String(decryptString("")), 2.2);
                    if (data.getBuffer(new String(decryptString(""))) > 3.0) {
                        plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), horizontalSpeed, baseHorizontal), event);
                        data.setBuffer(new String(decryptString("")), 2.5);
                    }
                    return;
                }
            }
            data.decrementBuffer(new String(decryptString("")), 0.15);
        }
    }

/**
 * Movement checks for upward motion in and around liquids.
 */
    private static final double SUBMERGED_ASCENT_LIMIT = 0.42;         // Legit submerged ascent is slower than impulse hacks

    /**
     * Flags upward motion in or on liquid that exceeds what swimming allows,
     * as well as repeated surface hops and sustained climbs through water.
     */
    private boolean checkLiquidRise(Player player, PlayerData data, double actualY, double actualH,
            boolean inLiquid, boolean onLiquid,
            Location to, Location from, PlayerMoveEvent event, boolean isMobile) {

        // Exemption handling
        if (isMobile || player.isFlying() || PlayerModes.inVehicle(player)) {
            return false;
        }

        if (!inLiquid && !onLiquid && !isNearLiquid(to) && !isNearLiquid(from)) {
            return false;
        }

        if (isStandableGround(to) || isStandableGround(from) || isClimbable(to) || isClimbable(from)) {
            return false;
        }

        if (data.isVelocityExempt()
                || data.getTicksSinceVelocity() < 20
                || data.getPing() > 220
                || data.getPingVariance() > 90.0) {
            return false;
        }

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            return false;
        }

        Location toHigh = to.clone().add(0, 0.65, 0);
        Location fromHigh = from.clone().add(0, 0.65, 0);
        boolean headInLiquid = isLiquid(toHigh) || isLiquid(fromHigh);
        Location toMid = to.clone().add(0, 1.05, 0);
        Location fromMid = from.clone().add(0, 1.05, 0);
        boolean upperBodyInLiquid = isLiquid(toMid) || isLiquid(fromMid);
        Location toLow = to.clone().add(0, 0.25, 0);
        Location fromLow = from.clone().add(0, 0.25, 0);
        boolean feetInLiquid = isLiquid(toLow) || isLiquid(fromLow);
        boolean waterAboveFeet = feetInLiquid || headInLiquid || upperBodyInLiquid;
        boolean waterSurfaceContact = !upperBodyInLiquid
                && (inLiquid || onLiquid || isLiquid(to.clone().add(0, -0.08, 0)));

        if (waterAboveFeet && actualY <= 0.10) {
            double feetExemptNoise = actualY < -0.08 ? 1.6 : 0.9;
            data.decrementBuffer(new String(decryptString("")), feetExemptNoise);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return false;
        }

        boolean waterfallNearby = isNearWaterfall(to) || isNearWaterfall(from);

        List<Vector> history = data.getMotionHistory();
        int risingSamples = 0;
        int strongRisingSamples = 0;
        int repeatedSurfaceHopSamples = 0;
        int waterMovementSamples = 0;
        int waterDirectionChanges = 0;
        int lastMovementSign = 0;
        double highestRecentWaterY = Math.max(0.0, actualY);

        double liquidRiseThreshold = waterfallNearby ? 0.11 : 0.035;
        double strongRiseThreshold = waterfallNearby ? 0.19 : 0.105;
        for (int i = 0; i < Math.min(10, history.size()); i++) {
            Vector motion = history.get(i);
            double y = motion.getY();
            double horizontal = Math.sqrt((motion.getX() * motion.getX()) + (motion.getZ() * motion.getZ()));
            if (y > liquidRiseThreshold && horizontal > 0.025) {
                risingSamples++;
            }
            if (y > strongRiseThreshold && horizontal > 0.025) {
                strongRisingSamples++;
            }
            if (y > 0.075 && y < 0.34 && horizontal > 0.045) {
                repeatedSurfaceHopSamples++;
            }
            if (y > -0.02 && horizontal > 0.04) {
                waterMovementSamples++;
            }

            // Direction of this sample: up, down or flat
            int movementSign = y > 0.05 ? 1 : y < -0.02 ? -1 : 0;
            if (movementSign != 0 && lastMovementSign != 0 && movementSign != lastMovementSign) {
                waterDirectionChanges++;
            }
            if (movementSign != 0) {
                lastMovementSign = movementSign;
            }
            highestRecentWaterY = Math.max(highestRecentWaterY, y);
        }

        double baseLiquidRise = headInLiquid || upperBodyInLiquid
                ? 0.17
                : waterAboveFeet ? 0.14 : 0.13;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int amp = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
            baseLiquidRise += 0.04 * amp;
        }

        boolean clientSwimmingPose = false;
        try {
            clientSwimmingPose = player.isSwimming();
        } catch (LinkageError error) {
            plugin.getLogger().fine("Swimming state API unavailable: " + error.getMessage());
        }
        if (clientSwimmingPose && waterAboveFeet) {
            float pitch = to.getPitch();
            double verticalLookFactor = Math.max(0.0, Math.min(1.0, (Math.abs(pitch) - 30.0) / 60.0));
            // Only a steep look up or down can stretch the limit.
            baseLiquidRise += 0.24 * verticalLookFactor;
        }
        if (waterfallNearby) {
            baseLiquidRise += 0.22;
        }

        boolean impossibleLiquidRise = inLiquid
                && actualY > baseLiquidRise + 0.08
                && (actualH > 0.05 || actualY > 0.32);

        boolean repeatedSurfaceHop = waterSurfaceContact
                && !waterAboveFeet
                && actualY > 0.10
                && repeatedSurfaceHopSamples >= 8
                && waterMovementSamples >= 10
                && waterDirectionChanges >= 5;

        boolean sustainedWaterClimb = inLiquid
                && actualY > 0.06
                && risingSamples >= (waterfallNearby ? 10 : 9)
                && strongRisingSamples >= (waterfallNearby ? 8 : 6)
                && highestRecentWaterY > baseLiquidRise + (waterfallNearby ? 0.12 : 0.10);

        if (!impossibleLiquidRise && !repeatedSurfaceHop && !sustainedWaterClimb) {
            if (!onLiquid && !isNearLiquid(to) && !isNearLiquid(from)) {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.08);
            }
            return false;
        }

        double weight = impossibleLiquidRise ? 2.4 : sustainedWaterClimb ? 2.0 : 1.6;
        data.incrementBuffer(new String(decryptString("")), weight);
        data.incrementBuffer(new String(decryptString("")), 0.75);
        data.incrementBuffer(new String(decryptString("")), impossibleLiquidRise ? 0.9 : 0.45);

        if (data.getBuffer(new String(decryptString(""))) >= 3.5) {
            String reason = impossibleLiquidRise ? new String(decryptString(""))
                    : sustainedWaterClimb ? new String(decryptString("")) : new String(decryptString(""));
            plugin.sendAlert(
                    player,
                    new String(decryptString("")),
                    String.format(new String(decryptString("")),
                            reason,
                            actualY,
                            baseLiquidRise,
                            actualH,
                            Math.max(repeatedSurfaceHopSamples, risingSamples)),
                    event
            );
            data.setBuffer(new String(decryptString("")), 2.0);
            data.setBuffer(new String(decryptString("")),
                    Math.max(data.getBuffer(new String(decryptString(""))), 2.0));
        }

        return true;
    }

    /**
     * Flags upward impulses near or in water that do not match normal swimming.
     */
    private boolean checkSubmergedAscent(Player player, PlayerData data, double vertical,
            double horizontal, boolean inLiquid, boolean onLiquid, Location to, Location from,
            PlayerMoveEvent event, boolean isMobile) {
        if (isMobile || player.isFlying() || PlayerModes.inVehicle(player)) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            data.decrementBuffer(new String(decryptString("")), 1.2);
            return false;
        }

        if (data.isTeleportExempt()
                || data.isVelocityExempt()
                || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            return false;
        }

        // Riptide also launches a player; give it a grace window beyond the live activity flag.
        if (player.isRiptiding()
                || System.currentTimeMillis() - data.getLastRiptideTime() < 3000L) {
            data.decrementBuffer(new String(decryptString("")), 2.0);
            data.decrementBuffer(new String(decryptString("")), 2.0);
            return false;
        }

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            data.decrementBuffer(new String(decryptString("")), 1.5);
            data.decrementBuffer(new String(decryptString("")), 1.5);
            return false;
        }

        boolean swimmingPose = false;
        try {
            swimmingPose = player.isSwimming();
        } catch (LinkageError error) {
            plugin.getLogger().fine("Swimming state API unavailable: " + error.getMessage());
        }

        if (isAscentExemptBlock(to) || isAscentExemptBlock(from)) {
            data.decrementBuffer(new String(decryptString("")), 1.5);
            return false;
        }

        if (isLiftExemptBlock(to) || isLiftExemptBlock(from)) {
            data.decrementBuffer(new String(decryptString("")), 1.8);
            data.decrementBuffer(new String(decryptString("")), 1.8);
            return false;
        }

        boolean wetNow = false;
        try {
            wetNow = player.isInWater();
        } catch (LinkageError error) {
            plugin.getLogger().fine("Water state API unavailable: " + error.getMessage());
        }
        wetNow = wetNow
                || inLiquid
                || isLiquid(to) || isLiquid(from)
                || isLiquid(to.clone().add(0.0, 0.4, 0.0))
                || isLiquid(from.clone().add(0.0, 0.4, 0.0));
        if (wetNow) {
            // Latch the immersion context so it outlasts short dry samples.
            data.setBuffer(new String(decryptString("")), 10.0);
        } else {
            data.decrementBuffer(new String(decryptString("")), 1.0);
        }
        boolean recentlyWet = data.getBuffer(new String(decryptString(""))) > 0.0;
        boolean landSupport = BlockSupport.hasSupportBelow(to) || BlockSupport.hasSupportBelow(from)
                || isStandableGround(to) || isStandableGround(from)
                || isLandSupport(to) || isLandSupport(from)
                || data.isClientOnGround();

        if (!wetNow && landSupport) {
            data.decrementBuffer(new String(decryptString("")), 1.5);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return false;
        }

        boolean hasWaterNearby = wetNow || recentlyWet || onLiquid
                || isLiquidBelowWithinRange(to, 6.0) || isLiquidBelowWithinRange(from, 6.0);
        if (!hasWaterNearby) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return false;
        }

        List<Vector> history = data.getMotionHistory();
        double[] recentUpwardSpeeds = new double[12];
        int upwardSamples = 0;
        int clientHighImpulseSamples = 0;
        int blatantImpulseSamples = 0;
        int lookedAtHistory = Math.min(12, history.size());
        for (int i = 0; i < lookedAtHistory; i++) {
            double y = history.get(i).getY();
            // Only samples in the impulse range are collected.
            if (ImpulseMath.isImpulseRange(y)) {
                if (upwardSamples < recentUpwardSpeeds.length) {
                    recentUpwardSpeeds[upwardSamples++] = y;
                }
                if (ImpulseMath.isHighImpulse(y)) {
                    clientHighImpulseSamples++;
                }
                if (ImpulseMath.isBlatantImpulse(y)) {
                    blatantImpulseSamples++;
                }
            }
        }

        ImpulseMath.lockedImpulse(recentUpwardSpeeds, upwardSamples);
        boolean repeatedForcedAscent = ImpulseMath.lockedForcedAscent(recentUpwardSpeeds, upwardSamples);
        double repeatedSpread = ImpulseMath.spread(recentUpwardSpeeds, upwardSamples);

        boolean lookingUpEnough = to.getPitch() < -18.0f || from.getPitch() < -18.0f;

        // Same upward speed as the last recorded impulse
        double lastImpulseY = data.getBuffer(new String(decryptString("")));
        boolean recentRiptideLockFromFlow = lastImpulseY >= 0.22
                && Math.abs(vertical - lastImpulseY) <= 0.09;

        boolean sustainedForcedAscent = ImpulseMath.isImpulseRange(vertical)
                && !landSupport
                && (wetNow || (recentlyWet && vertical >= 0.24));

        boolean legitimateSwimBoost = swimmingPose && vertical < 0.30
                && !ImpulseMath.isBlatantImpulse(vertical);
        boolean legitimateRiptideLockFlow = (swimmingPose && lookingUpEnough
                && vertical < SUBMERGED_ASCENT_LIMIT
                && !recentRiptideLockFromFlow);

        boolean forcedAscentPacket = sustainedForcedAscent
                && !legitimateSwimBoost
                && !legitimateRiptideLockFlow;
        if (forcedAscentPacket) {
            data.setBuffer(new String(decryptString("")), vertical);
            double packetWeight = ImpulseMath.isBlatantImpulse(vertical) ? 2.8 : vertical >= 0.40 ? 2.3 : 2.0;
            if (recentRiptideLockFromFlow) {
                packetWeight += 0.6;
                data.incrementBuffer(new String(decryptString("")), 2.0);
            }
            data.incrementBuffer(new String(decryptString("")), packetWeight);
            data.incrementBuffer(new String(decryptString("")), 1.0);
        } else if (wetNow) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.decrementBuffer(new String(decryptString("")), 0.25);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.05);
            data.decrementBuffer(new String(decryptString("")), 0.08);
        }

        boolean rawDirectImpulse = ImpulseMath.isBlatantImpulse(vertical)
                && data.getBuffer(new String(decryptString(""))) >= 3.2 && sustainedForcedAscent;
        boolean directForcedAscent = data.getBuffer(new String(decryptString(""))) >= 4.0
                && (data.getBuffer(new String(decryptString(""))) >= 2.0
                || blatantImpulseSamples >= 2
                || (repeatedForcedAscent && clientHighImpulseSamples >= 3));
        boolean swimBoostPersistence = data.getBuffer(new String(decryptString(""))) >= 3.0
                && (repeatedForcedAscent || recentRiptideLockFromFlow);

        if (rawDirectImpulse || directForcedAscent || swimBoostPersistence) {
            String profile = rawDirectImpulse ? new String(decryptString(""))
                    : swimBoostPersistence ? new String(decryptString(""))
                    : new String(decryptString(""));
            plugin.sendAlert(
                    player,
                    new String(decryptString("")),
                    String.format(
                            new String(decryptString("")),
                            profile, vertical, horizontal, upwardSamples,
                            Double.isInfinite(repeatedSpread) ? 0.0 : repeatedSpread),
                    event
            );
            data.setBuffer(new String(decryptString("")), 2.2);
            data.setBuffer(new String(decryptString("")), 1.0);
            data.setBuffer(new String(decryptString("")), 1.0);
            data.setBuffer(new String(decryptString("")),
                    Math.max(data.getBuffer(new String(decryptString(""))), 2.4));
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return true;
        }

        return false;
    }

/**
 * Movement checks.
 */
    /**
     * No-slow and cobweb movement detection.
     * Uses prediction-based checking with defensive filters.
     */
    public void handleNoSlowCheck(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        boolean noSlowEnabled = plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        boolean noWebEnabled = plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        if (!noSlowEnabled && !noWebEnabled) {
            return;
        }
        
        // Skip while a recent movement exemption applies
        if (CombatExemptions.hasRecentMovementExemption(player)) {
            // Just decay buffers, don't flag
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        if (data.isMovementExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        // Check if player has ACTUALLY used an item recently (prevents false positives)
        long timeSinceUseItem = System.currentTimeMillis() - data.getLastUseItemTime();
        boolean hasRecentUseItem = timeSinceUseItem <= 1500; // Only 1.5 seconds ago
        boolean hasActualItemUse = (data.getUsingItemTicks() >= 3) || hasRecentUseItem; // Had server confirm OR recent use
        
        boolean isUsingItem = (data.isUsingItem() || data.isBlockingPacketLevel()) && hasActualItemUse;
        boolean isBlocking = ((player.isBlocking() || data.isBlockingPacketLevel()) && hasActualItemUse);
        boolean isSneaking = player.isSneaking();

        boolean inSoulSand = isOnSoulBlock(
                data,
                event != null ? event.getFrom() : null,
                event != null ? event.getTo() : null,
                player.getLocation()
        );

        if (inSoulSand) {
            // Soul-block movement is validated separately.
            checkHorizontalSpeed(player, data, actualMotion, event, isSneaking, isUsingItem || isBlocking);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.7);
        }

        // Verify the player is actually holding items that can cause slowness
        // Players may not have items in BOTH hands
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();
        
        if (isUsingItem) {
            // Check if EITHER hand has an item (not just main hand)
            boolean hasItemInEitherHand = (mainHand != null && mainHand.getType() != Material.AIR) 
                                       || (offHand != null && offHand.getType() != Material.AIR);
            
            if (!hasItemInEitherHand) {
                isUsingItem = false; // Reset - false positive from no items
                data.setUsingItem(false);
            } else if (!isBlocking) {
                // Double-check: verify the item in EITHER hand is actually capable of being used
                boolean mainHandEdible = (mainHand != null && mainHand.getType().isEdible());
                boolean offHandEdible = (offHand != null && offHand.getType().isEdible());
                boolean mainHandBow = (mainHand != null && mainHand.getType().name().contains(new String(decryptString("")))) 
                                   || (offHand != null && offHand.getType().name().contains(new String(decryptString(""))));
                boolean mainHandTrident = (mainHand != null && mainHand.getType().name().contains(new String(decryptString(""))))
                                       || (offHand != null && offHand.getType().name().contains(new String(decryptString(""))));
                
                // If using item but nothing in EITHER hand can be used, it's likely a false positive
                if (!mainHandEdible && !offHandEdible && !mainHandBow && !mainHandTrident) {
                    isUsingItem = false;
                } else if (mainHandEdible || offHandEdible) {
                    // For edible items, check if they actually had time to consume (1.5 seconds max)
                    long timeSinceUse = System.currentTimeMillis() - data.getLastUseItemTime();
                    if (timeSinceUse > 1500) {
                        isUsingItem = false;
                        data.setUsingItem(false);
                    }
                }
            }
        }

        // Cobweb specific detection
        boolean isInWebAtTo = isInCobweb(event.getTo()) || BlockShapes.isCobwebAt(event.getTo());
        boolean isInWebAtFrom = isInCobweb(event.getFrom()) || BlockShapes.isCobwebAt(event.getFrom());
        boolean isInWebAtCurrent = isInCobweb(player.getLocation()) || BlockShapes.isCobwebAt(player.getLocation());
        boolean isInWeb = isInWebAtTo || isInWebAtFrom || isInWebAtCurrent;
        boolean leavingCobweb = (isInWebAtFrom || isInWebAtCurrent) && !isInWebAtTo;

        if (leavingCobweb) {
            data.setBuffer(new String(decryptString("")), 8.0);
            data.setBuffer(new String(decryptString("")), 3.0);
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            data.decrementBuffer(new String(decryptString("")), 0.8);
        } else if (isInWeb) {
            data.setBuffer(new String(decryptString("")), 12.0);
            data.setBuffer(new String(decryptString("")), 0);
            data.setInventoryOpen(false);
            data.incrementBuffer(new String(decryptString("")), 1.0);
            boolean inLiquid = isLiquid(event.getFrom()) || isLiquid(event.getTo()) || isLiquid(player.getLocation());
            if (noWebEnabled
                    && !data.isTeleportExempt()
                    && !data.isMobile()
                    && !data.isLagSpiking()
                    && !PlayerModes.inVehicle(player)
                    && player.getVehicle() == null
                    && !player.isGliding()
                    && !(data.getBuffer(new String(decryptString(""))) > 0)) {
                boolean hardVelocity = data.isVelocityExempt() || data.getTicksSinceVelocity() < 12 || data.getTicksSinceServerVelocity() < 12;
                if (hardVelocity) {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                }

                double horizontalSpeed = Math.sqrt(actualMotion.getX() * actualMotion.getX()
                        + actualMotion.getZ() * actualMotion.getZ());
                double actualY = actualMotion.getY();
                double ticksInWeb = data.getBuffer(new String(decryptString("")));
                boolean jumpingInWeb = actualY > 0.008;

                // CHECK 1: Horizontal speed inside the web
                double maxWebHorizontal;
                if (ticksInWeb < 2.0) {
                    maxWebHorizontal = 0.095;
                } else if (jumpingInWeb) {
                    maxWebHorizontal = player.isSprinting() ? 0.095 : 0.07;
                } else if (ticksInWeb < 3.0) {
                    maxWebHorizontal = player.isSprinting() ? 0.055 : 0.045;
                } else if (ticksInWeb < 5.0) {
                    maxWebHorizontal = player.isSprinting() ? 0.045 : 0.038;
                } else {
                    maxWebHorizontal = player.isSprinting() ? 0.04 : 0.034;
                }
                float walkSpeed = player.getWalkSpeed();
                if (walkSpeed > 0.2F) {
                    maxWebHorizontal *= walkSpeed / 0.2F;
                }
                if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                    int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                    maxWebHorizontal += 0.012 * (amp + 1);
                }
                if (inLiquid) {
                    maxWebHorizontal += 0.035;
                }
                maxWebHorizontal += Math.min(0.012, Math.max(0.0, (data.getPing() - 50) * 0.0001));

                if (ticksInWeb >= 3 && horizontalSpeed > maxWebHorizontal && !hardVelocity) {
                    double excess = horizontalSpeed - maxWebHorizontal;
                    double add = 1.0 + excess * 18.0;
                    if (horizontalSpeed >= 0.055) {
                        add += 0.8;
                    }
                    if (horizontalSpeed >= 0.1) {
                        add += 1.2;
                    }
                    if (horizontalSpeed >= 0.18) {
                        add += 1.8;
                    }
                    if (horizontalSpeed >= 0.24) {
                        add += 2.5;
                    }
                    if (ticksInWeb >= 4.0) {
                        add += 0.6;
                    }
                    data.incrementBuffer(new String(decryptString("")), add);
                    data.incrementBuffer(new String(decryptString("")), 1.0);
                    if (data.getBuffer(new String(decryptString(""))) > 3.0
                            && data.getBuffer(new String(decryptString(""))) >= 3.0) {
                        String pattern;
                        if (horizontalSpeed >= 0.2) {
                            pattern = new String(decryptString(""));
                        } else if (horizontalSpeed >= 0.1) {
                            pattern = new String(decryptString(""));
                        } else if (horizontalSpeed >= 0.048) {
                            pattern = new String(decryptString(""));
                        } else {
                            pattern = new String(decryptString(""));
                        }
                        this.plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                pattern, horizontalSpeed, maxWebHorizontal, ticksInWeb,
                                data.getBuffer(new String(decryptString("")))),
                            event);
                        data.setBuffer(new String(decryptString("")), 1.2);
                        data.setBuffer(new String(decryptString("")), 1.0);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                    // Also decrement vertical if it exists (for trailing jumps)
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                }

                // CHECK 2: Inertia/State Logic
                double lastHSpeed = data.getBuffer(new String(decryptString("")));
                double lastDx = data.getBuffer(new String(decryptString("")));
                double lastDz = data.getBuffer(new String(decryptString("")));

                if (ticksInWeb >= 3 && !hardVelocity && horizontalSpeed > 0.035 && lastHSpeed > 0.035) {
                    double currentDx = actualMotion.getX() / horizontalSpeed;
                    double currentDz = actualMotion.getZ() / horizontalSpeed;
                    double dot = (currentDx * lastDx) + (currentDz * lastDz);
                    dot = Math.max(-1.0, Math.min(1.0, dot));
                    double angleDeg = Math.toDegrees(Math.acos(dot));
                    if (angleDeg > 65.0 && horizontalSpeed > 0.045) {
                        data.incrementBuffer(new String(decryptString("")), 1.0);
                        data.incrementBuffer(new String(decryptString("")), 0.6 + Math.min(1.2, (angleDeg - 65.0) * 0.015));
                        
                        if (data.getBuffer(new String(decryptString("")))> 2.2 || data.getBuffer(new String(decryptString(""))) >= 4) {
                            this.plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                    angleDeg, horizontalSpeed, lastHSpeed, ticksInWeb),
                                event);
                            data.setBuffer(new String(decryptString("")), 0.8);
                            data.setBuffer(new String(decryptString("")), 1.0);
                        }
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.5);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.4);
                }

                if (horizontalSpeed > 0.02) {
                    data.setBuffer(new String(decryptString("")), actualMotion.getX() / horizontalSpeed);
                    data.setBuffer(new String(decryptString("")), actualMotion.getZ() / horizontalSpeed);
                    data.setBuffer(new String(decryptString("")), horizontalSpeed);
                } else {
                    data.setBuffer(new String(decryptString("")), 0.0);
                }

                boolean serverGroundContact = player.isOnGround()
                        || isStandableGround(event.getTo(), 0.15)
                        || hasSupportBelow(data, event.getTo())
                        || isFeetSupport(event.getTo());

                // CHECK 3: Vertical anomalies in web
                if (ticksInWeb >= 3 && !hardVelocity) {
                    double pingSlack = Math.min(0.02, Math.max(0.0, (data.getPing() - 50) * 0.0002));
                    double maxWebVerticalDelta = 0.05 + pingSlack;

                    if (actualY > maxWebVerticalDelta && actualY < 0.42) {
                        data.incrementBuffer(new String(decryptString("")),
                                1.0 + (actualY - maxWebVerticalDelta) * 14.0);
                        if (data.getBuffer(new String(decryptString(""))) > 2.0) {
                            this.plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), actualY, maxWebVerticalDelta),
                                event);
                            data.setBuffer(new String(decryptString("")), 0.8);
                        }
                    }

                    if (serverGroundContact) {
                        data.setBuffer(new String(decryptString("")), 0);
                    } else {
                        if (actualY > 0) {
                            data.incrementBuffer(new String(decryptString("")), actualY);
                        } else {
                            data.decrementBuffer(new String(decryptString("")), Math.max(0.12, Math.abs(actualY) * 2.0));
                        }
                    }

                    if (data.getBuffer(new String(decryptString(""))) > 0.28) {
                        this.plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                data.getBuffer(new String(decryptString("")))),
                            event);
                        data.setBuffer(new String(decryptString("")), 0.8);
                        data.setBuffer(new String(decryptString("")), 0);
                    }
                } else if (ticksInWeb < 3 || serverGroundContact) {
                    data.setBuffer(new String(decryptString("")), 0);
                }

                return;
            }

            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            return;
        }

        boolean wasInWeb = data.getBuffer(new String(decryptString(""))) > 0;
        boolean justJumped = System.currentTimeMillis() - data.getLastJumpTime() < 250L;

        // Players can legitimately ascend quickly after a jump, so only treat Y motion as suspicious outside that window.
        if (wasInWeb && noWebEnabled) {
            if (!(data.isVelocityExempt() || data.isTeleportExempt() || data.isMobile() || data.isLagSpiking())
                    && !PlayerModes.inVehicle(player)
                    && player.getVehicle() == null
                    && !player.isGliding()
                    && !justJumped
                    && actualMotion.getY() > 0.15) {
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) > 2.8) {
                    this.plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), actualMotion.getY()),
                            event);
                    data.setBuffer(new String(decryptString("")), 1.2);
                }
            }
        }

        // Decay
        data.decrementBuffer(new String(decryptString("")), 1.0);
        data.decrementBuffer(new String(decryptString("")), 1.0);
        data.decrementBuffer(new String(decryptString("")), 0.5);
        data.setBuffer(new String(decryptString("")), 0);
        data.setBuffer(new String(decryptString("")), 0);
        data.setBuffer(new String(decryptString("")), 0);
        data.setBuffer(new String(decryptString("")), 0);
        data.setBuffer(new String(decryptString("")), 0);
        data.setBuffer(new String(decryptString("")), 0);

        if (!noSlowEnabled) {
            return;
        }

        if (!((isBlocking || isSneaking || isUsingItem))) {
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            return;
        }

        if (data.isVelocityExempt() || PlayerModes.inVehicle(player)
                || player.isFlying() || data.isMobile()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // Ignore server-side movement overrides and high-ping transients, which are common false-positive sources.
        if (System.currentTimeMillis() - data.getLastGlideTime() < 2000L
                || data.getPingVariance() > 55.0
                || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        double horizontalSpeed = Math.sqrt(
                actualMotion.getX() * actualMotion.getX() +
                        actualMotion.getZ() * actualMotion.getZ()
        );

        double baseSpeed = getMovementSpeed(player);
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            baseSpeed *= (1.0 + 0.2 * (amp + 1));
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            baseSpeed *= (1.0 - 0.15 * (amp + 1));
        }
        baseSpeed = Math.max(0.0, baseSpeed);

        double maxInputSpeed = isSneaking && !isUsingItem && !isBlocking ? baseSpeed * 0.3 : baseSpeed * 0.2;

        float slipperiness = getSlipperiness(event.getTo());
        double drag = slipperiness * (double) 0.91f;

        double prevHSpeed = data.getLastHorizontalDistance();
        double inputAccel;
        if (data.getAirTicks() > 0) {
            // Airborne: fixed air acceleration and air drag
            inputAccel = 0.02;
            drag = 0.91f;
        } else {
            inputAccel = maxInputSpeed * (0.16277136 / (drag * drag * drag));
        }

        double predicted = prevHSpeed * drag + inputAccel;

        double pingSlack = Math.min(0.04, Math.max(0, data.getPing() - 80) * 0.0002);
        double propagatedSpeedSlack = 0.04;
        double tolerance = propagatedSpeedSlack + pingSlack;

        if (isNearComplexBlock(event.getTo()) || isNearComplexBlock(event.getFrom())) {
            tolerance += 0.04;
        }

        if (isUsingItem || isBlocking) {
            // Only allow extra slack for speed potion.
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                tolerance += 0.08 * (amp + 1);
            }
        }

        double prediction = predicted + tolerance;

        double hardCap = prediction;
        if (isUsingItem || isBlocking) {
            hardCap = Math.min(hardCap, (baseSpeed * 1.6) + (data.getAirTicks() > 0 ? 0.10 : 0.07)
                    + (player.hasPotionEffect(PotionEffectType.SPEED)
                    ? (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.35
                    : 0.0)
                    + (player.isSprinting() ? 0.08 : 0.0));
        } else if (isSneaking) {
            // Only allow extra slack for speed potion.
            double sneakingCap = (baseSpeed * 1.75) + 0.055;
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                sneakingCap += 0.20 * (amp + 1);
            }
            hardCap = Math.min(hardCap, sneakingCap);
        }

        if (horizontalSpeed > hardCap) {
            double excess = horizontalSpeed - hardCap;
            double excessThreshold = (isUsingItem || isBlocking) ? 0.14 : 0.08;
            boolean severeOverflow = excess > excessThreshold;
            long now = System.currentTimeMillis();
            long timeSinceSlotSwitch = now - data.getLastItemSwitch();
            boolean highSlotSwitchRate = isUsingItem && timeSinceSlotSwitch >= 0 && timeSinceSlotSwitch < 180L;

            if (!severeOverflow && !highSlotSwitchRate) {
                data.incrementBuffer(new String(decryptString("")), 0.35);
                data.decrementBuffer(new String(decryptString("")), 0.1);
                return;
            }

            data.incrementBuffer(new String(decryptString("")), highSlotSwitchRate ? 1.2 : 0.8);
            if (data.getBuffer(new String(decryptString(""))) > 2.4) {
                double buffIncrease = !((isUsingItem || isBlocking))
                        ? 0.9 + excess * 6.0
                        : 0.55 + excess * 3.8;
                if (highSlotSwitchRate) {
                    buffIncrease += 0.9;
                }
                data.incrementBuffer(new String(decryptString("")), buffIncrease);
            }

            if (data.getBuffer(new String(decryptString(""))) > 11.0) {
                this.plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), horizontalSpeed, hardCap, isUsingItem, isBlocking, isSneaking),
                        event);
                data.setBuffer(new String(decryptString("")), 5.0);
                data.setBuffer(new String(decryptString("")), 1.2);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
    }

    private void checkInventoryMove(Player player, PlayerData data, Vector actual, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }
        // Moving right after clicking in the player's own inventory (no container open)
        double ownInventoryContext = data.getBuffer(new String(decryptString("")));
        if (ownInventoryContext > 0.0 && !hasContainerOpen(player)) {
            double ownH = Math.hypot(actual.getX(), actual.getZ());
            long sinceClick = data.getLastInventoryClickTime() > 0L
                    ? System.currentTimeMillis() - data.getLastInventoryClickTime() : Long.MAX_VALUE;
            boolean suspiciousOwnMove = sinceClick >= 0L && sinceClick <= 1200L
                    && (ownH > 0.12 || actual.getY() > 0.18)
                    && !data.isVelocityExempt() && !data.isTeleportExempt()
                    && !data.isLagSpiking() && !PlayerModes.inVehicle(player) && !player.isGliding()
                    && !player.isSwimming()
                    && System.currentTimeMillis() - data.getLastGlideTime() >= 3000L
                    && System.currentTimeMillis() - data.getElytraLandingTime() >= 3000L
                    && System.currentTimeMillis() - data.getLastRealFireworkBoost() >= 4500L
                    && System.currentTimeMillis() - data.getLastFireworkBoost() >= 4500L;
            if (suspiciousOwnMove) {
                data.incrementBuffer(new String(decryptString("")), 2.0);
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) >= 3.0
                        || data.getBuffer(new String(decryptString(""))) >= 3.0) {
                    String s = new String(decryptString(""));
                    String s1 = new String(decryptString(""));
                    plugin.sendAlert(player, s, String.format(s1, ownH, actual.getY()), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.7);
            }
            data.decrementBuffer(new String(decryptString("")), 0.65);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }

        if (data.getBuffer(new String(decryptString(""))) > 0.0 || isMovementExemptAt(event.getFrom())
                || isMovementExemptAt(event.getTo())) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setInventoryOpen(false);
            return;
        }
        if (!hasContainerOpen(player)) {
            data.setInventoryOpen(false);
            data.decrementBuffer(new String(decryptString("")), 1.2);
            return;
        }
        if (!data.isInventoryOpen()) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }
        if (isSupportedByRecentPlace(player, data, event.getTo())
                || isSupportedByRecentPlace(player, data, event.getFrom())) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setInventoryOpen(false);
            return;
        }
        boolean exempt = data.isMobile() || data.isVelocityExempt() || data.isTeleportExempt()
                || data.isLagSpiking() || PlayerModes.inVehicle(player) || player.isGliding()
                || System.currentTimeMillis() - data.getLastGlideTime() < 3000L
                || System.currentTimeMillis() - data.getElytraLandingTime() < 3000L
                || System.currentTimeMillis() - data.getLastRealFireworkBoost() < 4500L
                || System.currentTimeMillis() - data.getLastFireworkBoost() < 4500L
                || Objects.equals(PlayerModes.gameMode(player), GameMode.SPECTATOR)
                || isLiquid(event.getTo()) || isNearLiquid(event.getTo()) || isClimbable(event.getTo());
        if (exempt) {
            data.decrementBuffer(new String(decryptString("")), 0.7);
            return;
        }

        long now = System.currentTimeMillis();
        boolean recentCombatMotion = now - data.getLastDamageTime() < 1800L
                || now - data.getLastVelocityTime() < 1600L
                || data.getTicksSinceVelocity() < 45 || player.getNoDamageTicks() > 0;
        if (recentCombatMotion) {
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        long openTime = now - data.getLastInventoryOpenTime();
        int openTicks = data.getTicksSinceInventoryOpen();
        if (openTime < 150L || openTicks < 3) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        double speed = Math.sqrt(actual.getX() * actual.getX() + actual.getZ() * actual.getZ());
        double vertical = Math.abs(actual.getY());
        double pingAllowance = Math.min(0.045, Math.max(0, data.getPing() - 80) * 0.00025);
        double limit = (data.getAirTicks() > 0 ? 0.135 : 0.115) + pingAllowance;
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            limit += 0.018 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        }
        long sinceClick = System.currentTimeMillis() - data.getLastInventoryClickTime();
        boolean recentClick = data.getLastInventoryClickTime() > 0L && sinceClick <= 800L;
        boolean sustainedOpen = openTicks > 8 || openTime > 450L;
        boolean horizontalMove = speed > limit && (recentClick || sustainedOpen || speed > 0.15);
        boolean jumpMove = actual.getY() > 0.18 && openTicks > 3 && (recentClick || openTicks > 8);
        boolean airGuiMove = data.getAirTicks() > 3 && speed > Math.max(limit, 0.135) && vertical < 0.35
                && (recentClick || openTicks > 8);
        if (!horizontalMove && !jumpMove && !airGuiMove) {
            data.decrementBuffer(new String(decryptString("")), 0.75);
            return;
        }
        double add = 0.55;
        if (recentClick) {
            add += 0.3;
        }
        if (speed > 0.16) {
            add += 0.4;
        }
        if (speed > 0.24 || jumpMove) {
            add += 0.65;
        }
        if (openTime > 900L) {
            add += 0.3;
        }
        data.incrementBuffer(new String(decryptString("")), add);
        if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
            String tag = jumpMove ? new String(decryptString(""))
                    : airGuiMove ? new String(decryptString(""))
                    : new String(decryptString(""));
            String s = new String(decryptString(""));
            String s1 = new String(decryptString(""));
            plugin.sendAlert(player, s, String.format(s1, tag, speed, actual.getY(), openTicks), event);
            data.setBuffer(new String(decryptString("")), 3.0);
        }
    }

    // True when a real container is open (not the player's own crafting or creative inventory)
    private boolean hasContainerOpen(Player player) {
        if (player == null || player.getOpenInventory() == null) {
            return false;
        }
        InventoryType type = player.getOpenInventory().getTopInventory().getType();
        return type != InventoryType.CRAFTING && type != InventoryType.CREATIVE;
    }

    public void handleScaffoldCheck(Player player, PlayerData data, Vector actual, Location to, PlayerMoveEvent event,
            boolean isMobile) {
        if (data.getPing() > 300 || player.hasPotionEffect(PotionEffectType.LEVITATION) || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 0.05);
            return;
        }
        // Best available previous position: event, last recorded frame, or reconstructed from motion
        Location fromSafe = null;
        if (event != null && event.getFrom() != null) {
            fromSafe = event.getFrom();
        } else if (data.lastMoveFrame() != null && data.lastMoveFrame().from != null) {
            fromSafe = data.lastMoveFrame().from;
        } else if (to != null && actual != null) {
            fromSafe = to.clone().subtract(actual.getX(), actual.getY(), actual.getZ());
        }
        if (isOnBoatSupport(player, to) || (fromSafe != null && isOnBoatSupport(player, fromSafe))) {
            data.setLastStandingOnBoatTick(data.getTickCount());
            data.resetScaffoldConsecutive();
            data.decrementBuffer(new String(decryptString("")), 1.5);
            return;
        }
        if (isNearComplexBlock(to) || isNearComplexBlock(player.getLocation())) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
        long now = System.currentTimeMillis();
        boolean recentCombatMotion = now - data.getLastDamageTime() < (data.hasOldCombatMechanics() ? 1600L : 1000L)
                || now - data.getLastVelocityTime() < (data.hasOldCombatMechanics() ? 1400L : 900L)
                || now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 700L
                || data.getTicksSinceVelocity() < 12;
        if (recentCombatMotion) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
        }
        long lastPlace = data.getLastBlockPlace();
        if (lastPlace == 0L || now - lastPlace > 1400L) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }
        long sincePlace = now - lastPlace;
        float currentPitch = player.getLocation().getPitch();
        float currentYaw = player.getLocation().getYaw();
        double horizontalSpeed = Math.sqrt(actual.getX() * actual.getX() + actual.getZ() * actual.getZ());
        int consecutive = data.getScaffoldConsecutive();
        boolean isSprinting = player.isSprinting();
        boolean escapeBridging = currentPitch > 58.0F && horizontalSpeed < 0.72
                && data.getPingVariance() < 90.0 && data.getAirTicks() < 18;
        boolean onSolidBelow = data.isClientOnGround()
                || isStandableGround(player.getLocation())
                || isColliding(player.getLocation().clone().add(0.0, -0.5, 0.0));
        Location probeLoc = player.getLocation();
        WorldCache worldCache = data.getWorldCache();
        boolean groundProbeVerdict = BlockSupport.hasSupportBelow(worldCache, probeLoc.getX(), probeLoc.getY(),
                probeLoc.getZ());
        CheckStats.recordFacadeShadow(new String(decryptString("")), onSolidBelow, groundProbeVerdict);
        // Config switch lets the ground probe replace the legacy ground check
        if (plugin.getConfig().getBoolean(new String(decryptString("")), false)) {
            onSolidBelow = groundProbeVerdict;
        }
        Location lastPlaced = data.getLastBlockLocation();
        boolean placedAtGroundLevel = false;
        if (lastPlaced != null) {
            Location belowLoc = lastPlaced.clone().subtract(0.0, 1.0, 0.0);
            boolean belowSolid = BlockAccess.getInstance().getBlock(belowLoc).isSolid();
            double playerFeetY = player.getLocation().getY();
            double placedBlockY = lastPlaced.getBlockY();
            boolean blockAtFeetLevel = placedBlockY <= Math.floor(playerFeetY)
                    && placedBlockY >= Math.floor(playerFeetY) - 1.0;
            if (belowSolid && blockAtFeetLevel && consecutive < 5 && horizontalSpeed < 0.35) {
                placedAtGroundLevel = true;
            }
        }
        boolean lookingDown = currentPitch > 48.0F;
        boolean looksBridging = lookingDown && player.isSneaking() && horizontalSpeed < 0.32 && consecutive < 4;
        boolean scaffoldWalkLikely = consecutive >= 2 && sincePlace < 500L && horizontalSpeed > 0.1
                && lastPlaced != null;

        if (onSolidBelow && consecutive < 3 && !lookingDown && horizontalSpeed < 0.28 && !scaffoldWalkLikely) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.setSneakingLastTick(player.isSneaking());
            return;
        }
        if (data.getAirTicks() < 3 && consecutive < 2 && !scaffoldWalkLikely) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.setSneakingLastTick(player.isSneaking());
            return;
        }
        if (placedAtGroundLevel && consecutive < 3 && horizontalSpeed < 0.12 && !scaffoldWalkLikely) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.setSneakingLastTick(player.isSneaking());
            return;
        }
        if (escapeBridging && consecutive < 4 && horizontalSpeed < 0.28 && player.isSneaking()) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.setSneakingLastTick(player.isSneaking());
            return;
        }
        double automationSuspicion = AutomationCorrelator.automationSuspicion(data, now);
        if (automationSuspicion > 1.0) {
            data.incrementBuffer(new String(decryptString("")), (automationSuspicion - 1.0) * 2.0);
        }
        checkBridgeMovement(player, data, actual, currentPitch, currentYaw, horizontalSpeed, sincePlace,
                consecutive, looksBridging, onSolidBelow, isMobile, isSprinting,
                data.getPitchHistory(), data.getYawHistory(), event);
        checkPlacementTiming(player, data, actual, horizontalSpeed, consecutive, onSolidBelow, looksBridging, event);
        checkScaffoldMovement(player, data, actual, currentPitch, horizontalSpeed, consecutive,
                onSolidBelow, isMobile, data.getYawDeltas(), event);
        checkBufferCombo(player, data, consecutive, horizontalSpeed, sincePlace, event);
        checkBridgeEdge(player, data, actual, currentPitch, horizontalSpeed, sincePlace,
                consecutive, lastPlaced, isSprinting, event);
        data.setSneakingLastTick(player.isSneaking());
        data.decrementBuffer(new String(decryptString("")), 0.1);
        data.decrementBuffer(new String(decryptString("")), 0.08);
        data.decrementBuffer(new String(decryptString("")), 0.08);
        data.decrementBuffer(new String(decryptString("")), 0.08);
    }

    private void checkPlacementTiming(Player player, PlayerData data, Vector actual, double horizontalSpeed, int consecutive,
                                      boolean onSolidBelow, boolean looksBridging, PlayerMoveEvent event) {
        long now = System.currentTimeMillis();
        long lastInteract = Math.max(data.getLastUseEntityTime(), data.getLastAttackTime());
        if (now - lastInteract < 1400L) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        if (consecutive > 4 && horizontalSpeed > 0.10 && !onSolidBelow) {
            double diffH = Math.abs(horizontalSpeed - data.getLastHorizontalDistance());
            if (diffH < 0.012 && horizontalSpeed > 0.20 && !looksBridging) {
                data.incrementBuffer(new String(decryptString("")), 0.5);
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            new String(decryptString("")), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }
        }

        java.util.List<java.lang.Long> intervals = data.getPlaceIntervals();
        if (intervals.size() >= 7) {
            long sum = 0L;
            long first = intervals.get(0);
            int identicalCount = 0;

            for (java.lang.Long l : intervals) {
                long iv = l;
                sum += iv;
                if (Math.abs(iv - first) <= 2L) identicalCount++;
            }

            double avg = sum / (double) intervals.size();
            if (avg < 90.0 && consecutive > 5 && !onSolidBelow) {
                data.incrementBuffer(new String(decryptString("")), 1.2);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), avg), event);
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            }

            // Nearly all place intervals match the first one.
            if (identicalCount >= (intervals.size() - 1) && avg < 180.0 && consecutive > 8 && !onSolidBelow) {
                data.incrementBuffer(new String(decryptString("")), 1.2);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), avg, identicalCount), event);
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            }

            long max = 0L;
            long min = Long.MAX_VALUE;
            for (java.lang.Long l : intervals) {
                long iv = l;
                if (iv > max) max = iv;
                if (iv < min) min = iv;
            }
            if (min == Long.MAX_VALUE) min = 0L;
            double intervalRange = max - min;

            // Very tight spread between the shortest and longest place interval.
            if (intervalRange < 5.0 && avg < 160.0 && intervals.size() >= 8 && consecutive > 9 && !onSolidBelow) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), intervalRange, avg), event);
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            }
        }

        java.util.List<java.lang.Double> speeds = data.getBuildSpeeds();
        if (speeds.size() >= 5) {
            double first = speeds.get(0);
            double minS = first;
            double maxS = first;
            double sumS = 0.0;
            int repeated = 0;
            int samples = Math.min(8, speeds.size());

            for (int i = 0; i < samples; i++) {
                double s = speeds.get(i);
                minS = Math.min(minS, s);
                maxS = Math.max(maxS, s);
                sumS += s;
                if (Math.abs(s - first) < 0.002) repeated++;
            }

            double avgS = sumS / samples;
            boolean nearTooFast = first > 0.12 && avgS > 0.12;
            boolean nearlyConstantSpeed = (maxS - minS) < 0.004;
            boolean movingFast = horizontalSpeed > 0.16;
            boolean lockedHighSpeed = nearTooFast && nearlyConstantSpeed && movingFast && consecutive > 9;

            // Same build speed sample after sample while moving fast.
            if (repeated >= (samples - 1) && lockedHighSpeed) {
                data.incrementBuffer(new String(decryptString("")), 0.85);
                if (data.getBuffer(new String(decryptString(""))) >= 10.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), first), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }
        }
    }

    private void checkScaffoldMovement(Player player, PlayerData data, Vector actual, float currentPitch, double horizontalSpeed,
                                       int consecutive, boolean onSolidBelow, boolean isMobile, List<Float> yawDeltas,
                                       PlayerMoveEvent event) {
        if (actual.getY() > 0.35 && Math.abs(actual.getY() - data.getLastMotion().getY()) < 0.015) {
            if (consecutive > 3 && horizontalSpeed < 0.22) {
                data.incrementBuffer(new String(decryptString("")), 2.5);
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), actual.getY()), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }
        }

        if (yawDeltas.size() >= 10 && consecutive > 4) {
            double yawMean = 0.0;
            for (float d : yawDeltas) yawMean += d;
            yawMean /= yawDeltas.size();
            double yawVar = 0.0;
            for (float d : yawDeltas) {
                double diff = d - yawMean;
                yawVar += diff * diff;
            }
            yawVar = Math.sqrt(yawVar / yawDeltas.size());
            if (yawVar < 0.25 && yawMean > 0.80) {
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) >= 5.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), yawVar, yawMean), event);
                    data.setBuffer(new String(decryptString("")), 6.0);
                }
            }
        }

        if (horizontalSpeed > 0.10) {
            double attribute = getMovementSpeed(player);
            float slipperiness = getSlipperiness(event.getFrom());
            double friction = slipperiness * 0.9100000262260437;
            double moveSpeed = attribute * (player.isSneaking() ? 0.3 : 1.0);
            if (player.isSprinting()) moveSpeed *= 1.3;
            double accel = moveSpeed * (0.16277136 / (friction * friction * friction));
            double predictedLimit = (data.getLastHorizontalDistance() * friction) + accel + 0.04;
            if (horizontalSpeed > predictedLimit && consecutive > 3) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) >= 5.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), horizontalSpeed, predictedLimit), event);
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            }
        }

        if (data.getAirTicks() > 20 && consecutive > 4) {
            if (horizontalSpeed > 0.12 && currentPitch > 68.0f && !isMobile) {
                data.incrementBuffer(new String(decryptString("")), 2.0);
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), data.getAirTicks(), currentPitch), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }
        }

        if (!isMobile && consecutive > 6 && horizontalSpeed > 0.15) {
            // Count sneak state changes between ticks while moving fast.
            if (data.wasSneakingLastTick() != player.isSneaking()) {
                data.incrementScaffoldSneakToggle();
                if (data.getScaffoldSneakToggle() > 6) {
                    data.incrementBuffer(new String(decryptString("")), 2.5);
                    if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), data.getScaffoldSneakToggle(), horizontalSpeed), event);
                        data.setBuffer(new String(decryptString("")), 4.0);
                        data.resetScaffoldSneakToggle();
                    }
                }
            }
        }

    }

    private boolean wasRiptideLaunchRecent(PlayerData data) {
        int launchTick = data.getLastRiptideLaunchTick();
        int nowTick = data.getTickCount();
        int age = nowTick - launchTick;
        return age >= 0 && age <= 400 && data.getAirTicks() >= age;
    }

    public void handleGlideJumpPatternCheck(Player player, PlayerData data, Vector mathMotion, Location to, Location from, PlayerMoveEvent event) {
        if (data.getTickCount() - data.getLastSlimeBounceTick() < 60) return;
        if (to == null || from == null) return;

        if (data.isMovementExempt()) return;

        boolean inRiptideNow = player.isRiptiding() || System.currentTimeMillis() - data.getLastRiptideTime() < 3000;
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isMobile() || player.isGliding() || PlayerModes.inVehicle(player) || inRiptideNow || player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.isSwimming() || isLiquid(to) || isLiquid(from) || isNearLiquid(to) || isNearLiquid(from) || isClimbable(to) || isClimbable(from) || isInCobweb(to) || isInCobweb(from)) return;

        if (System.currentTimeMillis() - data.getLastVelocityTime() < 2500) return;
        if (System.currentTimeMillis() - data.getLastDamageTime() < 1500) return;
        if (System.currentTimeMillis() - data.getLastFireworkBoost() < 5000) return;
        if (System.currentTimeMillis() - data.getLastGlideTime() < 3000) return;
        if (data.getTickCount() - data.getLastWindChargeTick() < 30) return;
        if (isExemptMovement(player, from, to)) return;

        FlightState st = playerStates.get(player.getUniqueId());
        if (st == null) return;

        int airTicks = data.getAirTicks();
        double currentDy = mathMotion.getY();
        double previousDy = st.lastDeltaY;
        int currentTick = data.getTickCount();
        int ticksSinceBigJump = currentTick - st.lastBigJumpTick;
        double absCurrentDy = Math.abs(currentDy);
        double absPreviousDy = Math.abs(previousDy);

        boolean isHovering = absCurrentDy <= 0.04 && absPreviousDy <= 0.04;
        final double delta = currentDy - previousDy;
        double absDelta = Math.abs(delta);
        if (isHovering && airTicks > 4) {
            st.consecutiveZeroDeltaYTicks++;
        } else {
            st.consecutiveZeroDeltaYTicks = 0;
        }

        // Slow, steady descent between -0.2 and -0.03 blocks per tick
        boolean isGlideBand = currentDy <= -0.03 && currentDy >= -0.2;

        if (isGlideBand && airTicks > 6) {
            if (absDelta <= 0.012) {
                st.stableDeltaYRunLength++;
            } else {
                st.stableDeltaYRunLength = 0;
            }
        } else {
            st.stableDeltaYRunLength = 0;
        }

        if (st.stableDeltaYRunLength >= 8) {
            st.consecutiveSyntheticGlideTicks++;
        } else {
            st.consecutiveSyntheticGlideTicks = Math.max(0, st.consecutiveSyntheticGlideTicks - 1);
        }

        if (currentDy > 0.4 && airTicks > 0 && airTicks < 40 && data.getPrevYMotion() >= -0.05) {
            st.sustainedAscentTicks++;
        } else if (currentDy <= 0.0 || isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0D, -0.12D, 0D))) {
            st.sustainedAscentTicks = 0;
        } else {
            st.sustainedAscentTicks = Math.max(0, st.sustainedAscentTicks - 1);
        }

        if (ticksSinceBigJump <= 160 && airTicks > 6 && (isHovering || isGlideBand)) {
            st.postJumpHoverTicks++;
        } else if (isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0D, -0.12D, 0D))) {
            st.postJumpHoverTicks = 0;
        } else {
            st.postJumpHoverTicks = Math.max(0, st.postJumpHoverTicks - 1);
        }

        if (ticksSinceBigJump <= 160 && st.consecutiveZeroDeltaYTicks >= 3) {
            data.incrementBuffer(new String(decryptString("")), 1.5D);
            data.setBuffer(new String(decryptString("")), 0D);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5D) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), st.lastBigJumpY, st.consecutiveZeroDeltaYTicks, ticksSinceBigJump), event);
                data.setBuffer(new String(decryptString("")), 1.2D);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25D);
        }

        if (ticksSinceBigJump <= 160 && st.consecutiveSyntheticGlideTicks >= 8) {
            data.incrementBuffer(new String(decryptString("")), 1.0D);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5D) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), st.lastBigJumpY, st.consecutiveSyntheticGlideTicks, st.stableDeltaYRunLength, currentDy), event);
                data.setBuffer(new String(decryptString("")), 1.2D);
            }
        }

        if (ticksSinceBigJump <= 160 && st.postJumpHoverTicks >= 35 && st.consecutiveZeroDeltaYTicks >= 1 && data.getAirTicks() > 35) {
            data.incrementBuffer(new String(decryptString("")), 0.8D);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5D) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), st.lastBigJumpY, st.postJumpHoverTicks, data.getAirTicks(), currentDy), event);
                data.setBuffer(new String(decryptString("")), 1.2D);
            }
        }

        if (st.sustainedAscentTicks >= 6 && airTicks <= 30 && !wasRiptideLaunchRecent(data)) {
            data.incrementBuffer(new String(decryptString("")), 1.2D);
            data.setBuffer(new String(decryptString("")), 0D);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5D) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), st.sustainedAscentTicks, airTicks, currentDy, data.getPrevYMotion()), event);
                data.setBuffer(new String(decryptString("")), 1.2D);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.15D);
        }

        st.lastDeltaY = currentDy;
    }

    private double getHighestSolidY(Location from, Location to) {
        if (to == null) return from != null ? from.getY() : 0.0D;
        if (to.getWorld() == null) return from != null ? from.getY() : 0.0D;

        double highestY = from != null ? from.getY() : to.getY();

        double minY = Math.min(from != null ? from.getY() : to.getY(), to.getY());

        for (double x = -0.7; x <= 0.7; x += 0.35) {
            for (double z = -0.7; z <= 0.7; z += 0.35) {
                for (double y = -1.0; y <= 2.2; y += 0.5) {
                    Location checkLoc = to.clone().add(x, y, z);
                    Material type = BlockAccess.getInstance().getBlock(checkLoc);

                    if (type.isSolid() && !type.equals(Material.BARRIER) && !type.name().equals(new String(decryptString("")))) {
                        if (Bukkit.isPrimaryThread()) {
                            var block = checkLoc.getBlock();
                            BoundingBox box = block.getBoundingBox();
                            if (box.getHeight() >= 0.01 && box.getMaxY() >= minY - 0.15) {
                                highestY = Math.max(highestY, box.getMaxY());
                            }
                        } else {
                            // Block shapes are only read on the main thread; assume a full block otherwise
                            highestY = Math.max(highestY, Math.floor(checkLoc.getY()) + 1.0);
                        }
                    }
                }
            }
        }
        return highestY;
    }

    @EventHandler
    public void onHighJumpQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        playerStates.remove(player.getUniqueId());
    }

    // --- Velocity / Knockback ---
    private void checkVelocity(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
       // When a fresh position-packet-based motion is available, use it instead of the event motion.
       if (data.getLastPositionPacketTime() > 0) {
          long age = System.currentTimeMillis() - data.getLastPositionPacketTime();
          if (age <= 150L) {
             Vector packetMotion = data.getLastPacketMotion();
             if (Double.isFinite(packetMotion.getX()) && Double.isFinite(packetMotion.getY()) && Double.isFinite(packetMotion.getZ()) && packetMotion.lengthSquared() < 100.0) {
                actualMotion = packetMotion;
             }
          }
       }

       ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter() != null
             ? plugin.getProtocolVersionAdapter().getProfile(player, data) : null;

       if (player.isBlocking() || data.isBlockingPacketLevel()) {
          data.decrementBuffer(new String(decryptString("")), 0.05);
          return;
       }
       ExemptionEvaluator.ExemptionResult exemption = exemptionEvaluator.evaluate(player, data, event.getFrom(), event.getTo());
       if (exemption.exempt() || data.getTicksSinceVelocity() > 10) {
          data.decrementBuffer(new String(decryptString("")), 0.05);
          return;
       }
       boolean recentVelocityImpact = data.hasRecentExplosionVelocity()
             || (System.currentTimeMillis() - data.getLastExplosionTime() < 5000L
             || data.getTickCount() - data.getLastWindChargeTick() < 25);
       if (recentVelocityImpact) {
          data.decrementBuffer(new String(decryptString("")), 0.15);
          return;
       }
       int ticksSinceVel = data.getTicksSinceServerVelocity();
       if (ticksSinceVel < 1 || ticksSinceVel > 6) {
          data.decrementBuffer(new String(decryptString("")), 0.08);
          data.decayVelocityViolations();
          return;
       }

       float slipperiness = getSlipperiness(event.getFrom());
       double frictionFactor = slipperiness * (double) 0.91f;
       VelocityTransaction acked = findAckedVelocity(data);
       Vector expectedBase = acked != null ? acked.current : data.getLastServerVelocity();
       if (expectedBase == null) {
          return;
       }
       if (acked == null && ticksSinceVel <= 2) {
          data.decrementBuffer(new String(decryptString("")), 0.08);
          return;
       }
       int impulses = countActiveImpulses(data);
       boolean stackedKnockback = impulses >= 2;
       boolean horizontalCollision = data.hasPacketHorizontalCollision() || isNearComplexBlock(event.getTo());
       boolean verticalCollision = isColliding(event.getTo().clone().add(0, 1.9, 0));
       VelocityPredictor2.Prediction predicted = VelocityPredictor2.predict(
             acked,
             expectedBase,
             ticksSinceVel,
             frictionFactor,
             horizontalCollision,
             verticalCollision
       );
       if (predicted == null) {
          return;
       }
       double expectedH = predicted.horizontal();
       double expectedY = predicted.vertical();

       double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + (actualMotion.getZ() * actualMotion.getZ()));
       double actualY = actualMotion.getY();
       int ping = data.getPing();
       double baseThreshold = 0.3;
       // Bedrock clients get a lower accepted ratio
       if (profile != null && profile.bedrock) {
          baseThreshold = 0.12;
       }
       double pingTol = pingTolerance(ping);
       baseThreshold += pingTol;
       if (isNearComplexBlock(event.getTo())) {
          baseThreshold *= 0.8;
       }
       if (stackedKnockback) {
          baseThreshold += 0.25 + Math.min(0.25, (impulses - 2) * 0.1);
       }

       double hRatio = expectedH > 0.05 ? actualH / expectedH : 1.0;
       if (Double.isNaN(hRatio) || Double.isInfinite(hRatio)) {
          hRatio = 1.0;
       }
       long now = System.currentTimeMillis();
       long combatVelocityAge = now - data.getLastDamageTime();
       boolean recentCombatMotion = combatVelocityAge < 2000L
             || (now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 1200L);
       boolean recentBlockMotion = now - data.getLastBlockInteractionTime() < 1500L;
       boolean groundFrictionPattern = player.isOnGround()
             && expectedY > 0.12
             && actualY >= expectedY * 0.35
             && hRatio < 0.45;
       if (recentBlockMotion || groundFrictionPattern) {
          data.decrementBuffer(new String(decryptString("")), 0.4);
       }
       data.recordVelocityResult(hRatio, ticksSinceVel);

       double ewma = data.getVelocityEWMA();
       double avgRatio = data.getVelocityAverage();
       double variance = data.getVelocityVariance();

       Location verticalCheckLoc = event.getTo().clone().add(0, 2.0, 0);
       boolean hasBlockAbove = isColliding(verticalCheckLoc);
       boolean blockAbove = hasBlockAbove || isColliding(event.getFrom().clone().add(0, 2.0, 0));

       boolean horizontalViolation = false;
       boolean verticalViolation = false;

       if (groundFrictionPattern || (recentCombatMotion && hRatio >= 0.18)) {
          data.decrementBuffer(new String(decryptString("")), 0.6);
       } else if (!stackedKnockback && hRatio < 0.12 && expectedH > 0.12 && ticksSinceVel <= 3 && ping < 150) {
          data.incrementBuffer(new String(decryptString("")), 2.5);
          horizontalViolation = true;
       } else if (expectedH > 0.2 && actualH < expectedH * baseThreshold) {
          double violationRatio = expectedH * baseThreshold - actualH;
          data.incrementBuffer(new String(decryptString("")), 1.0 + violationRatio * 1.5);
          horizontalViolation = true;
       } else {
          data.decrementBuffer(new String(decryptString("")), 0.5);
       }

       if (hRatio >= 0.55) {
          data.decrementBuffer(new String(decryptString("")), 0.8);
       }
       if (!stackedKnockback
             && expectedY > 0.30
             && ticksSinceVel <= 5
             && actualY < expectedY * 0.22
             && !blockAbove
             && ping < 180
             && data.getPingVariance() < 50.0) {
          data.incrementBuffer(new String(decryptString("")), 1.1 + Math.min(1.4, (expectedY * 0.22 - actualY) * 3.0));
          verticalViolation = true;
       }

       boolean directionViolation = false;
       if (!stackedKnockback && expectedH > 0.18 && actualH > 0.045 && ticksSinceVel <= 4 && ping < 180) {
          Vector expectedDir = expectedBase.clone().setY(0);
          Vector actualDir = actualMotion.clone().setY(0);
          if (expectedDir.lengthSquared() > 1.0E-5 && actualDir.lengthSquared() > 1.0E-5) {
             double dot = expectedDir.normalize().dot(actualDir.normalize());
             if (dot < -0.15 && !isNearComplexBlock(event.getTo())) {
                data.incrementBuffer(new String(decryptString("")), 1.2 + Math.min(1.0, Math.abs(dot) * 0.7));
                directionViolation = true;
             }
          }
       }
       if (horizontalViolation || verticalViolation || directionViolation) {
          data.recordVelocityViolation();
       }

       boolean lowVariance = variance < 0.008 && data.getVelocitySampleCount() >= 5;
       boolean consistentReduction = avgRatio < 0.85 && avgRatio > 0.2 && lowVariance;
       if (consistentReduction && data.getVelocitySampleCount() >= 5) {
          if (!data.isMobile()) {
             data.incrementBuffer(new String(decryptString("")), 0.8);
          }
       }

       // EWMA flag: low EWMA + low ratio
       if (hRatio < 0.45 && ewma < 0.55 + pingTolerance(ping) && data.getVelocityConsecutiveViolations() >= 3) {
          double ewmaPenalty = Math.max(0.0, 0.55 + pingTolerance(ping) - ewma);
          data.incrementBuffer(new String(decryptString("")), 0.6 + ewmaPenalty * 0.8);
       }

       // Anti-reverse velocity
       Location attacker = data.getLastAttackerLocation();
       if (attacker != null && System.currentTimeMillis() - data.getLastAttackTime() < 600) {
          Vector awayFromAttacker = player.getLocation().toVector().subtract(attacker.toVector()).setY(0);
          if (awayFromAttacker.lengthSquared() > 0.01) {
             awayFromAttacker.normalize();
             Vector motionXZ = actualMotion.clone().setY(0);
             if (motionXZ.lengthSquared() > 0.01) {
                motionXZ.normalize();
                double dot = awayFromAttacker.dot(motionXZ);
                // Reverse velocity: moving almost straight towards the attacker
                if (dot < -0.85 && actualH > 0.08) { 
                   if (!data.isMobile()) {
                       data.incrementBuffer(new String(decryptString("")), 2.0);
                   }
                }
             }
          }
       }

       if (data.getBuffer(new String(decryptString(""))) > 18.0) {
          plugin.sendAlert(player, new String(decryptString("")),
                String.format(new String(decryptString("")), actualH, expectedH, hRatio * 100.0, actualY, expectedY, ewma), event);
          data.setBuffer(new String(decryptString("")), 8.0);
          data.recordCheckFlag(new String(decryptString("")));
       }

       // Advance the tracked velocity entries
       if (acked != null) {
          data.tickVelocityEntries(frictionFactor, 0.98F);
       }
    }

    private VelocityTransaction findAckedVelocity(PlayerData data) {
        VelocityTransaction newest = null;
        for (VelocityTransaction tx : data.getVelocityQueue()) {
            if (tx.isAcked() && !tx.explosion && tx.ackTicks >= 0 && tx.ackTicks <= 6) {
                if (newest == null || tx.timestamp > newest.timestamp) {
                    newest = tx;
                }
            }
        }
        return newest;
    }

    private int countActiveImpulses(PlayerData data) {
        int count = 0;
        for (VelocityTransaction tx : data.getVelocityQueue()) {
            if (tx.isAcked() && !tx.explosion && tx.ackTicks >= 0 && tx.ackTicks <= 6
                    && !(tx.current.lengthSquared() < 1.0E-4)) {
                count++;
            }
        }
        return count;
    }

    private double pingTolerance(int ping) {
       if (ping <= 50) return 0.05;
       if (ping <= 100) return 0.10;
       if (ping <= 150) return 0.18;
       if (ping <= 200) return 0.25;
       if (ping <= 300) return 0.35;
       return 0.42;
    }
}
