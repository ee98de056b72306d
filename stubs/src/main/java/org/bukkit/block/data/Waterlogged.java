// Stand-in for the Bukkit API's org.bukkit.block.data.Waterlogged (in-memory test server).
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {
    boolean isWaterlogged();
    void setWaterlogged(boolean waterlogged);
}
