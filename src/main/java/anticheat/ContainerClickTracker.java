package anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-player timing of quick-move (shift-click) packets inside an open container window. A run is a
 * chain of quick moves with short gaps; its median interval tells a too-fast run (FAST) and a run whose
 * intervals barely vary (CONSISTENT) from human looting.
 */
public final class ContainerClickTracker {

    public enum QuickMoveVerdict {
        NONE,
        FAST,
        CONSISTENT
    }

    /** A longer pause between two quick moves ends the run. */
    private static final long RUN_GAP_MS = 750L;
    private static final int MAX_INTERVALS = 12;
    private static final int MIN_FAST_INTERVALS = 4;
    private static final int MIN_CONSISTENT_INTERVALS = 7;
    private static final double FAST_MEDIAN_MS = 40.0;
    private static final double CONSISTENT_MEDIAN_MS = 160.0;
    private static final double CONSISTENT_SPREAD_MS = 2.5;

    private final ArrayDeque<Long> intervals = new ArrayDeque<>();
    private long lastQuickMove;
    private int lastSlot = -1;
    private double lastMedian;
    private final boolean stealable = true;

    /** Whether the open window is a storage container whose contents can be looted. */
    public boolean isStealable() {
        return stealable;
    }

    /** Median interval (ms) of the last run that was judged. */
    public synchronized double lastMedian() {
        return lastMedian;
    }

    public synchronized void resetRun() {
        intervals.clear();
        lastQuickMove = 0L;
        lastSlot = -1;
    }

    public synchronized QuickMoveVerdict onQuickMove(long now, int rawSlot) {
        long last = lastQuickMove;
        int prevSlot = lastSlot;
        lastQuickMove = now;
        lastSlot = rawSlot;
        if (last <= 0L || now < last || now - last > RUN_GAP_MS) {
            intervals.clear();
            return QuickMoveVerdict.NONE;
        }
        // A repeated packet for the same slot moves nothing new
        if (rawSlot == prevSlot) {
            return QuickMoveVerdict.NONE;
        }
        intervals.addLast(now - last);
        while (intervals.size() > MAX_INTERVALS) intervals.pollFirst();
        if (intervals.size() < MIN_FAST_INTERVALS) {
            return QuickMoveVerdict.NONE;
        }

        List<Long> sorted = new ArrayList<>(intervals);
        Collections.sort(sorted);
        double median = median(sorted);
        lastMedian = median;

        QuickMoveVerdict verdict = QuickMoveVerdict.NONE;
        if (median < FAST_MEDIAN_MS) {
            verdict = QuickMoveVerdict.FAST;
        } else if (sorted.size() >= MIN_CONSISTENT_INTERVALS && median < CONSISTENT_MEDIAN_MS) {
            List<Long> deviations = new ArrayList<>(sorted.size());
            for (long v : sorted) deviations.add(Math.round(Math.abs(v - median) * 10.0));
            Collections.sort(deviations);
            double mad = median(deviations) / 10.0;
            if (mad <= CONSISTENT_SPREAD_MS) verdict = QuickMoveVerdict.CONSISTENT;
        }
        if (verdict != QuickMoveVerdict.NONE) {
            // A judged run starts over, so one run raises one verdict
            intervals.clear();
        }
        return verdict;
    }

    private static double median(List<Long> sorted) {
        int n = sorted.size();
        if (n == 0) return 0.0;
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
    }
}
