/*
 * Keeps one entity's last known position, view angles and a millisecond timestamp so that several
 * threads can read and update them. Every field except the entity id is volatile, so single reads
 * and writes are seen across threads. The two update methods and copy share the object's lock,
 * which lets copy take a snapshot that never mixes coordinates from two update calls.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.World;

public class TrackedPosition {
    private final int entityId;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile float yaw;
    private volatile float pitch;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, set when the object is built and by
     * each update call.
     */
    private volatile long timestamp;

    public TrackedPosition(int entityId, double x, double y, double z, float yaw, float pitch) {
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = System.currentTimeMillis();
    }

    public int getEntityId() { return entityId; }
    public double getX() { return x; }
    public void setX(double x) { this.x = x; }
    public double getY() { return y; }
    public void setY(double y) { this.y = y; }
    public double getZ() { return z; }
    public void setZ(double z) { this.z = z; }
    public float getYaw() { return yaw; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public float getPitch() { return pitch; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public long getTimestamp() { return timestamp; }
    /**
     * These setters each write one field without taking the lock, and none of them refreshes the
     * timestamp.
     */
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public Location toLocation(World world) {
        return new Location(world, x, y, z, yaw, pitch);
    }

    public synchronized void updatePosition(double newX, double newY, double newZ) {
        this.x = newX;
        this.y = newY;
        this.z = newZ;
        this.timestamp = System.currentTimeMillis();
    }

    public synchronized void updatePositionAndRotation(double newX, double newY, double newZ, float newYaw, float newPitch) {
        this.x = newX;
        this.y = newY;
        this.z = newZ;
        this.yaw = newYaw;
        this.pitch = newPitch;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The constructor would stamp the current time, so the original timestamp is copied over
     * afterwards to keep the snapshot's age.
     */
    public synchronized TrackedPosition copy() {
        TrackedPosition copy = new TrackedPosition(entityId, x, y, z, yaw, pitch);
        copy.timestamp = this.timestamp;
        return copy;
    }
}
