/*
 * Runs a soft aim check on every rotation and post-prediction callback. When the player has
 * attacked or used an entity in the last 2.5 s and enough yaw and pitch deltas exist, it blends a
 * model probability with a GCD-residual score and a low-jerk score. The result feeds a session
 * score kept in PlayerData and grows a named buffer, which raises an alert at 6.5 and is then set
 * back to 3.0. Flying, teleport or setback states, or no recent combat, instead push a zero
 * session score and drain the buffer by 0.35. scoreReplay applies the same three signals with
 * fixed weights to given lists and changes no state.
 */
package anticheat;

import java.util.Base64;
import java.util.List;

import org.bukkit.entity.Player;

public final class AimConsistencyCheck extends Check {
    public AimConsistencyCheck(PlayerData data) { super(data); }
    @Override public String name() { return new String(decryptString("o9151p83AZ4n")); }
    @Override public String category() { return new String(decryptString("odt51Y0w")); }
    @Override public Evidence evidence() { return Evidence.SOFT; }
    @Override public void onPostPrediction(TrafficContext ctx) { evaluateAim(); }
    @Override public void onRotation(TrafficContext ctx) { evaluateAim(); }

    /**
     * Both callbacks end up here, so the check runs once per rotation and once per post-prediction
     * tick.
     */
    private void evaluateAim() {
        if (data == null || plugin() == null) return;
        // The check continues if either of two config keys under the same category is enabled.
        if (!plugin().isCheckEnabled(new String(decryptString("odt51Y0w")), new String(decryptString("o9151p83AZ4n"))) && !plugin().isCheckEnabled(new String(decryptString("odt51Y0w")), new String(decryptString("o915")))) return;
        if (data.isBedrockPlayer() || data.isLagSpiking() || data.isMobile()) return;
        Player p = player();
        if (p != null && p.isFlying()) {
            data.pushAimSoftSessionScore(0.0);
            data.decrementBuffer(new String(decryptString("g9159p83AZ4n")), 0.35);
            return;
        }
        if (data.isTeleportExempt() || data.isTeleportSettling() || data.hasSetbackPending()) { data.pushAimSoftSessionScore(0.0); data.decrementBuffer(new String(decryptString("g9159p83AZ4n")), 0.35); return; }
        long now = System.currentTimeMillis();
        // It exits only when both the last attack and the last entity use are older than 2500 ms,
        // so one recent interaction keeps it running.
        if (now - data.getLastAttackTime() > 2500L && now - data.getLastUseEntityTime() > 2500L) { data.pushAimSoftSessionScore(0.0); data.decrementBuffer(new String(decryptString("g9159p83AZ4n")), 0.35); return; }
        List<Float> yaw = data.getRecentYawDeltas(24);
        List<Float> pitch = data.getPitchDeltas();
        // Too few samples return without touching the buffer or the session score, unlike the
        // exempt paths above.
        if (yaw == null || pitch == null || yaw.size() < 12 || pitch.size() < 8) return;
        double prob = AimMlScorer.score(yaw, pitch);
        double gcdResid = computeGcdResidual(yaw);
        double smooth = computeJerk(yaw);
        // The pushed value is prob 0.65, gcd 0.20, smooth 0.15, and the returned session score
        // becomes combined; prob 0.9, gcd 0.5, smooth 0.4 pushes 0.585 + 0.10 + 0.06 = 0.745.
        double combined = data.pushAimSoftSessionScore(prob * 0.65 + gcdResid * 0.20 + smooth * 0.15);
        // With those inputs and combined 0.8, score is 0.495 + 0.2 + 0.06 + 0.032 = 0.787, which
        // passes the gate below.
        double score = Math.min(1.0, prob * 0.55 + combined * 0.25 + gcdResid * 0.12 + smooth * 0.08);
        if (score < 0.76 || combined < 0.52) {
            data.decrementBuffer(new String(decryptString("g9159p83AZ4n")), 0.18);
            return;
        }
        // Stronger scores add more, from 0.7 at 0.76 up to 1.18 at the 1.0 cap; score 0.86 adds
        // 0.9.
        data.incrementBuffer(new String(decryptString("g9159p83AZ4n")), 0.7 + (score - 0.76) * 2.0);
        if (data.getBuffer(new String(decryptString("g9159p83AZ4n"))) < 6.5) return;
        plugin().sendAlert(player(), new String(decryptString("g9159p83AZ4n")), String.format(new String(decryptString("sdtyw8E0GoI12CJWTuDQBrHRcIrJalqLc9Q5Xg/1k13w0jTQjyBVyH2DKBMErcQY/5E6hYpt")), score, combined, gcdResid, smooth), null);
        // Setting the buffer to 3.0 after an alert means further alerts need fresh gains rather
        // than firing on the next pass.
        data.setBuffer(new String(decryptString("g9159p83AZ4n")), 3.0);
    }

    /**
     * Needs at least 10 deltas in each list, then weights prob 0.7, gcd 0.18 and smooth 0.12, with
     * no session score and no buffer.
     */
    public static double scoreReplay(List<Float> yawDeltas, List<Float> pitchDeltas) {
        if (yawDeltas == null || pitchDeltas == null || yawDeltas.size() < 10 || pitchDeltas.size() < 10) return 0.0;
        double prob = AimMlScorer.score(yawDeltas, pitchDeltas);
        double gcdResid = computeGcdResidual(yawDeltas);
        double smooth = computeJerk(yawDeltas);
        return Math.min(1.0, prob * 0.7 + gcdResid * 0.18 + smooth * 0.12);
    }

    // Scores how closely yaw deltas sit on multiples of the smallest GCD step found between neighbouring deltas.
    private static double computeGcdResidual(List<Float> yawDeltas) {
        // The first loop looks at up to 20 neighbouring pairs and keeps the smallest GCD above
        // 1e-4. Deltas below 0.05, including any negative values, are skipped in both loops.
        if (yawDeltas == null || yawDeltas.size() < 8) return 0.0;
        double minGcd = 0;
        int samples = 0;
        for (int i = 0; i < yawDeltas.size() - 1 && i < 20; i++) {
            float d1 = yawDeltas.get(i), d2 = yawDeltas.get(i + 1);
            if (d1 < 0.05f || d2 < 0.05f) continue;
            double gcd = SensitivityMath.gcdFromDeltas(d1, d2);
            if (gcd > 1e-4) { minGcd = minGcd == 0 ? gcd : Math.min(minGcd, gcd); samples++; }
        }
        // At least 4 usable pairs are needed, or the signal is 0.
        if (samples < 4 || minGcd <= 1e-4) return 0.0;
        double residual = 0.0;
        int count = 0;
        for (int i = 0; i < Math.min(16, yawDeltas.size()); i++) {
            float d = yawDeltas.get(i);
            if (d < 0.05f) continue;
            // Each delta's distance to the nearest multiple of minGcd, as a fraction of minGcd,
            // lies in 0..0.5.
            double r = d % minGcd; residual += Math.min(r, minGcd - r) / minGcd; count++;
        }
        if (count < 4) return 0.0;
        double mean = residual / count;
        // A mean of 0.08 or more gives 0, and a mean of 0 gives the maximum 0.64; a mean of 0.03
        // gives (0.05) * 8 = 0.4.
        return Math.max(0.0, Math.min(1.0, (0.08 - mean) * 8.0));
    }

    // Scores unusually low second-order change (jerk) across consecutive yaw deltas.
    private static double computeJerk(List<Float> yawDeltas) {
        if (yawDeltas == null || yawDeltas.size() < 6) return 0.0;
        double out = 0.0;
        int n = 0;
        // Each step takes the absolute second difference of three consecutive deltas, over at most
        // 18 steps.
        for (int i = 0; i < yawDeltas.size() - 2 && i < 18; i++) {
            double a1 = yawDeltas.get(i) - yawDeltas.get(i + 1);
            double a2 = yawDeltas.get(i + 1) - yawDeltas.get(i + 2);
            out += Math.abs(a1 - a2);
            n++;
        }
        if (n == 0) return 0.0;
        double mean = out / n;
        // Only a mean below 0.15 scores, linearly up to 0.6 at a mean of 0; a mean of 0.05 gives
        // 0.4.
        return mean < 0.15 ? Math.min(1.0, (0.15 - mean) * 4.0) : 0.0;
    }


    /**
     * Base64-decodes the argument and XORs each byte in place with a fixed 16-byte key that
     * repeats every 16 bytes. The results serve as the check name, the category, config keys, the
     * buffer key and the alert format.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        key[0] = (byte) 0xC2;
        key[1] = (byte) 0xB4;
        key[2] = (byte) 0x14;
        key[3] = (byte) 0xB7;
        key[4] = (byte) 0xEC;
        key[5] = (byte) 0x44;
        key[6] = (byte) 0x68;
        key[7] = (byte) 0xED;
        key[8] = (byte) 0x53;
        key[9] = (byte) 0xB1;
        key[10] = (byte) 0x4E;
        key[11] = (byte) 0x33;
        key[12] = (byte) 0x6E;
        key[13] = (byte) 0xC8;
        key[14] = (byte) 0xB6;
        key[15] = (byte) 0x73;
        for (int i = 0; i < len; i++) data[i] ^= key[i % key.length];
        return data;
    }
}
