/*
 * Keeps two exponential moving averages of one value stream, a fast one and a slow one, and
 * reports how far apart they are as a ratio of the fast one. The first update seeds both averages
 * with that value, and later updates blend each value in by its own weight. Every method locks the
 * instance, so a reader never sees a half-applied update.
 */
package anticheat;

public final class EmaStabilityTracker {

    private final double shortTermAlpha;
    private final double longTermAlpha;
    private double shortTerm;
    private double longTerm;
    private boolean initialized = false;

    public EmaStabilityTracker() {
        this(0.14, 0.006);
    }

    public EmaStabilityTracker(final double shortTermAlpha, final double longTermAlpha) {
        this.shortTermAlpha = shortTermAlpha;
        this.longTermAlpha = longTermAlpha;
    }

    public synchronized void update(final double value) {
        if (!initialized) {
            shortTerm = value;
            longTerm = value;
            initialized = true;
            return;
        }
        shortTerm = shortTermAlpha * value + (1.0 - shortTermAlpha) * shortTerm;
        longTerm = longTermAlpha * value + (1.0 - longTermAlpha) * longTerm;
    }

    public synchronized double getShortTerm() { 
        return shortTerm;
    }

    public synchronized double getLongTerm() {
        return longTerm;
    }

    public synchronized double getStability() {
        if (!initialized) {
            return 0.0;
        }
        final double absShort = Math.abs(shortTerm);
        // A short term near zero gives infinity, so isStable is false. Before the first update the
        // ratio is 0.0, so isStable is true.
        if (absShort < 1e-9) {
            return Double.POSITIVE_INFINITY;
        }
        // For example, short 1.0 and long 0.95 give 0.05, which is under the 0.10 stability
        // threshold.
        return Math.abs(shortTerm - longTerm) / absShort;
    }

    public synchronized boolean isStable() {
        return getStability() < 0.10;
    }

    public synchronized void reset() {
        shortTerm = 0.0;
        longTerm = 0.0;
        initialized = false;
    }
}
