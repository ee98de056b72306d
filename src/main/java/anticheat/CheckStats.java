/*
 * Keeps process-wide per-check counters: execution count, total time and alert count in
 * statsByName, and shadow comparison samples in shadowByName, both keyed by the lowercased name so
 * differently cased names share one entry. Entries are created lazily with putIfAbsent, so
 * concurrent first calls settle on one counter object, and AtomicLong updates need no lock.
 * Snapshots read each counter separately, so one snapshot's fields may come from slightly
 * different moments. reset clears the execution map together with its raw-name cache.
 */
package anticheat;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Records per-check execution and alert counters.
 * Execution timing is recorded by {@code CheckRegistry2.dispatchPostPrediction} via nanoTime() brackets.
 */
public final class CheckStats {
    /**
     * The tier is fixed when the entry is created: if recordAlert creates it first it stays
     * HEURISTIC, and a later recordExecution with another tier does not change it.
     */
    private static final class ExecutionCounters {
        final CheckTier tier;
        final AtomicLong executions = new AtomicLong();
        final AtomicLong alerts = new AtomicLong();
        final AtomicLong totalNanos = new AtomicLong();

        ExecutionCounters(CheckTier tier) { this.tier = tier; }
    }

    private static final class ShadowCounters {
        final AtomicLong samples = new AtomicLong();      // inputs where both paths ran
        final AtomicLong agreements = new AtomicLong();   // inputs where local == facade
    }

    /**
     * executionCacheByRawName points each raw spelling at the same object stored here, so "Speed"
     * and "speed" are two cache keys sharing one counter under "speed".
     */
    private static final Map<String, ExecutionCounters> statsByName = new ConcurrentHashMap<>();
    private static final Map<String, ShadowCounters> shadowByName = new ConcurrentHashMap<>();
    /** Execution counters keyed by the raw (non-normalized) check name, for the recordExecution fast path. */
    private static final Map<String, ExecutionCounters> executionCacheByRawName = new ConcurrentHashMap<>();

    /**
     * Records one sampled comparison between the decision the local check produced and the
     * decision the facade produced for the same input.
     */
    public static void recordFacadeShadow(String checkName, boolean localFlagged, boolean facadeFlagged) {
        if (checkName == null) return;
        String key = normalizeKey(checkName);
        ShadowCounters counters = shadowByName.get(key);
        if (counters == null) {
            ShadowCounters created = new ShadowCounters();
            // When two threads race, putIfAbsent keeps the first counter and the loser adopts it,
            // so no samples are lost to a discarded object.
            ShadowCounters prev = shadowByName.putIfAbsent(key, created);
            counters = prev == null ? created : prev;
        }
        counters.samples.incrementAndGet();
        // An agreement is counted when both sides flagged or both did not.
        if (localFlagged == facadeFlagged) {
            counters.agreements.incrementAndGet();
        }
    }

    public static ShadowSnapshot shadowSnapshot(String checkName) {
        // Unlike recordFacadeShadow, a null name is not guarded here and normalizeKey throws
        // NullPointerException; a name never recorded returns null.
        ShadowCounters counters = shadowByName.get(normalizeKey(checkName));
        if (counters == null) return null;
        return new ShadowSnapshot(counters.samples.get(), counters.agreements.get());
    }

    /** Point-in-time view of a check's facade-shadow agreement. */
    public static final class ShadowSnapshot {
        public final long samples;
        public final long agreements;

        private ShadowSnapshot(long samples, long agreements) {
            this.samples = samples;
            this.agreements = agreements;
        }

        public double agreementRate() {
            // With 8 agreements in 10 samples the rate is 0.8; zero samples gives 0 rather than
            // NaN.
            return samples == 0 ? 0 : agreements / (double) samples;
        }
    }

    private CheckStats() {
    }

    /** Called from CheckRegistry2.dispatchPostPrediction with a System.nanoTime() measurement. */
    public static void recordExecution(String checkName, CheckTier tier, long nanos) {
        if (checkName == null) return;
        // Fast lookup keyed by the raw checkName; on a miss, resolve the normalized entry
        // and cache it under the raw name.
        ExecutionCounters stats = executionCacheByRawName.get(checkName);
        if (stats == null) {
            stats = getOrCreateStats(checkName, tier);
            // A plain put is enough because getOrCreateStats returns the shared counter, so racing
            // puts store the same object.
            executionCacheByRawName.put(checkName, stats);
        }
        stats.executions.incrementAndGet();
        stats.totalNanos.addAndGet(nanos);
    }

    public static void recordAlert(String checkName) {
        if (checkName == null) return;
        // Looks up the normalized map directly and never fills the raw-name cache.
        ExecutionCounters stats = statsByName.get(normalizeKey(checkName));
        // Created on demand when no entry exists yet.
        if (stats == null) stats = getOrCreateStats(checkName, CheckTier.HEURISTIC);
        stats.alerts.incrementAndGet();
    }

    public static Snapshot snapshot(String checkName) {
        ExecutionCounters stats = statsByName.get(normalizeKey(checkName));
        if (stats == null) return null;
        long executions = stats.executions.get();
        // For example, 3 executions totalling 4,500,000 ns give 4500 µs / 3 = 1500 µs.
        double avgMicros = executions == 0 ? 0 : stats.totalNanos.get() / 1000.0D / executions;
        return new Snapshot(checkName, stats.tier, executions, stats.alerts.get(), avgMicros);
    }

    public static Map<String, Snapshot> snapshotAll() {
        // Keys and Snapshot.name here are normalized names, whereas snapshot(name) keeps the
        // caller's spelling.
        Map<String, Snapshot> out = new ConcurrentHashMap<>();
        for (Map.Entry<String, ExecutionCounters> e : statsByName.entrySet()) {
            ExecutionCounters stats = e.getValue();
            long executions = stats.executions.get();
            double avgMicros = executions == 0 ? 0 : stats.totalNanos.get() / 1000.0D / executions;
            out.put(e.getKey(), new Snapshot(e.getKey(), stats.tier, executions, stats.alerts.get(), avgMicros));
        }
        return out;
    }

    public static void reset() {
        // Both maps are cleared together; clearing only statsByName would leave cached raw-name
        // entries feeding counters that no snapshot can reach. shadowByName is not touched.
        statsByName.clear();
        executionCacheByRawName.clear();
    }

    private static ExecutionCounters getOrCreateStats(String checkName, CheckTier tier) {
        String key = normalizeKey(checkName);
        ExecutionCounters existing = statsByName.get(key);
        // Checks for an entry before allocating, so the common case creates no garbage.
        if (existing != null) return existing;
        ExecutionCounters created = new ExecutionCounters(tier);
        ExecutionCounters prev = statsByName.putIfAbsent(key, created);
        return prev == null ? created : prev;
    }

    private static String normalizeKey(String checkName) {
        // Locale.ROOT keeps the lowering independent of the default locale, where a Turkish
        // locale, for example, maps "I" differently.
        return checkName.toLowerCase(Locale.ROOT);
    }

    public static final class Snapshot {
        public final String name;
        public final CheckTier tier;
        public final long executions;
        public final long alerts;
        public final double avgExecutionMicros;

        private Snapshot(String name, CheckTier tier, long executions, long alerts, double avgExecutionMicros) {
            this.name = name;
            this.tier = tier;
            this.executions = executions;
            this.alerts = alerts;
            this.avgExecutionMicros = avgExecutionMicros;
        }

        public double alertRate() {
            // For example, 5 alerts over 200 executions gives 0.025; zero executions gives 0.
            return executions == 0 ? 0 : (double) alerts / executions;
        }
    }
}
