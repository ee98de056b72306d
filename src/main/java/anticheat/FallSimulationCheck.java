package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Simulation-tier fall check (the ground helper of {@link NoFallCheck}).
 *
 * <p>Adds up the client's downward moves since the last block-verified ground contact. When the
 * player lands after a fall that must hurt, the server's own fall distance must have kept up with
 * the simulated one and a fall damage event must follow; a client whose ground claims kept the
 * server's fall distance low and that took no fall damage is flagged. Fall damage events are
 * collected for all players by one shared listener ({@link #registerSharedListener()}).
 */
public final class FallSimulationCheck extends Check {

    private static final String NAME = "NoFallSim";
    private static final String CATEGORY = "movement";
    private static final String BUFFER = "nofallsim";

    private static final double SAFE_FALL_DISTANCE = 3.0;
    /** Simulated falls shorter than this are not judged. */
    private static final double MIN_JUDGED_FALL = 4.0;
    /** How far the server's fall distance may lag behind the simulated one. */
    private static final double SERVER_LAG_TOLERANCE = 1.5;
    private static final long DAMAGE_WINDOW_MS = 1500L;
    private static final double ALERT_BUFFER = 2.0;

    private static final AtomicBoolean LISTENER_REGISTERED = new AtomicBoolean();
    /** Last fall damage event per player (epoch millis). */
    private static final Map<UUID, Long> LAST_FALL_DAMAGE = new ConcurrentHashMap<>();

    private double simulatedFall;
    private double maxServerFall;
    private long fallStart;
    private int lastTickIndex = Integer.MIN_VALUE;

    /** A landing that is waiting for its fall damage event. */
    private long pendingSince;
    private long pendingFallStart;
    private double pendingFall;
    private double pendingServerFall;
    private double pendingDamage;

    public FallSimulationCheck(PlayerData data) {
        super(data);
    }

    /** Registers the shared fall damage listener once; later calls do nothing. */
    public static void registerSharedListener() {
        if (LISTENER_REGISTERED.get()) return;
        Main main = Main.getInstance();
        if (main == null) return;
        if (!LISTENER_REGISTERED.compareAndSet(false, true)) return;
        try {
            Bukkit.getPluginManager().registerEvents(new FallDamageListener(), main);
        } catch (Throwable t) {
            LISTENER_REGISTERED.set(false);
        }
    }

    static final class FallDamageListener implements Listener {
        @EventHandler(priority = EventPriority.MONITOR)
        public void onDamage(EntityDamageEvent event) {
            if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
            if (!(event.getEntity() instanceof Player player)) return;
            LAST_FALL_DAMAGE.put(player.getUniqueId(), System.currentTimeMillis());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            if (event.getPlayer() != null) LAST_FALL_DAMAGE.remove(event.getPlayer().getUniqueId());
        }
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String category() {
        return CATEGORY;
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        if (ctx == null || data == null) return;
        Main plugin = plugin();
        Player player = player();
        if (plugin == null || player == null || player.getWorld() == null) return;
        if (!plugin.isCheckEnabled(CATEGORY, NAME)) {
            resetFall();
            pendingSince = 0L;
            return;
        }
        if (ctx.input() == null || ctx.tickIndex() == lastTickIndex) return; // empty or repeated tick
        lastTickIndex = ctx.tickIndex();
        long now = System.currentTimeMillis();

        evaluatePending(plugin, player, now);

        if (resetsFall(player, ctx)) {
            resetFall();
            return;
        }

        PlayerState after = ctx.afterRef();
        World world = player.getWorld();
        Location to = new Location(world, ctx.input().x(), ctx.input().y(), ctx.input().z());
        double dy = ctx.clientDy();
        if (dy < 0.0) {
            if (simulatedFall <= 0.0) fallStart = now;
            simulatedFall -= dy;
        }
        maxServerFall = Math.max(maxServerFall, player.getFallDistance());

        boolean landed = after != null && after.onGround;
        if (!landed) return;

        if (simulatedFall >= MIN_JUDGED_FALL) {
            double damage = expectedDamage(player, to, simulatedFall);
            if (damage >= 1.0) {
                pendingSince = now;
                pendingFallStart = fallStart;
                pendingFall = simulatedFall;
                pendingServerFall = maxServerFall;
                pendingDamage = damage;
            }
        }
        resetFall();
    }

    private void evaluatePending(Main plugin, Player player, long now) {
        if (pendingSince <= 0L) return;
        Long damagedAt = LAST_FALL_DAMAGE.get(player.getUniqueId());
        if (damagedAt != null && damagedAt >= pendingFallStart - 250L) {
            pendingSince = 0L;
            data.decrementBuffer(BUFFER, 0.5);
            return;
        }
        long window = DAMAGE_WINDOW_MS + Math.min(1000L, Math.max(0, data.getPing()) * 2L);
        if (now - pendingSince < window) return;
        pendingSince = 0L;

        // The server still knew about the fall: the damage was dropped elsewhere (game rule, plugin).
        if (pendingServerFall >= pendingFall - SERVER_LAG_TOLERANCE || pendingServerFall > SAFE_FALL_DISTANCE + 0.5) {
            data.decrementBuffer(BUFFER, 0.25);
            return;
        }
        data.incrementBuffer(BUFFER, 1.0 + Math.min(2.0, pendingDamage / 4.0));
        if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
            plugin.sendAlert(player, NAME,
                    String.format("fall=%.2f server=%.2f damage=%.1f", pendingFall, pendingServerFall, pendingDamage), null);
            data.setBuffer(BUFFER, 0.5);
        }
    }

    /** States in which vanilla clears or never builds fall distance. */
    private boolean resetsFall(Player player, TrafficContext ctx) {
        if (PlayerModes.isCreativeOrSpectator(player) || PlayerModes.inVehicle(player) || player.isFlying()
                || player.getAllowFlight() || player.isGliding() || player.isRiptiding() || player.isSwimming()
                || player.isClimbing() || player.isInWater() || player.isInvulnerable()) {
            return true;
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return true;
        }
        if (data.isTeleportExempt() || data.getTimeSinceTeleport() < 1000L || data.isLagSpiking()
                || data.isWindChargeExempt() || ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            return true;
        }
        Location at = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        return BlockShapes.isCobwebAt(at) || at.getBlock().isLiquid();
    }

    private void resetFall() {
        simulatedFall = 0.0;
        maxServerFall = 0.0;
        fallStart = 0L;
    }

    /** Fall damage vanilla would deal for this fall onto the block under {@code to}. */
    private static double expectedDamage(Player player, Location to, double fall) {
        double safe = SAFE_FALL_DISTANCE;
        PotionEffect jump = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jump != null) safe += jump.getAmplifier() + 1;
        double damage = Math.ceil(fall - safe);
        if (damage <= 0.0) return 0.0;
        if (player.getNoDamageTicks() > 10) return 0.0;
        World world = to.getWorld();
        for (double oy : new double[] {0.0, -0.2, -0.6}) {
            Material m = world.getBlockAt(to.getBlockX(), (int) Math.floor(to.getY() + oy), to.getBlockZ()).getType();
            if (m == null || m.isAir()) continue;
            String n = m.name();
            if (m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN || m == Material.COBWEB
                    || m == Material.POWDER_SNOW || m == Material.SWEET_BERRY_BUSH || m == Material.LADDER
                    || m == Material.VINE || m == Material.SCAFFOLDING || m == Material.KELP || m == Material.SEAGRASS
                    || (m == Material.SLIME_BLOCK && !player.isSneaking())) {
                return 0.0;
            }
            if (m == Material.HAY_BLOCK || m == Material.HONEY_BLOCK) return Math.floor(damage * 0.2);
            if (n.endsWith("_BED")) return Math.floor(damage * 0.5);
            break;
        }
        return damage;
    }
}
