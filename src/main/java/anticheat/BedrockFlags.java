package anticheat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.entity.Player;

/**
 * The combat ensemble: the Bedrock combat checks leave their latest score here ({@link #touchBedrock}),
 * and {@link #evaluate} blends them with the player's other combat evidence (aim model, aim
 * violations, combat correlation, Grim combat boost) into one combat score for CheatEvaluator.
 */
public final class BedrockFlags {
    private BedrockFlags() {}

    public record EnsembleResult(double score) {}

    /** A touch no longer counts after this long; before that it fades linearly. */
    private static final long TOUCH_TTL_MS = 30_000L;
    /** Scores from this on are also logged as signals for cross-check correlation. */
    private static final double SIGNAL_SCORE = 0.5;
    private static final String SIGNAL_PREFIX = "BedrockFlags.";
    /** Aim violation counters at which the aim checks alert (CombatChecks). */
    private static final double SMOOTH_AIM_ALERT = 10.0;
    private static final double SNAP_AIM_ALERT = 8.0;
    private static final long AIM_VIOLATION_TTL_MS = 60_000L;

    /** Per player: check -> {smoothed score, last touch time}. */
    private static final Map<PlayerData, Map<String, double[]>> TOUCHES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Records the latest score of Bedrock combat check {@code check} for the player. */
    public static void touchBedrock(PlayerData data, String check, double score) {
        if (data == null || check == null || Double.isNaN(score)) {
            return;
        }
        double s = clamp01(score);
        long now = System.currentTimeMillis();
        Map<String, double[]> perCheck;
        synchronized (TOUCHES) {
            perCheck = TOUCHES.computeIfAbsent(data, d -> new HashMap<>());
        }
        synchronized (perCheck) {
            double[] entry = perCheck.get(check);
            if (entry == null) {
                perCheck.put(check, new double[]{s, now});
            } else {
                double previous = decayed(entry, now);
                entry[0] = previous * 0.6 + s * 0.4;
                entry[1] = now;
            }
        }
        if (s >= SIGNAL_SCORE) {
            data.registerSignal(SIGNAL_PREFIX + check, s, now);
        }
    }

    /** Combat score in [0,1] from every combat signal the player has. */
    public static EnsembleResult evaluate(Player player, PlayerData data) {
        if (data == null) {
            return new EnsembleResult(0.0);
        }
        long now = System.currentTimeMillis();
        double bedrock = 0.0;
        double bedrockSum = 0.0;
        int bedrockCount = 0;
        Map<String, double[]> perCheck;
        synchronized (TOUCHES) {
            perCheck = TOUCHES.get(data);
        }
        if (perCheck != null) {
            synchronized (perCheck) {
                for (double[] entry : perCheck.values()) {
                    double v = decayed(entry, now);
                    if (v <= 0.0) continue;
                    bedrock = Math.max(bedrock, v);
                    bedrockSum += v;
                    bedrockCount++;
                }
            }
        }

        double aimModel = data.getAimMlSamples() >= 5 ? clamp01(data.getAimMlEwma()) : 0.0;
        double smoothAim = now - data.getLastSmoothViolation() < AIM_VIOLATION_TTL_MS
                ? clamp01(data.getSmoothAimViolations() / SMOOTH_AIM_ALERT) : 0.0;
        double snapAim = now - data.getLastSnapViolation() < AIM_VIOLATION_TTL_MS
                ? clamp01(data.getSnapAimViolations() / SNAP_AIM_ALERT) : 0.0;
        double correlation = clamp01(data.getCombatCorrelationScore());
        double grim = clamp01(data.getGrimCombatBoost());

        double[] members = {bedrock, aimModel, Math.max(smoothAim, snapAim), correlation, grim};
        double max = 0.0;
        double sum = 0.0;
        int active = 0;
        for (double m : members) {
            max = Math.max(max, m);
            if (m > 0.0) {
                sum += m;
                active++;
            }
        }
        if (active == 0) {
            return new EnsembleResult(0.0);
        }
        // The strongest member leads; agreement of several members and of several Bedrock checks adds weight.
        double score = max * 0.65 + (sum / active) * 0.35;
        score += Math.min(0.15, (active - 1) * 0.05);
        if (bedrockCount > 1) {
            score += Math.min(0.1, (bedrockSum / bedrockCount) * 0.1 * (bedrockCount - 1));
        }
        return new EnsembleResult(clamp01(score));
    }

    private static double decayed(double[] entry, long now) {
        long age = now - (long) entry[1];
        if (age >= TOUCH_TTL_MS) return 0.0;
        if (age <= 0L) return entry[0];
        return entry[0] * (1.0 - (double) age / TOUCH_TTL_MS);
    }

    private static double clamp01(double value) {
        if (Double.isNaN(value) || value < 0.0) {
            return 0.0;
        }
        return Math.min(1.0, value);
    }
}
