package anticheat;

/**
 * Velocity adjustments for sinking movement, depending on leather boots
 * and movement input.
 */
public final class FrictionModel {

    private FrictionModel() {}

    /**
     * Apply the adjustments to a velocity vector. Mutates the vector in place.
     *
     * @param v            velocity [x, y, z]
     * @param leatherBoots whether the player wears leather boots
     * @param moving       whether the player is moving
     * @param physics      the platform profile
     */
    public static void apply(double[] v, boolean leatherBoots, boolean moving,
                             PhysicsMode physics) {
        if (v == null || v.length < 3) return;

        if (leatherBoots) {
            if (moving) {
                // keep at least 0.22 upward speed while moving
                if (v[1] < 0.22) v[1] = 0.22;
                v[0] *= 0.98;
                v[2] *= 0.98;
            } else {
                // when stationary, sink slowly and damp horizontal speed hard
                v[1] = Math.min(v[1], -0.04);
                v[0] *= 0.65;
                v[2] *= 0.65;
            }
            return;
        }
        v[0] *= 0.88;
        v[2] *= 0.88;
        if (v[1] > -0.05) {
            // force a minimum downward speed
            v[1] = Math.min(v[1], -0.05);
        }
        // cap the falling speed
        if (physics != null && physics.powderSnowMechanic) {
            v[1] = Math.max(v[1], -0.16);
        } else {
            v[1] = Math.max(v[1], -0.20);
        }
    }

    /**
     * Gravity used while sinking: 0.08 without a profile, otherwise 90% of
     * the profile's gravity.
     */
    public static double sinkGravity(PhysicsMode physics) {
        if (physics == null) return 0.08;
        return physics.gravity * 0.9;
    }
}
