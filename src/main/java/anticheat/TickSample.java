/*
 * Immutable snapshot of one entity's yaw, pitch and angle to target at a given timestamp, with
 * every field set once in the constructor.
 */
package anticheat;

public final class TickSample {
    public final int entityId;
    public final long timestamp;
    public final float yaw;
    public final float pitch;
    public final double angleToTarget;

    public TickSample(int entityId, long timestamp, float yaw, float pitch, double angleToTarget) {
        this.entityId = entityId;
        this.timestamp = timestamp;
        this.yaw = yaw;
        this.pitch = pitch;
        this.angleToTarget = angleToTarget;
    }
}
