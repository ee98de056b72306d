package anticheat;

/**
 * One look direction of a player and when it was received; kept in PlayerData's rotation history.
 */
public final class RotationSample {
    public final float yaw;
    public final float pitch;
    public final long timestamp;

    public RotationSample(float yaw, float pitch, long timestamp) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = timestamp;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
