// Stand-in for the Bukkit API's org.bukkit.Chunk (in-memory test server).
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Block getBlock(int x, int y, int z);
    ChunkSnapshot getChunkSnapshot();
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);
    Entity[] getEntities();
    boolean isLoaded();
    boolean load();
    boolean unload();
}
