package anticheat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

/**
 * One player's attack clicks: each click updates the interval statistics of the recent clicks and
 * reports whether their timing looks machine-made (too regular, repeating a cycle, or bunched).
 */
public class ClickAnalyzer {

    private static final int MAX_CLICKS = 32;
    /** Longer pauses are not part of a click series. */
    private static final long MAX_INTERVAL_MS = 1000L;
    private static final int MIN_SAMPLES = 12;
    private static final int MIN_CYCLE_SAMPLES = 16;
    /** Regularity only matters at 4 cps and more. */
    private static final double MAX_REGULAR_MEAN_MS = 250.0;
    private static final double REGULAR_CV = 0.08;
    /** Above 20 cps the rate alone is suspicious. */
    private static final double MIN_HUMAN_MEAN_MS = 50.0;
    private static final double CYCLE_CORRELATION = 0.7;
    private static final double MIN_CYCLE_STD_MS = 5.0;
    private static final long BURST_WINDOW_MS = 100L;
    private static final int BURST_CLICKS = 3;

    private final Deque<Long> clicks = new ArrayDeque<>();

    public synchronized ClickStats recordClick(long now) {
        Long last = clicks.peekLast();
        if (last != null && (now - last > MAX_INTERVAL_MS || now < last)) {
            clicks.clear();
        }
        clicks.addLast(now);
        while (clicks.size() > MAX_CLICKS) clicks.pollFirst();

        int burst = 0;
        for (Iterator<Long> it = clicks.descendingIterator(); it.hasNext(); ) {
            if (now - it.next() > BURST_WINDOW_MS) break;
            burst++;
        }

        double[] intervals = new double[clicks.size() - 1];
        long prev = -1L;
        int i = 0;
        for (long t : clicks) {
            if (prev >= 0L) intervals[i++] = t - prev;
            prev = t;
        }
        return new ClickStats(intervals, burst);
    }

    public static final class ClickStats {
        private final int samples;
        private final double mean;
        private final double std;
        private final double cv;
        private final double cycle;
        private final int burst;

        ClickStats(double[] intervals, int burst) {
            this.samples = intervals.length;
            this.mean = MotionMath.mean(intervals);
            this.std = MotionMath.standardDeviation(intervals);
            this.cv = mean > 0.0 ? std / mean : 0.0;
            this.cycle = strongestCycle(intervals, mean);
            this.burst = burst;
        }

        /** Largest autocorrelation of the intervals at a lag of 2 to 5 clicks. */
        private static double strongestCycle(double[] v, double mean) {
            if (v.length < MIN_CYCLE_SAMPLES) return 0.0;
            double denom = 0.0;
            for (double x : v) denom += (x - mean) * (x - mean);
            if (denom <= 0.0) return 0.0;
            double best = 0.0;
            for (int lag = 2; lag <= 5; lag++) {
                double num = 0.0;
                for (int k = lag; k < v.length; k++) num += (v[k] - mean) * (v[k - lag] - mean);
                best = Math.max(best, num / denom * v.length / (v.length - lag));
            }
            return best;
        }

        /** Intervals too regular for a hand at 4+ cps, or a rate above 20 cps. */
        public boolean isSuspicious() {
            if (samples < MIN_SAMPLES || mean <= 0.0) return false;
            return mean < MIN_HUMAN_MEAN_MS || (mean <= MAX_REGULAR_MEAN_MS && cv < REGULAR_CV);
        }

        /** The intervals repeat a short sequence. */
        public boolean isCyclicPattern() {
            return samples >= MIN_CYCLE_SAMPLES && std >= MIN_CYCLE_STD_MS && cycle >= CYCLE_CORRELATION;
        }

        /** Several clicks bunched into one short window ending with this click. */
        public boolean hasBurstPattern() {
            return burst >= BURST_CLICKS;
        }

        public String describe() {
            double cps = mean > 0.0 ? 1000.0 / mean : 0.0;
            return String.format(Locale.ROOT, "cps=%.1f cv=%.3f cycle=%.2f burst=%d n=%d", cps, cv, cycle, burst, samples);
        }
    }
}
