package anticheat;

import org.bukkit.entity.Player;

/**
 * Turns one flag of a check into a scored outcome: may it count (score at least the lowest
 * suspicion tier), with which score (the check's confidence, raised by corroborating flags and
 * lost trust, soft evidence eased for laggy or cross-version clients), and under which protection
 * domain the player's latest movement tick was checked. PunishmentGate adjusts the outcome with the
 * player's hypotheses.
 */
public final class CheckEvaluator {
    private CheckEvaluator() {}

    /** Scores at or above this may count towards a punishment (the lowest tier CheatEvaluator reports). */
    private static final double ALLOW_SCORE = 0.35;
    /** A movement tick context older than this no longer describes the player's surroundings. */
    private static final long TICK_CONTEXT_MAX_AGE_MS = 1000L;

    public record CheckOutcome(boolean allow, double score, ProtectionDomain domain, String reason) {
        public static CheckOutcome pass(double score, ProtectionDomain domain) {
            return new CheckOutcome(true, clamp01(score), domain == null ? ProtectionDomain.NONE : domain, null);
        }

        public static CheckOutcome suppress(double score, ProtectionDomain domain, String reason) {
            return new CheckOutcome(false, clamp01(score), domain == null ? ProtectionDomain.NONE : domain, reason);
        }
    }

    public static CheckOutcome evaluate(Player player, PlayerData data, String category, String check,
                                        String info, double baseConfidence) {
        double confidence = clamp01(baseConfidence);
        if (data == null) {
            return CheckOutcome.pass(confidence, ProtectionDomain.NONE);
        }
        ProtectionDomain domain = ProtectionDomain.NONE;
        if (data.hasRecentTickContext(TICK_CONTEXT_MAX_AGE_MS)) {
            TrafficContext ctx = data.lastTickContext();
            if (ctx != null && ctx.unprotectedDomain() != null) {
                domain = ctx.unprotectedDomain();
            }
        }
        boolean hard = PunishmentGate.isHard(category, check);

        // Corroboration: other checks flagging at the same time and lost trust raise the score.
        double score = confidence
                + data.getCrossCheckCorrelationBonus()
                + (1.0 - data.getTrustScore()) * 0.15;
        if (!hard) {
            // Soft evidence is discounted for clients whose connection explains noise.
            score = ClientMultiplier.from(player, data).scaleScoreDown(score);
            if (data.isLagSpiking()) {
                score *= 0.8;
            }
        }
        score = clamp01(score);

        // The domain is passed on as is: the prediction checks already skip ticks they could not protect.
        if (score < ALLOW_SCORE) {
            return CheckOutcome.suppress(score, domain, "low score");
        }
        return CheckOutcome.pass(score, domain);
    }

    private static double clamp01(double value) {
        if (Double.isNaN(value) || value < 0.0) {
            return 0.0;
        }
        return Math.min(1.0, value);
    }
}
