/*
 * Keeps one shared map from packed block coordinates to the tick each block was last noted, and
 * turns it into push vectors for matching blocks around a location. notePistonActivity writes the
 * map, and PistonZoneScanner also calls it. timedPushes reads the map, scales each push by how
 * long ago the block was noted, and records blocks it has not seen yet. clear empties the map;
 * because it is static and concurrent, every caller shares one history.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Tracks recent piston activity across ticks and provides timed push
 * vectors for pistons near a location.
 */
public final class PistonTracker {

    private PistonTracker() {}

    // Map packed X/Z/Y block key -> tick of last noted activity
    private static final Map<Long, Integer> TIP = new ConcurrentHashMap<>();

    /**
     * Overwrites any earlier tick stored for the same packed key, so only the latest activity
     * counts.
     */
    public static void notePistonActivity(int x, int y, int z, int tick) {
        long key = packKey(x, y, z);
        TIP.put(key, tick);
    }

    /**
     * Compute timed push vectors for pistons that were recently active near the player.
     */
    public static List<double[]> timedPushes(WorldCache world, Location loc, int nowTick, PhysicsMode mode) {
        List<double[]> out = new ArrayList<>(8);
        if (world == null || loc == null) { return out; }
        // Blocks noted more than window+2 ticks ago are skipped below; the window widens from 3 to
        // 4 when the mode family starts with a decoded token.
        int window = 3;
        if (mode != null && mode.family != null) {
            if (mode.family.startsWith(new String(decryptString(""))) ) {
                window = 4;
            }
        }
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        // Visits the 3x3x3 cube centred on the location's block, 27 cells in all.
        for (int ox=-1; ox<=1; ox++) for (int oy=-1; oy<=1; oy++) for (int oz=-1; oz<=1; oz++) {
            int x=bx+ox, y=by+oy, z=bz+oz;
            Material m = world.getBlockType(x,y,z);
            if (m == null) { continue; }
            String n = m.name();
            if (!n.contains(new String(decryptString(""))) ) continue;
            long key = packKey(x,y,z);
            Integer last = TIP.get(key);
            // A nowTick older than the stored tick would give a negative age, so the age is
            // clamped to 0.
            int age = last == null ? 0 : Math.max(0, nowTick - last);
            if (last != null && age > window+2) { continue; }
            // Ramps strength with age: with window 3, noted at tick 100 and now 101, the age is 1
            // and mult is 2/3; age 6 was already skipped above as over 5; an unrecorded block gets
            // 1.0.
            double mult = last == null ? 1.0 : Math.min(1.0, (age+1)/Math.max(1, (double) window));
            boolean st = n.contains(new String(decryptString(""))) ;
            double base = n.contains(new String(decryptString(""))) ? 1.0 : 0.5;
            // Base is 1.0 or 0.5 depending on a name token, plus 5% of mult when the other token
            // matches; base 1.0, mult 2/3 and that token give k = 0.7.
            double k = base * mult + (st ? 0.05*mult : 0.0);
            int facing = facingFromName(n);
            double vx=0,vy=0,vz=0;
            // Codes 0 to 5 map to -Y, +Y, -Z, +Z, -X and +X; any other value pushes along +X.
            switch (facing) {
                case 0 -> vy = -k; case 1 -> vy = +k; case 2 -> vz = -k; case 3 -> vz = +k; case 4 -> vx = -k; default -> vx = +k;
            }
            // Full-strength push
            out.add(new double[]{vx,vy,vz});
            // And a secondary half-strength push (0.5x)
            out.add(new double[]{vx*0.5, vy*0.5, vz*0.5});
            // Record now
            if (last == null) notePistonActivity(x,y,z,nowTick);
        }
        return out;
    }

    private static int facingFromName(String n) {
        if (n == null) { return 5; }
        if (n.contains(new String(decryptString(""))) ) return 0;
        if (n.contains(new String(decryptString(""))) ) return 1;
        if (n.contains(new String(decryptString(""))) ) return 2;
        if (n.contains(new String(decryptString(""))) ) return 3;
        if (n.contains(new String(decryptString(""))) ) return 4;
        return 5;
    }

    /**
     * x fills bits 38 to 63 and z fills bits 12 to 37, each as its low 26 bits, while y keeps only
     * its low 12 bits, so y = -1 is stored as 4095.
     */
    private static long packKey(int x, int y, int z) {
        long ux = (long)(x & 0x3FFFFFF);
        long uz = (long)(z & 0x3FFFFFF);
        long uy = (long)(y & 0xFFF);
        return (ux << 38) | (uz << 12) | uy;
    }

    public static void clear() { TIP.clear(); }

    private static byte[] decryptString(String b64) {
        byte[] d = Base64.getDecoder().decode(b64);
        byte[] k = new byte[]{
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
        };
        // XORs each decoded byte with the 16-byte key, repeating the key every 16 bytes.
        for (int i = 0; i < d.length; i++) d[i] ^= k[i % k.length];
        return d;
    }
}
