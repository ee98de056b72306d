/*
 * Holds tolerance constants and small vector helpers for comparing predicted motion with observed
 * motion. The resetMin family zeroes tiny velocity components. withinBox and reportDeviation
 * measure how far an observed move falls outside an uncertainty margin, and
 * applyLandingForgiveness loosens vertical error near landing. A non-null PhysicsMode supplies the
 * velocity-reset and skip thresholds; null falls back to the constants here.
 */
package anticheat;

/** Shared motion constants and helpers. */
public final class MotionMath2 {
    private MotionMath2() {}

    public static final double COLLISION_EPSILON = 1.0e-7;
    public static final double POSITION_EPSILON = 1.0e-6;
    public static final double VELOCITY_RESET = 3.0e-3;
    public static final double POINT_THREE = 0.03D;
    public static final double LANDING_SLACK = 1.0D / 32.0D;
    public static final double STEP_UNIT = 1.0D / 16.0D;
    public static final double REPORT_EPSILON = 1.0e-5;
    public static final double INPUT_EPS = 1.0e-4;

    public static double resetMin(double value, double minVelocity) {
        // A non-positive minVelocity selects VELOCITY_RESET. With 0 passed in, a value of 0.002
        // becomes 0.0 while 0.004 is kept.
        double threshold = minVelocity <= 0.0 ? VELOCITY_RESET : minVelocity;
if(Math.abs(value) < threshold) return 0.0;
        return value;
    }

    public static double resetMin(double value, PhysicsMode physics) {
        return resetMin(value, physics != null ? physics.minVelocity : VELOCITY_RESET);
    }

    public static double[] resetMin3(double x, double y, double z, PhysicsMode physics) {
        return new double[]{resetMin(x, physics), resetMin(y, physics), resetMin(z, physics)};
    }

    public static boolean nearlyEqual(double a, double b) {
return nearlyEqual(a,b,POSITION_EPSILON);
    }

    public static boolean nearlyEqual(double a, double b, double epsilon) {
        return Math.abs(a - b) <= epsilon;
    }

    public static boolean withinBox(double predicted, double actual, double uncertainty) {
        // Negative uncertainty counts as zero, and REPORT_EPSILON absorbs rounding. So predicted
        // 0.5 against actual 0.600005 with uncertainty 0.1 still passes.
        return Math.abs(predicted - actual) <= Math.max(0.0D, uncertainty) + REPORT_EPSILON;
    }

    public static double skipThreshold(PhysicsMode physics) {
        return physics != null ? physics.skipThreshold : POINT_THREE;
    }

    public static boolean isSubThreshold(double dx, double dz, PhysicsMode physics) {
// Uses horizontal distance only. With null physics the limit is 0.03, so dx = dz = 0.02 (distance
// about 0.028) counts as sub-threshold.
if(Math.hypot(dx, dz) <= skipThreshold(physics) + COLLISION_EPSILON) return true;
        return false;
    }

    public static double clampMagnitude(double x,double y,double z,double cap) {
        double magnitude=Math.sqrt(x*x+y*y+z*z);
// Returns a length, not a vector. Lengths under 1e-9 are returned unchanged even when cap is
// smaller.
if(magnitude <= cap || magnitude < 1.0e-9) return magnitude;
        return cap;
    }

    public static double[] scaleToMax(double x,double y,double z,double max) {
        double magnitude=Math.sqrt(x*x+y*y+z*z);
if(magnitude <= max || magnitude < 1.0e-9) return new double[]{x,y,z};
        // Keeps the direction and rescales the length to max. For example, (3, 4, 0) with max 2.5
        // has length 5, so scale 0.5 gives (1.5, 2, 0).
        double scale=max/magnitude;
        return new double[]{x*scale,y*scale,z*scale};
    }

    public static double reportDeviation(
        double predDx,
        double predDy,
        double predDz,
        double actualDx,
        double actualDy,
        double actualDz,
        double uncertainty
    ) {
        double horizontalUncertainty = Math.max(0.0D, uncertainty);
        double verticalUncertainty = Math.max(0.0D, uncertainty);
// Zero when every axis lies within its margin. Otherwise it is the 3D residual minus the margin,
// floored at zero: pred (0.3, 0, 0) against (0, 0, 0) with uncertainty 0.1 reports 0.2.
if(withinBox(predDx, actualDx, horizontalUncertainty) && withinBox(predDy, actualDy, verticalUncertainty) && withinBox(predDz, actualDz, horizontalUncertainty)) return 0.0D;
        double dx=predDx-actualDx;
        double dy=predDy-actualDy;
        double dz=predDz-actualDz;
        double residual=Math.sqrt(dx*dx+dy*dy+dz*dz);
double softUncertainty=Math.max(horizontalUncertainty,verticalUncertainty);
        return Math.max(0.0D,residual-softUncertainty);
    }

    public static double hypot3(double dx,double dy,double dz) {
        double squareSum=dx*dx;
        return Math.sqrt(squareSum+dy*dy+dz*dz);
    }

    public static double applyLandingForgiveness(double predictedY,double observedY,double allowance,double airTicks) {
        double diff=Math.abs(predictedY-observedY);
// With no air ticks, the whole allowance is subtracted from the gap.
if(airTicks <= 0.0) {
return Math.max(0.0, diff - Math.max(0.0, allowance));
}
        // In the air the forgiveness is 0.02 plus half the allowance, capped at 0.08. It applies
        // only when observedY is at or below 0 and predictedY is at most 0.08; an allowance of
        // 0.04 gives 0.04.
        double extra=Math.min(0.08,0.02+allowance*0.5);
        if(observedY <= 0.0 && predictedY <= 0.08) {
diff=Math.max(0.0,diff-extra);
}
        return diff;
    }
}
