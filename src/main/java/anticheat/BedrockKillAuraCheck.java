/*
 * Scores the aim of Bedrock players who are in an active combat session and raises an alert when
 * suspicion builds up over repeated evaluations. handleCheck combines two aim scorers with
 * yaw-cadence and periodicity statistics into a fused score, runs it through the shared
 * false-positive filter, and then grows or decays a named buffer stored in PlayerData. The same
 * PlayerData also carries the evaluation timestamp, the cached aim score and its running average.
 * The static helpers supply windowing, spread, clamping and decoding of the byte-encoded names
 * used as buffer and alert keys.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.entity.Player;

public class BedrockKillAuraCheck extends AbstractCheck {
    
    /**
     * Minimum gap between two full evaluations for one player, enforced through the
     * last-evaluation timestamp kept in PlayerData.
     */
    private static final long EVALUATION_COOLDOWN_MS = 650;
    
    private static final long COMBAT_WINDOW_MS = 3500;
    /**
     * The alert needs the buffer strictly above this value. After a reset to BUFFER_RESET_VALUE,
     * about five flagged evaluations at the minimum 1.0 increment are needed to alert again.
     */
    private static final double ALERT_BUFFER_THRESHOLD = 8.0;
    private static final double BUFFER_RESET_VALUE = 4.0;
    
    private final FalsePositiveFilter falsePositiveFilter;
    
    /**
     * Main.getInstance() is used here without a null check, so the plugin must already exist when
     * the check is built.
     */
    public BedrockKillAuraCheck() {
        Main plugin = Main.getInstance();
        this.falsePositiveFilter = plugin.getFalsePositiveFilter();
    }

    @Override
    public String getCheckName() { return new String(decryptString("")); }

    @Override
    public String getCategory() { return new String(decryptString("")); }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (data == null || !data.isBedrockPlayer()) {
            return;
        }

        long now = System.currentTimeMillis();

        BedrockSessionTracker sessionTracker = Main.getInstance() != null
            ? Main.getInstance().getBedrockSessionTracker()
            : null;

        BedrockSessionTracker.CombatSession combatSession = sessionTracker != null
            ? sessionTracker.get(player)
            : null;

        // Outside combat the buffer decays by 0.5, and the cooldown below is not consulted, so
        // idle calls keep eroding suspicion.
        if (combatSession == null || !combatSession.isInCombatWindow(now, COMBAT_WINDOW_MS)) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        if (now - data.getLastBedrockKillAuraEvaluation() < EVALUATION_COOLDOWN_MS) {
            return;
        }
        // The timestamp is stored before the sample-size check, so an evaluation rejected for too
        // few samples still starts a new cooldown.
        data.setLastBedrockKillAuraEvaluation(now);

        List<Float> yawDeltas = data.getYawDeltas();
        List<Float> pitchDeltas = data.getPitchDeltas();

        // At least 14 yaw samples are required. The pitch list is passed on to the scorers without
        // being checked here.
        if (yawDeltas == null || yawDeltas.size() < 14) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        InputMode bedrockMode = data.getBedrockInputMode();
        double aimScoreBedrock = AimScorer2.score(bedrockMode, yawDeltas, pitchDeltas);
        double aimScoreJava = AimMlScorer.score(yawDeltas, pitchDeltas);

        // Touch input loses 0.20, controller 0.10 and unknown 0.08, and any other mode loses
        // nothing. For example, a touch score of 0.15 becomes max(0, -0.05) = 0.
        double modePenalty = 0.0;
        if (bedrockMode == InputMode.TOUCH) {
            modePenalty = 0.20;
        } else if (bedrockMode == InputMode.CONTROLLER) {
            modePenalty = 0.10;
        } else if (bedrockMode == InputMode.UNKNOWN) {
            modePenalty = 0.08;
        }

        double calibratedScore = Math.max(0.0, aimScoreBedrock - modePenalty);
        // The peak uses the unpenalized Bedrock score, so a strong raw score can still flag the
        // player through the 0.85 test.
        double peakAimScore = Math.max(aimScoreBedrock, aimScoreJava);

        List<Double> recentYaw = toAbsoluteWindow(yawDeltas, 20);
        double yawMean = MotionMath.mean(recentYaw);
        double yawStd = standardDeviation(recentYaw);
        // Flags steady turning. For example, a mean of 0.5 with a spread of 0.1 passes for every
        // mode.
        boolean lowEntropyCadence = yawMean > 0.18 && yawStd < (bedrockMode == InputMode.TOUCH ? 0.30 : 0.20);

        boolean periodicSpike = false;
        // With a 20-sample window, lags 2 through 6 are tested, because 20 / 3 = 6.
        if (yawDeltas.size() >= 20) {
            double bestAutocorr = 0.0;
            List<Double> sampled = toAbsoluteWindow(yawDeltas, 20);
            double localMean = MotionMath.mean(sampled);

            // Strongest normalized autocorrelation of the yaw magnitudes over the tested lags
            for (int lag = 2; lag <= sampled.size() / 3; lag++) {
                double c = 0.0;
                double v = 0.0;
                for (int i = lag; i < sampled.size(); i++) {
                    c += (sampled.get(i) - localMean) * (sampled.get(i - lag) - localMean);
                }
                for (double d : sampled) {
                    v += (d - localMean) * (d - localMean);
                }
                // The denominator does not depend on the lag. A near-constant window skips every
                // lag and leaves bestAutocorr at 0.
                if (v > 1e-6) {
                    double normalized = Math.abs(c / v);
                    if (normalized > bestAutocorr) {
                        bestAutocorr = normalized;
                    }
                }
            }

            double periodicThreshold = bedrockMode == InputMode.TOUCH ? 0.55 : 0.45;
            periodicSpike = bestAutocorr > periodicThreshold;
        }

        double fusedScore = calibratedScore;

        if (lowEntropyCadence) {
            // Both bonuses are capped at 1.0. For example, 0.75 + 0.18 = 0.93, and adding 0.10
            // clamps to 1.0.
            fusedScore = Math.min(1.0, fusedScore + 0.18);
        }
        if (periodicSpike) {
            fusedScore = Math.min(1.0, fusedScore + 0.10);
        }

        FalsePositiveFilter.FilterResult filterResult = falsePositiveFilter.evaluate(
            player,
            data.platformKey(new String(decryptString(""))),
            fusedScore,
            new String(decryptString(""))
        );

        // A filter veto is treated like clean play and decays the buffer.
        if (filterResult.shouldFilter) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        double adjustedConfidence = filterResult.adjustedConfidence;

        if (adjustedConfidence > 0.62 || calibratedScore > 0.78 || peakAimScore > 0.85) {
            // For example, a confidence of 0.80 gives 1 + 0.20 * 1.4 = 1.28, plus 0.4 for a
            // periodic spike = 1.68. A confidence of 0.60 or below gives exactly 1.0.
            double buffer = 1.0 + Math.max(0.0, adjustedConfidence - 0.60) * 1.4;
            if (periodicSpike) {
                buffer += 0.4;
            }
            data.incrementBuffer(new String(decryptString("")), buffer);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }

        double currentBuffer = data.getBuffer(new String(decryptString("")));

        if (currentBuffer > ALERT_BUFFER_THRESHOLD) {
            String killAuraDetails = String.format(new String(decryptString("")),
                calibratedScore, peakAimScore, bedrockMode.tag(),
                adjustedConfidence, periodicSpike);
            Main plugin = Main.getInstance();
            if (plugin != null) {
                plugin.sendAlert(player, new String(decryptString("")), killAuraDetails, null);
            }
            // The buffer is reset to a mid value rather than zero, so a player who keeps flagging
            // can alert again quickly.
            data.setBuffer(new String(decryptString("")), BUFFER_RESET_VALUE);
        } else if (currentBuffer > 4.0) {
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }

        double normalizedAimScore = clamp01(calibratedScore);
        data.setCachedAimMlScore(normalizedAimScore);
        // The first sample seeds the average directly. After that, for example, an old value of
        // 0.5 and a new score of 1.0 give 0.36 + 0.28 = 0.64.
        if (data.getAimMlSamples() == 0) {
            data.setAimMlEwma(normalizedAimScore);
        } else {
            data.setAimMlEwma(data.getAimMlEwma() * 0.72 + normalizedAimScore * 0.28);
        }
        data.incrementAimMlSamples(1);

        BedrockFlags.touchBedrock(data, new String(decryptString("")), calibratedScore);
    }

    /**
     * Takes at most maxWindow entries from the start of the list as absolute doubles, or fewer if
     * the list is shorter.
     */
    private static List<Double> toAbsoluteWindow(List<Float> values, int maxWindow) {
        int n = Math.min(values.size(), maxWindow);
        List<Double> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(Math.abs(values.get(i).doubleValue()));
        }
        return out;
    }

    /**
     * Sample standard deviation with an n - 1 divisor. It returns 0 for fewer than two values, so
     * a tiny window counts as perfectly steady.
     */
    private static double standardDeviation(List<Double> values) {
        if (values.size() < 2) {
            return 0.0;
        }
        double mean = MotionMath.mean(values);
        double sum = 0.0;
        for (double value : values) {
            double delta = value - mean;
            sum += delta * delta;
        }
        return Math.sqrt(sum / (values.size() - 1));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Base64-decodes the input and then XORs each byte in place with the key, which repeats every
     * 16 bytes. Invalid Base64 makes the decoder throw IllegalArgumentException.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] encryptedBytes = Base64.getDecoder().decode(encrypted);
        int length = encryptedBytes.length;
        // 16-byte XOR key (placeholder values)
        byte[] key = new byte[] {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };
        for (int i = 0; i < length; i++) {
            encryptedBytes[i] = (byte) (encryptedBytes[i] ^ key[i % 16]);
        }
        return encryptedBytes;
    }
}
