// Stand-in for the Bukkit API's org.bukkit.ChunkSnapshot (in-memory test server).
package org.bukkit;

import org.bukkit.block.data.BlockData;

public interface ChunkSnapshot {
    int getX();
    int getZ();
    String getWorldName();
    Material getBlockType(int x, int y, int z);
    BlockData getBlockData(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    long getCaptureFullTime();
    boolean isSectionEmpty(int sy);
}
