package anticheat;

import org.bukkit.Material;

/**
 * Callers treat a null material as an unknown block, never as a specific one.
 */
public interface BlockView {
    Material getMaterial(int x, int y, int z);

    default Material getBlockType(int x, int y, int z) {
        return getMaterial(x, y, z);
    }

    int getBlockId(int x, int y, int z);

    boolean isKnown(int x, int y, int z);

    boolean hasKnownData();

    /**
     * A null material is never solid.
     */
    default boolean isSolid(int x, int y, int z) {
        Material m = getMaterial(x, y, z);
        return m != null && m.isSolid();
    }

    // Unknown (null) materials count as air.
    default boolean isAir(int x, int y, int z) {
        Material m = getMaterial(x, y, z);
        return m == null || m.isAir() || m == Material.AIR;
    }

    default boolean isLiquid(int x, int y, int z) {
        Material m = getMaterial(x, y, z);
        // A null material is not liquid.
        return m == Material.WATER || m == Material.LAVA;
    }

    default int fluidLevel(int x, int y, int z) {
        // Any water or lava reports the full level 8, with no distinction between flowing levels;
        // everything else reports 0.
        return isLiquid(x, y, z) ? 8 : 0;
    }

    default boolean isFluid(int x, int y, int z, boolean lava) {
        Material m = getMaterial(x, y, z);
        if(lava) {
            return m == Material.LAVA;
        }
        return m == Material.WATER;
    }
}
