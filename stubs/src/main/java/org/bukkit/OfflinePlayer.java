// Stand-in for the Bukkit API's org.bukkit.OfflinePlayer (in-memory test server).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    boolean isOnline();
    String getName();
    UUID getUniqueId();
    boolean isBanned();
    boolean isOp();
    void setOp(boolean value);
    boolean isWhitelisted();
    Player getPlayer();
    long getFirstPlayed();
    long getLastPlayed();
    boolean hasPlayedBefore();
}
