/*
 * Detects movement whose direction and speed change erratically by keeping a short per-player
 * trail of move destinations and scoring it once enough moves have built up. onMove drops
 * disabled, bypassed, vehicle, flight-capable, authorized and spectating cases, then adds each
 * destination to a MovementHistory held in a concurrent map keyed by player UUID. When fifteen
 * moves have built up, evaluateDrift combines three normalized scores from computeDirectionDrift,
 * computeSpeedVariance and computeAccelerationVariance, moves a buffer on the player's data and
 * clears the trail, so the next score starts from fresh moves. A player's trail is removed when
 * they quit.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class MovementCheck2 implements Listener {

    private final Main plugin;
    /**
     * Trails keyed by player UUID; entries are created lazily in onMove and removed only through
     * cleanup.
     */
    private final Map<UUID, MovementHistory> movementHistories;
    /**
     * Built once from the plugin and consulted on every move that gets past the early returns.
     */
    private final ExemptionEvaluator exemptions;

    public MovementCheck2(Main plugin) {
        this.plugin = plugin;
        this.movementHistories = new ConcurrentHashMap<>();
        this.exemptions = new ExemptionEvaluator(plugin);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        // Check if enabled
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }

        Player player = e.getPlayer();

        // Permission bypass
        if (player.hasPermission(new String(decryptString("")))) {
            return;
        }

        PlayerData data = plugin.getData(player);
        if (data == null) {
            return;
        }

        // Skip players in vehicles
        if (PlayerModes.inVehicle(player)) {
            return;
        }

        // Skip players that may fly or are flying
        if (player.getAllowFlight() || player.isFlying()) {
            return;
        }

        // Skip during authorization
        if (plugin.isAuthorized(player)) {
            return;
        }

        // Skip spectating players
        if (data.getSpectatingTarget() != null) return;

        // The early returns above leave any existing trail untouched, so moves from before and
        // after a flight or vehicle spell can land in the same trail; only the exemption branch
        // below clears it.
        UUID playerId = player.getUniqueId();

        // Get or create movement history
        MovementHistory history = movementHistories.computeIfAbsent(playerId,
                k -> new MovementHistory());

        // Exemptions
        ExemptionEvaluator.ExemptionResult ex = exemptions.evaluate(player, data, e.getFrom(), e.getTo());

        // Other exempt conditions
        if (data.isMobile() || data.isVelocityExempt() || ex.exempt()) {
            // Clearing rather than only returning stops the next score from spanning the gap
            // across exempt moves.
            history.clear();
            return;
        }

        // Need both locations
        Location from = e.getFrom();
        Location to = e.getTo();
        // Only the destination is stored; the start of each move is implied by the previous
        // observation.
        if (to == null || from == null) return;

        // Wall-clock stamps let getVelocities divide distance by elapsed milliseconds.
        long currentTime = System.currentTimeMillis();

        // Add this movement observation
        history.addObservation(to, currentTime);

        // Need enough observations to evaluate
        if (history.getObservationCount() >= 15) {
            // evaluateDrift clears the trail afterwards, so scoring happens once per fifteen
            // recorded moves and the trail never grows past fifteen on this path.
            boolean swimming = player.isSwimming();
            evaluateDrift(player, data, history, swimming);
        }
    }

    /**
     * Scores one full trail: a flag adds 1.5 to the buffer and a clean score removes 0.25, and an
     * alert fires once the buffer passes 8.0. Starting from zero, six flagged trails are needed,
     * since 5 × 1.5 = 7.5 but 6 × 1.5 = 9.0.
     */
    private void evaluateDrift(Player player, PlayerData data,
                               MovementHistory history, boolean swimming) {

        // Calculate variance metrics
        double directionDrift = computeDirectionDrift(history);
        double speedVariance = computeSpeedVariance(history);
        // Each metric lies between 0 and 1 and the weights below sum to 1.0, so totalDrift also
        // stays within 0 to 1.
        double accelerationVariance = computeAccelerationVariance(history);

        // Combine metrics
        double totalDrift = (directionDrift * 0.35) +
                (speedVariance * 0.35) +
                (accelerationVariance * 0.30);

        // Higher ping => more leniency
        int pingMs = data.getTransactionPing();
        // Leniency grows by 0.01 for every 4 ms above 100 ms and is capped at 0.12: 140 ms gives
        // 0.10, 180 ms or more gives 0.12, and 100 ms or less gives none.
        double leniency = pingMs > 100 ? Math.min(0.12, (pingMs - 100) / 400.0) : 0.0;
        // Swimming raises the thresholds
        double maxError = (swimming ? 0.90 : 0.80) + leniency;
        // With no leniency on land the limits are 0.80 and 0.90; either test alone is enough to
        // flag.
        double maxDirectionError = (swimming ? 0.95 : 0.90) + leniency;

        // Buffer-based detection
        if (totalDrift > maxError || directionDrift > maxDirectionError) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            data.registerSignal(new String(decryptString("")), 1.5, System.currentTimeMillis());

            if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), totalDrift, directionDrift,
                                speedVariance, accelerationVariance), null);
                // Dropping to 4.0 rather than zero means three more flagged trails (4.0 + 4.5 =
                // 8.5) alert again.
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }

        // Clearing after every evaluation, flagged or not, means consecutive scores never share
        // observations.
        history.clear();
    }

    /**
     * Compute direction drift using average angular difference of successive displacements.
     */
    private double computeDirectionDrift(MovementHistory history) {
        // Positions come oldest first, so each segment runs from one recorded destination to the
        // next.
        Location[] positions = history.getPositions();
        if (positions.length < 6) {
            return 0.0;
        }

        List<double[]> directions = new ArrayList<>();

        // Calculate directions for each segment
        for (int i = 1; i < positions.length; i++) {
            double dx = positions[i].getX() - positions[i-1].getX();
            double dy = positions[i].getY() - positions[i-1].getY();
            double dz = positions[i].getZ() - positions[i-1].getZ();

            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (length < 0.005) continue; // Skip stationary segments

            // Reducing each kept segment to a unit vector makes the dot product below equal the
            // cosine of the turn angle.
            directions.add(new double[]{dx/length, dy/length, dz/length});
        }

        // At least four moving segments are required, giving at least three turn angles to
        // average.
        if (directions.size() < 4) {
            return 0.0;
        }

        // Average angular difference between successive directions (smooth motion = small deltas)
        double totalAngleDelta = 0;
        int deltaCount = 0;
        for (int i = 1; i < directions.size(); i++) {
            double[] d1 = directions.get(i - 1);
            double[] d2 = directions.get(i);
            double dot = d1[0] * d2[0] + d1[1] * d2[1] + d1[2] * d2[2];
            // Rounding can push the dot product of unit vectors slightly past ±1, where Math.acos
            // would return NaN and spoil the sum.
            dot = Math.max(-1.0, Math.min(1.0, dot));
            double angle = Math.acos(dot); // radians 0..pi
            totalAngleDelta += angle;
            deltaCount++;
        }

        if (deltaCount == 0) return 0.0;
        // Dividing by π/2 maps an average 90-degree turn to 1.0 and a 45-degree turn to 0.5;
        // sharper average turns reach up to 2.0 before the cap at 1.0.
        double avgAngleDelta = totalAngleDelta / deltaCount;

        // Normalize
        return Math.min(1.0, avgAngleDelta / (Math.PI / 2));
    }

    /**
     * Compute speed variance - derived from repeated speed values.
     */
    private double computeSpeedVariance(MovementHistory history) {
        // Each value is horizontal distance per 50 ms tick between consecutive observations, so
        // five values need six observations.
        double[] speeds = history.getVelocities();
        if (speeds.length < 5) {
            return 0.0;
        }

        // Calculate mean
        double mean = 0.0;
        for (double speed : speeds) {
            mean += speed;
        }
        mean /= speeds.length;

        if (mean < 0.01) return 0.0; // Too slow to matter

        // Calculate variance
        double variance = 0.0;
        for (double speed : speeds) {
            double diff = speed - mean;
            variance += diff * diff;
        }
        variance /= speeds.length;

        // Normalize
        double stdDev = Math.sqrt(variance);
        // This is the coefficient of variation: speeds 0.2, 0.2, 0.2, 0.2, 0.4 give mean 0.24,
        // population variance 0.0064, deviation 0.08 and a score of about 0.33.
        return Math.min(1.0, stdDev / mean);
    }

    /**
     * Compute acceleration variance - rate of change of speed.
     */
    private double computeAccelerationVariance(MovementHistory history) {
        double[] velocities = history.getVelocities();
        if (velocities.length < 5) {
            return 0.0;
        }

        // Calculate accelerations (speed differences)
        double[] accelerations = new double[velocities.length - 1];
        // Speed changes are taken as absolute values, so speeds 0.2, 0.3, 0.2, 0.3, 0.2 give four
        // equal changes of 0.1 and score 0, while uneven changes score higher.
        for (int i = 1; i < velocities.length; i++) {
            accelerations[i - 1] = Math.abs(velocities[i] - velocities[i - 1]);
        }

        // Calculate mean acceleration
        double meanAccel = 0.0;
        for (double accel : accelerations) {
            meanAccel += accel;
        }
        meanAccel /= accelerations.length;

        if (meanAccel < 0.001) return 0.0;

        // Calculate variance
        double variance = 0.0;
        for (double accel : accelerations) {
            double diff = accel - meanAccel;
            variance += diff * diff;
        }
        variance /= accelerations.length;

        // Normalize
        double stdDev = Math.sqrt(variance);
        // After the early return the divisor is at least 0.002, and the added 0.001 pulls the
        // score slightly below a plain coefficient of variation.
        return Math.min(1.0, stdDev / (meanAccel + 0.001));
    }

    /**
     * Stores recent movement observations for analysis.
     */
    private static class MovementHistory {
        /**
         * Appended at the tail and dropped from the head, so iteration runs oldest to newest.
         */
        private final Deque<Observation> observations;

        public MovementHistory() {
            this.observations = new ArrayDeque<>();
        }

        public void addObservation(Location loc, long timeMillis) {
            observations.addLast(new Observation(loc, timeMillis));
            // Keep only recent observations (last 30)
            if (observations.size() > 30) {
                observations.removeFirst();
            }
        }

        public void clear() {
            observations.clear();
        }

        public int getObservationCount() {
            return observations.size();
        }

        public Location[] getPositions() {
            Location[] result = new Location[observations.size()];
            int i = 0;
            for (Observation obs : observations) {
                result[i++] = obs.location;
            }
            return result;
        }

        public double[] getVelocities() {
            // One velocity per adjacent pair; Math.max keeps an empty trail from asking for a
            // negative array size.
            double[] result = new double[Math.max(0, observations.size() - 1)];
            Observation[] obsArray = observations.toArray(new Observation[0]);

            final long BASE_TICK_MS = 50L;
            for (int i = 1; i < obsArray.length; i++) {
                double dx = obsArray[i].location.getX() - obsArray[i - 1].location.getX();
                // Vertical movement is ignored here, unlike computeDirectionDrift, which uses all
                // three axes.
                double dz = obsArray[i].location.getZ() - obsArray[i - 1].location.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                long dt = obsArray[i].timeMillis - obsArray[i - 1].timeMillis;
                // Clamp dt to [25ms..100ms]
                dt = Math.max(25L, Math.min(100L, dt));
                // Dividing by the clamped gap and multiplying by 50 gives blocks per tick: 0.28
                // blocks over 50 ms stays 0.28, over 10 ms counts as 25 ms and becomes 0.56, and
                // over 200 ms counts as 100 ms and becomes 0.14; a zero or negative gap also
                // counts as 25 ms, so no division by zero occurs.
                result[i - 1] = (dist / dt) * BASE_TICK_MS;
            }
            return result;
        }

        private static class Observation {
            private final Location location;
            private final long timeMillis;

            public Observation(Location loc, long time) {
                this.location = loc;
                this.timeMillis = time;
            }
        }
    }

    /**
     * Null IDs are ignored, and removing a player with no trail has no effect.
     */
    public void cleanup(UUID playerId) {
        if (playerId == null) return;
        movementHistories.remove(playerId);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    /**
     * Base64-decodes the argument and XORs each decoded byte in place with the 16-byte key,
     * repeating the key every 16 bytes; the decoded array itself is returned.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        // XOR key (placeholder)
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
