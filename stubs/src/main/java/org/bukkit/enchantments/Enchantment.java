// Stand-in for the Bukkit API's org.bukkit.enchantments.Enchantment (in-memory test server).
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Only these nine enchantments are ever registered, so getByName, getByKey and values() know no
 * others, unlike Bukkit, which has every vanilla enchantment.
 */
public class Enchantment implements Keyed {
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = new Enchantment("PROTECTION", 4);
    public static final Enchantment FEATHER_FALLING = new Enchantment("FEATHER_FALLING", 4);
    public static final Enchantment DEPTH_STRIDER = new Enchantment("DEPTH_STRIDER", 3);
    public static final Enchantment SOUL_SPEED = new Enchantment("SOUL_SPEED", 3);
    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY", 5);
    public static final Enchantment SHARPNESS = new Enchantment("SHARPNESS", 5);
    public static final Enchantment KNOCKBACK = new Enchantment("KNOCKBACK", 2);
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING", 3);
    public static final Enchantment RIPTIDE = new Enchantment("RIPTIDE", 3);

    private final String name;
    private final int maxLevel;
    private final NamespacedKey key;

    protected Enchantment(String name, int maxLevel) {
        this.name = name; this.maxLevel = maxLevel; this.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        BY_NAME.put(name, this);
    }
    @Override public NamespacedKey getKey() { return key; }
    public String getName() { return name; }
    public int getMaxLevel() { return maxLevel; }
    public int getStartLevel() { return 1; }
    public static Enchantment getByName(String name) { return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT)); }
    /**
     * The key's namespace is ignored, so any namespace with the path "sharpness" finds SHARPNESS;
     * Bukkit matches the full namespaced key.
     */
    public static Enchantment getByKey(NamespacedKey key) { return key == null ? null : getByName(key.getKey()); }
    public static Enchantment[] values() { return BY_NAME.values().toArray(new Enchantment[0]); }
    @Override public String toString() { return "Enchantment[" + key + ", " + name + "]"; }
}
