// Stand-in for the Bukkit API's org.bukkit.Keyed (in-memory test server).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
