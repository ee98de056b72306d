/*
 * Classifies Bukkit block materials into collision and shape categories, either directly or by
 * looking up the material at a world position through the shared BlockAccess instance. Most
 * predicates combine Material.isSolid with checks on whether the enum constant's name contains
 * substrings produced by decryptString, so results follow naming patterns rather than lists of
 * exact materials. The World-and-coordinate and Location overloads only resolve the material and
 * hand it to the Material versions, and return 0 or false when the world or location is null.
 * isCobwebAt instead scans every block cell overlapped by a player-sized box.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public final class BlockShapes {

    /**
     * Half of the player's horizontal width in blocks; together with PLAYER_HEIGHT it sizes the
     * box that isCobwebAt checks.
     */
    private static final double PLAYER_HALF_WIDTH = 0.3;
    private static final double PLAYER_HEIGHT = 1.8;

    private BlockShapes() {}

    /**
     * Resolves the material at loc through BlockAccess and returns its bit mask; a null location
     * gives 0.
     */
    public static int getFlags(Location loc) {
        if (loc == null) return 0;
        Material m = BlockAccess.getInstance().getBlock(loc);
        return getFlags(m);
    }

    public static int getFlags(World world, int x, int y, int z) {
        if (world == null) {
            return 0;
        }
        // Wraps the integer coordinates in a Location so that the Location overload does the
        // lookup.
        return getFlags(new Location(world, x, y, z));
    }

    /**
     * Builds a mask of independent bits: 1 when the material is solid, and 2, 4, 8 or 0x10 when
     * the name contains the matching decoded substrings. Several bits can be set at once, e.g. a
     * solid material whose name matches only the 4 check yields 1 | 4 = 5.
     */
    public static int getFlags(Material m) {
        if (m == null) return 0;
        int f = 0;
        String name = m.name();

        if (m.isSolid()) {
            f |= 1;
        }
        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            f |= 2;
        }
        if (name.contains(new String(decryptString("")))) {
            f |= 4;
        }
        if (name.contains(new String(decryptString("")))) {
            f |= 8;
        }
        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            f |= 0x10;
        }
        return f;
    }

    /**
     * True when the name contains either of two decoded substrings; null gives false.
     */
    public static boolean isSlab(Material m) {
        return m != null && (m.name().contains(new String(decryptString("")))
                || m.name().contains(new String(decryptString(""))));
    }

    public static boolean isStair(Material m) {
        return m != null && m.name().contains(new String(decryptString("")));
    }

    /**
     * Water, lava and bubble columns match by constant; any other material matches when its name
     * contains one of two decoded substrings.
     */
    public static boolean isLiquid(Material m) {
        if (m == null) return false;
        switch (m) {
            case WATER:
            case LAVA:
            case BUBBLE_COLUMN:
                return true;
            default:
                String name = m.name();
                return name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")));
        }
    }

    /**
     * The order matters: liquids and slab or stair matches are rejected first, so they return
     * false even when solid or when their names also match the later checks. Otherwise a match on
     * any of five name substrings gives true, and anything else falls back to isSolid.
     */
    public static boolean isWallLike(Material m) {
        if (m == null) return false;
        String name = m.name();
        if (isLiquid(m)) {
            return false;
        }
        if (isSlab(m) || isStair(m)) {
            return false;
        }
        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))) {
            return true;
        }
        return m.isSolid();
    }

    public static boolean isWallLike(World world, int x, int y, int z) {
        if (world == null) {
            return false;
        }
        BlockAccess c = BlockAccess.getInstance();
        return isWallLike(c.getBlock(world, x, y, z));
    }

    /**
     * Unlike isWallLike, this uses the name substrings alone and ignores solidity, liquids and
     * slab or stair status.
     */
    public static boolean isDefiniteWallShape(Material m) {
        if (m == null) return false;
        String name = m.name();
        return name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")));
    }

    public static boolean isDefiniteWallShape(World world, int x, int y, int z) {
        if (world == null) {
            return false;
        }
        return isDefiniteWallShape(BlockAccess.getInstance().getBlock(world, x, y, z));
    }

    /**
     * Scans each block cell the player box overlaps, with x and z reaching 0.3 either side of the
     * position and y running from the feet to 1.8 above. For example, x = 10.2 gives minX =
     * floor(9.9) = 9 and maxX = floor(10.5) = 10, so two columns are checked. Returns true at the
     * first cobweb found; a null location or world gives false.
     */
    public static boolean isCobwebAt(Location loc) {
        if (loc != null) {
            if (loc.getWorld() != null) {
                World world = loc.getWorld();
                BlockAccess c = BlockAccess.getInstance();
                double xx = loc.getX();
                int minX = (int) Math.floor(xx - PLAYER_HALF_WIDTH);
                int maxX = (int) Math.floor(loc.getX() + PLAYER_HALF_WIDTH);
                double d = loc.getZ();
                int minZ = (int) Math.floor(d - PLAYER_HALF_WIDTH);
                int maxZ = (int) Math.floor(loc.getZ() + PLAYER_HALF_WIDTH);
                int minY = (int) Math.floor(loc.getY());
                // For y = 64.0 this is floor(65.8) = 65, so cells 64 and 65 are both checked and
                // the cell holding the top of the head is included.
                int maxY = (int) Math.floor(loc.getY() + PLAYER_HEIGHT);

                for (int xi = minX; xi <= maxX; xi++) {
                    for (int zi = minZ; zi <= maxZ; zi++) {
                        for (int yi = minY; yi <= maxY; yi++) {
                            Material m = c.getBlock(world, xi, yi, zi);
                            if (m == Material.COBWEB) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * True for cobweb, scaffolding, ladder and vine by identity, or when the name contains any of
     * five decoded substrings; everything else, including null, is false.
     */
    public static boolean isComplex(Material m) {
        if (m == null) return false;
        String name = m.name();
        if (m == Material.COBWEB || m == Material.SCAFFOLDING || m == Material.LADDER) {
            return true;
        }
        if (m == Material.VINE) {
            return true;
        }
        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            return true;
        }
        if (name.contains(new String(decryptString("")))) {
            return true;
        }
        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            return true;
        }
        return false;
    }

    public static boolean isComplex(World world, int x, int y, int z) {
        if (world == null) {
            return false;
        }
        return isComplex(BlockAccess.getInstance().getBlock(world, x, y, z));
    }

    /**
     * Differs from isWallLike because slabs and stairs count as collision here instead of being
     * excluded. Liquids are still rejected first, then five name substrings are checked, and
     * isSolid decides the rest.
     */
    public static boolean isScanCollision(Material m) {
        if (m == null) return false;
        if (isLiquid(m)) {
            return false;
        }
        if (isSlab(m) || isStair(m)) {
            return true;
        }
        String name = m.name();
        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            return true;
        }
        if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))) {
            return true;
        }
        return m.isSolid();
    }

    public static boolean isScanCollision(World world, int x, int y, int z) {
        if (world == null) {
            return false;
        }
        return isScanCollision(BlockAccess.getInstance().getBlock(world, x, y, z));
    }

    public static boolean isScanCollision(Location loc) {
        if (loc == null) {
            return false;
        }
        return isScanCollision(BlockAccess.getInstance().getBlock(loc));
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String encoded) {
        java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
        byte[] bytes = decoder.decode(encoded);
        int length = bytes.length;
        byte[] key = new byte[16];
        key[0] = (byte) 0x00;
        key[1] = (byte) 0x00;
        key[2] = (byte) 0x00;
        key[3] = (byte) 0x00;
        key[4] = (byte) 0x00;
        int p = 1 + 8;
        key[5] = (byte) 0x00;
        int v = 5 + 6;
        int r = 9 + 4;
        key[6] = (byte) 0x00;
        int d = 0 + 5;
        key[7] = (byte) 0x00;
        int a = 8 + 5;
        key[8] = (byte) 0x00;
        key[9] = (byte) 0x00;
        key[10] = (byte) 0x00;
        key[11] = (byte) 0x00;
        key[12] = (byte) 0x00;
        key[13] = (byte) 0x00;
        key[14] = (byte) 0x00;
        if (79 % 9 - 7 != 0);
        key[15] = (byte) 0x00;
        int j = 0;
        for (int i = 0; i < length; i++) {
            int q = i;
            if (43 % 4 - 3 != 0);
            byte o = bytes[i];
            int y = i;
            if (56 % 3 - 2 != 0);
            // Each byte is XORed with the key byte at index i mod 16, so the key repeats over
            // input longer than 16 bytes. The decoded array is changed in place and returned.
            bytes[q] = (byte) (o ^ key[y % key.length]);
        }
        return bytes;
    }
}
