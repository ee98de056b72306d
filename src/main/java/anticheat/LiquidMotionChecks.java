package anticheat;

/** Shared thresholds for Jesus micro-motion heuristics. */
final class LiquidMotionChecks {

    static final double SURFACE_SPEED = 0.08;
    static final double MICRO_SPEED = 0.05;
    static final double SURFACE_BUFFER = 2.2;
    static final double MICRO_BUFFER = 2.4;
    static final double GROUND_SPOOF_BUFFER = 2.8;

    private LiquidMotionChecks() {}

    /** Player is nearly level vertically while still moving horizontally. */
    static boolean surfaceMotion(double actualY, double hSpeed) {
        if (Math.abs(actualY) < 0.012 && hSpeed > SURFACE_SPEED) {
            return true;
        }
        return false;
    }

    /** Tiny vertical shift combined with clear horizontal velocity. */
    static boolean microShift(double actualY, double hSpeed) {
        if (Math.abs(actualY) > 0.0004 && Math.abs(actualY) < 0.0025) {
            if (hSpeed > MICRO_SPEED) {
                return true;
            }
        }
        return false;
    }

    /** Buffer increment for the detected motion kind. */
    static double jesusBufferAdd(boolean wantGroundSpoof, boolean wantMicroPrecondition) {
        if (wantGroundSpoof) {
            return GROUND_SPOOF_BUFFER;
        }

        return wantMicroPrecondition ? MICRO_BUFFER : SURFACE_BUFFER;
    }
}
