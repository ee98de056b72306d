package anticheat;

/**
 * One recorded motion sample: horizontal speed, vertical delta,
 * pitch and timestamp.
 */
public final class MotionSample {
    public final double hSpeed;
    public final double yDelta;
    public final float pitch;
    public final long timestamp;

    public MotionSample(double hSpeed, double yDelta, float pitch, long timestamp) {
        this.hSpeed = hSpeed;
        this.yDelta = yDelta;
        this.pitch = pitch;
        this.timestamp = timestamp;
    }
}
