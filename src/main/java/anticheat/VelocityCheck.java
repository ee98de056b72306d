/*
 * Detects players who ignore confirmed knockback. After a prediction tick, it compares the
 * horizontal distance the client moved with the expected horizontal impulse. It runs only on a
 * fresh tick context with no unprotected domain, and only for a confirmed impulse whose applyTicks
 * is between 1 and 8, not counting explosion bursts with more than 3 pending. Moving less than 28%
 * of the expected distance fills a buffer, while anything else decays it.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class VelocityCheck extends Check {

    public VelocityCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString(""));
    }

    @Override
    public String category() {
        return new String(decryptString(""));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        if (ctx == null || data == null || plugin() == null) {
            return;
        }
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE) {
            return;
        }
        if (!data.hasRecentTickContext(100L)) {
            return;
        }
        Player player = player();
        KnockbackTracker handler = data.velocityImpulse();
        if (player == null || handler == null || !handler.hasConfirmedImpulse()) {
            return;
        }
        if (handler.applyTicks() < 1 || handler.applyTicks() > 8) {
            return;
        }
        if (handler.isExplosion() && handler.pendingExplosions() > 3) {
            return;
        }

        Vector expectedH = handler.expected();
        if (expectedH == null) {
            return;
        }
        double expectedMag = Math.hypot(expectedH.getX(), expectedH.getZ());
        // Expected impulses under 0.18 horizontally are ignored.
        if (expectedMag < 0.18) {
            return;
        }

        double actualMag = Math.hypot(ctx.clientDx(), ctx.clientDz());
        double ratio = actualMag / expectedMag;
        // Example: with an expected 0.5, an actual 0.1 gives a ratio of 0.2 and counts as ignored
        // knockback. An actual 0.2 gives 0.4, so the buffer decays by 0.08. Ping variance above
        // 70, a lag spike or an exemption also decay it.
        if (ratio > 0.28 || data.getPingVariance() > 70 || data.isLagSpiking() || data.isVelocityExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.08);
            return;
        }

        // Strong impulses over 0.45 add 1.4, so five ticks are needed to reach 6.0 (7.0). Weaker
        // ones add 0.8 and need eight ticks (6.4). After an alert the buffer resets to 2.4, so
        // three more strong ticks (6.6) alert again.
        data.incrementBuffer(new String(decryptString("")), expectedMag > 0.45 ? 1.4 : 0.8);
        if (data.getBuffer(new String(decryptString("")))
                >= 6.0) {
            plugin().sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")),
                    ratio, expectedMag, actualMag), null);
            data.setBuffer(new String(decryptString("")), 2.4);
        }
    }

    // Base64-decodes the input and XORs it with a fixed 16-byte key
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        byte[] key = new byte[]{32, 117, 91, -1, -12, 87, 19, 40, -47, 114, 98, 95, 63, 29, -99, 63};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
