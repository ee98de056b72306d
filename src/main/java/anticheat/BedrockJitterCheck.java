/*
 * Scores how regular or how irregular a Bedrock player's movement jitter is, at most once per 1100
 * ms per player, and raises an alert once a named buffer on PlayerData passes a threshold. Each
 * call first runs a chain of early exits: non-Bedrock player, no real movement lately, the
 * throttle, too few samples, unknown input mode and unusable statistics. The later exits decay the
 * buffer. The surviving statistics are compared with limits chosen by input mode, and those limits
 * are widened when the pattern looks like batching or a network spike. The resulting severity
 * passes through a false-positive filter before it feeds the buffer.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Deque;

import org.bukkit.entity.Player;

public class BedrockJitterCheck extends AbstractCheck {

    @Override
    public String getCheckName() {
        return new String(decryptString(""));
    }

    @Override
    public String getCategory() {
        return new String(decryptString(""));
    }

    private static final long jitterIntervalMs = 1100L;
    private static final double alertThreshold = 7.0;
    private static final double warnThreshold = 3.5;
    /**
     * Fetched when the check is constructed, so Main.getInstance() must already be non-null at
     * that point.
     */
    private final FalsePositiveFilter falsePositiveFilter = Main.getInstance().getFalsePositiveFilter();

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (data == null || !data.isBedrockPlayer()) {
            return;
        }

        long now = System.currentTimeMillis();
        Main plugin = Main.getInstance();
        // With no tracker or no session the check carries on, but a session whose last real move
        // is over 500 ms old ends the call.
        BedrockSessionTracker.CombatSession session = plugin != null && plugin.getBedrockSessionTracker() != null ? plugin.getBedrockSessionTracker().get(player) : null;
        if (session != null) {
            long sinceMove = now - session.getLastRealMoveTime();
            if (sinceMove > 500L) {
                return;
            }
        }

        if (now - data.getLastBedrockMovementJitterEvaluation() < jitterIntervalMs) {
            return;
        }
        // The timestamp is stored before the sample checks, so a call that bails for lack of data
        // still uses up its 1100 ms slot.
        data.setLastBedrockMovementJitterEvaluation(now);

        Deque<Double> history = data.getJitterHistory();
        if (history == null || history.size() < 18) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        InputMode mode = data.getBedrockInputMode();
        if (mode == InputMode.UNKNOWN) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        double mean = data.getJitterMean();
        double variance = data.getJitterVariance();
        // A MAX_VALUE result is treated as having no usable statistic, and the buffer decays
        // instead.
        if (variance == Double.MAX_VALUE) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        double std = Math.sqrt(variance);
        double cv = data.getJitterCoefficientOfVariation();
        if (cv == Double.MAX_VALUE) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        double meanMin = meanMinFor(mode);
        double meanMax = meanMaxFor(mode);
        double cvMax = cvMaxFor(mode);
        double stdMax = stdMaxFor(mode);

        // For a controller (meanMax 12, stdMax 4), batching needs a mean above 10.2 and a std
        // above 2.2.
        boolean batching = mean > meanMax * 0.85 && std > stdMax * 0.55;
        boolean networkSpike = mean > meanMax && cv > cvMax * 0.90;
        boolean spikeTolerance = batching || networkSpike;

        double adaptiveTol = 0;
        if (spikeTolerance) {
            // Example: a controller spike with std 3 and cv 0.5 gives 0.012 + 0.25×0.035 + 0.01 =
            // 0.03075. The limits are widened only after this value is computed, to meanMax 15,
            // stdMax 5.2 and cvMax 0.66.
            adaptiveTol = Math.min(0.08, 0.012 + (std / Math.max(1.0, meanMax)) * 0.035 + Math.min(0.03, cv * 0.02));
            meanMax *= 1.25;
            stdMax *= 1.3;
            cvMax *= 1.2;
        } else if (std > 0.0) {
            adaptiveTol = Math.min(0.035, 0.004 + (std / Math.max(1.0, meanMax)) * 0.015);
        }

        // When the tolerance exceeds 0.01, the buffer is raised to at least 8× it. For the 0.03075
        // example that floor is 0.246.
        data.setBuffer(new String(decryptString("")), adaptiveTol);
        if (adaptiveTol > 0.01) {
            data.setBuffer(new String(decryptString("")),
                Math.max(data.getBuffer(new String(decryptString(""))), adaptiveTol * 8.0));
        }

        // Uses the possibly widened meanMax, so a spike allows means up to 1.875× the base limit
        // before the buffer decays here.
        if (mean > meanMax * 1.5) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        boolean tooClean = mean > meanMin && mean < meanMax && cv < 0.18 && std < stdMax * 0.45;
        boolean nearZeroVariance = mean > 1.0 && mean < meanMax && cv < (mode == InputMode.CONTROLLER ? 0.10 : 0.15);
        boolean excessiveJitter = mean > meanMax * 1.35 && !batching;

        // Matched conditions are combined with max, not summed, so severity stays within 0 to
        // 0.75.
        double severity = 0;
        if (tooClean) severity = Math.max(severity, 0.65);
        if (nearZeroVariance) severity = Math.max(severity, 0.75);
        if (excessiveJitter) severity = Math.max(severity, 0.55);

        if (std < 0.5 && mean > 1.0) severity = Math.max(severity, 0.7);
        if (cv > cvMax * 1.6) severity = Math.max(severity, 0.55);

        if (severity <= 0.0) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        FalsePositiveFilter.FilterResult filterResult = falsePositiveFilter.evaluate(
            player,
            data.platformKey(new String(decryptString(""))),
            severity,
            new String(decryptString(""))
        );
        if (filterResult.shouldFilter) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        double adjusted = filterResult.adjustedConfidence;
        // The filter's adjusted confidence only counts above 0.5. For example, 0.9 gives 0.8 +
        // 0.4×0.8 = 1.12, and anything at or below 0.5 gives 0.8.
        double buffer = 0.8 + Math.max(0.0, adjusted - 0.5) * 0.8;
        data.incrementBuffer(new String(decryptString("")), buffer);

        double current = data.getBuffer(new String(decryptString("")));
        if (current > alertThreshold) {
            String details = String.format(new String(decryptString("")),
                mode.tag(), mean, std, cv, tooClean, nearZeroVariance);
            if (plugin != null) {
                plugin.sendAlert(player, new String(decryptString("")), details, null);
            }
            // The reset value of 3.0 sits below warnThreshold, so the slow 0.1 decay does not
            // apply straight after an alert.
            data.setBuffer(new String(decryptString("")), 3.0);
        } else if (current > warnThreshold) {
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }

        // Runs for every nonzero, unfiltered severity, whether or not an alert fired.
        BedrockFlags.touchBedrock(data, new String(decryptString("")), severity);
    }

    private double meanMinFor(InputMode m) {
        if (m == InputMode.CONTROLLER) return 3.5;
        if (m == InputMode.TOUCH) return 6.0;
        if (m == InputMode.KEYBOARD_MOUSE) return 1.5;
        return 2.5;
    }

    /**
     * Any mode other than the three named ones falls to the last return, a very loose mean ceiling
     * of 200.
     */
    private double meanMaxFor(InputMode m) {
        if (m == InputMode.CONTROLLER) return 12.0;
        if (m == InputMode.TOUCH) return 22.0;
        if (m == InputMode.KEYBOARD_MOUSE) return 10.0;
        return 200.0;
    }

    private double cvMaxFor(InputMode m) {
        if (m == InputMode.CONTROLLER) return 0.55;
        if (m == InputMode.TOUCH) return 0.85;
        if (m == InputMode.KEYBOARD_MOUSE) return 0.70;
        return 0.70;
    }

    private double stdMaxFor(InputMode m) {
        if (m == InputMode.CONTROLLER) return 4.0;
        if (m == InputMode.TOUCH) return 9.0;
        if (m == InputMode.KEYBOARD_MOUSE) return 5.0;
        return 6.0;
    }
    /**
     * Base64-decodes the input, then XORs each byte with the 16-byte key, cycling through the key
     * by index modulo its length.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        // 16-byte XOR key
        byte[] key = new byte[16];
        for (int i = 0; i < len; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
