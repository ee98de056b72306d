/*
 * Flags survival players whose block breaks arrive too densely. Each counted break is added to a
 * per-player tracker that keeps up to the last 20 weighted records. The listener then runs three
 * tests in order: the weighted score within a 120 ms window, the mean distance between consecutive
 * breaks, and bursts of breaks sharing one 50 ms bucket. When the score test alerts it clears the
 * recent records and returns, so the later two tests run only when it stays quiet. Trackers stay
 * in a concurrent map keyed by player id until cleanup removes them.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class BlockBreakCheck implements Listener {
    private final Main plugin;
    /**
     * Entries are created on a player's first counted break and are removed only through cleanup,
     * so the map grows with every player seen until then.
     */
    private final Map<UUID, BreakTracker> trackers = new ConcurrentHashMap<>();

    private static final long RECENT_WINDOW_MS = 120L;
    /**
     * The comparison is strictly greater-than on a weighted sum. At weight 1.0 it takes eleven
     * breaks inside the window. Records weighted 0.2 alone reach at most 20 × 0.2 = 4.0, because
     * the tracker holds 20 records, so they can never trip this limit.
     */
    private static final int SCORE_LIMIT = 10;
    private static final double HARDNESS_THRESHOLD = 0.1; // For hardness-based scoring

    public BlockBreakCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isAnticheatEnabled()) return;

        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        Player player = event.getPlayer();
        if (!PlayerModes.isSurvival(player)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        BreakTracker tracker = trackers.computeIfAbsent(player.getUniqueId(),
                k -> new BreakTracker());

        long now = System.currentTimeMillis();
        Block block = event.getBlock();
        Location blockLocation = block.getLocation();

        // Hardness-based scoring: instant-break blocks weigh less
        double hardness = block.getType().getHardness();
        double weight = hardness <= HARDNESS_THRESHOLD ? 0.2 : 1.0; // Weaker handling for instant-break blocks

        tracker.recordBreak(now, blockLocation, weight);

        // The window is inclusive: a record stamped exactly 120 ms ago still counts toward the
        // score.
        double recentScore = tracker.countRecentScore(now - RECENT_WINDOW_MS);

        // Detect via recent weighted score
        if (recentScore > SCORE_LIMIT) {
            plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), recentScore, RECENT_WINDOW_MS), null);

            // Debounce consecutive alerts: clear recent to avoid spamming while the player keeps breaking
            tracker.clearRecent(now - RECENT_WINDOW_MS);
            // Returning here skips the distance and same-tick tests for this event.
            return;
        }

        // Detect via average distance between breaks
        double avgDistance = tracker.getAverageDistanceBetweenBreaks();
        // Requiring more than zero excludes the 0 returned when there are fewer than two records
        // or no same-world pairs. The score floor of 2 needs, for example, two full-weight breaks
        // or ten instant-break ones.
        if (avgDistance > 0 && avgDistance < 0.1 && recentScore >= 2) {
            // If breaking blocks too fast/close proximity
            plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), avgDistance), null);
            // Don't return, just flag
        }

        // Detect many breaks within the same server tick
        if (tracker.hasImpossiblePattern(now)) {
            plugin.sendAlert(player, new String(decryptString("")),
                    new String(decryptString("")), null);
            // After a burst alert, records from the last 100 ms are dropped, so the same burst
            // does not alert again on the next break.
            tracker.clearRecent(now - 100L);
        }
    }

    /**
     * Called with the player's id to release their tracker.
     */
    public void cleanup(UUID playerId) {
        trackers.remove(playerId);
    }

    private static class BreakRecord {
        final long timestamp;
        final Location location;
        final double hardnessScore;

        BreakRecord(long timestamp, Location location, double hardnessScore) {
            this.timestamp = timestamp;
            this.location = location;
            this.hardnessScore = hardnessScore;
        }
    }

    private static class BreakTracker {
        private final ArrayDeque<BreakRecord> breaks = new ArrayDeque<>();

        void recordBreak(long timestamp, Location loc, double hardnessScore) {
            breaks.addLast(new BreakRecord(timestamp, loc, hardnessScore));
            // The cap of 20 bounds memory and also bounds every score, average and pattern
            // computed below.
            if (breaks.size() > 20) {
                breaks.removeFirst();
            }
        }

        double countRecentScore(long since) {
            double score = 0;
            for (BreakRecord b : breaks) {
                if (b.timestamp >= since) score += b.hardnessScore;
            }
            return score;
        }

        /**
         * Removes every record stamped at or after the cutoff, wherever it sits in the deque.
         */
        void clearRecent(long since) {
            breaks.removeIf(b -> b.timestamp >= since);
        }

        double getAverageDistanceBetweenBreaks() {
            if (breaks.size() < 2) return 0;
            double totalDist = 0;
            int count = 0;
            BreakRecord prev = null;
            for (BreakRecord b : breaks) {
                // Pairs that span two worlds are skipped, but prev still advances, so distances
                // are only taken between direct neighbours.
                if (prev != null && LocationUtil.sameWorld(prev.location, b.location)) {
                    totalDist += prev.location.distance(b.location);
                    count++;
                }
                prev = b;
            }
            return count > 0 ? totalDist / count : 0;
        }

        /**
         * The bucket starts at 0, so the first record normally sets the bucket and resets the
         * counter. Five consecutive records in one 50 ms bucket are needed to return true. For
         * example, 1000, 1010, 1020, 1030 and 1040 all fall in bucket 20 and push the count to 4.
         */
        boolean hasImpossiblePattern(long now) {
            if (breaks.size() < 3) return false;
            int sameTickCount = 0;
            long currentTickBucket = 0;
            for (BreakRecord r : breaks) {
                long bucket = r.timestamp / 50L;
                if (bucket == currentTickBucket) {
                    sameTickCount++;
                    if (sameTickCount >= 4) return true;
                } else {
                    currentTickBucket = bucket;
                    sameTickCount = 0;
                }
            }
            return false;
        }
    }

    /**
     * Decodes a Base64 string and XORs it with the key
     * @param obfuscatedBase64 the obfuscated Base64 string
     * @return decrypted byte array
     */
    private static byte[] decryptString(String obfuscatedBase64) {

        // The key repeats every 16 bytes, and the decoded array is changed in place before it is
        // returned.
        byte[] encryptedBytes = java.util.Base64.getDecoder().decode(obfuscatedBase64);
        
        // XOR decrypt each byte
        for (int i = 0; i < encryptedBytes.length; i++) {
            encryptedBytes[i] = (byte) (encryptedBytes[i] ^ KEY[i % KEY.length]);
        }
        return encryptedBytes;
    }

    // 16-byte XOR key (placeholder)
    private static final byte[] KEY = new byte[16];
}
