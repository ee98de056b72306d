/*
 * Watches each player's moves and scores fixed windows of them for path-following automation,
 * using path straightness, evenly spaced move timing, yaw jumps and repeated rotation patterns.
 * onMove skips exempt players, appends each destination to a per-player MovePath, and once it
 * holds 20 points calls checkPath and clears it. checkPath blends five sub-scores into a weighted
 * score, then lowers or raises a buffer and violation count on the player's data and alerts once
 * both pass limits. Per-player state sits in two concurrent maps that onPlayerQuit empties through
 * cleanup.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * MovementCheck5 - 路径分析模块，专门检测Baritone等脚本。
 */
public class MovementCheck5 implements Listener {

    private final Main plugin;
    /**
     * Current window of move samples per player, emptied after every analysis.
     */
    private final Map<UUID, MovePath> paths;
    /**
     * Rotation summaries of the last five analysed windows per player; unlike paths, this outlives
     * each window so cross-window patterns can be compared.
     */
    private final Map<UUID, Deque<RotationTerm>> rotationTerms;

    public MovementCheck5(Main plugin) {
        this.plugin = plugin;
        this.paths = new ConcurrentHashMap<>();
        this.rotationTerms = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        Player player = event.getPlayer();
        if (player.hasPermission(new String(decryptString("")))) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (PlayerModes.inVehicle(player)) return;

        if (data.isLagSpiking() || data.isTeleportExempt() || data.isVelocityExempt()) return;

        UUID uuid = player.getUniqueId();
        // The first tracked move of a player creates that player's path.
        MovePath path = paths.computeIfAbsent(uuid, k -> new MovePath());

        Location to = event.getTo();
        // A move without a destination is dropped before it can enter the path.
        if (to == null) return;

        path.addPoint(to);

        // One point is added per event and the path is cleared after each check, so every analysed
        // window holds exactly 20 points: 20 yaws and pitches and 19 intervals.
        if (path.getSize() >= 20) {
            checkPath(player, data, path);
            path.clear();
        }
    }

    private void checkPath(Player player, PlayerData data, MovePath path) {
        double straightness = computeStraightness(path);
        double timingConsistency = computeTimingConsistency(path);
        double yawConsistency = computeSuddenYawRatio(path);
        double snapScore = computeSnapRatio(path);
        double machineRotationScore = computeMachineRotationScore(player, path);

        double baritoneScore = 0.0;
        // The weights sum to 1.0, so with every sub-score in 0..1 the blend is in 0..1. Example:
        // 0.98, 0.96, 0.8, 0.6 and 1.0 give 0.343 + 0.24 + 0.12 + 0.09 + 0.1 = 0.893.
        baritoneScore += straightness * 0.35;
        baritoneScore += timingConsistency * 0.25;
        baritoneScore += yawConsistency * 0.15;
        baritoneScore += snapScore * 0.15;
        baritoneScore += machineRotationScore * 0.10;

        boolean strongPath = straightness > 0.96 && timingConsistency > 0.94;
        boolean strongRotation = machineRotationScore > 0.86 && snapScore > 0.35;
        // The blend alone is not enough: a combined hit also needs a nearly straight, evenly timed
        // path plus either the strong rotation pattern or a yaw ratio above 0.55.
        boolean combined = baritoneScore > 0.84 && strongPath && (strongRotation || yawConsistency > 0.55);

        // A strong rotation pattern alone still counts as a violation
        if (!combined && !strongRotation) {
            // A clean window drains the buffer by 0.35, so scattered hits decay instead of piling
            // up.
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        int vl = data.incrementCheckViolation(new String(decryptString("")));
        // A combined hit adds 0.7 and a rotation-only hit adds 0.45, so reaching the alert level
        // takes more rotation-only windows.
        data.incrementBuffer(new String(decryptString("")), combined ? 0.7 : 0.45);

        // Both the violation count and the buffer must pass their limits; after an alert the
        // buffer drops to 3.0 rather than zero, so repeat offenders re-alert sooner.
        if (vl >= 7 && data.getBuffer(new String(decryptString(""))) > 8) {
            plugin.sendAlert(player, new String(decryptString("")),
                String.format(
                    new String(decryptString("")),
                    baritoneScore, straightness, timingConsistency, machineRotationScore), null);
            data.setBuffer(new String(decryptString("")), 3.0);
        }
    }

    private double computeStraightness(MovePath path) {
        if (path.getSize() < 10) return 0.0;

        Location first = path.getFirst();
        Location last = path.getLast();

        if (!LocationUtil.sameWorld(first, last)) return 0.0;

        double directDist = first.distance(last);
        double totalLength = path.getTotalLength();

        if (totalLength == 0) return 0.0;

        // Equals direct distance over walked length when the walk is at least as long as the
        // chord. Example: 10 blocks walked for a 9.6-block displacement gives 0.96, which is below
        // the strongPath bar.
        return Math.max(0.0, 1.0 - Math.abs(totalLength - directDist) / totalLength);
    }

    private double computeTimingConsistency(MovePath path) {
        long[] intervals = path.getTimeIntervals();
        if (intervals.length < 5) return 0.0;

        double avg = 0;
        for (long t : intervals) avg += t;
        avg /= intervals.length;

        double variance = 0;
        for (long t : intervals) {
            variance += (t - avg) * (t - avg);
        }
        variance /= intervals.length;
        // Coefficient of variation of the gaps between moves. Example: a mean of 50 ms with a
        // spread of 1 ms gives cv 0.02 and a score of 0.96; cv at or above 0.5 scores 0.
        double cv = Math.sqrt(variance) / avg;

        return Math.max(0.0, 1.0 - cv * 2.0);
    }

    private double computeSuddenYawRatio(MovePath path) {
        float[] yaws = path.getYaws();
        if (yaws.length < 10) return 0.0;

        int sudden = 0;
        for (int i = 1; i < yaws.length; i++) {
            float delta = Math.abs(yaws[i] - yaws[i-1]);
            // Raw yaw differences are used here without wrapping, and only jumps strictly between
            // 45 and 90 degrees count.
            if (delta > 45 && delta < 90) sudden++;
        }

        // With 20 yaws, 6 sudden jumps give 6 / 20 * 2 = 0.6, and 10 or more saturate at 1.0.
        return Math.min(1.0, (double) sudden / yaws.length * 2.0);
    }

    private double computeSnapRatio(MovePath path) {
        float[] yaws = path.getYaws();
        int snaps = 0;
        for (int i = 1; i < yaws.length; i++) {
            float delta = Math.abs(yaws[i] - yaws[i-1]);
            if (delta > 40 && delta < 50) snaps++;
        }
        // Five jumps of 40 to 50 degrees in a window give the full score of 1.0.
        return Math.min(1.0, snaps / 5.0);
    }

    private double computeMachineRotationScore(Player player, MovePath path) {
        float[] yaws = path.getYaws();
        float[] pitches = path.getPitches();
        // A 20-point window passes this bar; shorter paths score zero and add no summary to the
        // history.
        if (yaws.length < 18 || pitches.length < 18) return 0.0;

        List<Double> yawDeltas = new ArrayList<>();
        List<Double> pitchDeltas = new ArrayList<>();
        for (int i = 1; i < yaws.length; i++) {
            yawDeltas.add((double) Math.abs((float) MotionMath.normalizeYaw(yaws[i] - yaws[i - 1])));
            pitchDeltas.add(Math.abs((double) (pitches[i] - pitches[i - 1])));
        }

        double pitchRange = maxValue(pitchDeltas) - minValue(pitchDeltas);
        double yawSum = sumValues(yawDeltas);
        // Pitch deltas are bucketed at a hundredth of a degree, e.g. 0.123 becomes 12, so few
        // distinct buckets means coarse, repeated pitch steps.
        int pitchDistinct = countDistinctBuckets(pitchDeltas, 100.0);
        double yawRange = maxValue(yawDeltas) - minValue(yawDeltas);
        RotationTerm term = new RotationTerm(yawRange, pitchRange, yawSum, pitchDistinct);
        Deque<RotationTerm> terms = rotationTerms.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>());
        terms.addLast(term);
        // Only the five newest window summaries are kept, giving a fixed history for the
        // cross-window test.
        while (terms.size() > 5) {
            terms.removeFirst();
        }

        double score = 0.0;
        // Frozen or low-variety pitch while yaw still turns more than 18 degrees in total earns
        // the largest single-window share.
        if (pitchRange < 0.009 || pitchDistinct < 8) {
            if (yawSum > 18.0) {
                score += 0.42;
            }
        }
        if (yawRange < 3.0 && pitchRange < 2.5 && yawSum > 24.0) {
            score += 0.28;
        }
        // The history test runs only once five windows exist and rewards summaries that stay
        // nearly identical from window to window with a lot of yaw turning.
        if (terms.size() >= 5) {
            List<Double> distinctTerms = new ArrayList<>();
            List<Double> yawRanges = new ArrayList<>();
            List<Double> pitchRanges = new ArrayList<>();
            List<Double> yawSums = new ArrayList<>();
            for (RotationTerm rotationTerm : terms) {
                distinctTerms.add((double) rotationTerm.pitchDistinct);
                yawRanges.add(rotationTerm.yawRange);
                pitchRanges.add(rotationTerm.pitchRange);
                yawSums.add(rotationTerm.yawSum);
            }
            double distinctVariance = varianceValues(distinctTerms);
            double avgDistinct = averageValues(distinctTerms);
            double avgYawRange = averageValues(yawRanges);
            double avgPitchRange = averageValues(pitchRanges);
            double avgYawSum = averageValues(yawSums);
            if (distinctVariance < 4.0 && avgDistinct < 36.0
                && avgYawRange < 3.5 && avgPitchRange < 3.0 && avgYawSum > 70.0) {
                score += 0.45;
            }
        }
        // The three parts can reach 1.15, so the result is capped at 1.0.
        return Math.min(1.0, score);
    }

    private int countDistinctBuckets(List<Double> values, double scale) {
        Set<Integer> distinct = new HashSet<>();
        for (double value : values) {
            // Rounding after scaling means deltas closer than about half a bucket merge into one
            // value.
            distinct.add((int) Math.round(Math.abs(value) * scale));
        }
        return distinct.size();
    }

    private double minValue(List<Double> values) {
        double min = Double.MAX_VALUE;
        for (double value : values) {
            min = Math.min(min, value);
        }
        // An empty list leaves the start value in place, so 0.0 is returned instead of an extreme
        // value; maxValue does the same.
        return min == Double.MAX_VALUE ? 0.0 : min;
    }

    private double maxValue(List<Double> values) {
        double max = -Double.MAX_VALUE;
        for (double value : values) {
            max = Math.max(max, value);
        }
        return max == -Double.MAX_VALUE ? 0.0 : max;
    }

    private double sumValues(List<Double> values) {
        double sum = 0.0;
        for (double value : values) {
            sum += value;
        }
        return sum;
    }

    private double averageValues(List<Double> values) {
        if (values.isEmpty()) {
            return 0.0;
        }
        return sumValues(values) / values.size();
    }

    private double varianceValues(List<Double> values) {
        // Population variance, dividing by the count; fewer than two values yield 0.0.
        if (values.size() < 2) {
            return 0.0;
        }
        double avg = averageValues(values);
        double variance = 0.0;
        for (double value : values) {
            double delta = value - avg;
            variance += delta * delta;
        }
        return variance / values.size();
    }

    /**
     * Summary of one window's rotation, stored in rotationTerms for the five-window comparison.
     */
    private static class RotationTerm {
        private final double yawRange;
        private final double pitchRange;
        private final double yawSum;
        private final int pitchDistinct;

        private RotationTerm(double yawRange, double pitchRange, double yawSum, int pitchDistinct) {
            this.yawRange = yawRange;
            this.pitchRange = pitchRange;
            this.yawSum = yawSum;
            this.pitchDistinct = pitchDistinct;
        }
    }

    /**
     * Ordered samples of one player's moves, each stamped with the wall-clock time at which it was
     * added, capped at the 50 newest.
     */
    private static class MovePath {
        private final Deque<PathPoint> points = new ArrayDeque<>();

        public MovePath() {}

        public void addPoint(Location loc) {
            points.addLast(new PathPoint(loc, System.currentTimeMillis()));
            if (points.size() > 50) points.removeFirst();
        }

        public int getSize() { return points.size(); }
        public void clear() { points.clear(); }

        public Location getFirst() {
            PathPoint p = points.peekFirst();
            return p != null ? p.getLocation() : null;
        }

        public Location getLast() {
            PathPoint p = points.peekLast();
            return p != null ? p.getLocation() : null;
        }

        /**
         * Segments whose ends lie in different worlds add nothing, so a world change shortens the
         * walked length instead of failing.
         */
        public double getTotalLength() {
            double total = 0;
            Location prev = null;
            for (PathPoint p : points) {
                Location loc = p.getLocation();
                if (prev != null && LocationUtil.sameWorld(prev, loc)) {
                    total += prev.distance(loc);
                }
                prev = loc;
            }
            return total;
        }

        public long[] getTimeIntervals() {
            long[] intervals = new long[Math.max(0, points.size() - 1)];
            int idx = 0;
            // Zero marks that no earlier sample exists, so the first point only seeds prevTime and
            // the array has one fewer entry than there are points.
            long prevTime = 0;
            for (PathPoint p : points) {
                if (prevTime > 0) {
                    intervals[idx++] = p.getTimestamp() - prevTime;
                }
                prevTime = p.getTimestamp();
            }
            return intervals;
        }

        public float[] getYaws() {
            float[] yaws = new float[points.size()];
            int i = 0;
            for (PathPoint p : points) yaws[i++] = p.getLocation().getYaw();
            return yaws;
        }

        public float[] getPitches() {
            float[] pitches = new float[points.size()];
            int i = 0;
            for (PathPoint p : points) pitches[i++] = p.getLocation().getPitch();
            return pitches;
        }
    }

    private static class PathPoint {
        private final Location location;
        private final long timestamp;

        public PathPoint(Location location, long timestamp) {
            this.location = location;
            this.timestamp = timestamp;
        }

        public Location getLocation() { return location; }
        public long getTimestamp() { return timestamp; }
    }

    public void cleanup(UUID uuid) {
        // The maps reject null keys, so a null id is turned away before remove is called.
        if (uuid == null) return;
        paths.remove(uuid);
        rotationTerms.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Leaving players lose both their window and their rotation history, so a rejoin starts
        // fresh.
        cleanup(event.getPlayer().getUniqueId());
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16]; // placeholder key
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
