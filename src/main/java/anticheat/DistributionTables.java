/*
 * Static tables, keyed by input mode, pair interval quantiles in milliseconds with cumulative
 * probabilities, so an interval can be mapped to an estimated CDF value by piecewise-linear
 * interpolation. quantilesFor and cdfFor pick the matching pair of arrays for a mode, estimateCdf
 * combines them, and ksCriticalFor and cvThresholdFor return per-mode thresholds. A null mode is
 * treated as UNKNOWN by every method except ksCriticalFor, where it keeps the default scale of
 * 1.0. The public arrays are handed out as the same shared instances, so callers must not write to
 * them.
 */
package anticheat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DistributionTables {
    /**
     * Each interval array lines up index for index with the CDF array of the same mode (11 entries
     * each), and both ascend; estimateCdf depends on that pairing and that order.
     */
    public static final double[] TOUCH_INTERVAL_QUANTILES_MS = new double[]{38.0, 44.0, 52.0, 62.0, 76.0, 96.0, 124.0, 162.0, 210.0, 270.0, 360.0};
    public static final double[] TOUCH_CDF_QUANTILES = new double[]{0.005, 0.02, 0.05, 0.12, 0.24, 0.4, 0.58, 0.74, 0.87, 0.95, 0.99};
    public static final double[] CONTROLLER_INTERVAL_QUANTILES_MS = new double[]{48.0, 54.0, 62.0, 70.0, 80.0, 92.0, 108.0, 132.0, 168.0, 215.0, 290.0};
    public static final double[] CONTROLLER_CDF_QUANTILES = new double[]{0.01, 0.03, 0.07, 0.14, 0.26, 0.4, 0.57, 0.73, 0.86, 0.94, 0.99};
    public static final double[] KEYBOARD_MOUSE_INTERVAL_QUANTILES_MS = new double[]{42.0, 48.0, 55.0, 63.0, 72.0, 84.0, 98.0, 118.0, 145.0, 185.0, 245.0};
    public static final double[] KEYBOARD_MOUSE_CDF_QUANTILES = new double[]{0.01, 0.03, 0.08, 0.16, 0.28, 0.43, 0.6, 0.75, 0.88, 0.96, 0.99};
    /**
     * UNKNOWN reuses the keyboard-mouse arrays by reference, so both modes interpolate
     * identically.
     */
    public static final double[] UNKNOWN_INTERVAL_QUANTILES_MS = KEYBOARD_MOUSE_INTERVAL_QUANTILES_MS;
    public static final double[] UNKNOWN_CDF_QUANTILES = KEYBOARD_MOUSE_CDF_QUANTILES;
    /**
     * Read-only list of every InputMode constant in declaration order.
     */
    public static final List<InputMode> ALL_MODES = Collections.unmodifiableList(Arrays.asList(InputMode.values()));

    private DistributionTables() {
    }

    /**
     * Returns the shared array itself; the switch has no default, so UNKNOWN and any other
     * constant fall through to the UNKNOWN table.
     */
    public static double[] quantilesFor(InputMode mode) {
        InputMode safe = mode == null ? InputMode.UNKNOWN : mode;
        switch (safe) {
            case TOUCH: {
                return TOUCH_INTERVAL_QUANTILES_MS;
            }
            case CONTROLLER: {
                return CONTROLLER_INTERVAL_QUANTILES_MS;
            }
            case KEYBOARD_MOUSE: {
                return KEYBOARD_MOUSE_INTERVAL_QUANTILES_MS;
            }
        }
        return UNKNOWN_INTERVAL_QUANTILES_MS;
    }

    /**
     * Same selection as quantilesFor, so the two arrays returned for one mode always belong
     * together.
     */
    public static double[] cdfFor(InputMode mode) {
        InputMode safe = mode == null ? InputMode.UNKNOWN : mode;
        switch (safe) {
            case TOUCH: {
                return TOUCH_CDF_QUANTILES;
            }
            case CONTROLLER: {
                return CONTROLLER_CDF_QUANTILES;
            }
            case KEYBOARD_MOUSE: {
                return KEYBOARD_MOUSE_CDF_QUANTILES;
            }
        }
        return UNKNOWN_CDF_QUANTILES;
    }

    /**
     * Scales the 1.36/sqrt(n) bound per mode, with n clamped to at least 8 and the result floored
     * at 0.24. Example: TOUCH with 4 samples uses n=8, 1.36/2.828 ≈ 0.481, times 0.92 ≈ 0.442;
     * KEYBOARD_MOUSE with 100 samples gives 0.136, raised to 0.24.
     */
    public static double ksCriticalFor(InputMode mode, int sampleCount) {
        double base = 1.36 / Math.sqrt(Math.max(8, sampleCount));
        double scale = 1.0;
        if (mode == InputMode.TOUCH) {
            scale = 0.92;
        } else if (mode == InputMode.CONTROLLER) {
            scale = 1.18;
        } else if (mode == InputMode.UNKNOWN) {
            scale = 1.06;
        }
        return Math.max(0.24, base * scale);
    }

    /**
     * Null and UNKNOWN get 0.34, the same value as KEYBOARD_MOUSE.
     */
    public static double cvThresholdFor(InputMode mode) {
        InputMode safe = mode == null ? InputMode.UNKNOWN : mode;
        switch (safe) {
            case TOUCH: {
                return 0.3;
            }
            case CONTROLLER: {
                return 0.4;
            }
            case KEYBOARD_MOUSE: {
                return 0.34;
            }
        }
        return 0.34;
    }

    /**
     * Finds the first quantile at or above the interval and interpolates between it and the
     * previous point. Example for TOUCH at 57 ms: it lies between 52 (0.05) and 62 (0.12), t =
     * 0.5, so the result is 0.085. Results stay within the first and last CDF values.
     */
    public static double estimateCdf(InputMode mode, double normalizedIntervalMs) {
        double[] quantiles = DistributionTables.quantilesFor(mode);
        double[] cdf = DistributionTables.cdfFor(mode);
        if (normalizedIntervalMs <= quantiles[0]) {
            return cdf[0];
        }
        int i = 1;
        while (i < quantiles.length) {
            if (normalizedIntervalMs <= quantiles[i]) {
                double span;
                double t;
                double left = quantiles[i - 1];
                double right = quantiles[i];
                // A zero or negative span would divide by zero, so t is pinned to 0 and the left
                // CDF value is returned.
                if ((span = right - left) <= 0.0) {
                    t = 0.0;
                } else {
                    t = (normalizedIntervalMs - left) / span;
                }
                return cdf[i - 1] + t * (cdf[i] - cdf[i - 1]);
            }
            ++i;
        }
        // Above the last quantile the top CDF value is returned instead of extrapolating.
        return cdf[cdf.length - 1];
    }
}
