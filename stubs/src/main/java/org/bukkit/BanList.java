// Stand-in for the Bukkit API's org.bukkit.BanList (in-memory test server).
package org.bukkit;

import java.util.Date;
import java.util.Set;

public interface BanList<T> {
    enum Type { NAME, IP, PROFILE }

    BanEntry<T> getBanEntry(String target);
    BanEntry<T> addBan(String target, String reason, Date expires, String source);
    Set<BanEntry<T>> getBanEntries();
    boolean isBanned(String target);
    void pardon(String target);
}
