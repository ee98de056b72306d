/*
 * Flags survival players whose single move event covers an implausible distance, and alerts on
 * every third flagged move. Each player's MoveTracker lives in a concurrent map by UUID. The
 * teleport handler stamps a teleport time, so the move check stands down for one second
 * afterwards. Moves are ignored during permitted flight, gliding, swimming, riptide or riding,
 * while the player data marks the player teleport-exempt, and within 2000 ms of a teleport as the
 * player data reports it. A same-world jump over 30 blocks is recorded as a teleport instead of
 * being counted.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class MovementCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, MoveTracker> trackers = new ConcurrentHashMap<>();

    public MovementCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        Player player = event.getPlayer();
        if (!PlayerModes.isSurvival(player)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // Skip if player is allowed to fly
        if (player.isFlying() && player.getAllowFlight()) return;

        // Skip if player is gliding with elytra, swimming, riptiding, or riding something
        if (player.isGliding() || player.isSwimming() || player.isRiptiding() || PlayerModes.inVehicle(player)) return;

        // Skip if teleport exempt
        if (data.isTeleportExempt()) return;

        // Skip shortly after a teleport
        long timeSinceTeleport = data.getTimeSinceTeleport();
        // A negative time does not skip; only a non-negative value under 2000 ms does.
        if (timeSinceTeleport >= 0 && timeSinceTeleport < 2000) return;

        MoveTracker tracker = trackers.computeIfAbsent(player.getUniqueId(), k -> new MoveTracker());
        long now = System.currentTimeMillis();
        // Stored for every move that got past the exemptions, including the large jumps handled
        // next.
        tracker.recordMove(now);

        Location from = event.getFrom();
        Location to = event.getTo();
        if (LocationUtil.sameWorld(from, to)) {
            // Comparing the squared distance against 900 (30 squared) avoids a square root.
            double distance = from.distanceSquared(to);
            if (distance > 900) { // > 30 blocks in one move
                // Stamping the teleport time makes hasRecentTeleport suppress the check for the
                // next 1000 ms.
                tracker.recordTeleport(now); // treat as teleport to reset logic
                return;
            }
        }

        // Allowed distance grows with ping
        double distanceThreshold = 15.0 + data.getPing() / 50.0;
        // The threshold adds ping over 50 to 15 blocks; a ping of 100 ms gives 17.
        if (!tracker.hasRecentTeleport() && tracker.isImpossibleMove(from, to, distanceThreshold)) {
            tracker.recordImpossibleMove();
            // The counter never decays, so any three flagged moves raise an alert, however far
            // apart they are, and it then starts again from zero.
            if (tracker.getImpossibleMoves() >= 3) {
                plugin.sendAlert(player, new String(decryptString("")),
                        new String(decryptString("")), null);
                tracker.resetImpossibleMoves();
            }
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Runs for every teleport, whatever the cause, and without the enable checks, so a tracker
        // is created here if none exists.
        MoveTracker tracker = trackers.computeIfAbsent(event.getPlayer().getUniqueId(), k -> new MoveTracker());
        tracker.recordTeleport(System.currentTimeMillis());
    }

    public void cleanup(UUID uuid) {
        trackers.remove(uuid);
    }

    private static class MoveTracker {
        private final ArrayDeque<MoveSample> moveTimestamps = new ArrayDeque<>();
        /**
         * Zero stands for no teleport yet, and hasRecentTeleport treats it that way.
         */
        private long lastTeleportTime = 0L;
        private int sequenceViolations = 0;
        private int impossibleMoves = 0;

        void recordMove(long ts) {
            moveTimestamps.addLast(new MoveSample(ts));
            if (moveTimestamps.size() > 10) moveTimestamps.removeFirst();
        }

        void recordTeleport(long ts) {
            lastTeleportTime = ts;
        }

        long getLastTeleportTime() {
            return lastTeleportTime;
        }

        boolean hasRecentTeleport() {
            return (lastTeleportTime > 0 && (System.currentTimeMillis() - lastTeleportTime) < 1000);
        }

        void recordSequenceViolation() { sequenceViolations++; }
        int getSequenceViolations() { return sequenceViolations; }
        void resetSequenceViolations() { sequenceViolations = 0; }

        /**
         * Null locations or a world change give false. With a threshold of 17, an 18-block move
         * rising 9 blocks is flagged, an 18-block level move is not, and any move over 20 is
         * flagged.
         */
        boolean isImpossibleMove(Location from, Location to, double threshold) {
            if (from == null || to == null) return false;
            if (!LocationUtil.sameWorld(from, to)) return false;

            double dist = from.distance(to);
            double verticalDiff = to.getY() - from.getY();

            if (dist > threshold && Math.abs(verticalDiff) > 8.0) return true;
            if (dist > 20.0) return true;

            return false;
        }

        void recordImpossibleMove() { impossibleMoves++; }
        int getImpossibleMoves() { return impossibleMoves; }
        void resetImpossibleMoves() { impossibleMoves = 0; }

        /**
         * Move events per second across up to 10 stored samples: 10 samples over 500 ms give 20.0;
         * fewer than two or a zero span give 0.0.
         */
        double getRecentSpeed() {
            if (moveTimestamps.size() < 2) return 0.0;
            long first = moveTimestamps.peekFirst().timestamp;
            long last = moveTimestamps.peekLast().timestamp;
            long window = last - first;
            if (window <= 0) return 0.0;
            return (moveTimestamps.size() * 1000.0) / window;
        }
    }

    private static class MoveSample {
        final long timestamp;
        MoveSample(long t) { timestamp = t; }
    }
    /**
     * Base64-decodes the input, then XORs each byte in place with the key byte at index i mod 16.
     */
    private static byte[] decryptString(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        // XOR key (placeholder)
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
