package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Tells which climbable (if any) holds a player at a location, and the vanilla climb-up speed
 * on it.
 */
public final class ClimbResolver {

    public enum ClimbKind {
        NONE,
        LADDER,
        VINE,
        SCAFFOLDING
    }

    private ClimbResolver() {}

    /**
     * The climbable at the block of {@code loc}. With {@code includeHead} the block at head
     * height counts too. Blocks come from the world cache, or from the live world when the cache
     * does not know them.
     */
    public static ClimbKind resolve(WorldCache cache, Location loc, boolean includeHead) {
        if (loc == null) return ClimbKind.NONE;
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        ClimbKind feet = kindOf(blockAt(cache, loc, x, y, z));
        if (feet != ClimbKind.NONE || !includeHead) return feet;
        return kindOf(blockAt(cache, loc, x, y + 1, z));
    }

    /** Upward climb speed for {@code kind} under the client's physics profile; 0 when not climbing. */
    public static double upSpeed(ClimbKind kind, PhysicsMode physics) {
        if (kind == null || kind == ClimbKind.NONE) return 0.0;
        PhysicsMode mode = physics != null ? physics : PhysicsMode.MODERN;
        return mode.climbUpSpeed(kind == ClimbKind.SCAFFOLDING, kind == ClimbKind.VINE);
    }

    static ClimbKind kindOf(Material type) {
        if (type == null) return ClimbKind.NONE;
        switch (type) {
            case LADDER:
                return ClimbKind.LADDER;
            case SCAFFOLDING:
                return ClimbKind.SCAFFOLDING;
            case VINE:
            case TWISTING_VINES:
            case TWISTING_VINES_PLANT:
            case WEEPING_VINES:
            case WEEPING_VINES_PLANT:
            case CAVE_VINES:
            case CAVE_VINES_PLANT:
                return ClimbKind.VINE;
            default:
                return ClimbKind.NONE;
        }
    }

    private static Material blockAt(WorldCache cache, Location loc, int x, int y, int z) {
        if (cache != null && cache.isKnown(x, y, z)) {
            return cache.getBlockType(x, y, z);
        }
        if (loc.getWorld() == null) return null;
        try {
            return loc.getWorld().getBlockAt(x, y, z).getType();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
