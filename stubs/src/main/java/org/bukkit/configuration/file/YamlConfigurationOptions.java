// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfigurationOptions (in-memory test server).
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

/**
 * Holds only the header and copyDefaults settings; Bukkit's class also has an indent setting.
 */
public class YamlConfigurationOptions extends ConfigurationOptions {
    private String header = "";

    protected YamlConfigurationOptions(YamlConfiguration configuration) { super(configuration); }
    @Override public YamlConfiguration configuration() { return (YamlConfiguration) super.configuration(); }
    @Override public YamlConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }
    public String header() { return header; }
    public YamlConfigurationOptions header(String value) { this.header = value == null ? "" : value; return this; }
}
