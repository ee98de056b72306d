package anticheat;

import com.alpha.novaac.Main;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.entity.Player;

/**
 * Compares each position packet with the one before it. Between two movement ticks that both
 * claim ground the client can rise at most its step height (0.6), so a larger grounded rise, again
 * and again, is a step cheat.
 */
public final class PositionPacketHandler {

    private static final double STEP_HEIGHT = 0.6;
    /** Rises above this are teleports or setbacks, left to the teleport checks. */
    private static final double MAX_JUDGED_RISE = 1.5;
    /** Packets further apart than this may not be consecutive ticks. */
    private static final long MAX_TICK_GAP_MS = 150L;
    private static final double ALERT_LEVEL = 3.0;

    /** Keyed weakly by the player object, so a state goes away with the session that made it. */
    private static final Map<Player, GroundTrace> traces = Collections.synchronizedMap(new WeakHashMap<>());

    private PositionPacketHandler() {
    }

    public static void onPositionPacket(Main main, Player player, PlayerData data, double y, boolean onGround, long now) {
        if (player == null || data == null || !Double.isFinite(y)) return;
        GroundTrace trace = traces.computeIfAbsent(player, k -> new GroundTrace());
        double rise;
        synchronized (trace) {
            boolean consecutive = trace.time > 0L && now - trace.time <= MAX_TICK_GAP_MS;
            rise = consecutive && trace.onGround && onGround ? y - trace.y : Double.NaN;
            trace.y = y;
            trace.onGround = onGround;
            trace.time = now;
            if (Double.isNaN(rise) || rise <= 0.0) return;
            if (exempt(player, data)) {
                trace.level = 0.0;
                return;
            }
            if (rise <= STEP_HEIGHT + 1.0E-4 || rise > MAX_JUDGED_RISE) {
                trace.level = Math.max(0.0, trace.level - 0.1);
                return;
            }
            trace.level += 1.0;
            if (trace.level < ALERT_LEVEL) return;
            trace.level = 1.5;
        }
        if (main != null) {
            main.sendAlert(player, "Step", String.format("grounded rise %.3f", rise), null);
        }
    }

    private static boolean exempt(Player player, PlayerData data) {
        return data.isTeleportExempt() || data.isTeleportSettling() || data.getTimeSinceTeleport() < 1_000L
                || data.isVelocityExempt() || data.isLagSpiking() || data.isBedrockPlayer()
                || player.isFlying() || player.getAllowFlight() || player.isGliding() || player.isRiptiding()
                || player.isInsideVehicle();
    }

    private static final class GroundTrace {
        double y;
        boolean onGround;
        long time;
        double level;
    }
}
