// Stand-in for the Bukkit API's org.bukkit.inventory.meta.FireworkMeta (in-memory test server).
package org.bukkit.inventory.meta;

public interface FireworkMeta extends ItemMeta {
    int getPower();
    void setPower(int power);
    int getEffectsSize();
    boolean hasEffects();
    @Override FireworkMeta clone();
}
