/*
 * Applies bubble-column physics when a block's material name contains a decoded marker. It flags
 * the context, nudges slow or falling vertical velocity upward and widens vertical tolerance, by
 * less when the physics family starts with any of three decoded prefixes.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Material;

public final class BubbleColumnEffect implements PhysicsRule {
    private static final double BUBBLE_UP_ACCEL = 0.03, BUBBLE_DOWN_GRAV = 0.03;

    @Override public boolean matches(Material m) {
        return m != null && m.name().contains(new String(decryptString("n/1k/1H8Kr2bKkiBug==")));
    }

    @Override public void apply(MovementContext ctx, PhysicsMode physics) {
        ctx.bubble = true;
        // Only a non-null mode with a non-null family can count as modern; otherwise the larger
        // 0.035 tolerance is used.
        boolean modern = physics != null && physics.family != null
                && (physics.family.startsWith(new String(decryptString("7IYXjg==")))
                || physics.family.startsWith(new String(decryptString("7IYX")))
                || physics.family.startsWith(new String(decryptString("7IYU"))));
        ctx.bubbleDown = false;

        if (ctx.bubbleDown) {
            ctx.velY = Math.max(ctx.velY - BUBBLE_DOWN_GRAV, -0.3);
        } else if (ctx.velY < BUBBLE_UP_ACCEL) {
            // Velocity under 0.03 gains 0.03, capped at 0.7: -0.1 becomes -0.07, while 0.05 is
            // left unchanged.
            ctx.velY = Math.min(ctx.velY + BUBBLE_UP_ACCEL, 0.7); }
        ctx.uncertaintyV += modern ? 0.030 : 0.035;
    }

    /**
     * XORs the Base64-decoded bytes in place with a repeating 16-byte key; i & 15 picks the key
     * index.
     */
    private static byte[] decryptString(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64); int n = raw.length;
        byte[] k = new byte[]{(byte)221, (byte)168, (byte)38, (byte)189, (byte)29, (byte)185, (byte)117, (byte)254, (byte)212, (byte)102, (byte)29, (byte)204, (byte)244, (byte)50, (byte)219, (byte)174};
        for (int i = 0; i < n; i++) raw[i] ^= k[i & 15];
        return raw; }
}
