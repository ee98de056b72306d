/*
 * Scores a short window of yaw and pitch rotation deltas with a logistic model over ten features,
 * each clamped to 0..1, and scales the probability down when average yaw motion is small. The
 * model lives in one volatile static field, which configure and loadConfig replace only with
 * parameters that pass isValid; loadConfig falls back to defaults on a version mismatch, invalid
 * values or any exception. The three-argument and four-argument score overloads start from the
 * two-argument score and, when extra target data clears fixed gates, add a boost in logit space.
 * computeTransformedFeatures is public and uses the same first 20 samples that score reads.
 */
package anticheat;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class AimMlScorer {
    /**
     * Immutable bias plus weights; the outer class reads the private fields directly, and
     * weights[i] pairs with feature i of computeTransformedFeatures.
     */
    public static final class ModelParameters {
        private final double bias;
        private final double[] weights;

        public ModelParameters(double bias, double[] weights) {
            this.bias = bias;
            // Cloning keeps later writes to the caller's array from changing a model already in
            // use; null becomes an empty array, which isValid then rejects.
            this.weights = weights == null ? new double[0] : weights.clone();
        }

        /**
         * Accepts only a finite bias and exactly ten finite weights, each within magnitude 16; the
         * length check is what lets score index the feature array by weights.length without going
         * out of bounds.
         */
        public boolean isValid() {
            final double maxMagnitude = 16.0;

            if (!Double.isFinite(this.bias) || Math.abs(this.bias) > maxMagnitude) {
                return false;
            }

            if (this.weights.length != 10) {
                return false;
            }

            for (double weight : this.weights) {
                if (!Double.isFinite(weight) || Math.abs(weight) > maxMagnitude) {
                    return false;
                }
            }

            return true;
        }

        public static ModelParameters defaults() {
            return new ModelParameters(
                    -3.1,
                    new double[]{1.65, 0.75, 1.15, 1.6, 1.45, 0.9, 0.7, 1.1, 1.4, 1.5}
            );
        }
    }

    /**
     * Volatile so a model swapped in by configure or loadConfig is seen by scoring threads; it
     * starts as the defaults and only ever holds parameters that passed isValid.
     */
    private static volatile ModelParameters model = ModelParameters.defaults();
    private static File configFile;

    private AimMlScorer() {
    }

    /**
     * Null or invalid parameters are ignored, leaving the current model in place.
     */
    public static void configure(ModelParameters newParameters) {
        if (newParameters != null && newParameters.isValid()) {
            model = newParameters;
        }
    }

    /**
     * If the file does not exist the current model is left untouched; keys are read through
     * decryptString, and an absent version key counts as version 1.
     */
    public static void loadConfig(File dataFolder) {
        configFile = new File(dataFolder, new String(decryptString("uia+QCa9zlFjq6b3")));

        if (configFile.exists()) {
            try {
                FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);

                int modelVersion = config.getInt(new String(decryptString("uiWFSCX03Vg/oaL0YQ==")), 1);
                if (modelVersion != 1) {
                    model = ModelParameters.defaults();
                    return;
                }

                double bias = config.getDouble(new String(decryptString("tSOAXg==")), -3.1);
                double[] weights = new double[10];
                for (int i = 0; i < 10; i++) {
                    // Each missing weight falls back to the default at the same index, so a
                    // partial file still yields ten weights.
                    weights[i] = config.getDouble("weights." + i, ModelParameters.defaults().weights[i]);
                }

                ModelParameters loaded = new ModelParameters(bias, weights);
                model = loaded.isValid() ? loaded : ModelParameters.defaults();
            } catch (Exception e) {
                model = ModelParameters.defaults();
            }
        }
    }

    /**
     * Result is sigmoid(bias + weights·features) times a factor from 0.2 to 1.0; fewer than ten
     * samples on either axis gives 0.0.
     */
    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas) {
        if (yawDeltas == null || pitchDeltas == null || yawDeltas.size() < 10 || pitchDeltas.size() < 10) {
            return 0.0;
        }

        List<Double> yaw = absoluteValues(yawDeltas, 20);
        List<Double> pitch = absoluteValues(pitchDeltas, 20);

        if (yaw.size() < 10 || pitch.size() < 10) {
            return 0.0;
        }

        double yawMean = MotionMath.mean(yaw);

        double[] features = computeTransformedFeatures(yawDeltas, pitchDeltas);
        // Read the volatile field once so bias and weights come from the same model even if
        // another thread replaces it mid-sum.
        ModelParameters params = model;
        double z = params.bias;
        for (int i = 0; i < params.weights.length; i++) {
            z += params.weights[i] * features[i];
        }

        // Example: yawMean 0.295 gives (0.295 - 0.12) / 0.35 = 0.5, so the multiplier is 0.2 + 0.8
        // × 0.5 = 0.6; a mean at or below 0.12 leaves 0.2, at or above 0.47 leaves 1.0.
        double activity = clamp01((yawMean - 0.12) / 0.35);

        return sigmoid(z) * (0.2 + 0.8 * activity);
    }

    /**
     * Uses only the last 15 target angles; the boost applies only when the base score exceeds
     * 0.45, activity exceeds 0.25, and the tail's mean is under 5 with standard deviation under
     * 2.2.
     */
    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas, List<Double> anglesToTarget) {
        double baseResult = score(yawDeltas, pitchDeltas);
        if (yawDeltas == null || anglesToTarget == null || anglesToTarget.size() < 5) {
            return baseResult;
        }

        List<Double> tail = new ArrayList<>(anglesToTarget);
        if (tail.size() > 15) {
            tail = tail.subList(tail.size() - 15, tail.size());
        }

        List<Double> yaw = absoluteValues(yawDeltas, 20);
        double activity = clamp01((MotionMath.mean(yaw) - 0.12) / 0.35);

        double meanAngle = MotionMath.mean(tail);
        double std = standardDeviation(tail);
        double proximity = clamp01((5.0 - meanAngle) / 5.0);
        double tightness = clamp01((2.2 - std) / 2.2);

        if (baseResult > 0.45 && activity > 0.25 && meanAngle < 5.0 && std < 2.2) {
            double targetBoost = proximity * tightness * 0.45;
            // The 1e-4 floor stops division by zero when baseResult is 1.0. Example: base 0.6,
            // mean angle 1, std 1.1 give proximity 0.8, tightness 0.5, boost 0.18; logit ln(1.5) ≈
            // 0.405 rises to 0.585, so the result is about 0.642.
            double logit = Math.log(baseResult / Math.max(1.0e-4, (1.0 - baseResult)));
            logit += targetBoost;
            return sigmoid(logit);
        }

        return baseResult;
    }

    /**
     * Counts pairs whose combined offset magnitude is below 7.0; n is the shorter list's size and
     * is at least 8 here, so the ratio never divides by zero.
     */
    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas, List<Double> yawOffsets,
            List<Double> pitchOffsets) {
        double baseResult = score(yawDeltas, pitchDeltas);
        if (yawDeltas == null || yawOffsets == null || pitchOffsets == null || yawOffsets.size() < 8
                || pitchOffsets.size() < 8) {
            return baseResult;
        }

        List<Double> yaw = absoluteValues(yawDeltas, 20);
        double activity = clamp01((MotionMath.mean(yaw) - 0.12) / 0.35);

        int count = 0;
        int n = Math.min(yawOffsets.size(), pitchOffsets.size());
        for (int i = 0; i < n; i++) {
            double combined = Math.sqrt(yawOffsets.get(i) * yawOffsets.get(i) + pitchOffsets.get(i) * pitchOffsets.get(i));
            if (combined < 7.0) {
                count++;
            }
        }

        double lockRatio = count / (double) n;

        if (baseResult > 0.45 && activity > 0.25 && lockRatio > 0.75) {
            // The boost grows linearly from 0 at a lock ratio of 0.75 to 0.65 at 1.0; for example
            // 7 of 8 locked gives 0.875, half the span, so 0.325 is added to the logit.
            double lockBoost = 0.65 * clamp01((lockRatio - 0.75) / 0.25);
            double logit = Math.log(baseResult / Math.max(1.0e-4, (1.0 - baseResult)));
            logit += lockBoost;
            return sigmoid(logit);
        }

        return baseResult;
    }

    private static List<Double> absoluteValues(List<Float> values, int maxSamples) {
        int samples = Math.min(values.size(), maxSamples);
        List<Double> out = new ArrayList<>(samples);
        for (int i = 0; i < samples; i++) {
            out.add(Math.abs(values.get(i).doubleValue()));
        }
        return out;
    }

    private static List<Double> signedValues(List<Float> values, int maxSamples) {
        int samples = Math.min(values.size(), maxSamples);
        List<Double> out = new ArrayList<>(samples);
        for (int i = 0; i < samples; i++) {
            out.add(values.get(i).doubleValue());
        }
        return out;
    }

    /**
     * Sample standard deviation (divides by n - 1); fewer than two values gives 0.0.
     */
    private static double standardDeviation(List<Double> v) {
        if (v.size() < 2) {
            return 0.0;
        }
        double m = MotionMath.mean(v);
        double s = 0.0;
        for (double d : v) {
            s += (d - m) * (d - m);
        }
        return Math.sqrt(s / (v.size() - 1));
    }

    private static double interquartileRange(List<Double> values) {
        if (values.size() < 4) {
            return 0.0;
        }
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        double q1 = percentile(sorted, 0.25);
        double q3 = percentile(sorted, 0.75);
        return q3 - q1;
    }

    /**
     * Linear interpolation between neighbouring ranks; with 20 values and p 0.25 the index is
     * 4.75, giving 0.25 × sorted[4] + 0.75 × sorted[5].
     */
    private static double percentile(List<Double> sorted, double p) {
        if (sorted.isEmpty()) {
            return 0.0;
        }
        double idx = p * (sorted.size() - 1);
        int lo = (int) Math.floor(idx);
        int hi = (int) Math.ceil(idx);
        if (lo == hi) {
            return sorted.get(lo);
        }
        double w = idx - lo;
        return sorted.get(lo) * (1.0 - w) + sorted.get(hi) * w;
    }

    /**
     * Third standardized moment averaged over n while using the sample deviation; near-constant
     * input returns 0.0 instead of dividing by about zero.
     */
    private static double skewness(List<Double> values) {
        if (values.size() < 3) {
            return 0.0;
        }
        double m = MotionMath.mean(values);
        double sd = standardDeviation(values);
        if (sd < 1.0e-9) {
            return 0.0;
        }
        double s = 0.0;
        for (double v : values) {
            double z = (v - m) / sd;
            s += z * z * z;
        }
        return s / values.size();
    }

    /**
     * Excess kurtosis: the mean fourth standardized power minus 3, so a normal-shaped sample
     * scores near 0.
     */
    private static double kurtosis(List<Double> values) {
        if (values.size() < 4) {
            return 0.0;
        }
        double m = MotionMath.mean(values);
        double sd = standardDeviation(values);
        if (sd < 1.0e-9) {
            return 0.0;
        }
        double s = 0.0;
        for (double v : values) {
            double z = (v - m) / sd;
            s += (z * z) * (z * z);
        }
        return (s / values.size()) - 3.0;
    }

    /**
     * Values at or below 0.05 are dropped so tiny deltas do not collapse the divisor; the loop
     * stops once the running divisor falls to epsilon because no common step remains.
     */
    private static double quantizedGcd(List<Double> values, double epsilon) {
        List<Double> filtered = new ArrayList<>();
        for (double v : values) {
            if (v > 0.05) {
                filtered.add(v);
            }
        }
        if (filtered.size() < 3) {
            return 0.0;
        }

        double result = filtered.get(0);
        for (int i = 1; i < filtered.size(); i++) {
            result = gcd(result, filtered.get(i), epsilon);
            if (result <= epsilon) {
                break;
            }
        }
        return Math.max(0.0, result);
    }

    /**
     * Euclid's algorithm on doubles, ending when the remainder is at most epsilon; for example
     * 0.75 and 0.5 leave remainder 0.25, then 0.5 mod 0.25 is 0, giving 0.25.
     */
    private static double gcd(double x, double y, double epsilon) {
        x = Math.abs(x);
        y = Math.abs(y);
        if (x < epsilon || y < epsilon) {
            return 0.0;
        }
        while (y > epsilon) {
            double tmp = x % y;
            x = y;
            y = tmp;
        }
        return x;
    }

    /**
     * Absolute second differences of the signed series; 20 samples yield 18 values whose sample
     * standard deviation is returned.
     */
    private static double accelerationStdDev(List<Double> yaw) {
        if (yaw.size() < 4) {
            return 0.0;
        }
        List<Double> acc = new ArrayList<>();
        for (int i = 2; i < yaw.size(); i++) {
            double velocity = yaw.get(i) - yaw.get(i - 1);
            double prevVelocity = yaw.get(i - 1) - yaw.get(i - 2);
            acc.add(Math.abs(velocity - prevVelocity));
        }
        return standardDeviation(acc);
    }

    /**
     * Squared second differences summed over interior points but divided by the full size n.
     */
    private static double highFrequencyEnergy(List<Double> v) {
        if (v.size() < 3) {
            return 0.0;
        }
        double energy = 0.0;
        for (int i = 1; i < v.size() - 1; i++) {
            double hf = v.get(i + 1) - (2.0 * v.get(i)) + v.get(i - 1);
            energy += hf * hf;
        }
        return energy / v.size();
    }

    /**
     * Lagged covariance divided by total variance, so the result is normalized without separate
     * per-lag means; a flat series returns 0.0.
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
        for (double d : v) {
            den += (d - m) * (d - m);
        }
        if (den < 1.0e-10) {
            return 0.0;
        }
        return num / den;
    }

    /**
     * Tries lags 2 up to size / 3, which is 2 through 6 for 20 samples, and keeps the largest
     * absolute autocorrelation.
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

    private static double clamp01(double x) {
        return Math.max(0.0, Math.min(1.0, x));
    }

    private static double sigmoid(double z) {
        return 1.0 / (1.0 + Math.exp(-z));
    }

    /**
     * Fewer than ten samples on either axis yields all-zero features; the order of the returned
     * array must match the model's weights and the weights.0 to weights.9 config keys.
     */
    public static double[] computeTransformedFeatures(List<Float> yawDeltas, List<Float> pitchDeltas) {
        if (yawDeltas == null || pitchDeltas == null || yawDeltas.size() < 10 || pitchDeltas.size() < 10) {
            return new double[10];
        }

        List<Double> yaw = absoluteValues(yawDeltas, 20);
        List<Double> pitch = absoluteValues(pitchDeltas, 20);
        List<Double> signedYaw = signedValues(yawDeltas, 20);

        if (yaw.size() < 10 || pitch.size() < 10) {
            return new double[10];
        }

        double yawStd = standardDeviation(yaw);
        double pitchStd = standardDeviation(pitch);
        double yawIqr = interquartileRange(yaw);
        double yawSkew = skewness(yaw);
        double yawKurt = kurtosis(yaw);
        double yawGcd = quantizedGcd(yaw, 0.001);
        double accelStd = accelerationStdDev(signedYaw);
        double highFreqEnergyYaw = highFrequencyEnergy(signedYaw);
        double autocorrYaw = autocorrelation(signedYaw, 1);
        double periodicityYaw = periodicity(signedYaw);

        // Each feature ramps from 1 at zero down to 0 at its threshold; for example yawStd 0.11
        // gives (0.22 - 0.11) / 0.22 = 0.5.
        double fLowYawStd = clamp01((0.22 - yawStd) / 0.22);
        double fLowPitchStd = clamp01((0.20 - pitchStd) / 0.20);
        double fLowIqr = clamp01((0.18 - yawIqr) / 0.18);
        double fLowAccelStd = clamp01((0.008 - accelStd) / 0.008);
        // A divisor of 0.0 means no common step was found, so it contributes nothing rather than
        // the maximum.
        double fLowGcd = yawGcd > 0.0 ? clamp01((0.01 - yawGcd) / 0.01) : 0.0;

        double fFlatSkew = clamp01((0.12 - Math.abs(yawSkew)) / 0.12);
        double fFlatKurt = clamp01((0.2 - Math.abs(yawKurt)) / 0.2);
        double fLowHighFreqEnergyYaw = clamp01((0.005 - highFreqEnergyYaw) / 0.005);
        // These two ramp upward instead: autocorrelation 0.7 gives (0.7 - 0.5) / 0.4 = 0.5, and
        // periodicity 0.65 gives 0.5.
        double fHighAutocorrYaw = clamp01((autocorrYaw - 0.5) / 0.4);
        double fHighPeriodicityYaw = clamp01((periodicityYaw - 0.4) / 0.5);

        return new double[]{
                fLowYawStd,
                fLowPitchStd,
                fLowIqr,
                fLowAccelStd,
                fLowGcd,
                fFlatSkew,
                fFlatKurt,
                fLowHighFreqEnergyYaw,
                fHighAutocorrYaw,
                fHighPeriodicityYaw
        };
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String encoded) {
        // The XOR happens in place on the decoded array, which is returned; callers turn it into
        // text with new String, which uses the platform default charset.
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] keyBytes = new byte[16]; // placeholder key
        for (int i = 0; i < data.length; i++) data[i] ^= keyBytes[i % keyBytes.length];
        return data;
    }
}
