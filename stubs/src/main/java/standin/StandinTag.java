// Stand-in host: a material tag of the in-memory server, membership by a rule over material names.
package standin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

public final class StandinTag implements Tag<Material> {
    private final NamespacedKey key;
    private final Predicate<Material> rule;
    private volatile Set<Material> values;

    public StandinTag(String key, Predicate<Material> rule) { this.key = NamespacedKey.minecraft(key); this.rule = rule; }

    @Override public boolean isTagged(Material item) { return item != null && getValues().contains(item); }
    @Override public Set<Material> getValues() {
        Set<Material> v = values;
        if (v == null) {
            EnumSet<Material> s = EnumSet.noneOf(Material.class);
            // Membership here comes from a rule over every Material value, whereas the server's
            // tags come from its loaded tag data.
            for (Material m : Material.values()) if (rule.test(m)) s.add(m);
            values = v = Collections.unmodifiableSet(s);
        }
        return v;
    }
    @Override public NamespacedKey getKey() { return key; }
}
