// Stand-in for the Bukkit API's org.bukkit.block.data.Bisected (in-memory test server).
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }
    Half getHalf();
    void setHalf(Half half);
}
