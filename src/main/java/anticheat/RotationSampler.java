/*
 * Records recent absolute yaw and pitch changes and scores, from 0 to 1, how badly the yaw changes
 * fit one common mouse-sensitivity step. push filters each value and keeps at most 20 per axis;
 * evaluateSuspicion uses only yaw. It takes the step from SensitivitySolver when solved, or else
 * the smallest pairwise GCD, then combines the share of off-step values and the solver residual by
 * taking the larger score. The deques have no locking.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class RotationSampler {

    private static final int MAX_SAMPLES = 20;
    private final Deque<Float> yawSamples = new ArrayDeque<>();
    private final Deque<Float> pitchSamples = new ArrayDeque<>();

    public void push(final float yawDelta, final float pitchDelta) {
        // Non-finite values and magnitudes below 0.01 or above 30 are dropped, so -4.2 is stored
        // as 4.2 and 45 is ignored; each axis is filtered on its own, so counts can differ.
        if (Float.isFinite(yawDelta) && Math.abs(yawDelta) >= 0.01f && Math.abs(yawDelta) <= 30f) {
            this.yawSamples.addLast(Math.abs(yawDelta));
            while (this.yawSamples.size() > MAX_SAMPLES) {
                this.yawSamples.removeFirst();
            }
        }
        if (Float.isFinite(pitchDelta) && Math.abs(pitchDelta) >= 0.01f && Math.abs(pitchDelta) <= 30f) {
            this.pitchSamples.addLast(Math.abs(pitchDelta));
            while (this.pitchSamples.size() > MAX_SAMPLES) {
                this.pitchSamples.removeFirst();
            }
        }
    }

    public void reset() {
        this.yawSamples.clear();
        this.pitchSamples.clear();
    }

    public double evaluateSuspicion(final PlayerData data) {
        if (data == null) {
            return 0.0;
        }
        if (data.isBedrockPlayer()) {
            final InputMode mode = data.getBedrockInputMode();
            // Bedrock players on touch, controller or unknown input always score 0.
            if (mode == InputMode.TOUCH || mode == InputMode.CONTROLLER || mode == InputMode.UNKNOWN) {
                return 0.0;
            }
        }

        if (this.yawSamples.size() < 8) {
            return 0.0;
        }

        final List<Float> samples = new ArrayList<>(this.yawSamples);
        final SensitivitySolver.Solution solution = SensitivitySolver.solve(samples);
        // The fallback returns 0.0 when it finds fewer than four usable pairs, which the next test
        // rejects.
        final double step = solution.resolved ? solution.step : estimateStep(samples);
        if (step < 0.009) {
            return 0.0;
        }
        int offGrid = 0;
        int total = 0;

        for (final Float value : samples) {
            if (value == null) continue;
            total++;
            if (SensitivitySolver.offGrid(value, step)) {
                offGrid++;
            }
        }

        if (total < 8) {
            return 0.0;
        }

        final double offRatio = offGrid / (double) total;
        double residual;
        if (solution.resolved) {
            residual = solution.residual;
        } else {
            // This 1.0 never scores, since the residual rule below also requires a resolved
            // solution.
            residual = 1.0;
        }
        double score = 0.0;

        // With 10 of 20 off step, ratio 0.5 scores 0.45 + 0.18 = 0.63; the bonus caps at 0.40 once
        // the ratio reaches about 0.683, giving 0.85.
        if (offRatio >= 0.35) {
            score = Math.max(score, 0.45 + Math.min(0.40, (offRatio - 0.35) * 1.2));
        }
        // A residual of 0.5 scores 0.40 + 0.20 = 0.60; the bonus caps at 0.35 from a residual of
        // 0.875.
        if (residual > 0.35 && solution.resolved) {
            score = Math.max(score, 0.40 + Math.min(0.35, residual * 0.4));
        }

        // The two rules are combined with max, not summed, so the result stays at or below 0.85.
        return Math.min(1.0, score);
    }

    /**
     * Takes the smallest GCD over neighbouring samples, skipping pairs at or below 1e-5, and
     * returns 0.0 unless at least four pairs counted.
     */
    private static double estimateStep(final List<Float> samples) {
        double gcd = 0.0;
        int pairs = 0;
        for (int i = 1; i < samples.size(); i++) {
            final float a = samples.get(i - 1);
            final float b = samples.get(i);
            final double g = SensitivityMath.gcdFromDeltas(a, b);
            if (g <= 1.0e-5) continue;
            gcd = (gcd == 0.0) ? g : Math.min(gcd, g);
            pairs++;
        }
        return pairs >= 4 ? gcd : 0.0;
    }
}
