/*
 * Compares an observed movement sample with a predicted one and decides whether the leftover error
 * fits inside a tolerance built from the trust band, a directional per-axis allowance and the
 * sample's jitter. The static evaluate method computes that error, tags high-ping, high-jitter and
 * teleport or desync cases with lower confidence, and packs everything into a CheckResult. That
 * CheckResult is returned inside an EvaluationResult together with the pass flag, error and
 * tolerance, and the class keeps no state between calls.
 */
package anticheat;

public final class DeviationEvaluator {

    private DeviationEvaluator() {}

    public static EvaluationResult evaluate(ResidualSample actual,
                                            ResidualSample predicted,
                                            MovementDelta tolerance,
                                            double trustBand,
                                            String label) {
        // If either sample is missing there is nothing to compare, so the result passes with zero
        // error, no evidence and a tolerance of just trustBand.
        if (actual == null || predicted == null) {
            return new EvaluationResult(null, true, 0.0, trustBand);
        }

        double dx = actual.x - predicted.x;
        double dy = actual.y - predicted.y;
        double dz = actual.z - predicted.z;

        double tx = 0.0;
        double ty = 0.0;
        double tz = 0.0;
        if (tolerance != null) {
            // The sign of each difference picks which side's allowance applies, and a zero
            // difference uses the positive side.
            tx = (dx >= 0.0) ? tolerance.xPos : tolerance.xNeg;
            ty = (dy >= 0.0) ? tolerance.yPos : tolerance.yNeg;
            tz = (dz >= 0.0) ? tolerance.zPos : tolerance.zNeg;
            // If all three chosen allowances are zero or negative, the horizontal allowance is
            // used for x and z and the vertical one for y.
            if (tx <= 0.0 && ty <= 0.0 && tz <= 0.0) {
                tx = tolerance.horizontal();
                ty = tolerance.vertical();
                tz = tolerance.horizontal();
            }
        }

        // Only the part of each difference beyond its allowance counts: dx = -0.3 with xNeg = 0.1
        // gives ex = 0.2, while dx = 0.05 with xPos = 0.1 gives 0.
        double ex = Math.max(0.0, Math.abs(dx) - tx);
        double ey = Math.max(0.0, Math.abs(dy) - ty);
        double ez = Math.max(0.0, Math.abs(dz) - tz);
        double residual = Math.sqrt(ex * ex + ey * ey + ez * ez);
        // A quarter of the allowances is added on top of trustBand, so allowances of 0.1, 0.2 and
        // 0.1 add 0.1, and a jitter of 50 adds another 0.02.
        double mapped = (tx + ty + tz) * 0.25;
        double toleranceApplied = trustBand + mapped + (actual.jitterEstimate * 0.0004);

        boolean legalCompensation = actual.pingEstimate > 250 || actual.jitterEstimate > 80;
        boolean rubber = actual.teleportId != predicted.teleportId || actual.desynced;
        // High ping or jitter takes precedence over a rubber-band for the tag (30, then 20,
        // otherwise 90), and either case drops confidence to 0.20.
        int trustTag = legalCompensation ? 30 : rubber ? 20 : 90;
        double confidence = (legalCompensation || rubber) ? 0.20 : 0.85;

        // Residual times eight is capped at 5.0, so an error of 0.5 gives 4.0 and any error from
        // 0.625 upward gives 5.0.
        CheckResult evidence = new CheckResult(label, actual, predicted, residual, toleranceApplied,
            confidence, Math.min(5.0, residual * 8.0), legalCompensation, rubber, trustTag,
            label + " err=" + residual + " tol=" + toleranceApplied + " lag=" + legalCompensation);
        // An error exactly equal to the tolerance still counts as inside.
        boolean trusted = residual <= toleranceApplied;
        return new EvaluationResult(evidence, trusted, residual, toleranceApplied);
    }

    public static final class EvaluationResult {
        public final CheckResult evidence;
        public final boolean insideLegalSpace;
        public final double error;
        public final double tolerance;

        public EvaluationResult(CheckResult evidence, boolean insideLegalSpace, double error, double tolerance) {
            this.evidence = evidence;
            this.insideLegalSpace = insideLegalSpace;
            this.error = error;
            this.tolerance = tolerance;
        }
    }
}
