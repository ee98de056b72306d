package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Simulation-tier cobweb check.
 *
 * <p>Inside a cobweb the move is scaled by (0.25, 0.05, 0.25) and the velocity is cleared after
 * the move (see {@link CobwebEffect}), so a tick that starts inside a web can only carry the
 * input acceleration of that tick. The check flags moves through a web that exceed that bound
 * while the prediction did not find a matching web candidate either.
 */
public final class WebSimulationCheck extends Check {

    private static final String NAME = "WebSim";
    private static final String CATEGORY = "movement";
    private static final String BUFFER = "websim";

    private static final double WEB_H = 0.25;
    private static final double WEB_V = 0.05;
    private static final double H_TOLERANCE = 0.02;
    private static final double V_TOLERANCE = 0.012;
    private static final double ALERT_BUFFER = 4.0;

    /** Consecutive ticks that started inside a cobweb. */
    private int webTicks;
    private int lastTickIndex = Integer.MIN_VALUE;

    public WebSimulationCheck(PlayerData data) {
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
        if (plugin == null) return;
        Player player = player();
        if (player == null || player.getWorld() == null) return;

        PlayerState before = ctx.beforeRef();
        if (before == null || !before.initialized || ctx.input() == null) {
            webTicks = 0;
            return;
        }
        if (ctx.tickIndex() == lastTickIndex) return; // same tick dispatched again
        lastTickIndex = ctx.tickIndex();
        World world = player.getWorld();
        Location from = new Location(world, before.x, before.y, before.z);
        Location to = new Location(world, ctx.input().x(), ctx.input().y(), ctx.input().z());

        // The slowdown applies to a move that starts inside the web.
        boolean webAtFrom = BlockShapes.isCobwebAt(from);
        if (!webAtFrom) {
            webTicks = 0;
            data.decrementBuffer(BUFFER, 0.25);
            return;
        }
        webTicks++;

        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }
        if (PlayerModes.isCreativeOrSpectator(player) || PlayerModes.inVehicle(player)
                || player.isFlying() || player.isGliding() || player.isRiptiding()) {
            data.decrementBuffer(BUFFER, 0.5);
            return;
        }
        if (data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt()
                || data.isLagSpiking() || data.getTicksSinceVelocity() < 6 || data.getTimeSinceTeleport() < 500L) {
            data.decrementBuffer(BUFFER, 0.4);
            return;
        }
        if (player.isInWater() || from.getBlock().isLiquid() || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            data.decrementBuffer(BUFFER, 0.4);
            return;
        }
        // The first web ticks may still carry an un-slowed move (see WebBrancher).
        if (webTicks <= 2) return;

        double clientH = Math.hypot(ctx.clientDx(), ctx.clientDz());
        double clientDy = ctx.clientDy();
        double tolerance = Math.max(0.0, ctx.toleranceUsed());

        // Largest move the web allows this tick: the input acceleration (plus a sprint-jump
        // boost) scaled by the web factor; vertically a jump scaled by the web factor.
        double accel = MovementPhysics.groundAcceleration(movementSpeed(player), MovementPhysics.NORMAL_BLOCK_SLIPPERINESS, true);
        double maxH = WEB_H * (accel + MovementPhysics.SPRINT_JUMP_HORIZONTAL_BOOST) + H_TOLERANCE;
        double maxUp = WEB_V * (MovementPhysics.JUMP_UPWARDS_MOTION + 0.1 * jumpBoost(player)) + V_TOLERANCE;
        // Velocity is cleared after every web move, so a fall restarts from gravity each tick.
        double maxDown = WEB_V * (MovementPhysics.GRAVITY + 0.1) + V_TOLERANCE;

        // The prediction found a web candidate that explains the move: nothing to judge.
        double offsetH = Math.hypot(ctx.offsetX(), ctx.offsetZ());
        boolean simulationAgrees = offsetH <= tolerance + H_TOLERANCE && Math.abs(ctx.offsetY()) <= tolerance + V_TOLERANCE;

        boolean fastH = clientH > Math.max(maxH, Math.hypot(ctx.predictedDx(), ctx.predictedDz()) + H_TOLERANCE + tolerance);
        boolean fastUp = clientDy > Math.max(maxUp, ctx.predictedDy() + V_TOLERANCE + tolerance);
        boolean fastDown = clientDy < -maxDown && clientDy < ctx.predictedDy() - V_TOLERANCE - tolerance;

        if (simulationAgrees || !(fastH || fastUp || fastDown)) {
            data.decrementBuffer(BUFFER, 0.2);
            return;
        }

        double excess = Math.max(fastH ? clientH - maxH : 0.0, Math.abs(clientDy) - (clientDy > 0 ? maxUp : maxDown));
        data.incrementBuffer(BUFFER, 1.0 + Math.min(1.5, excess * 8.0));
        if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
            plugin.sendAlert(player, NAME,
                    String.format("h=%.3f/%.3f dy=%.3f web=%d", clientH, maxH, clientDy, webTicks), null);
            data.setBuffer(BUFFER, 1.5);
            if (plugin.isRollbackEnabled() && plugin.getRollbackManager() != null) {
                plugin.getRollbackManager().teleportToSafeLocation(player, data, from, 10);
            }
        }
    }

    /** Movement speed attribute estimate from the walk speed and the speed / slowness effects. */
    private static double movementSpeed(Player player) {
        double speed = MovementPhysics.MOVEMENT_SPEED_BASE * Math.max(1.0, player.getWalkSpeed() / 0.2F);
        PotionEffect effect = player.getPotionEffect(PotionEffectType.SPEED);
        if (effect != null) speed *= 1.0 + 0.2 * (effect.getAmplifier() + 1);
        return speed;
    }

    private static int jumpBoost(Player player) {
        PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }
}
