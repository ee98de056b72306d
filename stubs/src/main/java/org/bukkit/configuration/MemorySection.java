// Stand-in for the Bukkit API's org.bukkit.configuration.MemorySection (in-memory test server): a tree of maps addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** An empty path, or an empty part of one, is an ordinary key here (the plugin's hidden keys are blank). */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof MemoryConfiguration)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.path = ""; this.fullPath = ""; this.parent = null; this.root = (MemoryConfiguration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path; this.parent = parent;
        // A parent that is not a MemorySection throws ClassCastException here; Bukkit takes the
        // root from any section's getRoot.
        this.root = ((MemorySection) parent).root;
        this.fullPath = createPath(parent, path);
    }

    private static String createPath(ConfigurationSection section, String key) {
        String parentPath = section.getCurrentPath();
        return parentPath == null || parentPath.isEmpty() ? key : parentPath + "." + key;
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        ConfigurationSection defaults = getDefaultSection();
        if (defaults != null && root.options().copyDefaults()) out.addAll(defaults.getKeys(deep));
        collectKeys(out, this, deep, "");
        return out;
    }

    private static void collectKeys(Set<String> out, MemorySection s, boolean deep, String prefix) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection) collectKeys(out, (MemorySection) e.getValue(), true, prefix + e.getKey() + ".");
        }
    }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection defaults = getDefaultSection();
        if (defaults != null && root.options().copyDefaults()) out.putAll(defaults.getValues(deep));
        collectValues(out, this, deep, "");
        return out;
    }

    private static void collectValues(Map<String, Object> out, MemorySection s, boolean deep, String prefix) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection) collectValues(out, (MemorySection) e.getValue(), true, prefix + e.getKey() + ".");
        }
    }

    @Override public boolean contains(String path) { return contains(path, false); }
    @Override public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }
    /**
     * Ignores defaults even when copyDefaults is on; Bukkit's isSet then also counts a value found
     * only in the defaults.
     */
    @Override public boolean isSet(String path) { return get(path, null) != null; }
    @Override public String getCurrentPath() { return fullPath; }
    @Override public String getName() { return path; }
    @Override public ConfigurationSection getParent() { return parent; }

    @Override public void addDefault(String path, Object value) {
        root.addDefault(createPath(this, path), value);
    }

    @Override public ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        // For the root, whose current path is empty, this finds a default section only if the
        // defaults hold a section under an empty key, whereas Bukkit returns the whole defaults,
        // so the root's getKeys and getValues leave defaults out even with copyDefaults on.
        if (defaults != null && defaults.isConfigurationSection(getCurrentPath())) return defaults.getConfigurationSection(getCurrentPath());
        return null;
    }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            Object next = section.map.get(path.substring(i2, i1));
            if (!(next instanceof MemorySection)) return def;
            section = (MemorySection) next;
        }
        Object v = section.map.get(path.substring(i2));
        return v == null ? def : v;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    @Override public void set(String path, Object value) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            Object sub = section.map.get(node);
            if (!(sub instanceof MemorySection)) {
                if (value == null) return;
                sub = section.createSection(node);
            }
            section = (MemorySection) sub;
        }
        String key = path.substring(i2);
        // A Map value goes into the next branch and becomes a nested section, so after set("a", a
        // map of b to 1) get("a.b") gives 1; Bukkit's set stores the Map object as given.
        if (value == null) section.map.remove(key);
        else if (value instanceof Map) section.createSection(key, (Map<?, ?>) value);
        else section.map.put(key, value);
    }

    @Override public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            Object sub = section.map.get(node);
            if (!(sub instanceof MemorySection)) sub = section.createSection(node);
            section = (MemorySection) sub;
        }
        String key = path.substring(i2);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }

    @Override public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getValue() instanceof Map) section.createSection(String.valueOf(e.getKey()), (Map<?, ?>) e.getValue());
            else section.set(String.valueOf(e.getKey()), e.getValue());
        }
        return section;
    }

    @Override public String getString(String path) { Object d = getDefault(path); return getString(path, d != null ? d.toString() : null); }
    @Override public String getString(String path, String def) { Object v = get(path, def); return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def; }
    @Override public boolean isString(String path) { return get(path) instanceof String; }
    @Override public int getInt(String path) { Object d = getDefault(path); return getInt(path, d instanceof Number ? ((Number) d).intValue() : 0); }
    /**
     * Numeric strings are parsed here, as in getDouble and getLong: "3.9" becomes 3.9 through
     * Double.valueOf and then 3 through intValue, and text that does not parse gives def; Bukkit
     * returns def for any value that is not a Number.
     */
    @Override public int getInt(String path, int def) { Object v = get(path, def); return v instanceof Number ? ((Number) v).intValue() : parse(v, def).intValue(); }
    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }
    @Override public boolean getBoolean(String path) { Object d = getDefault(path); return getBoolean(path, d instanceof Boolean && (Boolean) d); }
    @Override public boolean getBoolean(String path, boolean def) { Object v = get(path, def); return v instanceof Boolean ? (Boolean) v : def; }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    @Override public double getDouble(String path) { Object d = getDefault(path); return getDouble(path, d instanceof Number ? ((Number) d).doubleValue() : 0); }
    @Override public double getDouble(String path, double def) { Object v = get(path, def); return v instanceof Number ? ((Number) v).doubleValue() : parse(v, def).doubleValue(); }
    @Override public boolean isDouble(String path) { return get(path) instanceof Double; }
    @Override public long getLong(String path) { Object d = getDefault(path); return getLong(path, d instanceof Number ? ((Number) d).longValue() : 0); }
    @Override public long getLong(String path, long def) { Object v = get(path, def); return v instanceof Number ? ((Number) v).longValue() : parse(v, def).longValue(); }
    @Override public boolean isLong(String path) { return get(path) instanceof Long; }

    private static Number parse(Object v, Number def) {
        if (v instanceof String) {
            try { return Double.valueOf(((String) v).trim()); } catch (NumberFormatException ignored) { }
        }
        return def;
    }

    @Override public List<?> getList(String path) { Object d = getDefault(path); return getList(path, d instanceof List ? (List<?>) d : null); }
    @Override public List<?> getList(String path, List<?> def) { Object v = get(path, def); return v instanceof List ? (List<?>) v : def; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }
    @Override public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> out = new ArrayList<>();
        if (list == null) return out;
        // Characters are skipped and strings are trimmed here, so " 5 " gives 5; Bukkit adds a
        // Character as its char code and skips a string Integer.valueOf rejects.
        for (Object o : list) {
            if (o instanceof Number) out.add(((Number) o).intValue());
            else if (o instanceof String) { try { out.add(Integer.valueOf(((String) o).trim())); } catch (NumberFormatException ignored) { } }
        }
        return out;
    }
    @Override public List<Double> getDoubleList(String path) {
        List<?> list = getList(path);
        List<Double> out = new ArrayList<>();
        if (list == null) return out;
        // Characters are skipped here; Bukkit adds each one as its char code.
        for (Object o : list) {
            if (o instanceof Number) out.add(((Number) o).doubleValue());
            else if (o instanceof String) { try { out.add(Double.valueOf(((String) o).trim())); } catch (NumberFormatException ignored) { } }
        }
        return out;
    }
    @Override public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> out = new ArrayList<>();
        if (list == null) return out;
        for (Object o : list) if (o instanceof Map) out.add((Map<?, ?>) o);
        return out;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
        v = get(path, getDefault(path));
        return v instanceof ConfigurationSection ? createSection(path) : null;
    }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /**
     * Bukkit also appends the simple class name of the root; only the path is shown here.
     */
    @Override public String toString() { return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']"; }
}
