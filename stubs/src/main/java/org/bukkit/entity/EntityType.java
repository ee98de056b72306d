// Stand-in for the Bukkit API's org.bukkit.entity.EntityType (in-memory test server).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARMOR_STAND, END_CRYSTAL, ITEM, FALLING_BLOCK, TNT, FIREWORK_ROCKET, BOAT, MINECART, ZOMBIE, SKELETON, CREEPER,
    COW, PIG, SHEEP, VILLAGER, ARROW, EXPERIENCE_ORB, HORSE, UNKNOWN;

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    /**
     * ARMOR_STAND gives false here; Bukkit gives true, since ArmorStand is a LivingEntity there.
     */
    public boolean isAlive() { return this != ARMOR_STAND && this != END_CRYSTAL && this != ITEM && this != FALLING_BLOCK && this != TNT
            && this != FIREWORK_ROCKET && this != BOAT && this != MINECART && this != ARROW && this != EXPERIENCE_ORB && this != UNKNOWN; }
}
