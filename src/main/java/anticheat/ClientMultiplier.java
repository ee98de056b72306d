/*
 * Builds a per-player leniency factor from Bedrock status, a named plugin's reported protocol
 * distance, ping, ping variance and mobile status. It multiplies the individual boosts together
 * and caps the product at 1.65. from is the only way to create an instance. The result either
 * widens thresholds through scaleThreshold or shrinks score increments through scaleScoreDown.
 */
package anticheat;

import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Combined leniency from client context + network profile (Bedrock, ViaVersion, lag, jitter, mobile). */
public final class ClientMultiplier {

    private final boolean bedrock;
    private final boolean viaVersion;
    private final int protocolGap;
    private final double combinedMultiplier;

    private ClientMultiplier(
            boolean bedrock,
            boolean viaVersion,
            int protocolGap,
            double combinedMultiplier
    ) {
        this.bedrock = bedrock;
        this.viaVersion = viaVersion;
        this.protocolGap = protocolGap;
        this.combinedMultiplier = combinedMultiplier;
    }

    /**
     * A null data skips the Bedrock, ping, variance and mobile boosts, and a null player skips the
     * plugin lookup, so the factor can fall back to exactly 1.0.
     */
    public static ClientMultiplier from(Player player, PlayerData data) {
        boolean bedrock = data != null && data.isBedrockPlayer();
        boolean via = false;
        int gap = 0;
        // Any failure in the lookup or the reflective calls is swallowed. Because via is set
        // before the reflection runs, such a failure leaves via true and gap 0, which adds no
        // boost.
        try {
            if (player != null && Bukkit.getPluginManager().getPlugin(
                    new String(decryptString("iWxtCnEpurImzw=="))
            ) != null) {
                via = true;
                Object api = Class.forName(
                        new String(decryptString("vGphcmIyqK0s026kLtC+RbZkejlmKKC0J498vSiQxlq+"))
                ).getMethod(new String(decryptString("uGB4HUQS"))).invoke(null);
                Object supported = api.getClass().getMethod(
                        new String(decryptString("uGB4DHg6sL4793i/Mtf/XQ==")), UUID.class
                ).invoke(api, player.getUniqueId());
                if (supported instanceof Integer) {
                    int playerProto = (Integer) supported;
                    int serverProto = 767;
                    // Counts whole steps of 50 protocol numbers away from 767, in either
                    // direction: a reported 667 gives 100/50 = 2, and anything within 49 gives 0.
                    gap = Math.abs(serverProto - playerProto) / 50;
                }
            }
        } catch (Throwable ignored) {
        }

        double mult = 1.0;
        if (bedrock) {
            mult *= 1.28;
        }
        if (via && gap > 0) {
            // Each step adds 3.5%, capped at 22%: gap 2 gives ×1.07, and gap 7 or more gives
            // ×1.22.
            mult *= 1.0 + Math.min(0.22, gap * 0.035);
        }
        if (data != null) {
            // Only ping above 140 counts, at 1% per 5 ms, capped at 18%: a ping of 190 gives
            // ×1.10, and 230 or more gives ×1.18.
            if (data.getPing() > 140) {
                mult *= 1.0 + Math.min(0.18, (data.getPing() - 140) / 500.0);
            }
            if (data.getPingVariance() > 40.0) {
                mult *= 1.0 + Math.min(0.12, (data.getPingVariance() - 40.0) / 300.0);
            }
            if (data.isMobile()) {
                mult *= 1.10;
            }
        }

        // Worked case: Bedrock 1.28 × ping 240 (1.18) × mobile 1.10 ≈ 1.661, capped to 1.65.
        return new ClientMultiplier(bedrock, via, gap, Math.min(1.65, mult));
    }

    public boolean isBedrock() {
        return bedrock;
    }

    public boolean isViaVersion() {
        return viaVersion;
    }

    public int getProtocolGap() {
        return protocolGap;
    }

    public double getCombinedMultiplier() {
        return combinedMultiplier;
    }

    public double scaleThreshold(double baseThreshold) {
        return baseThreshold * combinedMultiplier;
    }

    /** Scales a score down for clients whose multiplier is above 1 (at most 28% relief). */
    public double scaleScoreDown(double delta) {
        if (combinedMultiplier <= 1.0) {
            return delta;
        }
        // Relief is 55% of the excess over 1, capped at 28%. At 1.2 the relief is 0.11, so a delta
        // of 10 becomes 8.9. At 1.65 the relief is 0.28, and 10 becomes 7.2.
        double relief = Math.min(0.28, (combinedMultiplier - 1.0) * 0.55);
        return Math.max(0.0, delta * (1.0 - relief));
    }

    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int keyLen = 16;
        byte[] key = new byte[keyLen];
        key[0] = (byte) 0xDF;
        key[1] = (byte) 0x05;
        key[2] = (byte) 0x0C;
        key[3] = (byte) 0x5C;
        key[4] = (byte) 0x14;
        key[5] = (byte) 0x5B;
        key[6] = (byte) 0xC9;
        key[7] = (byte) 0xDB;
        key[8] = (byte) 0x49;
        key[9] = (byte) 0xA1;
        key[10] = (byte) 0x1D;
        key[11] = (byte) 0xCD;
        key[12] = (byte) 0x41;
        key[13] = (byte) 0xBE;
        key[14] = (byte) 0x90;
        key[15] = (byte) 0x33;
        int outLen = 0;
        for (int i = 0; i < data.length; i++) {
            data[outLen++] = (byte) (data[i] ^ key[i % keyLen]);
        }
        return data;
    }
}
