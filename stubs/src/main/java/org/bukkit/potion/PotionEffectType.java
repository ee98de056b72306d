// Stand-in for the Bukkit API's org.bukkit.potion.PotionEffectType (in-memory test server).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class PotionEffectType implements Keyed {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType(1, "SPEED");
    public static final PotionEffectType SLOWNESS = new PotionEffectType(2, "SLOWNESS");
    public static final PotionEffectType HASTE = new PotionEffectType(3, "HASTE");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType(4, "MINING_FATIGUE");
    public static final PotionEffectType STRENGTH = new PotionEffectType(5, "STRENGTH");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType(8, "JUMP_BOOST");
    public static final PotionEffectType NAUSEA = new PotionEffectType(9, "NAUSEA");
    public static final PotionEffectType REGENERATION = new PotionEffectType(10, "REGENERATION");
    public static final PotionEffectType RESISTANCE = new PotionEffectType(11, "RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType(12, "FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = new PotionEffectType(13, "WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType(14, "INVISIBILITY");
    public static final PotionEffectType BLINDNESS = new PotionEffectType(15, "BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType(16, "NIGHT_VISION");
    public static final PotionEffectType POISON = new PotionEffectType(19, "POISON");
    public static final PotionEffectType LEVITATION = new PotionEffectType(25, "LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType(28, "SLOW_FALLING");
    public static final PotionEffectType CONDUIT_POWER = new PotionEffectType(29, "CONDUIT_POWER");
    public static final PotionEffectType DOLPHINS_GRACE = new PotionEffectType(30, "DOLPHINS_GRACE");

    private final int id;
    private final String name;
    private final NamespacedKey key;

    protected PotionEffectType(int id, String name) {
        this.id = id; this.name = name; this.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        BY_NAME.put(name, this);
    }

    public PotionEffect createEffect(int duration, int amplifier) { return new PotionEffect(this, duration, amplifier); }
    public String getName() { return name; }
    @Override public NamespacedKey getKey() { return key; }
    @Deprecated public int getId() { return id; }
    public boolean isInstant() { return false; }
    /**
     * A null name gives null in this stub, unlike Bukkit, which rejects a null name with an
     * exception.
     */
    public static PotionEffectType getByName(String name) { return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT)); }
    /**
     * Only the key's path is looked up, so a key with any namespace, such as other:speed, finds
     * SPEED; Bukkit looks up the full namespaced key.
     */
    public static PotionEffectType getByKey(NamespacedKey key) { return key == null ? null : getByName(key.getKey()); }
    public static PotionEffectType[] values() { return BY_NAME.values().toArray(new PotionEffectType[0]); }
    @Override public String toString() { return "PotionEffectType[" + id + ", " + name + "]"; }
}
