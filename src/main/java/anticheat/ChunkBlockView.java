/*
 * Keeps a process-wide cache of block snapshots keyed by world and chunk, plus a per-instance
 * overlay of single-block overrides, and answers block queries against both. Static methods
 * install, acquire, release and evict shared chunks through per-key atomic map operations, with
 * each chunk's reference count and timestamp deciding when an idle chunk may be dropped. Instance
 * lookups check the override map first, then the shared chunk, and material queries also require
 * the owner's chunk to be fresh in ChunkCache, answering air otherwise. Transitional marks live in
 * a separate per-world map of expiry times, touched only by the two static mark methods.
 */
package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.World;

public final class ChunkBlockView implements BlockView {
    /**
     * Outer key is the world UUID and inner key comes from chunkKey; the map is shared by every
     * instance and thread.
     */
    private static final Map<UUID, Map<Long, ChunkData>> sharedChunks = new ConcurrentHashMap<>();
    /**
     * Maps a chunk key to the absolute expiry time in milliseconds.
     */
    private static final Map<UUID, Map<Long, Long>> transitionalUntil = new ConcurrentHashMap<>();
    /**
     * 15 * 60,000 = 900,000 ms.
     */
    static final long STALE_CHUNK_TOLERANCE_MS = 15 * 60_000L;

    /**
     * A later call overwrites the earlier expiry for that chunk rather than extending it.
     */
    public static void markChunkTransitional(UUID worldUid, int chunkX, int chunkZ, long durationMs) {
        if (worldUid == null) return;
        transitionalUntil.computeIfAbsent(worldUid, k -> new ConcurrentHashMap<>())
                .put(chunkKey(chunkX, chunkZ), System.currentTimeMillis() + durationMs);
    }

    /**
     * Returns true while the chunk's transitional mark has not expired; an expired mark is removed.
     */
    public static boolean isChunkTransitional(UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) return false;
        Map<Long, Long> map = transitionalUntil.get(worldUid);
        if (map == null) return false;
        Long until = map.get(chunkKey(chunkX, chunkZ));
        if (until == null) return false;
        // The comparison is strict, so a mark still counts as transitional during its exact expiry
        // millisecond.
        if (System.currentTimeMillis() > until) {
            map.remove(chunkKey(chunkX, chunkZ));
            return false;
        }
        return true;
    }

    private volatile UUID worldUid;
    private final UUID ownerUid;
    /**
     * Keys come from blockPosKey and values are global state ids; they override shared chunk data
     * for this view only.
     */
    private final Map<Long, Integer> deltaBlocks = new ConcurrentHashMap<>();

    /** Convenience constructor for call sites that have no owner (uses a null owner key). */
    public ChunkBlockView(UUID worldUid) {
        this(null, worldUid);
    }

    /**
     * Either id may be null; with a null world every static lookup yields null or false, so
     * queries read as air or unknown.
     */
    public ChunkBlockView(UUID ownerUid, UUID worldUid) {
        this.ownerUid = ownerUid;
        this.worldUid = worldUid;
    }

    public static void putSharedChunk(UUID worldUid, int chunkX, int chunkZ, ChunkData chunk) {
        if (worldUid == null || chunk == null) {
            return;
        }
        Map<Long, ChunkData> worldCache = sharedChunks.computeIfAbsent(worldUid, k -> new ConcurrentHashMap<>());
        long key = chunkKey(chunkX, chunkZ);
        // The new chunk's reference count is left unchanged here.
        ChunkData old = worldCache.put(key, chunk);
        // The displaced chunk is cleared whatever its reference count.
        if (old != null && old != chunk) {
            old.clear();
        }
    }

    /**
     * Peeks without retaining, but may evict a stale idle chunk and refreshes the timestamp of the
     * chunk it returns.
     */
    public static ChunkData getSharedChunk(UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) {
            return null;
        }
        Map<Long, ChunkData> worldCache = sharedChunks.get(worldUid);
        if (worldCache == null) {
            return null;
        }
        long key = chunkKey(chunkX, chunkZ);
        ChunkData chunk = worldCache.get(key);
        if (chunk != null) {
            long now = System.currentTimeMillis();
            // Evicts only chunks that are both older than 15 minutes and unreferenced. The check is
            // repeated atomically per key, so a chunk installed or retained meanwhile stays in place.
            if (now - chunk.getTimestamp() > STALE_CHUNK_TOLERANCE_MS && chunk.getReferenceCount() <= 0) {
                // The one-element array lets the lambda report the eviction back out.
                boolean[] evicted = new boolean[1];
                worldCache.computeIfPresent(key, (k, c) -> {
                    // The identity check keeps a different chunk installed under the same key from
                    // being evicted.
                    if (c == chunk && now - c.getTimestamp() > STALE_CHUNK_TOLERANCE_MS && c.getReferenceCount() <= 0) {
                        c.clear();
                        evicted[0] = true;
                        return null;
                    }
                    return c;
                });
                if (evicted[0]) {
                    return null;
                }
            }
            // Refreshed only when more than 1000 ms old, so repeated reads within a second leave
            // it unchanged.
            if (now - chunk.getTimestamp() > 1000) {
                chunk.setTimestamp(now);
            }
        }
        return chunk;
    }

    /**
     * Atomically acquire-or-create a shared chunk via the world's {@code ConcurrentHashMap}.
     * Returns the existing shared chunk when present, installs {@code factory.get()} when absent, and always refreshes
     * the timestamp. Increments the reference count only when {@code retain} is true or the factory
     * created a fresh chunk; a non-retained peek of an existing chunk does not bump the count. Returns null if
     * {@code worldUid} or {@code factory} is null.
     */
    public static ChunkData acquireSharedChunk(UUID worldUid, int chunkX, int chunkZ, Supplier<ChunkData> factory, boolean retain) {
        if (worldUid == null || factory == null) {
            return null;
        }
        Map<Long, ChunkData> worldCache = sharedChunks.computeIfAbsent(worldUid, k -> new ConcurrentHashMap<>());
        long key = chunkKey(chunkX, chunkZ);
        // compute runs the factory under the map's per-key lock, so two racing callers never
        // install two chunks; the factory must not return null, since chunk.retain() is called on
        // its result.
        return worldCache.compute(key, (k, existing) -> {
            ChunkData chunk = existing != null ? existing : factory.get();
            if (retain || existing == null) {
                chunk.retain();
            }
            chunk.setTimestamp(System.currentTimeMillis());
            return chunk;
        });
    }

    /**
     * Release a chunk reference atomically via {@code computeIfPresent}.
     * When ref count drops to zero the chunk is cleared and removed from the map.
     */
    public static void unloadSharedChunk(UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) {
            return;
        }
        Map<Long, ChunkData> worldMap = sharedChunks.get(worldUid);
        if (worldMap == null) {
            return;
        }
        long key = chunkKey(chunkX, chunkZ);
        // Each call undoes one retain; at zero or below, the entry is removed and cleared, so
        // extra calls afterwards find nothing.
        worldMap.computeIfPresent(key, (k, chunk) -> {
            if (chunk.release() <= 0) {
                chunk.clear();
                return null;
            }
            return chunk;
        });
    }

    /**
     * Immediately evict a chunk from the shared cache.
     */
    public static void invalidateChunk(UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) {
            return;
        }
        Map<Long, ChunkData> worldMap = sharedChunks.get(worldUid);
        if (worldMap == null) {
            return;
        }
        // Removed regardless of references; holders keep a cleared chunk that reads 0 for every
        // block.
        ChunkData chunk = worldMap.remove(chunkKey(chunkX, chunkZ));
        if (chunk != null) {
            chunk.clear();
        }
    }

    @Override
    public Material getMaterial(int x, int y, int z) {
        return getBlockType(x, y, z);
    }

    @Override
    public Material getBlockType(int x, int y, int z) {
        long bKey = blockPosKey(x, y, z);
        Integer delta = deltaBlocks.isEmpty() ? null : deltaBlocks.get(bKey);
        if (delta != null) {
            return materialOf(delta);
        }

        // Arithmetic shift floors toward negative infinity: x = -1 maps to chunk -1 and x = 17 to
        // chunk 1.
        int cx = x >> 4;
        int cz = z >> 4;
        ChunkData chunk = getSharedChunk(worldUid, cx, cz);
        if (chunk == null) {
            return Material.AIR;
        }

        // Only material queries apply this check; getBlockId below reads the chunk without it, so
        // it can return a non-zero id where getBlockType returns air.
        if (!ChunkCache.getInstance().isChunkFresh(ownerUid, worldUid, cx, cz)) {
            return Material.AIR;
        }

        int snapshotId = chunk.getBlockId(x, y, z);
        return materialOf(snapshotId);
    }

    public Material getBlockType(World world, int x, int y, int z) {
        if (world == null) {
            return Material.AIR;
        }
        // Switches this view to the given world for all later calls, not just this one.
        if (!world.getUID().equals(worldUid)) {
            setWorldUid(world.getUID());
        }
        return getBlockType(x, y, z);
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        long bKey = blockPosKey(x, y, z);
        Integer delta = deltaBlocks.isEmpty() ? null : deltaBlocks.get(bKey);
        if (delta != null) {
            return delta;
        }

        ChunkData chunk = getSharedChunk(worldUid, x >> 4, z >> 4);
        if (chunk == null) {
            return 0;
        }
        return chunk.getBlockId(x, y, z);
    }

    public void setDeltaBlock(int x, int y, int z, int globalId) {
        deltaBlocks.put(blockPosKey(x, y, z), globalId);
    }

    public void removeDeltaBlock(int x, int y, int z) {
        deltaBlocks.remove(blockPosKey(x, y, z));
    }

    public void clearChunkDelta(int chunkX, int chunkZ) {
        deltaBlocks.entrySet().removeIf(entry -> {
            long key = entry.getKey();
            // Unpack the signed 26-bit x and z from the block position key
            int x = (int) (key >> 38);
            if (x >= 0x2000000) x -= 0x4000000;
            // The low field comes out unsigned from 0 to 2^26 - 1; values at or above 2^25 are
            // negative, e.g. z = -1 is stored as 0x3FFFFFF and becomes 0x3FFFFFF - 0x4000000 = -1.
            int z = (int) (key & 0x3FFFFFFL);
            if (z >= 0x2000000) z -= 0x4000000;
            // Uses the same >> 4 chunk math as getBlockType.
            return (x >> 4) == chunkX && (z >> 4) == chunkZ;
        });
    }

    public void clearAllDelta() {
        deltaBlocks.clear();
    }

    @Override
    public boolean isSolid(int x, int y, int z) {
        return getBlockType(x, y, z).isSolid();
    }

    @Override
    public boolean isKnown(int x, int y, int z) {
        // The y value plays no part; a block is known when its column's shared chunk exists (after
        // any stale eviction) and the owner's copy is fresh.
        ChunkData chunk = getSharedChunk(worldUid, x >> 4, z >> 4);
        if (chunk == null) {
            return false;
        }
        return ChunkCache.getInstance().isChunkFresh(ownerUid, worldUid, x >> 4, z >> 4);
    }

    public static boolean hasAnyChunk(UUID worldUid) {
        if (worldUid == null) {
            return false;
        }
        Map<Long, ChunkData> worldMap = sharedChunks.get(worldUid);
        return worldMap != null && !worldMap.isEmpty();
    }

    @Override
    public boolean hasKnownData() {
        // True when any chunk is cached for this world, not necessarily one near the query.
        return hasAnyChunk(worldUid);
    }

    /**
     * Only the chunks containing the four corner columns are checked; y = 64 is irrelevant because
     * isKnown ignores y.
     */
    public boolean isKnownRegion(int minX, int minZ, int maxX, int maxZ) {
        return isKnown(minX, 64, minZ)
                && isKnown(maxX, 64, minZ)
                && isKnown(minX, 64, maxZ)
                && isKnown(maxX, 64, maxZ);
    }

    public boolean isKnownMovement(int fromX, int fromZ, int toX, int toZ) {
        // Pads one block on every side; e.g. from (15, 0) to (16, 0) gives x 14..17 and z -1..1,
        // covering chunks 0 and 1 in x and -1 and 0 in z.
        int minX = Math.min(fromX, toX) - 1;
        int maxX = Math.max(fromX, toX) + 1;
        int minZ = Math.min(fromZ, toZ) - 1;
        int maxZ = Math.max(fromZ, toZ) + 1;
        return isKnownRegion(minX, minZ, maxX, maxZ);
    }

    @Override
    public boolean isLiquid(int x, int y, int z) {
        Material mat = getBlockType(x, y, z);
        return mat == Material.WATER || mat == Material.LAVA;
    }

    @Override
    public int fluidLevel(int x, int y, int z) {
        // Uses the packed fluid level when BlockStatePacker reports one (>= 0); otherwise water or
        // lava by material counts as level 0, and anything else gives -1.
        int stateId = getBlockId(x, y, z);
        int level = BlockStatePacker.fluidLevel(stateId);
        if (level >= 0) {
            return level;
        }
        Material m = getBlockType(x, y, z);
        if (m == Material.WATER || m == Material.LAVA) {
            return 0;
        }
        return -1;
    }

    @Override
    public boolean isFluid(int x, int y, int z, boolean lava) {
        Material mat = getBlockType(x, y, z);
        if (mat == null) return false;
        return lava ? mat == Material.LAVA : mat == Material.WATER;
    }

    @Override
    public boolean isAir(int x, int y, int z) {
        return getBlockType(x, y, z) == Material.AIR;
    }

    public double[] getCollisionBox(int x, int y, int z) {
        int stateId = getBlockId(x, y, z);
        // Ids of 0 or below give a zero-height box lying on the block's floor.
        return stateId > 0
                ? BlockStatePacker.collisionBox(stateId, x, y, z)
                : new double[]{x, y, z, x + 1.0, y, z + 1.0};
    }

    private Material materialOf(int stateId) {
        // Id 0 short-circuits to air, and an id that fails to decode also falls back to air.
        if (stateId == 0) return Material.AIR;
        Material mat = BlockAccess.decodeCachedMaterial(stateId);
        return mat != null ? mat : Material.AIR;
    }

    public UUID getWorldUid() {
        return worldUid;
    }

    public void setWorldUid(UUID worldUid) {
        this.worldUid = worldUid;
    }

    public UUID getOwnerUid() {
        return ownerUid;
    }

    public static long chunkKey(int chunkX, int chunkZ) {
        // chunkX fills the high 32 bits; masking chunkZ stops a negative z from sign-extending
        // over them, e.g. (1, -1) gives 0x00000001FFFFFFFF.
        return (long) chunkX << 32 | ((long) chunkZ & 0xFFFFFFFFL);
    }

    /** Packs x (26 bits), y offset by 2048 (12 bits) and z (26 bits) into one long. */
    public static long blockPosKey(int x, int y, int z) {
        // Addition binds tighter than &, so y is offset before masking: y = -64 stores 1984, and y
        // from -2048 to 2047 stays distinct; x and z stay distinct within ±2^25.
        return ((long)(x & 0x3FFFFFF) << 38) | ((long)(y + 2048 & 0xFFF) << 26) | (z & 0x3FFFFFF);
    }

    public double regionKnownRatio(int cx, int cy, int cz, int radius) {
        // The radius is clamped to 1..3 and y samples run from cy - 1 to cy + 2, so radius 1
        // checks 3 * 4 * 3 = 36 positions and total is never 0.
        radius = Math.max(1, Math.min(3, radius));
        int known = 0, total = 0;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -1; dy <= 2; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    total++;
                    if (isKnown(cx + dx, cy + dy, cz + dz)) known++;
                }
        return total == 0 ? 0d : (double) known / total;
    }

    public boolean isGhostRisk(int x, int y, int z) {
        if (!hasKnownData()) return true;
        if (!isKnown(x, y, z)) return true;
        // With 36 samples, 19 known (0.528) counts as a risk, while 20 known (0.556) does not.
        return regionKnownRatio(x, y, z, 1) < 0.55;
    }
}
