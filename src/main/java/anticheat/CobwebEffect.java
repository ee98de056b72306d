/*
 * Applies cobweb drag when the material name contains one decoded text or equals another. It marks
 * the context, cuts acceleration to a tenth, scales horizontal velocity by 0.25 and vertical by
 * 0.05, then widens both tolerances.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Material;

public final class CobwebEffect implements PhysicsRule {
    @Override public boolean matches(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.contains(new String(decryptString("/vHX/Te1")))
                || n.equals(new String(decryptString("6vvX")));
    }

    @Override public void apply(MovementContext ctx, PhysicsMode physics) {
        ctx.inWeb    = true;
        ctx.accelMul *= 0.10D;
        ctx.velX     *= 0.25D;
        ctx.velY     *= 0.05D;
        ctx.velZ     *= 0.25D;
        // After the 0.05 scale, a rising speed only reaches this cap if it was above 3.0; for
        // example, 4.0 becomes 0.2 and then 0.15.
        if (ctx.velY > 0.15D) ctx.velY = 0.15D;
        // Families starting with either decoded prefix get 0.05 tolerance per axis; a null mode or
        // family gets 0.04.
        boolean legacy = physics != null && physics.family != null
                && (physics.family.startsWith(new String(decryptString("jJCt")))
                || physics.family.startsWith(new String(decryptString("jJCs"))));
        ctx.uncertaintyH += legacy ? 0.050D : 0.040D;
        ctx.uncertaintyV += legacy ? 0.050D : 0.040D;
    }

    /**
     * Decodes the same way as the other rules, XORing in place with this class's own key.
     */
    private static byte[] decryptString(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64); int n = raw.length;
        byte[] k = new byte[]{(byte)189, (byte)190, (byte)149, (byte)170, (byte)114, (byte)247, (byte)161, (byte)117, (byte)33, (byte)149, (byte)4, (byte)179, (byte)3, (byte)59, (byte)144, (byte)204};
        for (int i = 0; i < n; i++) raw[i] ^= k[i & 15];
        return raw; }
}
