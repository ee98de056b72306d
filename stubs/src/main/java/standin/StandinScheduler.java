// Stand-in host: the in-memory server's scheduler; sync tasks run on the server thread at tick(), async ones on a small
// executor started at their due tick, which the server thread doesn't wait for.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps tasks in a map ordered by id and advances its own tick counter only when tick() is called,
 * so nothing runs between calls. Due tasks are collected under the lock, then run outside it.
 * One-shot and cancelled tasks are dropped after their run, while repeating ones get their next
 * due tick. An async task still running at its due tick is skipped and pushed back by its period.
 */
public final class StandinScheduler implements BukkitScheduler {
    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;
        volatile boolean running;

        Task(int id, Plugin owner, Runnable body, boolean sync, long nextRun, long period) {
            this.id = id; this.owner = owner; this.body = body; this.sync = sync; this.nextRun = nextRun; this.period = period;
        }
        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }

        void runOnce() {
            running = true;
            try {
                body.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", t);
            } finally {
                running = false;
            }
        }
    }

    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new TreeMap<>();
    private final ExecutorService async;
    private long currentTick;

    StandinScheduler(StandinServer server) {
        this.server = server;
        AtomicInteger n = new AtomicInteger();
        ThreadFactory f = r -> {
            Thread t = new Thread(r, "Standin Scheduler Thread - " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        this.async = Executors.newCachedThreadPool(f);
    }

    public long getCurrentTick() { return currentTick; }

    private synchronized Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        // A disabled plugin gets an IllegalStateException here, whereas Bukkit's server scheduler
        // throws IllegalPluginAccessException with this same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(ids.getAndIncrement(), plugin, body, sync, currentTick + Math.max(1, delay), period <= 0 ? -1 : period);
        tasks.put(t.id, t);
        return t;
    }

    /** Advances the clock by one tick: runs every due task (sync ones here, async ones started on the executor). */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : tasks.values()) if (!t.cancelled && t.nextRun <= currentTick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (!t.sync && t.running) {
                synchronized (this) { t.nextRun = currentTick + Math.max(1, t.period); }
                continue;
            }
            if (t.sync) {
                t.runOnce();
            } else {
                async.execute(t::runOnce);
            }
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) t.nextRun = currentTick + t.period;
                else tasks.remove(t.id);
            }
        }
    }

    public void shutdown() {
        synchronized (this) {
            for (Task t : tasks.values()) t.cancelled = true;
            tasks.clear();
        }
        async.shutdownNow();
        try { async.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return runTaskLater(plugin, task, delay).getTaskId(); }
    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) { return runTask(plugin, task).getTaskId(); }
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    @Override public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        runTask(plugin, () -> {
            try { f.complete(task.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f;
    }

    @Override public synchronized void cancelTask(int taskId) { Task t = tasks.remove(taskId); if (t != null) t.cancelled = true; }
    @Override public synchronized void cancelTasks(Plugin plugin) {
        for (Iterator<Task> it = tasks.values().iterator(); it.hasNext(); ) {
            Task t = it.next();
            if (t.owner == plugin) { t.cancelled = true; it.remove(); }
        }
    }
    @Override public synchronized boolean isCurrentlyRunning(int taskId) { Task t = tasks.get(taskId); return t != null && t.running; }
    @Override public synchronized boolean isQueued(int taskId) { Task t = tasks.get(taskId); return t != null && !t.cancelled; }
    @Override public synchronized List<BukkitTask> getPendingTasks() { return new ArrayList<>(tasks.values()); }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 1, -1); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 1, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }
}
