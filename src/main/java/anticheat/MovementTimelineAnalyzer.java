/*
 * Flags a rapid rise across the newest movement samples that starts and ends on supported ground.
 * analyze first returns NONE for exempt states or poor connection, then walks samples newest-first
 * within 120 ms, counting rising and horizontal segments, and finally applies height, path, tick,
 * support and timing thresholds to choose a kind. Every rejected case returns the shared
 * Analysis.NONE.
 */
package anticheat;

import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class MovementTimelineAnalyzer {

    private MovementTimelineAnalyzer() {}

    public static Analysis analyze(PlayerData data, Player player, Location from, Location to) {
        if (data == null || player == null || from == null || to == null) {
            return Analysis.NONE;
        }
        // Vehicles, gliding, riptide, swimming, climbing, any exemption, lag spikes, ping above
        // 250 or ping variance above 90 end the analysis at once.
        if (PlayerModes.inVehicle(player) || player.isGliding() || player.isRiptiding()
                || player.isSwimming() || player.isClimbing()
                || data.isTeleportExempt() || data.isVelocityExempt() || data.isMovementExempt()
                || data.isLagSpiking() || data.getPing() > 250 || data.getPingVariance() > 90.0) {
            return Analysis.NONE;
        }

        // Index 0 is taken as the newest sample; three samples are the minimum that yields two
        // segments.
        List<TimelineSample> samples = data.getRecentMovementTimeline(6);
        if (samples.size() < 3) {
            return Analysis.NONE;
        }

        TimelineSample active = samples.get(0);
        if (active.location() == null || active.location().getWorld() == null) {
            return Analysis.NONE;
        }

        TimelineSample oldestInWindow = null;
        TimelineSample previous = null;
        int positiveSegments = 0;
        int horizontalSegments = 0;
        double maxSegmentY = 0.0;
        double totalHorizontalPath = 0.0;
        long activeTime = active.timestamp();

        // Walk back from the newest sample while samples stay in the same world and within 120 ms
        int limit = Math.min(6, samples.size());
        // Each segment subtracts the older sample from the newer previous one, so a positive sdy
        // means the player rose; the loop stops at the first null, world change or sample more
        // than 120 ms older than the active one, leaving oldestInWindow as the last sample kept.
        for (int i = 0; i < limit; i++) {
            TimelineSample sample = samples.get(i);
            if (sample == null || sample.location() == null || sample.location().getWorld() == null) break;
            if (!sample.location().getWorld().equals(active.location().getWorld())) break;
            if (activeTime - sample.timestamp() > 120L) break;
            if (previous != null) {
                double sdx = previous.location().getX() - sample.location().getX();
                double sdy = previous.location().getY() - sample.location().getY();
                double sdz = previous.location().getZ() - sample.location().getZ();
                double sh = Math.hypot(sdx, sdz);
                if (sdy > 0.045) {
                    positiveSegments++;
                    maxSegmentY = Math.max(maxSegmentY, sdy);
                }
                if (sh > 0.015) {
                    horizontalSegments++;
                    totalHorizontalPath += sh;
                }
            }
            oldestInWindow = sample;
            previous = sample;
        }

        // previous is set whenever oldestInWindow is; at least one rising segment and one
        // horizontal segment are required.
        if (oldestInWindow == null || oldestInWindow.location() == null || previous == null || positiveSegments < 1) {
            return Analysis.NONE;
        }
        if (horizontalSegments < 1) {
            return Analysis.NONE;
        }

        // totalDy and endHorizontal are net displacement between the window ends, while
        // totalHorizontalPath sums segment lengths, so a back-and-forth path can pass the path
        // test yet fail endHorizontal.
        double totalDy = active.location().getY() - oldestInWindow.location().getY();
        double elapsedMs = Math.max(0L, activeTime - oldestInWindow.timestamp());
        double endHorizontal = Math.hypot(
                active.location().getX() - oldestInWindow.location().getX(),
                active.location().getZ() - oldestInWindow.location().getZ());
        if (totalDy < 0.70 || endHorizontal < 0.035 || totalHorizontalPath < 0.05) {
            return Analysis.NONE;
        }
        // Rejects moves where PlayerData already reports more than one jump tick or more than two
        // air ticks.
        if (data.getJumpTicks() > 1 || data.getAirTicks() > 2) {
            return Analysis.NONE;
        }
        if (!hasSupportAt(data, oldestInWindow.location()) || !hasSupportAt(data, active.location())) {
            return Analysis.NONE;
        }

        // Example: y 64.0, 64.42, 64.80 at 0, 40, 80 ms gives two rising segments, max 0.42 and
        // totalDy 0.80, so multiPacketJump holds; twoBlockJump fails because 0.80 is not above
        // 0.82.
        boolean multiPacketJump = elapsedMs <= 85.0 && positiveSegments >= 2 && totalDy >= 0.70 && maxSegmentY <= 0.82;
        boolean twoBlockJump = elapsedMs <= 120.0 && totalDy > 0.82;
        if (!multiPacketJump && !twoBlockJump) {
            return Analysis.NONE;
        }
        // The first label is chosen only for a twoBlockJump rising more than 1.05; every other
        // flagged case gets the second.
        String kind = twoBlockJump && totalDy > 1.05 ? new String(decryptString("")) : new String(decryptString(""));
        return new Analysis(true, totalDy, endHorizontal, elapsedMs, positiveSegments, kind);
    }

    private static boolean hasSupportAt(PlayerData data, Location location) {
        // Uses the player's world cache with a 0.72 argument when it has known data, otherwise the
        // live-world check.
        if (data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
            return BlockSupport.hasSupportBelow(data.getWorldCache(), location.getX(), location.getY(), location.getZ(), 0.72);
        }
        return BlockSupport.hasSupportBelow(location);
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int keyLen = 16;
        byte[] key = new byte[] { (byte) 216, (byte) 37, (byte) 74, (byte) 9, (byte) 96, (byte) 100, (byte) 76, (byte) 22, (byte) 166, (byte) 115, (byte) 211, (byte) 199, (byte) 134, (byte) 147, (byte) 166, (byte) 79 };
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % keyLen];
        return data;
    }

    public record Analysis(boolean suspicious, double dy, double horizontal, double elapsedMs, int positiveSegments, String kind) {
        /**
         * NONE is one shared instance with suspicious false, returned for every rejected case.
         */
        public static final Analysis NONE = new Analysis(false, 0.0, 0.0, 0.0, 0, new String(decryptString("")));

        // XOR-decodes a Base64 string with a fixed 16-byte key
        private static byte[] decryptString(String encoded) {
            byte[] data = Base64.getDecoder().decode(encoded);
            int keyLen = 16;
            byte[] key = new byte[] { (byte) 152, (byte) 222, (byte) 129, (byte) 38, (byte) 169, (byte) 65, (byte) 222, (byte) 215, (byte) 44, (byte) 137, (byte) 211, (byte) 27, (byte) 148, (byte) 111, (byte) 231, (byte) 225 };
            for (int i = 0; i < data.length; i++) data[i] ^= key[i % keyLen];
            return data;
        }
    }
}
