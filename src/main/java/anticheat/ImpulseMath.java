/*
 * Classifies a vertical position change per move against fixed bands and tests whether a run of
 * recent changes is locked, meaning nearly identical. The three range predicates are inclusive at
 * both ends and share the 1.50 ceiling. The lock tests read only the first count entries of a
 * caller-supplied array, combining spread and mean.
 */
package anticheat;

public final class ImpulseMath {
    public static final double MIN_IMPULSE_Y = 0.22;
    public static final double MAX_IMPULSE_Y = 1.50;
    public static final double HIGH_IMPULSE_Y = 0.30;
    public static final double BLATANT_IMPULSE_Y = 0.55;
    public static final double LOCK_SPREAD = 0.07;
    public static final double FORCED_MEAN_Y = 0.28;

    private ImpulseMath() {}

    public static boolean isImpulseRange(double dy) {
        return dy >= MIN_IMPULSE_Y && dy <= MAX_IMPULSE_Y;
    }

    public static boolean isHighImpulse(double dy) {
        return dy >= HIGH_IMPULSE_Y && dy <= MAX_IMPULSE_Y;
    }

    public static boolean isBlatantImpulse(double dy) {
        return dy >= BLATANT_IMPULSE_Y && dy <= MAX_IMPULSE_Y;
    }

    /**
     * Takes max minus min over the first count entries. For null or fewer than two values it
     * returns positive infinity, so any spread-within-limit test fails. Example: {0.42, 0.40,
     * 0.45} gives 0.05.
     */
    public static double spread(double[] values, int count) {
        if (values == null || count < 2) return Double.POSITIVE_INFINITY;
        double min = values[0];
        double max = values[0];
        for (int i = 1; i < count; i++) {
            if (values[i] < min) min = values[i];
            if (values[i] > max) max = values[i];
        }
        return max - min;
    }

    public static boolean lockedImpulse(double[] values, int count) {
        // The spread in that example is 0.05, which is within 0.07, so three such values count as
        // locked.
        return count >= 3 && spread(values, count) <= LOCK_SPREAD;
    }

    public static double mean(double[] values, int count) {
        if (values == null || count <= 0) return 0.0;
        double sum = 0.0;
        for (int i = 0; i < count; i++) sum += values[i];
        return sum / count;
    }

    /**
     * Needs at least four samples, spread at most 0.07 and mean at least 0.28. Example: {0.30,
     * 0.31, 0.29, 0.30} has spread 0.02 and mean 0.30, so it returns true.
     */
    public static boolean lockedForcedAscent(double[] values, int count) {
        return count >= 4
                && spread(values, count) <= LOCK_SPREAD
                && mean(values, count) >= FORCED_MEAN_Y;
    }
}
