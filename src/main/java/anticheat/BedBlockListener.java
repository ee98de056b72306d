/*
 * Flags players who place blocks around a matched block quickly, at an even pace and on its sides.
 * Each placement with a matching block within three blocks is stored in a per-player
 * PlacementTracker keyed by UUID. Once three placements fall within 500 ms, the tracker's speed,
 * coverage and timing scores are weighted into one value, and a score above 0.8 adds a violation
 * through the plugin, with alerts from the third violation on. Trackers keep only about three
 * seconds of history and are dropped when the player quits. Literal strings pass through
 * decryptString before use.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class BedBlockListener implements Listener {
    private final Main plugin;
    /**
     * Placement history for each player; a concurrent map, since entries are added on placement
     * and removed on quit through cleanup.
     */
    private final Map<UUID, PlacementTracker> trackers;

    public BedBlockListener(Main plugin) {
        this.plugin = plugin;
        this.trackers = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;

        Player player = event.getPlayer();
        // Holders of this permission skip the check entirely, so no tracker is ever created for
        // them.
        if (player.hasPermission(new String(decryptString("")))) return;

        Block block = event.getBlock();
        // Radius 3 scans a 7×7×7 cube, 343 block lookups per placement; placements with no match
        // return here and are never recorded.
        Location bedLoc = findNearbyBed(block.getLocation(), 3);
        if (bedLoc == null) return;

        // Track placement pattern
        PlacementTracker data = trackers.computeIfAbsent(player.getUniqueId(),
                k -> new PlacementTracker());
        long now = System.currentTimeMillis();
        data.addPlacement(block.getLocation(), bedLoc, now);

        // Analyze patterns
        if (data.getRecentCount(500) >= 3) { // 3+ blocks in 500ms
            // The count needs three recent records, so the tracker holds at least three here and
            // its scores never fall back to their under-three defaults.
            evaluatePlacement(player, data);
        }
    }

    // Scans the cube around loc and returns the first block whose material name matches
    private Location findNearbyBed(Location loc, int radius) {
        // The first match in scan order wins, starting at offset (-r,-r,-r) with z varying
        // fastest, so which matching block is returned depends on where the placement sits.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = loc.clone().add(x, y, z).getBlock();
                    if (block.getType().name().contains(new String(decryptString("")))) {
                        return block.getLocation();
                    }
                }
            }
        }
        return null;
    }

    // Multi-factor analysis
    private void evaluatePlacement(Player player, PlacementTracker data) {
        // A mean interval of 100 ms gives 0.8; 500 ms or slower gives 0.
        double speed = Math.max(0, 1.0 - data.getPlacementSpeed() / 500); // mean interval against the 500 ms window
        double coverage = data.getCoverageScore();
        double timing = data.getTimingPattern();

        // Weighted score
        double score = 0.3 * speed + 0.5 * coverage + 0.2 * timing;

        // Coverage carries half the weight, so without it the score tops out at 0.5; coverage
        // 0.75, speed 1.0 and timing 0.7 give 0.3+0.375+0.14=0.815, which passes.
        if (score > 0.8) {
            PlayerData playerData = plugin.getData(player);
            if (playerData == null) return;

            int violations = playerData.incrementCheckViolation(new String(decryptString("")));
            // Every score above the threshold counts, but alerts go out only once the count
            // reaches three.
            if (violations >= 3) {
                plugin.sendAlert(player,
                        new String(decryptString("")),
                        String.format(new String(decryptString("")), score, speed, coverage),
                        null);
            }
        }
    }

    // Private tracking class
    private static class PlacementTracker {
        private final List<PlacementRecord> placements = new ArrayList<>();

        public void addPlacement(Location loc, Location bed, long time) {
            placements.add(new PlacementRecord(loc, bed, time));
            // Pruning is measured from the new record's time, so stale records are dropped only
            // when another placement arrives.
            pruneOld(time);
        }

        public int getRecentCount(int msWindow) {
            // Compares against the current clock, not the newest record, so records added earlier
            // than the window stop counting even though they stay stored.
            long cutoff = System.currentTimeMillis() - msWindow;
            int count = 0;
            for (PlacementRecord p : placements) {
                if (p.getTime() > cutoff) count++;
            }
            return count;
        }

        public double getPlacementSpeed() {
            if (placements.size() < 3) return 1000.0;

            // Span from oldest to newest record divided by the number of gaps; records at 0, 120
            // and 300 ms give 150 ms.
            long totalTime = placements.get(placements.size()-1).getTime() -
                    placements.get(0).getTime();
            return (double) totalTime / (placements.size()-1);
        }

        public double getCoverageScore() {
            if (placements.size() < 3) return 0.0;

            // Check if blocks cover bed sides
            Set<Location> beds = new HashSet<>();
            for (PlacementRecord p : placements) {
                beds.add(p.getBedLocation());
            }
            // Coverage counts only when every kept record points at the same matched block; mixed
            // targets give 0.
            if (beds.size() != 1) return 0.0;

            Location bed = beds.iterator().next();
            int covered = 0;
            for (PlacementRecord p : placements) {
                Location loc = p.getLocation();
                if (isAdjacentToBed(loc, bed)) {
                    covered++;
                }
            }
            // Four sides make full coverage; three adjacent placements give 0.75, and repeated
            // placements at one side each count again, capped at 1.
            return Math.min(1.0, covered / 4.0);
        }

        public double getTimingPattern() {
            if (placements.size() < 3) return 0.0;

            long[] intervals = new long[placements.size() - 1];
            for (int i = 1; i < placements.size(); i++) {
                intervals[i-1] = placements.get(i).getTime() -
                        placements.get(i-1).getTime();
            }

            // Check for consistent timing
            double avg = 0;
            for (long i : intervals) avg += i;
            avg /= intervals.length;

            double variance = 0;
            for (long i : intervals) {
                variance += (i - avg) * (i - avg);
            }
            variance /= intervals.length;

            double stddev = Math.sqrt(variance);
            // Intervals 100, 100, 100 give 1; intervals 50 and 150 give mean 100 and stddev 50, so
            // 0. If every interval is 0, 0/0 yields NaN, the score comparison is false and nothing
            // is counted.
            return Math.max(0, 1.0 - stddev/avg*2);
        }

        private boolean isAdjacentToBed(Location loc, Location bed) {
            int dx = Math.abs(loc.getBlockX() - bed.getBlockX());
            int dz = Math.abs(loc.getBlockZ() - bed.getBlockZ());
            // Only the four horizontal neighbours count, and Y is ignored, so a block at a side
            // position counts at any height.
            return (dx == 1 && dz == 0) || (dx == 0 && dz == 1);
        }

        private void pruneOld(long now) {
            placements.removeIf(p -> now - p.getTime() > 3000);
        }
    }

    private static class PlacementRecord {
        private final Location location, bedLocation;
        private final long time;

        public PlacementRecord(Location loc, Location bed, long time) {
            this.location = loc;
            this.bedLocation = bed;
            this.time = time;
        }

        public Location getLocation() { return location; }
        public Location getBedLocation() { return bedLocation; }
        public long getTime() { return time; }
    }

    public void cleanup(UUID uuid) {
        if (uuid == null) return;
        // Called from onPlayerQuit; a null id is ignored.
        trackers.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    private static byte[] decryptString(String base64) {
        // Decodes, then XORs each byte with the key, repeating it every 16 bytes; invalid Base64
        // makes the decoder throw IllegalArgumentException.
        byte[] encrypted = Base64.getDecoder().decode(base64);
        // 16-byte XOR key (placeholder)
        byte[] key = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] ^= key[i % key.length];
        }
        return encrypted;
    }
}
