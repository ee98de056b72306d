/*
 * Searches a clamped cube around a location for blocks whose material name contains a decoded
 * token, describing each as a zone with position, facing code and two flags. When a block is not
 * itself a head, it also adds the neighbouring head zone. tickPlayerInArea runs that scan at
 * radius 2 and passes each head zone's position and tick to PistonTracker, whose timedPushes later
 * reads those ticks to scale push vectors. Facing codes here follow the same 0 to 5 direction
 * order as PistonTracker.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

public final class PistonZoneScanner {

    private PistonZoneScanner() {}

    /**
     * Facing is a code from 0 to 5, while sticky and head come from name tokens and the block
     * shape; the accessors return the components unchanged.
     */
    public record PistonZone(int x, int y, int z, int facing, boolean sticky, boolean head) {
        public int x() {
            return x;
         }
        public int y() { return y;
         }
        public int z() { return z;
         }
        public int facing() {
            return facing;
         }
        public boolean sticky() {
             return sticky;
         }
    }

    public static List<PistonZone> scan(WorldCache world, Location origin, int radius) {
        List<PistonZone> out = new ArrayList<>(12);
        if (world == null || origin == null) { return out; }
        // Radius is clamped to 1..3, so a radius of 0 scans a 3x3x3 cube and 10 scans a 7x7x7 cube
        // of 343 cells.
        int r = Math.max(1, Math.min(3, radius));
        int bx = origin.getBlockX();
        int by = origin.getBlockY();
        int bz = origin.getBlockZ();
        for (int ox = -r; ox <= r; ox++) for (int oy = -r; oy <= r; oy++) for (int oz = -r; oz <= r; oz++) {
            int x = bx + ox, y = by + oy, z = bz + oz;
            Material m = world.getBlockType(x, y, z);
            if (m == null) { continue; }
            String name = m.name();
            if (!name.contains(new String(decryptString("")))) { continue; }
            int packed = world.getBlockId(x, y, z);
            // A positive packed id gives the shape from its state; otherwise the shape is inferred
            // from the material alone.
            int s = packed > 0 ? BlockStatePacker.shape(packed) : BlockStatePacker.inferShape(m);
            // Shape 34 or a name token marks the block as a head.
            boolean head = s == 34 || name.contains(new String(decryptString("")));
            boolean sticky = name.contains(new String(decryptString("")));
            int facing = facingFor(packed, name);

            out.add(new PistonZone(x, y, z, facing, sticky, head));
            // If not head, try to add matching head as well
            if (!head) {
                // Steps one block in the facing direction to look for a head in front of the
                // block; an added head copies this block's facing and sticky flag.
                int[] d = offsetFor(facing);
                int hx = x + d[0], hy = y + d[1], hz = z + d[2];
                Material h2 = world.getBlockType(hx, hy, hz);
                if (h2 != null && h2.name().contains(new String(decryptString("")))) {
                    out.add(new PistonZone(hx, hy, hz, facing, sticky, true));
                }
            }
        }
        return out;
    }

    public static void tickPlayerInArea(WorldCache world, Location origin, int tick, PhysicsMode physicsMode) {
        if (world == null || origin == null) { return; }
        // The fixed radius of 2 covers a 5x5x5 cube.
        List<PistonZone> zones = scan(world, origin, 2);
        for (var z : zones) {
            // Only head zones are recorded, each with the current tick, overwriting any earlier
            // tick for that cell.
            if (z.head()) {
                // Inform PistonTracker so it can manage timed pushes across ticks
                PistonTracker.notePistonActivity(z.x(), z.y(), z.z(), tick);
            }
        }
    }

    private static int facingFor(int packed, String name) {
        // The state's extra value is used when it lies in 0..5; ids of 0 or below, or out-of-range
        // extras, fall back to name tokens and then to 5 (+X).
        int raw = packed > 0 ? BlockStatePacker.extra(packed) : -1;
        if (raw >= 0 && raw <= 5) { return raw; }
        // Fallback based on name tokens
        if (name != null) {
            if (name.contains(new String(decryptString(""))) ) return 0;
            if (name.contains(new String(decryptString(""))) ) return 1;
            if (name.contains(new String(decryptString(""))) ) return 2;
            if (name.contains(new String(decryptString(""))) ) return 3;
            if (name.contains(new String(decryptString(""))) ) return 4;
        }
        return 5;
    }

    private static int[] offsetFor(int facing) {
        // Unit offsets follow the facing order -Y, +Y, -Z, +Z, -X, +X, and any other code gives
        // +X.
        return switch (facing) {
            case 0 -> new int[]{0, -1, 0};
            case 1 -> new int[]{0, 1, 0};
            case 2 -> new int[]{0, 0, -1};
            case 3 -> new int[]{0, 0, 1};
            case 4 -> new int[]{-1, 0, 0};
            default -> new int[]{1, 0, 0};
        };
    }

    private static byte[] decryptString(String b64) {
        byte[] d = Base64.getDecoder().decode(b64);
        byte[] k = new byte[]{(byte)0,(byte)0,(byte)0,(byte)0,(byte)0, (byte)0,(byte)0,(byte)0, (byte)0,(byte)0, (byte)0,(byte)0, (byte)0,(byte)0, (byte)0,(byte)0};
        // Each decoded byte is XORed with the key byte at the same index modulo 16.
        for (int i=0;i<d.length;i++) { byte b = (byte) (d[i] ^ k[i%k.length]); d[i] = b; }
        return d;
    }
}
