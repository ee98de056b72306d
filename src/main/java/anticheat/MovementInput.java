package anticheat;

/**
 * Movement acceleration helpers.
 * <p>
 * These are thin wrappers over {@link MovementPhysics} plus the input
 * rotation used to apply acceleration to a velocity.
 */
public final class MovementInput {

    private MovementInput() {}

    /**
     * Walking acceleration on ground for the given movement speed and block
     * friction.
     */
    public static double groundAcceleration(double moveSpeed, double slipperiness, boolean sprinting) {
        return MovementPhysics.groundAcceleration(moveSpeed, slipperiness, sprinting);
    }

    /**
     * Air acceleration; the physics profile is not consulted.
     */
    public static double airAcceleration(PhysicsMode physics, boolean sprinting) {
        return MovementPhysics.airAcceleration(sprinting);
    }

    /**
     * Apply horizontal input acceleration to a (velX, velZ) pair.
     * <p>
     * Rotates (forward, strafe), normalized when longer than 1, by the yaw
     * and scales it by the acceleration factor.
     *
     * @param velX current X velocity
     * @param velZ current Z velocity
     * @param yaw player yaw (degrees)
     * @param forward -1..1 forward axis
     * @param strafe  -1..1 strafe axis
     * @param acceleration factor derived from ground/air rules
     * @return new (velX, velZ) packed as double[2]
     */
    public static double[] applyInput(double velX, double velZ, float yaw, int forward, int strafe, double acceleration) {
        if (forward == 0 && strafe == 0) {
            return new double[] { velX, velZ };
        }
        double f = forward;
        double s = strafe;
        double len = f * f + s * s;
        if (len > 1.0) {
            double inv = 1.0 / Math.sqrt(len);
            f *= inv;
            s *= inv;
        }
        double rad = Math.toRadians(yaw);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        velX += (s * cos - f * sin) * acceleration;
        velZ += (f * cos + s * sin) * acceleration;
        return new double[] { velX, velZ };
    }
}
