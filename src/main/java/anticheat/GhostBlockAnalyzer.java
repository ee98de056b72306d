/*
 * Flags moves whose support or sideways path disagrees with the player's cached world view.
 * analyze ticks the cache region at the target, then checks the server's onGround flag and the
 * move direction against cached materials under and beside the target block. It returns the flags
 * in a fresh GhostState. Without a cache it only marks the region sparse, with 0.25 slack on both
 * axes.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Анализ призрачных блоков по кешу мира игрока.
 */
public final class GhostBlockAnalyzer {

    public static final class GhostState {
        public boolean possibleGhostUnder;
        public boolean possibleGhostSide;
        public boolean regionSparse;
        public double extraHorizontal;
        public double extraVertical;
    }

    private GhostBlockAnalyzer() {
    }

    public static GhostState analyze(Player player, PlayerData data, Location from, Location to) {
        GhostState g = new GhostState();
        if (player == null || data == null || from == null || to == null) {
            return g;
        }
        WorldCache cache = data.getWorldCache();
        if (cache == null) {
            g.regionSparse = true;
            g.extraHorizontal = 0.25;
            g.extraVertical = 0.25;
            return g;
        }
        cache.tickPlayerRegion(to.getBlockX(), to.getBlockY(), to.getBlockZ());

        double dy = to.getY() - from.getY();

        int x = to.getBlockX();
        // Lowering by 0.03 before flooring picks the block under the feet: at y 64.0 this gives
        // floor(63.97) = 63.
        int y = (int) Math.floor(to.getY() - 0.03);
        int z = to.getBlockZ();
        if (cache.isGhostRisk(x, y, z) || cache.isGhostRisk(x, y - 1, z)) {
            g.regionSparse = true;
        }

        Material under = cache.getBlockType(x, y, z);
        Material below = cache.getBlockType(x, y - 1, z);

        // Кеш может промахнуться — сверяем серверный onGround с твёрдым блоком под ногами по кешу.
        boolean solidUnderCache = isSolidMaterial(below) || isSolidMaterial(under);
        boolean serverGrounded = player.isOnGround();

        // The server says the player is grounded on a move that does not rise, yet neither cached
        // cell below is solid.
        if (serverGrounded && dy <= 0.0) {
            if (!solidUnderCache) {
                g.possibleGhostUnder = true;
            }
        }
        // The player falls faster than 0.08 per move while the cache shows solid ground, but the
        // cell under the feet is not known to the cache.
        if (!serverGrounded && dy < -0.08 && solidUnderCache && !cache.isKnown(x, y - 1, z)) {
            g.possibleGhostUnder = true;
        }

        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        if (Math.abs(dx) + Math.abs(dz) > 0.01) {
            // signum yields -1, 0 or 1, so dx 0.05 and dz -0.2 select the neighbour at x+1, z-1.
            int sx = (int) Math.signum(dx);
            int sz = (int) Math.signum(dz);
            Material sideFoot = cache.getBlockType(x + sx, y, z + sz);
            Material sideHead = cache.getBlockType(x + sx, y + 1, z + sz);
            if (!isSolidMaterial(sideFoot) && !isSolidMaterial(sideHead)) {
                Material diag = cache.getBlockType(x + sx, y, z);
                // Flagged when the diagonal cell is open at foot and head, the x-side neighbour is
                // solid, and both axes move more than 0.03.
                if (isSolidMaterial(diag) && Math.abs(dx) > 0.03 && Math.abs(dz) > 0.03) {
                    g.possibleGhostSide = true;
                }
            }
            if (!cache.isKnown(x + sx, y, z + sz)) {
                g.possibleGhostSide = true;
            }
        }

        g.extraHorizontal = 0.0;
        g.extraVertical = 0.0;
        return g;
    }

    /** Твёрдый ли материал; для {@code null} — нет. */
    private static boolean isSolidMaterial(Material mat) {
        return mat != null && mat.isSolid();
    }
}
