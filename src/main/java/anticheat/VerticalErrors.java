package anticheat;

/**
 * Vertical error helper with landing forgiveness applied.
 */
public final class VerticalErrors {

    private VerticalErrors() {}

    /** Forgiveness-corrected vertical error. */
    public static double verticalError(double predictedY, double actualY, double tolerance, double airTicks) {
        return MotionMath2.applyLandingForgiveness(predictedY, actualY, tolerance, airTicks);
    }
}
