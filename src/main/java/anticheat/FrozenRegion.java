/*
 * Takes a fixed copy of the known blocks from a BlockView inside a box and serves reads from that
 * copy. Positions that were unknown read back as air and id 0. mutate wraps the copy in an
 * OverlayBlockAccess.
 */
package anticheat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public final class FrozenRegion implements BlockView {
    private final Map<Long, Integer> blockIds;
    private final boolean hasKnownBlocks;

    /**
     * Bounds are inclusive on every axis, and the cost grows with the box volume. Only positions
     * the source reports as known are copied.
     */
    public FrozenRegion(BlockView source, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        HashMap<Long, Integer> copy = new HashMap<Long, Integer>();
        boolean known = false;
        if (source != null) {
            for (int x = minX; x <= maxX; ++x) {
                for (int y = minY; y <= maxY; ++y) {
                    for (int z = minZ; z <= maxZ; ++z) {
                        if (!source.isKnown(x, y, z)) continue;
                        known = true;
                        copy.put(FrozenRegion.blockKey(x, y, z), source.getBlockId(x, y, z));
                    }
                }
            }
        }
        this.blockIds = Collections.unmodifiableMap(copy);
        // The region still counts as having data when the source has data but none of it fell
        // inside the box.
        this.hasKnownBlocks = known || source != null && source.hasKnownData();
    }

    public FrozenRegion() {
        this.blockIds = Collections.emptyMap();
        this.hasKnownBlocks = false;
    }

    private FrozenRegion(Map<Long, Integer> blocks, boolean hasKnownBlocks) {
        // The blocks are copied into a new map, so later changes to the caller's map don't show
        // through.
        this.blockIds = Collections.unmodifiableMap(new HashMap<Long, Integer>(blocks));
        this.hasKnownBlocks = hasKnownBlocks;
    }

    public static FrozenRegion capture(BlockView source, int chunkRadius, int minY, int maxY) {
        if (source == null) {
            return new FrozenRegion();
        }
        int radius = Math.max(0, chunkRadius);
        // The radius is used directly as block offsets around the origin, so radius 2 copies x and
        // z from -2 to 2; a negative radius becomes 0.
        return new FrozenRegion(source, -radius, minY, -radius, radius, maxY, radius);
    }

    public static FrozenRegion capture(BlockView source, int chunkRadius, int minY, int maxY, int ignoredCenterY) {
        // When maxY is below minY, only the minY layer is captured.
        int safeMaxY = Math.max(minY, maxY);
        return FrozenRegion.capture(source, chunkRadius, minY, safeMaxY);
    }

    public static FrozenRegion captureRegion(BlockView source, int minX, int maxX, int minZ, int maxZ) {
        if (source == null) {
            return new FrozenRegion();
        }
        // y is fixed to 0..255, whatever height the world has.
        return new FrozenRegion(source, minX, 0, minZ, maxX, 255, maxZ);
    }

    public OverlayBlockAccess mutate() {
        return new OverlayBlockAccess(this);
    }

    // Packs x and z into 26 bits each and y into the low 12 bits
    private static long blockKey(int x, int y, int z) {
        // Coordinates are masked, so y=-64 is stored as 4032, and x values that differ by 2^26
        // share a key.
        return ((long)(x & 0x3FFFFFF) << 38) | ((long)(z & 0x3FFFFFF) << 12) | (long)(y & 0xFFF);
    }

    @Override
    public Material getMaterial(int x, int y, int z) {
        Integer id = this.blockIds.get(FrozenRegion.blockKey(x, y, z));
        if (id == null) {
            return Material.AIR;
        }
        Material material = BlockAccess.decodeCachedMaterial(id);
        // An id that can't be decoded reads as air, the same as an unknown position.
        return material != null ? material : Material.AIR;
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        Integer id = this.blockIds.get(FrozenRegion.blockKey(x, y, z));
        return id == null ? 0 : id;
    }

    @Override
    public boolean isKnown(int x, int y, int z) {
        return this.blockIds.containsKey(FrozenRegion.blockKey(x, y, z));
    }

    @Override
    public boolean hasKnownData() {
        return this.hasKnownBlocks || !this.blockIds.isEmpty();
    }
}
