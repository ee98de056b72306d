// Stand-in for the Bukkit API's org.bukkit.entity.LivingEntity (in-memory test server).
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity {
    double getEyeHeight();
    double getEyeHeight(boolean ignorePose);
    Location getEyeLocation();
    Block getTargetBlockExact(int maxDistance);
    RayTraceResult rayTraceBlocks(double maxDistance);
    int getRemainingAir();
    int getMaximumAir();
    int getNoDamageTicks();
    void setNoDamageTicks(int ticks);
    int getMaximumNoDamageTicks();
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    void damage(double amount);
    void damage(double amount, Entity source);
    double getLastDamage();
    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    boolean hasLineOfSight(Entity other);
    boolean isGliding();
    void setGliding(boolean gliding);
    boolean isSwimming();
    void setSwimming(boolean swimming);
    boolean isRiptiding();
    boolean isSleeping();
    boolean isClimbing();
    boolean isCollidable();
    void setCollidable(boolean collidable);
    boolean getCanPickupItems();
    void setCanPickupItems(boolean pickup);
    EntityEquipment getEquipment();
    AttributeInstance getAttribute(Attribute attribute);
    boolean isInvisible();
}
