/*
 * Holds one check's outcome, all fixed at construction. It records the observed and simulated
 * samples that were compared, the measured error against the tolerance used, confidence and
 * severity, lag and teleport flags, and a data-quality score.
 */
package anticheat;

public final class CheckResult {
    public final String checkId;
    public final ResidualSample observed;
    public final ResidualSample simulated;
    public final double measuredError;
    public final double toleranceApplied;
    public final double confidence;
    public final double severity;
    public final boolean lagPresent;
    public final boolean teleportNearby;
    public final int dataQuality;
    public final String explanation;
    public final long createdNanos;

    public CheckResult(
            String checkId,
            ResidualSample observed,
            ResidualSample simulated,
            double measuredError,
            double toleranceApplied,
            double confidence,
            double severity,
            boolean lagPresent,
            boolean teleportNearby,
            int dataQuality,
            String explanation
    ) {
        this.checkId = checkId;
        this.observed = observed;
        this.simulated = simulated;
        this.measuredError = measuredError;
        this.toleranceApplied = toleranceApplied;
        this.confidence = confidence;
        this.severity = severity;
        this.lagPresent = lagPresent;
        this.teleportNearby = teleportNearby;
        this.dataQuality = dataQuality;
        this.explanation = explanation;
        // Taken from System.nanoTime, so it is only meaningful as a difference from another
        // nanoTime reading in the same JVM.
        this.createdNanos = System.nanoTime();
    }

    /**
     * Requires confidence of at least 0.75, error strictly above tolerance, data quality of 60 or
     * more, and both samples present with equal tickSeq. Severity and the lag and teleport flags
     * play no part.
     */
    public boolean isActionable() {
        return confidence >= 0.75
                && measuredError > toleranceApplied
                && dataQuality >= 60
                && observed != null
                && simulated != null
                && observed.tickSeq == simulated.tickSeq;
    }
}
