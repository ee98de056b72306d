/*
 * Sits between CheckEvaluator's verdict and any punishment, adjusting the verdict with the
 * player's HypothesisMixture and the check's hardness. gate takes the plain evaluation first. It
 * then either turns a hard-check failure into a pass when NORMAL is unlikely, or suppresses a
 * soft-check pass when the ghost-block hypothesis is strong. allowPunishment decides whether a
 * violation level may be acted on. isHard classifies checks by registry evidence or by name.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Player;

/**
 * Единые ворота между результатом CheckEvaluator и наказанием.
 */
public final class PunishmentGate {
    private PunishmentGate() {}

    public static CheckEvaluator.CheckOutcome gate(Player player, PlayerData data, String category, String check,
                                    String info, double baseConfidence) {
        CheckEvaluator.CheckOutcome base = CheckEvaluator.evaluate(player, data, category, check, info, baseConfidence);
        if (data == null || data.hypotheses() == null) {
            return base;
        }
        HypothesisMixture h = data.hypotheses();
        double pNormal = h.weight(HypothesisKind.NORMAL);
        // Низкий p(NORMAL) у жёсткой проверки: отказ превращается в пропуск со счётом не ниже 0.6.
        if (!base.allow() && pNormal < 0.35 && isHard(category, check)) {
            return CheckEvaluator.CheckOutcome.pass(Math.max(base.score(), 0.6), base.domain());
        }
        // A soft check that passed is marked suppressed, keeping its score and domain, when the
        // GHOST_BLOCK weight is above 0.45.
        if (base.allow() && !isHard(category, check)
            && data.hypotheses().weight(HypothesisKind.GHOST_BLOCK) > 0.45) {
            return CheckEvaluator.CheckOutcome.suppress(base.score(), base.domain(), new String(decryptString("")));
        }
        return base;
    }

    /** Имеет ли право набранный vl (с учётом тяжести) привести к наказанию. */
    public static boolean allowPunishment(PlayerData data, String category, String check,
                                          int vl, int threshold, boolean heuristicOnly, boolean heuristicCorroborated) {
        // For hard checks only the threshold matters; hypotheses and heuristic flags are ignored.
        boolean hard = isHard(category, check);
        if (hard) {
            return vl >= threshold;
        }
        if (heuristicOnly && !heuristicCorroborated) {
            return false;
        }
        if (data != null && data.hypotheses() != null) {
            double p = data.hypotheses().weight(HypothesisKind.NORMAL);
            // With corroboration the test reduces to p(NORMAL) <= 0.65. For example, p = 0.6 gives
            // 0.6 >= 0.55, which passes once vl reaches the threshold. Without corroboration this
            // branch never passes.
            if (1.0 - p + (heuristicCorroborated ? 0.2 : 0) >= 0.55 && vl >= threshold && heuristicCorroborated) {
                return true;
            }
            return false;
        }
        // With no hypotheses available, both corroboration and reaching the threshold are
        // required.
        return heuristicCorroborated && vl >= threshold;
    }

    public static boolean isHard(String category, String check) {
        // Registry definitions take priority. Only unregistered checks fall back to substring
        // tests on the lowercased name.
        CheckRegistry.CheckDefinition def = CheckRegistry.definitionFor(category, check);
        if (def == null) {
            String c = check == null ? new String(decryptString("")) : check.toLowerCase();
            return c.contains(new String(decryptString("")))
                || c.contains(new String(decryptString(""))) || c.contains(new String(decryptString("")));
        }
        // Any of four evidence values marks a check as hard. Otherwise, two exact lowercased names
        // still count as hard.
        String ev = def.evidence();
        if (new String(decryptString("")).equals(ev)
            || new String(decryptString("")).equals(ev)
            || new String(decryptString("")).equals(ev)
            || new String(decryptString("")).equals(ev)) {
            return true;
        }
        String c = check == null ? new String(decryptString("")) : check.toLowerCase();
        return c.equals(new String(decryptString(""))) || c.equals(new String(decryptString("")));
    }

/**
 * Base64-decodes and XORs each byte with this class's own repeating 16-byte key.
 */
private static byte[] decryptString(String base64) {
    byte[] data = Base64.getDecoder().decode(base64);
    byte[] key = {
        (byte)0x9B, 0x00, (byte)0xd9, (byte)0xD2, (byte)0xa9, (byte)0xb7, 0x4C, (byte)0x90,
        0x15, 0x59, 0x62, 0x68, (byte)0xF3, 0x1B, (byte)0x8B, (byte)0xf7
    };
    for (int i = 0; i < data.length; i++) {
        data[i] ^= key[i % key.length];
    }
    return data;
}
}
