package anticheat;

import java.util.List;

/**
 * Pluggable branch in the simulation graph: for one input state it appends the variants
 * to simulate.
 */
public interface MoveBranch {
    /**
     * Given a single source state and movement context, append the output states to
     * {@code dst}. Implementations must not mutate {@code src}.
     *
     * @param ctx        per-tick derived context (see {@link MovementContext2})
     * @param src        input state
     * @param dst        list to add variants to (not cleared)
     */
    void branch(MovementContext2 ctx, MovementState src, List<MovementState> dst);

    /**
     * Whether truncation of the candidate set should be deferred for this branch.
     * Default false.
     */
    default boolean deferTruncation() { return false; }
}
