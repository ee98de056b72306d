/*
 * Immutable bundle for one evaluated movement: the input packet, the states before and after, the
 * client and predicted deltas, their offset, uncertainty, world and domain flags, transaction and
 * tick counters, and the deviation with the tolerance applied. Instances come only from Builder,
 * and the constructor copies the states and the uncertainty, so later changes to builder arguments
 * don't leak in. before(), after() and uncertainty() return fresh copies, while beforeRef() and
 * afterRef() expose the internal objects to callers that must then not mutate them. The input is
 * kept by reference, which is harmless because every component of the record is primitive.
 */
package anticheat;

public final class TrafficContext {
    private final PlayerInput input;
    private final PlayerState before;
    private final PlayerState after;
    private final double clientDeltaX;
    private final double clientDeltaY;
    private final double clientDeltaZ;
    private final double predictedDeltaX;
    private final double predictedDeltaY;
    private final double predictedDeltaZ;
    private final double offsetX;
    private final double offsetY;
    private final double offsetZ;
    private final MovementDelta uncertainty;
    private final boolean worldKnown;
    private final ProtectionDomain unprotectedDomain;
    private final int transactionConfirmed;
    private final int tickIndex;
    private final double deviation;
    private final double toleranceUsed;

    private TrafficContext(Builder builder) {
        this.input = builder.input;
        // Missing states become blank instances so the accessors never return null; a blank state
        // is not initialized, so StateHistory.push would skip it.
        this.before = builder.before == null ? new PlayerState() : builder.before.copy();
        this.after = builder.after == null ? new PlayerState() : builder.after.copy();
        this.clientDeltaX = builder.clientDeltaX;
        this.clientDeltaY = builder.clientDeltaY;
        this.clientDeltaZ = builder.clientDeltaZ;
        this.predictedDeltaX = builder.predictedDeltaX;
        this.predictedDeltaY = builder.predictedDeltaY;
        this.predictedDeltaZ = builder.predictedDeltaZ;
        this.offsetX = builder.offsetX;
        this.offsetY = builder.offsetY;
        this.offsetZ = builder.offsetZ;
        // A null uncertainty becomes a default MovementDelta for the same reason.
        this.uncertainty = builder.uncertainty == null ? new MovementDelta() : builder.uncertainty.copy();
        this.worldKnown = builder.worldKnown;
        // The builder defaults to NONE, but unprotectedDomain(null) or fromResult can still pass
        // null, so it is normalised here.
        this.unprotectedDomain = builder.unprotectedDomain == null ? ProtectionDomain.NONE : builder.unprotectedDomain;
        this.transactionConfirmed = builder.transactionConfirmed;
        this.tickIndex = builder.tickIndex;
        this.deviation = builder.deviation;
        this.toleranceUsed = builder.toleranceUsed;
    }

    public PlayerInput input() {
        return this.input;
    }

    public PlayerState before() {
        return this.before.copy();
    }

    /**
     * Returns the live internal state; a change made through it alters what before() copies from
     * then on.
     */
    public PlayerState beforeRef() {
        return this.before;
    }

    public PlayerState after() {
        return this.after.copy();
    }

    public PlayerState afterRef() {
        return this.after;
    }

    public double clientDx() {
        return this.clientDeltaX;
    }

    public double clientDy() {
        return this.clientDeltaY;
    }

    public double clientDz() {
        return this.clientDeltaZ;
    }

    public double predictedDx() {
        return this.predictedDeltaX;
    }

    public double predictedDy() {
        return this.predictedDeltaY;
    }

    public double predictedDz() {
        return this.predictedDeltaZ;
    }

    public double offsetX() {
        return this.offsetX;
    }

    public double offsetY() {
        return this.offsetY;
    }

    public double offsetZ() {
        return this.offsetZ;
    }

    /**
     * Each call copies, so a caller may adjust the result without affecting this context.
     */
    public MovementDelta uncertainty() {
        return this.uncertainty.copy();
    }

    public boolean worldKnown() {
        return this.worldKnown;
    }

    public ProtectionDomain unprotectedDomain() {
        return this.unprotectedDomain;
    }

    public int transactionConfirmed() {
        return this.transactionConfirmed;
    }

    public int tickIndex() {
        return this.tickIndex;
    }

    public double deviation() {
        return this.deviation;
    }

    public double toleranceUsed() {
        return this.toleranceUsed;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder: every setter returns this so calls chain, and a later call overwrites an
     * earlier one. Unset numeric fields stay 0.
     */
    public static final class Builder {
        private PlayerInput input;
        private PlayerState before;
        private PlayerState after;
        private double clientDeltaX;
        private double clientDeltaY;
        private double clientDeltaZ;
        private double predictedDeltaX;
        private double predictedDeltaY;
        private double predictedDeltaZ;
        private double offsetX;
        private double offsetY;
        private double offsetZ;
        private MovementDelta uncertainty;
        /**
         * Defaults to true unless a setter or fromResult says otherwise.
         */
        private boolean worldKnown = true;
        private ProtectionDomain unprotectedDomain = ProtectionDomain.NONE;
        private int transactionConfirmed;
        private int tickIndex;
        private double deviation;
        private double toleranceUsed;

        public Builder input(PlayerInput input) {
            this.input = input;
            return this;
        }

        /**
         * Held by reference and copied only in build(), so changes to the state between this call
         * and build() are captured.
         */
        public Builder before(PlayerState before) {
            this.before = before;
            return this;
        }

        public Builder after(PlayerState after) {
            this.after = after;
            return this;
        }

        public Builder clientDelta(double dx, double dy, double dz) {
            this.clientDeltaX = dx;
            this.clientDeltaY = dy;
            this.clientDeltaZ = dz;
            return this;
        }

        public Builder predictedDelta(double dx, double dy, double dz) {
            this.predictedDeltaX = dx;
            this.predictedDeltaY = dy;
            this.predictedDeltaZ = dz;
            return this;
        }

        public Builder offset(double x, double y, double z) {
            this.offsetX = x;
            this.offsetY = y;
            this.offsetZ = z;
            return this;
        }

        public Builder uncertainty(MovementDelta delta) {
            this.uncertainty = delta;
            return this;
        }

        public Builder worldKnown(boolean worldKnown) {
            this.worldKnown = worldKnown;
            return this;
        }

        public Builder unprotectedDomain(ProtectionDomain domain) {
            this.unprotectedDomain = domain;
            return this;
        }

        public Builder transactionConfirmed(int confirmed) {
            this.transactionConfirmed = confirmed;
            return this;
        }

        public Builder tickIndex(int tickIndex) {
            this.tickIndex = tickIndex;
            return this;
        }

        public Builder deviation(double deviation) {
            this.deviation = deviation;
            return this;
        }

        public Builder toleranceUsed(double tolerance) {
            this.toleranceUsed = tolerance;
            return this;
        }

        /**
         * Overlays deviation, tolerance, world flag, domain and predicted delta from a verdict,
         * leaving the client delta, offset and uncertainty untouched. Whichever call runs last
         * wins: predictedDelta called after fromResult replaces the verdict's values. A null
         * result leaves the builder unchanged.
         */
        public Builder fromResult(DeviationVerdict result) {
            if (result == null) return this;
            this.deviation = result.deviation();
            this.toleranceUsed = result.toleranceUsed();
            this.worldKnown = result.worldKnown();
            this.unprotectedDomain = result.unprotectedDomain();
            this.predictedDeltaX = result.predictedDx();
            this.predictedDeltaY = result.predictedDy();
            this.predictedDeltaZ = result.predictedDz();
            return this;
        }

        /**
         * Each call builds an independent snapshot, so the builder can be edited and reused
         * without affecting contexts already built.
         */
        public TrafficContext build() {
            return new TrafficContext(this);
        }
    }
}
