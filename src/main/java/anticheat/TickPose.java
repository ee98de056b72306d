/*
 * Pairs a location with its tick number, sneak state and ping, and linearly interpolates positions
 * between two such poses. getInterpolated blends only x, y and z. It keeps the first pose's world,
 * and the Location constructor it uses leaves yaw and pitch at zero.
 */
package anticheat;

import org.bukkit.Location;

public final class TickPose {
    public final int tick;
    public final Location location;
    public final boolean sneaking;
    public final int ping;

    public TickPose(int tick, Location location, boolean sneaking, int ping) {
        this.tick = tick;
        this.location = location;
        this.sneaking = sneaking;
        this.ping = ping;
    }

    /**
     * Interpolates between two tick poses at a fractional factor.
     */
    public static Location getInterpolated(TickPose a, TickPose b, double factor) {
        // Factor 0 gives a's position and 1 gives b's, and values outside 0..1 extrapolate; e.g.
        // 0.25 from x 0 to x 4 gives 1.
        double x = a.location.getX() + (b.location.getX() - a.location.getX()) * factor;
        double y = a.location.getY() + (b.location.getY() - a.location.getY()) * factor;
        double z = a.location.getZ() + (b.location.getZ() - a.location.getZ()) * factor;
        return new Location(a.location.getWorld(), x, y, z);
    }
}
