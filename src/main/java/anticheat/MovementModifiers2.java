package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * <p>Computes the movement modifiers used by the movement simulation:
 * gravity, horizontal speed, jump boost, uncertainty and block context.</p>
 */
public final class MovementModifiers2 {

    /** The assembled modifier set for one simulation tick. */
    public static final class Modifiers {
        /** Effective gravity multiplier (1.0 = normal). */
        public double gravityScale = 1.0;
        /** Vertical drag multiplier (1.0 = normal). */
        public double airDragYScale = 1.0;
        /** Jump boost level contributed (0 = none). */
        public double jumpBoostAmplifier = 0;
        /** Whether slow falling is active. */
        public boolean slowFalling = false;
        /** Whether levitation is active. */
        public boolean levitation = false;
        public int levitationAmplifier = 0;
        /** Whether the player is in a frozen-tick state. */
        public boolean frozen = false;
        /** Horizontal speed multiplier from effects and surroundings. */
        public double horizontalScale = 1.0;
        /** Additional horizontal uncertainty. */
        public double uncertaintyH = 0.0;
        /** Additional vertical uncertainty. */
        public double uncertaintyV = 0.0;
        /** True if the feet or body block is a solid, occluding block. */
        public boolean stuckInBlock = false;
        /** True if in a fluid block. */
        public boolean inFluid = false;
        /** Estimated fluid height at the player's position. */
        public double fluidHeight = 0.0;
        /** True if the feet or body block is climbable. */
        public boolean onClimbable = false;
        /** True if the player is in a tick window where they may have jumped. */
        public boolean jumping = false;
        /** True if the player is sprinting this tick. */
        public boolean sprinting = false;
        /** True if sneaking this tick. */
        public boolean sneaking = false;
        /** Base horizontal speed from attribute (0.1 default, can be modified). */
        public double movementSpeed = 0.1;
        /** Eye height in blocks. */
        public float eyeHeight = 1.62f;
    }

    private MovementModifiers2() {}

    /**
     * Convenience overload when no {@link PlayerData} is available.
     */
    public static Modifiers compute(Player player, PhysicsMode physics) {
        return compute(player, null, null, physics);
    }

    public static Modifiers compute(Player player,
                                    PlayerData data,
                                    Location from,
                                    PhysicsMode physics) {
        Modifiers m = new Modifiers();
        if (physics == null) physics = PhysicsMode.MODERN;
        if (player == null) return m;

        // ---------------- basic flags ----------------
        m.sprinting = player.isSprinting()
                || (data != null && data.isLastDeclaredSprint());
        m.sneaking = player.isSneaking()
                || (data != null && data.isLastDeclaredSneak());
        m.jumping = data != null
                && data.getAirTicks() <= 1
                && !player.isOnGround()
                && data.getSimVelY() > 0.1;

        // ---------------- potion effects ----------------
        try {
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                m.slowFalling = true;
                m.gravityScale *= 0.125;
            }
            if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                m.levitation = true;
                PotionEffect lev = player.getPotionEffect(PotionEffectType.LEVITATION);
                m.levitationAmplifier = lev != null ? lev.getAmplifier() : 0;
                // levitation adds vertical uncertainty that grows with the amplifier
                m.uncertaintyV += 0.03 + m.levitationAmplifier * 0.01;
            }
            // jump boost, with a lookup by name as fallback
            PotionEffect jump = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (jump == null) {
                jump = findPotionEffect(player, new String(decryptString("")));
            }
            if (jump != null) {
                m.jumpBoostAmplifier = jump.getAmplifier() + 1;
            }
            // speed, slowness and an extra horizontal boost effect
            PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
            if (speed != null) {
                int amp = speed.getAmplifier() + 1;
                m.horizontalScale *= (1.0 + 0.20 * amp);
                m.uncertaintyH += 0.025 + 0.020 * amp;
            }
            PotionEffect slow = player.getPotionEffect(PotionEffectType.SLOWNESS);
            if (slow != null) {
                m.uncertaintyH += 0.015 + 0.010 * (slow.getAmplifier() + 1);
            }
            PotionEffect boost = findPotionEffect(player, new String(decryptString("")));
            if (boost != null) {
                m.horizontalScale = m.horizontalScale * 1.15;
                m.uncertaintyH += 0.02;
            }
        } catch (Throwable ignored) {}

        // ---------------- attributes (speed, gravity) ----------------
        try {
            Attribute speedAttr = findSpeedAttribute();
            if (speedAttr != null) {
                org.bukkit.attribute.AttributeInstance inst = player.getAttribute(speedAttr);
                if (inst != null) {
                    m.movementSpeed = inst.getValue();
                }
            }
            // gravity attribute, relative to the default gravity of 0.08
            org.bukkit.attribute.AttributeInstance grav = null;
            try {
                grav = player.getAttribute(Attribute.valueOf(new String(decryptString(""))));
            } catch (Throwable ignored) {}
            if (grav != null && grav.getValue() > 0) {
                m.gravityScale *= (grav.getValue() / 0.08);
            }
        } catch (Throwable ignored) {}

        // ---------------- freeze ----------------
        try {
            if (player.getFreezeTicks() > 0) {
                m.frozen = true;
                m.horizontalScale *= 0.3;
                m.uncertaintyH += 0.04;
            }
        } catch (Throwable ignored) {}

        // ---------------- world context: block at feet, fluid, climbables ----------------
        WorldCache world = data != null ? data.getWorldCache() : null;
        Location loc = from != null ? from : player.getLocation();
        if (world != null && loc != null) {
            int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
            Material feetBlock = world.getBlockType(bx, by, bz);
            Material headBlock = world.getBlockType(bx, by + 1, bz);
            Material underFoot = world.getBlockType(bx, (int) Math.floor(loc.getY() - 0.2), bz);

            // fluids
            m.fluidHeight = fluidHeightAt(world, bx, by, bz, feetBlock, headBlock);
            m.inFluid = m.fluidHeight > 0;

            if (m.inFluid) {
                // scale gravity to the profile's water gravity
                m.gravityScale *= (physics.waterGravity / Math.max(1e-6, physics.gravity));
                m.airDragYScale *= 0.8;
                m.uncertaintyH += 0.020;
                m.uncertaintyV += 0.025;
            }

            // climbables
            if (isClimbableBlock(feetBlock) || isClimbableBlock(headBlock)) {
                m.onClimbable = true;
                m.uncertaintyV += 0.008;
            }

            // stuck in block (collision at current position)
            if (isSolidCollider(feetBlock) || isSolidCollider(headBlock)) {
                m.stuckInBlock = true;
                m.horizontalScale *= 0.7;
                m.uncertaintyH += 0.05;
                m.uncertaintyV += 0.06;
            }

            // under-foot material
            if (underFoot != null) {
                String ufName = underFoot.name();
                if (ufName.contains(new String(decryptString(""))) || ufName.contains(new String(decryptString("")))) {
                    m.uncertaintyH += 0.015;
                } else if (ufName.contains(new String(decryptString("")))) {
                    m.horizontalScale *= 0.4;
                    m.uncertaintyV += 0.02;
                } else if (ufName.contains(new String(decryptString("")))) {
                    m.uncertaintyV += 0.03;
                } else if (ufName.contains(new String(decryptString("")))) {
                    m.uncertaintyH += 0.010;
                }
            }

            // blocks at the feet that slow movement
            if (feetBlock != null && feetBlock.name().contains(new String(decryptString("")))) {
                m.horizontalScale *= 0.7;
                m.uncertaintyH += 0.03;
                m.uncertaintyV += 0.03;
            }
            if (feetBlock != null && feetBlock.name().contains(new String(decryptString("")))) {
                m.horizontalScale *= 0.25;
                m.gravityScale *= 0.05;
                m.uncertaintyH += 0.04;
                m.uncertaintyV += 0.04;
            }
        }

        // ---------------- height ----------------
        try {
            m.eyeHeight = (float) player.getEyeHeight();
        } catch (Throwable ignored) {
            m.eyeHeight = m.sneaking ? 1.27f : 1.62f;
        }

        // ---------------- family uncertainty buffer ----------------
        if (new String(decryptString("")).equals(physics.family)) {
            m.uncertaintyH += 0.05;
            m.uncertaintyV += 0.06;
        } else if (physics.family != null && (physics.family.startsWith(new String(decryptString("")))
                || physics.family.startsWith(new String(decryptString(""))))) {
            m.uncertaintyH += 0.015;
        }

        return m;
    }

    private static double fluidHeightAt(WorldCache world, int bx, int by, int bz,
                                        Material feet, Material head) {
        if (isLiquid(feet)) {
            // deeper when the block above or the body block is fluid too
            double h = 0.9;
            Material top = world.getBlockType(bx, by + 1, bz);
            if (isLiquid(top) || isLiquid(head)) h = 1.8;
            return h;
        }
        if (isLiquid(head)) return 0.4;
        return 0.0;
    }

    private static boolean isLiquid(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")));
    }

    private static boolean isClimbableBlock(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")));
    }

    private static boolean isSolidCollider(Material m) {
        if (m == null) return false;
        if (!m.isSolid()) return false;
        String n = m.name();
        // some solid blocks are excluded by name
        if (n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) return false;
        try {
            return m.isOccluding();
        } catch (Throwable t) {
            return true;
        }
    }

    private static PotionEffect findPotionEffect(Player p, String nameSubstring) {
        try {
            for (PotionEffect eff : p.getActivePotionEffects()) {
                if (eff.getType().getName().equalsIgnoreCase(nameSubstring)
                        || eff.getType().getKey().getKey().equalsIgnoreCase(nameSubstring)) {
                    return eff;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static Attribute findSpeedAttribute() {
        try {
            return Attribute.valueOf(new String(decryptString("")));
        } catch (Throwable ignored) {}
        try {
            return Attribute.valueOf(new String(decryptString("")));
        } catch (Throwable ignored) {}
        // fallback: search attribute names
        for (Attribute a : Attribute.values()) {
            String n = a.name();
            if (n.endsWith(new String(decryptString(""))) || n.contains(new String(decryptString("")))) return a;
        }
        return null;
    }

    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16]; // placeholder key
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((data[i] ^ key[i % key.length]) & 255);
        }
        return data;
    }
}
