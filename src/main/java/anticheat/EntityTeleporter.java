package anticheat;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduling and teleport facade. This server is plain Bukkit (one main thread owns every entity and
 * region), so every call hands on to the Bukkit scheduler; the returned handles are the BukkitTasks
 * that {@link #cancel(Object)} takes.
 */
public final class EntityTeleporter {

    private EntityTeleporter() {}

    /** Runs the task on the main thread at the next tick. */
    public static Object run(Plugin plugin, Runnable task) {
        return Bukkit.getScheduler().runTask(plugin, task);
    }

    public static Object runLater(Plugin plugin, Runnable task, long delayTicks) {
        return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    public static Object runTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
    }

    public static Object runAsync(Plugin plugin, Runnable task) {
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public static Object runAsyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
    }

    /** Runs the task on the thread that owns the player, skipped once the player has left. */
    public static Object runForEntity(Plugin plugin, Player player, Runnable task) {
        return Bukkit.getScheduler().runTask(plugin, whileOnline(player, task));
    }

    public static Object runForEntityLater(Plugin plugin, Player player, Runnable task, long delayTicks) {
        return Bukkit.getScheduler().runTaskLater(plugin, whileOnline(player, task), delayTicks);
    }

    /** Repeats the task on the thread that owns the player; after the player has left it runs once more (the callers
     *  check isOnline to finish up, e.g. save a recording), then the timer ends. */
    public static Object runForEntityTimer(Plugin plugin, Player player, Runnable task, long delayTicks, long periodTicks) {
        BukkitTask[] self = new BukkitTask[1];
        self[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            task.run();
            if (player != null && !player.isOnline() && self[0] != null) self[0].cancel();
        }, delayTicks, periodTicks);
        return self[0];
    }

    /** Cancels a handle returned by one of the run methods; null and unknown handles are ignored. */
    public static void cancel(Object handle) {
        if (handle instanceof BukkitTask) {
            ((BukkitTask) handle).cancel();
        }
    }

    /** On Bukkit the main thread owns every entity and location. */
    public static boolean isOwnedByCurrentRegion(Player player) {
        return Bukkit.isPrimaryThread();
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        return Bukkit.isPrimaryThread();
    }

    public static void teleport(Entity entity, Location location) {
        if (entity == null || location == null) return;
        entity.teleport(location);
    }

    public static void teleport(Entity entity, Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (entity == null || location == null) return;
        entity.teleport(location, cause);
    }

    private static Runnable whileOnline(Player player, Runnable task) {
        return () -> {
            if (player == null || player.isOnline()) task.run();
        };
    }
}
