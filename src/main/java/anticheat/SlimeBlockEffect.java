/*
 * Applies a slime-block bounce when the material name contains a decoded marker. A grounded,
 * falling context is flipped upward at 80% speed, sneaking cancels the bounce, and vertical
 * tolerance grows by 0.03.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Material;

public final class SlimeBlockEffect implements PhysicsRule {
    @Override public boolean matches(Material m) {
        return m != null && m.name().contains(new String(decryptString("dC4E/x4=")));
    }

    @Override public void apply(MovementContext ctx, PhysicsMode physics) {
        ctx.slime = true;
        if (ctx.onGround && ctx.velY < 0) {
            // Falling at -0.5 gives a bounce of 0.4; inside this branch the bounce is positive and
            // so always replaces the negative speed.
            double bounce = -ctx.velY * 0.8;
            if (bounce > ctx.velY) ctx.velY = bounce;
            // Sneaking clamps the result to zero or below, so 0.4 becomes 0.0.
            if (ctx.sneaking) ctx.velY = Math.min(ctx.velY, 0.0);
        }
        ctx.uncertaintyV += 0.030;
    }

    private static byte[] decryptString(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64); int n = raw.length;
        byte[] k = new byte[]{(byte)39, (byte)98, (byte)77, (byte)178, (byte)91, (byte)226, (byte)62, (byte)151, (byte)155, (byte)143, (byte)163, (byte)6, (byte)243, (byte)151, (byte)98, (byte)250};
        for (int i = 0; i < n; i++) raw[i] ^= k[i & 15];
        return raw; }
}
