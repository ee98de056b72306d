/*
 * On each player move, once the player's pose history holds at least 48 entries, the check takes
 * the last 48 locations that share the player's current world and scores the path on six measures:
 * straightness, step-speed consistency, share of steps on 45-degree headings, variance of look-yaw
 * changes, mean vertical change and horizontal length. A per-check buffer in PlayerData grows by
 * 0.7 only when all six pass their limits, and decays by 0.45 otherwise. Past 10 it sends an alert
 * and is reset to 3. Lag spikes and teleport or velocity exemptions drain the buffer by 0.6
 * without scoring.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class MovementPatternCheck2 implements Listener {

    private final Main plugin;

    private static final int    HISTORY_SIZE               = 48;
    private static final double STRAIGHTNESS_THRESHOLD     = 0.965;
    private static final double CONSISTENCY_THRESHOLD      = 0.965;

    public MovementPatternCheck2(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decryptString("")))) return;
        if (PlayerModes.inVehicle(player)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        Deque<TickPose> tickHistory = data.getPositionHistory();
        if (tickHistory == null || tickHistory.size() < HISTORY_SIZE) return;
        if (data.isLagSpiking()) { data.decrementBuffer(new String(decryptString("")), 0.6); return; }
        if (data.isTeleportExempt() || data.isVelocityExempt()) { data.decrementBuffer(new String(decryptString("")), 0.6); return; }

        List<Location> locations = new ArrayList<>(HISTORY_SIZE);
        // Keeps the tail of the deque in iteration order; with 60 entries skip is 12, so entries
        // 12 to 59 are copied.
        int skip = Math.max(0, tickHistory.size() - HISTORY_SIZE);
        int idx  = 0;
        for (TickPose pose : tickHistory) {
            if (idx++ >= skip) locations.add(pose.location);
        }
        if (locations.size() < 2) return;

        Location current = player.getLocation();
        // Location.distance throws for locations in different worlds, so cross-world entries are
        // dropped before any distance is measured.
        locations.removeIf(loc -> !LocationUtil.sameWorld(loc, current));
        if (locations.size() < 2) return;

        double straightness = computeStraightness(locations);
        double consistency  = computeSpeedConsistency(locations);
        double yawAlignment = computeAlignedYawRatio(locations);
        double yawVariance  = computeYawDeltaVariance(locations);
        double verticalDrift = computeVerticalNoise(locations);
        double pathLength = computeHorizontalPathLength(locations);

        // All six conditions must hold at once; pathLength above 12 blocks keeps standing or tiny
        // movements from qualifying.
        boolean isAutomated = straightness > STRAIGHTNESS_THRESHOLD
                && consistency > CONSISTENCY_THRESHOLD
                && yawAlignment > 0.72
                && yawVariance < 2.4
                && verticalDrift < 0.04
                && pathLength > 12.0;

        if (isAutomated) {
            data.incrementBuffer(new String(decryptString("")), 0.7);
            data.registerSignal(new String(decryptString("")), 0.7, System.currentTimeMillis());
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")),
                        straightness, consistency, yawAlignment, yawVariance, pathLength), event);
                // Resetting to 3 rather than 0 lets a continuing pattern reach the alert level
                // again sooner.
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.45);
        }
    }

    /**
     * Straight-line distance from first to last point divided by the summed step lengths: 1 for a
     * straight run, and a 3-then-4 block L-turn gives 5/7, about 0.71.
     */
    private double computeStraightness(List<Location> positions) {
        if (positions.size() < 2) return 0;
        double idealDistance = positions.get(0).distance(positions.get(positions.size() - 1));
        double pathDistance  = 0;
        for (int i = 0; i < positions.size() - 1; i++) {
            pathDistance += positions.get(i).distance(positions.get(i + 1));
        }
        if (pathDistance <= 0) return 0;
        return idealDistance / pathDistance;
    }

    /**
     * Returns 1 minus the coefficient of variation of step lengths; steps alternating 0.1 and 0.3
     * have mean 0.2 and deviation 0.1, giving 0.5, while equal steps give 1.
     */
    private double computeSpeedConsistency(List<Location> positions) {
        if (positions.size() < 3) return 0;
        List<Double> dists = new ArrayList<>();
        for (int i = 0; i < positions.size() - 1; i++) {
            dists.add(positions.get(i).distance(positions.get(i + 1)));
        }
        double mean = dists.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        if (mean <= 0) return 0;
        double variance = dists.stream().mapToDouble(d -> (d - mean) * (d - mean)).average().orElse(0);
        return Math.max(0, 1.0 - Math.sqrt(variance) / mean);
    }

    /**
     * Fraction of moving steps whose heading lies within 1.25 degrees of a multiple of 45.
     */
    private double computeAlignedYawRatio(List<Location> positions) {
        if (positions.size() < 8) return 0;
        int aligned = 0;
        int total = 0;
        for (int i = 1; i < positions.size(); i++) {
            Location prev = positions.get(i - 1);
            Location curr = positions.get(i);
            double dx = curr.getX() - prev.getX();
            double dz = curr.getZ() - prev.getZ();
            // Steps shorter than 0.06 blocks have a noisy heading and are not counted in either
            // total.
            if (Math.hypot(dx, dz) < 0.06) continue;
            total++;
            // atan2(-dx, dz) follows Minecraft's yaw convention, where 0 faces +Z and 90 faces -X.
            double yaw = Math.toDegrees(Math.atan2(-dx, dz));
            // Folds the heading into [0, 45) even for negative yaw; -44 gives -44 % 45 = -44, then
            // +45 = 1, so the step counts as aligned.
            double mod = ((yaw % 45) + 45) % 45;
            if (mod < 1.25 || mod > 43.75) aligned++;
        }
        return total == 0 ? 0 : (double) aligned / total;
    }

    /**
     * Uses the stored look yaw, not the movement heading; too few real turns returns
     * Double.MAX_VALUE, which fails the under-2.4 test.
     */
    private double computeYawDeltaVariance(List<Location> positions) {
        if (positions.size() < 8) return Double.MAX_VALUE;
        List<Double> deltas = new ArrayList<>();
        for (int i = 1; i < positions.size(); i++) {
            // Wrapping keeps a turn across the seam small: 350 to 10 gives -340, normalized to 20.
            double delta = Math.abs(normalizeYaw(positions.get(i).getYaw() - positions.get(i - 1).getYaw()));
            // Changes of 0.05 degrees or less are treated as no turn and left out of the variance.
            if (delta > 0.05) deltas.add(delta);
        }
        if (deltas.size() < 6) return Double.MAX_VALUE;
        double mean = deltas.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        return deltas.stream().mapToDouble(d -> (d - mean) * (d - mean)).average().orElse(Double.MAX_VALUE);
    }

    /**
     * Mean absolute Y change per step; with fewer than two points it returns 1.0, which fails the
     * under-0.04 test.
     */
    private double computeVerticalNoise(List<Location> positions) {
        if (positions.size() < 2) return 1.0;
        double sum = 0;
        for (int i = 1; i < positions.size(); i++) {
            sum += Math.abs(positions.get(i).getY() - positions.get(i - 1).getY());
        }
        return sum / (positions.size() - 1);
    }

    private double computeHorizontalPathLength(List<Location> positions) {
        double sum = 0;
        for (int i = 1; i < positions.size(); i++) {
            Location a = positions.get(i - 1);
            Location b = positions.get(i);
            sum += Math.hypot(b.getX() - a.getX(), b.getZ() - a.getZ());
        }
        return sum;
    }

    /**
     * Java's % keeps the sign of its left operand, so both corrections are needed to land in
     * [-180, 180).
     */
    private double normalizeYaw(double yaw) {
        yaw %= 360.0;
        if (yaw >= 180.0) yaw -= 360.0;
        if (yaw < -180.0) yaw += 360.0;
        return yaw;
    }

    /**
     * Base64-decodes the argument, then XORs each byte in place with a repeating 16-byte key.
     */
    private static byte[] decryptString(String base64Encoded) {
        byte[] encrypted = Base64.getDecoder().decode(base64Encoded);
        int len = encrypted.length;
        // placeholder key
        byte[] key = new byte[16];
        for (int i = 0; i < len; i++) {
            encrypted[i] ^= key[i % key.length];
        }
        return encrypted;
    }
}
