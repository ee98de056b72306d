/*
 * Flags mid-air horizontal moves that pure air movement cannot explain. Each post-prediction call
 * stores the client's horizontal delta and tick index. It then subtracts the previous delta scaled
 * by air friction, and the leftover must fit within sprint air acceleration plus tolerance and
 * capped prediction uncertainty. Exemptions, ground contact, nearby blocks and slow motion drain
 * the buffer instead. A failing move raises the buffer; at five with a streak of at least two it
 * alerts, resets the buffer to two and, when rollback is enabled, returns the player to the
 * pre-move position.
 */
package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Simulation-tier air strafe check.
 *
 * <p>In the air the horizontal velocity only keeps 0.91 of itself and gains the air acceleration
 * (0.02, 0.026 sprinting) in the input direction. A client that turns or re-aims its horizontal
 * motion mid-air by more than that (and that the prediction could not explain either) is strafing.
 */
public final class StrafeCheck extends Check {

    private static final String NAME = "Strafe";
    private static final String CATEGORY = "movement";
    private static final String BUFFER = "strafe";

    private static final double AIR_FRICTION = MovementPhysics.AIR_DRAG_XZ;
    private static final double TOLERANCE = 0.006;
    private static final double MIN_SPEED = 0.1;
    private static final double ALERT_BUFFER = 5.0;

    /**
     * Horizontal delta from the previous call, updated on every call that passes the null guards,
     * skipped ones included.
     */
    private double lastDx;
    private double lastDz;
    /**
     * MIN_VALUE means no tick has been seen yet.
     */
    private int lastTickIndex = Integer.MIN_VALUE;
    /**
     * Flagged moves since the last move that fit the model; skip paths leave it unchanged.
     */
    private int streak;

    public StrafeCheck(PlayerData data) {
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
        if (plugin == null || player == null) return;

        double dx = ctx.clientDx();
        double dz = ctx.clientDz();
        double prevDx = lastDx;
        double prevDz = lastDz;
        // A first sample counts as consecutive, but hadPrevious still returns early, so the first
        // call only seeds state. A gap in tick indexes drops the comparison because the stored
        // delta would not belong to the preceding tick.
        boolean consecutive = ctx.tickIndex() == lastTickIndex + 1 || lastTickIndex == Integer.MIN_VALUE;
        // Stored before any exemption, so the next call compares against the real preceding tick.
        lastDx = dx;
        lastDz = dz;
        boolean hadPrevious = lastTickIndex != Integer.MIN_VALUE;
        lastTickIndex = ctx.tickIndex();
        if (!hadPrevious || !consecutive) return;

        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            skip(0.3);
            return;
        }
        if (PlayerModes.isCreativeOrSpectator(player) || PlayerModes.inVehicle(player) || player.isFlying()
                || player.isGliding() || player.isRiptiding() || player.isSwimming() || player.isClimbing()
                || data.isBedrockPlayer()) {
            skip(0.5);
            return;
        }
        if (data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()
                || data.getTicksSinceVelocity() < 10 || data.getTimeSinceTeleport() < 500L
                || data.hasPacketHorizontalCollision()) {
            skip(0.4);
            return;
        }

        // Only moves that start and end in the air follow the pure air model.
        PlayerState before = ctx.beforeRef();
        PlayerState after = ctx.afterRef();
        // Any ground flag on either side, or fewer than two air ticks, puts the move outside the
        // pure air model.
        boolean grounded = (before != null && before.onGround) || (after != null && after.onGround)
                || (ctx.input() != null && ctx.input().onGround()) || data.getAirTicks() < 2;
        if (grounded) {
            skip(0.15);
            return;
        }
        Location at = ctx.input() == null || player.getWorld() == null ? null
                : new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        // A missing input or world leaves a null location, which is treated as a skip.
        if (at == null || nearDisturbance(at) || BlockShapes.isCobwebAt(at)) {
            skip(0.3);
            return;
        }

        double h = Math.hypot(dx, dz);
        double prevH = Math.hypot(prevDx, prevDz);
        // Both ticks too slow leaves too little motion for a meaningful residual.
        if (h < MIN_SPEED && prevH < MIN_SPEED) {
            skip(0.1);
            return;
        }

        // Residual against friction-only carry-over: must fit inside the air acceleration.
        double rx = dx - prevDx * AIR_FRICTION;
        double rz = dz - prevDz * AIR_FRICTION;
        double residual = Math.hypot(rx, rz);
        MovementDelta uncertainty = ctx.uncertainty();
        // Uncertainty adds at most 0.05, so a large prediction uncertainty cannot widen the bound
        // without limit.
        double allowed = MovementPhysics.airAcceleration(true) + TOLERANCE
                + Math.min(0.05, uncertainty == null ? 0.0 : uncertainty.horizontal());

        double offsetH = Math.hypot(ctx.offsetX(), ctx.offsetZ());
        // The prediction's own horizontal offset within its tolerance (floor 0.01) also clears the
        // move and the streak.
        boolean simulationAgrees = offsetH <= Math.max(0.01, ctx.toleranceUsed());
        if (residual <= allowed || simulationAgrees) {
            streak = 0;
            skip(0.1);
            return;
        }

        streak++;
        double turn = angle(prevDx, prevDz, dx, dz);
        // Adds 0.8, plus 20 times the excess capped at 1.5, plus 0.4 above a 45 degree turn;
        // excess 0.05 with a 90 degree turn adds 0.8+1.0+0.4 = 2.2.
        data.incrementBuffer(BUFFER, 0.8 + Math.min(1.5, (residual - allowed) * 20.0) + (turn > 45.0 ? 0.4 : 0.0));
        if (data.getBuffer(BUFFER) >= ALERT_BUFFER && streak >= 2) {
            plugin.sendAlert(player, NAME,
                    String.format("residual=%.4f allowed=%.4f turn=%.1f h=%.3f", residual, allowed, turn, h), null);
            // Resetting to 2.0 rather than zero lets continued strafing reach the alert level
            // again with fewer flagged moves.
            data.setBuffer(BUFFER, 2.0);
            // The rollback target is the pre-move position, so it needs an initialized before
            // state.
            if (plugin.isRollbackEnabled() && plugin.getRollbackManager() != null && before != null && before.initialized) {
                plugin.getRollbackManager().teleportToSafeLocation(player, data,
                        new Location(player.getWorld(), before.x, before.y, before.z), 10);
            }
        }
    }

    /**
     * Drains the buffer; each early exit passes its own decay amount.
     */
    private void skip(double decay) {
        data.decrementBuffer(BUFFER, decay);
    }

    /** Angle in degrees between two horizontal moves. */
    private static double angle(double ax, double az, double bx, double bz) {
        double la = Math.hypot(ax, az);
        double lb = Math.hypot(bx, bz);
        // A near-zero move has no direction, so it yields 0 degrees instead of dividing by zero.
        if (la < 1.0E-6 || lb < 1.0E-6) return 0.0;
        // Clamping stops rounding from pushing the cosine outside acos's domain, which would give
        // NaN.
        double cos = Math.max(-1.0, Math.min(1.0, (ax * bx + az * bz) / (la * lb)));
        return Math.toDegrees(Math.acos(cos));
    }

    /** Liquids, climbables and other blocks around the body that change air movement. */
    private static boolean nearDisturbance(Location loc) {
        World world = loc.getWorld();
        // No world counts as disturbed, so the caller skips.
        if (world == null) return true;
        // Scans blocks within 0.6 horizontally and from 0.5 below to 2.0 above the position.
        int minX = (int) Math.floor(loc.getX() - 0.6);
        int maxX = (int) Math.floor(loc.getX() + 0.6);
        int minZ = (int) Math.floor(loc.getZ() - 0.6);
        int maxZ = (int) Math.floor(loc.getZ() + 0.6);
        int minY = (int) Math.floor(loc.getY() - 0.5);
        int maxY = (int) Math.floor(loc.getY() + 2.0);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    Material m = world.getBlockAt(x, y, z).getType();
                    if (m == null || m.isAir()) continue;
                    // Any solid block also counts, so moves beside walls or under ceilings are
                    // skipped too.
                    if (m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN
                            || m == Material.LADDER || m == Material.VINE || m == Material.SCAFFOLDING
                            || m == Material.POWDER_SNOW || m == Material.SWEET_BERRY_BUSH
                            || m == Material.SLIME_BLOCK || m == Material.HONEY_BLOCK || m.isSolid()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
