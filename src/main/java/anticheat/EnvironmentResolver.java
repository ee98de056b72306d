/*
 * Computes multipliers, Y clamps and extra uncertainty for movement from the blocks around a
 * location, and can then apply them to a velocity vector. resolve samples feet, body and floor(y -
 * 0.2), and sets flags through applyMaterial by matching substrings of each material name. It then
 * turns the flags into multiplicative slowdowns and additive tolerances. applyToVelocity uses the
 * resulting Modifiers in place on a three-element array. The comparison text is produced at
 * runtime by decryptString.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Модификаторы среды для движения.
 */
public final class EnvironmentResolver {
    /**
     * Starts neutral: multipliers of 1, no Y clamp, no flags and zero tolerance. This is what
     * resolve returns when it has no world or location.
     */
    public static final class Modifiers {
        public double horizontalMul = 1;
        public double verticalMul = 1;
        public double gravityMul = 1;
        public double maxY = Double.POSITIVE_INFINITY;
        public double minY = Double.NEGATIVE_INFINITY;
        public boolean web;
        public boolean honey;
        public boolean slime;
        public boolean soulSand;
        public boolean powderSnow;
        public boolean bubble;
        public boolean bubbleDown;
        public double uncertaintyH;
        public double uncertaintyV;
    }

    private EnvironmentResolver() {}

    public static Modifiers resolve(WorldCache world, Location from, PhysicsMode physics) {
        Modifiers m = new Modifiers();
        if (world == null || from == null) {
            return m;
        }
        // A null mode falls back to MODERN, so the family tests below always have a mode to read.
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        // legacy and modern come from prefix tests on the family string. Both are false when
        // family is null, and nothing here makes them exclusive.
        boolean legacy = physics.family != null && (physics.family.startsWith(new String(decryptString(""))) || physics.family.startsWith(new String(decryptString(""))))
            || physics.family != null && (physics.family.startsWith(new String(decryptString("")))
            || physics.family.startsWith(new String(decryptString(""))) || physics.family.startsWith(new String(decryptString(""))));
        boolean modern = physics.family != null && (physics.family.startsWith(new String(decryptString(""))) || physics.family.startsWith(new String(decryptString(""))));

        int x = from.getBlockX();
        int y = from.getBlockY();
        int z = from.getBlockZ();
        Material feet = world.getBlockType(x, y, z);
        Material body = world.getBlockType(x, y + 1, z);
        Material below = world.getBlockType(x, (int) Math.floor(from.getY() - 0.2), z);

        // Only the feet sample passes atFeet = true, so the last test in applyMaterial acts only
        // on the block the player stands in.
        applyMaterial(m, feet, physics, legacy, modern, true);
        applyMaterial(m, body, physics, legacy, modern, false);
        applyMaterial(m, below, physics, legacy, modern, false);

        // Flags are turned into effects once, after all three samples. A material seen in several
        // samples therefore slows movement only once. For a web, horizontalMul goes from 1 to 0.1
        // and maxY is capped at 0.15.
        if (m.web) {
            m.horizontalMul *= 0.1;
            m.verticalMul *= 0.05;
            m.maxY = Math.min(m.maxY, 0.15);
            m.uncertaintyH += legacy ? 0.05 : 0.04;
            m.uncertaintyV += legacy ? 0.05 : 0.04;
        }
        // Honey caps upward speed at -0.05, which forces a non-jumping vel[1] to be negative.
        // Combined with soul sand, horizontalMul becomes 0.4 * 0.4 = 0.16.
        if (m.honey) {
            m.horizontalMul *= 0.4;
            m.maxY = Math.min(m.maxY, -0.05);
            m.uncertaintyH += modern ? 0.02 : 0.025;
            m.uncertaintyV += 0.02;
        }
        if (m.soulSand) {
            m.horizontalMul *= 0.4;
            m.uncertaintyH += 0.045;
        }
        if (m.powderSnow) {
            m.horizontalMul *= 0.7;
            m.uncertaintyH += 0.03;
            m.uncertaintyV += 0.03;
        }
        if (m.slime) {
            m.uncertaintyV += 0.03;
        }
        if (m.bubble) {
            m.uncertaintyV += 0.03;
        }
        // An exact match of the family against one decoded name adds a flat tolerance on both
        // axes.
        if (new String(decryptString("")).equals(physics.family)) {
            m.uncertaintyH += 0.02;
            m.uncertaintyV += 0.02;
        }
        return m;
    }

    /**
     * Flags are only ever set to true here, so the three calls act as a logical OR over the
     * samples.
     */
    private static void applyMaterial(Modifiers m, Material mat, PhysicsMode p, boolean legacy,
                                      boolean modern, boolean atFeet) {
        if (mat == null) {
            return;
        }
        String name = mat.name();
        if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString(""))) ) {
            m.web = true;
        }
        if (name.contains(new String(decryptString("")))) {
            m.honey = true;
        }
        if (name.contains(new String(decryptString("")))) {
            m.slime = true;
        }
        if (name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))) {
            m.soulSand = true;
        }
        if (name.contains(new String(decryptString("")))) {
            m.powderSnow = true;
        }
        if (name.contains(new String(decryptString("")))) {
            m.bubble = true;
            // Each bubble sample overwrites bubbleDown, so the last matching sample wins. It is
            // also forced on when legacy is true and modern is false.
            m.bubbleDown = name.contains(new String(decryptString("")))
                || (!modern && legacy);
        }
        // Unlike the flags, this multiplies horizontalMul directly. resolve calls it with atFeet
        // only once.
        if (atFeet && name.contains(new String(decryptString("")))) {
            m.horizontalMul *= 0.8;
            m.uncertaintyH += 0.02;
        }
    }

    /**
     * Scales the horizontal and vertical components in place, then clamps Y. The maxY cap is
     * skipped while jumping, but the minY floor is not. Null input or arrays shorter than three
     * are left untouched.
     */
    public static void applyToVelocity(Modifiers m, double[] vel, boolean jump) {
        if (m == null || vel == null || vel.length < 3) {
            return;
        }
        vel[0] *= m.horizontalMul;
        vel[2] *= m.horizontalMul;
        vel[1] *= m.verticalMul;
        if (!jump && vel[1] > m.maxY) {
            vel[1] = m.maxY;
        }
        if (vel[1] < m.minY) {
            vel[1] = m.minY;
        }
        // Downward column: vel[1] = -0.29 becomes max(-0.32, -0.3) = -0.3. Upward column: vel[1] =
        // 0.01 becomes 0.04, while values of 0.03 or more are left as they are.
        if (m.bubble) {
            if (m.bubbleDown) {
                vel[1] = Math.max(vel[1] - 0.03, -0.3);
            } else if (vel[1] < 0.03) {
                vel[1] = Math.min(vel[1] + 0.03, 0.7);
            }
        }
    }

/**
 * Base64-decodes the argument and XORs each byte with a fixed 16-byte key, repeating the key every
 * 16 bytes. Callers build a String from the bytes with the platform default charset.
 */
private static byte[] decryptString(String base64) {
    byte[] data = Base64.getDecoder().decode(base64);
    byte[] key = {
        (byte)0xad, (byte)0xf7, (byte)0xdf, 0x27, (byte)0x97, 0x53, 0x2F, (byte)0x88,
        (byte)0x99, 0x03, 0x46, (byte)0xfa, 0x21, (byte)0xD9, (byte)0xca, (byte)0xbe
    };
    for (int i = 0; i < data.length; i++) {
        data[i] ^= key[i % key.length];
    }
    return data;
}
}
