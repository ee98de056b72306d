// Stand-in for the Bukkit API's org.bukkit.GameMode (in-memory test server).
package org.bukkit;

public enum GameMode {
    CREATIVE(1), SURVIVAL(0), ADVENTURE(2), SPECTATOR(3);
    private final int value;
    GameMode(int value) { this.value = value; }
    @Deprecated public int getValue() { return value; }
    @Deprecated public static GameMode getByValue(int v) { for (GameMode m : values()) if (m.value == v) return m; return null; }
}
