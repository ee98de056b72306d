/*
 * Decides whether a point lies in or beside entities whose type name contains either of two
 * decoded markers, on behalf of a player. The check returns true early when the player rides such
 * an entity or left a vehicle under 2.5 s ago. Otherwise it tests six-value bounding boxes cached
 * in PlayerData. On the owning thread it rescans entities within 3 blocks and rewrites that cache.
 * Off that thread it schedules a refresh through EntityTeleporter.runForEntity and answers from a
 * cache up to 1.5 s old.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

public final class BoatProximity {

    private BoatProximity() {}

    /**
     * Uses the player's current location as the point to test.
     */
    public static boolean isNearBoat(Player player, PlayerData pd) {
        if (player == null || player.getWorld() == null) return false;
        Location loc = player.getLocation();
        return isNearBoat(player, pd, loc.getX(), loc.getY(), loc.getZ());
    }

    /**
     * Checks run cheapest first: the ride, the exit grace window, the cache, then a live scan; any
     * Throwable along the way yields false.
     */
    public static boolean isNearBoat(Player player, PlayerData pd, double x, double y, double z) {
        if (player == null || player.getWorld() == null) return false;
        try {
            if (PlayerModes.inVehicle(player)) {
                Entity ride = PlayerModes.vehicle(player);
                if (ride != null) {
                    String type = ride.getType().name();
                    // Riding an entity whose type name contains either marker counts as a match,
                    // whatever the x, y and z.
                    if (type.contains(new String(decryptString("9eVDlQ==")))
                            || type.contains(new String(decryptString("5etElQ==")))) return true;
                }
            }

            // Grace window after leaving a vehicle: an exit at 10000 ms checked at 12000 ms gives
            // 2000 < 2500, so the result is true.
            if (pd != null && (System.currentTimeMillis() - pd.getLastVehicleExitTime()) < 2500L) {
                return true;
            }

            double[][] cached = null;
            long cachedAt = 0L;
            if (pd != null) {
                cachedAt = pd.getCachedBoatBoxesAt();
                cached = pd.getCachedBoatBoxes();
            }
            long now = System.currentTimeMillis();
            // Only a hit in a cache younger than 400 ms returns early; a miss falls through, so on
            // the owning thread a fresh cache can still lead to a rescan.
            boolean cacheFresh = cached != null && (now - cachedAt) < 400L;
            if (cacheFresh && isInsideCachedBox(cached, x, y, z)) return true;
            boolean onPrimary = isOnOwningThread(player);
            if (!onPrimary) {
                // entities can't be queried off the owning thread: schedule a refresh and fall back to an older cache
                refreshBoatBoxes(player, pd);
                // Returns false when no cached box matches, even if the scheduled refresh later
                // finds one; that result only helps later calls.
                if (cached != null && (now - cachedAt) < 1500L && isInsideCachedBox(cached, x, y, z)) return true;
                return false;
            }
            List<double[]> freshBoxes = new ArrayList<>();
            // The scan is centred on the player's own position, not on the x, y and z being
            // tested.
            for (Entity e : player.getNearbyEntities(3, 3, 3)) {
                if (e == null) continue;
                String t = e.getType().name();
                if (!t.contains(new String(decryptString("9eVDlQ==")))
                        && !t.contains(new String(decryptString("5etElQ==")))) continue;
                BoundingBox b = e.getBoundingBox();
                freshBoxes.add(new double[]{b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ()});
            }
            if (pd != null) {
                // An empty scan is stored as null rather than as an empty array.
                pd.setCachedBoatBoxes(freshBoxes.isEmpty() ? null : freshBoxes.toArray(new double[0][]));
            }
            // The result is built from the scan itself, so it is computed even when pd is null.
            double[][] fresh = freshBoxes.isEmpty() ? null : freshBoxes.toArray(new double[0][]);
            return isInsideCachedBox(fresh, x, y, z);
        } catch (Throwable ignored) { return false; }
    }

    // boxes are {minX, minY, minZ, maxX, maxY, maxZ}
    private static boolean isInsideCachedBox(double[][] boxes, double x, double y, double z) {
        // A null array means no boxes and gives false.
        if (boxes == null) return false;
        for (double[] b : boxes) {
            // Entries with fewer than six values are skipped instead of failing.
            if (b == null || b.length < 6) continue;
            // Padding widens each box by 0.55 on X and Z and below, and by 1.15 above; a box
            // spanning X 10 to 11.4 and Y 64 to 64.6 accepts X 9.45 to 11.95 and Y 63.45 to 65.75.
            double pad = 0.55D;
            if (y < b[1] - pad || y > b[4] + 1.15D) continue;
            if (x < b[0] - pad || x > b[3] + pad) continue;
            if (z < b[2] - pad || z > b[5] + pad) continue;
            return true;
        }
        return false;
    }

    /**
     * Region ownership is tried first and Bukkit's primary-thread flag second; if the first throws
     * it falls through, and if the second throws the answer is false.
     */
    private static boolean isOnOwningThread(Player player) {
        try {
            if (EntityTeleporter.isOwnedByCurrentRegion(player)) return true;
        } catch (Throwable ignored) {}
        try {
            return Bukkit.isPrimaryThread();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Needs pd because the scan result is written into it; skipped when the cache timestamp is
     * under 150 ms old, which limits how often tasks are scheduled.
     */
    private static void refreshBoatBoxes(Player player, PlayerData pd) {
        if (player == null || pd == null) return;
        long now = System.currentTimeMillis();
        if (now - pd.getCachedBoatBoxesAt() < 150L) return;
        try {
            Plugin plugin = Main.getInstance();
            if (plugin == null) return;
            EntityTeleporter.runForEntity(plugin, player, () -> {
                try {
                    // The task runs later, so the player may have gone offline or lost the world
                    // by then.
                    if (!player.isOnline() || player.getWorld() == null) return;
                    List<double[]> fresh = new ArrayList<>();
                    for (Entity e : player.getNearbyEntities(3, 3, 3)) {
                        if (e == null) continue;
                        String t = e.getType().name();
                        if (!t.contains(new String(decryptString("9eVDlQ==")))
                                && !t.contains(new String(decryptString("5etElQ==")))) continue;
                        BoundingBox b = e.getBoundingBox();
                        fresh.add(new double[]{b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ()});
                    }
                    pd.setCachedBoatBoxes(fresh.isEmpty() ? null : fresh.toArray(new double[0][]));
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Base64-decodes the input and XORs byte i with key byte i % 16; callers turn the bytes into
     * text with new String, which uses the platform default charset.
     */
    private static byte[] decryptString(String b64) {
        byte[] d = Base64.getDecoder().decode(b64);
        byte[] k = new byte[]{-73, -86, 2, -63, 0, -20, -64, -88, 6, 49, 25, 119, 80, 31, -30, -80};
        for (int i = 0; i < d.length; i++) d[i] ^= k[i % k.length];
        return d;
    }
}
