/*
 * Keeps a smoothed probability distribution over HypothesisKind values. update builds a fresh
 * target from the traffic context and flags, normalizes it, and blends it into the stored weights
 * at rate 0.35. blend then prunes the map to at most MAX entries and normalizes again. Readers ask
 * for single weights, the dominant kind or a copy. After reset or update the stored weights sum to
 * 1.
 */
package anticheat;

import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

/**
 * Нормированные веса гипотез. update(ctx) пересчитывает вероятности.
 */
public final class HypothesisMixture {
    public static final int MAX = 8;
    /**
     * NORMAL is never removed by prune; absent kinds read as 0.
     */
    private final EnumMap<HypothesisKind, Double> weights = new EnumMap<>(HypothesisKind.class);

    public HypothesisMixture() {
        reset();
    }

    public void reset() {
        weights.clear();
        weights.put(HypothesisKind.NORMAL, 1.0);
    }

    /**
     * A null context leaves the stored weights unchanged.
     */
    public void update(TrafficContext ctx, boolean bedrock, boolean velocityPending, boolean skip03) {
        if (ctx == null) {
            return;
        }
        EnumMap<HypothesisKind, Double> next = new EnumMap<>(HypothesisKind.class);
        next.put(HypothesisKind.NORMAL, 1.0);

        // SKIP03: явный флаг либо малое смещение при малом отклонении.
        if (skip03 || ctx.offsetX() + ctx.offsetZ() < 0.04 && ctx.deviation() < 0.03) {
            // Because && binds tighter than ||, the flag alone is enough. Horizontal uncertainty
            // 0.05 gives 0.35 + 0.2 = 0.55; from 0.1 upward the bonus is capped at 0.4, giving
            // 0.75.
            next.put(HypothesisKind.SKIP03, 0.35 + Math.min(0.4, ctx.uncertainty().horizontal() * 4));
        }
        if (velocityPending) {
            next.put(HypothesisKind.KNOCKBACK, 0.55);
            next.put(HypothesisKind.VELOCITY_PENDING, 0.4);
        }
        // The ghost-block hypothesis is raised when the last uncertainty reason contains a decoded
        // marker.
        if (ctx.uncertainty().lastReason() != null && ctx.uncertainty().lastReason().contains(new String(decryptString("dGzDLAg=")))) {
            next.put(HypothesisKind.GHOST_BLOCK, 0.5);
        }
        if (bedrock) {
            next.put(HypothesisKind.BEDROCK_QUANT, 0.45);
        }
        if (ctx.unprotectedDomain() == ProtectionDomain.UNKNOWN_WORLD) {
            next.put(HypothesisKind.UNKNOWN_WORLD, 0.8);
        }
        // A near-exact match with no unprotected domain raises NORMAL from 1.0 to 1.35 before
        // normalization.
        if (ctx.deviation() < 0.01 && ctx.unprotectedDomain() == ProtectionDomain.NONE) {
            next.put(HypothesisKind.NORMAL, next.get(HypothesisKind.NORMAL) + 0.35);
        }

        // Example: NORMAL 1.0 and BEDROCK_QUANT 0.45 normalize to about 0.69 and 0.31. Blended
        // into a stored NORMAL of 1.0, this gives 0.65 + 0.24 = 0.89 and 0.11.
        normalize(next);
        blend(next, 0.35);
    }

    public double weight(HypothesisKind id) {
        return weights.getOrDefault(id, 0.0);
    }

    /**
     * Only a strictly larger weight replaces the current best, so ties keep the kind met first in
     * enum order.
     */
    public HypothesisKind dominant() {
        HypothesisKind best = HypothesisKind.NORMAL;
        double bestW = -1;
        for (Map.Entry<HypothesisKind, Double> e : weights.entrySet()) {
            if (e.getValue() > bestW) {
                best = e.getKey();
                bestW = e.getValue();
            }
        }
        return best;
    }

    public int size() {
        return weights.size();
    }

    public Map<HypothesisKind, Double> snapshot() {
        return new EnumMap<>(weights);
    }

    /**
     * Every kind gets an entry, even at weight 0, so the map grows to all kinds and prune is what
     * trims it back.
     */
    private void blend(EnumMap<HypothesisKind, Double> next, double rate) {
        for (HypothesisKind id : HypothesisKind.values()) {
            double old = weights.getOrDefault(id, 0.0);
            double target = next.getOrDefault(id, 0.0);
            weights.put(id, old * (1.0 - rate) + target * rate);
        }
        prune();
    }

    /**
     * Removes the lightest non-NORMAL entry until at most MAX remain. It then normalizes, because
     * the removed weight leaves the sum below 1.
     */
    private void prune() {
        while (weights.size() > MAX) {
            HypothesisKind weakest = null;
            double min = Double.MAX_VALUE;
            for (Map.Entry<HypothesisKind, Double> e : weights.entrySet()) {
                if (e.getKey() == HypothesisKind.NORMAL) {
                    continue;
                }
                if (e.getValue() < min) {
                    min = e.getValue();
                    weakest = e.getKey();
                }
            }
            if (weakest == null) {
                break;
            }
            weights.remove(weakest);
        }
        normalize(weights);
    }

    private static void normalize(EnumMap<HypothesisKind, Double> map) {
        double sum = 0;
        for (double w : map.values()) {
            sum += w;
        }
        // A zero or negative total resets the map to NORMAL alone instead of dividing by zero.
        if (sum <= 0) {
            map.clear();
            map.put(HypothesisKind.NORMAL, 1.0);
            return;
        }
        for (Map.Entry<HypothesisKind, Double> e : map.entrySet()) {
            e.setValue(e.getValue() / sum);
        }
    }

/**
 * Base64-decodes and XORs each byte with this class's own repeating 16-byte key.
 */
private static byte[] decryptString(String base64) {
    byte[] data = Base64.getDecoder().decode(base64);
    byte[] key = {
        0x41, 0x2B, (byte)0xd1, 0x47, 0x43, 0x26, 0x15, 0x08,
        (byte)0x94, (byte)0xa1, (byte)0x8e, (byte)0xcd, 0x36, (byte)0xf5, 0x57, (byte)0xAD
    };
    for (int i = 0; i < data.length; i++) {
        data[i] ^= key[i % key.length];
    }
    return data;
}
}
