/*
 * Scores a Bedrock player's recent rotation for aiming that is too smooth and regular during
 * combat, and raises an alert once enough suspicious evaluations pile up. handleCheck passes
 * several gates in turn: Bedrock player, combat session, a 700 ms throttle and a minimum sample
 * count. It then turns the newest yaw and pitch deltas into spread, acceleration, jerk, shape and
 * step-size statistics using the private static helpers. Each statistic is scored against
 * thresholds chosen by input mode, and the weighted sum goes through the false-positive filter.
 * The result raises or lowers a named buffer kept in PlayerData, and crossing the alert threshold
 * sends the alert.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.entity.Player;

public class BedrockAimAssistCheck extends AbstractCheck {

    /**
     * Throttles scoring to at most one full pass per player every 700 ms, using the timestamp
     * stored in PlayerData.
     */
    private static final long EVALUATION_INTERVAL_MS = 700L;
    /**
     * Passed to the combat session's isInCombatWindow; outside that window the check only decays
     * the buffer.
     */
    private static final long COMBAT_WINDOW_MS = 3500L;
    /**
     * When the buffer rises above 7.5 an alert is sent and the buffer is reset to
     * BUFFER_WARN_THRESHOLD, so another alert needs the buffer to climb again.
     */
    private static final double BUFFER_ALERT_THRESHOLD = 7.5;
    private static final double BUFFER_WARN_THRESHOLD = 3.5;

    /**
     * Fetched once when the check is constructed, so Main.getInstance() must already be set by
     * then.
     */
    private final FalsePositiveFilter falsePositiveFilter =
            Main.getInstance().getFalsePositiveFilter();

    @Override
    public String getCheckName() {
        return new String(decryptString(""));
    }

    @Override
    public String getCategory() {
        return new String(decryptString(""));
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (data == null || !data.isBedrockPlayer()) return;

        long nowMs = System.currentTimeMillis();
        BedrockSessionTracker tracker = Main.getInstance() != null
                ? Main.getInstance().getBedrockSessionTracker() : null;
        BedrockSessionTracker.CombatSession session = tracker != null ? tracker.get(player) : null;
        // With no tracker, no session or no recent combat, the buffer decays by 0.5 so suspicion
        // fades while the player is not fighting.
        if (session == null || !session.isInCombatWindow(nowMs, COMBAT_WINDOW_MS)) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // The timestamp is only written after the combat gate passes, so calls made outside combat
        // do not restart the throttle.
        if (nowMs - data.getLastBedrockAimAssistEvaluation() < EVALUATION_INTERVAL_MS) {
            return;
        }
        data.setLastBedrockAimAssistEvaluation(nowMs);

        final List<Float> yawDeltas = data.getYawDeltas();
        final List<Float> pitchDeltas = data.getPitchDeltas();
        // Fewer than 16 yaw samples is too little data for the shape statistics, so this counts as
        // a clean evaluation.
        if (yawDeltas == null || yawDeltas.size() < 16) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        final InputMode mode = data.getBedrockInputMode();

        // Only the first 20 entries of each list are used, as absolute values.
        final List<Double> yawAbs = toAbsoluteValues(yawDeltas, 20);
        final List<Double> pitchAbs = toAbsoluteValues(pitchDeltas, 20);

        final double yawMean = MotionMath.mean(yawAbs);
        // A mean absolute yaw change below 0.1 means the player is barely turning, so there is
        // nothing to judge.
        if (yawMean < 0.1) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        final double yawStd = standardDeviation(yawAbs);
        final double pitchStd = standardDeviation(pitchAbs);
        final double accelStd = secondDifferenceStd(yawAbs);
        final double gcdNoise = gcdOf(yawAbs, 0.001);
        final double jerkAbsMean = meanAbsoluteDelta(yawAbs);
        final double yawSkew = skewness(yawAbs);
        final double yawKurtExcess = excessKurtosis(yawAbs);

        // Thresholds are loosest for TOUCH, tighter for CONTROLLER, and tightest for any other
        // mode, UNKNOWN included; each statistic scores only when it falls below its threshold.
        final double stdThreshold = mode == InputMode.TOUCH ? 0.3 : (mode == InputMode.CONTROLLER ? 0.22 : 0.18);
        final double pitchStdThreshold = mode == InputMode.TOUCH ? 0.3 : (mode == InputMode.CONTROLLER ? 0.22 : 0.2);
        final double accelStdThreshold = mode == InputMode.TOUCH ? 0.04 : (mode == InputMode.CONTROLLER ? 0.02 : 0.01);
        final double jerkAbsMeanThreshold = mode == InputMode.TOUCH ? 0.45 : (mode == InputMode.CONTROLLER ? 0.3 : 0.2);
        final double skewnessThreshold = mode == InputMode.TOUCH ? 0.45 : (mode == InputMode.CONTROLLER ? 0.32 : 0.2);
        final double excessKurtosisThreshold = mode == InputMode.TOUCH ? 1.0 : (mode == InputMode.CONTROLLER ? 0.6 : 0.4);
        final double gcdThreshold = mode == InputMode.TOUCH ? 0.02 : (mode == InputMode.CONTROLLER ? 0.016 : 0.01);

        // Each score is the fraction by which the statistic falls short of its threshold, clamped
        // to 0..1. For example, yawStd 0.09 against 0.18 gives 0.5, and anything at or above the
        // threshold gives 0.
        final double scoreLowYawVar = clamp01((stdThreshold - yawStd) / stdThreshold);
        final double scoreLowPitchVar = clamp01((pitchStdThreshold - pitchStd) / pitchStdThreshold);
        final double scoreLowAccelVar = clamp01((accelStdThreshold - accelStd) / accelStdThreshold);
        final double scoreLowJerk = clamp01((jerkAbsMeanThreshold - jerkAbsMean) / jerkAbsMeanThreshold);
        final double scoreFlatSkew = clamp01((skewnessThreshold - Math.abs(yawSkew)) / skewnessThreshold);
        final double scoreFlatKurt = clamp01((excessKurtosisThreshold - Math.abs(yawKurtExcess)) / excessKurtosisThreshold);
        // A gcdNoise of 0 means too few deltas above 0.05 or no common step, so it scores 0 rather
        // than the maximum.
        final double scoreGcd = gcdNoise > 0.0 ? clamp01((gcdThreshold - gcdNoise) / gcdThreshold) : 0.0;

        // The seven weights add up to exactly 1.0, so the sum already lies in 0..1; the clamp only
        // guards against rounding.
        double score = 0.0;
        score += scoreLowYawVar * 0.22;
        score += scoreLowPitchVar * 0.12;
        score += scoreLowAccelVar * 0.20;
        score += scoreLowJerk * 0.10;
        score += scoreFlatSkew * 0.10;
        score += scoreFlatKurt * 0.10;
        score += scoreGcd * 0.16;
        score = clamp01(score);

        // UNKNOWN and CONTROLLER inputs get a flat discount, never going below zero.
        if (mode == InputMode.UNKNOWN) score = Math.max(0.0, score - 0.1);
        if (mode == InputMode.CONTROLLER) score = Math.max(0.0, score - 0.05);

        final FalsePositiveFilter.FilterResult filterResult = falsePositiveFilter.evaluate(player, data.platformKey(new String(decryptString(""))), score, new String(decryptString("")));
        // A filtered evaluation decays the buffer by 0.45 and skips the alert and the touchBedrock
        // update.
        if (filterResult.shouldFilter) {
            data.decrementBuffer(new String(decryptString("")), 0.45);
            return;
        }

        final double confidence = filterResult.adjustedConfidence;
        // The increment is 0.9 plus any excess of score over 0.5. For example, score 0.7 adds 1.1,
        // so starting from 0 the buffer passes 7.5 on the seventh such evaluation, at 7.7.
        if (score > 0.55 || confidence > 0.55) {
            data.incrementBuffer(new String(decryptString("")), 0.9 + Math.max(0.0, score - 0.5));
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }

        final double buffer = data.getBuffer(new String(decryptString("")));
        if (buffer > BUFFER_ALERT_THRESHOLD) {
            // The arguments go in a fixed order: score, confidence, mode tag, yawStd, pitchStd,
            // accelStd, gcdNoise.
            final String details = String.format(
                    new String(decryptString("")),
                    score,
                    confidence,
                    mode.tag(),
                    yawStd,
                    pitchStd,
                    accelStd,
                    gcdNoise
            );
            final Main plugin = Main.getInstance();
            if (plugin != null) {
                plugin.sendAlert(player, new String(decryptString("")), details, null);
            }
            data.setBuffer(new String(decryptString("")), BUFFER_WARN_THRESHOLD);
        } else if (buffer > BUFFER_WARN_THRESHOLD) {
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }

        // Reached only by full, unfiltered evaluations, whether or not an alert was sent.
        BedrockFlags.touchBedrock(data, new String(decryptString("")), score);
    }

    private static List<Double> toAbsoluteValues(List<Float> values, int max) {
        final int size = Math.min(values.size(), max);
        final List<Double> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            out.add(Math.abs(values.get(i).doubleValue()));
        }
        return out;
    }

    /**
     * Sample standard deviation with an n−1 divisor; returns 0 below two values to avoid dividing
     * by zero.
     */
    private static double standardDeviation(List<Double> values) {
        if (values.size() < 2) return 0.0;
        final double mean = MotionMath.mean(values);
        double sum = 0.0;
        for (double v : values) {
            final double d = v - mean;
            sum += d * d;
        }
        return Math.sqrt(sum / (values.size() - 1));
    }

    /**
     * Builds the absolute change between consecutive differences, n−2 values for n inputs. For
     * example, 1, 2, 4, 7 gives differences 1, 2, 3 and second differences 1, 1, so the result is
     * 0, as it is for any constant acceleration.
     */
    private static double secondDifferenceStd(List<Double> values) {
        if (values.size() < 4) return 0.0;

        final List<Double> diff2 = new ArrayList<>();
        for (int i = 2; i < values.size(); i++) {
            final double d1 = values.get(i) - values.get(i - 1);
            final double d0 = values.get(i - 1) - values.get(i - 2);
            diff2.add(Math.abs(d1 - d0));
        }
        return standardDeviation(diff2);
    }

    /**
     * Mean absolute step between neighbours. For example, 1, 3, 2 gives (2 + 1) / 2 = 1.5.
     */
    private static double meanAbsoluteDelta(List<Double> values) {
        if (values.size() < 2) return 0.0;

        double sum = 0.0;
        for (int i = 1; i < values.size(); i++) {
            sum += Math.abs(values.get(i) - values.get(i - 1));
        }
        return sum / (double) (values.size() - 1);
    }

    /**
     * Standardises with the n−1 deviation but averages over n; near-constant input returns 0
     * instead of dividing by a tiny deviation.
     */
    private static double skewness(List<Double> values) {
        if (values.size() < 3) return 0.0;

        final double mean = MotionMath.mean(values);
        final double std = standardDeviation(values);
        if (std < 1.0e-9) return 0.0;

        double sumCubed = 0.0;
        for (double value : values) {
            final double normalized = (value - mean) / std;
            sumCubed += normalized * normalized * normalized;
        }
        return sumCubed / (double) values.size();
    }

    /**
     * Subtracts 3 so that a normal-shaped sample lands near 0; the caller then scores small
     * absolute values as flat.
     */
    private static double excessKurtosis(List<Double> values) {
        if (values.size() < 4) return 0.0;

        final double mean = MotionMath.mean(values);
        final double std = standardDeviation(values);
        if (std < 1.0e-9) return 0.0;

        double sumQuartic = 0.0;
        for (double value : values) {
            final double normalized = (value - mean) / std;
            final double normalized2 = normalized * normalized;
            sumQuartic += normalized2 * normalized2;
        }
        return (sumQuartic / (double) values.size()) - 3.0;
    }

    /**
     * Ignores deltas of 0.05 or less, needs at least three of the rest, and folds them pairwise
     * through euclidGcd. It stops early once the running divisor collapses to epsilon or below.
     * For example, 0.3, 0.45 and 0.6 fold to about 0.15.
     */
    private static double gcdOf(List<Double> values, double epsilon) {
        final List<Double> filtered = new ArrayList<>();
        for (double v : values) {
            if (v > 0.05) {
                filtered.add(v);
            }
        }
        if (filtered.size() < 3) return 0.0;

        double gcdValue = filtered.get(0);
        for (int i = 1; i < filtered.size(); i++) {
            gcdValue = euclidGcd(gcdValue, filtered.get(i), epsilon);
            if (gcdValue <= epsilon) break;
        }
        return Math.max(0.0, gcdValue);
    }

    /**
     * Float Euclid: repeated remainders until the remainder is no larger than epsilon, returning
     * the last divisor; an input below epsilon gives 0.
     */
    private static double euclidGcd(double a, double b, double epsilon) {
        a = Math.abs(a);
        b = Math.abs(b);
        if (a < epsilon || b < epsilon) return 0.0;
        while (b > epsilon) {
            final double tmp = b;
            b = a % b;
            a = tmp;
        }
        return a;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String s) {
        // Base64.getDecoder() throws IllegalArgumentException on malformed input, so callers must
        // pass valid Base64.
        final byte[] bytes = Base64.getDecoder().decode(s);
        final byte[] key = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        }; // placeholder key
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }

}
