/*
 * Stateless static helpers for motion analysis: planar and 3D distances, population statistics
 * (mean, variance, standard deviation, skewness, excess kurtosis), median and interquartile-range
 * outlier tests, a normalised histogram entropy of yaw deltas, a floating-point GCD over deltas,
 * yaw wrapping, clamping and interpolation. The standard deviation methods take the square root of
 * the matching variance overload, calculateGCD folds the pairwise gcd, and isOutlier builds on
 * iqr, which takes the median of each sorted half. No state is shared, and most methods return 0
 * for empty or too-short input instead of throwing.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Mathematical utilities for motion analysis.
 *
 * <p>All functions are stateless static helpers.
 */
public class MotionMath {
public static double horizontalSpeed(double motX, double motZ)    { return Math.sqrt(motX * motX + motZ * motZ); }
    public static double distance2D(double x1, double z1, double x2, double z2)  { double dx=x2-x1,dz=z2-z1; return Math.sqrt(dx*dx+dz*dz); }
    public static double distance3D(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x2 - x1;
        double dy=y2-y1, dz=z2-z1; return Math.sqrt(dx*dx+dy*dy+dz*dz);
    }

    // ── Mean ──────────────────────────────────────────────────────────────────
    public static double mean(List<? extends Number> v) {
        // An empty list returns 0 rather than dividing by zero.
        if (v.isEmpty()) return 0;
        double s = 0;
        for (Number n : v) s += n.doubleValue();
        return s / v.size();
    }
    public static double mean(double[] v) { return v.length == 0 ? 0 : Arrays.stream(v).average().orElse(0); }

    // ── Variance ──────────────────────────────────────────────────────────────
    public static double variance(List<? extends Number> v) {
        if (v.isEmpty()) return 0;
        double m = 0;
        for (Number n : v) m += n.doubleValue();
        m /= v.size();
        double s = 0;
        for (Number n : v) { double d = n.doubleValue() - m; s += d * d; }
        // This is the population variance (divide by n, not n-1), so [1,2,3] has mean 2 and
        // variance (1+0+1)/3 ≈ 0.667.
        return s / v.size();
    }
    public static double variance(double[] v) {
        // Unlike the list and float overloads, a single-element array also returns 0 here.
        if (v.length < 2) return 0;
        double m = 0;
        for (double x : v) m += x;
        m /= v.length;
        double s = 0;
        for (double x : v) { double d = x - m; s += d * d; }
        return s / v.length;
    }
    /** Float-array overload. */
    public static double variance(float[] v) {
        if (v.length == 0) return 0.0;
        double mean = 0.0;
        // Sums are kept in double, so large float arrays do not lose precision to float
        // accumulation.
        for (float x : v) mean += x;
        mean /= v.length;
        double sum = 0.0;
        for (float x : v) { double d = x - mean; sum += d * d; }
        return sum / v.length;
    }
    public static double varianceFloat(List<Float> values) {
        if (values.isEmpty()) return 0;
        double mean = 0;
        // Auto-unboxing throws NullPointerException if the list holds a null element.
        for (Float val : values) mean += val;
        mean /= values.size();
        double sumSquares = 0;
        for (Float val : values) {
            double diff = val - mean;
            sumSquares += diff * diff;
        }
        return sumSquares / values.size();
    }
    public static double varianceInt(List<Integer> values) {
        if (values.isEmpty()) return 0;
        double mean = 0;
        for (Integer val : values) mean += val;
        mean /= values.size();
        double sumSquares = 0;
        for (Integer val : values) {
            double diff = val - mean;
            sumSquares += diff * diff;
        }
        return sumSquares / values.size();
    }

    // ── Standard deviation ────────────────────────────────────────────────────
    public static double standardDeviation(List<? extends Number> v) { return Math.sqrt(variance(v)); }
    public static double standardDeviation(double[] v)               { return Math.sqrt(variance(v)); }
    public static double standardDeviation(float[] v)                { return Math.sqrt(variance(v)); }

    // ── Entropy ───────────────────────────────────────────────────────────────
    public static double rotationEntropy(List<Float> dYaws) {
        int bins = 24;
        // Fewer than 24 samples, one per bin, is treated as maximal entropy (1.0) instead of being
        // scored.
        if (dYaws.size() < bins) return 1.0;
        int[] h = new int[bins];
        float maxVal = 0;
        for (float d : dYaws) maxVal = Math.max(maxVal, Math.abs(d));
        // If every delta is below 1e-3 in magnitude, there is nothing to bin, and the method also
        // returns 1.0.
        if (maxVal < 1e-3f) return 1.0;
        for (float d : dYaws) {
            double normalized = Math.abs(d) / maxVal;
            // Only magnitudes are binned, so the sign of a turn is ignored. The largest delta has
            // normalized 1.0, giving 24, which is clamped into the last bin, 23.
            int bin = (int) Math.min(bins - 1, normalized * bins);
            h[bin]++;
        }
        double entropy = 0;
        for (int count : h) {
            if (count != 0) {
                double p = (double) count / dYaws.size();
                entropy -= p * Math.log(p) / Math.log(2);
            }
        }
        // Dividing the Shannon entropy in bits by log2(24) scales it to 0..1. For example, if
        // every delta has the same magnitude, all samples fall in bin 23 and the result is 0.
        return entropy / (Math.log(bins) / Math.log(2));
    }

    // ── GCD ───────────────────────────────────────────────────────────────────
    public static double gcd(double a, double b) {
        a = Math.abs(a);
        b = Math.abs(b);
        // This is Euclid's algorithm on doubles, stopping when the remainder falls below 1e-9
        // rather than exactly 0. For example, gcd(6,4) steps 6%4=2, then 4%2=0, and returns 2.
        while (b > 1e-9) { double t = b; b = a % b; a = t; }
        return a;
    }
    public static double calculateGCD(List<Double> dYaws) {
        // A GCD needs at least two deltas, so shorter lists return 0.
        if (dYaws.size() < 2) return 0;
        double g = dYaws.get(0);
        for (int i = 1; i < dYaws.size(); i++) {
            g = gcd(g, dYaws.get(i));
            // Once the running GCD has collapsed below the tolerance, later values cannot raise
            // it, so the loop exits early.
            if (g < 1e-9) return g;
        }
        return g;
    }

    // ── Normalise yaw ─────────────────────────────────────────────────────────
    public static double normalizeYaw(double yaw) {
        if (!Double.isFinite(yaw)) return 0;
        // Java's % keeps the dividend's sign, leaving a value in (-360, 360) for the loops to
        // wrap. For example, -190 becomes 170, and 540 becomes 180 (180 is not wrapped further).
        yaw %= 360;
        while (yaw > 180) yaw -= 360;
        while (yaw < -180) yaw += 360;
        return yaw;
    }

    // ── Clamp ─────────────────────────────────────────────────────────────────
    public static double clamp(double value, double min, double max) {
        // If min exceeds max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    // ── Linear interpolation ──────────────────────────────────────────────────
    public static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    /**
     * Returns the skewness of a distribution.
     * Positive skew → tail on the right. Negative skew → tail on the left.
     * Returns 0 if fewer than 3 elements.
     */
    public static double skewness(List<? extends Number> v) {
        if (v.size() < 3) return 0;
        double mean = 0;
        for (Number n : v) mean += n.doubleValue();
        mean /= v.size();

        double m2 = 0, m3 = 0;
        for (Number n : v) {
            double d = n.doubleValue() - mean;
            m2 += d * d;
            m3 += d * d * d;
        }
        // Both moments are divided by n, giving population skewness; a constant list has zero
        // spread and returns 0.
        double stdDev = Math.sqrt(m2 / v.size());
        if (stdDev == 0) return 0;
        double stdDevCubed = stdDev * stdDev * stdDev;
        return (m3 / v.size()) / stdDevCubed;
    }

    /**
     * Returns the kurtosis of a distribution.
     * Kurtosis relative to a normal distribution (excess kurtosis = value - 3).
     * High kurtosis → heavy tails (sudden bursts of extreme values).
     * Returns 0 if fewer than 4 elements.
     */
    public static double kurtosis(List<? extends Number> v) {
        if (v.size() < 4) return 0;
        double mean = 0;
        for (Number n : v) mean += n.doubleValue();
        mean /= v.size();

        double m2 = 0, m4 = 0;
        for (Number n : v) {
            double d = n.doubleValue() - mean;
            m2 += d * d;
            m4 += d * d * d * d;
        }
        double variance = m2 / v.size();
        if (variance == 0) return 0;
        // Subtracting 3 gives excess kurtosis. For [1,2,3,4] the variance is 1.25 and the fourth
        // moment is 2.5625, so the result is 2.5625/1.5625 - 3 ≈ -1.36.
        return (m4 / v.size()) / (variance * variance) - 3.0;
    }

    /**
     * Returns the median of a list of numbers.
     * Sorts a copy — does not modify the input.
     */
    public static double median(List<? extends Number> v) {
        if (v.isEmpty()) return 0;
        // Values are copied into a new Double list before sorting, so the caller's list, including
        // sub-list views, is not reordered.
        List<Double> sorted = new ArrayList<>();
        for (Number n : v) sorted.add(n.doubleValue());
        Collections.sort(sorted);
        int size = sorted.size();
        // For [3,1,2,4] the sorted middle pair is 2 and 3, giving 2.5.
        if (size % 2 == 0) {
            // Even number: average of two middle values
            return (sorted.get(size / 2 - 1) + sorted.get(size / 2)) / 2.0;
        } else {
            // Odd number: middle value
            return sorted.get(size / 2);
        }
    }

    /** Get IQR (Interquartile Range) - Q3 - Q1 */
    public static double iqr(List<? extends Number> v) {
        if (v.size() < 4) return 0;
        List<Double> sorted = new ArrayList<>();
        for (Number n : v) sorted.add(n.doubleValue());
        Collections.sort(sorted);
        int size = sorted.size();
        double q1 = median(sorted.subList(0, size / 2));
        // With an odd size the middle element is excluded from both halves. For [1,2,3,4,5], Q1 is
        // the median of [1,2] (1.5) and Q3 is the median of [4,5] (4.5), so the IQR is 3.
        double q3 = median(sorted.subList(size % 2 == 0 ? size / 2 : size / 2 + 1, size));
        return q3 - q1;
    }

    /** Detect outliers using IQR method (values outside Q1-multiplier*IQR to Q3+multiplier*IQR) */
    public static boolean isOutlier(double value, List<? extends Number> v, double multiplier) {
        double iqrValue = iqr(v);
        // A zero IQR, which includes every list of fewer than 4 values, never flags anything.
        if (iqrValue == 0) return false;
        List<Double> sorted = new ArrayList<>();
        for (Number n : v) sorted.add(n.doubleValue());
        Collections.sort(sorted);
        int size = sorted.size();
        double q1 = median(sorted.subList(0, size / 2));
        double q3 = median(sorted.subList(size % 2 == 0 ? size / 2 : size / 2 + 1, size));
        double lower = q1 - multiplier * iqrValue;
        double upper = q3 + multiplier * iqrValue;
        // The bounds are strict. Using [1..5] with multiplier 1.5, the range is -3 to 9, so 9 is
        // accepted and 10 is flagged.
        return value < lower || value > upper;
    }

}
