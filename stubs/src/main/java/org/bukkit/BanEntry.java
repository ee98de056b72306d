// Stand-in for the Bukkit API's org.bukkit.BanEntry (in-memory test server).
package org.bukkit;

import java.util.Date;

public interface BanEntry<T> {
    String getTarget();
    Date getCreated();
    String getSource();
    Date getExpiration();
    String getReason();
}
