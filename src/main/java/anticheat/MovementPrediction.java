/*
 * Estimates an upper bound for a player's next horizontal speed on ground. The inputs are a
 * starting speed, block friction and a movement-speed attribute, held in an immutable
 * TrafficContext. bestCaseExpected computes a baseline projection. It then keeps the larger of
 * alternative projections when the sprint state just toggled or friction differs between the two
 * blocks, and finally adds a landing allowance. Alternatives are combined with max, so each one
 * can only raise the estimate.
 */
package anticheat;

public final class MovementPrediction {
    private MovementPrediction() {}

    /**
     * Immutable input bundle. groundReferenceH is the speed multiplied by friction, and
     * frictionFrom and frictionTo are the two friction values compared in bestCaseExpected.
     */
    public static final class TrafficContext {
        public final double groundReferenceH;
        public final double frictionFrom;
        public final double frictionTo;
        public final double movementSpeedAttr;
        public final boolean isSprinting;
        public final boolean sprintStateRecentlyToggled;
        public final boolean freshLanding;

        public TrafficContext(double groundReferenceH,
                                 double frictionFrom,
                                 double frictionTo,
                                 double movementSpeedAttr,
                                 boolean isSprinting,
                                 boolean sprintStateRecentlyToggled,
                                 boolean freshLanding) {
            this.groundReferenceH = groundReferenceH;
            this.frictionFrom = frictionFrom;
            this.frictionTo = frictionTo;
            this.movementSpeedAttr = movementSpeedAttr;
            this.isSprinting = isSprinting;
            this.sprintStateRecentlyToggled = sprintStateRecentlyToggled;
            this.freshLanding = freshLanding;
        }
    }

    /**
     * Acceleration is the attribute times 0.16277136 divided by friction cubed, so lower friction
     * gives more acceleration. Example: friction 0.546 cubes to about 0.16277, so attribute 0.1
     * yields about 0.1, and 0.13 when sprinting after the 1.3 factor.
     */
    private static double baseAcceleration(double movementSpeedAttr, double friction, boolean sprinting) {
        double accel = movementSpeedAttr * (0.16277136D / (friction * friction * friction));
        return sprinting ? accel * 1.3D : accel;
    }

    /**
     * Carries over the previous speed scaled by friction, then adds this move's acceleration.
     */
    private static double projectedSpeed(double groundReferenceH, double friction, double accel) {
        return groundReferenceH * friction + accel;
    }

    public static double bestCaseExpected(TrafficContext ctx) {
        double primary = projectedSpeed(ctx.groundReferenceH, ctx.frictionFrom,
                baseAcceleration(ctx.movementSpeedAttr, ctx.frictionFrom, ctx.isSprinting));

        // Right after a sprint toggle either state may apply, so the projection with the opposite
        // sprint flag is also tried.
        if (ctx.sprintStateRecentlyToggled) {
            double sprintAlt = projectedSpeed(ctx.groundReferenceH, ctx.frictionFrom,
                    baseAcceleration(ctx.movementSpeedAttr, ctx.frictionFrom, !ctx.isSprinting));
            primary = Math.max(primary, sprintAlt);
        }

        // Friction values within 0.001 are treated as the same block, which avoids a redundant
        // projection.
        if (Math.abs(ctx.frictionTo - ctx.frictionFrom) > 0.001D) {
            double changedBlock = projectedSpeed(ctx.groundReferenceH, ctx.frictionTo,
                    baseAcceleration(ctx.movementSpeedAttr, ctx.frictionTo, ctx.isSprinting));
            primary = Math.max(primary, changedBlock);
        }

        // Example: speed 0.2, friction 0.546, attribute 0.1, sprinting gives 0.2 × 0.546 + 0.13 ≈
        // 0.239. A fresh landing raises this to about 0.269.
        if (ctx.freshLanding) {
            primary += ctx.isSprinting ? 0.03D : 0.015D;
        }

        return primary;
    }
}
