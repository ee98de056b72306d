// Stand-in host: a persistent data container (a map by key) for items and entities of the in-memory server.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps each value, converted to its type's primitive, in an insertion-ordered map and converts
 * back on get, which throws when the stored primitive has another class; a server's container
 * holds NBT tags instead.
 */
public final class StandinPDC implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) throw new IllegalArgumentException("value cannot be null");
        values.put(key, type.toPrimitive(value, this));
    }
    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }
    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }
    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v)) throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(v), this);
    }
    @Override public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) { C v = has(key, type) ? get(key, type) : null; return v != null ? v : def; }
    @Override public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }
    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public boolean isEmpty() { return values.isEmpty(); }
    @Override public PersistentDataContainer newPersistentDataContainer() { return new StandinPDC(); }

    StandinPDC copy() { StandinPDC c = new StandinPDC(); c.values.putAll(values); return c; }
    @Override public boolean equals(Object o) { return o instanceof StandinPDC && ((StandinPDC) o).values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
