// Stand-in for the Bukkit API's org.bukkit.block.data.BlockData (in-memory test server).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    String getAsString(boolean hideUnspecified);
    BlockData clone();
    boolean matches(BlockData data);
}
