/*
 * Combines per-category heuristic scores for one player into a weighted overall score in [0, 1]
 * and a tier label. Combat comes from BedrockFlags, while movement, packet and world come from
 * ViolationScorer, with a bedrock-specific score able to replace movement. All four categories
 * pass through the client profile's down-scaling before weighting, and low trust then adds a small
 * bonus. The labels and score keys are stored as Base64 text and turned back into bytes by
 * decryptString on every call.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Player;

/**
 * Aggregates heuristic scores into an overall score and a tier.
 */
public final class CheatEvaluator {
    private CheatEvaluator() {
    }

    public record ScoreReport(double overall, double combat, double movement, double packet, double world, String tier) {}

    /**
     * A null data returns an all-zero report with the lowest-style label, without touching the
     * player.
     */
    public static ScoreReport evaluate(Player player, PlayerData data) {
        if (data == null) {
            return new ScoreReport(0.0, 0.0, 0.0, 0.0, 0.0, new String(decryptString("")));
        }
        BedrockFlags.EnsembleResult combatVerdict = BedrockFlags.evaluate(player, data);
        double combat = combatVerdict.score();
        double movement = ViolationScorer.scoreGenericMovement(
                data,
                new String(decryptString("")),
                new String(decryptString("")),
                0.35);
        // Movement keeps whichever is larger: the generic movement score or the
        // simulation-deviation score built from the movement EWMA.
        movement = Math.max(movement, ViolationScorer.scoreSimulationDeviation(
                data,
                data.getMovementEWMA(),
                0.02,
                data.getBuffer(new String(decryptString("")))));
        double packet = ViolationScorer.scorePacket(
                data,
                new String(decryptString("")),
                new String(decryptString("")),
                0.30);
        double world = ViolationScorer.scoreWorld(
                data,
                new String(decryptString("")),
                new String(decryptString("")),
                0.30);
        if (data.isBedrockPlayer()) {
            double bedrock = ViolationScorer.scoreBedrock(
                    data,
                    new String(decryptString("")),
                    new String(decryptString("")),
                    0.30);
            // For bedrock players the generic movement score is damped by 15% before competing
            // with the bedrock score; movement 0.6 becomes 0.51, so a bedrock score of 0.4 still
            // yields 0.51.
            movement = Math.max(movement * 0.85, bedrock);
        }

        // Scale every category down according to the client profile.
        ClientMultiplier profile = ClientMultiplier.from(player, data);
        combat = profile.scaleScoreDown(combat);
        movement = profile.scaleScoreDown(movement);
        packet = profile.scaleScoreDown(packet);
        world = profile.scaleScoreDown(world);

        // Weights sum to 1.0. For example, combat 0.5, movement 0.4, packet 0.2 and world 0 give
        // 0.17 + 0.144 + 0.03 = 0.344.
        double overall = clamp01((combat * 0.34) + (movement * 0.36) + (packet * 0.15) + (world * 0.15));
        // Lower trust raises the overall score slightly.
        overall = clamp01(overall + ((1.0 - data.getTrustScore()) * 0.08));

        // Thresholds are checked from highest down, so the first passed bound wins. The 0.384 from
        // the trust example above lands in the 0.35 branch.
        String tier;
        if (overall >= 0.78) {
            tier = new String(decryptString(""));
        } else if (overall >= 0.55) {
            tier = new String(decryptString(""));
        } else if (overall >= 0.35) {
            tier = new String(decryptString(""));
        } else {
            tier = new String(decryptString(""));
        }

        return new ScoreReport(overall, combat, movement, packet, world, tier);
    }

    private static double clamp01(double value) {
        if (value < 0.0) {
            return 0.0;
        }
        if (value > 1.0) {
            return 1.0;
        }
        return value;
    }

    /**
     * Base64-decodes the text, then XORs each byte with the 16-byte key at position index mod 16.
     * Invalid Base64 makes the decoder throw IllegalArgumentException. Callers wrap the result in
     * new String, which uses the platform default charset.
     */
    private static byte[] decryptString(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        // XOR key placeholder
        byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                     0x00, 0x00, 0x00, 0x00,
                     0x00, 0x00, 0x00, 0x00,
                     0x00, 0x00};
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        return bytes;
    }
}
