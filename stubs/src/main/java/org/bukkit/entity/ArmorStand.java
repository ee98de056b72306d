// Stand-in for the Bukkit API's org.bukkit.entity.ArmorStand (in-memory test server).
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    boolean isVisible();
    void setVisible(boolean visible);
    boolean hasBasePlate();
    void setBasePlate(boolean basePlate);
    boolean hasArms();
    void setArms(boolean arms);
}
