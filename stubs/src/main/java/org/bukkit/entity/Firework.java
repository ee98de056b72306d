// Stand-in for the Bukkit API's org.bukkit.entity.Firework (in-memory test server).
package org.bukkit.entity;

public interface Firework extends Entity {
    org.bukkit.inventory.meta.FireworkMeta getFireworkMeta();
    void setFireworkMeta(org.bukkit.inventory.meta.FireworkMeta meta);
    LivingEntity getAttachedTo();
    void setAttachedTo(LivingEntity entity);
}
