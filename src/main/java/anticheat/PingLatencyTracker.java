/*
 * Keeps, per player UUID, a rolling window of the last 30 non-negative transaction ping samples,
 * and uses its mean and variance to judge whether a new ping reading is an outlier. recordLatency
 * feeds the window. zScore, isSuspicious and cappedLatency read it, and each returns a neutral
 * answer (0, false, or the ping unchanged) until 8 samples exist. cleanup drops a player's window.
 * The windows sit in a concurrent map, and each window synchronizes its own updates and reads.
 */
package anticheat;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PingLatencyTracker {

    private static final int    WINDOW_SIZE       = 30;
    /**
     * A ping must be at least 3.5 standard deviations above the window mean, and also more than
     * SUSPICION_RATIO times that mean, to count as suspicious.
     */
    private static final double Z_THRESHOLD       = 3.5;
    private static final double SUSPICION_RATIO   = 2.0;
    private static final int    MIN_SAMPLES       = 8;

    private final ConcurrentHashMap<UUID, LatencyWindow> windows = new ConcurrentHashMap<>();

    public void recordLatency(UUID uuid, int transactionPingMs) {
        if (uuid == null || transactionPingMs < 0) return;
        // computeIfAbsent creates the window atomically, so two threads recording a player's first
        // sample share one window.
        windows.computeIfAbsent(uuid, k -> new LatencyWindow()).add(transactionPingMs);
    }

    public double zScore(UUID uuid, int currentPingMs) {
        LatencyWindow w = windows.get(uuid);
        if (w == null || w.count < MIN_SAMPLES) return 0.0;
        double mean     = w.mean();
        double variance = w.variance();
        // Zero variance, such as eight identical 40 ms samples, gives no scale, so the score is 0
        // instead of a division by zero.
        if (variance <= 0.0) return 0.0;
        // Example: a mean of 50 and a variance of 100 give an sd of 10, so a ping of 90 scores
        // (90-50)/10 = 4.0.
        return (currentPingMs - mean) / Math.sqrt(variance);
    }

    public boolean isSuspicious(UUID uuid, int currentPingMs) {
        LatencyWindow w = windows.get(uuid);
        if (w == null || w.count < MIN_SAMPLES) return false;

        double z = zScore(uuid, currentPingMs);
        // Both tests must pass. With mean 50 and sd 10, a ping of 90 has z 4.0 but is below 100
        // and is not suspicious, while a ping of 120 passes both.
        if (z < Z_THRESHOLD) return false;

        double mean = w.mean();
        return currentPingMs > (mean * SUSPICION_RATIO);
    }

    public int cappedLatency(UUID uuid, int currentPingMs) {
        LatencyWindow w = windows.get(uuid);
        if (w == null || w.count < MIN_SAMPLES) return currentPingMs;
        if (!isSuspicious(uuid, currentPingMs)) return currentPingMs;

        // Example: a mean of 50 gives a cap of 100, so a suspicious ping of 180 is reported as
        // 100. The cap is at least 1 ms so that a near-zero mean never caps to 0.
        int cap = (int) Math.round(w.mean() * SUSPICION_RATIO);
        return Math.min(currentPingMs, Math.max(cap, 1));
    }

    public int sampleCount(UUID uuid) {
        LatencyWindow w = windows.get(uuid);
        return w == null ? 0 : w.count;
    }

    public void cleanup(UUID uuid) {
        if (uuid != null) windows.remove(uuid);
    }

    private static final class LatencyWindow {
        /**
         * This is a circular buffer. index is the next slot to write, and count grows to
         * WINDOW_SIZE and then stays there.
         */
        final int[] window = new int[WINDOW_SIZE];
        int count = 0;
        int index = 0;

        /**
         * Running sums give the mean and variance without rescanning the buffer. The squares are
         * widened to long before multiplying so that large pings cannot overflow int.
         */
        long sum   = 0;
        long sumSq = 0;

        synchronized void add(int value) {
            // Once the buffer is full, the oldest value, which sits at index, is removed from both
            // sums before its slot is overwritten.
            if (count == WINDOW_SIZE) {
                int old = window[index];
                sum   -= old;
                sumSq -= (long) old * old;
            } else {
                count++;
            }

            window[index] = value;
            sum   += value;
            sumSq += (long) value * value;

            index = (index + 1) % WINDOW_SIZE;
        }

        synchronized double mean() {
            return count == 0 ? 0.0 : (double) sum / count;
        }

        synchronized double variance() {
            if (count == 0) return 0.0;
            double m       = mean();
            double meanSq  = (double) sumSq / count;
            // Population variance is taken as E[x²] minus mean². It is clamped at 0 because
            // floating-point rounding can leave it slightly negative.
            double var     = meanSq - (m * m);
            return var > 0.0 ? var : 0.0;
        }
    }
}
