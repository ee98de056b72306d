/*
 * Turns a flagged check into a severity score that starts at 1.0 and is capped at 5.0, adding
 * weighted evidence from PlayerData. The evidence is the check's buffers under both its display
 * and normalized names, and, for checks outside the exempt set, correlation, behavioural-risk and
 * distrust terms. It also adds a fixed bonus for one category and a bonus when the info text
 * contains any of several markers.
 */
package anticheat;

import java.util.Base64;
import java.util.Locale;
import java.util.Set;

public final class SuspicionEstimator {
    /**
     * Only static use; no instances.
     */
    private SuspicionEstimator() {}

    // Checks whose evidence is purely geometric; behavioural scores are not added for them
    private static final Set<String> exemptChecks = Set.of(
            new String(decryptString("")),
            new String(decryptString(""))
    );

    public static double estimate(PlayerData data, String normalizedCheck, String displayCheck, String category, String info, LagLimiter tpsMonitor) {
        double score = 1.0;
        // Negative buffers contribute nothing; for example, display buffer 4 and normalized buffer
        // 2 give 1.0 + 1.4 + 0.6 = 3.0.
        score += Math.max(0.0, data.getBuffer(displayCheck)) * 0.35;
        score += Math.max(0.0, data.getBuffer(normalizedCheck)) * 0.30;

        // A null check name is replaced before the lookup because a Set.of set throws on
        // contains(null).
        String normalized = normalizedCheck == null ? new String(decryptString("")) : normalizedCheck.toLowerCase(Locale.ROOT);
        boolean geometryOnly = exemptChecks.contains(normalized);

        if (!geometryOnly) {
            score += data.getCombatCorrelationScore() * 0.12;
            score += data.getBehavioralRiskScore() * 0.07;
            score += data.getCrossCheckCorrelationBonus() * 0.30;
            // Trust is clamped to 0..1 and inverted; trust 1 adds nothing, and trust 0.2 adds 0.8
            // × 0.45 = 0.36.
            score += (1.0 - Math.max(0.0, Math.min(1.0, data.getTrustScore()))) * 0.45;
        }

        // The constant comes first, so a null category simply fails the comparison.
        if (new String(decryptString("")).equals(category)) {
            score += 0.35;
        }

        if (info != null) {
            String lower = info.toLowerCase(Locale.ROOT);
            // Matching is case-insensitive, and any number of matching markers adds 0.55 only
            // once.
            if (lower.contains(new String(decryptString("")))
                    || lower.contains(new String(decryptString("")))
                    || lower.contains(new String(decryptString("")))
                    || lower.contains(new String(decryptString("")))
                    || lower.contains(new String(decryptString("")))) {
                score += 0.55;
            }
        }

        // Only an upper cap is applied; for example, a raw 6.2 returns 5.0.
        return Math.min(5.0, score);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String encrypted) {
        byte[] decoded = Base64.getDecoder().decode(encrypted);
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
        byte[] result = new byte[decoded.length];
        for (int i = 0; i < decoded.length; i++) {
            result[i] = (byte) (decoded[i] ^ key[i % key.length]);
        }
        return result;
    }
}
