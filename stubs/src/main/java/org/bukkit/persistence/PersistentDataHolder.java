// Stand-in for the Bukkit API's org.bukkit.persistence.PersistentDataHolder (in-memory test server).
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
