/*
 * Turns pairs of rotation deltas into their common step and maps a step back to a sensitivity
 * percent from 0 to 200.
 */
package anticheat;

/** Minecraft sensitivity math helpers. */
public final class SensitivityMath {
    private SensitivityMath() {}

    private static final double SCALE = 1 << 24;

    public static double gcdFromDeltas(float delta1, float delta2) {
        if (!Float.isFinite(delta1) || !Float.isFinite(delta2)) return 0.0D;
        if (delta1 <= 1.0E-4F || delta2 <= 1.0E-4F) return 0.0D;

        // Both deltas must exceed 1e-4. They are scaled by 2^24 into longs so an integer gcd can
        // run: 0.75 and 0.5 give 12582912 and 8388608, gcd 4194304, result 0.25.
        long scaled1 = (long)(Math.abs(delta1) * SCALE);
        long scaled2 = (long)(Math.abs(delta2) * SCALE);
        if (scaled1 <= 0L || scaled2 <= 0L) return 0.0D;

        long gcd = gcd(scaled1, scaled2);
        double result=(double)gcd / SCALE;
        if (!Double.isFinite(result)) {
            result=0.0D;
        }
        return result;
    }

    public static int getSensitivityPercentFromStep(double gcd) {
        if (!Double.isFinite(gcd) || gcd <= 0.0D) return -1;
        // Inverts step = 0.009375 * f^3 and maps f from 0.2..0.8 onto 0..200. A step of 0.0048
        // gives f = 0.8 and 200; any result outside 0..200 gives -1.
        double f = Math.cbrt(gcd / (0.15D * 0.0625D));
        int percent = (int)Math.round((f - 0.2D) / 0.6D * 200.0D);
        return (percent >= 0 && percent <= 200) ? percent : -1;
    }

    public static boolean isValidSensitivityPercent(int percent) {
        return percent >= 0 && percent <= 200;
    }

    private static long gcd(long a, long b) {
while(true){
// Uses Euclid's algorithm, returning the absolute value of the final remainder.
if(b==0)return Math.abs(a);
long t=b;
b=a%b;
a=t;
}
    }
}
