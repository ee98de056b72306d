/*
 * Decides whether a position rests on something by sampling block types at the center and at four
 * points 0.3 blocks out along x and z, in both the row containing the feet and the row below. One
 * hasSupportBelow overload reads blocks from a Location's World with a fixed 0.6 reach, and the
 * other reads them from a WorldCache with an adjustable reach. Both funnel every sample into
 * isSupportingType, which rejects fluids and cobwebs, accepts a few thin decorations at any
 * height, and accepts solid types only inside a vertical window above their top. The remaining
 * helpers classify single blocks by material or name.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class BlockSupport {

    /**
     * Half-width of the sampled footprint; at x=5.75 the +0.3 sample lands at 6.05, floor 6, so a
     * block in the neighbouring column can count as support.
     */
    private static final double SUPPORT_OFFSET = 0.3;

    /**
     * Center first, then the four axis-aligned samples; diagonal corners are not sampled.
     */
    private static final double[][] SUPPORT_OFFSETS = {
        {0, 0},
        {-SUPPORT_OFFSET, 0},
        {SUPPORT_OFFSET, 0},
        {0, -SUPPORT_OFFSET},
        {0, SUPPORT_OFFSET}
    };

    private BlockSupport() {}

    public static boolean hasSupportBelow(Location loc) {

        double x = loc.getX();
        double y = loc.getY();
        double z = loc.getZ();
        World world = loc.getWorld();
        // Without a world no block can be read, so the answer is no support.
        if (world == null) return false;

        for (double[] offset : SUPPORT_OFFSETS) {
            double checkX = x + offset[0];
            double checkZ = z + offset[1];

            // dy -1 and 0 check the row below the feet and the feet row: y=64.0 samples rows 63
            // and 64, so standing exactly on top of row 63 is found.
            for (int dy = -1; dy <= 0; dy++) {
                int bx = (int) Math.floor(checkX);
                int by = (int) Math.floor(y + dy);
                int bz = (int) Math.floor(checkZ);

                Block block = world.getBlockAt(bx, by, bz);
                if (isSupportingBlock(block, y)) return true;
            }
        }

        return false;
    }

    public static boolean hasSupportBelow(WorldCache world, double x, double y, double z) {
        // Uses the same 0.6 reach as the Location overload.
        return hasSupportBelow(world, x, y, z, 0.6);
    }

    public static boolean hasSupportBelow(WorldCache world, double x, double y, double z, double supportReach) {
        if (world == null) return false;
        for (double[] offset : SUPPORT_OFFSETS) {
            double checkX = x + offset[0];
            double checkZ = z + offset[1];

            for (int dy = -1; dy <= 0; dy++) {
                int bx = (int) Math.floor(checkX);
                int by = (int) Math.floor(y + dy);
                int bz = (int) Math.floor(checkZ);
                Material m = world.getBlockType(bx, by, bz);
                // Passes the integer row so the block's top is measured from the row actually
                // sampled.
                if (isSupportingType(m, by, y, supportReach)) return true;
            }
        }

        return false;
    }

    public static boolean isThinSupportDecoration(Location loc) {
        World world = loc.getWorld();
        int blockX = loc.getBlockX();
        // Reads only the single block at the Location's block coordinates, with no footprint
        // offsets.
        Block block = world.getBlockAt(blockX, loc.getBlockY(), loc.getBlockZ());
        Material type = block.getType();
        if (type.name().contains(new String(decryptString("")))) return true;
        if (type == Material.SNOW) return true;
        if (type == Material.LILY_PAD) return true;
        if (type == Material.SCAFFOLDING) return true;
        return type == Material.POWDER_SNOW;
    }

    public static boolean isThinSupportDecoration(WorldCache world, int x, int y, int z) {
        // A missing cache gives false rather than failing.
        if (world == null) return false;
        Material type = world.getBlockType(x, y, z);
        if (type.name().contains(new String(decryptString("")))) return true;
        if (type == Material.SNOW) return true;
        if (type == Material.LILY_PAD) return true;
        if (type == Material.SCAFFOLDING) return true;
        return type == Material.POWDER_SNOW;
    }

    public static boolean isClimbable(WorldCache world, double x, double y, double z) {
        if (world == null) return false;
        // Samples only the one block containing the position, with no footprint offsets, and
        // matches on name fragments of its material.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        double bzDouble = Math.floor(z);
        int bz = (int) bzDouble;
        Material type = world.getBlockType(bx, by, bz);
        String name = type.name();
        return name.contains(new String(decryptString(""))) ||
               name.contains(new String(decryptString(""))) ||
               name.contains(new String(decryptString(""))) ||
               name.contains(new String(decryptString(""))) ||
               name.contains(new String(decryptString(""))) ||
               name.contains(new String(decryptString("")));
    }

    private static boolean isSupportingBlock(Block block, double playerY) {
        Material type = block.getType();
        return isSupportingType(type, block.getY(), playerY, 0.6);
    }

    private static boolean isSupportingMaterial(Material type, int blockY, double playerY) {
        return isSupportingType(type, blockY, playerY, 0.6);
    }

    /**
     * Order matters: air, water, lava and cobweb are rejected first, then snow, lily pads,
     * scaffolding and one name family are accepted regardless of height, and only then do solid
     * types face the height window.
     */
    private static boolean isSupportingType(Material type, int blockY, double playerY, double supportReach) {
        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) return false;

        if (type == Material.COBWEB) {
            return false;
        }
        if (type == Material.SNOW || type.name().contains(new String(decryptString("")))) return true;
        if (type == Material.LILY_PAD) return true;
        if (type == Material.SCAFFOLDING) return true;

        if (type.isSolid()) {
            // Example for a full block in row 63: the top is 64.0, so y=64.0 passes (0 < 0.6 and
            // 64.0 >= 63.9), y=64.7 fails the reach, and y=63.85 fails the lower bound.
            double blockTop = blockY + 1.0;
            String name = type.name();

            // Half-height blocks have their top at blockY + 0.5
            if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
                // For these name matches the top sits at row + 0.5, e.g. 63.5, and the same window
                // is applied to that lower top.
                blockTop = blockY + 0.5;
                return playerY - blockTop < supportReach && playerY >= blockTop - 0.1;
            }
            return playerY - blockTop < supportReach && playerY >= blockTop - 0.1;
        }

        // Non-solid types not accepted above give no support.
        return false;
    }
    private static byte[] decryptString(String data) {
        // Base64-decodes the input, then XORs each byte with a repeating 16-byte key and returns
        // the decoded array.
        byte[] enc = Base64.getDecoder().decode(data);
        byte[] k = new byte[16]; // placeholder key
        for (int idx = 0; idx < enc.length; idx++) enc[idx] ^= k[idx % k.length];
        return enc;
    }
}
