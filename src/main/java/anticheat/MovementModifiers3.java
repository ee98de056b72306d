/*
 * Estimates movement allowances for a Bukkit player from active potion effects and the movement
 * speed attribute. Each effect lookup goes through findAmplifier, which asks for the typed effect
 * first and then scans active effects by name through findAmplifierByName. An amplifier of -1
 * means the effect is absent. movementSpeedMultiplier multiplies potion factors and then keeps the
 * larger of that product and the attribute ratio, while horizontalUncertainty sums fixed slack
 * terms. Effect and attribute names come from decryptString, and the speed attribute is resolved
 * once and then shared across threads.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class MovementModifiers3 {
    
    /**
     * Reference value for the speed attribute: the attribute's current value divided by this gives
     * a ratio compared against the potion estimate.
     */
    private static final double DEFAULT_MOVEMENT_SPEED = 0.10000000149011612;

    private MovementModifiers3() {
    }

    public static double movementSpeedMultiplier(final Player player) {
        double multiplier = 1.0;
        if (player == null) {
            return multiplier;
        }

        // Speed: +20% per level
        final int speedAmplifier = findAmplifier(player, PotionEffectType.SPEED,
                new String(decryptString("")), new String(decryptString("")));
        if (speedAmplifier >= 0) {
            // Amplifiers are zero-based, so amplifier 1 (level II) gives 1 + 0.2 * 2 = 1.4.
            multiplier *= 1.0 + (0.2 * (speedAmplifier + 1));
        }

        // Slowness: -15% per level, clamped to avoid negative multipliers
        final int slownessAmplifier = findAmplifier(player, PotionEffectType.SLOWNESS,
                new String(decryptString("")), new String(decryptString("")));
        if (slownessAmplifier >= 0) {
            // Amplifier 6 would give 1 - 0.15 * 7 = -0.05, which is clamped to 0. The final floor
            // then lifts the result to 0.05.
            multiplier *= Math.max(0.0, 1.0 - (0.15 * (slownessAmplifier + 1)));
        }

        // Effect looked up by name only.
        final int dolphins = findAmplifierByName(player, new String(decryptString("")));
        if (dolphins >= 0) {
            // A flat factor is used whatever the amplifier is.
            multiplier *= 1.15;
        }

        // Convert the player's current movement speed attribute into a multiplier relative to default.
        try {
            final Attribute moveSpeed = resolveSpeedAttribute();
            if (moveSpeed != null) {
                final AttributeInstance inst = player.getAttribute(moveSpeed);
                if (inst != null) {
                    final double base = inst.getValue();
                    if (base > 0.0) {
                        // An attribute value of 0.13 gives a ratio of about 1.3. It replaces the
                        // potion estimate only if it is larger, so the two are never multiplied
                        // together.
                        final double attrMul = base / DEFAULT_MOVEMENT_SPEED;
                        if (attrMul > multiplier) {
                            multiplier = attrMul;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Keep potion-based estimate only.
        }

        // Floor the multiplier at 0.05.
        return Math.max(0.05, multiplier);
    }

    /**
     * A null result is cached as well. attributeResolved tells "resolved to null" apart from "not
     * yet tried", so a failed resolution is not retried.
     */
    private static volatile Attribute cachedSpeedAttribute;
    private static volatile boolean attributeResolved;

    private static Attribute resolveSpeedAttribute() {
        if (attributeResolved) {
            return cachedSpeedAttribute;
        }
        // The second check inside the lock lets only one thread run the resolution. Later callers
        // return through the first check without locking.
        synchronized (MovementModifiers3.class) {
            if (attributeResolved) {
                return cachedSpeedAttribute;
            }
            Attribute attr = null;
            try {
                // valueOf throws for an unknown name, and catching it lets the second candidate be
                // tried.
                attr = Attribute.valueOf(new String(decryptString("")));
            } catch (Throwable ignored) {
            }
            if (attr == null) {
                try {
                    attr = Attribute.valueOf(new String(decryptString("")));
                } catch (Throwable ignored) {
                }
            }
            // Fallback scan by name.
            if (attr == null) {
                try {
                    // The scan compares each enum constant's name against two candidate strings
                    // and takes the first match.
                    for (Attribute at : Attribute.values()) {
                        if (at == null) {
                            continue;
                        }
                        final String n = at.name();
                        if (new String(decryptString("")).equals(n) || new String(decryptString("")).equals(n)) {
                            attr = at;
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            cachedSpeedAttribute = attr;
            // This volatile flag is written after the cached value, so a thread that reads it as
            // true also sees that value.
            attributeResolved = true;
            return attr;
        }
    }

    public static double horizontalUncertainty(final Player player) {
        double u = 0.0;
        if (player == null) {
            return u;
        }
        final int speedA = findAmplifier(player, PotionEffectType.SPEED,
                new String(decryptString("")), new String(decryptString("")));
        if (speedA >= 0) {
            // Amplifier 0 adds 0.025 + 0.020 = 0.045.
            u += 0.025 + (0.020 * (speedA + 1));
        }
        final int slowA = findAmplifier(player, PotionEffectType.SLOWNESS,
                new String(decryptString("")), new String(decryptString("")));
        if (slowA >= 0) {
            u += 0.015 + (0.010 * (slowA + 1));
        }
        // Jump boost, levitation and slow falling add uncertainty
        final int jumpA = findAmplifier(player, PotionEffectType.JUMP_BOOST,
                new String(decryptString("")), new String(decryptString("")));
        if (jumpA >= 0) {
            // Amplifier 1 adds 0.03 + 0.04 = 0.07.
            u += 0.03 + (0.02 * (jumpA + 1));
        }
        final int levitA = findAmplifier(player, PotionEffectType.LEVITATION,
                new String(decryptString("")), new String(decryptString("")));
        if (levitA >= 0) {
            u += 0.04 + (0.02 * (levitA + 1));
        }
        final int sfA = findAmplifier(player, PotionEffectType.SLOW_FALLING,
                new String(decryptString("")), new String(decryptString("")));
        if (sfA >= 0) {
            // Slow falling adds a flat term whatever its amplifier.
            u += 0.02;
        }
        final int dolphins = findAmplifierByName(player, new String(decryptString("")));
        if (dolphins >= 0) {
            u += 0.03;
        }
        final int conduit = findAmplifierByName(player, new String(decryptString("")));
        if (conduit >= 0) {
            u += 0.02;
        }
        return u;
    }

    /**
     * Returns an additive horizontal bonus term for ground-jump speed.
     */
    public static double jumpHorizontalBoost(final Player player) {
        final int jumpA = findAmplifier(player, PotionEffectType.JUMP_BOOST,
                new String(decryptString("")), new String(decryptString("")));
        // A null player also lands here, because findAmplifier returns -1 for it.
        if (jumpA < 0) {
            return 0.0;
        }
        // Amplifier 0 gives 0.07 and amplifier 2 gives 0.13.
        return 0.04 + (0.03 * (jumpA + 1));
    }

    public static int speedAmplifier(final Player player) {
        return findAmplifier(player, PotionEffectType.SPEED,
                new String(decryptString("")), new String(decryptString("")));
    }

    public static int hasteAmplifier(final Player player) {
        // Higher of the typed lookup and a name-only lookup.
        final int potion = findAmplifier(player, PotionEffectType.HASTE,
                new String(decryptString("")), new String(decryptString("")));
        final int custom = findAmplifierByName(player, new String(decryptString("")));
        // The result is -1 only when both lookups find nothing.
        return Math.max(potion, custom);
    }

    public static int miningFatigueAmplifier(final Player player) {
        return findAmplifier(player, PotionEffectType.MINING_FATIGUE,
                new String(decryptString("")), new String(decryptString("")));
    }

    private static int findAmplifier(final Player player, final PotionEffectType type, final String... nameCandidates) {
        if (player == null) {
            return -1;
        }
        // Prefer concrete type lookup when possible.
        if (type != null) {
            try {
                final PotionEffect fx = player.getPotionEffect(type);
                if (fx != null) {
                    // Name candidates are consulted only when the typed lookup finds nothing or
                    // throws.
                    return fx.getAmplifier();
                }
            } catch (Throwable ignored) {
            }
        }
        // With no candidates the loop is skipped and the result is -1.
        for (String n : nameCandidates) {
            final int a = findAmplifierByName(player, n);
            if (a >= 0) {
                return a;
            }
        }
        return -1;
    }

    private static int findAmplifierByName(final Player player, final String name) {
        if (player == null || name == null) {
            return -1;
        }
        try {
            // The first matching effect in iteration order wins. The display name and the
            // namespaced key are each compared case-insensitively in their own try, so a failure
            // reading one still lets the other be checked.
            for (PotionEffect e : player.getActivePotionEffects()) {
                if (e == null || e.getType() == null) {
                    continue;
                }
                try {
                    final String n = e.getType().getName();
                    if (n != null && n.equalsIgnoreCase(name)) {
                        return e.getAmplifier();
                    }
                } catch (Throwable ignored) {
                    // ignore and continue
                }
                try {
                    final String key = e.getType().getKey().getKey();
                    if (key != null && key.equalsIgnoreCase(name)) {
                        return e.getAmplifier();
                    }
                } catch (Throwable ignored) {
                    // ignore and continue
                }
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Base64-decodes the input and XORs each byte with the key, changing the decoded array in
     * place and returning it. Callers wrap the result in new String using the platform charset.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int index=0,length=data.length;
        // XOR key (placeholder values)
        byte[] k = new byte[16];
        k[0] = (byte)0x00;
        k[1] = (byte)0x00;
        k[2] = (byte)0x00;
        k[3] = (byte)0x00;
        k[4] = (byte)0x00;
        k[5] = (byte)0x00;
        k[6] = (byte)0x00;
        k[7] = (byte)0x00;
        k[8] = (byte)0x00;
        k[9] = (byte)0x00;
        k[10] = (byte)0x00;
        k[11] = (byte)0x00;
        k[12] = (byte)0x00;
        k[13] = (byte)0x00;
        k[14] = (byte)0x00;
        k[15] = (byte)0x00;
        // index and keyIndex advance together, so keyIndex % 16 reuses the 16-byte key for every
        // block of 16 bytes.
        for(int keyIndex=0;index<length;keyIndex++,index++) {
            data[index] ^= k[keyIndex%16];
        }
        return data;
    }
}
