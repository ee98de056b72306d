// Stand-in for the Bukkit API's org.bukkit.event.Listener (in-memory test server).
package org.bukkit.event;

public interface Listener {
}
