/*
 * Checks whether the player's recent client movement deltas can be reproduced by a chain of
 * predicted moves. It starts from the state rewound depth-1 ticks and replays one buffered delta
 * per tick, using the caller's target delta on the last tick. Each tick, every surviving node is
 * expanded by the shared PredictionEngine through its own context copy whose from/to run from the
 * node's position by that tick's delta. Candidates beyond the uncertainty margin are dropped, and
 * the rest are ranked by cumulative deviation and capped. The SearchBudget is stored on the base
 * context and checked before each tick and each node.
 */
package anticheat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Beam search that replays the recent client movement deltas from a rewound
 * state, keeping only candidates whose per-tick deviation stays within the
 * uncertainty margin and ranking survivors by cumulative deviation.
 */
public final class StateSearch {

    /**
     * One static engine serves every call, and searchChain resets its candidate cap on each call.
     */
    private static final PredictionEngine SEARCHER = PredictionEngine.createWithFluidAndWeb(true);
    /**
     * Per-tick factor for the expected horizontal speed in cobweb: an entry speed of 0.4 is
     * expected to be 0.025 by step 2.
     */
    private static final double WEB_DECAY = 0.25;
    private static final double VERTICAL_WEIGHT = 0.6;
    private static final double EXTRA_MARGIN = 0.05;

    private StateSearch() {}

    /**
     * minDeviation is the smallest single-tick deviation on the final tick, not a cumulative sum,
     * and it stays infinite unless the full depth was replayed.
     */
    public static final class SearchResult {
        public final boolean valid;
        public final double minDeviation;
        public final int depthReached;
        public final boolean budgetExhausted;

        public SearchResult(boolean valid, double minDeviation, int depthReached) {
            this(valid, minDeviation, depthReached, false);
        }

        public SearchResult(boolean valid, double minDeviation, int depthReached, boolean budgetExhausted) {
            this.valid = valid;
            this.minDeviation = minDeviation;
            this.depthReached = depthReached;
            this.budgetExhausted = budgetExhausted;
        }

        public static SearchResult invalid() {
            return new SearchResult(false, Double.POSITIVE_INFINITY, 0, false);
        }

        public static SearchResult budgetExhausted(int depthReached) {
            return new SearchResult(false, Double.POSITIVE_INFINITY, depthReached, true);
        }
    }

    /**
     * cumulativeDev sums the per-tick deviations along this node's chain and is the only ranking
     * key when survivors are capped.
     */
    private static final class SearchNode {
        final MovementState state;
        final double cumulativeDev;

        SearchNode(MovementState state, double cumulativeDev) {
            this.state = state;
            this.cumulativeDev = cumulativeDev;
        }
    }

    /**
     * Without player data, the fallback is 48 candidates and a 50 µs deadline counted from this
     * call.
     */
    public static SearchBudget budgetOf(PlayerData data) {
        return data == null ? SearchBudget.of(48) : data.simulationBudget();
    }

    public static BlockView worldAccess(PlayerData data) {
        if (data == null) return null;
        return data.getWorldCache();
    }

    public static WorldCache asCompensated(BlockView access) {
        return access instanceof WorldCache ? (WorldCache) access : null;
    }

    public static SearchResult searchChain(
        PlayerData data,
        MovementContext2 baseCtx,
        MovementState currentSeed,
        double targetDx,
        double targetDy,
        double targetDz,
        int maxDepth
    ) {
        if (data == null || baseCtx == null || currentSeed == null) {
            return SearchResult.invalid();
        }

        FrameBuffer clientFrames = data.clientDeltaHistory();
        if (clientFrames == null || clientFrames.size() < 1) {
            return SearchResult.invalid();
        }

        // The depth is capped by the buffered frames and kept at least 1: maxDepth 5 with 3 frames
        // gives 3, and maxDepth 0 gives 1.
        int depth = Math.max(1, Math.min(maxDepth, clientFrames.size()));
        SearchBudget budget = baseCtx.budget != null ? baseCtx.budget : budgetOf(data);
        // Storing the budget on the base context lets every per-tick context copy share the same
        // deadline.
        if (baseCtx.budget == null) {
            baseCtx.budget = budget;
        }

        // Budgets below 4 are raised, so a budget of 2 still keeps 4 survivors per tick.
        int candidateCap = Math.max(4, budget.maxCandidates());
        SEARCHER.setMaxCandidates(candidateCap);

        /* Anchor the search at the state rewound to the start of the replayed window. */
        MovementState seedCopy = seedAtDepth(data, currentSeed, depth);
        // A null here means the rewind history is missing or the rewound state is not initialized.
        if (seedCopy == null) {
            return SearchResult.invalid();
        }

        List<SearchNode> survivors = new ArrayList<SearchNode>(4);
        survivors.add(new SearchNode(seedCopy, 0.0));

        double bestFinalDev = Double.POSITIVE_INFINITY;
        int depthReached = 0;
        boolean budgetExhausted = false;

        // The seed's horizontal speed serves as the cobweb entry speed for the whole replay.
        double startHorizontal = Math.hypot(seedCopy.velX, seedCopy.velZ);
        boolean trackedWeb = baseCtx.inCobweb;

        for (int step = 0; step < depth; step++) {
            if (budget.expired()) {
                budgetExhausted = true;
                break;
            }

            // Step 0 reads index depth-1 and the last step reads index 0, matching the rewind of
            // depth-1 ticks used for the seed.
            int idx = depth - 1 - step;
            FrameBuffer.BufferedFrame frame = clientFrames.get(idx);
            if (frame == null) return SearchResult.invalid();

            double tx = frame.clientDx;
            double ty = frame.clientDy;
            double tz = frame.clientDz;

            if (step == depth - 1) {
                tx = targetDx;
                ty = targetDy;
                tz = targetDz;
            }

            double uncertainty = uncertaintyMargin(data, baseCtx);
            double tickHorizontal = Math.hypot(tx, tz);

            /* In cobweb, horizontal speed must decay from the entry speed after the first two ticks. */
            if (trackedWeb) {
                // Only steps 2 and later are enforced. With an entry speed of 0.3 at step 2,
                // expected is 0.01875 and maxAllowed is raised to 0.032, so the limit is 0.032 +
                // max(0.008, 0.00576) = 0.040.
                double expectedHorizontal = startHorizontal * Math.pow(WEB_DECAY, step);
                double safetyMargin = step >= 2 ? 0.008 : 0.02;
                double maxAllowed = Math.max(expectedHorizontal, step >= 2 ? 0.032 : 0.085);
                if (step >= 2 && tickHorizontal > maxAllowed + Math.max(safetyMargin, maxAllowed * 0.18)) {
                    return SearchResult.invalid();
                }
            }

            List<SearchNode> nextSurvivors = new ArrayList<SearchNode>(candidateCap);
            double minThisTick = Double.POSITIVE_INFINITY;

            for (SearchNode node : survivors) {
                if (budget.expired()) {
                    budgetExhausted = true;
                    break;
                }
                MovementState parentSeed = node.state;
                if (parentSeed == null) continue;

                // Each node needs its own context copy because applyTickOffset overwrites from and
                // to with that node's position.
                MovementContext2 tickCtx = copyContext(baseCtx);
                tickCtx.budget = budget;
                applyTickOffset(tickCtx, parentSeed, tx, ty, tz);

                List<MovementState> candidates = SEARCHER.search(tickCtx, parentSeed);

                for (MovementState candidate : candidates) {
                    if (candidate == null) continue;
                    double deviation = deviation(candidate, tx, ty, tz);
                    // Written as a negated comparison so that a NaN deviation is also rejected.
                    if (!(deviation <= uncertainty)) continue;

                    /* Advance the candidate from its parent's position. */
                    MovementState forked = new MovementState();
                    forked.copyFrom(candidate);
                    // The new position follows the candidate's velocity, not the client delta, so
                    // small errors carry into later ticks.
                    forked.posX = parentSeed.posX + candidate.velX;
                    forked.posY = parentSeed.posY + candidate.velY;
                    forked.posZ = parentSeed.posZ + candidate.velZ;

                    double dev = node.cumulativeDev + deviation;
                    nextSurvivors.add(new SearchNode(forked, dev));
                    if (deviation < minThisTick) minThisTick = deviation;
                }
            }

            // A tick cut short by the deadline is thrown away: survivors and depthReached keep the
            // previous tick's values.
            if (budgetExhausted) break;
            if (nextSurvivors.isEmpty()) return SearchResult.invalid();

            // Survivors are sorted by ascending cumulative deviation and the list is truncated to
            // candidateCap.
            if (nextSurvivors.size() > candidateCap) {
                nextSurvivors.sort((left, right) -> Double.compare(left.cumulativeDev, right.cumulativeDev));
                nextSurvivors.subList(candidateCap, nextSurvivors.size()).clear();
            }

            survivors = nextSurvivors;
            depthReached = step + 1;
            if (step == depth - 1) {
                bestFinalDev = minThisTick;
            }
        }

        // Running out of time before the last tick reports how deep the search got, not plain
        // invalidity.
        if (budgetExhausted && depthReached < depth) {
            return SearchResult.budgetExhausted(depthReached);
        }
        if (depthReached >= depth && !survivors.isEmpty()) {
            return new SearchResult(true, bestFinalDev, depthReached, false);
        }
        return SearchResult.invalid();
    }

    private static MovementState seedAtDepth(PlayerData data, MovementState currentSeed, int depth) {
        // With depth 1, no rewind is needed, so the current seed is copied.
        if (depth <= 1) {
            MovementState copy = new MovementState();
            copy.copyFrom(currentSeed);
            return copy;
        }
        if (data.rewindHistory() == null) return null;
        PlayerState t = data.rewindHistory().rewind(depth - 1);
        if (t == null || !t.initialized) return null;

        MovementState anchored = new MovementState();
        anchored.velX = t.velX;
        anchored.velY = t.velY;
        anchored.velZ = t.velZ;
        anchored.posX = t.x;
        anchored.posY = t.y;
        anchored.posZ = t.z;
        anchored.yaw = t.yaw;
        anchored.sneak = t.sneaking;
        anchored.sprint = t.sprinting;
        // Jump is cleared, and fields not set here keep MovementState's defaults.
        anchored.jump = false;
        return anchored;
    }

    /**
     * The margin starts at 0.03, is raised to the horizontal uncertainty if that is larger, and
     * adds 0.6 times the vertical uncertainty. Fluid adds 0.04 and cobweb adds 0.02.
     */
    private static double uncertaintyMargin(PlayerData data, MovementContext2 ctx) {
        double margin = 0.03;
        if (data != null && data.uncertainty() != null) {
            margin = Math.max(margin, data.uncertainty().horizontal());
            margin += data.uncertainty().vertical() * VERTICAL_WEIGHT;
        }
        if (ctx != null && (ctx.nearFluidSurface || ctx.inWater)) margin += 0.04;
        if (ctx != null && ctx.inCobweb) margin += 0.02;
        return margin;
    }

    /**
     * A target of (0.2, 0, 0) against a velocity of (0.1, 0.1, 0) gives 0.1 + 0.1 × 0.6 = 0.16.
     */
    private static double deviation(MovementState c, double tx, double ty, double tz) {
        if (c == null) return Double.POSITIVE_INFINITY;
        double h = Math.hypot(tx - c.velX, tz - c.velZ);
        double v = Math.abs(ty - c.velY);
        return h + v * VERTICAL_WEIGHT;
    }

    /**
     * Fields are copied by reference, so Location, world and budget objects are shared with the
     * source context.
     */
    private static MovementContext2 copyContext(MovementContext2 src) {
        MovementContext2 out = new MovementContext2();
        if (src == null) return out;

        out.player = src.player;
        out.data = src.data;
        out.physics = src.physics;
        out.env = src.env;
        out.world = src.world;
        out.from = src.from;
        out.to = src.to;
        out.onGround = src.onGround;
        out.inWater = src.inWater;
        out.sneaking = src.sneaking;
        out.sprinting = src.sprinting;
        out.baseYaw = src.baseYaw;
        out.skipThreshold = src.skipThreshold;
        out.maxYawCandidates = src.maxYawCandidates;
        out.maxStarts = src.maxStarts;
        out.budgetDegraded = src.budgetDegraded;
        out.secondaryWorld = src.secondaryWorld;
        out.dualStateActive = src.dualStateActive;
        out.budget = src.budget;
        out.nearFluidSurface = src.nearFluidSurface;
        out.swimming = src.swimming;
        out.inCobweb = src.inCobweb;
        out.fluidSurfaceY = src.fluidSurfaceY;
        out.expandedCandidateLimit = src.expandedCandidateLimit;
        out.webTicks = src.webTicks;
        return out;
    }

    private static void applyTickOffset(MovementContext2 ctx, MovementState seed, double tx, double ty, double tz) {
        if (ctx == null || seed == null) return;

        // Yaw and pitch come from from, then to; the seed's yaw with a pitch of 0 is used only
        // when both are null.
        World world = null;
        float yaw = seed.yaw;
        float pitch = 0f;

        if (ctx.from != null) {
            world = ctx.from.getWorld();
            yaw = ctx.from.getYaw();
            pitch = ctx.from.getPitch();
        } else if (ctx.to != null) {
            world = ctx.to.getWorld();
            yaw = ctx.to.getYaw();
            pitch = ctx.to.getPitch();
        }

        if (world == null && ctx.player != null) {
            world = ctx.player.getWorld();
        }
        // Without a resolvable world, the context keeps its original from and to.
        if (world == null) return;

        Location from = new Location(world, seed.posX, seed.posY, seed.posZ, yaw, pitch);
        Location to = new Location(world, seed.posX + tx, seed.posY + ty, seed.posZ + tz, yaw, pitch);

        ctx.from = from;
        ctx.to = to;
    }
}
