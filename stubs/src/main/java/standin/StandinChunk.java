// Stand-in host: a chunk column of an in-memory world, and its snapshot.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;

final class StandinChunk implements Chunk {
    private final StandinWorld world;
    private final int cx, cz;

    StandinChunk(StandinWorld world, int cx, int cz) { this.world = world; this.cx = cx; this.cz = cz; }

    @Override public int getX() { return cx; }
    @Override public int getZ() { return cz; }
    @Override public World getWorld() { return world; }
    @Override public Block getBlock(int x, int y, int z) { return world.getBlockAt((cx << 4) + (x & 15), y, (cz << 4) + (z & 15)); }
    @Override public ChunkSnapshot getChunkSnapshot() { return getChunkSnapshot(true, false, false); }
    /**
     * All three flags are ignored here and no biome data is captured, unlike Bukkit, which
     * includes biome data when asked.
     */
    @Override public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
        int min = world.getMinHeight(), height = world.getMaxHeight() - min;
        BlockData[] data = new BlockData[16 * 16 * height];
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = 0; y < height; y++)
                    data[(y * 16 + z) * 16 + x] = world.dataAt((cx << 4) + x, y + min, (cz << 4) + z);
        return new Snapshot(world.getName(), cx, cz, min, height, data, world.getFullTime());
    }
    @Override public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if ((e.getLocation().getBlockX() >> 4) == cx && (e.getLocation().getBlockZ() >> 4) == cz) out.add(e);
        }
        return out.toArray(new Entity[0]);
    }
    /**
     * Chunks here are always reported loaded, and unload always returns false without unloading,
     * unlike Bukkit.
     */
    @Override public boolean isLoaded() { return true; }
    @Override public boolean load() { return true; }
    @Override public boolean unload() { return false; }
    @Override public boolean equals(Object o) { return o instanceof StandinChunk && ((StandinChunk) o).world == world && ((StandinChunk) o).cx == cx && ((StandinChunk) o).cz == cz; }
    @Override public int hashCode() { return 31 * (31 * world.hashCode() + cx) + cz; }
    @Override public String toString() { return "CraftChunk{x=" + cx + "z=" + cz + "}"; }

    static final class Snapshot implements ChunkSnapshot {
        private final String worldName;
        private final int cx, cz, min, height;
        private final BlockData[] data;
        private final long captured;

        Snapshot(String worldName, int cx, int cz, int min, int height, BlockData[] data, long captured) {
            this.worldName = worldName; this.cx = cx; this.cz = cz; this.min = min; this.height = height; this.data = data; this.captured = captured;
        }
        private int index(int x, int y, int z) {
            int yy = y - min;
            if (x < 0 || x > 15 || z < 0 || z > 15 || yy < 0 || yy >= height) throw new IllegalArgumentException("position outside the snapshot: " + x + "," + y + "," + z);
            return (yy * 16 + z) * 16 + x;
        }
        @Override public int getX() { return cx; }
        @Override public int getZ() { return cz; }
        @Override public String getWorldName() { return worldName; }
        @Override public Material getBlockType(int x, int y, int z) { return data[index(x, y, z)].getMaterial(); }
        @Override public BlockData getBlockData(int x, int y, int z) { return data[index(x, y, z)].clone(); }
        @Override public int getHighestBlockYAt(int x, int z) {
            for (int y = min + height - 1; y >= min; y--) if (!data[index(x, y, z)].getMaterial().isAir()) return y;
            return min;
        }
        @Override public long getCaptureFullTime() { return captured; }
        @Override public boolean isSectionEmpty(int sy) {
            int base = sy * 16;
            if (base < 0 || base >= height) return true;
            for (int y = base; y < Math.min(height, base + 16); y++)
                for (int i = 0; i < 256; i++) if (!data[y * 256 + i].getMaterial().isAir()) return false;
            return true;
        }
    }
}
