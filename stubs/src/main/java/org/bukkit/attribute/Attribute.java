// Stand-in for the Bukkit API's org.bukkit.attribute.Attribute (in-memory test server).
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH(20), FOLLOW_RANGE(32), KNOCKBACK_RESISTANCE(0), MOVEMENT_SPEED(0.1), FLYING_SPEED(0.4), ATTACK_DAMAGE(1),
    ATTACK_KNOCKBACK(0), ATTACK_SPEED(4), ARMOR(0), ARMOR_TOUGHNESS(0), LUCK(0), JUMP_STRENGTH(0.42), GRAVITY(0.08),
    SAFE_FALL_DISTANCE(3), FALL_DAMAGE_MULTIPLIER(1), SCALE(1), STEP_HEIGHT(0.6), BLOCK_INTERACTION_RANGE(4.5),
    ENTITY_INTERACTION_RANGE(3), BLOCK_BREAK_SPEED(1), MOVEMENT_EFFICIENCY(0), WATER_MOVEMENT_EFFICIENCY(0),
    SNEAKING_SPEED(0.3), MINING_EFFICIENCY(0), SUBMERGED_MINING_SPEED(0.2), SWEEPING_DAMAGE_RATIO(0), OXYGEN_BONUS(0),
    BURNING_TIME(1), EXPLOSION_KNOCKBACK_RESISTANCE(0);

    /**
     * Bukkit's Attribute has no such field; there a default is read from
     * AttributeInstance.getDefaultValue instead.
     */
    private final double playerDefault;
    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    Attribute(double playerDefault) { this.playerDefault = playerDefault; }
    @Override public NamespacedKey getKey() { return key; }
    /** Stand-in helper: a player's base value for this attribute. */
    public double playerDefault() { return playerDefault; }
}
