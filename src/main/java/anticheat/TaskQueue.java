package anticheat;

import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock-protected, drain-friendly task queue.
 *
 * Producers push tasks to the back via {@link #offer}; a consumer drains the queue via {@link #drain},
 * executing the tasks in FIFO order. Two internal deques are swapped under the lock so the drained
 * tasks run outside it.
 *
 * Backed by a non-fair {@link ReentrantLock}. Producers hold the lock only for the duration of
 * an {@code addLast}; a drain swaps the queue under the same lock, then drains outside the lock.
 * Drains are serialised by a second lock, held for the whole drain, so a drain never swaps away
 * the deque another drain is still polling.
 */
public final class TaskQueue {
    private final ReentrantLock lock = new ReentrantLock();
    private final ReentrantLock drainLock = new ReentrantLock();
    private ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private ArrayDeque<Runnable> draining = new ArrayDeque<>();

    public void offer(Runnable task) {
        if (task == null) return;
        lock.lock();
        try {
            pending.addLast(task);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Discards every pending task and, if {@code task} is non-null, queues it as the only entry,
     * so the most recent input supersedes all earlier ones.
     */
    public void offerLatest(Runnable task) {
        lock.lock();
        try {
            pending.clear();
            if (task != null) pending.addLast(task);
        } finally {
            lock.unlock();
        }
    }

    /** Discards every pending task without executing it. */
    public void clear() {
        lock.lock();
        try {
            pending.clear();
        } finally {
            lock.unlock();
        }
    }

    /** Runs every pending task in FIFO order. */
    public void drain() {
        drainLock.lock();
        try {
            // Briefly hold the lock to atomically swap the two internal deques.
            lock.lock();
            try {
                if (pending.isEmpty()) return;
                ArrayDeque<Runnable> swap = pending;
                pending = draining;
                draining = swap;
            } finally {
                lock.unlock();
            }
            // pollFirst instead of isEmpty/removeFirst: ArrayDeque's null-policy makes a single
            // null-returning poll an unambiguous sentinel for "queue drained".
            Runnable task;
            while ((task = draining.pollFirst()) != null) {
                task.run();
            }
        } finally {
            drainLock.unlock();
        }
    }

    /** Convenience: offer then drain. */
    public void offerAndDrain(Runnable task) {
        offer(task);
        drain();
    }
}
