/*
 * Watches each player's move events for unusually smooth, evenly paced camera rotation and feeds
 * the result into per-player buffers in PlayerData. onMove turns each move into absolute yaw and
 * pitch deltas. A near-still move resets the player's RotationHistory; any other move appends a
 * timestamped sample. Once 45 samples collect, analyzeCinematic scores the window and the history
 * is cleared. The score blends three measures: how much per-sample speed varies, how steadily
 * speed changes, and how evenly the samples are spaced in time.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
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

public class CinematicRotationCheck implements Listener {
    private final Main plugin;
    /**
     * Per-player rotation windows keyed by UUID. computeIfAbsent on the concurrent map creates a
     * history on first use, and onPlayerQuit removes it.
     */
    private final Map<UUID, RotationHistory> histories;

    public CinematicRotationCheck(Main plugin) {
        this.plugin = plugin;
        this.histories = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Players with the decoded permission, or moves arriving while the check is disabled,
        // leave no trace in the history or buffer.
        if (player.hasPermission(new String(decryptString("")))) return;
        if (!plugin.isCheckEnabled(
                new String(decryptString("")),
                new String(decryptString("")))) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        // getTo can be null. Such a move records nothing.
        if (to == null) return;

        // The yaw difference goes through MotionMath.normalizeYaw before its absolute value is
        // taken. Pitch uses the plain difference.
        float yawDelta = Math.abs((float) MotionMath.normalizeYaw(to.getYaw() - from.getYaw()));
        float pitchDelta = Math.abs(to.getPitch() - from.getPitch());

        // A combined turn under 0.035 counts as no rotation. The window is wiped so that only an
        // unbroken run of turning moves is analysed, and the buffer eases by 0.35.
        if (yawDelta + pitchDelta < 0.035D) {
            RotationHistory history = histories.computeIfAbsent(player.getUniqueId(), uuid -> new RotationHistory());
            history.clear();
            PlayerData data = plugin.getData(player);
            if (data != null) {
                data.decrementBuffer(new String(decryptString("")), 0.35D);
            }
            return;
        }

        RotationHistory history = histories.computeIfAbsent(player.getUniqueId(), uuid -> new RotationHistory());
        history.addRotation(yawDelta, pitchDelta, System.currentTimeMillis());
        if (plugin.getSessionTracker() != null) plugin.getSessionTracker().recordRotationSample(player, yawDelta, pitchDelta);

        // Each move adds one sample and analysis clears the window, so analysis sees exactly 45
        // samples. The 60-sample cap in RotationHistory is not reached on this path.
        if (history.getSize() >= 45) {
            analyzeCinematic(player, history);
            history.clear();
        }
    }

    /**
     * Each component lies in 0..1 and the weights sum to 1. For example, smoothness 1.0, linearity
     * 0.95 and consistency 0.8 give 0.45 + 0.3325 + 0.16 = 0.9425, which is below the 0.965 bar.
     */
    private void analyzeCinematic(Player player, RotationHistory history) {
        double smoothness = smoothnessScore(history);
        double linearity = linearityScore(history);
        double consistency = consistencyScore(history);
        double totalRotation = history.getTotalRotation();
        double averageRotation = totalRotation / Math.max(1, history.getSize());
        double score = smoothness * 0.45D + linearity * 0.35D + consistency * 0.20D;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // Windows with under 35 total rotation, or with an average per-sample turn outside
        // 0.25..12, are not judged and lower the buffer by 1.
        if (totalRotation < 35.0D || averageRotation < 0.25D || averageRotation > 12.0D) {
            data.decrementBuffer(new String(decryptString("")), 1.0D);
            return;
        }

        // All four thresholds must hold. The buffer grows by 1 per qualifying window, and at 8 a
        // violation and an alert fire. The buffer is then cut to 5, so the next alert needs three
        // more qualifying windows.
        if (score > 0.965D && smoothness > 0.985D && linearity > 0.92D && consistency > 0.70D) {
            data.incrementBuffer(new String(decryptString("")), 1.0D);
            if (data.getBuffer(new String(decryptString(""))) >= 8.0D) {
                data.incrementCheckViolation(new String(decryptString("")));
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), score, smoothness, linearity), null);
                data.setBuffer(new String(decryptString("")), Math.min(5.0D, data.getBuffer(new String(decryptString("")))));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.75D);
        }
    }

    /**
     * Uses the coefficient of variation of the speeds (standard deviation over mean), scaled by
     * 2.35 and floored at 0. For example, mean 2.0 and deviation 0.1 give cv 0.05 and a score of 1
     * − 0.1175 = 0.8825. Fewer than 20 samples, or a mean under 0.05, yields 0.
     */
    private double smoothnessScore(RotationHistory history) {
        double[] speeds = history.getRotationSpeeds();
        if (speeds.length < 20) return 0.0D;

        double mean = mean(speeds);
        if (mean < 0.05D) return 0.0D;
        double variance = variance(speeds, mean);
        double cv = Math.sqrt(variance) / mean;
        return Math.max(0.0D, 1.0D - cv * 2.35D);
    }

    /**
     * Counts positions where the change in acceleration is under 0.035 and divides by the
     * speeds.length − 2 such positions. Speeds 1.0, 1.1, 1.2 give accelerations 0.1 and 0.1, so
     * that position counts.
     */
    private double linearityScore(RotationHistory history) {
        double[] speeds = history.getRotationSpeeds();
        if (speeds.length < 20) return 0.0D;

        int lowAccelerationChanges = 0;
        for (int i = 2; i < speeds.length; i++) {
            double acceleration = speeds[i] - speeds[i - 1];
            double previousAcceleration = speeds[i - 1] - speeds[i - 2];
            if (Math.abs(acceleration - previousAcceleration) < 0.035D) {
                lowAccelerationChanges++;
            }
        }
        return (double) lowAccelerationChanges / (speeds.length - 2);
    }

    /**
     * Gaps between timestamps are floored at 1 ms. The score is 1 − 3·cv, so gaps alternating 45
     * and 55 ms (cv 0.1) score exactly 0.70. analyzeCinematic requires more than that.
     */
    private double consistencyScore(RotationHistory history) {
        long[] times = history.getTimestamps();
        if (times.length < 20) return 0.0D;
        double[] deltas = new double[times.length - 1];
        for (int i = 1; i < times.length; i++) {
            deltas[i - 1] = Math.max(1L, times[i] - times[i - 1]);
        }
        double mean = mean(deltas);
        if (mean <= 0.0D) return 0.0D;
        double variance = variance(deltas, mean);
        double cv = Math.sqrt(variance) / mean;
        return Math.max(0.0D, 1.0D - cv * 3.0D);
    }

    /**
     * Every caller checks the array length first, so this never divides by zero.
     */
    private double mean(double[] values) {
        double sum = 0.0D;
        for (double value : values) {
            sum += value;
        }
        return sum / values.length;
    }

    /**
     * Population variance: it divides by n, not n − 1.
     */
    private double variance(double[] values, double mean) {
        double variance = 0.0D;
        for (double value : values) {
            double diff = value - mean;
            variance += diff * diff;
        }
        return variance / values.length;
    }

    /**
     * An oldest-first window of samples. Every accessor walks the deque in the same order, so
     * speeds[i] and timestamps[i] describe the same move.
     */
    private static class RotationHistory {
        private final Deque<RotationSample> samples;

        public RotationHistory() {
            this.samples = new ArrayDeque<>();
        }

        public void addRotation(float yawDelta, float pitchDelta, long timestamp) {
            samples.addLast(new RotationSample(yawDelta, pitchDelta, timestamp));
            if (samples.size() > 60) {
                samples.removeFirst();
            }
        }

        public int getSize() {
            return samples.size();
        }

        public void clear() {
            samples.clear();
        }

        public double[] getRotationSpeeds() {
            double[] speeds = new double[samples.size()];
            int index = 0;
            for (RotationSample sample : samples) {
                speeds[index++] = sample.getRotationSpeed();
            }
            return speeds;
        }

        public double getTotalRotation() {
            double total = 0.0D;
            for (RotationSample sample : samples) {
                total += sample.getRotationSpeed();
            }
            return total;
        }

        public long[] getTimestamps() {
            long[] times = new long[samples.size()];
            int index = 0;
            for (RotationSample sample : samples) {
                times[index++] = sample.getTime();
            }
            return times;
        }
    }

    /**
     * The rotation speed is the plain sum of the two absolute deltas, not a Euclidean length.
     */
    private static class RotationSample {
        private final float yawDelta;
        private final float pitchDelta;
        private final long time;

        public RotationSample(float yawDelta, float pitchDelta, long time) {
            this.yawDelta = yawDelta;
            this.pitchDelta = pitchDelta;
            this.time = time;
        }

        public double getRotationSpeed() {
            return yawDelta + pitchDelta;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * Null-safe removal. onPlayerQuit routes through it, so a returning player starts with an
     * empty window.
     */
    public void cleanup(UUID uuid) {
        if (uuid == null) {
            return;
        }
        histories.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        cleanup(uuid);
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key
    private static byte[] decryptString(String encryptedString) {
        byte[] encrypted = Base64.getDecoder().decode(encryptedString);
        byte[] keyBytes = "XOR_KEY_16_BYTES".getBytes(StandardCharsets.US_ASCII);
        
        // Each decoded byte is XORed with the key byte at its index modulo 16, and the key repeats
        // over longer input. Callers build Strings with the platform default charset.
        byte[] decrypted = new byte[encrypted.length];
        for (int i = 0; i < encrypted.length; i++) {
            decrypted[i] = (byte) (encrypted[i] ^ keyBytes[i % keyBytes.length]);
        }
        
        return decrypted;
    }

}
