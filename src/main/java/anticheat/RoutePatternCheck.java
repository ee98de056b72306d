/*
 * Each player gets a sampling window of move destinations and timestamps, kept in a concurrent map
 * by UUID and removed on quit. A move is skipped under lag, exemption, ping over 180 or ping
 * variance over 70, or within 2.5 s of placing a block or 2 s of an attack or entity interaction.
 * Once 25 samples exist, evaluateSamples scores timing regularity, repeated step lengths,
 * same-block repeats and right-angle or reversing turns. It weighs them into one score, grows or
 * drains the buffer and clears the window. Because clearing follows every evaluation and samples
 * are added only here, each evaluation sees exactly 25 samples.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class RoutePatternCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, PositionSampleWindow> positionSamples;

    public RoutePatternCheck(Main plugin) {
        this.plugin = plugin;
        this.positionSamples = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        Player player = event.getPlayer();
        if (player.hasPermission(new String(decryptString("")))) return;

        PlayerData data = plugin.getData(player);
        if (data == null || PlayerModes.inVehicle(player)) return;
        if (data.isLagSpiking() || data.isTeleportExempt() || data.isVelocityExempt()
                || data.getPing() > 180 || data.getPingVariance() > 70.0) return;

        if (System.currentTimeMillis() - data.getLastBlockPlace() < 2500L) return;
        if (System.currentTimeMillis() - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 2000L) return;

        // The window is created on a player's first qualifying move.
        PositionSampleWindow samples = positionSamples.computeIfAbsent(player.getUniqueId(), k -> new PositionSampleWindow());
        Location to = event.getTo();
        Location from = event.getFrom();
        if (to == null || from == null) return;

        samples.addPosition(to, System.currentTimeMillis());
        if (samples.getPositionCount() >= 25) evaluateSamples(player, data, samples);
    }

    private void evaluateSamples(Player player, PlayerData data, PositionSampleWindow samples) {
        double regularity = computeIntervalRegularity(samples);
        double repeatedPath = computeRepeatedPathScore(samples);
        double identicalPos = computeIdenticalPositionScore(samples);
        double turnPattern = computeSystematicTurnScore(samples);
        // Weights sum to 1.0; with the other three at 1 and identicalPos at 0 the score is 0.85,
        // under 0.88. Since identicalPos is either 0 or at least 0.78, any flag needs it nonzero.
        double suspicionScore = regularity * 0.2 + repeatedPath * 0.3 + identicalPos * 0.15 + turnPattern * 0.35;

        boolean suspicious = repeatedPath > 0.82 && turnPattern > 0.55;
        if (suspicionScore > 0.88 && suspicious && regularity > 0.55) {
            data.incrementBuffer(new String(decryptString("")), 0.65);
            if (data.getBuffer(new String(decryptString(""))) > 18.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), suspicionScore, repeatedPath, identicalPos, turnPattern), null);
                // Resetting to 6 keeps part of the built-up evidence after an alert.
                data.setBuffer(new String(decryptString("")), 6.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.7);
        }
        // Clearing starts a fresh batch, so windows never overlap between verdicts.
        samples.clear();
    }

    private double computeIntervalRegularity(PositionSampleWindow samples) {
        long[] intervals = samples.getTimeIntervals();
        if (intervals.length < 10) return 0.0;
        double mean = 0, variance = 0;
        for (long interval : intervals) mean += interval;
        mean /= intervals.length;
        if (mean <= 0) return 0.0;
        for (long interval : intervals) {
            double diff = interval - mean;
            variance += diff * diff;
        }
        variance /= intervals.length;
        double stdDev = Math.sqrt(variance);
        double coefficientVar = stdDev / mean;
        // Coefficient of variation scaled by 3: a value of 0.1 yields 0.7, and anything at or
        // above 1/3 yields 0.
        return Math.max(0.0, 1.0 - coefficientVar * 3.0);
    }

    /**
     * Compares every pair of step lengths. With 25 positions there are 24 steps and 276 pairs, and
     * 50 pairs within 0.01 blocks of each other give the full 1.0.
     */
    private double computeRepeatedPathScore(PositionSampleWindow samples) {
        Location[] positions = samples.getPositions();
        if (positions.length < 15) return 0.0;
        int repeatedCount = 0;
        for (int i = 1; i < positions.length; i++) {
            for (int j = i + 1; j < positions.length; j++) {
                // Both steps must stay in one world, since distance throws across worlds.
                if (LocationUtil.sameWorld(positions[i], positions[i - 1]) && LocationUtil.sameWorld(positions[j], positions[j - 1])) {
                    double dist1 = positions[i].distance(positions[i - 1]);
                    double dist2 = positions[j].distance(positions[j - 1]);
                    if (Math.abs(dist1 - dist2) < 0.01) repeatedCount++;
                }
            }
        }
        return Math.min(1.0, repeatedCount / 50.0);
    }

    private double computeIdenticalPositionScore(PositionSampleWindow samples) {
        Location[] positions = samples.getPositions();
        if (positions.length < 10) return 0.0;
        int identical = 0;
        for (int i = 1; i < positions.length; i++) {
            if (positions[i].getBlockX() == positions[i - 1].getBlockX()
                    && positions[i].getBlockY() == positions[i - 1].getBlockY()
                    && positions[i].getBlockZ() == positions[i - 1].getBlockZ()) {
                identical++;
            }
        }
        // Divides by samples, not steps, so 25 samples top out at 24/25 = 0.96. Twenty repeats
        // give 0.8, while nineteen give 0.76, which is floored to 0.
        double pct = (double) identical / positions.length;
        return pct < 0.78 ? 0 : Math.min(1.0, pct);
    }

    private double computeSystematicTurnScore(PositionSampleWindow samples) {
        float[] yaws = samples.getYaws();
        if (yaws.length < 10) return 0.0;
        int systematicTurns = 0;
        for (int i = 1; i < yaws.length; i++) {
            // Raw absolute difference of stored yaws: 0 then 90.5 counts, and 10 then 200 counts
            // as 190.
            float yawChange = Math.abs(yaws[i] - yaws[i - 1]);
            if ((yawChange > 85.0f && yawChange < 95.0f) || yawChange > 175.0f) systematicTurns++;
        }
        // Fourteen such turns saturate the score at 1.0.
        return Math.min(1.0, systematicTurns / 14.0);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Dropping the window on quit stops the map from holding entries for departed players.
        positionSamples.remove(event.getPlayer().getUniqueId());
    }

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

    private static class PositionSampleWindow {
        private final Deque<PositionEntry> positions = new ArrayDeque<>();
        public PositionSampleWindow() {}
        public void addPosition(Location loc, long time) {
            positions.addLast(new PositionEntry(loc, time));
            // Caps the window at 50 entries by dropping the oldest.
            if (positions.size() > 50) positions.removeFirst();
        }
        public void clear() { positions.clear(); }
        public int getPositionCount() { return positions.size(); }
        public Location[] getPositions() {
            Location[] result = new Location[positions.size()];
            int i = 0;
            for (PositionEntry entry : positions) result[i++] = entry.location;
            return result;
        }
        public float[] getYaws() {
            float[] result = new float[positions.size()];
            int i = 0;
            for (PositionEntry entry : positions) result[i++] = entry.location.getYaw();
            return result;
        }
        /**
         * Yields one fewer interval than entries; lastTime 0 marks that no entry has been seen
         * yet, which relies on timestamps being positive.
         */
        public long[] getTimeIntervals() {
            long[] intervals = new long[Math.max(0, positions.size() - 1)];
            int i = 0;
            long lastTime = 0;
            for (PositionEntry entry : positions) {
                if (lastTime > 0) intervals[i++] = entry.time - lastTime;
                lastTime = entry.time;
            }
            return intervals;
        }

        private static class PositionEntry {
            private final Location location;
            private final long time;
            public PositionEntry(Location location, long time) { this.location = location; this.time = time; }
        }
    }
}
