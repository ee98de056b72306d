package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Per-move vehicle bookkeeping, fed by the vehicle move event and the vehicle move packet after
 * the vehicle checks ran. It marks the player as riding and, when packet movement is authoritative
 * (the Bukkit move path then stops early), advances the vehicle tick counter and the last vehicle
 * motion through the movement processor's vehicle handler, which also runs its vehicle
 * heuristics when legacy heuristics are on.
 */
public final class VehicleMoveProcessor {

    /** The vehicle event and the vehicle packet report the same move; closer samples are one tick. */
    private static final long MIN_SAMPLE_NANOS = 35_000_000L;

    private static final Map<UUID, Long> LAST_SAMPLE = new ConcurrentHashMap<>();

    private VehicleMoveProcessor() {
    }

    public static void process(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null || from == null || to == null) return;
        UUID id = player.getUniqueId();
        if (!PlayerModes.inVehicle(player)) {
            LAST_SAMPLE.remove(id);
            return;
        }
        if (!LocationUtil.sameWorld(from, to)) return;
        long now = System.nanoTime();
        Long last = LAST_SAMPLE.get(id);
        if (last != null && now - last < MIN_SAMPLE_NANOS) return;
        LAST_SAMPLE.put(id, now);

        data.setRidingVehicle(true);
        Vector motion = new Vector(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());

        Main main = Main.getInstance();
        if (!MovementDispatcher.packetPipelineMovementActive(main)) {
            // The Bukkit move path keeps the vehicle ticks itself.
            return;
        }
        MovementProcessor processor = main.getMovementProcessor();
        if (processor != null && MovementDispatcher.legacyMovementHeuristicsEnabled(main) && !processor.isLowTpsMode()) {
            processor.handleBoatFlyCheck(player, data, motion, null);
            return;
        }
        data.setVehicleTicks(data.getVehicleTicks() + 1);
        data.setLastVehicleMotion(motion);
    }
}
