/*
 * Applies soul-sand slowdown when the material name contains either of two decoded markers.
 * Acceleration and horizontal velocity drop to 40% and horizontal tolerance grows by 0.045,
 * leaving vertical motion and tolerance untouched.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Material;

public final class SoulSandEffect implements PhysicsRule {
    @Override public boolean matches(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.contains(new String(decryptString("Pbmw9InabBW+"))) || n.contains(new String(decryptString("Pbmw9InaYhK2")));
    }

    @Override public void apply(MovementContext ctx, PhysicsMode physics) {
        ctx.soulSand = true;
        ctx.accelMul *= 0.4D;
        ctx.velX *= 0.4D;
        ctx.velZ *= 0.4D;
        ctx.uncertaintyH += 0.045D;
    }

    /**
     * Decodes the same way as the other rules, XORing in place with this class's own key.
     */
    private static byte[] decryptString(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64); int n = raw.length;
        byte[] k = new byte[]{(byte)110, (byte)246, (byte)229, (byte)184, (byte)214, (byte)137, (byte)45, (byte)91, (byte)250, (byte)243, (byte)152, (byte)86, (byte)37, (byte)180, (byte)166, (byte)120};
        for (int i = 0; i < n; i++) raw[i] ^= k[i & 15];
        return raw; }
}
