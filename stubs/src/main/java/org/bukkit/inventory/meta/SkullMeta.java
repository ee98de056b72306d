// Stand-in for the Bukkit API's org.bukkit.inventory.meta.SkullMeta (in-memory test server).
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean hasOwner();
    OfflinePlayer getOwningPlayer();
    boolean setOwningPlayer(OfflinePlayer owner);
    @Deprecated String getOwner();
    @Deprecated boolean setOwner(String owner);
    @Override SkullMeta clone();
}
