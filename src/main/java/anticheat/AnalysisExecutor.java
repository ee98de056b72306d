/*
 * Runs submitted check tasks on a pool whose size is fixed at creation and whose idle threads may
 * all exit after a minute. Once shut down, later submissions are silently dropped. The two getters
 * report live pool load.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared executor for heavy checks, backed by a bounded pool of
 * low-priority daemon threads. When the queue is full, the submitting
 * thread runs the task itself.
 */
public class AnalysisExecutor {

    private final ThreadPoolExecutor executor;

    public AnalysisExecutor(Main plugin) {
        int cores = Runtime.getRuntime().availableProcessors();
        // Clamps the pool to between 4 and 12 threads: 2 cores gives 4, 8 gives 8, 16 gives 12.
        int threadCount = Math.max(4, Math.min(cores, 12));
        AtomicInteger threadId = new AtomicInteger();
        this.executor = new ThreadPoolExecutor(
            threadCount, threadCount,
            60L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2048),
            r -> {
                Thread t = new Thread(r, "NovaAC-Analysis-" + threadId.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            },
            new ThreadPoolExecutor.CallerRunsPolicy()
        );
        // Core and maximum sizes are equal, so without this no thread would ever time out; with
        // it, every worker can stop after 60 seconds idle.
        this.executor.allowCoreThreadTimeOut(true);
    }

    public void submitHeavyCheck(Runnable task) {
        if (!executor.isShutdown()) {
            // If all threads are busy and the 2048-slot queue is full, CallerRunsPolicy runs the
            // task on the calling thread, blocking that thread until the task finishes.
            executor.execute(task);
        }
    }

    public void shutdown() {
        if (!executor.isShutdown()) {
            // shutdownNow interrupts running workers and drains the queue; clear empties anything
            // left.
            executor.shutdownNow();
            executor.getQueue().clear();
        }
    }

    public int getActiveCount() {
        return executor.getActiveCount();
    }

    public int getQueueSize() {
        return executor.getQueue().size();
    }
}
