package anticheat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.Listener;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {

    private final ConcurrentHashMap<Long, TimedBoolean> complexBlockCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheSix = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheSeven = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> iceCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheNine = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheTen = new ConcurrentHashMap<>();

    public float getSlipperiness(Location loc) {
        org.bukkit.World world = loc.getWorld();
        if (world == null) return 0.6f;
        int x = loc.getBlockX();
        int y = loc.getBlockY() - 1;
        int z = loc.getBlockZ();
        Material m = BlockAccess.getInstance().getBlock(world, x, y, z);
        if (m == Material.BLUE_ICE) return 0.989f;
        if (m == Material.PACKED_ICE || m == Material.ICE || m == Material.FROSTED_ICE) return 0.98f;
        if (m == Material.SLIME_BLOCK || m == Material.HONEY_BLOCK) return 0.8f;
        return 0.6f;
    }

    public boolean isNearComplexBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(loc);
        TimedBoolean cached = complexBlockCache.get(key);
        if (cached != null && now - cached.timestamp() <= 250L) return cached.value();
        World w = loc.getWorld();
        BlockAccess ba = BlockAccess.getInstance();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        boolean found = false;
        for (int x = -1; x <= 1 && !found; x++) {
            for (int y = 0; y <= 2 && !found; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (found) break;
                    if (x==0&&z==0) continue;
                    Material m = ba.getBlock(w, bx+x, by+y, bz+z);
                    if (WorldQuery.isComplex(m) || BedrockUtils.isBedrockCollisionBlock(m)) { found=true; break; }
                }
            }
        }
        cacheResult(complexBlockCache, key, found, now);
        return found;
    }

    private boolean isIceAt(Location l) {
        if (l == null || l.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(l);
        TimedBoolean c = iceCache.get(key);
        if (c != null && now - c.timestamp() <= 250L) return c.value();
        boolean res = hasAnyMaterialAt(l, Material.ICE, Material.FROSTED_ICE, Material.BLUE_ICE);
        cacheResult(iceCache, key, res, now);
        return res;
    }

    private boolean isPackedIceAt(Location l) {
        if (l == null || l.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(l);
        TimedBoolean c = liquidCacheNine.get(key);
        if (c != null && now - c.timestamp() <= 250L) return c.value();
        boolean res = hasAnyMaterialAt(l, Material.PACKED_ICE);
        cacheResult(liquidCacheNine, key, res, now);
        return res;
    }

    private boolean isSlimeAt(Location l) {
        if (l == null || l.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(l);
        TimedBoolean c = liquidCacheTen.get(key);
        if (c != null && now - c.timestamp() <= 250L) return c.value();
        boolean res = hasAnyMaterialAt(l, Material.SLIME_BLOCK);
        cacheResult(liquidCacheTen, key, res, now);
        return res;
    }

    private boolean isNearSlab(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(loc); // ✅ مفتاح ثابت
        TimedBoolean cached = liquidCacheSix.get(key);
        if (cached != null && now - cached.timestamp() <= 250L) {
            return cached.value();
        }

        BlockAccess ba = BlockAccess.getInstance();
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();

        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    Material m = ba.getBlock(w, bx + x, by + y, bz + z);
                    if (WorldQuery.isSlab(m)) {
                        cacheResult(liquidCacheSix, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(liquidCacheSix, key, false, now);
        return false;
    }


    private boolean isNearStair(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(loc); // ✅ مفتاح ثابت
        TimedBoolean cached = liquidCacheSeven.get(key);
        if (cached != null && now - cached.timestamp() <= 250L) return cached.value();

        BlockAccess ba = BlockAccess.getInstance();
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();

        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    Material m = ba.getBlock(w, bx + x, by + y, bz + z);
                    if (WorldQuery.isStair(m)) {
                        cacheResult(liquidCacheSeven, key, true, now);
                        return true;
                    }
                }
        cacheResult(liquidCacheSeven, key, false, now);
        return false;
    }


    private boolean hasAnyMaterialAt(Location loc, Material... mats) {
        if (loc == null || loc.getWorld() == null) return false;
        BlockAccess ba = BlockAccess.getInstance();
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    Material m = ba.getBlock(w, bx + x, by + y, bz + z);
                    for (Material mat : mats) if (m == mat) return true;
                }
            }
        }
        return false;
    }

    private long cacheKeyOf(Location loc) {
        org.bukkit.World w = loc.getWorld();
        if (w == null) return 0L;
        java.util.UUID u = w.getUID();
        long ws = u.getMostSignificantBits() ^ u.getLeastSignificantBits();
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        long hash = ws;
        hash = hash * 31L + x * 73856093L;
        hash = hash + y * 19349663L;
        hash = hash + z * 83492791L;
        return hash;
    }

    // Bounded cache: cleared entirely once it reaches 2048 entries
    private void cacheResult(ConcurrentHashMap<Long, TimedBoolean> m, long key, boolean val, long now) {
        if (m.size() >= 2048) m.clear();
        m.put(key, new TimedBoolean(val, now));
    }

    private boolean hasCollisionAround(Location location, double buffer) {
        Vector v = location.toVector();
        BoundingBox half = BoundingBox.of(v, buffer, 0.9, buffer);
        int minX = (int)Math.floor(half.getMinX());
        int maxX = (int)Math.floor(half.getMaxX());
        int minY = (int)Math.floor(half.getMinY());
        int maxY = (int)Math.floor(half.getMaxY());
        int minZ = (int)Math.floor(half.getMinZ());
        int maxZ = (int)Math.floor(half.getMaxZ());
        return scanCollisionBox(location, minX, maxX, minY, maxY, minZ, maxZ);
    }

    private boolean scanCollisionBox(Location loc, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        BlockAccess ba = BlockAccess.getInstance();
        World w = loc.getWorld();
        if (w == null) return false;
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) {
                    if (WorldQuery.isScanCollision(ba.getBlock(w, x, y, z))) return true;
                }
        return false;
    }

    public Location findSafeGroundLocation(Location desired) {
        if (desired == null || desired.getWorld() == null) return null;
        org.bukkit.World world = desired.getWorld();
        final int worldMinY = world.getMinHeight();
        final double desiredY = desired.getY();
        try {
            int x = desired.getBlockX();
            int z = desired.getBlockZ();
            int top = world.getHighestBlockYAt(x, z);
            Location candidate = desired.clone();
            candidate.setY(top + 1.0);

            // Check block types around candidate
            BlockAccess ba = BlockAccess.getInstance();
            Material groundMat = ba.getBlock(candidate.clone().add(0, -0.05, 0));
            Material bodyMat = ba.getBlock(candidate);
            Material headMat = ba.getBlock(candidate.clone().add(0, 1, 0));

            boolean groundSolid = groundMat.isSolid() && !groundMat.name().contains(new String(decryptString(""))) && !groundMat.name().contains(new String(decryptString("")));
            boolean bodySafe = !bodyMat.isSolid();
            boolean headSafe = !headMat.isSolid();

            if (groundSolid && bodySafe && headSafe && Math.abs(candidate.getY() - desiredY) <= 16.0 && candidate.getY() > worldMinY + 1.0) {
                candidate.setYaw(desired.getYaw());
                candidate.setPitch(desired.getPitch());
                return candidate;
            }
        } catch (Throwable ignored) {}
        Location foot = desired.clone();
        for (int i = 0; i < 8; i++) {
            foot = foot.clone().subtract(0, 1, 0);
            if (foot.getBlockY() < worldMinY) break;

            BlockAccess ba = BlockAccess.getInstance();
            Material below = ba.getBlock(foot);
            Material check1 = ba.getBlock(foot.clone().add(0, 1, 0));
            Material check2 = ba.getBlock(foot.clone().add(0, 2, 0));

            if (below.isSolid() && !below.name().contains(new String(decryptString(""))) && !below.name().contains(new String(decryptString("")))
                    && !check1.isSolid() && !check2.isSolid() && !check1.name().contains(new String(decryptString(""))) && !check1.name().contains(new String(decryptString("")))) {

                Location cand2 = foot.clone().add(0, 1, 0);
                if (!(Math.abs(cand2.getY() - desiredY) > 16.0)) {
                    cand2.setYaw(desired.getYaw());
                    cand2.setPitch(desired.getPitch());
                    return cand2;
                }
            }
        }
        return null;
    }

    public boolean isStandableGround(Location l) { return isStandableGround(l, 0.60); }
    public boolean isStandableGroundPublic(Location l) { return isStandableGround(l); }

    // Checks for supporting ground at the location or slightly below it
    private boolean hasSupportBelow(PlayerData d, Location loc) {
        if (loc == null || d == null) return false;
        WorldCache cache = d.getWorldCache();
        if (cache == null) return false;
        double px = loc.getX();
        double py = loc.getY();
        double pz = loc.getZ();

        if (BlockSupport.hasSupportBelow(cache, px, py, pz, 0.15)) return true;
        if (BlockSupport.hasSupportBelow(cache, px, py - 0.28, pz, 0.15)) return true;
        return false;
    }

    private int countLowMotionSamples(PlayerData d, double threshold, int frames) {
        int count = 0;
        List<Vector> hist = d.getMotionHistory();
        for (int i = 0; i < Math.min(frames, hist.size()); i++) {
            if (Math.abs(hist.get(i).getY()) <= threshold) count++;
        }
        return count;
    }

    // Ground check with a vertical tolerance above the block top
    public boolean isStandableGround(Location l, double offset) {
        if (l == null) return false;

        // Scan a 3x3 grid of points around the player's feet
        double[] offsets = new double[]{-0.3, 0.0, 0.3}; // X/Z offsets

        for (double ox : offsets) {
            for (double oz : offsets) {
                Location rayPoint = l.clone().add(ox, -0.1, oz);
                Material m = BlockAccess.getInstance().getBlock(rayPoint);

                if (m.isSolid() && m != Material.BARRIER && !m.name().equals(new String(decryptString("")))) {
                    if (Bukkit.isPrimaryThread()) {
                        Block b = rayPoint.getBlock();
                        if (isWithinBlockTop(b, l.getY(), offset)) {
                            return true;
                        }
                    } else {
                        // Fallback for Async: Check blockY + 1.0
                        double blockTop = Math.floor(rayPoint.getY()) + 1.0;
                        if (l.getY() - blockTop < offset && l.getY() >= blockTop - 0.1) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private boolean isWithinBlockTop(Block b, double playerFootY, double offset) {
        // Use the block's actual bounding box top instead of a full block height
        org.bukkit.util.BoundingBox blockBox = b.getBoundingBox();
        if (blockBox.getHeight() < 0.01) return false; // No collision
        double actualTop = blockBox.getMaxY();
        return (playerFootY - actualTop < offset) && (playerFootY >= actualTop - 0.1);
    }

    private record TimedBoolean(boolean value, long timestamp) { }

    private static final class FlightState {
        double groundY; double maxY; boolean tracking;
        int lastBigJumpTick = -1000; double lastBigJumpY = 0;
        int consecutiveZeroDeltaYTicks = 0;
        int consecutiveSyntheticGlideTicks = 0;
        int postJumpHoverTicks = 0;
        int sustainedAscentTicks = 0;
        double lastDeltaY = 0;
        double lastDeltaYVariance = 0;
        int stableDeltaYRunLength = 0;
    }
}
