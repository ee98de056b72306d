// Stand-in for the Bukkit API's org.bukkit.entity.Vehicle (in-memory test server).
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
