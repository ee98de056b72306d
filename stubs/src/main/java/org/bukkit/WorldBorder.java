// Stand-in for the Bukkit API's org.bukkit.WorldBorder (in-memory test server).
package org.bukkit;

public interface WorldBorder {
    World getWorld();
    double getSize();
    void setSize(double size);
    Location getCenter();
    void setCenter(double x, double z);
    void setCenter(Location location);
    double getDamageBuffer();
    double getDamageAmount();
    int getWarningDistance();
    boolean isInside(Location location);
    void reset();
}
