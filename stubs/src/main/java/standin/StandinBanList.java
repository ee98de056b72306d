// Stand-in host: a ban list of the in-memory server (kept in memory; expired entries drop out).
package standin;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.BanEntry;
import org.bukkit.BanList;

final class StandinBanList implements BanList<Object> {
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Each field is final and there are no setters, so a ban cannot be edited once added, unlike
     * Bukkit's BanEntry, whose setReason and setExpiration change it and whose save writes it
     * back.
     */
    static final class Entry implements BanEntry<Object> {
        final String target, reason, source;
        final Date created, expires;
        Entry(String target, String reason, Date expires, String source) {
            this.target = target; this.reason = reason; this.expires = expires; this.source = source; this.created = new Date();
        }
        @Override public String getTarget() { return target; }
        @Override public Date getCreated() { return created; }
        @Override public String getSource() { return source; }
        @Override public Date getExpiration() { return expires; }
        @Override public String getReason() { return reason; }
        boolean expired() { return expires != null && expires.before(new Date()); }
    }

    private static String key(String t) { return t.toLowerCase(Locale.ROOT); }

    @Override public synchronized BanEntry<Object> getBanEntry(String target) {
        Entry e = entries.get(key(target));
        if (e != null && e.expired()) { entries.remove(key(target)); return null; }
        return e;
    }
    @Override public synchronized BanEntry<Object> addBan(String target, String reason, Date expires, String source) {
        Entry e = new Entry(target, reason, expires, source == null || source.isEmpty() ? "Server" : source);
        entries.put(key(target), e);
        return e;
    }
    @Override public synchronized Set<BanEntry<Object>> getBanEntries() {
        entries.values().removeIf(Entry::expired);
        return new LinkedHashSet<>(entries.values());
    }
    @Override public boolean isBanned(String target) { return getBanEntry(target) != null; }
    @Override public synchronized void pardon(String target) { entries.remove(key(target)); }
}
