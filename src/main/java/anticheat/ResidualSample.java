/*
 * Bundles one movement sample into an immutable object: every field is public and final, and the
 * single constructor sets each exactly once, with no derived values or behaviour.
 */
package anticheat;

/**
 * One movement sample (observed or simulated) compared by {@link DeviationEvaluator}: position delta,
 * look, velocity, input flags and the network state it was taken under.
 */
public final class ResidualSample {
    public final int tickSeq;
    public final long transactionId;
    public final long nanoTime;
    public final int teleportId;
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float pitch;
    public final double velX;
    public final double velY;
    public final double velZ;
    /**
     * The four state flags come next to each other and are passed by position, so swapping two of
     * them still compiles.
     */
    public final boolean onGround;
    public final boolean sprinting;
    public final boolean sneaking;
    public final boolean swimming;
    public final int pingEstimate;
    public final double jitterEstimate;
    public final long lastTransactionNanos;
    public final boolean desynced;
    public final boolean bedrock;

    /**
     * Every argument is stored unchanged, with no checks, so NaN or infinite doubles are kept as
     * they are. Neighbouring parameters often share a type (three position doubles, two floats,
     * three velocity doubles, then four booleans), so each call must follow this order exactly.
     */
    public ResidualSample(int tickSeq, long transactionId, long nanoTime, int teleportId,
                          double x, double y, double z, float yaw, float pitch,
                          double velX, double velY, double velZ,
                          boolean onGround, boolean sprinting, boolean sneaking, boolean swimming,
                          int pingEstimate, double jitterEstimate, long lastTransactionNanos,
                          boolean desynced, boolean bedrock) {
        this.tickSeq = tickSeq;
        this.transactionId = transactionId;
        this.nanoTime = nanoTime;
        this.teleportId = teleportId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.velX = velX;
        this.velY = velY;
        this.velZ = velZ;
        this.onGround = onGround;
        this.sprinting = sprinting;
        this.sneaking = sneaking;
        this.swimming = swimming;
        this.pingEstimate = pingEstimate;
        this.jitterEstimate = jitterEstimate;
        this.lastTransactionNanos = lastTransactionNanos;
        this.desynced = desynced;
        this.bedrock = bedrock;
    }
}
