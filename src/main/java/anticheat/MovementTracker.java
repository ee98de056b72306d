/*
 * Keeps one mutable MovementState per player UUID in a concurrent map and updates it on each move
 * through analyze. The offset getters then turn the stored flags into extra horizontal and
 * vertical tolerance. analyze measures the from-to delta against a limit taken from the player's
 * protocol profile and counts runs of tiny moves. It also probes cached blocks around the
 * destination for a low ceiling, climbables, fluids and partial floor edges. The getters only read
 * state, so they reflect the latest analyze call and return 0 for a player never analyzed or
 * removed by cleanup.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Tracks per-player sub-threshold (0.03) movement and the surroundings in which
 * it happened, and derives extra horizontal/vertical tolerance from it.
 */
public class MovementTracker {

    /**
     * analyze rewrites the flags on every call, but horizontalOffset and verticalOffset are only
     * set on sub-threshold moves, so they keep their last values after a normal move.
     */
    public static class MovementState {
        public boolean lastMovementWasZeroPointZeroThree = false;
        public boolean headHitterDetected = false;
        public boolean nearClimbableZeroPointThree = false;
        public boolean nearFluidZeroPointThree = false;
        public boolean nearEdgeZeroPointThree = false;

        public double horizontalOffset = 0.0;
        public double verticalOffset = 0.0;

        /**
         * These three fields describe the current run of sub-threshold moves and are reset
         * together as soon as a larger move arrives.
         */
        public boolean possibleSkippedTick = false;
        public double lastDeltaY = 0.0;
        public double accumulatedSkippedHorizontal = 0.0;
        public int consecutiveSmallMoves = 0;
        public long lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Entries are created lazily by analyze and live until cleanup removes them; analyze returns
     * the stored object itself, so callers see and share the same record.
     */
    private static final ConcurrentHashMap<UUID, MovementState> playerStates = new ConcurrentHashMap<>();
    public static final double POINT_THREE_THRESHOLD = 0.03;
    private static final double minHorizontalDelta = 0.0009;

    public static MovementState analyze(Player player, PlayerData data, Location from, Location to) {
        // A null argument yields a throwaway default state that is never stored, so the map and
        // the getters are left untouched.
        if (player == null || data == null || from == null || to == null) {
            return new MovementState();
        }

        UUID uuid = player.getUniqueId();
        MovementState state = playerStates.computeIfAbsent(uuid, k -> new MovementState());

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        PhysicsMode physics = resolvePhysics(player, data);
        // The threshold comes from the player's physics mode; a non-positive value falls back to
        // 0.03 inside isSubThresholdMovement.
        boolean isZeroPointZeroThree = isSubThresholdMovement(dx, dy, dz, physics.skipThreshold);
        state.lastMovementWasZeroPointZeroThree = isZeroPointZeroThree;
        state.lastDeltaY = dy;

        // Track frame skipping characteristics
        if (isZeroPointZeroThree) {
            state.consecutiveSmallMoves++;
            state.accumulatedSkippedHorizontal += Math.sqrt(dx * dx + dz * dz);
            // Example: a single move of 0.028 makes the count 1 and the total 0.028, which already
            // passes 0.025, so a skipped tick is assumed. A move of 0.02 needs a second small move
            // before the flag turns on.
            state.possibleSkippedTick = (state.consecutiveSmallMoves >= 2 || state.accumulatedSkippedHorizontal > 0.025);
        } else {
            state.consecutiveSmallMoves = 0;
            state.accumulatedSkippedHorizontal = 0.0;
            state.possibleSkippedTick = false;
        }

        // Head hit detection
        if (dy > 0 && dy < 0.22) {
            int headX = to.getBlockX();
            // Head height is feet plus 1.8, floored. With feet at y 64.1 this probes block 65 and
            // the block above it, 66.
            int headY = (int) Math.floor(to.getY() + 1.8);
            int headZ = to.getBlockZ();

            Material headBlock = data.getWorldCache().getBlockType(headX, headY, headZ);
            Material above = data.getWorldCache().getBlockType(headX, headY + 1, headZ);

            state.headHitterDetected = (headBlock != null && headBlock.isSolid()) ||
                    (above != null && above.isSolid());
        } else {
            state.headHitterDetected = false;
        }

        // Climbable/Fluid detection
        int blockX = to.getBlockX();
        int blockY = to.getBlockY();
        int blockZ = to.getBlockZ();

        Material blockAtFeet = data.getWorldCache().getBlockType(blockX, blockY, blockZ);
        Material blockBelow = data.getWorldCache().getBlockType(blockX, blockY - 1, blockZ);
        Material blockAbove = data.getWorldCache().getBlockType(blockX, blockY + 1, blockZ);

        // Climbables are checked at the feet, below and above, but fluids only at the feet and
        // below.
        state.nearClimbableZeroPointThree =
                isClimbable(blockAtFeet) || isClimbable(blockBelow) || isClimbable(blockAbove);
        state.nearFluidZeroPointThree =
                isFluid(blockAtFeet) || isFluid(blockBelow);

        boolean nearNorthEdge = isSolidBlock(data.getWorldCache().getBlockType(blockX, blockY - 1, blockZ - 1));
        boolean nearSouthEdge = isSolidBlock(data.getWorldCache().getBlockType(blockX, blockY - 1, blockZ + 1));
        boolean nearWestEdge  = isSolidBlock(data.getWorldCache().getBlockType(blockX - 1, blockY - 1, blockZ));
        boolean nearEastEdge  = isSolidBlock(data.getWorldCache().getBlockType(blockX + 1, blockY - 1, blockZ));

        int edgeCount = (nearNorthEdge ? 1 : 0) + (nearSouthEdge ? 1 : 0) +
                (nearWestEdge ? 1 : 0) + (nearEastEdge ? 1 : 0);
        // An edge means one to three of the four side neighbours of the block under the feet are
        // solid. Zero (open air or a lone pillar) and four (flat floor) both count as no edge.
        state.nearEdgeZeroPointThree = edgeCount > 0 && edgeCount < 4;

        if (state.lastMovementWasZeroPointZeroThree) {
            // Example: after small moves of 0.02 and then 0.015, the accumulated 0.035 becomes the
            // horizontal offset, capped at 0.06. The vertical offset is 0.04 under a low ceiling
            // and 0.02 otherwise.
            state.horizontalOffset = Math.min(0.06, state.accumulatedSkippedHorizontal);
            state.verticalOffset = state.headHitterDetected ? 0.04 : 0.02;
        }

        state.lastUpdateTime = System.currentTimeMillis();
        return state;
    }

    public static boolean isSubThresholdMovement(double dx, double dy, double dz) {
        return isSubThresholdMovement(dx, dy, dz, POINT_THREE_THRESHOLD);
    }

    public static boolean isSubThresholdMovement(double dx, double dy, double dz, double threshold) {
        double safeThreshold = threshold <= 0 ? POINT_THREE_THRESHOLD : threshold;
        double horizontalSquared = dx * dx + dz * dz;
        // Squares are compared so the common large-move case needs no square root. Horizontal and
        // vertical parts are tested separately, so 0.02 horizontal with 0.025 vertical still
        // counts as small.
        if (horizontalSquared >= (safeThreshold * safeThreshold)) {
            return false;
        }

        if (Math.abs(dy) >= safeThreshold) {
            return false;
        }

        double horizontalMagnitude = Math.sqrt(horizontalSquared);
        // A move with no real horizontal part (1e-6 or less) is excluded, so standing still or a
        // tiny purely vertical move never counts.
        return horizontalMagnitude > 0.000001;
    }

    /**
     * Falls back to MODERN when the plugin instance, its adapter, the profile or the profile's
     * physics is missing.
     */
    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolVersionAdapter.ProtocolProfile profile =
                    plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null && profile.physics != null) {
                return profile.physics;
            }
            return PhysicsMode.MODERN;
        }
        return PhysicsMode.MODERN;
    }

    /**
     * Sums fixed bonuses, then lets the stored horizontalOffset raise but never lower the total.
     * Example: a third straight small move near an edge gives 0.0393 + 0.018 + 0.03 + 0.015 =
     * 0.1023. The run bonus stops growing at 0.06 from six moves on.
     */
    public static double getHorizontalOffset(PlayerData data) {
        if (data == null || data.getUuid() == null) return 0.0;

        MovementState state = playerStates.get(data.getUuid());
        if (state == null) return 0.0;

        double offset = 0.0;

        if (state.lastMovementWasZeroPointZeroThree) offset += 0.0393;
        if (state.possibleSkippedTick) offset += 0.018;

        if (state.consecutiveSmallMoves >= 3) {
            offset += 0.01 * Math.min(state.consecutiveSmallMoves, 6);
        }

        if (state.nearEdgeZeroPointThree) offset += 0.015;

        if (state.horizontalOffset > 0) {
            offset = Math.max(offset, state.horizontalOffset);
        }

        return offset;
    }

    /**
     * Adds independent bonuses and does not read the stored verticalOffset field. In the worst
     * case, a small move under a low ceiling near a ladder with a skipped tick gives 0.028 + 0.032
     * + 0.018 + 0.015 = 0.093.
     */
    public static double getVerticalOffset(PlayerData data) {
        if (data == null || data.getUuid() == null) return 0.0;

        MovementState state = playerStates.get(data.getUuid());
        if (state == null) return 0.0;

        double offset = 0.0;

        if (state.lastMovementWasZeroPointZeroThree) offset += 0.028;
        if (state.headHitterDetected) offset += 0.032;
        if (state.nearClimbableZeroPointThree || state.nearFluidZeroPointThree) offset += 0.018;
        if (state.possibleSkippedTick) offset += 0.015;

        return offset;
    }

    /**
     * Null is never climbable; otherwise the three listed materials match directly and other
     * materials match by substrings of their enum name.
     */
    private static boolean isClimbable(Material mat) {
        if (mat == null) return false;
        String name = mat.name();
        return mat == Material.LADDER || mat == Material.VINE || mat == Material.SCAFFOLDING ||
                name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")));
    }

    private static boolean isFluid(Material mat) {
        if (mat == null) return false;
        return mat == Material.WATER || mat == Material.LAVA || mat == Material.BUBBLE_COLUMN ||
                mat.name().contains(new String(decryptString("")))
                || mat.name().contains(new String(decryptString("")));
    }

    /**
     * Later getter calls for this player return 0, and the next analyze starts again from default
     * values.
     */
    public static void cleanup(UUID uuid) {
        playerStates.remove(uuid);
    }

    private static boolean isSolidBlock(Material mat) {
        return mat != null && mat.isSolid();
    }

    /**
     * Base64-decodes the input and XORs it with a repeating 16-byte key.
     */
    private static byte[] decryptString(String encrypted) {
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] data = decoder.decode(encrypted);
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
