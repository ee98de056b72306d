// Stand-in for the Bukkit API's org.bukkit.entity.FallingBlock (in-memory test server).
package org.bukkit.entity;

public interface FallingBlock extends Entity {
}
