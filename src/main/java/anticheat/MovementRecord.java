/*
 * Immutable snapshot of one movement tick: the client-reported position, the predicted position,
 * their offset, uncertainty bounds, deviation and alert strings. The static factory fills it from
 * a TrafficContext and substitutes zeros where the context or its input is missing.
 */
package anticheat;

public final class MovementRecord {
    public final int tickIndex;
    public final long timestampPacket;
    public final double clientX;
    public final double clientY;
    public final double clientZ;
    public final double predictedX;
    public final double predictedY;
    public final double predictedZ;
    public final double offsetX;
    public final double offsetY;
    public final double offsetZ;
    public final double uncertaintyHorizontal;
    public final double uncertaintyVertical;
    public final ProtectionDomain unprotectedDomain;
    public final double deviation;
    public final String[] alerts;

    public MovementRecord(int tickIndex, long timestampPacket, double clientX, double clientY, double clientZ, double predictedX, double predictedY, double predictedZ, double offsetX, double offsetY, double offsetZ, double uncertaintyHorizontal, double uncertaintyVertical, ProtectionDomain unprotectedDomain, double deviation, String[] alerts) {
        this.tickIndex = tickIndex;
        this.timestampPacket = timestampPacket;
        this.clientX = clientX;
        this.clientY = clientY;
        this.clientZ = clientZ;
        this.predictedX = predictedX;
        this.predictedY = predictedY;
        this.predictedZ = predictedZ;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.uncertaintyHorizontal = uncertaintyHorizontal;
        this.uncertaintyVertical = uncertaintyVertical;
        // Null is normalised to NONE so readers never see a null domain.
        this.unprotectedDomain = unprotectedDomain == null ? ProtectionDomain.NONE : unprotectedDomain;
        this.deviation = deviation;
        // The array is cloned, so later changes to the caller's array don't reach the record; null
        // becomes an empty array.
        this.alerts = alerts == null ? new String[0] : alerts.clone();
    }

    /**
     * A null context yields an all-zero record with domain NONE. On this path the alerts array is
     * always empty.
     */
    public static MovementRecord from(TrafficContext ctx) {
        if (ctx == null) {
            return new MovementRecord(0, 0L, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, ProtectionDomain.NONE, 0.0, new String[0]);
        }
        // Each client coordinate and the stamp fall back to zero on their own when the context
        // carries no PlayerInput.
        long stamp = ctx.input() == null ? 0L : ctx.input().timestampPacket();
        double cx = ctx.input() == null ? 0.0 : ctx.input().x();
        double cy = ctx.input() == null ? 0.0 : ctx.input().y();
        double cz = ctx.input() == null ? 0.0 : ctx.input().z();
        return new MovementRecord(ctx.tickIndex(), stamp, cx, cy, cz, ctx.after().x, ctx.after().y, ctx.after().z, ctx.offsetX(), ctx.offsetY(), ctx.offsetZ(), ctx.uncertainty().horizontal(), ctx.uncertainty().vertical(), ctx.unprotectedDomain(), ctx.deviation(), new String[0]);
    }
}
