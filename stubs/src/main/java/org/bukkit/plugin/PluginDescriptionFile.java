// Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile (in-memory test server): reads plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> authors;
    private final String website;
    private final String apiVersion;
    private final List<String> softDepend;
    private final List<String> depend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map)) throw new InvalidDescriptionException("plugin.yml is empty");
        Map<?, ?> map = (Map<?, ?>) loaded;
        name = str(map.get("name"));
        main = str(map.get("main"));
        // Bukkit also rejects a name with characters other than letters, digits, spaces,
        // underscores, dots and hyphens; this stub only checks that the name is present and
        // non-empty.
        if (name == null || name.isEmpty()) throw new InvalidDescriptionException("name is not defined");
        // Bukkit also rejects a main class inside the org.bukkit package; this stub only checks
        // that main is present and non-empty.
        if (main == null || main.isEmpty()) throw new InvalidDescriptionException("main is not defined");
        // Version is optional here and stays null when the key is absent, whereas Bukkit's parser
        // throws InvalidDescriptionException for a plugin.yml with no version.
        version = str(map.get("version"));
        description = str(map.get("description"));
        website = str(map.get("website"));
        apiVersion = str(map.get("api-version"));
        List<String> a = list(map.get("authors"));
        if (map.get("author") != null) a.add(0, str(map.get("author")));
        authors = Collections.unmodifiableList(a);
        softDepend = Collections.unmodifiableList(list(map.get("softdepend")));
        depend = Collections.unmodifiableList(list(map.get("depend")));
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map) for (Map.Entry<?, ?> p : ((Map<?, ?>) e.getValue()).entrySet()) props.put(String.valueOf(p.getKey()), p.getValue());
                cmds.put(String.valueOf(e.getKey()), props);
            }
        }
        commands = Collections.unmodifiableMap(cmds);
        if (map.get("permissions") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) map.get("permissions")).entrySet()) {
                Object def = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("default") : null;
                permissionDefaults.put(String.valueOf(e.getKey()), def == null ? "op" : String.valueOf(def));
            }
        }
    }

    /** The declared default of each permission in plugin.yml (true, false, op, not op); the stand-in server's permission check reads it. */
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name; this.version = version; this.main = main; this.description = null; this.website = null; this.apiVersion = null;
        this.authors = List.of(); this.softDepend = List.of(); this.depend = List.of(); this.commands = Map.of();
    }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }
    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) for (Object x : (List<?>) o) out.add(String.valueOf(x));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public List<String> getAuthors() { return authors; }
    public String getWebsite() { return website; }
    public String getAPIVersion() { return apiVersion; }
    public List<String> getSoftDepend() { return softDepend; }
    public List<String> getDepend() { return depend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public String getFullName() { return name + " v" + version; }
}
