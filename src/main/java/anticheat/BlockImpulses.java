/*
 * Scans the 27 blocks in the 3×3×3 cube around a location and, for each block whose shape code is
 * 32 or whose name passes a name test, emits three velocity impulses of falling strength along
 * that block's facing. addToStarts turns those impulses into absolute start points on a caller's
 * list. Push strengths depend on whether the physics profile's family string passes a set of
 * string tests. Facing comes from the packed block state when it holds 0..5, otherwise from name
 * tests, and defaults to +Y.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Produces velocity impulses from nearby directional blocks.
 *
 * <p>The output is used as extra start points for a search; the search
 * itself expands from these directions.
 */
public final class BlockImpulses {

    private BlockImpulses() {}

    /** Impulse direction encoding + strength. */
    public record Impulse(double dx, double dy, double dz, double openFactor) {}

    /**
     * Scans the 3×3×3 region around {@code from} and emits three impulses of
     * decreasing strength along the facing of each matching block.
     */
    public static List<Impulse> scan(WorldCache world, Location from, PhysicsMode physics) {
        // The capacity of 10 is only an initial size; a cube with many matching blocks adds three
        // entries per block.
        List<Impulse> out = new ArrayList<Impulse>(10);
        // A null world or location gives an empty list, so addToStarts then adds nothing.
        if (world == null || from == null) return out;
        // A null profile is treated as MODERN; a profile with a null family string always takes
        // the non-modern strengths.
        PhysicsMode p = physics == null ? PhysicsMode.MODERN : physics;
        boolean modern = p.family != null && (
            p.family.startsWith(new String(decryptString("")))
                || p.family.contains(new String(decryptString("")))
                || p.family.startsWith(new String(decryptString(""))));

        // Horizontal facings use openPush and vertical facings use slimeBurst: 0.36/0.22 for
        // modern and 0.28/0.15 otherwise.
        double openPush = modern ? 0.36 : 0.28;
        double slimeBurst = modern ? 0.22 : 0.15;

        // The loops visit offsets -1..1 on every axis, so the block containing the location is
        // scanned too.
        int bx = from.getBlockX();
        int by = from.getBlockY();
        int bz = from.getBlockZ();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material mat = world.getBlockType(bx + dx, by + dy, bz + dz);
                    if (mat == null) continue;
                    String name = mat.name();

                    // A packed id of zero or below means no packed state, so the shape is inferred
                    // from the material and facingOf falls back to the name.
                    int packed = world.getBlockId(bx + dx, by + dy, bz + dz);
                    int shape = packed > 0 ? BlockStatePacker.shape(packed) : BlockStatePacker.inferShape(mat);

                    if (shape == 32 || name.contains(new String(decryptString("")))) {
                        int facing = facingOf(packed, name);
                        double sx = 0, sy = 0, sz = 0;
                        // Facing codes: 0 is -Y, 1 is +Y, 2 is -Z, 3 is +Z, 4 is -X, and every
                        // other value is +X.
                        switch (facing) {
                            case 0 -> sy = -slimeBurst;
                            case 1 -> sy = slimeBurst;
                            case 2 -> sz = -openPush;
                            case 3 -> sz = openPush;
                            case 4 -> sx = -openPush;
                            default -> sx = openPush;
                        }
                        // The three impulses are scaled 1.0, 0.6 and 0.3, and openFactor follows
                        // openPush even for vertical facings. For example, modern with facing 3
                        // gives z pushes of 0.36, 0.216 and 0.108.
                        out.add(new Impulse(sx, sy, sz, openPush));
                        out.add(new Impulse(sx * 0.6, sy * 0.6, sz * 0.6, openPush * 0.6));
                        out.add(new Impulse(sx * 0.3, sy * 0.3, sz * 0.3, openPush * 0.3));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Appends each scanned impulse, offset from the given start point, to
     * {@code starts}.
     */
    public static void addToStarts(
        List<double[]> starts,
        double startX,
        double startY,
        double startZ,
        WorldCache world,
        Location from,
        PhysicsMode physics
    ) {
        // A null list returns before any scan is done.
        if (starts == null) return;
        List<Impulse> impulses = scan(world, from, physics);
        for (Impulse i : impulses) {
            // Each impulse is added to the start coordinates as a plain offset, so the start point
            // list grows by three per matching block.
            starts.add(new double[]{startX + i.dx(), startY + i.dy(), startZ + i.dz()});
        }
    }

    // --- helpers ---

    private static int facingOf(int packed, String name) {
        // Only a packed id above zero supplies a facing, taken from its extra field; anything
        // outside 0..5 uses the name fallback.
        int facing = packed > 0 ? BlockStatePacker.extra(packed) : -1;
        if (facing < 0 || facing > 5) {
            /* Fall back to the block name when the packed state carries no facing. */
            if (name != null) {
                if (name.contains(new String(decryptString("")))) return 0;
                if (name.contains(new String(decryptString(""))))   return 1;
                if (name.contains(new String(decryptString("")))) return 2;
                if (name.contains(new String(decryptString("")))) return 3;
                if (name.contains(new String(decryptString("")))) return 4;
                if (name.contains(new String(decryptString("")))) return 5;
            }
            // +Y is returned when the name is null or none of the name tests match.
            return 1; /* +Y default */
        }
        return facing;
    }

    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key that repeats by index
     * modulo 16.
     */
    private static byte[] decryptString(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int n = bytes.length;
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
        for (int i = 0; i < n; i++) {
            bytes[i] ^= key[i % 16];
        }
        return bytes;
    }
}
