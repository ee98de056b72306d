package anticheat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Searches the set of plausible "next states" for a movement
 * prediction stage. Each {@link MoveBranch} contributes candidate
 * states (trying with/without sneak, with/without sprint, ...)
 * based on what the player may legitimately have done during the
 * tick. The engine dedupes identical candidates and caps the
 * population by keeping the candidates whose estimated motion
 * tracks {@code ctx.from -> ctx.to} most closely.
 */
public final class PredictionEngine {

    /**
     * Thread-local cap on the total number of candidate states the
     * engine will return. Defaults to 48 and can be changed for the
     * current thread via {@link #setMaxCandidates(int)}.
     */
    private static final ThreadLocal<Integer> maxCandidatesLocal =
            ThreadLocal.withInitial(() -> 48);

    /** Hard upper bound the caller is never allowed to exceed. */
    private static final int MAX_CANDIDATES_CAP = 96;

    /**
     * Position-error weight applied to vertical delta in
     * {@link #estimateCost(MovementState, double, double, double)}.
     */
    private static final double VERTICAL_WEIGHT = 0.6D;

    /**
     * Thread-local reusable scratch pools for {@link #search}.
     * Each thread gets its own buffers; they are cleared at entry.
     */
    private static final ThreadLocal<List<MovementState>> currentPool =
            ThreadLocal.withInitial(() -> new ArrayList<>(64));
    private static final ThreadLocal<List<MovementState>> nextPool =
            ThreadLocal.withInitial(() -> new ArrayList<>(64));
    private static final ThreadLocal<Set<Long>> seenKeysPool =
            ThreadLocal.withInitial(() -> new HashSet<>(64));

    private final List<MoveBranch> branchers = new ArrayList<>();
    /**
     * Quantisation epsilon used by branch merging. Stored explicitly so
     * callers can raise it (loosen) or lower it (tighten).
     */
    private double dedupEpsilon = 1.0E-6D;

    /**
     * Override the deduplication epsilon. Smaller values make the
     * engine more conservative (more candidates survive), larger
     * values collapse more near-duplicates. Clamped to [1e-9, +inf).
     */
    public void setDedupEpsilon(double epsilon) {
        this.dedupEpsilon = Math.max(1.0E-9, epsilon);
    }

    /**
     * Sets a thread-local cap for the number of candidate states the
     * engine keeps in {@link #search} calls on this thread, clamped
     * to [4, {@link #MAX_CANDIDATES_CAP}].
     */
    public void setMaxCandidates(int maxCandidates) {
        maxCandidatesLocal.set(Math.max(4, Math.min(MAX_CANDIDATES_CAP, maxCandidates)));
    }

    /** Current thread-local cap. */
    private static int currentMaxCandidates() {
        Integer v = maxCandidatesLocal.get();
        return v != null ? v : 48;
    }

    public void clearBranchers() {
        branchers.clear();
    }

    public void addBrancher(MoveBranch brancher) {
        if (brancher != null) {
            branchers.add(brancher);
        }
    }

    /**
     * Expands {@code seed} through every registered brancher for
     * one stage of the prediction pipeline.
     *
     * <ul>
     *   <li>Thread-local reusable scratch pools instead of fresh
     *       ArrayList allocations per call; the returned list is
     *       reused by the next call on the same thread.</li>
     *   <li>Adaptive candidate cap: the base cap is
     *       {@link #currentMaxCandidates()}; when the player is
     *       near a fluid surface, in a cobweb, or using an item, the
     *       per-stage cap is expanded up to {@link #MAX_CANDIDATES_CAP}
     *       and branchers that defer truncation are not trimmed.</li>
     *   <li>Candidates are deduplicated by their quantized key
     *       computed with {@code dedupEpsilon}.</li>
     * </ul>
     */
    public List<MovementState> search(MovementContext2 ctx, MovementState seed) {
        List<MovementState> current = currentPool.get();
        List<MovementState> next = nextPool.get();
        Set<Long> seenKeys = seenKeysPool.get();
        current.clear();
        next.clear();
        seenKeys.clear();
        if (seed == null) {
            return current;
        }

        MovementState seedClone = new MovementState();
        seedClone.copyFrom(seed);
        seedClone.computeQuantizedKey(dedupEpsilon);
        current.add(seedClone);

        // Adaptive cap: near a fluid surface, in a cobweb or while
        // using an item the stage limit is expanded for accuracy.
        final boolean domainExpand = ctx != null
                && (ctx.nearFluidSurface || ctx.inCobweb || ctx.usingItem);
        final int stageLimit = domainExpand
                ? resolveStageLimit(ctx)
                : currentMaxCandidates();

        for (MoveBranch brancher : branchers) {
            if (ctx != null && ctx.budget != null && ctx.budget.expired()) {
                // Caller already exhausted their tick budget; the
                // current set is handed back as it is.
                break;
            }
            next.clear();
            seenKeys.clear();
            for (MovementState state : current) {
                int before = next.size();
                brancher.branch(ctx, state, next);
                if (next.size() == before) {
                    MovementState clone = new MovementState();
                    clone.copyFrom(state);
                    clone.computeQuantizedKey(dedupEpsilon);
                    if (seenKeys.add(clone.quantizedKey)) {
                        next.add(clone);
                    }
                    continue;
                }
                // Dedup the tail we just appended by quantized key.
                for (int i = before; i < next.size(); i++) {
                    MovementState c = next.get(i);
                    c.computeQuantizedKey(dedupEpsilon);
                    if (!seenKeys.add(c.quantizedKey)) {
                        next.set(i, null);
                    }
                }
                next.removeIf(c -> c == null);
            }

            boolean defer = domainExpand && brancher.deferTruncation();
            if (!defer && next.size() > stageLimit) {
                trimCandidates(next, stageLimit, ctx);
            }

            // Swap buffers so `next` (now the freshly built beam)
            // becomes `current` for the next brancher iteration,
            // and the just-consumed `current` becomes the new
            // scratch `next`.
            List<MovementState> tmp = current;
            current = next;
            next = tmp;
        }

        int finalLimit = currentMaxCandidates();
        if (current.size() > finalLimit) {
            trimCandidates(current, finalLimit, ctx);
        }

        return current;
    }

    /**
     * Resolves the current stage's expanded candidate limit. When the
     * context doesn't pre-specify {@code expandedCandidateLimit} we
     * fall back to the hard cap.
     */
    private int resolveStageLimit(MovementContext2 ctx) {
        int expanded = MAX_CANDIDATES_CAP;
        if (ctx != null && ctx.expandedCandidateLimit > 0) {
            expanded = ctx.expandedCandidateLimit;
        }
        // Never go below the current thread-local cap.
        return Math.max(currentMaxCandidates(), Math.min(MAX_CANDIDATES_CAP, expanded));
    }

    /**
     * Scores each candidate by the distance its estimated
     * (velX, velY, velZ) lands from the observed {@code ctx} delta
     * and keeps only the closest {@code limit} entries. Without a
     * from/to pair the list is simply cut. The list is mutated in
     * place.
     */
    private void trimCandidates(List<MovementState> candidates, int limit, MovementContext2 ctx) {
        if (candidates.size() <= limit) {
            return;
        }
        if (ctx != null && ctx.from != null && ctx.to != null) {
            double cdx = ctx.to.getX() - ctx.from.getX();
            double cdy = ctx.to.getY() - ctx.from.getY();
            double cdz = ctx.to.getZ() - ctx.from.getZ();
            candidates.sort(Comparator.comparingDouble(
                    m -> estimateCost(m, cdx, cdy, cdz)));
        }
        candidates.subList(limit, candidates.size()).clear();
    }

    /** Combined-error cost: horizontal Euclid + weighted vertical. */
    private static double estimateCost(MovementState m, double cdx, double cdy, double cdz) {
        if (m == null) {
            return Double.POSITIVE_INFINITY;
        }
        double estVx = m.velX;
        double estVy = m.velY;
        double estVz = m.velZ;
        if (m.jump) {
            estVy = 0.42D;
        }
        if (m.forward != 0 || m.strafe != 0 || (m.jump && m.sprint)) {
            double yaw = Math.toRadians(m.yaw);
            double sinYaw = Math.sin(yaw);
            double cosYaw = Math.cos(yaw);
            double forward = m.forward;
            double strafe = m.strafe;
            double moveFactor = m.sprint ? 0.13D : 0.098D;
            estVx += (strafe * cosYaw - forward * sinYaw) * moveFactor;
            estVz += (forward * cosYaw + strafe * sinYaw) * moveFactor;
            if (m.jump && m.sprint) {
                estVx -= sinYaw * 0.2D;
                estVz += cosYaw * 0.2D;
            }
        }
        double horizontalErr = Math.hypot(cdx - estVx, cdz - estVz);
        double verticalErr = Math.abs(cdy - estVy) * VERTICAL_WEIGHT;
        return horizontalErr + verticalErr;
    }

    /**
     * Convenience factory for the default branch set used in the
     * GROUND and AIR phases.
     */
    public static PredictionEngine createStandard(boolean modernInput) {
        PredictionEngine engine = new PredictionEngine();
        engine.addBrancher(new JumpBranch());
        engine.addBrancher(new InputBranch(modernInput));
        engine.addBrancher(new SprintBrancher());
        engine.addBrancher(new YawBrancher());
        engine.addBrancher(new VelocityImpulseBranch());
        engine.addBrancher(new SneakBrancher());
        return engine;
    }

    /** Alias for {@link #createStandard(boolean)}. */
    public static PredictionEngine createGroundAir(boolean modernInput) {
        return createStandard(modernInput);
    }

    /** Convenience factory adding fluid / web / item-slow branches. */
    public static PredictionEngine createWithFluidAndWeb(boolean modernInput) {
        PredictionEngine engine = createStandard(modernInput);
        engine.addBrancher(new FluidSurfaceBranch());
        engine.addBrancher(new WebBrancher());
        engine.addBrancher(new ItemUseSlowBranch());
        return engine;
    }
}
