// Stand-in for the Bukkit API's org.bukkit.persistence.PersistentDataAdapterContext (in-memory test server).
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
