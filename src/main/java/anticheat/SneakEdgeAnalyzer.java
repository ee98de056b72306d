/*
 * Builds a fresh SneakState per move, giving extra tolerance for crouching at block edges,
 * crouched descents, and slow non-crouching moves. Nothing is kept between calls, so the result
 * depends only on the delta, the sneaking flag, the player's ground flag and the cached blocks
 * around the destination. Missing inputs or a null cache return an all-false, zero state.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Modifies tolerance based on crouch-edge interactions.
 */
public final class SneakEdgeAnalyzer {

    private SneakEdgeAnalyzer() { }

    public static final class SneakState {
        public boolean edgeSneakPossible;
        public boolean sneakDescendPossible;
        public double extraHorizontal;
        public double extraVertical;
    }

    public static SneakState analyze(Player player, PlayerData data, Location from, Location to, boolean sneaking) {
        SneakState state = new SneakState();
        if (player == null || data == null || from == null || to == null) {
            return state;
        }
        WorldCache cache = data.getWorldCache();
        if (cache == null) {
            return state;
        }

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double horizontal = Math.hypot(dx, dz);

        if (!sneaking) {
            // A player who is not sneaking gets 0.02 extra horizontal only for a slow level or
            // falling move (0.01 to 0.15 horizontal, dy not above 0), and the block checks are
            // skipped.
            if (horizontal > 0.01 && horizontal < 0.15 && dy <= 0.0) {
                state.extraHorizontal = 0.02;
                return state;
            }
            return state;
        }

        int baseX = to.getBlockX();
        int baseY = to.getBlockY();
        int baseZ = to.getBlockZ();

        boolean supported = isSolidBlock(cache.getBlockType(baseX, baseY - 1, baseZ));
        boolean occupied = isSolidBlock(cache.getBlockType(baseX, baseY, baseZ));

        boolean hasNorth = isSolidBlock(cache.getBlockType(baseX, baseY - 1, baseZ - 1));
        boolean hasSouth = isSolidBlock(cache.getBlockType(baseX, baseY - 1, baseZ + 1));
        boolean hasWest = isSolidBlock(cache.getBlockType(baseX - 1, baseY - 1, baseZ));
        boolean hasEast = isSolidBlock(cache.getBlockType(baseX + 1, baseY - 1, baseZ));

        int adjacent = (hasNorth ? 1 : 0) + (hasSouth ? 1 : 0) + (hasWest ? 1 : 0) + (hasEast ? 1 : 0);
        // Here an edge needs a solid block underfoot and fewer than four solid neighbours, so a
        // supported block with no neighbours still counts.
        boolean atEdge = supported && adjacent < 4;

        if (atEdge) {
            state.edgeSneakPossible = true;
            state.extraHorizontal = 0.04;
            state.extraVertical = 0.02;
        }

        // A crouched drop of 0.01 to 0.6 onto support raises vertical tolerance to at least 0.03,
        // while max keeps a larger edge value.
        if (dy < -0.01 && dy > -0.6 && supported) {
            state.sneakDescendPossible = true;
            state.extraVertical = Math.max(state.extraVertical, 0.03);
        }

        // Very slow crouched movement, including none at all, gets at least 0.025 horizontal.
        if (horizontal <= 0.04) {
            state.extraHorizontal = Math.max(state.extraHorizontal, 0.025);
        }

        // The player reports being on the ground while neither the feet block nor the block below
        // is solid, which earns the largest allowance, 0.06 vertical.
        if (!supported && !occupied && player.isOnGround()) {
            state.extraVertical = Math.max(state.extraVertical, 0.06);
            state.extraHorizontal = Math.max(state.extraHorizontal, 0.03);
        }
        return state;
    }

    private static boolean isSolidBlock(Material material) {
        return material != null && material.isSolid();
    }
}
