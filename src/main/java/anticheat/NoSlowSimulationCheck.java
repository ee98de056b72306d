/*
 * Runs once per dispatched prediction tick and bounds a player's horizontal speed while a slowing
 * item is in use. Tick tracking and the previous horizontal move persist across calls, so each
 * judged tick carries the prior move forward with block-dependent friction and adds a fifth of the
 * ground or air acceleration. Exempt states drain a per-player buffer, while a move above the
 * bound that the simulation's horizontal offset also rejects fills it. At 5.0 an alert is sent,
 * the buffer falls to 2.0 and, if rollback is on, the player returns to the tick's start position.
 */
package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Simulation-tier NoSlow check (run first by {@link NoSlowLegacyCheck}).
 *
 * <p>While an item is in use (eating, drinking, drawing a bow, blocking) the movement input is
 * scaled by 0.2 and sprinting stops. Each tick the horizontal move may then be at most the
 * previous move carried over by the ground (or air) friction plus a fifth of the walking
 * acceleration. The check flags moves above that bound that the prediction did not explain.
 */
public final class NoSlowSimulationCheck extends Check {

    private static final String NAME = "NoSlowSim";
    private static final String CATEGORY = "movement";
    private static final String BUFFER = "noslowsim";

    private static final double ITEM_USE_FACTOR = 0.2;
    private static final double TOLERANCE = 0.03;
    private static final double ALERT_BUFFER = 5.0;
    /** Item-use ticks before the slowdown is judged (packet order and latency). */
    private static final int SETTLE_TICKS = 4;

    private double lastDx;
    private double lastDz;
    /**
     * Integer.MIN_VALUE leaves the first tick non-consecutive, so the zeroed lastDx and lastDz are
     * never used as a real previous move.
     */
    private int lastTickIndex = Integer.MIN_VALUE;
    private int useTicks;

    public NoSlowSimulationCheck(PlayerData data) {
        super(data);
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
        // Returning here also leaves lastTickIndex untouched, so the first tick after the check is
        // enabled again is not consecutive and is not judged.
        if (!plugin.isCheckEnabled(CATEGORY, NAME)) return;
        if (ctx.input() == null || ctx.tickIndex() == lastTickIndex) return;
        boolean consecutive = ctx.tickIndex() == lastTickIndex + 1;
        lastTickIndex = ctx.tickIndex();
        double dx = ctx.clientDx();
        double dz = ctx.clientDz();
        // prevH comes from the stored move before it is overwritten, and the store happens even
        // when no item is in use, so the friction carry-over always starts from the client's real
        // last move.
        double prevH = Math.hypot(lastDx, lastDz);
        lastDx = dx;
        lastDz = dz;

        if (!usingSlowingItem(player)) {
            useTicks = 0;
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }
        useTicks++;
        // useTicks still counts on a non-consecutive tick; with SETTLE_TICKS of 4, the fifth tick
        // of use is the first that can be judged.
        if (!consecutive || useTicks <= SETTLE_TICKS) return;

        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }
        if (PlayerModes.isCreativeOrSpectator(player) || PlayerModes.inVehicle(player) || player.isFlying()
                || player.isGliding() || player.isRiptiding() || player.isSwimming() || player.isInWater()) {
            data.decrementBuffer(BUFFER, 0.5);
            return;
        }
        if (data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()
                || data.getTicksSinceVelocity() < 10 || data.getTimeSinceTeleport() < 1000L
                || CombatExemptions.hasRecentMovementExemption(player)) {
            data.decrementBuffer(BUFFER, 0.4);
            return;
        }

        PlayerState before = ctx.beforeRef();
        // Ground state comes from before the move; with no prior state the player is treated as
        // airborne.
        boolean onGround = before != null && before.onGround;
        World world = player.getWorld();
        Location from = before != null && before.initialized ? new Location(world, before.x, before.y, before.z)
                : new Location(world, ctx.input().x(), ctx.input().y(), ctx.input().z());
        if (BlockShapes.isCobwebAt(from)) return;

        double slip = onGround ? slipperiness(world, from) : 1.0;
        double friction = slip * MovementPhysics.AIR_DRAG_XZ;
        // For example, if prevH times friction is 0.05 and accel is 0.1, the bound below is 0.05 +
        // 0.02 + 0.03 = 0.10, plus at most 0.05 of the prediction's tolerance.
        double accel = onGround
                ? MovementPhysics.groundAcceleration(movementSpeed(player), slip, false)
                : MovementPhysics.airAcceleration(false);
        // A jump while using an item still gets the (slowed) jump boost only when sprinting,
        // which item use cancels, so only the input acceleration is added.
        double allowed = prevH * friction + accel * ITEM_USE_FACTOR + TOLERANCE
                + Math.min(0.05, Math.max(0.0, ctx.toleranceUsed()));
        double h = Math.hypot(dx, dz);

        double offsetH = Math.hypot(ctx.offsetX(), ctx.offsetZ());
        // The simulation is taken to agree when its horizontal offset is within 0.02, or within
        // toleranceUsed when that is larger.
        boolean simulationAgrees = offsetH <= Math.max(0.02, ctx.toleranceUsed());
        if (h <= allowed || simulationAgrees) {
            data.decrementBuffer(BUFFER, 0.2);
            return;
        }

        // Excess weighs 8 per block, capped at 1.5: excess 0.1 adds 0.8 + 0.8 = 1.6, so from zero
        // the fourth such tick reaches 6.4 and alerts.
        data.incrementBuffer(BUFFER, 0.8 + Math.min(1.5, (h - allowed) * 8.0));
        if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
            plugin.sendAlert(player, NAME,
                    String.format("h=%.3f allowed=%.3f use=%d ground=%s", h, allowed, useTicks, onGround), null);
            data.setBuffer(BUFFER, 2.0);
            if (plugin.isRollbackEnabled() && plugin.getRollbackManager() != null) {
                plugin.getRollbackManager().teleportToSafeLocation(player, data, from, 10);
            }
        }
    }

    /** Item use the server can vouch for, with an item in hand that slows while used. */
    private boolean usingSlowingItem(Player player) {
        // Any one of the tracked item-use flags or the server's blocking or raised-hand state
        // counts as in use.
        boolean using = data.isUsingItem() || data.isBlockingPacketLevel() || player.isBlocking() || player.isHandRaised();
        if (!using) return false;
        return slowsWhileUsed(player.getInventory().getItemInMainHand())
                || slowsWhileUsed(player.getInventory().getItemInOffHand());
    }

    private static boolean slowsWhileUsed(ItemStack item) {
        if (item == null) return false;
        Material m = item.getType();
        if (m == null || m.isAir()) return false;
        // Edible materials cover foods; the name tests catch every material whose name contains
        // POTION plus the listed single names.
        if (m.isEdible()) return true;
        String n = m.name();
        return m == Material.BOW || m == Material.CROSSBOW || m == Material.TRIDENT || m == Material.SHIELD
                || n.contains("POTION") || n.equals("MILK_BUCKET") || n.equals("SPYGLASS") || n.equals("GOAT_HORN")
                || n.equals("HONEY_BOTTLE");
    }

    private static double slipperiness(World world, Location loc) {
        // The block half a block below the feet is the surface: standing at y 64.0 reads the block
        // at y 63.
        Material m = world.getBlockAt(loc.getBlockX(), (int) Math.floor(loc.getY() - 0.5), loc.getBlockZ()).getType();
        if (m == null) return MovementPhysics.NORMAL_BLOCK_SLIPPERINESS;
        if (m == Material.BLUE_ICE) return MovementPhysics.BLUE_ICE_SLIPPERINESS;
        if (m == Material.ICE || m == Material.PACKED_ICE || m == Material.FROSTED_ICE) return MovementPhysics.ICE_SLIPPERINESS;
        if (m == Material.SLIME_BLOCK) return MovementPhysics.SLIME_SLIPPERINESS;
        return MovementPhysics.NORMAL_BLOCK_SLIPPERINESS;
    }

    private static double movementSpeed(Player player) {
        // Walk speed is scaled against 0.2 and never below it: 0.4 doubles the base, while 0.1
        // leaves it at the base.
        double speed = MovementPhysics.MOVEMENT_SPEED_BASE * Math.max(1.0, player.getWalkSpeed() / 0.2F);
        PotionEffect effect = player.getPotionEffect(PotionEffectType.SPEED);
        // Each Speed level adds 20%: amplifier 1 gives a factor of 1.4.
        if (effect != null) speed *= 1.0 + 0.2 * (effect.getAmplifier() + 1);
        return speed;
    }
}
