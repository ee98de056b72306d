// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration (in-memory test server), backed by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    @Override public String saveToString() {
        DumperOptions opts = new DumperOptions();
        opts.setIndent(2);
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(new Representer(opts), opts);
        StringBuilder sb = new StringBuilder();
        String header = options().header();
        if (!header.isEmpty()) for (String line : header.split("\n", -1)) sb.append("# ").append(line).append('\n');
        Map<String, Object> values = toPlain(this);
        if (values.isEmpty()) return sb.toString();
        sb.append(yaml.dump(values));
        return sb.toString();
    }

    private Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof ConfigurationSection ? toPlain((ConfigurationSection) v) : v);
        }
        return out;
    }

    /**
     * Comment lines in the loaded text, the header among them, are not read back into
     * options().header(), whereas Bukkit's YamlConfiguration restores the header on load.
     */
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (input == null) return;
        if (!(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) input).entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map) createSection(key, (Map<?, ?>) e.getValue());
            else set(key, e.getValue());
        }
    }

    @Override public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            standin.StandinLog.server().log(java.util.logging.Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            standin.StandinLog.server().log(java.util.logging.Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
