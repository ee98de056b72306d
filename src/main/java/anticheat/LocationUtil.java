/*
 * Reports whether two locations are non-null, both have worlds, and the worlds are equal.
 */
package anticheat;

import org.bukkit.Location;

public final class LocationUtil {
    private LocationUtil() {}

    public static boolean sameWorld(Location a, Location b) {
        return a != null && b != null && a.getWorld() != null && b.getWorld() != null && a.getWorld().equals(b.getWorld());
    }
}
