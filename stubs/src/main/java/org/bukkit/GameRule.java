// Stand-in for the Bukkit API's org.bukkit.GameRule (in-memory test server).
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GameRule<T> {
    private static final Map<String, GameRule<?>> BY_NAME = new LinkedHashMap<>();
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fallDamage", Boolean.class, true);
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class, false);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("randomTickSpeed", Integer.class, 3);

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    private GameRule(String name, Class<T> type, T defaultValue) { this.name = name; this.type = type; this.defaultValue = defaultValue; BY_NAME.put(name, this); }
    public String getName() { return name; }
    public Class<T> getType() { return type; }
    /** Stand-in only: the vanilla default of this rule. */
    public T getDefault() { return defaultValue; }
    /**
     * Only the four rules declared in this class are known, so any other rule name gives null
     * here.
     */
    public static GameRule<?> getByName(String name) { return BY_NAME.get(name); }
    public static GameRule<?>[] values() { return BY_NAME.values().toArray(new GameRule<?>[0]); }
    @Override public String toString() { return "GameRule{key=" + name + "}"; }
}
