/*
 * Applies honey-block drag when the material name contains a decoded marker. Acceleration and
 * horizontal velocity drop to 40%, and both tolerances grow by 0.02.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Material;

public final class HoneyBlockEffect implements PhysicsRule {
    @Override public boolean matches(Material m) { return m != null && m.name().contains(new String(decryptString("ISFZSjY="))); }

    @Override public void apply(MovementContext ctx, PhysicsMode physics) {
        ctx.honey = true; ctx.accelMul *= 0.4D;
        ctx.velX *= 0.4D;
        ctx.velZ *= 0.4D;
        // Without a jump, vertical speed is held at -0.05 or lower, so a rising 0.3 becomes -0.05;
        // jumping leaves it as is.
        if (!ctx.jump) ctx.velY = Math.min(ctx.velY, -0.05D);
        ctx.uncertaintyH += 0.02D;
        ctx.uncertaintyV += 0.02D;
    }

    private static byte[] decryptString(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64); int n = raw.length;
        byte[] k = new byte[]{(byte)105, (byte)110, (byte)23, (byte)15, (byte)111, (byte)247, (byte)228, (byte)53, (byte)27, (byte)94, (byte)168, (byte)62, (byte)41, (byte)29, (byte)54, (byte)88};
        for (int i = 0; i < n; i++) raw[i] ^= k[i & 15];
        return raw; }
}
