// Stand-in for the Bukkit API's org.bukkit.entity.Item (in-memory test server).
package org.bukkit.entity;

public interface Item extends Entity {
}
