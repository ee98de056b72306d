// Stand-in for the Bukkit API's org.bukkit.event.HandlerList (in-memory test server); the server's plugin manager keeps the registrations.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    public HandlerList() { }

    public void unregister(Listener listener) { standin.StandinPluginManager.current().unregister(listener); }
    public void unregister(Plugin plugin) { standin.StandinPluginManager.current().unregister(plugin); }
    public static void unregisterAll(Listener listener) { standin.StandinPluginManager.current().unregister(listener); }
    public static void unregisterAll(Plugin plugin) { standin.StandinPluginManager.current().unregister(plugin); }
    public static void unregisterAll() { standin.StandinPluginManager.current().unregisterAll(); }
}
