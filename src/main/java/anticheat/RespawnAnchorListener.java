/*
 * Watches respawn anchor placing and glowstone charging per player, and alerts when both are fast
 * and the placements lie close together. onBlockPlace records each anchor in a per-player
 * AnchorData and then runs checkPlacementRate. onInteract adds charge times only for players who
 * already have an AnchorData, so charges count only after that player's first placement.
 * Explosions drop destroyed anchors from every player's history, and quit or cleanup discards a
 * player's data. AnchorData keeps at most 10 placements and 10 charges, from which average
 * intervals and a closeness score are derived.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class RespawnAnchorListener implements Listener {

    private final Main plugin;
    /**
     * Concurrent map per player; each AnchorData inside has no locking of its own.
     */
    private final Map<UUID, AnchorData> dataByPlayer;

    public RespawnAnchorListener(Main plugin) {
        this.plugin = plugin;
        this.dataByPlayer = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;

        Player player = e.getPlayer();
        if (player.hasPermission(new String(decryptString(""))))
            return;

        Block block = e.getBlock();
        if (block.getType() != Material.RESPAWN_ANCHOR)
            return;

        UUID uuid = player.getUniqueId();
        AnchorData data = dataByPlayer.computeIfAbsent(uuid, k -> new AnchorData());

        long now = System.currentTimeMillis();
        // Recorded before the check, so the new anchor counts in the speed and in the closeness
        // score.
        data.recordPlacement(block.getLocation(), now);

        checkPlacementRate(player, data, block.getLocation());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;

        Player player = e.getPlayer();
        // Clicks on air carry no block.
        if (e.getClickedBlock() == null)
            return;

        if (e.getClickedBlock().getType() != Material.RESPAWN_ANCHOR)
            return;

        UUID uuid = player.getUniqueId();
        AnchorData data = dataByPlayer.get(uuid);
        if (data == null)
            return;

        if (e.getItem() != null && e.getItem().getType() == Material.GLOWSTONE) {
            data.recordCharge(System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent e) {
        for (Block block : e.blockList()) {
            if (block.getType() == Material.RESPAWN_ANCHOR) {
                for (AnchorData data : dataByPlayer.values()) {
                    // Location equality compares world, coordinates, yaw and pitch, so block
                    // locations from placing and exploding match.
                    data.removePlacement(block.getLocation());
                }
            }
        }
    }

    // Flags fast placing and charging of anchors clustered near the same spot
    private void checkPlacementRate(Player player, AnchorData data, Location loc) {
        double placementSpeed = data.getPlacementSpeed();
        double chargeSpeed = data.getChargeSpeed();
        double accuracy = calculateAccuracy(data, loc);

        // Example: anchors at 0, 100, 200 ms give speed 100; charges at 0 and 80 ms give 80; the
        // new anchor scores 1 and two others 0.5 blocks away score 0.9 each, mean 0.933, so all
        // three limits pass.
        if (placementSpeed < 150 && chargeSpeed < 100 && accuracy > 0.85) {
            PlayerData pd = plugin.getData(player);
            if (pd == null)
                return;

            // The count returned after incrementing; from the third flag on, every flag sends an
            // alert.
            int vl = pd.incrementCheckViolation(new String(decryptString("")));
            if (vl >= 3) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), placementSpeed, chargeSpeed, accuracy), null);
            }
        }
    }

    private double calculateAccuracy(AnchorData data, Location placementLoc) {
        return data.calculatePlacementAccuracy(placementLoc);
    }

    private static class AnchorData {
        private final Map<Location, Long> placements;
        private final ArrayDeque<Long> charges;
        private long lastPlacementTime;

        public AnchorData() {
            this.placements = new LinkedHashMap<>();
            this.charges = new ArrayDeque<>();
            this.lastPlacementTime = 0L;
        }

        public void recordPlacement(Location loc, long time) {
            // LinkedHashMap keeps an existing key's position on put, so removing first moves a
            // re-placed location to the newest end.
            placements.remove(loc);
            placements.put(loc, time);
            lastPlacementTime = time;
            // Drops the oldest entry, keeping at most 10.
            if (placements.size() > 10)
                placements.remove(placements.keySet().iterator().next());
        }

        public void removePlacement(Location loc) {
            placements.remove(loc);
        }

        public void recordCharge(long time) {
            charges.addLast(time);
            if (charges.size() > 10)
                charges.removeFirst();
        }

        // Average milliseconds between recorded placements
        public double getPlacementSpeed() {
            // 1000 ms with fewer than two samples stays well above the 150 ms limit, so the check
            // cannot flag.
            if (placements.size() < 2)
                return 1000;

            // Oldest retained time against the newest; placements at 0, 120 and 300 ms give 300 /
            // 2 = 150.
            long first = placements.values().iterator().next();
            long last = lastPlacementTime;
            return (double) (last - first) / (placements.size() - 1);
        }

        // Average milliseconds between recorded charges
        public double getChargeSpeed() {
            // 1000 ms stays above the 100 ms charge limit.
            if (charges.size() < 2)
                return 1000;

            // The deque is in arrival order, so first is the oldest charge.
            long first = charges.peekFirst();
            long last = charges.peekLast();
            return (double) (last - first) / (charges.size() - 1);
        }

        // Mean closeness of recorded placements to the target, 1 at the target and 0 from 5 blocks away
        public double calculatePlacementAccuracy(Location target) {
            if (placements.isEmpty())
                return 0;

            double totalAccuracy = 0;

            for (Location loc : placements.keySet()) {
                // Anchors in another world add 0 but still count in the divisor below, lowering
                // the mean.
                if (!LocationUtil.sameWorld(loc, target))
                    continue;

                double dist = loc.distance(target);
                // Example: an anchor 2 blocks away adds 1 - 2/5 = 0.6.
                totalAccuracy += Math.max(0, 1.0 - (dist / 5.0));
            }

            return totalAccuracy / placements.size();
        }
    }

    /**
     * Null is ignored because ConcurrentHashMap rejects null keys.
     */
    public void cleanup(UUID uuid) {
        if (uuid == null)
            return;
        dataByPlayer.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        cleanup(e.getPlayer().getUniqueId());
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key
    private static byte[] decryptString(String encrypted) {
        // Throws IllegalArgumentException for input that is not valid Base64; the XOR then changes
        // the decoded array in place.
        byte[] decoded = java.util.Base64.getDecoder().decode(encrypted);
        byte[] result = decoded;
        int keyLen = 16;
        byte[] key = new byte[keyLen]; // key placeholder
        for(int i = 0; i < result.length; i++) {
            result[i] ^= key[i % keyLen];
        }
        return result;
    }
}
