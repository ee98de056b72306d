/*
 * Wraps Bukkit entity lookups so that each one returns an empty collection or null instead of
 * throwing. It also skips world reads when EntityTeleporter.isOwnedByCurrentRegion reports that
 * the player or location belongs to another region. The Player form of nearby feeds anyNearby and
 * copyNearby. byId first matches online players by ID, then falls back to a region-checked radius
 * search.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Region-safe entity helpers.
 *
 * <p>Entity world state is only read when it is owned by the current region.</p>
 */
public final class EntityUtil {
    private EntityUtil() {}

    /**
     * Any exception from the API yields false, so callers take the off-primary-thread path.
     */
    public static boolean isPrimaryThread() {
        try {
            return Bukkit.isPrimaryThread();
        } catch (Throwable ignored) {
            // Treat a failing API call as not being on the primary thread.
            return false;
        }
    }

    public static Collection<Entity> nearby(Player player, double x, double y, double z) {
        if (player == null) return Collections.emptyList();
        // A player owned by another region yields an empty result rather than a cross-region read.
        if (!EntityTeleporter.isOwnedByCurrentRegion(player)) return Collections.emptyList();
        try {
            return player.getNearbyEntities(x, y, z);
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    public static Collection<Entity> nearby(Location location, double x, double y, double z) {
        // A location without a world cannot be searched, so it yields the empty list.
        if (location == null || location.getWorld() == null) return Collections.emptyList();
        if (!EntityTeleporter.isOwnedByCurrentRegion(location)) return Collections.emptyList();
        try {
            return location.getWorld().getNearbyEntities(location, x, y, z);
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    public static boolean anyNearby(Player player, double x, double y, double z) {
        Collection<Entity> entities = nearby(player, x, y, z);
        return entities != null && !entities.isEmpty();
    }

    /**
     * Tries the viewer itself, then any online player with the ID, then an entity within 8 blocks
     * per axis of the viewer. Returns null when nothing matches or the viewer is null.
     */
    public static Entity byId(Player viewer, int entityId) {
        if (viewer == null) return null;
        if (viewer.getEntityId() == entityId) return viewer;
        try {
            // Online players are compared by ID only, before the region check, so a player in
            // another region can still match here.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getEntityId() == entityId) return online;
            }
        } catch (Throwable ignored) {
            // Fall through to the same-region search below.
        }
        // The radius search below reads world state, so it needs region ownership. A failed
        // online-player scan still reaches this point.
        if (!EntityTeleporter.isOwnedByCurrentRegion(viewer)) return null;
        try {
            for (Entity entity : viewer.getNearbyEntities(8.0, 8.0, 8.0)) {
                int candidateId = entity.getEntityId();
                if (candidateId == entityId) {
                    return entity;
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    public static List<Entity> copyNearby(Player player, double x, double y, double z) {
        Collection<Entity> nearby = nearby(player, x, y, z);
        // The copy lets callers modify or keep the list. An empty result is the shared immutable
        // empty list, so callers must not add to it.
        return nearby == null || nearby.isEmpty() ? Collections.emptyList() : new ArrayList<>(nearby);
    }
}
