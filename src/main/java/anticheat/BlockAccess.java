package anticheat;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Thread-safe block access system.
 * Bukkit API is not thread-safe, so block types must not be read from async threads.
 * 
 * This system maintains a thread-safe cache of block materials that is updated
 * on the main thread via events, allowing async code to safely check block types.
 */
public class BlockAccess implements Listener {

    private static BlockAccess instance;
    
    // Thread-safe cache: packed world + block coordinates key -> cached material
    private final Map<Long, CachedMaterial> cache = new ConcurrentHashMap<>();
    
    // Cache entry TTL - entries older than this are considered stale
    private static final long STALE_AGE_MS = 35_000;

    // Entries older than this are removed by cleanup()
    private final long CLEANUP_INTERVAL_MS = 15_000;

    /**
     * Marks an unfilled slot in PACKET_ID_CACHE. A real encoding is never 0 in the table, because
     * failed encodings are not stored.
     */
    private static final int EMPTY_PACKET_ID = Integer.MIN_VALUE;
    /**
     * Indexed directly by global block id, covering ids 1..65535.
     */
    private static final int[] PACKET_ID_CACHE = new int[65536];
    private static final Material[] MATERIAL_VALUES = Material.values();
    private final ChunkCache blockStore = ChunkCache.getInstance();

    public static BlockAccess getInstance() {
        if (instance == null) {
            instance = new BlockAccess();
        }
        return instance;
    }

    static {
        java.util.Arrays.fill(PACKET_ID_CACHE, EMPTY_PACKET_ID);
    }

    /**
     * Get block material, first from the packed block store, then from the cache.
     * If not cached or stale, the block is read from the world on the main thread;
     * on other threads the last cached value is returned.
     * 
     * @param location The block location
     * @return The block material, or AIR if not cached and off the main thread
     */
    public Material getBlock(Location location) {
        if (location == null || location.getWorld() == null) return Material.AIR;
        
        World world = location.getWorld();
        int packedId = blockStore.getBlockId(world.getUID(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // A packed id of 0 means the store holds nothing for this block. An undecodable id also
        // falls through to the TTL cache.
        if (packedId != 0) {
            Material packedMaterial = decodeCachedMaterial(packedId);
            if (packedMaterial != null) return packedMaterial;
        }

        long key = locationKey(location);

        CachedMaterial cached = cache.get(key);
        if (cached != null && !cached.isStale()) {
            return cached.material;
        }
        
        // Cache miss or stale - try to refresh if on main thread
        if (Bukkit.isPrimaryThread()) {
            // Safe to call Bukkit API from main thread
            Material actual = location.getBlock().getType();
            // This refreshes only the TTL cache; the block store is written only through
            // updateBlock().
            cache.put(key, new CachedMaterial(actual));
            return actual;
        } else {
            // Async thread - return cached value or AIR
            // The main thread will update this via events
            return cached != null ? cached.material : Material.AIR;
        }
    }
    
    /**
     * Get block material by world and coordinates (avoids creating Location object).
     */
    public Material getBlock(World world, int x, int y, int z) {
        if (world == null) return Material.AIR;
        
        int packedId = blockStore.getBlockId(world.getUID(), x, y, z);
        if (packedId != 0) {
            Material packedMaterial = decodeCachedMaterial(packedId);
            if (packedMaterial != null) return packedMaterial;
        }

        long key = blockKey(world.getUID(), x, y, z);
        
        CachedMaterial cached = cache.get(key);
        if (cached != null && !cached.isStale()) {
            return cached.material;
        }
        
        if (Bukkit.isPrimaryThread()) {
            Material actual = world.getBlockAt(x, y, z).getType();
            cache.put(key, new CachedMaterial(actual));
            return actual;
        }
        
        return cached != null ? cached.material : Material.AIR;
    }
    
    /**
     * Get cached block material with a default fallback.
     */
    public Material getBlockSafe(Location location, Material defaultMaterial) {
        if (location == null || location.getWorld() == null) return defaultMaterial;
        
        Material mat = getBlock(location);
        // getBlock() never returns null here, so the default applies only for a missing location
        // or world.
        return mat != null ? mat : defaultMaterial;
    }
    
    /**
     * Get cached block material by world and coordinates with a default fallback.
     */
    public Material getBlockSafe(World world, int x, int y, int z, Material defaultMaterial) {
        if (world == null) return defaultMaterial;
        
        Material mat = getBlock(world, x, y, z);
        return mat != null ? mat : defaultMaterial;
    }
    
    /**
     * Check if a block is solid.
     */
    public boolean isSolid(Location location) {
        Material mat = getBlock(location);
        return mat != null && mat.isSolid();
    }

    public void updateBlock(Location location, Material material) {
        if (location == null || location.getWorld() == null || material == null) return;

        // This material-only encoding is kept off the main thread or if reading the live block
        // throws.
        int encoded = encodeMaterial(material);
        try {
            if (Bukkit.isPrimaryThread()) {
                Block block = location.getBlock();
                // The material argument wins over the live block's type. Block data adds state
                // only when BlockStatePacker requires state for that material.
                if (block != null) encoded = encodeBlockData(block.getBlockData(), material);
            }
        } catch (Throwable ignored) {}

        // Cobweb changes are reported separately to MutationTracker.
        if (material == Material.COBWEB) {
            MutationTracker.getInstance().noteWebChange(
                    location.getWorld().getUID(),
                    location.getBlockX(),
                    location.getBlockY(),
                    location.getBlockZ());
        }

        // Only the block store is written. Callers that also need the TTL cache cleared must
        // invalidate it themselves.
        blockStore.updateBlock(location.getWorld().getUID(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), encoded);
    }

    public static int encodeMaterial(Material material) {
        if (material == null) return 0;
        return BlockStatePacker.fromStateText(material, null);
    }

    public static int encodeBlockData(BlockData blockData, Material material) {
        if (material == null) {
            material = blockData != null ? blockData.getMaterial() : null;
        }
        if (material == null) return 0;
        if (blockData != null && BlockStatePacker.requiresState(material)) {
            try {
                return BlockStatePacker.fromStateText(material, blockData.getAsString());
            } catch (Throwable ignored) {
                return encodeMaterial(material);
            }
        }
        return encodeMaterial(material);
    }

    public static int encodePacketBlockId(int packedBlockId) {
        if (packedBlockId == 0) return encodeMaterial(Material.AIR);
        // Ids outside the table's range are encoded every time without caching.
        if (packedBlockId <= 0 || packedBlockId >= PACKET_ID_CACHE.length) {
            return encodeGlobalId(packedBlockId);
        }
        int cached = PACKET_ID_CACHE[packedBlockId];
        if (cached != EMPTY_PACKET_ID) return cached;
        int encoded = encodeGlobalId(packedBlockId);
        // A failed encoding (0) is left uncached, so that id is retried on the next call.
        if (encoded != 0) PACKET_ID_CACHE[packedBlockId] = encoded;
        return encoded;
    }

    private static int encodeGlobalId(int globalId) {
        try {
            return BlockStateEncoder.encode(globalId);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static Material decodeCachedMaterial(int encoded) {
        // Material codes are 1-based, so code 0 gives index -1 and returns null.
        int index = BlockStatePacker.materialCode(encoded) - 1;
        if (index < 0 || index >= MATERIAL_VALUES.length) return null;
        return MATERIAL_VALUES[index];
    }
    
    /**
     * Invalidate cache for a location (force refresh on next access).
     */
    public void invalidate(Location location) {
        if (location == null || location.getWorld() == null) return;
        cache.remove(locationKey(location));
    }
    
    /**
     * Invalidate cache around a location (useful after block events).
     */
    public void invalidateAround(Location location, int radius) {
        if (location == null || location.getWorld() == null) return;
        
        World world = location.getWorld();
        // Visits (2r+1)^3 blocks, so radius 1 clears 27 entries. A negative radius visits none.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    invalidate(new Location(world, 
                        location.getBlockX() + x, 
                        location.getBlockY() + y, 
                        location.getBlockZ() + z));
                }
            }
        }
    }
    
    /**
     * Pack a location into a long key (avoids string allocation).
     */
    private long locationKey(Location loc) {
        long worldId = loc.getWorld() != null ? loc.getWorld().getUID().getLeastSignificantBits() : 0;
        // The x and z masks keep only the low 26 bits, so negative coordinates keep their
        // two's-complement bits (x = -1 gives 0x3FFFFFF), and coordinates 2^26 apart share a key.
        long x = loc.getBlockX() & 0x3FFFFFF; // 26 bits
        // The 2048 offset maps y from -2048..2047 onto 0..4095 so it fits 12 bits; y = -64 becomes
        // 1984.
        long y = (loc.getBlockY() + 2048) & 0xFFF; // 12 bits (0-4095 after offset)
        long z = loc.getBlockZ() & 0x3FFFFFF; // 26 bits
        // Combine: low bits of the world UUID + coordinates
        return (worldId * 73428767L) ^ (x << 38) ^ (z << 12) ^ y;
    }
    
    /**
     * Pack a block position in a world into a long key.
     */
    private long blockKey(java.util.UUID worldId, int x, int y, int z) {
        long world = worldId != null ? worldId.getLeastSignificantBits() : 0;
        x = x & 0x3FFFFFF;
        y = (y + 2048) & 0xFFF;
        z = z & 0x3FFFFFF;
        // Must stay identical to locationKey for the same block.
        return (world * 73428767L) ^ ((long)x << 38) ^ ((long)z << 12) ^ y;
    }
    
    /**
     * Clean up stale entries from the cache.
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        // Removes entries older than 15 s, sooner than the 35 s after which isStale() rejects
        // them.
        cache.entrySet().removeIf(e -> (now - e.getValue().timestamp) > CLEANUP_INTERVAL_MS);
    }

    // ============================================================
    // Event Listeners - Keep cache updated on main thread
    // ============================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        updateBlock(event.getBlockPlaced().getLocation(), event.getBlockPlaced().getType());
        // The block store was updated above; this drops the placed block and its neighbours from
        // the TTL cache.
        invalidateAround(event.getBlockPlaced().getLocation(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        updateBlock(event.getBlock().getLocation(), Material.AIR);
        invalidateAround(event.getBlock().getLocation(), 1);
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        updateBlock(event.getBlock().getLocation(), Material.AIR);
        invalidateAround(event.getBlock().getLocation(), 1);
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        updateBlock(event.getBlock().getLocation(), event.getNewState().getType());
        invalidateAround(event.getBlock().getLocation(), 1);
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFromTo(BlockFromToEvent event) {
        // Liquid flow
        invalidate(event.getToBlock().getLocation());
        updateBlock(event.getToBlock().getLocation(), event.getBlock().getType());
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        // Invalidate on physics update
        invalidate(event.getBlock().getLocation());
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        int tick = currentServerTick();
        Block piston = event.getBlock();
        // Activity is keyed by piston coordinates and tick only, with no world.
        PistonTracker.notePistonActivity(piston.getX(), piston.getY(), piston.getZ(), tick);
        for (Block block : event.getBlocks()) {
            // The TTL entry is dropped first, so a later read cannot return the pre-move type
            // while the block store holds the new one.
            invalidate(block.getLocation());
            updateBlock(block.getLocation(), Material.AIR);
        }
        for (Block block : event.getBlocks()) {
            Location dest = block.getRelative(event.getDirection()).getLocation();
            invalidate(dest);
            updateBlock(dest, block.getType());
        }
        invalidate(piston.getLocation());
        updateBlock(piston.getLocation(), piston.getType());
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        int tick = currentServerTick();
        Block piston = event.getBlock();
        PistonTracker.notePistonActivity(piston.getX(), piston.getY(), piston.getZ(), tick);
        for (Block block : event.getBlocks()) {
            invalidate(block.getLocation());
            updateBlock(block.getLocation(), Material.AIR);
        }
        for (Block block : event.getBlocks()) {
            Location dest = block.getRelative(event.getDirection()).getLocation();
            invalidate(dest);
            updateBlock(dest, block.getType());
        }
        invalidate(piston.getLocation());
        updateBlock(piston.getLocation(), piston.getType());
    }

    // Looks up a static Bukkit method by reflection; falls back to wall-clock ticks (50 ms each)
    private static int currentServerTick() {
        try {
            // The method name is XOR-decoded at call time, and the method is invoked as a static
            // method with no arguments.
            Method current = Bukkit.class.getMethod(new String(decryptString("Q1+6VA63rBpKvL7YdWM=")));
            Object value = current.invoke(null);
            if (value instanceof Integer) return (Integer) value;
            if (value instanceof Number) return ((Number) value).intValue();
        } catch (Throwable ignored) {
        }
        // At 20 ticks per second one tick is 50 ms. The int cast keeps only the low 32 bits, so
        // the value can wrap or be negative.
        return (int) (System.currentTimeMillis() / 50L);
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) {
            Location loc = block.getLocation();
            // Only the block store is updated; TTL entries for exploded blocks expire or are
            // refreshed on their own.
            updateBlock(loc, Material.AIR);
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Drop the block store's data for the unloaded chunk
        Chunk chunk = event.getChunk();
        // Cached TTL entries for the chunk remain until cleanup() or staleness removes them.
        blockStore.removeChunk(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
    }

    // ===== Inner Class =====

    /**
     * Cached material with timestamp for TTL.
     */
    private static class CachedMaterial {
        final Material material;
        final long timestamp;
        CachedMaterial(Material material) {
            this.material = material;
            this.timestamp = System.currentTimeMillis();
        }
        boolean isStale() {
            // Stale only when strictly older than 35 000 ms; the timestamp is fixed at creation.
            return System.currentTimeMillis() - timestamp > STALE_AGE_MS;
        }
    }
    
    private static byte[] decryptString(String encoded) {
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        byte[] key = {0x52, 0x2E, (byte)0x9D, 0x5E, 0x5D, (byte)0xB1, (byte)0xC5, 0x00, 0x7B, (byte)0xCA, (byte)0xA4, (byte)0xC7, 0x39, 0x2D, 0x3D, 0x3A};
        // The 16-byte key repeats, so byte i is XORed with key[i % 16].
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }

}
