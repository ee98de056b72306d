// Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager (in-memory test server).
package org.bukkit.plugin;

import java.io.File;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Bukkit's interface also covers permissions and loading every plugin in a directory; those
 * methods are not part of this stub.
 */
public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    boolean isPluginEnabled(Plugin plugin);
    Plugin loadPlugin(File file) throws InvalidPluginException;
    void disablePlugins();
    void clearPlugins();
    void callEvent(Event event) throws IllegalStateException;
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
}
