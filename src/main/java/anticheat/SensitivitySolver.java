package anticheat;

import java.util.List;

/** Solve for Minecraft sensitivity from observed yaw deltas. */
public final class SensitivitySolver {
    /** Result of sensitivity estimation. */
    public static final class Solution {
        /** Estimated sensitivity. -1 when unknown. */
        public final double sensitivity;
        /** Sensitivity factor, 0.2 + 0.6 * sensitivity. */
        public final double factor;
        /** Smallest common angular step in degrees. */
        public final double step;
        /** Residual mean in steps; lower means better grid fit. */
        public final double residual;
        /** True when enough deltas fit the step grid closely. */
        public final boolean resolved;

        Solution(double sensitivity, double factor, double step, double residual, boolean resolved) {
            this.sensitivity = sensitivity;
            this.factor = factor;
            this.step = step;
            this.residual = residual;
            this.resolved = resolved;
        }
    }

    private SensitivitySolver() {}

    /**
     * Estimate sensitivity from yaw deltas. Needs at least 8 deltas and 5 usable consecutive-delta pairs.
     */
    public static Solution solve(List<Float> yawDeltas) {
if(yawDeltas==null||yawDeltas.size()<8)return new Solution(-1D,0D,0D,1D,false);
double minNonZero=0D;
int pairs=0;
        for (int i=1;i<yawDeltas.size();i++) {
            float first=Math.abs(yawDeltas.get(i-1));
            float second=Math.abs(yawDeltas.get(i));
            // Skips pairs where either delta is under 0.01 or over 30 degrees, which drops jitter
            // and large flick turns.
            if (first<0.01f||second<0.01f||first>30.0f||second>30.0f) continue;
            double gcd=SensitivityMath.gcdFromDeltas(first,second);
            if (gcd<=0.00001D) continue;
            // Keeps the smallest gcd over all pairs; 0 means none has been found yet.
            minNonZero=minNonZero==0D?gcd:Math.min(minNonZero,gcd);
            pairs++;
        }
if(pairs<5)return new Solution(-1D,0D,0D,1D,false);
if(minNonZero<MIN_PLAUSIBLE_STEP)return new Solution(-1D,0D,0D,1D,false);

        // Inverts step = 1.2 * factor^3. For example, a step of 0.15 gives factor 0.5 and
        // sensitivity (0.5 - 0.2) / 0.6 = 0.5.
        double factor=Math.cbrt(Math.max(1.0E-12D,minNonZero)/1.2D);
        double sensitivity=(factor-0.2D)/0.6D;
// An out-of-range estimate is retried through the percent formula. If that also fails, the
// out-of-range value is returned unchanged.
if(sensitivity<0.0D||sensitivity>1.0D){
int percent=SensitivityMath.getSensitivityPercentFromStep(minNonZero);
if(SensitivityMath.isValidSensitivityPercent(percent)){
sensitivity=percent/200.0D;
factor=sensitivity*0.6D+0.2D;
}
}

        double residual=0.0D;
        int count=0;
        // Each in-range delta adds its distance to the nearest whole multiple of the step, between
        // 0 and 0.5. A mean under 0.12 counts as resolved.
        for (float rawDelta:yawDeltas) {
            double yawDelta=Math.abs(rawDelta);
            if (yawDelta<0.01D||yawDelta>30.0D) continue;
            double moves=yawDelta/Math.max(1.0E-6D,minNonZero);
            residual+=Math.abs(moves-Math.rint(moves));
            count++;
        }
// With fewer than 8 in-range deltas, the estimate is still returned but marked unresolved with
// residual 1.
if(count<8)return new Solution(sensitivity,factor,minNonZero,1D,false);
        residual=residual/count;
        boolean resolved=residual<0.12D;
        return new Solution(sensitivity,factor,minNonZero,residual,resolved);
    }

    /** True if delta yaw is off the fitted angular grid. */
    public static boolean offGrid(double deltaYaw,double step) {
        // A non-positive step or non-finite delta never flags. Only deltas above 0.15 degrees
        // lying more than 0.18 steps from a multiple are flagged.
        if (step<=1.0E-6D||!Double.isFinite(deltaYaw)) return false;
        double moves=Math.abs(deltaYaw)/step;
        return Math.abs(moves-Math.rint(moves))>0.18D&&Math.abs(deltaYaw)>0.15D;
    }

    /** Smallest gcd step accepted as a real sensitivity quantum. */
    public static final double MIN_PLAUSIBLE_STEP=0.009D;
}
