package anticheat;

/**
 * Outcome of the movement prediction for one move, as kept on {@link PlayerData}.
 */
public final class PredictionOutcome {

    private PredictionOutcome() {}

    /**
     * Deviation the simulation measured, the part of it above the tolerance, and the
     * deviation EWMA at that time.
     */
    public record Metrics2(double deviation, double adjusted, double ewma) {

        /** A move with nothing to report: zero deviation. */
        public static Metrics2 clean() {
            return new Metrics2(0.0, 0.0, 0.0);
        }
    }
}
