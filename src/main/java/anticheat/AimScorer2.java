/*
 * Turns a window of per-tick yaw and pitch deltas into a 0-to-1 score of how machine-like the aim
 * movement looks. The score overloads take the first twenty absolute deltas and compute ten
 * statistics: spread, acceleration, step quantization, shape and repetition. Each statistic is
 * scaled against a per-mode threshold array from thresholdsFor, and the results are combined in a
 * logistic model whose weights and bias live in two static maps shared by every caller. The
 * four-argument form can raise that score when recent angles to a target stay small and steady,
 * and configureFor replaces a mode's weights and bias for all later calls.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class AimScorer2 {
    /**
     * Ten weights per mode, indexed like the feature array in score; configureFor only accepts
     * arrays of exactly this length.
     */
    private static final Map<InputMode, double[]> weightsByMode = new EnumMap<InputMode, double[]>(InputMode.class);
    /**
     * Logit intercept per mode; with every feature at zero the keyboard-and-mouse score is
     * sigmoid(-3.05), about 0.045.
     */
    private static final Map<InputMode, Double> biasByMode = new EnumMap<InputMode, Double>(InputMode.class);

    static {
        weightsByMode.put(InputMode.KEYBOARD_MOUSE, new double[]{1.55, 0.80, 1.10, 1.55, 1.40, 0.85, 0.70, 1.05, 1.35, 1.45});
        biasByMode.put(InputMode.KEYBOARD_MOUSE, -3.05);

        weightsByMode.put(InputMode.TOUCH, new double[]{0.55, 0.45, 0.50, 0.40, 1.65, 0.30, 0.25, 0.35, 0.45, 1.55});
        biasByMode.put(InputMode.TOUCH, -1.85);

        weightsByMode.put(InputMode.CONTROLLER, new double[]{0.95, 0.70, 0.85, 0.75, 0.60, 0.55, 0.50, 0.70, 0.85, 1.20});
        biasByMode.put(InputMode.CONTROLLER, -2.40);

        weightsByMode.put(InputMode.UNKNOWN, new double[]{1.20, 0.70, 0.95, 1.05, 1.20, 0.75, 0.60, 0.95, 1.15, 1.30});
        biasByMode.put(InputMode.UNKNOWN, -2.65);
    }

    private AimScorer2() {
    }

    /**
     * Fewer than ten samples on either axis yields 0.0 instead of a score, so short windows never
     * count against a player.
     */
    public static double score(InputMode mode, List<Float> yawDeltas, List<Float> pitchDeltas) {
        if (yawDeltas == null || pitchDeltas == null || yawDeltas.size() < 10 || pitchDeltas.size() < 10) {
            return 0.0;
        }

        // Only the first twenty entries of each list are used, as magnitudes, so the direction of
        // turning does not matter.
        List<Double> yaw = absoluteSamples(yawDeltas, 20);
        List<Double> pit = absoluteSamples(pitchDeltas, 20);
        if (yaw.size() < 10 || pit.size() < 10) {
            return 0.0;
        }

        double totalYaw = MotionMath.mean(yaw);
        // Near-still aim on both axes returns a fixed low 0.05 before any statistics are computed,
        // since spread measures on tiny values would all read as machine-like.
        if (totalYaw < 0.12 && MotionMath.mean(pit) < 0.12) {
            return 0.05;
        }

        // A null mode is treated as UNKNOWN for both the thresholds and the weights.
        InputMode safeMode = mode == null ? InputMode.UNKNOWN : mode;
        double[] t = thresholdsFor(safeMode);

        double yawStd = stdDev(yaw);
        double pitchStd = stdDev(pit);
        double yawIqr = iqr(yaw);
        double accStd = accelerationStdDev(yaw);
        // A result of 0 means no usable common step was found, and the matching feature then
        // contributes nothing.
        double gcdResidual = estimateQuantum(yaw, 1.0E-3);
        double skew = skewness(yaw);
        double kurt = excessKurtosis(yaw);
        double accEnergy = secondDifferenceEnergy(yaw);
        double autocorr1 = autocorrelation(yaw, 1);
        double periodic = periodicity(yaw);

        // Each feature is scaled to [0, 1] against the mode's thresholds; higher means more machine-like.
        double[] f = new double[]{
                clampUnit((t[0] - yawStd) / t[0]),
                clampUnit((t[1] - pitchStd) / t[1]),
                clampUnit((t[2] - yawIqr) / t[2]),
                clampUnit((t[3] - accStd) / t[3]),
                gcdResidual > 0.0 ? clampUnit((t[4] - gcdResidual) / t[4]) : 0.0,
                clampUnit((t[5] - Math.abs(skew)) / t[5]),
                clampUnit((t[6] - Math.abs(kurt)) / t[6]),
                clampUnit((t[7] - accEnergy) / t[7]),
                clampUnit((autocorr1 - t[8]) / 0.40),
                clampUnit((periodic - t[9]) / 0.50)
        };

        // With keyboard and mouse, a yaw standard deviation of 0.11 against threshold 0.22 gives
        // feature 0 = 0.5 and adds 1.55 × 0.5 = 0.775 to the logit; all ten features at 1 give
        // -3.05 + 11.80 = 8.75.
        double[] w = weightsByMode.getOrDefault(safeMode, weightsByMode.get(InputMode.UNKNOWN));
        double logit = biasByMode.getOrDefault(safeMode, biasByMode.get(InputMode.UNKNOWN));
        for (int i = 0; i < w.length && i < f.length; i++) {
            logit += w[i] * f[i];
        }
        return sigmoid(logit);
    }

    /**
     * Starts from the three-argument score and only ever raises it: fewer than five angles, or a
     * mean or spread at or above the mode limit, returns the base unchanged.
     */
    public static double score(InputMode mode, List<Float> yawDeltas, List<Float> pitchDeltas, List<Double> anglesToTarget) {
        double base = score(mode, yawDeltas, pitchDeltas);
        if (anglesToTarget == null || anglesToTarget.size() < 5) {
            return base;
        }

        // Copied so the view of the last fifteen angles never aliases the caller's list.
        List<Double> recent = new ArrayList<Double>(anglesToTarget);
        if (recent.size() > 15) {
            recent = recent.subList(recent.size() - 15, recent.size());
        }

        double meanAngle = MotionMath.mean(recent);
        double stdAngle = stdDev(recent);

        // Compares mode directly, so a null or UNKNOWN mode gets the keyboard-and-mouse limits of
        // 5.0 and 2.2.
        double meanAngleLimit = mode == InputMode.TOUCH ? 7.5 : mode == InputMode.CONTROLLER ? 6.5 : 5.0;
        double stdAngleLimit = mode == InputMode.TOUCH ? 3.2 : mode == InputMode.CONTROLLER ? 2.8 : 2.2;

        if (meanAngle >= meanAngleLimit || stdAngle >= stdAngleLimit) {
            return base;
        }

        // Example with limits 5.0 and 2.2: a mean of 2.5 and a spread of 1.1 give 0.5 × 0.5 =
        // 0.25, which adds 0.35 to the logit.
        double lockBonus = clampUnit((meanAngleLimit - meanAngle) / meanAngleLimit)
                * clampUnit((stdAngleLimit - stdAngle) / stdAngleLimit);

        // Add the target-lock bonus in logit space, then map back to a probability.
        double z = Math.log(Math.max(0.0001, base) / Math.max(0.0001, 1.0 - base));
        // Every mode but touch, including null, scales the bonus by 1.4; the 0.0001 clamps above
        // keep the log finite when the base score is exactly 0 or 1.
        z += lockBonus * (mode == InputMode.TOUCH ? 1.8 : 1.4);
        return sigmoid(z);
    }

    /**
     * Returns a fresh ten-element array on every call, so callers may modify it. Entries 0 to 7
     * are upper bounds below which a feature starts to count, and entries 8 and 9 are lower bounds
     * for autocorrelation and periodicity. Touch gets the widest bounds and keyboard-and-mouse the
     * tightest.
     */
    public static double[] thresholdsFor(InputMode mode) {
        // Null and any mode not matched below receive identical values.
        if (mode == null) {
            double[] a = new double[10];
            a[0] = 0.30;
            a[1] = 0.26;
            a[2] = 0.22;
            a[3] = 0.014;
            a[4] = 0.012;
            a[5] = 0.16;
            a[6] = 0.30;
            a[7] = 0.010;
            a[8] = 0.50;
            a[9] = 0.40;
            return a;
        }

        if (mode == InputMode.TOUCH) {
            double[] a = new double[10];
            a[0] = 0.45;
            a[1] = 0.40;
            a[2] = 0.36;
            a[3] = 0.020;
            a[4] = 0.020;
            a[5] = 0.20;
            a[6] = 0.45;
            a[7] = 0.020;
            a[8] = 0.45;
            a[9] = 0.30;
            return a;
        }

        if (mode == InputMode.CONTROLLER) {
            double[] a = new double[10];
            a[0] = 0.30;
            a[1] = 0.26;
            a[2] = 0.22;
            a[3] = 0.012;
            a[4] = 0.014;
            a[5] = 0.16;
            a[6] = 0.30;
            a[7] = 0.012;
            a[8] = 0.50;
            a[9] = 0.40;
            return a;
        }

        if (mode == InputMode.KEYBOARD_MOUSE) {
            double[] a = new double[10];
            a[0] = 0.22;
            a[1] = 0.20;
            a[2] = 0.18;
            a[3] = 0.008;
            a[4] = 0.010;
            a[5] = 0.12;
            a[6] = 0.20;
            a[7] = 0.005;
            a[8] = 0.50;
            a[9] = 0.40;
            return a;
        }

        double[] a = new double[10];
        a[0] = 0.30;
        a[1] = 0.26;
        a[2] = 0.22;
        a[3] = 0.014;
        a[4] = 0.012;
        a[5] = 0.16;
        a[6] = 0.30;
        a[7] = 0.010;
        a[8] = 0.50;
        a[9] = 0.40;
        return a;
    }

    /**
     * Convenience overloads that assume keyboard-and-mouse input.
     */
    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas) {
        return score(InputMode.KEYBOARD_MOUSE, yawDeltas, pitchDeltas);
    }

    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas, List<Double> anglesToTarget) {
        return score(InputMode.KEYBOARD_MOUSE, yawDeltas, pitchDeltas, anglesToTarget);
    }

    /**
     * Silently ignores a null mode, null weights or a length other than ten. The array is cloned
     * so later edits by the caller do not alter scoring. Because the maps are static, the change
     * applies to every caller.
     */
    public static void configureFor(InputMode mode, double[] weights, double bias) {
        if (mode == null || weights == null || weights.length != 10) {
            return;
        }
        weightsByMode.put(mode, weights.clone());
        biasByMode.put(mode, bias);
    }

    /**
     * Takes the head of the list, not the most recent entries, converting each float to its
     * absolute double.
     */
    private static List<Double> absoluteSamples(List<Float> values, int max) {
        int n = Math.min(values.size(), max);
        List<Double> out = new ArrayList<Double>(n);
        for (int i = 0; i < n; i++) {
            out.add(Math.abs(values.get(i).doubleValue()));
        }
        return out;
    }

    /**
     * Sample standard deviation with an n − 1 divisor; returns 0 for fewer than two values.
     */
    private static double stdDev(List<Double> v) {
        if (v.size() < 2) {
            return 0.0;
        }
        double m = MotionMath.mean(v);
        double s = 0.0;
        for (Double d : v) {
            double x = d - m;
            s += x * x;
        }
        return Math.sqrt(s / (v.size() - 1));
    }

    /**
     * Sorts a copy so the caller's ordering, which the sequence-based features depend on, is left
     * untouched.
     */
    private static double iqr(List<Double> values) {
        if (values.size() < 4) {
            return 0.0;
        }
        List<Double> sorted = new ArrayList<Double>(values);
        Collections.sort(sorted);
        double q1 = quantile(sorted, 0.25);
        double q3 = quantile(sorted, 0.75);
        return q3 - q1;
    }

    /**
     * Interpolates linearly between neighbouring ranks: with twenty values and p = 0.25, idx =
     * 4.75, so the result is 0.25 × sorted[4] + 0.75 × sorted[5].
     */
    private static double quantile(List<Double> sorted, double p) {
        if (sorted.isEmpty()) {
            return 0.0;
        }
        int last = sorted.size() - 1;
        double idx = p * last;
        int lo = (int) Math.floor(idx);
        int hi = (int) Math.ceil(idx);
        if (lo == hi) {
            return sorted.get(lo);
        }
        double w = idx - lo;
        return sorted.get(lo) * (1.0 - w) + sorted.get(hi) * w;
    }

    /**
     * Mean cubed z-score using the sample deviation; near-constant input returns 0 to avoid
     * dividing by almost zero.
     */
    private static double skewness(List<Double> values) {
        if (values.size() < 3) {
            return 0.0;
        }
        double m = MotionMath.mean(values);
        double sd = stdDev(values);
        if (sd < 1.0E-9) {
            return 0.0;
        }
        double s = 0.0;
        for (Double d : values) {
            double z = (d - m) / sd;
            s += z * z * z;
        }
        return s / values.size();
    }

    /**
     * Same as skewness but with fourth powers, minus 3, so a normal distribution scores about 0.
     */
    private static double excessKurtosis(List<Double> values) {
        if (values.size() < 4) {
            return 0.0;
        }
        double m = MotionMath.mean(values);
        double sd = stdDev(values);
        if (sd < 1.0E-9) {
            return 0.0;
        }
        double s = 0.0;
        for (Double d : values) {
            double z = (d - m) / sd;
            s += z * z * z * z;
        }
        return (s / values.size()) - 3.0;
    }

    // Approximate common divisor of the samples above 0.05.
    private static double estimateQuantum(List<Double> values, double eps) {
        // Values of 0.05 or less are dropped so small jitter cannot pull the divisor toward zero;
        // fewer than three remaining values give 0.
        List<Double> nonzero = new ArrayList<Double>();
        for (Object o : values) {
            double v = (Double) o;
            if (v > 0.05) {
                nonzero.add(v);
            }
        }
        if (nonzero.size() < 3) {
            return 0.0;
        }

        double g = nonzero.get(0);
        for (int i = 1; i < nonzero.size(); i++) {
            g = gcd(g, nonzero.get(i), eps);
            // Stops as soon as the running divisor falls to eps or below, returning it as is.
            if (g <= eps) {
                break;
            }
        }
        return Math.max(0.0, g);
    }

    // Floating-point Euclid with tolerance eps; 0 when either operand is below eps.
    private static double gcd(double a, double b, double eps) {
        // Example: 1.5 and 1.0 give 1.5 % 1.0 = 0.5, then 1.0 % 0.5 = 0, so the result is 0.5.
        a = Math.abs(a);
        b = Math.abs(b);
        if (a < eps || b < eps) {
            return 0.0;
        }
        while (b > eps) {
            double t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    /**
     * Standard deviation of the absolute second differences of yaw, which gives n − 2 values;
     * returns 0 for fewer than four samples.
     */
    private static double accelerationStdDev(List<Double> yaw) {
        if (yaw.size() < 4) {
            return 0.0;
        }
        List<Double> acc = new ArrayList<Double>();
        for (int i = 2; i < yaw.size(); i++) {
            double d1 = yaw.get(i) - yaw.get(i - 1);
            double d0 = yaw.get(i - 1) - yaw.get(i - 2);
            acc.add(Math.abs(d1 - d0));
        }
        return stdDev(acc);
    }

    /**
     * Sum of squared second differences divided by the full sample count, not by the number of
     * differences.
     */
    private static double secondDifferenceEnergy(List<Double> v) {
        if (v.size() < 3) {
            return 0.0;
        }
        double e = 0.0;
        for (int i = 1; i < v.size() - 1; i++) {
            double d2 = v.get(i + 1) - (2.0 * v.get(i)) + v.get(i - 1);
            e += d2 * d2;
        }
        return e / v.size();
    }

    /**
     * Lag covariance over the overlapping pairs divided by the total variance of all values,
     * giving roughly −1 to 1, and a flat series returns 0. A lag-1 value of 0.7 against threshold
     * 0.50 gives feature 8 = 0.5.
     */
    private static double autocorrelation(List<Double> v, int lag) {
        if (v.size() <= lag) {
            return 0.0;
        }
        double m = MotionMath.mean(v);
        double num = 0.0;
        double den = 0.0;
        for (int i = lag; i < v.size(); i++) {
            num += (v.get(i) - m) * (v.get(i - lag) - m);
        }
        for (Double d : v) {
            double x = d;
            den += (x - m) * (x - m);
        }
        if (den < 1.0E-10) {
            return 0.0;
        }
        return num / den;
    }

    /**
     * Largest absolute autocorrelation over lags 2 to n/3; with twenty samples that covers lags 2
     * to 6. Fewer than eight samples give 0.
     */
    private static double periodicity(List<Double> v) {
        if (v.size() < 8) {
            return 0.0;
        }
        double maxAc = 0.0;
        for (int lag = 2; lag <= v.size() / 3; lag++) {
            double ac = Math.abs(autocorrelation(v, lag));
            if (ac > maxAc) {
                maxAc = ac;
            }
        }
        return maxAc;
    }

    private static double clampUnit(double x) {
        return Math.max(0.0, Math.min(1.0, x));
    }

    private static double sigmoid(double z) {
        return 1.0 / (1.0 + Math.exp(-z));
    }
}
