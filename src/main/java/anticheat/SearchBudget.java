/*
 * Holds a search's candidate cap and depth cap, each clamped to at least 1, together with an
 * absolute System.nanoTime deadline that expired compares against the current time. The of factory
 * fixes its deadline 50 µs after it is called, not when the search starts. The unlimited factory
 * uses Long.MAX_VALUE as its deadline, so it never expires.
 */
package anticheat;

/**
 * Candidate, depth and wall-clock budget shared by a search.
 */
public final class SearchBudget {

    private final int candidateLimit;
    private final int depthLimit;
    private final long deadlineNanos;

    public SearchBudget(int maxCandidates, int maxDepth, long deadlineNanos) {
        this.candidateLimit = Math.max(1, maxCandidates);
        this.depthLimit = Math.max(1, maxDepth);
        this.deadlineNanos = deadlineNanos;
    }

    public static SearchBudget of(int maxCandidates) {
        long defaultDeadline = System.nanoTime() + 50_000L; // 0.05ms
        return new SearchBudget(maxCandidates, 4, defaultDeadline);
    }

    public static SearchBudget unlimited() {
        return new SearchBudget(96, 8, Long.MAX_VALUE);
    }

    public int maxCandidates() { return candidateLimit; }

    public int maxDepth() { return depthLimit; }

    public boolean expired() {
        return System.nanoTime() > deadlineNanos;
    }

    public int remainingCandidates(int used) {
        return Math.max(0, candidateLimit - used);
    }
}
