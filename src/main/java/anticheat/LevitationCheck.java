/*
 * Judges one player's vertical motion under Levitation once per dispatched prediction tick. The
 * last tick index and last client dy persist across calls, so each judged tick continues the
 * levitation curve from the move just before it. Unusual states, exemptions and blocked or liquid
 * surroundings drain a per-player buffer instead of judging. A mismatch that the simulation's own
 * vertical offset also rejects fills the buffer. At 5.0 an alert is sent, the buffer drops to 2.0
 * and, if rollback is on, the player is returned to the tick's start position.
 */
package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Simulation-tier levitation check.
 *
 * <p>Under Levitation the vertical velocity approaches {@code 0.05 * (amplifier + 1)} by a fifth
 * of the gap each tick ({@link MovementPhysics#applyLevitation}). The check follows that curve from
 * the client's previous vertical move and flags a client that ignores the effect (does not rise,
 * or falls) or rises faster than the effect allows, when the prediction could not explain it.
 */
public final class LevitationCheck extends Check {

    private static final String NAME = "Levitation";
    private static final String CATEGORY = "movement";
    private static final String BUFFER = "levitation";

    private static final double TOLERANCE = 0.03;
    private static final double ALERT_BUFFER = 5.0;
    /** Ticks after the effect starts before the curve is judged. */
    private static final int SETTLE_TICKS = 5;

    private int levitationTicks;
    private double lastDy;
    /**
     * Integer.MIN_VALUE makes the first tick non-consecutive, so no judgment leans on the
     * zero-initialised lastDy.
     */
    private int lastTickIndex = Integer.MIN_VALUE;

    public LevitationCheck(PlayerData data) {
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
        if (ctx.input() == null || ctx.tickIndex() == lastTickIndex) return; // no input, or same tick dispatched again
        boolean consecutive = ctx.tickIndex() == lastTickIndex + 1;
        lastTickIndex = ctx.tickIndex();
        double dy = ctx.clientDy();
        // lastDy is replaced before any early return, so the next tick's prediction starts from
        // this real move even when this tick is not judged.
        double prevDy = lastDy;
        lastDy = dy;

        PotionEffect effect = player.getPotionEffect(PotionEffectType.LEVITATION);
        if (effect == null) {
            levitationTicks = 0;
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }
        data.markLevitationEffect(System.currentTimeMillis());
        levitationTicks++;
        int amplifier = effect.getAmplifier();

        // A skipped tick index means prevDy is not the previous tick's move. levitationTicks keeps
        // counting on exempt ticks, and with SETTLE_TICKS of 5 the sixth consecutive tick under
        // the effect is the first judged.
        if (!consecutive || levitationTicks <= SETTLE_TICKS) return;
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }
        if (PlayerModes.isCreativeOrSpectator(player) || PlayerModes.inVehicle(player) || player.isFlying()
                || player.isGliding() || player.isRiptiding() || player.isSwimming() || player.isClimbing()
                || player.isInWater() || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decrementBuffer(BUFFER, 0.5);
            return;
        }
        if (data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()
                || data.getTicksSinceVelocity() < 10 || data.getTimeSinceTeleport() < 1000L) {
            data.decrementBuffer(BUFFER, 0.4);
            return;
        }
        // Amplifiers of 128 and above (negative bytes) make players sink; not modelled here.
        if (amplifier < 0 || amplifier > 126) return;

        PlayerState before = ctx.beforeRef();
        if (before == null || !before.initialized || player.getWorld() == null) return;
        Location from = new Location(player.getWorld(), before.x, before.y, before.z);
        // The headroom scanned grows with the rise: dy 0.2 scans 0.3 above the head, while a zero
        // or falling dy scans 0.1.
        if (blockedAbove(player.getWorld(), from, Math.max(0.0, dy) + 0.1) || BlockShapes.isCobwebAt(from)
                || from.getBlock().isLiquid()) {
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }

        // One tick of the levitation curve from prevDy, then the air drag, gives the dy this tick
        // should show.
        double expected = MovementPhysics.applyLevitation(prevDy, amplifier) * MovementPhysics.AIR_DRAG;
        double tolerance = TOLERANCE + Math.max(0.0, ctx.toleranceUsed());
        boolean simulationAgrees = ctx.offsetY() <= tolerance;
        boolean ignoring = dy < expected - tolerance;
        boolean tooFast = dy > expected + tolerance;
        // Flagging needs both a dy outside the band and a simulation offset beyond it; for
        // example, with toleranceUsed 0.02 the band is expected plus or minus 0.05.
        if (simulationAgrees || (!ignoring && !tooFast)) {
            data.decrementBuffer(BUFFER, 0.2);
            return;
        }

        double gap = Math.abs(dy - expected);
        // Bigger gaps and non-rising moves weigh more: gap 0.05 with dy 0.0 adds 0.8 + 0.5 + 0.4 =
        // 1.7, so three such ticks from zero reach 5.1 and alert.
        data.incrementBuffer(BUFFER, 0.8 + Math.min(1.5, gap * 10.0) + (dy <= 0.0 ? 0.4 : 0.0));
        if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
            plugin.sendAlert(player, NAME,
                    String.format("dy=%.4f expected=%.4f amp=%d %s", dy, expected, amplifier, ignoring ? "ignored" : "fast"), null);
            // Dropping to 2.0 rather than zero means three more points, about two strong ticks,
            // raise the next alert.
            data.setBuffer(BUFFER, 2.0);
            if (plugin.isRollbackEnabled() && plugin.getRollbackManager() != null) {
                plugin.getRollbackManager().teleportToSafeLocation(player, data, from, 10);
            }
        }
    }

    /** A solid block within {@code reach} above the player's head stops the rise. */
    private static boolean blockedAbove(World world, Location loc, double reach) {
        double headTop = loc.getY() + MovementPhysics.PLAYER_HEIGHT;
        // The player's 0.6-wide footprint: at x 10.8 it spans 10.5 to 11.1, so block columns 10
        // and 11 are both scanned.
        int minX = (int) Math.floor(loc.getX() - 0.3);
        int maxX = (int) Math.floor(loc.getX() + 0.3);
        int minZ = (int) Math.floor(loc.getZ() - 0.3);
        int maxZ = (int) Math.floor(loc.getZ() + 0.3);
        // Starting 0.1 below the head top also catches a block the head already touches.
        int minY = (int) Math.floor(headTop - 0.1);
        int maxY = (int) Math.floor(headTop + reach);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    if (world.getBlockAt(x, y, z).getType().isSolid()) return true;
                }
            }
        }
        return false;
    }
}
