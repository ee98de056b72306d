// Stand-in for the Bukkit API's org.bukkit.configuration.MemoryConfiguration (in-memory test server).
package org.bukkit.configuration;

import java.util.Map;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() { }
    public MemoryConfiguration(Configuration defaults) { this.defaults = defaults; }

    @Override public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }
    @Override public void addDefaults(Map<String, Object> defaults) { for (Map.Entry<String, Object> e : defaults.entrySet()) addDefault(e.getKey(), e.getValue()); }
    /**
     * Null is stored here and drops all defaults; Bukkit rejects null with
     * IllegalArgumentException.
     */
    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    @Override public Configuration getDefaults() { return defaults; }
    @Override public ConfigurationSection getParent() { return null; }
    @Override public ConfigurationOptions options() { if (options == null) options = new ConfigurationOptions(this); return options; }
}
