/*
 * Advances a velocity by one simplified physics tick. Horizontal components are multiplied by a
 * friction factor (0.96 on lava, 0.546 on ground, 0.91 in air), and the vertical component gets
 * branch-specific gravity and damping. Horizontal speed is then capped, and each axis passes
 * through the physics mode's clampMin, with a null mode treated as MODERN.
 */
package anticheat;

public final class MotionSimulator {
    private MotionSimulator() {
    }

    public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean onLava, PhysicsMode physics) {
        physics = physics == null ? PhysicsMode.MODERN : physics;

        double slipperiness = onLava ? 0.96 : onGround ? 0.546 : 0.91;
        double newDx = vx * slipperiness;
        double newDz = vz * slipperiness;
        double newDy;
        if (onLava) {
            // On lava, as on ground below, the vertical result is capped at 0, so these branches
            // never produce upward velocity.
            newDy = Math.min(0.0, (vy - 0.02) * 0.9);
        } else if (onGround) {
            newDy = Math.min(0.0, vy * 0.55);
        } else {
            newDy = (vy - 0.05) * 0.98;
        }

        double limit = onLava ? 0.58 : 0.42;
        double horiz = Math.hypot(newDx, newDz);
        // Both horizontal axes are scaled by the same factor, which keeps direction. E.g. newDx
        // 0.3 and newDz 0.4 on ground give 0.5, which is scaled by 0.84 to 0.252 and 0.336.
        if (horiz > limit && horiz > 1e-06) {
            double correction = limit / horiz;
            newDx *= correction;
            newDz *= correction;
        }

        double[] result = new double[]{
                physics.clampMin(newDx),
                physics.clampMin(newDy),
                physics.clampMin(newDz)
        };
        return result;
    }
}
