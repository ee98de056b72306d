package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Boat flight heuristic, fed with the rider's moves (player move, vehicle move event and vehicle
 * move packet). A boat with nothing under it can only fall: the check flags boats that climb
 * while unsupported and boats that hang in the air (level or slowly sinking) for many ticks.
 */
public final class BoatFlightCheck {

    private static final String NAME = "BoatFlight";
    private static final String CATEGORY = "movement";
    private static final String BUFFER = "boatflight";

    private static final double ALERT_BUFFER = 5.0;
    /** The same move reaches this check from up to three sources; closer samples are one tick. */
    private static final long MIN_SAMPLE_NANOS = 35_000_000L;
    /** Air ticks after which a boat must be falling faster than this. */
    private static final int HOVER_TICKS = 8;
    private static final double HOVER_DY = -0.1;

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private BoatFlightCheck() {
    }

    private static final class State {
        long lastSampleNanos;
        int rideTicks;
        int airTicks;
    }

    public static void check(Player player, PlayerData data, Location from, Location to, Main main) {
        if (player == null || data == null || main == null || from == null || to == null) return;
        UUID id = player.getUniqueId();
        Entity vehicle = PlayerModes.vehicle(player);
        if (!(vehicle instanceof Boat)) {
            STATES.remove(id);
            return;
        }
        if (!main.isCheckEnabled(CATEGORY, NAME)) return;
        if (!LocationUtil.sameWorld(from, to)) return;

        State state = STATES.computeIfAbsent(id, k -> new State());
        long now = System.nanoTime();
        if (now - state.lastSampleNanos < MIN_SAMPLE_NANOS) return;
        if (now - state.lastSampleNanos > 1_000_000_000L) {
            state.airTicks = 0; // samples broke off; start over
        }
        state.lastSampleNanos = now;
        state.rideTicks++;

        if (state.rideTicks < 5 || PlayerModes.isCreativeOrSpectator(player) || data.isTeleportExempt()
                || data.isVelocityExempt() || data.isLagSpiking() || data.isMobile()
                || data.getTimeSinceTeleport() < 1000L) {
            state.airTicks = 0;
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }

        double dy = to.getY() - from.getY();
        if (Math.abs(dy) > 10.0) {
            state.airTicks = 0; // teleport
            return;
        }
        World world = to.getWorld();
        Location boatLoc = vehicle.getLocation();
        boolean supported = BoatFlySimCheck.supported(world, boatLoc) || BoatFlySimCheck.supported(world, to)
                || BoatFlySimCheck.supported(world, from);
        if (supported) {
            state.airTicks = 0;
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }
        state.airTicks++;

        double pingAllowance = Math.min(0.05, Math.max(0, data.getPing() - 80) * 0.0003);
        boolean climbing = state.airTicks >= 2 && dy > 0.05 + pingAllowance;
        boolean hovering = state.airTicks >= HOVER_TICKS && dy > HOVER_DY + pingAllowance;
        if (!climbing && !hovering) {
            data.decrementBuffer(BUFFER, 0.1);
            return;
        }
        data.incrementBuffer(BUFFER, climbing ? 1.5 : 1.0);
        if (data.getBuffer(BUFFER) > ALERT_BUFFER) {
            main.sendAlert(player, NAME,
                    String.format("%s dy=%.3f air=%d", climbing ? "climb" : "hover", dy, state.airTicks), null);
            data.setBuffer(BUFFER, 2.5);
        }
    }
}
