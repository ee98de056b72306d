// Stand-in host: the class loader of one plugin (jar or classes directory); its parent is the loader of the stubs.
package standin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginClassLoader extends URLClassLoader {
    static { ClassLoader.registerAsParallelCapable(); }
    /** Loaders alive, and the one building its plugin on this thread: a plugin whose classes are already on the host's
     *  class path (a test run) is defined by the parent loader, so its classes are matched by where they come from. */
    private static final List<PluginClassLoader> LOADERS = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<PluginClassLoader> LOADING = new ThreadLocal<>();

    private final StandinServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private JavaPlugin plugin;
    private JavaPlugin pluginInit;

    PluginClassLoader(StandinServer server, ClassLoader parent, PluginDescriptionFile description, File dataFolder, File file, URL[] urls) {
        super(urls, parent);
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file;
        LOADERS.add(this);
    }

    /** The loader that provides {@code clazz}'s plugin, or null. */
    public static PluginClassLoader of(Class<?> clazz) {
        if (clazz.getClassLoader() instanceof PluginClassLoader) return (PluginClassLoader) clazz.getClassLoader();
        if (LOADING.get() != null) return LOADING.get();
        for (PluginClassLoader loader : LOADERS) {
            JavaPlugin p = loader.getPlugin();
            if (p != null && Objects.equals(location(p.getClass()), location(clazz))) return loader;
        }
        return null;
    }

    private static URL location(Class<?> c) {
        return c.getProtectionDomain().getCodeSource() == null ? null : c.getProtectionDomain().getCodeSource().getLocation();
    }

    @Override
    public void close() throws java.io.IOException {
        LOADERS.remove(this);
        super.close();
    }

    JavaPlugin create() throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, this);
        Class<? extends JavaPlugin> pluginClass = main.asSubclass(JavaPlugin.class);
        LOADING.set(this);
        try {
            plugin = pluginClass.getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
        return plugin;
    }

    public JavaPlugin getPlugin() { return plugin != null ? plugin : pluginInit; }

    public synchronized void initialize(JavaPlugin javaPlugin) {
        if (plugin != null || pluginInit != null) throw new IllegalArgumentException("Plugin already initialized!");
        pluginInit = javaPlugin;
        javaPlugin.init(server, description, dataFolder, file, this);
    }
}
