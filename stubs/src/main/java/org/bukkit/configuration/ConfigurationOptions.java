// Stand-in for the Bukkit API's org.bukkit.configuration.ConfigurationOptions (in-memory test server).
package org.bukkit.configuration;

/**
 * Lacks Bukkit's pathSeparator option; MemorySection always splits paths on a dot.
 */
public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) { this.configuration = configuration; }
    public Configuration configuration() { return configuration; }
    public boolean copyDefaults() { return copyDefaults; }
    public ConfigurationOptions copyDefaults(boolean value) { this.copyDefaults = value; return this; }
}
