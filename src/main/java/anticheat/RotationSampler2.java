/*
 * Keeps the last 20 accepted absolute yaw deltas in a ring buffer and scores how badly they fit a
 * single sensitivity step. evaluate reads the window from oldest to newest, takes the step from
 * SensitivitySolver or, failing that, from pairwise gcds, and turns the share of off-grid samples
 * and the solver residual into a score from 0 to 1.
 */
package anticheat;

import java.util.ArrayList;
import java.util.List;

public final class RotationSampler2 {
    private static final int WINDOW_SIZE = 20;
    private final float[] yaw = new float[WINDOW_SIZE];
    private final float[] pitch = new float[WINDOW_SIZE];
    /**
     * head is the next slot to write; sampleCount grows to WINDOW_SIZE and stays there, and the
     * oldest entry is then overwritten.
     */
    private int sampleCount;
    private int head;

    public void push(float yaw, float pitch) {
        if (!Float.isFinite(yaw)) return;
        // Deltas below 0.01 or above 30 are dropped and leave the window unchanged.
        if (Math.abs(yaw) < 0.01f || Math.abs(yaw) > 30f) return;

        this.yaw[head] = Math.abs(yaw);
        this.pitch[head] = Float.isFinite(pitch) && Math.abs(pitch) <= 30f ? Math.abs(pitch) : 0f;
        head = (head + 1) % WINDOW_SIZE;
        if (sampleCount < WINDOW_SIZE) sampleCount++;
    }

    /**
     * The arrays aren't cleared; old values are never read because sampleCount limits what
     * evaluate looks at.
     */
    public void reset() {
        sampleCount = 0;
        head = 0;
    }

    public double evaluate(PlayerData data) {
        // At least 8 samples are needed before any score is given.
        if (data == null || sampleCount < 8) return 0.0;
        if (data.isBedrockPlayer() && data.getBedrockInputMode() != InputMode.KEYBOARD_MOUSE) return 0.0;

        ArrayList<Float> samples = new ArrayList<>(sampleCount);
        for (int i = 0; i < sampleCount; i++) {
            // Walks from oldest to newest: with head=3 and a full window, i=0 gives (3-20+0+20)%20
            // = 3, the oldest slot; with head=5 and 5 samples it reads slots 0 to 4.
            int idx = (head - sampleCount + i + WINDOW_SIZE) % WINDOW_SIZE;
            samples.add(this.yaw[idx]);
        }

        SensitivitySolver.Solution solved = SensitivitySolver.solve(samples);
        double step = solved.resolved ? solved.step : estimateStep(samples);
        // A step below 0.009, including the 0.0 that estimateStep returns when it can't find one,
        // gives no score.
        if (step < 0.009) return 0.0;

        int off = 0;
        for (float s : samples) {
            if (SensitivitySolver.offGrid(s, step)) off++;
        }
        double offRatio = (double) off / samples.size();
        double score = 0.0;
        // Off-grid share 0.5 gives 0.45 + min(0.4, 0.18) = 0.63; the bonus stops at 0.85 once the
        // share reaches about 0.683.
        if (offRatio >= 0.35) score = 0.45 + Math.min(0.4, (offRatio - 0.35) * 1.2);
        // A residual of 0.5 gives 0.4 + 0.2 = 0.6, which replaces a lower off-grid score.
        if (solved.resolved && solved.residual > 0.35) score = Math.max(score, 0.4 + Math.min(0.35, solved.residual * 0.4));
        return Math.min(1.0, score);
    }

    /**
     * Takes the smallest gcd over consecutive pairs, skipping gcds of 1e-05 or less, and returns
     * 0.0 unless at least 4 pairs gave a usable gcd.
     */
    private static double estimateStep(List<Float> yawSamples) {
        double min = 0.0;
        int n = 0;
        for (int i = 1; i < yawSamples.size(); i++) {
            double g = SensitivityMath.gcdFromDeltas(yawSamples.get(i - 1), yawSamples.get(i));
            if (g <= 1e-05) continue;
            min = min == 0.0 ? g : Math.min(min, g);
            n++;
        }
        return n >= 4 ? min : 0.0;
    }
}
