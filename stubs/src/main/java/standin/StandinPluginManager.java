// Stand-in host: the in-memory server's plugin manager (loading by plugin.yml, event registration and dispatch).
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plugin jars by their plugin.yml into one class loader each, keeps them by name in load
 * order, and dispatches events to registrations sorted by priority and then registration order,
 * skipping disabled plugins; disabling also cancels a plugin's tasks and drops its handlers.
 */
public final class StandinPluginManager implements PluginManager {
    private static volatile StandinPluginManager current;

    /** One registered handler. */
    static final class Registration {
        final Class<? extends Event> type;
        final Listener listener;
        final EventPriority priority;
        final EventExecutor executor;
        final Plugin plugin;
        final boolean ignoreCancelled;
        final long order;
        final HandlerList handlers;

        Registration(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled, long order) {
            this.type = type; this.listener = listener; this.priority = priority; this.executor = executor; this.plugin = plugin;
            this.ignoreCancelled = ignoreCancelled; this.order = order;
            this.handlers = handlerListOf(type);
        }
    }

    /** The handler list an event class registers into: that of the nearest class declaring getHandlerList(). */
    static HandlerList handlerListOf(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read the handler list of " + type.getName(), e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /**
     * Registrations made through this manager are kept here rather than added to the events'
     * HandlerList objects as a server does.
     */
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private long order;

    StandinPluginManager(StandinServer server) { this.server = server; current = this; }

    public static StandinPluginManager current() { return current; }

    @Override public Plugin getPlugin(String name) {
        if (name == null) return null;
        return plugins.get(name.replace(' ', '_'));
    }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    @Override public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    @Override public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled(); }

    /**
     * Checks no declared dependencies, unlike a server, which checks them before loading; a second
     * plugin of the same name is refused.
     */
    @Override public Plugin loadPlugin(File file) throws InvalidPluginException {
        try {
            URL url = file.toURI().toURL();
            PluginDescriptionFile description;
            try (URLClassLoader probe = new URLClassLoader(new URL[] {url}, null)) {
                URL yml = probe.findResource("plugin.yml");
                if (yml == null) throw new InvalidPluginException("plugin.yml not found in " + file);
                try (InputStream in = yml.openStream()) { description = new PluginDescriptionFile(in); }
            }
            if (plugins.containsKey(description.getName())) throw new InvalidPluginException("Duplicate plugin " + description.getName());
            File dataFolder = new File(new File(server.getServerDir(), "plugins"), description.getName());
            PluginClassLoader loader = new PluginClassLoader(server, StandinPluginManager.class.getClassLoader(), description, dataFolder, file, new URL[] {url});
            JavaPlugin plugin = loader.create();
            plugins.put(description.getName(), plugin);
            server.registerCommands(plugin);
            server.getLogger().info("Loading " + description.getFullName());
            plugin.onLoad();
            return plugin;
        } catch (InvalidPluginException e) {
            throw e;
        } catch (Throwable t) {
            throw new InvalidPluginException(t);
        }
    }

    /**
     * Fires no PluginEnableEvent, unlike a server; a plugin whose enabling throws is logged and
     * then passed to disablePlugin.
     */
    @Override public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    /**
     * Fires no PluginDisableEvent, unlike a server.
     */
    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
        }
        server.getScheduler().cancelTasks(plugin);
        unregister(plugin);
    }

    @Override public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    /**
     * Clears only plugins and event registrations; a server also clears its registered permissions
     * here.
     */
    @Override public void clearPlugins() {
        disablePlugins();
        for (Plugin p : plugins.values()) {
            PluginClassLoader cl = PluginClassLoader.of(p.getClass());
            if (cl != null) try { cl.close(); } catch (java.io.IOException ignored) { }
        }
        plugins.clear();
        registrations.clear();
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>();
        try {
            for (Method m : listener.getClass().getMethods()) methods.add(m);
            for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        } catch (NoClassDefFoundError e) {
            plugin.getLogger().severe("Plugin " + plugin.getDescription().getFullName() + " has failed to register events for " + listener.getClass() + " because " + e.getMessage() + " does not exist.");
            return;
        }
        List<Method> sorted = new ArrayList<>(methods);
        // Sorts handler methods by name and then first parameter type, so registration order, and
        // with it the order of equal-priority handlers, does not vary between runs; a server takes
        // them in hash-set order.
        sorted.sort(Comparator.comparing(Method::getName).thenComparing(m -> m.getParameterTypes().length > 0 ? m.getParameterTypes()[0].getName() : ""));
        for (Method method : sorted) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            try {
                add(new Registration(eventClass, listener, eh.priority(), executor, plugin, eh.ignoreCancelled(), order++));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass() + ": " + e.getMessage());
            }
        }
    }

    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled, order++));
    }

    private synchronized void add(Registration r) { registrations.add(r); }

    public synchronized void unregister(Listener listener) { registrations.removeIf(r -> r.listener == listener); }
    public synchronized void unregister(Plugin plugin) { registrations.removeIf(r -> r.plugin == plugin); }
    public synchronized void unregisterAll() { registrations.clear(); }

    @Override public void callEvent(Event event) {
        if (event.isAsynchronous()) {
            if (server.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        } else if (!server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Registration> matching = new ArrayList<>();
        HandlerList list = event.getHandlers();
        for (Registration r : registrations) if (r.handlers == list && r.type.isInstance(event)) matching.add(r);
        matching.sort(Comparator.comparingInt((Registration r) -> r.priority.getSlot()).thenComparingLong(r -> r.order));
        for (Registration r : matching) {
            if (!r.plugin.isEnabled()) continue;
            if (r.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                r.executor.execute(r.listener, event);
            } catch (EventException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin.getDescription().getFullName(), cause);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin.getDescription().getFullName(), t);
            }
        }
    }
}
