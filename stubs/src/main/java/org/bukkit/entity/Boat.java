// Stand-in for the Bukkit API's org.bukkit.entity.Boat (in-memory test server).
package org.bukkit.entity;

public interface Boat extends Vehicle {
}
