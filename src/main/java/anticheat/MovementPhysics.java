package anticheat;

import java.util.Base64;

/**
 * Pure movement-physics utility.
 *
 * <p>No detection verdicts are issued here. This class provides predictions of
 * vanilla movement (accelerations, friction, drag, effect multipliers) and the
 * shared constants they use.
 *
 * <p>All methods are stateless and can be called from any thread.
 */
public final class MovementPhysics {

    private MovementPhysics() {}

    // ── Core world physics ────────────────────────────────────────────────────

    /** Standard gravity pulled each tick (blocks/tick²). */
    public static final double GRAVITY                  = 0.08;
    public static final double GRAVITY_NEAR_SOURCE      = GRAVITY;
    /** Vertical velocity drag multiplier applied each tick in air. */
    public static final double AIR_DRAG                 = 0.9800000190734863;
    /** Horizontal drag multiplier while airborne. */
    public static final double AIR_DRAG_XZ              = 0.91f;
    public static final double LYING_ACCELERATION       = -0.08;

    public static final double WATER_DRAG               = 0.8;
    /** Gravity used while submerged in water. */
    public static final double LEGACY_WATER_GRAVITY     = 0.020;
    public static final double LAVA_DRAG                = 0.5;
    public static final double SWIMMING_ACCELERATION    = 0.09;
    public static final double SWIMMING_SPEED           = 0.01;
    public static final double JUMP_SWIM_MULTIPLIER     = 1.17;
    public static final double HORIZONTAL_AIR_ACCELERATION        = 0.02;
    public static final double HORIZONTAL_AIR_SPRINT_ACCELERATION = 0.025999998673796654;

    // ── Player baseline speeds ────────────────────────────────────────────────

    /** Vanilla sprint speed baseline. */
    public static final double DEFAULT_SPRINT_SPEED     = 0.28;
    /** Vanilla walk speed baseline. */
    public static final double DEFAULT_WALK_SPEED       = 0.2;
    /** Maximum vanilla sprint speed. */
    public static final double VANILLA_MAX_SPRINT_SPEED = 0.2857671997172534;
    /** Per-amplifier speed increase for the Speed potion effect. */
    public static final double VANILLA_SPEED_EFFECT_STEP = 0.008003278196411223;

    // ── Player bounding box ───────────────────────────────────────────────────

    public static final double PLAYER_HEIGHT            = 1.8;
    public static final double PLAYER_WIDTH             = 0.6;

    // ── Movement state multipliers ────────────────────────────────────────────

    /** Speed reduction while crouching (sneaking). */
    public static final double SNEAK_SLOWDOWN           = 0.3;

    /** Vanilla sprint impulse multiplier. */
    public static final double SPRINT_SPEED_MULTIPLIER  = 1.3;

    /**
     * Vanilla base movement speed attribute. Ground acceleration is
     * {@code speed * (GROUND_ACCEL_FACTOR / friction^3)}.
     */
    public static final double MOVEMENT_SPEED_BASE      = 0.1;
    public static final double GROUND_ACCEL_FACTOR      = 0.16277136;

    // ── Movement / combat mechanics ───────────────────────────────────────────

    /** Vertical velocity applied when the player jumps. */
    public static final double JUMP_UPWARDS_MOTION      = 0.42;
    /** Horizontal velocity boost from sprinting during a jump. */
    public static final double SPRINT_JUMP_HORIZONTAL_BOOST = 0.2;

    /** Terminal fall velocity — maximum downward Y speed per tick. */
    public static final double TERMINAL_VELOCITY        = 3.92;
    /** Slow-falling cap: downward velocity cannot exceed this magnitude. */
    public static final double SLOW_FALLING_MIN_Y       = -0.04;

    // ── Climbable block physics ───────────────────────────────────────────────

    /** Maximum horizontal movement per tick while on a climbable (ladder/vine). */
    public static final double CLIMBABLE_HORIZONTAL_CLAMP  = 0.15;
    /** Maximum absolute vertical movement per tick while on a climbable. */
    public static final double CLIMBABLE_VERTICAL_CLAMP    = 0.15;

    /** Upward climbing speed while holding jump on a climbable. */
    public static final double CLIMBABLE_UP_SPEED          = 0.2;

    /** Elytra boost speed. */
    public static final double ELYTRA_BOOST_SPEED       = 0.05;
    /** Upward velocity applied on Elytra take-off. */
    public static final double ELYTRA_LAUNCH_VELOCITY   = 1.25;
    /** Vertical drag multiplier while gliding. */
    public static final double ELYTRA_DRAG             = 0.99;

    /** Ladder climbing speed. */
    public static final double LADDER_CLIMB_SPEED       = 0.15;
    /** Vine climbing speed. */
    public static final double VINE_CLIMB_SPEED         = 0.15;
    /** Cobweb base movement speed. */
    public static final double WEB_SPEED                = 0.1;
    /** Maximum upward Y velocity a player can reach on a cobweb exit tick. */
    public static final double MAX_WEB_EXIT_Y_SPEED     = 0.15;
    /** Acceleration while standing on honey blocks. */
    public static final double HONEY_ACCELERATION       = 0.4;
    /** Downward slide velocity applied by honey blocks. */
    public static final double HONEY_SLIDE_VELOCITY     = -0.05;
    /** Speed multiplier on soul sand (slows movement). */
    public static final double SOUL_SAND_SPEED_MULTIPLIER = 0.4;
    /** Vertical bounce coefficient applied when landing on a slime block. */
    public static final double SLIME_BLOCK_BOUNCE       = 0.8;

    // ── Slipperiness per block type ───────────────────────────────────────────

    public static final double ICE_SLIPPERINESS         = 0.98;
    public static final double PACKED_ICE_SLIPPERINESS  = 0.98;
    public static final double BLUE_ICE_SLIPPERINESS    = 0.989;
    public static final double SLIME_SLIPPERINESS       = 0.8;
    public static final double HONEY_SLIPPERINESS       = 0.4;
    public static final double SOUL_SAND_SLIPPERINESS   = 0.6;
    public static final double SNOW_SLIPPERINESS        = 0.51;
    public static final double NORMAL_BLOCK_SLIPPERINESS = 0.6;

    // ── Attribute / player constants ──────────────────────────────────────────

    public static final double PLAYER_HURT_DIRECTION    = 0.5;
    /** Default knockback resistance attribute (full knockback). */
    public static final double DEFAULT_KNOCKBACK_RESISTANCE = 0.0;

    // ── Collision result XZ vector magnitudes ────────────────────────────────

    /** XZ velocity bonus when the player runs into a horizontal wall. */
    public static final double HORIZONTAL_COLLISION_BONUS = 0.7;
    /** XZ velocity bonus from vertical collision events (ceiling / floor hits). */
    public static final double VERTICAL_COLLISION_BONUS  = 0.0;

    // ── Invisible block movement constants ────────────────────────────────────

    /** Piston extension speed. */
    public static final double PISTON_EXTENSION_SPEED   = 0.02;

    // ── Bubble column ─────────────────────────────────────────────────────────

    /** Multiplicative drag applied to player velocity each tick inside a bubble column. */
    public static final double BUBBLE_COLUMN_DRAG       = 0.9;
    /** Delta-Y injection per tick from an upward bubble column. */
    public static final double BUBBLE_COLUMN_WHIP_SPEED = 0.03;
    /** Maximum upward Y velocity achievable inside an upward bubble column. */
    public static final double BUBBLE_COLUMN_UP_CAP     = 0.7;
    /** Maximum downward Y velocity inside a downward bubble column. */
    public static final double BUBBLE_COLUMN_DOWN_CAP   = -0.3;

    // ── Fluid physics ─────────────────────────────────────────────────────────

    /** Base fluid-flow vector scale. */
    public static final double FLUID_FLOW_SCALE         = 0.014;
    /** Lava applies half the flow force of water. */
    public static final double LAVA_FLOW_SCALE_FACTOR   = 0.5;
    /** Upward velocity injected when a player jumps out of water. */
    public static final double WATER_JUMP_VERTICAL      = 0.04;

    // ── Explosions ────────────────────────────────────────────────────────────

    public static final double EXPLOSION_DEFAULT_KNOCKBACK_RESISTANCE = 0.0;
    public static final double EXPLOSION_FACTOR_DAMAGE  = 0.5;

    // ── Ping tolerance thresholds ─────────────────────────────────────────────

    public static final int PING_LOW              = 50;
    public static final int PING_MEDIUM           = 100;
    public static final int PING_ABOVE_MEDIUM     = 120;

    public static final int PING_HIGH             = 150;
    public static final int PING_VERY_HIGH        = 180;
    public static final int PING_EXTREME          = 200;
    public static final int PING_UNRELIABLE       = 300;
    public static final int PING_MAX_TOLERANCE    = 400;

    public static final int PING_VARIANCE_LOW     = 35;
    public static final int PING_VARIANCE_MEDIUM  = 45;
    public static final int PING_VARIANCE_HIGH    = 70;
    public static final int PING_VARIANCE_EXTREME = 150;
    public static final int PING_VARIANCE_MAX     = 200;

    // ── Utility methods ───────────────────────────────────────────────────────

    public static double slipperinessFor(String blockTypeName) {
        if (blockTypeName == null) return NORMAL_BLOCK_SLIPPERINESS;
        if (blockTypeName.contains(new String(decryptString("")))) return BLUE_ICE_SLIPPERINESS;
        if (blockTypeName.contains(new String(decryptString("")))
         || blockTypeName.contains(new String(decryptString("")))
         || blockTypeName.equals(new String(decryptString("")))) return PACKED_ICE_SLIPPERINESS;
        if (blockTypeName.contains(new String(decryptString("")))) return ICE_SLIPPERINESS;
        if (blockTypeName.contains(new String(decryptString("")))) return SLIME_SLIPPERINESS;
        if (blockTypeName.contains(new String(decryptString("")))) return HONEY_SLIPPERINESS;
        if (blockTypeName.contains(new String(decryptString("")))
         || blockTypeName.contains(new String(decryptString("")))) return SOUL_SAND_SLIPPERINESS;
        return NORMAL_BLOCK_SLIPPERINESS;
    }

    /**
     * Computes the ground-friction-adjusted acceleration applied each tick
     * when a player is walking.
     *
     * @param movementSpeedAttribute value of the GENERIC_MOVEMENT_SPEED attribute
     * @param slipperiness            friction multiplier of the ground block (default 0.6)
     * @param isSprinting             whether sprint is active
     */
    public static double groundAcceleration(double movementSpeedAttribute, double slipperiness, boolean isSprinting) {
        double friction = slipperiness * AIR_DRAG_XZ;
        double accelFactor = GROUND_ACCEL_FACTOR / (friction * friction * friction);
        double base = movementSpeedAttribute * accelFactor;
        return isSprinting ? base * SPRINT_SPEED_MULTIPLIER : base;
    }

    /** Vanilla air acceleration (higher when sprinting). */
    public static double airAcceleration(boolean isSprinting) {
        return isSprinting ? HORIZONTAL_AIR_SPRINT_ACCELERATION : HORIZONTAL_AIR_ACCELERATION;
    }


    // ── Levitation / Slow-falling status effects ──────────────────────────────

    /**
     * Computes the predicted vertical velocity for a player under the
     * Levitation status effect.
     *
     * <p>{@code motY + (0.05 * (amp+1) - motY) * 0.2}
     *
     * @param currentMotY  current vertical velocity (blocks/tick)
     * @param amplifier    effect amplifier (0 = Level I, 1 = Level II, …)
     * @return predicted vertical velocity for the next tick
     */
    public static double applyLevitation(double currentMotY, int amplifier) {
        double target = 0.05 * (Math.max(0, amplifier) + 1);
        return currentMotY + (target - currentMotY) * 0.2;
    }

    /**
     * Computes the predicted vertical velocity for a player falling under the
     * Slow-Falling status effect.
     *
     * <p>{@code (motY - effectiveGravity * 0.125) * AIR_DRAG}; a non-positive
     * gravity falls back to {@link #GRAVITY}.
     *
     * @param currentMotY    current vertical velocity
     * @param effectiveGravity gravity attribute value for this entity
     * @return predicted vertical velocity for the next tick
     */
    public static double applySlowFalling(double currentMotY, double effectiveGravity) {
        double g = effectiveGravity <= 0 ? GRAVITY : effectiveGravity;
        return (currentMotY - g * 0.125) * AIR_DRAG;
    }

    /**
     * Simulates the common end-of-tick vertical velocity step.
     *
     * <pre>
     *   vy' = (vy - gravity) * drag
     * </pre>
     *
     * @param currentMotY current vertical velocity
     * @param isFalling   whether gravity applies this tick
     * @param gravity     gravity attribute value
     * @return predicted vertical velocity for the next tick
     */
    public static double endOfTickVertical(double currentMotY, boolean isFalling, double gravity) {
        double vy = isFalling ? currentMotY - gravity : currentMotY;
        return vy * AIR_DRAG;
    }




    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String enc) {
        byte[] data = Base64.getDecoder().decode(enc);
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % 16];
        return data;
    }

}
