// Stand-in host: the world border of an in-memory world.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

final class StandinWorldBorder implements WorldBorder {
    private final World world;
    private double size = 59999968;
    private double centerX, centerZ;

    StandinWorldBorder(World world) { this.world = world; }
    @Override public World getWorld() { return world; }
    @Override public double getSize() { return size; }
    @Override public void setSize(double size) { this.size = size; }
    @Override public Location getCenter() { return new Location(world, centerX, 0, centerZ); }
    @Override public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    @Override public void setCenter(Location l) { setCenter(l.getX(), l.getZ()); }
    /**
     * Fixed at the usual defaults here (buffer 5, damage 0.2, warning distance 5); a server's
     * border lets these be changed.
     */
    @Override public double getDamageBuffer() { return 5; }
    @Override public double getDamageAmount() { return 0.2; }
    @Override public int getWarningDistance() { return 5; }
    @Override public boolean isInside(Location l) {
        double r = size / 2;
        return l.getWorld() == world && l.getX() >= centerX - r && l.getX() <= centerX + r && l.getZ() >= centerZ - r && l.getZ() <= centerZ + r;
    }
    @Override public void reset() { size = 59999968; centerX = 0; centerZ = 0; }
}
