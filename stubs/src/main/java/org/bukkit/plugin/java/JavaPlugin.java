// Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin (in-memory test server).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.PluginClassLoader;

/**
 * Unlike Bukkit's JavaPlugin, this stub has no getPluginLoader, getTextResource or
 * getDefaultWorldGenerator.
 */
public abstract class JavaPlugin implements Plugin {
    private boolean enabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private FileConfiguration newConfig;
    private File configFile;
    private Logger logger;

    public JavaPlugin() {
        PluginClassLoader cl = PluginClassLoader.of(getClass());
        if (cl == null) throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        cl.initialize(this);
    }

    /** Called once by the stand-in plugin class loader. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
        // Takes no PluginLoader and is public, whereas Bukkit's init is package-private and also
        // receives the loader.
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file; this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = standin.StandinLog.logger(description.getName());
    }

    @Override public final File getDataFolder() { return dataFolder; }
    protected final File getFile() { return file; }
    protected final ClassLoader getClassLoader() { return classLoader; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }

    @Override public FileConfiguration getConfig() { if (newConfig == null) reloadConfig(); return newConfig; }

    @Override public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }

    @Override public void saveConfig() {
        try { getConfig().save(configFile); } catch (IOException e) { logger.log(Level.SEVERE, "Could not save config to " + configFile, e); }
    }

    @Override public void saveDefaultConfig() { if (!configFile.exists()) saveResource("config.yml", false); }

    @Override public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream is = in) {
            outFile.getParentFile().mkdirs();
            if (!outFile.exists() || replace) Files.copy(is, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    @Override public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public PluginCommand getCommand(String name) { return standin.StandinServer.get().getPluginCommand(this, name); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }
    @Override public void onLoad() { }
    @Override public void onDisable() { }
    @Override public void onEnable() { }

    /** Called by the stand-in plugin manager. */
    public final void setEnabled(boolean enabled) {
        // Public in this stub; Bukkit declares setEnabled protected.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) onEnable(); else onDisable();
        }
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        PluginClassLoader cl = PluginClassLoader.of(clazz);
        if (cl == null) throw new IllegalArgumentException(clazz + " is not provided by " + PluginClassLoader.class);
        JavaPlugin plugin = cl.getPlugin();
        if (plugin == null) throw new IllegalStateException("Cannot get plugin for " + clazz + " from a static initializer");
        return clazz.cast(plugin);
    }

    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        PluginClassLoader cl = PluginClassLoader.of(clazz);
        if (cl == null) throw new IllegalArgumentException(clazz + " is not provided by " + PluginClassLoader.class);
        return cl.getPlugin();
    }

    @Override public String toString() { return description.getFullName(); }
}
