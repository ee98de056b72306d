/*
 * Turns a player's stored state (named buffers, deviation streak, movement EWMA, trust, ping) and
 * the caller's detector output into a suspicion score clamped to [0,1]. Each method scales its
 * inputs into components in [0,1], adds them with weights, and then damps the result for noise,
 * ping, lag or Bedrock clients. The generic movement, Bedrock and world scorers share this damping
 * through applyContextModifiers, the hop-bias and simulation scorers damp inline, and scorePacket
 * applies none. The class holds no state of its own.
 */
package anticheat;

import java.util.Base64;

public final class ViolationScorer {
    /**
     * The four shared weights add up to 1.0, so a weighted sum of components that are each in
     * [0,1] stays in [0,1].
     */
    private static final double WEIGHT_SIMULATION = 0.38d;
    private static final double WEIGHT_STATISTICAL = 0.32d;
    private static final double WEIGHT_TEMPORAL = 0.18d;
    private static final double WEIGHT_TRUST = 0.12d;

    private ViolationScorer() {
    }

    public static double scoreHopBias(PlayerData pd, double confidence, double hMean, double vMean,
            double hStd, double vStd, int pingMs, double noise) {
        // A buffer of 6 or 4 reaches full weight; for example, buffers of 3 and 3 give max(0.5,
        // 0.75) = 0.75.
        double simulationDeviation = Math.max(
                clamp01(pd.getBuffer(new String(decryptString(""))) / 6.0d),
                clamp01(pd.getBuffer(new String(decryptString(""))) / 4.0d));
        // Noise reduces this component by at most 55%, so noise of 0.2 keeps 80% of it.
        simulationDeviation = clamp01(simulationDeviation * (1.0d - Math.min(0.55d, noise)));

        double motionMagnitude = Math.max(hMean, vMean);
        double consistency = 0.0d;
        // Consistency is one minus the spread-to-mean ratio of the larger axis, so hMean 0.4 with
        // hStd 0.1 gives 0.75. It stays 0 when both means are near zero, which avoids dividing by
        // a tiny value.
        if (motionMagnitude > 1.0E-6d) {
            double dominantSigma = hMean >= vMean ? hStd : vStd;
            consistency = clamp01(1.0d - (dominantSigma / Math.max(motionMagnitude, 1.0E-6d)));
        }

        // Confidence counts at 45% with no consistency and in full with perfect consistency;
        // confidence 0.8 with consistency 0.75 gives 0.8 × 0.8625 = 0.69.
        double physicsDeviation = clamp01(confidence * (0.45d + consistency * 0.55d));
        double temporalPersistence = clamp01(Math.max(
                pd.getConsecutiveDeviations() / 14.0d,
                pd.getMovementEWMA() / 0.12d));
        double behavioralDeviation = clamp01(1.0d - pd.getTrustScore());

        // Ping above 120 ms lowers the trust component by up to 25%, and the full cut is reached
        // at 220 ms; at 200 ms the penalty is 0.2.
        double pingPenalty = pingMs > 120 ? Math.min(0.25d, (pingMs - 120) / 400.0d) : 0.0d;
        behavioralDeviation = clamp01(behavioralDeviation * (1.0d - pingPenalty));

        double score = simulationDeviation * WEIGHT_SIMULATION
                + physicsDeviation * WEIGHT_STATISTICAL
                + temporalPersistence * WEIGHT_TEMPORAL
                + behavioralDeviation * WEIGHT_TRUST;

        // The cut grows with noise above 0.45 and reaches its 35% cap at a noise of 0.95.
        if (noise > 0.45d) {
            score *= (1.0d - Math.min(0.35d, (noise - 0.45d) * 0.7d));
        }
        // Ping variance above 40 cuts the score by up to 22%, reached at a variance of 84.
        if (pd.getPingVariance() > 40.0d) {
            score *= (1.0d - Math.min(0.22d, (pd.getPingVariance() - 40.0d) / 200.0d));
        }
        if (pd.isBedrockPlayer()) {
            score *= 0.72d;
        }
        return clamp01(score);
    }

    public static double scoreSimulationDeviation(PlayerData pd, double deviationError, double tolerance,
            double confidence) {
        // Only error beyond the tolerance counts, and the divisor never drops below 0.18. With
        // tolerance 0.04 and error 0.13, the overshoot of 0.09 over 0.18 gives 0.5.
        double overshoot = Math.max(0.0d, deviationError - tolerance);
        double simulationDeviation = clamp01(overshoot / Math.max(0.18d, tolerance * 3.5d));
        // Saturates at a movement EWMA of 0.48 or a horizontal deviation EWMA of 0.12.
        double physicsDeviation = clamp01(Math.max(
                pd.getMovementEWMA() / 0.48d,
                pd.getHorizontalDeviationEwma() / 0.12d));
        double temporalPersistence = clamp01(pd.getConsecutiveDeviations() / 24.0d);
        double behavioralDeviation = clamp01(1.0d - pd.getTrustScore());

        double score = simulationDeviation * WEIGHT_SIMULATION
                + physicsDeviation * WEIGHT_STATISTICAL
                + temporalPersistence * WEIGHT_TEMPORAL
                + behavioralDeviation * WEIGHT_TRUST;
        // Unlike the other scorers, higher confidence lowers this score, by up to 40%; the cap is
        // reached near a confidence of 0.727.
        score *= (1.0d - Math.min(0.4d, confidence * 0.55d));
        if (pd.isBedrockPlayer()) {
            score *= 0.7d;
        }
        return clamp01(score);
    }

    public static double scoreGenericMovement(PlayerData pd, String checkName, String debug,
            double baseConfidence) {
        // Name checks below are substring matches on the lowercased name, and a null name falls
        // back to a decoded constant.
        String name = checkName == null ? new String(decryptString("")) : checkName.toLowerCase();

        double simulationDeviation = clamp01(Math.max(
                pd.getBuffer(new String(decryptString(""))) / 5.5d,
                pd.getBuffer(new String(decryptString(""))) / 4.0d));

        // Holds the largest SpeedHopTickBias_ buffer over offsets 1, 2, 3, 4, 7, 9 and 11. Because
        // it starts at 0, negative buffers never count.
        double easeAcrossVerticalColumnSum = 0.0d;
        for (int offset : new int[] { 1, 2, 3, 4, 7, 9, 11 }) {
            easeAcrossVerticalColumnSum = Math.max(easeAcrossVerticalColumnSum,
                    pd.getBuffer("SpeedHopTickBias_" + offset));
        }
        double speedDeviation = clamp01(Math.max(
                pd.getBuffer(new String(decryptString(""))) / 8.0d,
                easeAcrossVerticalColumnSum / 6.0d));
        double flyDeviation = clamp01(Math.max(
                pd.getBuffer(new String(decryptString(""))) / 8.0d,
                pd.getBuffer(new String(decryptString(""))) / 6.0d));
        double timerDeviation = clamp01(Math.max(
                pd.getBuffer(new String(decryptString(""))) / 20.0d,
                pd.getBuffer(new String(decryptString(""))) / 16.0d));

        // The statistical component is whichever of the speed, fly or timer readings is largest.
        double physicsDeviation = clamp01(Math.max(speedDeviation, Math.max(flyDeviation, timerDeviation)));
        if (name.contains(new String(decryptString("")))) {
            physicsDeviation = Math.max(physicsDeviation,
                    clamp01(pd.getBuffer(new String(decryptString(""))) / 7.0d));
        }
        if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))) {
            physicsDeviation = Math.max(physicsDeviation,
                    clamp01(pd.getBuffer(new String(decryptString(""))) / 6.0d));
        }

        // Saturates after 12 consecutive deviations or at a movement EWMA of 0.11.
        double temporalPersistence = clamp01(Math.max(
                pd.getConsecutiveDeviations() / 12.0d,
                pd.getMovementEWMA() / 0.11d));
        double behavioralDeviation = clamp01(1.0d - pd.getTrustScore());

        // Only the first matching branch applies. Each branch can only raise a component, so with
        // no match a baseConfidence of 0.8 lifts the statistical component to at least 0.6.
        if (name.contains(new String(decryptString("")))) {
            simulationDeviation = Math.max(simulationDeviation, clamp01(baseConfidence));
        } else if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            physicsDeviation = Math.max(physicsDeviation, clamp01(baseConfidence));
        } else if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            physicsDeviation = Math.max(physicsDeviation, clamp01(baseConfidence * 0.9d));
        } else if (name.contains(new String(decryptString("")))) {
            physicsDeviation = Math.max(physicsDeviation, clamp01(baseConfidence));
            temporalPersistence = Math.max(temporalPersistence, clamp01(baseConfidence * 0.8d));
        } else {
            physicsDeviation = Math.max(physicsDeviation, clamp01(baseConfidence * 0.75d));
        }

        double score = simulationDeviation * WEIGHT_SIMULATION
                + physicsDeviation * WEIGHT_STATISTICAL
                + temporalPersistence * WEIGHT_TEMPORAL
                + behavioralDeviation * WEIGHT_TRUST;
        // Damping runs before the debug floor, so a matching debug string always leaves at least
        // 0.72.
        score = applyContextModifiers(pd, score);

        if (debug != null && debug.toLowerCase().contains(new String(decryptString("")))) {
            score = Math.max(score, 0.72d);
        }
        return clamp01(score);
    }

    public static double scoreBedrock(PlayerData pd, String checkName, String detailText,
            double baseConfidence) {
        String name = checkName == null ? new String(decryptString("")) : checkName.toLowerCase();
        // The four buffers reach full weight at 14, 9, 8 and 15 respectively.
        double speedDeviation = clamp01(pd.getBuffer(new String(decryptString(""))) / 14.0d);
        double jumpDeviation = clamp01(pd.getBuffer(new String(decryptString(""))) / 9.0d);
        double flyDeviation = clamp01(pd.getBuffer(new String(decryptString(""))) / 8.0d);
        double reachDeviation = clamp01(pd.getBuffer(new String(decryptString(""))) / 15.0d);

        double physicsDeviation = Math.max(speedDeviation,
                Math.max(jumpDeviation, Math.max(flyDeviation, reachDeviation)));
        physicsDeviation = Math.max(physicsDeviation, clamp01(baseConfidence * 0.85d));
        double temporalPersistence = clamp01(pd.getConsecutiveDeviations() / 16.0d);
        double behavioralDeviation = clamp01(1.0d - pd.getTrustScore());
        double simulationDeviation = clamp01(pd.getBuffer(new String(decryptString(""))) / 7.0d);

        // These weights also add up to 1.0, but they give the statistical and trust components
        // more weight and the simulation component less than the shared set.
        double score = simulationDeviation * 0.22d
                + physicsDeviation * 0.4d
                + temporalPersistence * 0.18d
                + behavioralDeviation * 0.2d;
        score = applyContextModifiers(pd, score);

        // These factors come on top of the context modifiers. A Bedrock player above 140 ms ping
        // keeps about 0.78 × 0.85 × 0.88 ≈ 0.58 of the score before the name factor.
        score *= 0.85d;
        if (pd.getPing() > 140) {
            score *= 0.88d;
        }
        if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))) {
            score *= 0.9d;
        }
        return clamp01(score);
    }

    public static double scoreWorld(PlayerData pd, String checkName, String debug, double baseConfidence) {
        String name = checkName == null ? new String(decryptString("")) : checkName.toLowerCase();
        double scaffoldDeviation = clamp01(pd.getBuffer(new String(decryptString(""))) / 8.0d);
        double nukerDeviation = clamp01(pd.getBuffer(new String(decryptString(""))) / 7.0d);
        double inventoryDeviation = clamp01(pd.getBuffer(new String(decryptString(""))) / 6.0d);
        double baritoneDeviation = clamp01(Math.max(
                pd.getBuffer(new String(decryptString(""))) / 6.0d,
                pd.getBuffer(new String(decryptString(""))) / 6.0d));

        double physicsDeviation = Math.max(scaffoldDeviation, Math.max(nukerDeviation,
                Math.max(inventoryDeviation, baritoneDeviation)));
        physicsDeviation = Math.max(physicsDeviation, clamp01(baseConfidence * 0.8d));
        double behavioralDeviation = clamp01(1.0d - pd.getTrustScore());
        // Persistence here comes from a buffer that saturates at 8, not from the
        // consecutive-deviation count.
        double temporalPersistence = clamp01(pd.getBuffer(new String(decryptString(""))) / 8.0d);

        // The weights 0.55, 0.25 and 0.2 add up to 1.0, and there is no simulation component.
        double score = physicsDeviation * 0.55d + behavioralDeviation * 0.25d + temporalPersistence * 0.2d;

        // This floor is set before the context modifiers run, so it can still be damped; during a
        // lag spike, 0.6 becomes 0.48.
        if (name.contains(new String(decryptString(""))) && debug != null
                && debug.contains(new String(decryptString("")))) {
            score = Math.max(score, 0.6d);
        }
        return clamp01(applyContextModifiers(pd, score));
    }

    public static double scorePacket(PlayerData pd, String checkName, String debug, double baseConfidence) {
        double badPacketDeviation = clamp01(pd.getBuffer(new String(decryptString(""))) / 10.0d);
        // Takes the largest of six buffers, each reaching full weight at 8.
        double orderDeviation = clamp01(Math.max(
                pd.getBuffer(new String(decryptString(""))) / 8.0d,
                Math.max(pd.getBuffer(new String(decryptString(""))) / 8.0d,
                        Math.max(pd.getBuffer(new String(decryptString(""))) / 8.0d,
                                Math.max(pd.getBuffer(new String(decryptString(""))) / 8.0d,
                                        Math.max(pd.getBuffer(new String(decryptString(""))) / 8.0d,
                                                pd.getBuffer(new String(decryptString(""))) / 8.0d))))));
        double timerDeviation = clamp01(pd.getBuffer(new String(decryptString(""))) / 22.0d);

        double physicsDeviation = Math.max(badPacketDeviation, Math.max(orderDeviation, timerDeviation));
        physicsDeviation = Math.max(physicsDeviation, clamp01(baseConfidence * 0.85d));
        double behavioralDeviation = clamp01(1.0d - pd.getTrustScore());

        // No context modifiers run here, so ping, lag and Bedrock clients never lower a packet
        // score.
        double score = physicsDeviation * 0.7d + behavioralDeviation * 0.3d;

        if (debug != null) {
            String lower = debug.toLowerCase();
            if (lower.contains(new String(decryptString("")))
                    || lower.contains(new String(decryptString("")))
                    || lower.contains(new String(decryptString("")))) {
                score = Math.max(score, 0.7d);
            }
        }
        return clamp01(score);
    }

    private static double applyContextModifiers(PlayerData pd, double score) {
        double adjusted = score;
        // An uncertainty above 0.4 cuts the score by up to 32%, reached near 0.89.
        double uncertainty = pd.getBuffer(new String(decryptString("")));
        if (uncertainty > 0.4d) {
            // Every factor multiplies the score, so with all of them at their maximum a score
            // keeps about 0.68 × 0.8 × 0.8 × 0.85 × 0.78 ≈ 0.29 of its value.
            adjusted *= (1.0d - Math.min(0.32d, (uncertainty - 0.4d) * 0.65d));
        }
        if (pd.isLagSpiking()) {
            adjusted *= 0.8d;
        }
        // Ping variance above 45 cuts the score by up to 20%, reached at 89.
        if (pd.getPingVariance() > 45.0d) {
            adjusted *= (1.0d - Math.min(0.2d, (pd.getPingVariance() - 45.0d) / 220.0d));
        }
        // Ping above 150 ms cuts the score by up to 15%, reached at 217.5 ms; the divisor is a
        // double, so the cut is not truncated.
        if (pd.getPing() > 150) {
            adjusted *= (1.0d - Math.min(0.15d, (pd.getPing() - 150) / 450.0d));
        }
        if (pd.isBedrockPlayer()) {
            adjusted *= 0.78d;
        }
        return clamp01(adjusted);
    }

    /**
     * NaN passes through unchanged, because both comparisons are false for it.
     */
    private static double clamp01(double value) {
        if (value < 0.0d) {
            return 0.0d;
        }
        if (value > 1.0d) {
            return 1.0d;
        }
        return value;
    }

    // Base64-decodes a string constant and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String encoded) {
        // Decoding throws IllegalArgumentException on input that is not valid Base64. The XOR then
        // rewrites the decoded array in place, and each caller turns the result into text with new
        // String using the platform default charset.
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16]; // placeholder key
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
