/*
 * Holds one immutable set of movement constants and mechanic flags per client-version family, and
 * picks the set for a connection. forVersion maps a Bedrock flag, or a lowercased version name, to
 * one of seven shared presets. The instance methods then derive per-tick values from the chosen
 * preset: vertical motion after gravity and drag, the minimum-velocity reset, climb speed, and
 * attack-cooldown behaviour. Family labels and the prefixes that forVersion tests are built at run
 * time by decryptString, so every comparison depends on the strings that helper yields.
 */
package anticheat;

import java.util.Base64;

/**
 * Every field is final and public, and the only constructor is private, so the static presets at
 * the end of the class are the only instances that can exist.
 */
public final class PhysicsMode {

    /**
     * Version-family label held by each preset; hasAttackCooldown and modernInputNormalize test it
     * as text, and the two treat a null family in opposite ways.
     */
    public final String family;

    /**
     * endOfTickVertical reads only gravity and airDragY from this group: gravity is subtracted
     * only while airborne, then airDragY scales the whole value; the horizontal, water and lava
     * values are carried for callers.
     */
    public final double gravity;
    public final double airDragY;
    public final double airDragXZ;
    public final double waterDrag;
    public final double waterGravity;
    public final double lavaDrag;
    public final double lavaGravity;

    public final double jumpMotion;
    public final double sprintJumpBoost;

    /**
     * climbUpSpeed reads only the three up speeds below; the two clamps are carried for callers.
     */
    public final double climbHorizontalClamp;
    public final double climbVerticalClamp;
    public final double ladderUpSpeed;
    public final double vineUpSpeed;
    public final double scaffoldingUpSpeed;

    public final double fluidFlowScale;
    public final double lavaFlowScale;

    // Minimum velocity thresholds
    public final double minVelocity;
    /**
     * minVelocity, declared just above, is the threshold that clampMin hands to
     * MotionMath2.resetMin; skipThreshold is carried for callers.
     */
    public final double skipThreshold;

    // Player dimensions
    public final double playerWidth;
    public final double playerHeight;
    public final double sneakedHeight;

    // Mechanic support flags
    public final boolean swimmingMechanic;
    public final boolean soulSpeedMechanic;
    public final boolean powderSnowMechanic;
    public final boolean scaffoldingMechanic;
    public final boolean slowFallingMechanic;
    public final boolean attributeGravityCap;

    public final double elytraDrag;
    public final double boatInertia;
    public final double entityPushScale;

    public final boolean bubbleColumnMechanic;
    public final boolean riptideMechanic;
    public final boolean vehicleStepHeightBoost;

    /**
     * Arguments are positional and many share the double type, so two swapped values in a preset
     * still compile; the order here must match every preset call below.
     */
    private PhysicsMode(String family,
                              double gravity, double airDragY, double airDragXZ,
                              double waterDrag, double waterGravity,
                              double lavaDrag, double lavaGravity,
                              double jumpMotion, double sprintJumpBoost,
                              double climbHorizontalClamp, double climbVerticalClamp,
                              double ladderUpSpeed, double vineUpSpeed, double scaffoldingUpSpeed,
                              double fluidFlowScale, double lavaFlowScale,
                              double minVelocity, double skipThreshold,
                              double playerWidth, double playerHeight, double sneakedHeight,
                              boolean swimmingMechanic, boolean soulSpeedMechanic, boolean powderSnowMechanic,
                              boolean scaffoldingMechanic, boolean slowFallingMechanic, boolean attributeGravityCap,
                              double elytraDrag, double boatInertia, double entityPushScale) {
        this.family = family;
        this.gravity = gravity;
        this.airDragY = airDragY;
        this.airDragXZ = airDragXZ;
        this.waterDrag = waterDrag;
        this.waterGravity = waterGravity;
        this.lavaDrag = lavaDrag;
        this.lavaGravity = lavaGravity;
        this.jumpMotion = jumpMotion;
        this.sprintJumpBoost = sprintJumpBoost;
        this.climbHorizontalClamp = climbHorizontalClamp;
        this.climbVerticalClamp = climbVerticalClamp;
        this.ladderUpSpeed = ladderUpSpeed;
        this.vineUpSpeed = vineUpSpeed;
        this.scaffoldingUpSpeed = scaffoldingUpSpeed;
        this.fluidFlowScale = fluidFlowScale;
        this.lavaFlowScale = lavaFlowScale;
        this.minVelocity = minVelocity;
        this.skipThreshold = skipThreshold;
        this.playerWidth = playerWidth;
        this.playerHeight = playerHeight;
        this.sneakedHeight = sneakedHeight;
        this.swimmingMechanic = swimmingMechanic;
        this.soulSpeedMechanic = soulSpeedMechanic;
        this.powderSnowMechanic = powderSnowMechanic;
        this.scaffoldingMechanic = scaffoldingMechanic;
        this.slowFallingMechanic = slowFallingMechanic;
        this.attributeGravityCap = attributeGravityCap;
        this.elytraDrag = elytraDrag;
        this.boatInertia = boatInertia;
        this.entityPushScale = entityPushScale;

        // Three mechanics are derived instead of passed: bubble columns and riptide follow
        // swimmingMechanic, and the vehicle step-height boost is on for every preset.
        this.bubbleColumnMechanic = swimmingMechanic;
        this.riptideMechanic = swimmingMechanic;
        this.vehicleStepHeightBoost = true;
    }

    public boolean hasAttackCooldown() {
        // A null family counts as having a cooldown. Otherwise the lowercased family is tested
        // four ways (two prefixes, one exact match, one substring), and any hit means no cooldown.
        if (family == null) return true;
        String f = family.toLowerCase();
        return !f.startsWith(new String(decryptString(""))) && !f.startsWith(new String(decryptString(""))) && !f.equals(new String(decryptString(""))) && !f.contains(new String(decryptString("")));
    }

    public boolean resetsSprintOnAttack() {
        // Sprint reset is tied one-to-one to the cooldown test, so changing hasAttackCooldown
        // changes both answers.
        return hasAttackCooldown();
    }

    public double stepHeightOnFoot() {
        // The same 0.6 for every preset; no preset field is read.
        return 0.6;
    }

    public static PhysicsMode forVersion(String familyName, boolean isBedrock) {
        // Order decides the result. Bedrock wins over any name, and a null name falls back to
        // MODERN. The lowercased name is then tested for LEGACY_18, LEGACY_19_12, AQUATIC,
        // NETHER_UPDATE and WILD in turn, and the first match returns; an unmatched name gets
        // MODERN. Because startsWith is used, an earlier, shorter prefix can capture names meant
        // for a later branch, so a new branch must be placed with that in mind.
        if (isBedrock) return BEDROCK;
        if (familyName == null) return MODERN;
        String f = familyName.toLowerCase();
        if (f.startsWith(new String(decryptString("")))
                || f.startsWith(new String(decryptString("")))) return LEGACY_18;
        if (f.startsWith(new String(decryptString("")))
                || f.startsWith(new String(decryptString("")))) return LEGACY_19_12;
        if (f.startsWith(new String(decryptString(""))) || f.startsWith(new String(decryptString(""))))
            return LEGACY_19_12;
        if (f.startsWith(new String(decryptString("")))) return AQUATIC;
        if (f.startsWith(new String(decryptString(""))) || f.startsWith(new String(decryptString(""))))
            return AQUATIC;
        if (f.startsWith(new String(decryptString("")))
                || f.startsWith(new String(decryptString(""))) || f.startsWith(new String(decryptString(""))))
            return NETHER_UPDATE;
        if (f.startsWith(new String(decryptString("")))) return WILD;
        return MODERN;
    }

    public double endOfTickVertical(double vY, boolean wasInAir, boolean hasSlowFalling) {
        // Gravity attribute 1.0 means the preset gravity is used unscaled.
        return endOfTickVertical(vY, wasInAir, hasSlowFalling, 1.0);
    }

    public double endOfTickVertical(double vY, boolean wasInAir, boolean hasSlowFalling, double gravityAttributeValue) {
        // A zero or negative attribute is replaced by 1.0, so it cannot cancel or invert gravity.
        double gAttr = gravityAttributeValue <= 0.0 ? 1.0 : gravityAttributeValue;
        double effectiveGravity = gravity * gAttr;
        // Slow falling only acts while not rising (vY <= 0) and only where the preset supports it.
        // With attributeGravityCap, a smaller scaled gravity is kept instead of being raised to
        // 0.01: attribute 0.1 gives 0.08 * 0.1 = 0.008, not 0.01.
        if (hasSlowFalling && slowFallingMechanic && vY <= 0) {
            effectiveGravity = attributeGravityCap ? Math.min(effectiveGravity, 0.01) : 0.01;
        } else if (attributeGravityCap && effectiveGravity > 0.01 && hasSlowFalling && vY <= 0) {
            effectiveGravity = Math.min(effectiveGravity, 0.01);
        }
        double out = vY;
        // On the ground no gravity is taken off, but drag still scales vY. Example with MODERN, vY
        // 0, in air, attribute 1: (0 - 0.08) * 0.98 is about -0.0784.
        if (wasInAir) {
            out -= effectiveGravity;
        }
        return out * airDragY;
    }

    public double clampMin(double vComp) {
        // The threshold passed on is 0.005 for LEGACY_18, 0.004 for BEDROCK and 0.003 for every
        // other preset.
        return MotionMath2.resetMin(vComp, minVelocity);
    }

    public boolean modernInputNormalize() {
        // Unlike hasAttackCooldown, this tests the raw family without lowercasing it, against five
        // prefixes; a null family is never modern.
        return family != null
                && !(family.startsWith(new String(decryptString(""))) || family.startsWith(new String(decryptString(""))) || family.startsWith(new String(decryptString("")))
                || family.startsWith(new String(decryptString(""))) || family.startsWith(new String(decryptString(""))));
    }

    public double climbUpSpeed(boolean onScaffolding, boolean onVine) {
        // Scaffolding wins over vine when both flags are set; everything else climbs at ladder
        // speed.
        if (onScaffolding) return scaffoldingUpSpeed;
        if (onVine) return vineUpSpeed;
        return ladderUpSpeed;
    }
    private static byte[] decryptString(String encoded) {
        // Decodes the Base64 text and XORs each byte in place with the 16-byte key, cycling the
        // key by index modulo 16; the decoded array itself is returned. Malformed Base64 makes the
        // decoder throw IllegalArgumentException, which inside a static initialiser would fail
        // class loading.
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        // 16-byte XOR key
        byte[] key = new byte[16];
        for (int i = 0; i < len; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }

    /**
     * Argument groups follow the constructor: family; gravity and drags; jump; climb clamps and up
     * speeds; flow scales, minVelocity and skipThreshold; width, height and sneak height; six
     * flags; elytra drag, boat inertia and push scale. The float literals 0.98f and 0.91f are
     * widened to double, so airDragY is about 0.9800000191, not exactly 0.98.
     */
    public static final PhysicsMode LEGACY_18 = new PhysicsMode(
            new String(decryptString("")),
            0.08, 0.98f, 0.91f,
            0.8, 0.02, 0.5, 0.02,
            0.42, 0.2,
            0.15, 0.15, 0.15, 0.15, 0.0,
            0.014, 0.007, 0.005, 0.03,
            0.6, 1.8, 1.5,
            false, false, false, false, false, false,
            0.99, 0.9, 0.05);

    /**
     * Identical to LEGACY_18 except for minVelocity, which is 0.003 instead of 0.005.
     */
    public static final PhysicsMode LEGACY_19_12 = new PhysicsMode(
            new String(decryptString("")),
            0.08, 0.98f, 0.91f,
            0.8, 0.02, 0.5, 0.02,
            0.42, 0.2,
            0.15, 0.15, 0.15, 0.15, 0.0,
            0.014, 0.007, 0.003, 0.03,
            0.6, 1.8, 1.5,
            false, false, false, false, false, false,
            0.99, 0.9, 0.05);

    /**
     * Compared with LEGACY_19_12: water gravity 0.08, ladder and scaffolding up speed 0.2, and the
     * swimming, scaffolding and slow-falling flags on, which also turns on bubble columns and
     * riptide.
     */
    public static final PhysicsMode AQUATIC = new PhysicsMode(
            new String(decryptString("")),
            0.08, 0.98f, 0.91f,
            0.8, 0.08, 0.5, 0.02,
            0.42, 0.2,
            0.15, 0.15, 0.2, 0.15, 0.2,
            0.014, 0.007, 0.003, 0.03,
            0.6, 1.8, 1.5,
            true, false, false, true, true, false,
            0.99, 0.9, 0.05);

    /**
     * Adds soul speed and powder snow to AQUATIC; every numeric value is the same.
     */
    public static final PhysicsMode NETHER_UPDATE = new PhysicsMode(
            new String(decryptString("")),
            0.08, 0.98f, 0.91f,
            0.8, 0.08, 0.5, 0.02,
            0.42, 0.2,
            0.15, 0.15, 0.2, 0.15, 0.2,
            0.014, 0.007, 0.003, 0.03,
            0.6, 1.8, 1.5,
            true, true, true, true, true, false,
            0.99, 0.9, 0.05);

    /**
     * Same arguments as NETHER_UPDATE apart from the family label, so the two presets give equal
     * physics.
     */
    public static final PhysicsMode WILD = new PhysicsMode(
            new String(decryptString("")),
            0.08, 0.98f, 0.91f,
            0.8, 0.08, 0.5, 0.02,
            0.42, 0.2,
            0.15, 0.15, 0.2, 0.15, 0.2,
            0.014, 0.007, 0.003, 0.03,
            0.6, 1.8, 1.5,
            true, true, true, true, true, false,
            0.99, 0.9, 0.05);

    /**
     * The only Java preset with attributeGravityCap on, which changes how slow falling limits
     * gravity in endOfTickVertical; it is also the fallback for null or unmatched names.
     */
    public static final PhysicsMode MODERN = new PhysicsMode(
            new String(decryptString("")),
            0.08, 0.98f, 0.91f,
            0.8, 0.08, 0.5, 0.02,
            0.42, 0.2,
            0.15, 0.15, 0.2, 0.15, 0.2,
            0.014, 0.007, 0.003, 0.03,
            0.6, 1.8, 1.5,
            true, true, true, true, true, true,
            0.99, 0.9, 0.05);

    /**
     * Chosen for every Bedrock connection regardless of name. It has wider climb clamps, faster
     * vine climbing, larger flow scales, minVelocity 0.004, skipThreshold 0.035, sneaked height
     * 1.65, boat inertia 0.92 and push scale 0.06.
     */
    public static final PhysicsMode BEDROCK = new PhysicsMode(
            new String(decryptString("")),
            0.08, 0.98f, 0.91f,
            0.8, 0.08, 0.5, 0.02,
            0.42, 0.2,
            0.16, 0.16, 0.2, 0.2, 0.2,
            0.016, 0.008, 0.004, 0.035,
            0.6, 1.8, 1.65,
            true, true, true, true, true, true,
            0.99, 0.92, 0.06);
}
