/*
 * Scores how well recent horizontal movement is explained by simulated player physics, using a
 * bounded beam search. search builds a short list of observed positions ending at from and to, and
 * seeds starting velocities from rest, declared keys, a confirmed impulse and entity push. For
 * each consecutive pair of positions it expands every branch over sprint, sneak, yaw samples and
 * forward/strafe inputs, keeping the lowest cumulative-error branches. It returns the best error
 * averaged per step, with the steps used and branches visited.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class PhysicsSearch {

    private static final int DEFAULT_DEPTH = 3;
    private static final int DEFAULT_BRANCH_LIMIT = 32;
    private static final int MAX_EXPANSIONS = 384;

    private PhysicsSearch() {}

    /**
     * One candidate state: predicted horizontal velocity, cumulative error, and the sprint, sneak
     * and ground flags it carries.
     */
    private static final class Branch {
        final double vx;
        final double vz;
        final double score;
        final boolean sprinting;
        final boolean sneaking;
        final boolean onGround;

        Branch(double vx, double vz, double score, boolean sprinting, boolean sneaking, boolean onGround) {
            this.vx = vx; this.vz = vz; this.score = score;
            this.sprinting = sprinting; this.sneaking = sneaking;
            this.onGround = onGround;
        }
    }

    /**
     * deviation is average error per simulated step; empty() is returned whenever the search
     * cannot run.
     */
    public record SearchResult(double deviation, int depth, int branchCount) {
        public static SearchResult empty() {
            return new SearchResult(0, 0, 0);
        }
    }

    public static SearchResult search(
            Player player, PlayerData data, Location from, Location to,
            boolean inLiquid, int searchDepth, int branchLimit) {
        if (player == null || data == null || from == null || to == null) return SearchResult.empty();
        if (searchDepth < 2) return SearchResult.empty();

        int depth = searchDepth > 0 ? searchDepth : DEFAULT_DEPTH;
        int maxBranches = branchLimit > 0 ? branchLimit : DEFAULT_BRANCH_LIMIT;
        // Depth is clamped to 2..7 and the branch limit to 16..128, e.g. a limit of 200 becomes
        // 128.
        depth = Math.min(Math.max(depth, 2), 7);
        maxBranches = Math.min(Math.max(maxBranches, 16), 128);

        List<Location> observed = buildObservations(data, from, to, depth);
        // Example: depth 3 with six observations gives windows = 3 and startIndex = 2, so pairs
        // (2,3), (3,4), (4,5) are simulated, the last being from to to.
        int windows = Math.min(depth, observed.size() - 1);
        if (windows < 2) return SearchResult.empty();

        int startIndex = observed.size() - windows - 1;
        List<Branch> frontier = new ArrayList<>(8);
        frontier.add(new Branch(0, 0, 0, player.isSprinting(), player.isSneaking(), player.isOnGround()));
        int visited = 1;

        // Keys reduce to signed axes; MoveInputs.fromHints expands them, and each non-zero vector
        // seeds a branch at 0.1 times its components.
        if (data.hasActiveDirectionalInput()) {
            int forward = 0;
            int strafe = 0;
            if (data.isLastDeclaredForward()) forward++;
            if (data.isLastDeclaredBackward()) forward--;
            if (data.isLastDeclaredLeft()) strafe++;
            if (data.isLastDeclaredRight()) strafe--;
            for (MoveInputs.MoveVector vector : MoveInputs.fromHints(forward > 0, strafe < 0, forward < 0, strafe > 0, true)) {
                if (vector.forward() == 0 && vector.strafe() == 0) continue;
                frontier.add(new Branch(vector.forward() * 0.1, vector.strafe() * 0.1, 0, player.isSprinting(), player.isSneaking(), player.isOnGround()));
                visited++;
            }
        }

        Vector trustedVelocity = data.velocityImpulse() != null && data.velocityImpulse().hasConfirmedImpulse()
            ? data.velocityImpulse().expected()
            : null;
        if (trustedVelocity != null) {
            frontier.add(new Branch(trustedVelocity.getX(), trustedVelocity.getZ(), 0, player.isSprinting(), player.isSneaking(), player.isOnGround()));
            visited++;
        }
        if (data.compensatedEntities() != null) {
            // Push at the last transaction is tried first, then the current push; it seeds a
            // branch only if X or Z exceeds 1e-5.
            double[] push = data.compensatedEntities().pushAtTransaction(from.getX(), from.getY(), from.getZ(), data.getLastTransactionId(), 1.0D);
            if (push == null) push = data.compensatedEntities().pushAt(from.getX(), from.getY(), from.getZ());
            if (push != null && (Math.abs(push[0]) > 1.0E-5 || Math.abs(push[2]) > 1.0E-5)) {
                frontier.add(new Branch(push[0], push[2], 0, player.isSprinting(), player.isSneaking(), player.isOnGround()));
                visited++;
            }
        }

        PhysicsMode physics = resolvePhysics(player, data);
        double blockFriction = 0.6;
        // Friction stays 0.6 unless the block below from is cached; ground friction also
        // multiplies in the mode's horizontal drag.
        if (data.getWorldCache().isKnown((int) Math.floor(from.getX()), (int) Math.floor(from.getY()) - 1, (int) Math.floor(from.getZ()))) {
            blockFriction = CollisionUtil.getBlockSlipperiness(
                data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ()));
        }
        double groundFriction = blockFriction * physics.airDragXZ;
        double airFriction = physics.airDragXZ;
        double baseSpeed = 0.1;
        float walk = player.getWalkSpeed();
        // Example: walk speed 0.2 with Speed II (amplifier 1) gives 0.1 × 1.4 = 0.14; Slowness
        // removes 15% per level, floored at zero.
        if (walk != 0.2f) baseSpeed *= walk / 0.2f;
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            baseSpeed *= 1.0 + 0.2 * (amp + 1);
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            baseSpeed *= Math.max(0.0, 1.0 - 0.15 * (amp + 1));
        }

        float[] yawSamples = collectYawSamples(player, data);
        // Used for both forward and strafe, giving nine input pairs per yaw.
        double[] strafeValues = {-1, 0, 1};

        // Beam search: expand every kept branch by all input combinations and keep the lowest-error ones.
        for (int i = startIndex; i < observed.size() - 1; i++) {
            Location prev = observed.get(i);
            Location next = observed.get(i + 1);
            double actualVx = next.getX() - prev.getX();
            double actualVz = next.getZ() - prev.getZ();
            double actualDy = Math.abs(next.getY() - prev.getY());
            // Grounded when vertical change is under 1e-3 or a descent is shorter than 0.08; this
            // picks ground or air friction and acceleration for every branch in the step.
            boolean wasOnGround = actualDy < 1.0E-3
                || (next.getY() < prev.getY() && next.getY() > prev.getY() - 0.08);
            boolean subThreshold = MotionMath2.isSubThreshold(actualVx, actualVz, physics);

            // Max-heap by score, so peek is the worst kept branch, which a better child can evict.
            PriorityQueue<Branch> nextFrontier = new PriorityQueue<>(maxBranches + 1, (a, b) -> Double.compare(b.score, a.score));
            int expanded = 0;

            // Parents go best-first because the per-step cap of 384 can stop expansion early: one
            // parent yields up to 2 × 2 × 3 × 9 = 108 children, so with three yaws the cap hits
            // inside the fourth parent.
            frontier.sort((a, b) -> Double.compare(a.score, b.score));
            for (Branch parent : frontier) {
                double groundFrictionForBranch = wasOnGround ? groundFriction : airFriction;
                double vx = parent.vx * groundFrictionForBranch;
                double vz = parent.vz * groundFrictionForBranch;

                boolean[] sprintOptions = {parent.sprinting, !parent.sprinting};
                boolean[] sneakOptions = {parent.sneaking, !parent.sneaking};

                for (boolean spr : sprintOptions) {
                    for (boolean snk : sneakOptions) {
                        double accel = wasOnGround ? MovementPhysics.groundAcceleration(baseSpeed, blockFriction, spr) : MovementPhysics.airAcceleration(spr);
                        if (snk) accel *= 0.3;
                        if (inLiquid) accel *= 0.8;

                        for (float yaw : yawSamples) {
                            double yawRad = Math.toRadians(yaw);
                            double sinY = Math.sin(yawRad);
                            double cosY = Math.cos(yawRad);

                            for (double fwd : strafeValues) {
                                for (double str : strafeValues) {
                                    double predVx = vx;
                                    double predVz = vz;
                                    if (!(fwd == 0 && str == 0)) {
                                        double lenSq = fwd * fwd + str * str;
                                        // Diagonals are normalised, e.g. (1,1) scales by about
                                        // 0.707, so they gain no extra speed.
                                        double scale = lenSq > 1.0 ? 1.0 / Math.sqrt(lenSq) : 1.0;
                                        double nf = fwd * scale;
                                        double ns = str * scale;
                                        // Rotates the input by yaw into world X and Z before
                                        // scaling by acceleration.
                                        predVx += (ns * cosY - nf * sinY) * accel;
                                        predVz += (nf * cosY + ns * sinY) * accel;
                                    }
                                    double error = Math.hypot(actualVx - predVx, actualVz - predVz);
                                    // Sub-threshold movement forgives 0.03 of each step's error.
                                    if (subThreshold) error = Math.max(0, error - 0.03);
                                    // Score accumulates along the path; onGround is inherited
                                    // unchanged.
                                    Branch child = new Branch(predVx, predVz, parent.score + error, spr, snk, parent.onGround);
                                    // The heap fills first; after that a child replaces the worst
                                    // only if strictly better.
                                    if (nextFrontier.size() < maxBranches) nextFrontier.offer(child);
                                    else if (child.score < nextFrontier.peek().score) { nextFrontier.poll(); nextFrontier.offer(child); }
                                    expanded++;
                                    visited++;
                                    if (expanded >= MAX_EXPANSIONS) break;
                                }
                                if (expanded >= MAX_EXPANSIONS) break;
                            }
                            if (expanded >= MAX_EXPANSIONS) break;
                        }
                        if (expanded >= MAX_EXPANSIONS) break;
                    }
                    if (expanded >= MAX_EXPANSIONS) break;
                }
                if (expanded >= MAX_EXPANSIONS) break;
            }

            if (nextFrontier.isEmpty()) return SearchResult.empty();
            frontier = new ArrayList<>(nextFrontier);
        }

        double best = Double.POSITIVE_INFINITY;
        for (Branch branch : frontier) if (branch.score < best) best = branch.score;
        // Example: a best total of 0.09 over 3 steps gives 0.03; visited counts seeds plus every
        // child generated, kept or not.
        return new SearchResult(best / windows, windows, visited);
    }

    /**
     * Collects up to searchDepth + 1 history positions oldest first, skipping nulls and points
     * within 1e-4 of one already taken, then adds a copy of from unless it matches the last entry,
     * and a copy of to; fewer than three entries makes search return empty.
     */
    private static List<Location> buildObservations(PlayerData data, Location from, Location to, int searchDepth) {
        List<Location> observed = new ArrayList<>(searchDepth + 2);
        int available = data.getPositionHistory().size();
        if (available >= 2) {
            for (int age = Math.min(searchDepth, available - 1); age >= 0; age--) {
                Location position = data.getRecentPosition(age);
                if (position == null) continue;
                boolean duplicate = false;
                for (Location existing : observed) {
                    if (existing.distanceSquared(position) < 1.0E-8) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) observed.add(position);
            }
        }
        if (observed.isEmpty() || observed.get(observed.size() - 1).distanceSquared(from) > 1.0E-8) {
            observed.add(from.clone());
        }
        observed.add(to.clone());
        return observed;
    }

    public static SearchResult search(Player player, PlayerData data, Location from, Location to, boolean inLiquid) {
        return search(player, data, from, to, inLiquid, DEFAULT_DEPTH, DEFAULT_BRANCH_LIMIT);
    }

    /**
     * Returns the current yaw plus up to two earlier history yaws, each at least 0.5 degrees
     * (after wrapping) from the current yaw and from each other.
     */
    private static float[] collectYawSamples(Player player, PlayerData data) {
        float currentYaw = player.getLocation().getYaw();
        float secondUnique = currentYaw;
        float thirdUnique = currentYaw;
        int uniqueCount = 1;

        for (RotationSample sample : data.getRotationHistory()) {
            float candidate = sample.getYaw();
            if (Math.abs(wrapYawDelta(candidate - currentYaw)) < 0.5f) continue;
            if (uniqueCount == 1) {
                secondUnique = candidate;
                uniqueCount = 2;
                continue;
            }
            if (Math.abs(wrapYawDelta(candidate - secondUnique)) < 0.5f) continue;
            thirdUnique = candidate;
            uniqueCount = 3;
            break;
        }

        if (uniqueCount == 1) return new float[]{currentYaw};
        if (uniqueCount == 2) return new float[]{currentYaw, secondUnique};
        return new float[]{currentYaw, secondUnique, thirdUnique};
    }

    /**
     * Maps a difference into [-180, 180), e.g. 350 becomes −10 and −190 becomes 170.
     */
    private static float wrapYawDelta(float deltaYaw) {
        float wrapped = deltaYaw % 360.0f;
        if (wrapped >= 180.0f) wrapped -= 360.0f;
        if (wrapped < -180.0f) wrapped += 360.0f;
        return wrapped;
    }

    /**
     * Falls back to MODERN when the plugin, adapter, profile or its mode is absent.
     */
    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
    }
}
