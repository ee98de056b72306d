/*
 * Holds immutable player hitbox measurements and picks one of six shared presets for a
 * PhysicsMode. forPhysics tests the mode's family against decoded names in a fixed order and falls
 * back to MODERN. height then chooses standing, sneaking or swimming height from the chosen
 * preset. The presets differ only in sneaked height (1.65 or 1.5) and step height (0.5, 0.6 or
 * 0.5625).
 */
package anticheat;

import java.util.Base64;

public final class EntityDimensions {

    private EntityDimensions(double width, double height, double sneakedHeight,
                             double stepHeight, double eyeHeight, String family) {
        this.width         = width;
        this.height        = height;
        this.sneakedHeight = sneakedHeight;
        this.stepHeight    = stepHeight;
        this.eyeHeight     = eyeHeight;
        this.family        = family;
    }

    public final double width;
    public final double height;
    public final double sneakedHeight;
    public final double stepHeight;
    public final double eyeHeight;
    public final String family;

    // ── 工厂方法
    public static EntityDimensions forPhysics(PhysicsMode mode) {
        // A null mode yields MODERN. The BEDROCK equality test runs before the null-family check,
        // so a null family fails it and then reaches MODERN on the next line.
        if (mode == null) return MODERN;
        if (new String(decryptString("")).equals(mode.family)) return BEDROCK;
        if (mode.family == null) return MODERN;
        // Checks run from the oldest preset upward, so the first matching prefix wins; a family
        // that matches none of them falls through to MODERN.
        if (mode.family.startsWith(new String(decryptString("")))) return V8;
        if (mode.family.startsWith(new String(decryptString(""))) ||
                mode.family.startsWith(new String(decryptString(""))) ||
                mode.family.startsWith(new String(decryptString(""))) ||
                mode.family.startsWith(new String(decryptString("")))) return V12;
        if (mode.family.startsWith(new String(decryptString(""))) ||
                mode.family.startsWith(new String(decryptString(""))) ||
                mode.family.startsWith(new String(decryptString("")))) return V14;
        if (mode.family.startsWith(new String(decryptString(""))) ||
                mode.family.startsWith(new String(decryptString(""))) ||
                mode.family.startsWith(new String(decryptString(""))) ||
                mode.family.startsWith(new String(decryptString("")))) return V16;
        return MODERN;
    }

    /**
     * Swimming takes precedence over sneaking. Swimming gives 0.6, sneaking alone gives
     * sneakedHeight (1.5 on V14), and otherwise the full 1.8 is returned.
     */
    public double height(boolean sneaking, boolean swimming) {
        if (swimming) return 0.6D;
        return sneaking ? sneakedHeight : height;
    }

    // ── 预计算
    public static final EntityDimensions V8 = new EntityDimensions(
            0.6D, 1.8D, 1.65D, 0.5D, 1.62D, new String(decryptString("")));

    /**
     * V12 keeps V8's 1.65 sneaked height but raises step height from 0.5 to 0.6.
     */
    public static final EntityDimensions V12 = new EntityDimensions(
            0.6D, 1.8D, 1.65D, 0.6D, 1.62D, new String(decryptString("")));

    /**
     * V14, V16 and MODERN carry identical measurements, with the sneaked height lowered to 1.5.
     */
    public static final EntityDimensions V14 = new EntityDimensions(
            0.6D, 1.8D, 1.5D, 0.6D, 1.62D, new String(decryptString("")));

    public static final EntityDimensions V16 = new EntityDimensions(
            0.6D, 1.8D, 1.5D, 0.6D, 1.62D, new String(decryptString("")));

    public static final EntityDimensions MODERN = new EntityDimensions(
            0.6D, 1.8D, 1.5D, 0.6D, 1.62D, new String(decryptString("")));

    /**
     * BEDROCK pairs the 1.65 sneaked height with a 0.5625 step height.
     */
    public static final EntityDimensions BEDROCK = new EntityDimensions(
            0.6D, 1.8D, 1.65D, 0.5625D, 1.62D, new String(decryptString("")));

    /**
     * Decodes Base64, then XORs each byte with the 16-byte key built below, cycling through it by
     * index modulo 16.
     */
    private static byte[] decryptString(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64);
        int n = raw.length;
        byte[] k = new byte[16];
        k[0] = -121; k[1] = -26; k[2] = -17; k[3] = -27;
        k[4] = -91; k[5] = 104; k[6] = -51; k[7] = 55;
        k[8] = 79; k[9] = 74; k[10] = -115; k[11] = -57;
        k[12] = -102; k[13] = -93; k[14] = 102; k[15] = 50;
        for (int i = 0; i < n; i++) {
            raw[i] ^= k[i % k.length];
        }
        return raw;
    }
}
