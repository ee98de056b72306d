/*
 * Keeps track of which chunks each owner has registered, per world, with a freshness stamp for
 * each one. A caller that passes no owner is filed under a shared default owner. The block data
 * itself lives in ChunkBlockView's shared per-world store: addChunk acquires a shared chunk, and
 * removeChunk or clearOwner unloads it. Reads and single-block updates go straight to that shared
 * store. Backfill runs in two steps: snapshotRadius takes Bukkit chunk snapshots on the player's
 * thread, and a background task turns them into BlockSections that are fed back through addChunk.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ChunkCache {
    private static final UUID defaultOwner = new UUID(0L, 0L);
    private static final ChunkCache INSTANCE = new ChunkCache();

    /**
     * Maps owner to world to packed chunk keys; this set decides whether an add is an owner's
     * first for a chunk, and whether a remove is matched by a shared-chunk unload.
     */
    private final Map<UUID, Map<UUID, Set<Long>>> loadedChunks = new ConcurrentHashMap<UUID, Map<UUID, Set<Long>>>();
    /**
     * Freshness stamps, keyed the same way as loadedChunks but kept up separately; isChunkFresh
     * and hasOwnerChunk read only this map.
     */
    private final Map<UUID, Map<UUID, Map<Long, Stamp>>> snapshotStamps = new ConcurrentHashMap<UUID, Map<UUID, Map<Long, Stamp>>>();
    /**
     * Time in milliseconds of each player's last backfill, used to allow at most one backfill per
     * second.
     */
    private final Map<UUID, Long> lastBackfill = new ConcurrentHashMap<UUID, Long>();

    public static ChunkCache getInstance() {
        return INSTANCE;
    }

    public void addChunk(UUID worldUid, int chunkX, int chunkZ, BlockSections section) {
        this.addChunk(defaultOwner, worldUid, chunkX, chunkZ, section);
    }

    public void addChunk(UUID ownerUid, UUID worldUid, int chunkX, int chunkZ, BlockSections section) {
        if (worldUid == null || section == null) {
            return;
        }
        UUID owner = ownerUid != null ? ownerUid : defaultOwner;
        long key = ChunkCache.chunkKey(chunkX, chunkZ);
        // Lambdas can't assign a local variable, so a one-element array carries the add result out
        // of compute.
        boolean[] added = new boolean[1];
        // compute runs atomically per owner, so two threads adding the same chunk can't both see
        // added as true.
        this.loadedChunks.compute(owner, (k, worlds) -> {
            Map<UUID, Set<Long>> w = worlds != null ? worlds : new ConcurrentHashMap<>();
            added[0] = w.computeIfAbsent(worldUid, v -> ConcurrentHashMap.newKeySet()).add(key);
            return w;
        });
        boolean first = added[0];
        ChunkBlockView.getSharedChunk(worldUid, chunkX, chunkZ);
        // The supplier deep-copies each of the 64 section arrays, so the shared chunk never holds
        // the caller's arrays. The flag tells the store whether this owner is registering the
        // chunk for the first time.
        ChunkBlockView.acquireSharedChunk(worldUid, chunkX, chunkZ, () -> {
            ChunkData cd = new ChunkData();
            for (int s = 0; s < 64; ++s) {
                int[] src = section.getSections()[s];
                if (src == null) continue;
                int[] copy = new int[src.length];
                System.arraycopy(src, 0, copy, 0, src.length);
                cd.getSections()[s] = copy;
            }
            return cd;
        }, first);
        // The stamp takes the section's own timestamp, so a snapshot that is already old doesn't
        // start out fresh.
        this.snapshotStamps.computeIfAbsent(owner, v -> new ConcurrentHashMap<>()).computeIfAbsent(worldUid, v -> new ConcurrentHashMap<>()).put(key, new Stamp(section.getTimestamp()));
    }

    public void removeChunk(UUID worldUid, int chunkX, int chunkZ) {
        // Only owners that currently hold chunks in loadedChunks are visited.
        for (UUID owner : this.loadedChunks.keySet()) {
            this.removeChunk(owner, worldUid, chunkX, chunkZ);
        }
    }

    public void removeChunk(UUID ownerUid, UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) {
            return;
        }
        UUID owner = ownerUid != null ? ownerUid : defaultOwner;
        boolean[] removed = new boolean[1];
        // Returning null from computeIfPresent drops the owner entry once its last world is gone.
        this.loadedChunks.computeIfPresent(owner, (k, worlds) -> {
            Set<Long> chunks = worlds.get(worldUid);
            if (chunks != null && chunks.remove(ChunkCache.chunkKey(chunkX, chunkZ))) {
                removed[0] = true;
                if (chunks.isEmpty()) {
                    worlds.remove(worldUid);
                }
            }
            return worlds.isEmpty() ? null : worlds;
        });
        // The shared chunk is unloaded only when this owner really held the key, so a repeated
        // remove can't unload it twice.
        if (removed[0]) {
            ChunkBlockView.unloadSharedChunk(worldUid, chunkX, chunkZ);
        }
        Map<UUID, Map<Long, Stamp>> snapshotWorlds = this.snapshotStamps.get(owner);
        if (snapshotWorlds != null) {
            Map<Long, Stamp> snapshots = snapshotWorlds.get(worldUid);
            if (snapshots != null) {
                snapshots.remove(ChunkCache.chunkKey(chunkX, chunkZ));
                if (snapshots.isEmpty()) {
                    snapshotWorlds.remove(worldUid);
                }
            }
            if (snapshotWorlds.isEmpty()) {
                this.snapshotStamps.remove(owner);
            }
        }
    }

    /**
     * Returns true when the owner's stamp is at most 15 minutes old. Each successful check also
     * counts as a touch.
     */
    public boolean isChunkFresh(UUID ownerUid, UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) {
            return false;
        }
        UUID owner = ownerUid != null ? ownerUid : defaultOwner;
        Map<UUID, Map<Long, Stamp>> byWorld = this.snapshotStamps.get(owner);
        if (byWorld == null) {
            return false;
        }
        Map<Long, Stamp> snapshots = byWorld.get(worldUid);
        if (snapshots == null) {
            return false;
        }
        Stamp stamp = snapshots.get(ChunkCache.chunkKey(chunkX, chunkZ));
        if (stamp == null) {
            return false;
        }
        long last = stamp.timestamp;
        long now = System.currentTimeMillis();
        // 900000 ms is 15 minutes. A stale stamp is not refreshed here, so the chunk stays stale
        // until it is added again.
        if (now - last > 900000L) {
            return false;
        }
        // The stamp is rewritten at most once per second. For example, with a stamp at t, a check
        // at t+5000 returns true and moves the stamp to t+5000.
        if (now - last > 1000L) {
            stamp.timestamp = now;
        }
        return true;
    }

    /**
     * Returns -1 when no stamp exists for the owner, world or chunk.
     */
    long chunkStampMillis(UUID ownerUid, UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) {
            return -1L;
        }
        UUID owner = ownerUid != null ? ownerUid : defaultOwner;
        Map<UUID, Map<Long, Stamp>> byWorld = this.snapshotStamps.get(owner);
        if (byWorld == null) {
            return -1L;
        }
        Map<Long, Stamp> snapshots = byWorld.get(worldUid);
        if (snapshots == null) {
            return -1L;
        }
        Stamp stamp = snapshots.get(ChunkCache.chunkKey(chunkX, chunkZ));
        return stamp == null ? -1L : stamp.timestamp;
    }

    public BlockSections getChunk(UUID worldUid, int chunkX, int chunkZ) {
        return this.getChunk(defaultOwner, worldUid, chunkX, chunkZ);
    }

    @Deprecated
    public BlockSections getChunk(UUID ownerUid, UUID worldUid, int chunkX, int chunkZ) {
        ChunkData chunk = ChunkBlockView.getSharedChunk(worldUid, chunkX, chunkZ);
        if (chunk == null) {
            return null;
        }
        BlockSections snapshot = new BlockSections();
        for (int s = 0; s < 64; ++s) {
            int[] section = chunk.getSections()[s];
            if (section == null) continue;
            for (int i = 0; i < section.length; ++i) {
                int id = section[i];
                if (id == 0) continue;
                // Section index layout: x in bits 8-11, z in bits 4-7, y in bits 0-3
                int lx = i >> 8 & 0xF;
                int lz = i >> 4 & 0xF;
                // Section 32 holds y 0 to 15, so the 64 sections cover y -512 to 511. For example,
                // i=0x2A5 in section 33 gives lx=2, lz=10 and ly=21.
                int ly = (i & 0xF) + ((s - 32) << 4);
                snapshot.setBlock((chunkX << 4) + lx, ly, (chunkZ << 4) + lz, id);
            }
        }
        return snapshot;
    }

    public void updateBlock(UUID worldUid, int x, int y, int z, int blockId) {
        this.updateBlock(defaultOwner, worldUid, x, y, z, blockId);
    }

    public void updateBlock(UUID ownerUid, UUID worldUid, int x, int y, int z, int blockId) {
        // The arithmetic shift floors negative coordinates, so x=-1 lands in chunk -1.
        int cx = x >> 4;
        int cz = z >> 4;
        // The write goes to the shared chunk whatever the owner, and it is skipped when the chunk
        // isn't loaded.
        ChunkData chunk = ChunkBlockView.getSharedChunk(worldUid, cx, cz);
        if (chunk != null) {
            chunk.setBlock(x, y, z, blockId);
            chunk.setTimestamp(System.currentTimeMillis());
        }
    }

    public int getBlockId(UUID worldUid, int x, int y, int z) {
        return this.getBlockId(defaultOwner, worldUid, x, y, z);
    }

    public int getBlockId(UUID ownerUid, UUID worldUid, int x, int y, int z) {
        int cx = x >> 4;
        int cz = z >> 4;
        ChunkData chunk = ChunkBlockView.getSharedChunk(worldUid, cx, cz);
        // An unloaded chunk reads as id 0.
        return chunk == null ? 0 : chunk.getBlockId(x, y, z);
    }

    public boolean hasKnownChunk(UUID ownerUid, UUID worldUid, int chunkX, int chunkZ) {
        return ChunkBlockView.getSharedChunk(worldUid, chunkX, chunkZ) != null;
    }

    public boolean hasOwnerChunk(UUID ownerUid, UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) {
            return false;
        }
        UUID owner = ownerUid != null ? ownerUid : defaultOwner;
        // Unlike hasKnownChunk, this checks only the owner's own stamps.
        Map<UUID, Map<Long, Stamp>> byWorld = this.snapshotStamps.get(owner);
        if (byWorld == null) {
            return false;
        }
        Map<Long, Stamp> snapshots = byWorld.get(worldUid);
        return snapshots != null && snapshots.containsKey(ChunkCache.chunkKey(chunkX, chunkZ));
    }

    public void requestBackfill(Player player, int radiusChunks) {
        if (player == null) {
            return;
        }
        UUID owner = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = this.lastBackfill.get(owner);
        if (last != null && now - last < 1000L) {
            return;
        }
        // The time is stored before snapshotting, so an attempt that queues nothing still starts
        // the one-second throttle.
        this.lastBackfill.put(owner, now);
        this.snapshotRadius(player, radiusChunks);
    }

    public boolean hasKnownData(UUID ownerUid, UUID worldUid) {
        return this.hasAnyChunk(ownerUid, worldUid);
    }

    public boolean hasAnyChunk(UUID ownerUid, UUID worldUid) {
        // The owner argument is ignored; the answer is whether the shared store has any chunk in
        // the world.
        return ChunkBlockView.hasAnyChunk(worldUid);
    }

    public void clearOwner(UUID ownerUid) {
        if (ownerUid == null) {
            return;
        }
        this.lastBackfill.remove(ownerUid);
        this.snapshotStamps.remove(ownerUid);
        Map<UUID, Set<Long>> worlds = this.loadedChunks.remove(ownerUid);
        if (worlds != null) {
            for (Map.Entry<UUID, Set<Long>> entry : worlds.entrySet()) {
                UUID worldUid = entry.getKey();
                for (long chunk : entry.getValue()) {
                    // This reverses chunkKey: the high 32 bits give x, and the int cast keeps the
                    // low 32 bits as z.
                    int cx = (int)(chunk >> 32);
                    int cz = (int)chunk;
                    ChunkBlockView.unloadSharedChunk(worldUid, cx, cz);
                }
            }
        }
        // The other per-player trackers are cleared here too, so one call releases everything held
        // for the owner.
        DiggingLedger.getInstance().cleanup(ownerUid);
        MutationTracker.getInstance().cleanup(ownerUid);
    }

    public void touchNearbyChunks(Player player, int radiusChunks) {
        if (player == null || !player.isOnline()) {
            return;
        }
        World world = player.getWorld();
        Location loc = player.getLocation();
        if (world == null || loc == null) {
            return;
        }
        UUID worldUid = world.getUID();
        UUID owner = player.getUniqueId();
        // The radius is clamped to 1..4 chunks, so between 3x3 and 9x9 chunks are touched.
        int radius = Math.max(1, Math.min(4, radiusChunks));
        int centerX = loc.getBlockX() >> 4;
        int centerZ = loc.getBlockZ() >> 4;
        long now = System.currentTimeMillis();
        for (int dx = -radius; dx <= radius; ++dx) {
            for (int dz = -radius; dz <= radius; ++dz) {
                int cx = centerX + dx;
                int cz = centerZ + dz;
                ChunkData chunk = ChunkBlockView.getSharedChunk(worldUid, cx, cz);
                if (chunk != null) {
                    // The shared chunk's timestamp is bumped whether or not this owner holds it.
                    chunk.setTimestamp(now);
                }
                // Refreshes the owner's stamp as a side effect
                this.isChunkFresh(owner, worldUid, cx, cz);
            }
        }
    }

    public void cleanupStale() {
    }

    /**
     * Must run on a thread where world and chunk access is allowed, because snapshots are taken
     * here. It returns how many chunks were queued, not how many were finally added.
     */
    public int snapshotRadiusAsync(Player player, int radiusChunks, Plugin plugin) {
        if (player == null || !player.isOnline() || plugin == null) {
            return 0;
        }
        World world = player.getWorld();
        if (world == null) {
            return 0;
        }
        int radius = Math.max(1, Math.min(4, radiusChunks));
        Location loc = player.getLocation();
        if (loc == null) {
            return 0;
        }
        int cx0 = loc.getBlockX() >> 4;
        int cz0 = loc.getBlockZ() >> 4;
        UUID worldUid = world.getUID();
        UUID owner = player.getUniqueId();
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight();
        ArrayList<SnapshotTask> tasks = new ArrayList<SnapshotTask>((radius * 2 + 1) * (radius * 2 + 1));
        for (int dx = -radius; dx <= radius; ++dx) {
            for (int dz = -radius; dz <= radius; ++dz) {
                int cx = cx0 + dx;
                int cz = cz0 + dz;
                try {
                    // Chunks that aren't loaded, and chunks the owner already has, are skipped; a
                    // failure on one chunk skips just that chunk.
                    if (!world.isChunkLoaded(cx, cz) || this.hasOwnerChunk(owner, worldUid, cx, cz)) continue;
                    Chunk chunk = world.getChunkAt(cx, cz);
                    // Heightmap and biome data are left out, since only block types and block data
                    // are read later.
                    ChunkSnapshot bukkitSnap = chunk.getChunkSnapshot(false, false, false);
                    tasks.add(new SnapshotTask(owner, worldUid, cx, cz, bukkitSnap, minY, maxY));
                } catch (Throwable throwable) {}
            }
        }
        if (tasks.isEmpty()) {
            return 0;
        }
        // Converting the snapshots happens off the calling thread; every chunk in the batch gets
        // the same timestamp.
        EntityTeleporter.runAsync(plugin, () -> {
            long now = System.currentTimeMillis();
            for (SnapshotTask t : tasks) {
                try {
                    BlockSections snapshot = ChunkCache.buildSnapshot(t.bukkitSnapshot, t.chunkX, t.chunkZ, t.minY, t.maxY);
                    snapshot.setTimestamp(now);
                    this.addChunk(t.owner, t.worldUid, t.chunkX, t.chunkZ, snapshot);
                } catch (Throwable throwable) {}
            }
        });
        return tasks.size();
    }

    /**
     * Turns a Bukkit snapshot into BlockSections with absolute block coordinates, leaving out air
     * and blocks whose encoded id is 0.
     */
    private static BlockSections buildSnapshot(ChunkSnapshot bukkitSnap, int chunkX, int chunkZ, int minY, int maxY) {
        BlockSections snapshot = new BlockSections();
        if (bukkitSnap == null) {
            return snapshot;
        }
        int minSection = minY >> 4;
        // maxY is exclusive. For example, minY -64 and maxY 320 give sections -4 through 19, which
        // is 24 sections.
        int maxSection = maxY - 1 >> 4;
        for (int section = minSection; section <= maxSection; ++section) {
            if (ChunkCache.isSectionEmpty(bukkitSnap, section, minSection)) continue;
            // The clamp keeps the loop inside the world height when the limits don't fall on a
            // section edge.
            int y0 = Math.max(minY, section << 4);
            int y1 = Math.min(maxY, (section << 4) + 16);
            for (int y = y0; y < y1; ++y) {
                for (int x = 0; x < 16; ++x) {
                    for (int z = 0; z < 16; ++z) {
                        try {
                            Material m = bukkitSnap.getBlockType(x, y, z);
                            if (m == null || m.isAir()) continue;
                            // Block data is encoded only for materials that BlockStatePacker marks
                            // as needing state; the rest are encoded from the material alone.
                            int id = BlockStatePacker.requiresState(m) ? BlockAccess.encodeBlockData(bukkitSnap.getBlockData(x, y, z), m) : BlockAccess.encodeMaterial(m);
                            if (id == 0) continue;
                            snapshot.setBlock((chunkX << 4) + x, y, (chunkZ << 4) + z, id);
                        }
                        catch (Throwable throwable) {
                        }
                    }
                }
            }
        }
        return snapshot;
    }

    private static boolean isSectionEmpty(ChunkSnapshot bukkitSnap, int section, int minSection) {
        try {
            // ChunkSnapshot counts sections from the bottom of the world starting at 0, so the
            // absolute section is shifted by minSection.
            return bukkitSnap.isSectionEmpty(section - minSection);
        }
        catch (Throwable throwable) {
            // If the check fails, the section is scanned rather than skipped.
            return false;
        }
    }

    public int snapshotRadius(Player player, int radiusChunks) {
        if (player == null || !player.isOnline()) {
            return 0;
        }
        Main plugin = Main.getInstance();
        if (plugin == null) {
            return 0;
        }
        // On the primary thread the snapshot runs right away and its count is returned. Otherwise
        // it is scheduled on the player's thread and 0 is returned, because the count isn't known
        // yet.
        if (Bukkit.isPrimaryThread()) {
            return this.snapshotRadiusAsync(player, radiusChunks, plugin);
        }
        EntityTeleporter.runForEntity(plugin, player, () -> this.snapshotRadiusAsync(player, radiusChunks, plugin));
        return 0;
    }

    public int chunkCount() {
        // This counts owners that hold at least one chunk, not individual chunks.
        return this.loadedChunks.size();
    }

    // Packs chunk x into the high 32 bits and chunk z into the low 32 bits
    private static long chunkKey(int x, int z) {
        // Masking z stops sign extension from overwriting the x bits. For example, x=1 and z=-1
        // give 0x00000001FFFFFFFF.
        return (long)x << 32 | (long)z & 0xFFFFFFFFL;
    }

    private static final class Stamp {
        /**
         * volatile lets a refresh written by isChunkFresh on one thread be seen by readers on
         * other threads without locking.
         */
        volatile long timestamp;

        Stamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Holds what was captured on the calling thread so the background task can convert it.
     */
    private record SnapshotTask(UUID owner, UUID worldUid, int chunkX, int chunkZ, ChunkSnapshot bukkitSnapshot, int minY,
                                int maxY) {
    }
}
