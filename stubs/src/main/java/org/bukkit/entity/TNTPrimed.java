// Stand-in for the Bukkit API's org.bukkit.entity.TNTPrimed (in-memory test server).
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
}
