/*
 * Resolves a player's bounding box against block collision boxes, axis by axis, and answers
 * related questions about ground contact, the world border and clear paths. resolveMovement runs
 * resolveAxisOrder, which moves along each axis through sweepAxis and clipAxis. When a horizontal
 * axis is blocked, it can try an automatic step-up through findStepUp and collectStepHeights.
 * Tuning lives in public volatile static fields that configure fills from the plugin config; the
 * resolution and ground checks read them on every call. Ground and path checks come in two forms:
 * one reads a live Bukkit World, the other reads a WorldCache whose packed block states
 * BlockStatePacker decodes.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.util.BoundingBox;

public class CollisionUtil {
    
    /**
     * Default player dimensions and tolerances
     */
    private static final double playerHalfWidth = 0.3;
    /**
     * Fallback auto-step height: configure uses it when its key is absent, and it seeds
     * stepUpMargin, which resolveMovement uses whenever it is given a margin of zero or less.
     */
    private static final double defaultStepMargin = 0.6;
    /**
     * Fallback for horizontalEpsilon, the amount the ground probe box is widened on each side in X
     * and Z.
     */
    private static final double defaultHorizontalEpsilon = 0.03;
    /**
     * Fallback for verticalEpsilon, the allowed gap between the feet and a box top for ground
     * contact; it also widens the block rows the ground check scans and the step-up tolerance in
     * isValidStepUp.
     */
    private static final double defaultVerticalEpsilon = 0.03;

    /**
     * Geometric slack: clipAxis still treats a box as ahead when the player's face is up to this
     * far past it, intersectsBoxes ignores overlaps this thin, and collectStepHeights merges
     * heights closer than this.
     */
    private static final double collisionEpsilon = 1.0E-7;

    /**
     * Volatile so values written by configure on one thread are seen by movement checks running on
     * other threads.
     */
    public static volatile double stepUpMargin = defaultStepMargin;
    public static volatile double horizontalEpsilon = defaultHorizontalEpsilon;
    public static volatile double verticalEpsilon = defaultVerticalEpsilon;
    /**
     * When true, resolveMovement returns the single default axis order and never tries other
     * orders.
     */
    public static volatile boolean strictResolution = false;
    /**
     * When true, onGround comes only from a blocked downward move, and the ground probe is
     * skipped.
     */
    public static volatile boolean strictGround = false;
    /**
     * Enables retrying other axis orders in resolveMovement; strictResolution overrides it.
     */
    public static volatile boolean multiOrderResolution = false;
    /**
     * Subtracted from the border half-size in isOutsideWorldBorder; at zero it leaves the border
     * square unchanged.
     */
    private static final double zeroOffset = 0.0;
    
    /**
     * Movement resolution result
     */
    public static final class MovementResult {
        /**
         * Final position after collision resolution; y includes any step-up lift.
         */
        public final double x;
        public final double y;
        public final double z;
        /**
         * Set when an X or Z move was shortened and no step-up cleared it.
         */
        public final boolean horizontalCollision;
        public final boolean verticalCollision;
        public final boolean onGround;
        /**
         * True when the move was completed by lifting the player onto a step.
         */
        public final boolean steppedUp;
        /** True when upward movement was blocked */
        public final boolean headHit;
        /**
         * Requested minus travelled distance per axis, so zero means the axis moved freely; a
         * requested 0.5 stopped after 0.2 gives 0.3.
         */
        public final double clippedX;
        public final double clippedY;
        public final double clippedZ;

        public MovementResult(double x, double y, double z,
                boolean horizontalCollision, boolean verticalCollision,
                boolean onGround, boolean steppedUp, boolean headHit,
                double clippedX, double clippedY, double clippedZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.horizontalCollision = horizontalCollision;
            this.verticalCollision = verticalCollision;
            this.onGround = onGround;
            this.steppedUp = steppedUp;
            this.headHit = headHit;
            this.clippedX = clippedX;
            this.clippedY = clippedY;
            this.clippedZ = clippedZ;
        }
    }


    /**
     * A null plugin leaves every field as it was. Each key name is built by decryptString at call
     * time, and Bukkit's getDouble and getBoolean return the given default when the key is absent.
     */
    public static void configure(Main plugin) {
        if (plugin == null) return;
        stepUpMargin = plugin.getConfig().getDouble(new String(decryptString("")), defaultStepMargin);
        horizontalEpsilon = plugin.getConfig().getDouble(new String(decryptString("")), defaultHorizontalEpsilon);
        verticalEpsilon = plugin.getConfig().getDouble(new String(decryptString("")), defaultVerticalEpsilon);
        strictResolution = plugin.getConfig().getBoolean(new String(decryptString("")), false);
        strictGround = plugin.getConfig().getBoolean(new String(decryptString("")), false);
        multiOrderResolution = plugin.getConfig().getBoolean(new String(decryptString("")), false);
    }
    /**
     * With the defaults the limit is 0.6 + 0.03 = 0.63, so a rise of 0.5 passes and 0.7 fails; any
     * drop (negative yDiff) also passes.
     */
    public static boolean isValidStepUp(double yDiff) {
        return yDiff <= stepUpMargin + verticalEpsilon;
    }

    /**
     * Treats the border as a square around its center with half the border size on each side. A
     * null world or border counts as inside. The comparisons are strict, so a point exactly on the
     * edge is inside: center 0 and size 100 give limits of ±50.
     */
    public static boolean isOutsideWorldBorder(World world, double px, double pz) {
        if (world == null) return false;

        WorldBorder border = world.getWorldBorder();
        if (border == null) return false;

        Location center = border.getCenter();
        double halfSize = border.getSize() / 2.0 - zeroOffset;

        return px < center.getX() - halfSize || px > center.getX() + halfSize
                || pz < center.getZ() - halfSize || pz > center.getZ() + halfSize;
    }

    /**
     * Shortens a horizontal delta so the destination lands on the border edge. With limits ±50, px
     * = 49 and dx = 3 give outDx = 1. A start already outside gets a delta pointing back to the
     * edge: px = 55 and dx = 1 give -5. The result is always {dx, dz}.
     */
    public static double[] clipToWorldBorder(World world, double px, double pz, double dx, double dz) {
        if (world == null) return new double[]{dx, dz};

        WorldBorder border = world.getWorldBorder();
        if (border == null) return new double[]{dx, dz};

        Location center = border.getCenter();
        double halfSize = border.getSize() / 2.0;
        double worldMinX = center.getX() - halfSize;
        double worldMaxX = center.getX() + halfSize;
        double worldMinZ = center.getZ() - halfSize;
        double worldMaxZ = center.getZ() + halfSize;

        double newX = px + dx;
        double newZ = pz + dz;
        double outDx = dx;
        double outDz = dz;

        if (newX < worldMinX) outDx = worldMinX - px;
        else if (newX > worldMaxX) outDx = worldMaxX - px;

        if (newZ < worldMinZ) outDz = worldMinZ - pz;
        else if (newZ > worldMaxZ) outDz = worldMaxZ - pz;

        return new double[]{outDx, outDz};
    }

    /**
     * Resolve movement with a tiny extra nudge along each moving axis,
     * so that touching walls, ceilings and floors is reported as a collision.
     * 
     * @param world World instance
     * @param playerX Player X position
     * @param playerY Player Y position
     * @param playerZ Player Z position
     * @param deltaX Desired X movement
     * @param deltaY Desired Y movement
     * @param deltaZ Desired Z movement
     * @param playerHeight Player height (1.8 standing, 1.5 sneaking)
     * @param allowAutoStep Whether to allow automatic step-up
     * @return Movement result with corrected coordinates
     */
    public static MovementResult resolveMovementSeekingWalls(WorldCache world,
            double playerX, double playerY, double playerZ,
            double deltaX, double deltaY, double deltaZ,
            double playerHeight, boolean allowAutoStep) {

        // Without a world the plain resolver returns the requested move unchanged, so no nudging
        // is needed.
        if (world == null) return resolveMovement(null, playerX, playerY, playerZ,
                deltaX, deltaY, deltaZ, playerHeight, allowAutoStep);

        // Size of the extra push added to each moving axis so that a face exactly at the
        // destination still clips the move.
        final double EPS = 1e-7;

        double xNudge = Math.signum(deltaX) * EPS;

        // Only upward motion gets a positive nudge; downward and zero vertical motion both get
        // -EPS.
        double yNudge = deltaY > 0 ? EPS
                      : deltaY < 0 ? -EPS
                      : -EPS;
        double zNudge = Math.signum(deltaZ) * EPS;

        // Horizontal axes that barely move get no nudge, so they stay idle in resolveAxisOrder.
        if (Math.abs(deltaX) <= EPS) xNudge = 0.0;
        if (Math.abs(deltaZ) <= EPS) zNudge = 0.0;

        double testDx = deltaX + xNudge;
        double testDy = deltaY + yNudge;
        double testDz = deltaZ + zNudge;

        // The full resolver runs on the nudged deltas; its position is then corrected below.
        MovementResult collided = resolveMovement(world, playerX, playerY, playerZ,
                testDx, testDy, testDz, playerHeight, allowAutoStep);

        double finalX = collided.x;
        double finalY = collided.y;
        double finalZ = collided.z;
        double fdx = finalX - playerX;
        double fdy = finalY - playerY;
        double fdz = finalZ - playerZ;

        // A distance equal to the nudged request (within 2·EPS) means nothing blocked the axis, so
        // the nudge is taken back. For example, deltaX 0.5 travelling 0.5000001 ends at exactly
        // 0.5, while a move clipped at 0.2 keeps 0.2.
        if (Math.abs(fdx - testDx) <= EPS * 2) {  // allow slightly more than EPS
            finalX -= xNudge;
            fdx = finalX - playerX;
        }
        if (Math.abs(fdy - testDy) <= EPS * 2) {
            finalY -= yNudge;
            fdy = finalY - playerY;
        }
        if (Math.abs(fdz - testDz) <= EPS * 2) {
            finalZ -= zNudge;
            fdz = finalZ - playerZ;
        }

        // The flags are recomputed against the original, un-nudged request rather than copied from
        // the nudged result.
        boolean horizontalCollision = Math.abs(fdx - deltaX) > EPS
                || Math.abs(fdz - deltaZ) > EPS;
        boolean verticalCollision = Math.abs(fdy - deltaY) > EPS;
        // A head hit needs an upward request that ended more than EPS short of its target.
        boolean headHit = verticalCollision && deltaY > 0
                && fdy < deltaY - EPS;
        // Ground comes from the resolver's own verdict or from a downward move that was shortened.
        boolean onGround = collided.onGround || verticalCollision && deltaY < 0;

        // The clipped components are the requested minus the finally travelled distance on each
        // axis.
        return new MovementResult(
                finalX, finalY, finalZ,
                horizontalCollision, verticalCollision,
                onGround, collided.steppedUp, headHit,
                deltaX - fdx, deltaY - fdy, deltaZ - fdz
        );
    }

    /**
     * Uses the currently configured stepUpMargin as the auto-step limit.
     */
    public static MovementResult resolveMovement(WorldCache world,
            double playerX, double playerY, double playerZ,
            double deltaX, double deltaY, double deltaZ,
            double playerHeight, boolean allowAutoStep) {
        return resolveMovement(world, playerX, playerY, playerZ, deltaX, deltaY, deltaZ, playerHeight, allowAutoStep, stepUpMargin);
    }

    public static MovementResult resolveMovement(WorldCache world,
            double playerX, double playerY, double playerZ,
            double deltaX, double deltaY, double deltaZ,
            double playerHeight, boolean allowAutoStep,
            double stepUpMargin) {

        // Without a world the move is applied as requested, with every flag false and nothing
        // clipped.
        if (world == null) {
            return new MovementResult(playerX + deltaX, playerY + deltaY, playerZ + deltaZ,
                    false, false, false, false, false, 0, 0, 0);
        }

        // A non-positive margin argument falls back to the configured field.
        double maxAutoStepHeight = stepUpMargin > 0 ? stepUpMargin : CollisionUtil.stepUpMargin;


        // A tiny move has every axis within about 0.03 and is not entirely zero; (0.02, 0, 0.01)
        // qualifies. Only tiny moves get the extra orders tried below.
        boolean pointThreeMovement = (Math.abs(deltaX) <= 0.0300001 && Math.abs(deltaY) <= 0.0300001 && Math.abs(deltaZ) <= 0.0300001) && (Math.abs(deltaX) + Math.abs(deltaY) + Math.abs(deltaZ) > 1.0E-07);
        // Diagonal means both X and Z move by more than 1e-7.
        boolean diagonalHorizontal = Math.abs(deltaX) > 1.0E-07 && Math.abs(deltaZ) > 1.0E-07;

        // Axis codes are 0 = X, 1 = Y, 2 = Z, so the default order is Y, then X, then Z.
        int[] defaultOrder = {1, 0, 2};
        MovementResult best = resolveAxisOrder(world, playerX, playerY, playerZ, deltaX, deltaY, deltaZ,
                playerHeight, allowAutoStep, defaultOrder, maxAutoStepHeight);

        if (strictResolution || !multiOrderResolution) {
            return best;
        }

        // Candidate orders are compared by scoreCandidate; higher means more progress along the
        // intended horizontal direction.
        double bestScore = scoreCandidate(best, playerX, playerZ, deltaX, deltaZ);


        // Other orders are tried only when the default result was blocked or its horizontal end
        // misses the request by more than 4e-7.
        boolean needPermutations = best.horizontalCollision
                || Math.abs(best.x - playerX - deltaX) > 4.0E-7
                || Math.abs(best.z - playerZ - deltaZ) > 4.0E-7;
        if (diagonalHorizontal && needPermutations) {

            // For diagonal moves, Y-Z-X lets Z move before X. A candidate replaces the best only
            // if it scores more than 1e-9 higher, so ties keep the earlier order.
            int[] yzx = {1, 2, 0};
            MovementResult yzxResult = resolveAxisOrder(world, playerX, playerY, playerZ, deltaX, deltaY, deltaZ,
                    playerHeight, allowAutoStep, yzx, maxAutoStepHeight);
            double yzxScore = scoreCandidate(yzxResult, playerX, playerZ, deltaX, deltaZ);
            if (yzxScore > bestScore + 1.0E-9) {
                best = yzxResult;
                bestScore = yzxScore;
            }

            // Re-checked so the tiny-move permutations are skipped once Y-Z-X reached the target.
            needPermutations = best.horizontalCollision
                    || Math.abs(best.x - playerX - deltaX) > 4.0E-7
                    || Math.abs(best.z - playerZ - deltaZ) > 4.0E-7;
        }

        // The four remaining orders of X, Y and Z are tried only for tiny moves, under the same
        // strict better-score rule.
        if (pointThreeMovement && needPermutations) {
            int[][] permutations = {
                {0, 1, 2},
                {0, 2, 1},
                {2, 0, 1},
                {2, 1, 0}
            };
            for (int[] order : permutations) {
                MovementResult candidate = resolveAxisOrder(world, playerX, playerY, playerZ, deltaX, deltaY, deltaZ,
                        playerHeight, allowAutoStep, order, maxAutoStepHeight);
                double score = scoreCandidate(candidate, playerX, playerZ, deltaX, deltaZ);
                if (score > bestScore + 1.0E-9) {
                    best = candidate;
                    bestScore = score;
                }
            }
        }

        return best;
    }

    /**
     * Score is the dot product of the travelled horizontal displacement with the requested one,
     * plus 0.05 for a step-up. For delta (0.1, 0.1), a result moving (0.1, 0.05) scores 0.015, or
     * 0.065 if it stepped up. A null candidate scores -1.
     */
    private static double scoreCandidate(MovementResult candidate, double playerX, double playerZ,
            double deltaX, double deltaZ) {
        if (candidate == null) return -1.0;
        double direct = (candidate.x - playerX) * deltaX + (candidate.z - playerZ) * deltaZ;
        if (candidate.steppedUp) {
            direct += 0.05;
        }
        return direct;
    }

    /**
     * Moves the box one axis at a time in the given order, each from the position left by the
     * previous axes. Each remaining value is overwritten with the distance the axis actually
     * travelled, and an axis whose request is within 1e-7 of zero is skipped.
     */
    private static MovementResult resolveAxisOrder(WorldCache world,
            double playerX, double playerY, double playerZ,
            double deltaX, double deltaY, double deltaZ,
            double playerHeight, boolean allowAutoStep,
            int[] order, double maxAutoStepHeight) {
        double remainingDx = deltaX;
        double remainingDy = deltaY;
        double remainingDz = deltaZ;

        boolean horizontalCollision = false;
        boolean verticalCollision = false;
        boolean steppedUp = false;
        boolean headHit = false;

        for (int axis : order) {
            // A vertical move shorter than requested marks a vertical collision, and a head hit
            // when moving up.
            if (axis == 1 && Math.abs(remainingDy) > 1.0E-7) {
                double newY = moveY(world, playerX, playerY, playerZ, remainingDy, playerHeight);
                if (Math.abs(newY - (playerY + remainingDy)) > 1.0E-7) {
                    verticalCollision = true;
                    if (remainingDy > 0) {
                        headHit = true;
                    }
                }
                // remainingDy now holds the real vertical travel, which gates the step-up checks
                // of later axes (at most 0.25).
                remainingDy = newY - playerY;
                playerY = newY;
                continue;
            }
            if (axis == 0 && Math.abs(remainingDx) > 1.0E-7) {
                double newX = moveX(world, playerX, playerY, playerZ, remainingDx, playerHeight);
                if (Math.abs(newX - (playerX + remainingDx)) > 1.0E-7) {
                    horizontalCollision = true;

                    // A step-up is tried only when auto-step is allowed, the player is on ground
                    // at the current position, and vertical travel so far is at most 0.25; the X
                    // step is probed with dz = 0.
                    if (allowAutoStep && isOnGround(world, playerX, playerY, playerZ)
                            && remainingDy <= 0.25) {
                        double stepY = findStepUp(world, playerX, playerY, playerZ,
                                remainingDx, 0, playerHeight, maxAutoStepHeight);
                        if (!Double.isNaN(stepY)) {
                            // A successful step lifts Y to the step height, grants the full X move
                            // and clears the collision flag.
                            playerY = stepY;
                            newX = playerX + remainingDx;
                            steppedUp = true;
                            horizontalCollision = false;
                        }
                    }
                }
                remainingDx = newX - playerX;
                playerX = newX;
                continue;
            }
            if (axis == 2 && Math.abs(remainingDz) > 1.0E-7) {
                double newZ = moveZ(world, playerX, playerY, playerZ, remainingDz, playerHeight);
                if (Math.abs(newZ - (playerZ + remainingDz)) > 1.0E-7) {
                    horizontalCollision = true;

                    // Z may step only if X has not already stepped in this pass.
                    if (allowAutoStep && isOnGround(world, playerX, playerY, playerZ)
                            && !steppedUp && remainingDy <= 0.25) {
                        double stepY = findStepUp(world, playerX, playerY, playerZ,
                                0, remainingDz, playerHeight, maxAutoStepHeight);
                        if (!Double.isNaN(stepY)) {
                            playerY = stepY;
                            newZ = playerZ + remainingDz;
                            steppedUp = true;
                            // After a Z step, the flag stays set only if remainingDx exceeds 1e-4.
                            // That value is the X travel if X ran earlier, otherwise the requested
                            // X.
                            horizontalCollision = Math.abs(remainingDx) > 1.0E-4;
                        }
                    }
                }
                remainingDz = newZ - playerZ;
                playerZ = newZ;
            }
        }

        // In strictGround mode only a blocked downward move counts; otherwise the ground probe at
        // the final position also counts.
        boolean onGround = strictGround
                ? (verticalCollision && deltaY < 0)
                : (isOnGround(world, playerX, playerY, playerZ) || (verticalCollision && deltaY < 0));

        return new MovementResult(
                playerX, playerY, playerZ,
                horizontalCollision, verticalCollision,
                onGround,
                steppedUp,
                headHit,
                deltaX - remainingDx, deltaY - remainingDy, deltaZ - remainingDz
        );
    }

    /**
     * Returns the absolute Y of the lowest usable step, or NaN if there is none. It first tries
     * the box-derived heights from collectStepHeights in ascending order, then fixed 1/16-block
     * increments. A height is usable if the raised box is free at the start, moves the full dx and
     * then dz without clipping, and is free at the end.
     */
    private static double findStepUp(WorldCache world, double px, double py, double pz,
            double dx, double dz, double playerHeight, double maxStart) {
        double[] stepHeights = collectStepHeights(world, px, py, pz, dx, dz, playerHeight, maxStart);
        for (double stepY : stepHeights) {
            double testY = py + stepY;
            // Heights where the raised box already overlaps a block are skipped.
            if (collides(world, px, testY, pz, playerHeight)) {
                continue;
            }

            double testX = px + dx;
            double testZ = pz + dz;
            // If the raised box is still clipped on X, or on Z below, this height cannot carry the
            // move.
            if (Math.abs(dx) > 1.0E-7) {
                testX = moveX(world, px, testY, pz, dx, playerHeight);
                if (Math.abs(testX - (px + dx)) > 1.0E-7) {
                    continue;
                }
            }
            if (Math.abs(dz) > 1.0E-7) {
                testZ = moveZ(world, testX, testY, pz, dz, playerHeight);
                if (Math.abs(testZ - (pz + dz)) > 1.0E-7) {
                    continue;
                }
            }

            if (!collides(world, testX, testY, testZ, playerHeight)) {
                return testY;
            }
        }

        // Fixed fallback heights: with maxStart 0.6 these are the nine multiples of 0.0625 from
        // 0.0625 to 0.5625, since 0.625 exceeds the limit.
        for (double stepY = 0.0625; stepY <= maxStart + 1.0E-6; stepY += 0.0625) {
            double testY = py + stepY;
            if (collides(world, px, testY, pz, playerHeight)) {
                continue;
            }

            double testX = px + dx;
            double testZ = pz + dz;
            if (Math.abs(dx) > 1.0E-7) {
                testX = moveX(world, px, testY, pz, dx, playerHeight);
                if (Math.abs(testX - (px + dx)) > 1.0E-7) {
                    continue;
                }
            }
            if (Math.abs(dz) > 1.0E-7) {
                testZ = moveZ(world, testX, testY, pz, dz, playerHeight);
                if (Math.abs(testZ - (pz + dz)) > 1.0E-7) {
                    continue;
                }
            }

            if (!collides(world, testX, testY, testZ, playerHeight)) {
                return testY;
            }
        }

        // NaN is the no-step sentinel; resolveAxisOrder checks it with Double.isNaN.
        return Double.NaN;
    }

    /**
     * Gathers candidate step heights, relative to the feet, from every collision box in a region.
     * The region spans the column plus the horizontal move, widened by 0.1, and runs from 0.1
     * below the feet to maxStart + playerHeight above. The result is ascending and without
     * duplicates; a null world or non-positive maxStart yields an empty array.
     */
    private static double[] collectStepHeights(WorldCache world, double px, double py, double pz,
            double dx, double dz, double playerHeight, double maxStart) {
        if (world == null || maxStart <= 0.0) return new double[0];

        // Query AABB: player column + horizontal movement, expanded 0.1 margin.
        double queryMinX = Math.min(px, px + dx) - 0.3 - 0.1;
        double queryMaxX = Math.max(px, px + dx) + 0.3 + 0.1;
        double queryMinZ = Math.min(pz, pz + dz) - 0.3 - 0.1;
        double queryMaxZ = Math.max(pz, pz + dz) + 0.3 + 0.1;
        double queryMinY = py - 0.1;
        double queryMaxY = py + maxStart + playerHeight;

        int minX = (int) Math.floor(queryMinX);
        int maxX = (int) Math.floor(queryMaxX);
        int minY = (int) Math.floor(queryMinY);
        int maxY = (int) Math.floor(queryMaxY);
        int minZ = (int) Math.floor(queryMinZ);
        int maxZ = (int) Math.floor(queryMaxZ);

        // Starts with room for 8 heights; insertHeight doubles the array when it is full.
        double[] result = new double[8];
        int count = 0;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    int blockState = world.getBlockId(x, y, z);
                    Material blockType = world.getBlockType(x, y, z);
                    boolean hasShape = isBlockingMaterial(blockType) || BlockStatePacker.hasCollision(blockState);
                    if (!hasShape) continue;
                    int shape = BlockStatePacker.shape(blockState);
                    // Shape codes 7 and 12 are skipped here, as in sweepAxis, collides and the
                    // WorldCache ground check.
                    if (shape == 7 || shape == 12) continue;
                    // Positive states give their packed collision boxes; otherwise a single box is
                    // built from the material. Each box is laid out as {minX, minY, minZ, maxX,
                    // maxY, maxZ}.
                    double[][] boxes = blockState > 0
                            ? BlockStatePacker.collisionBoxes(blockState, x, y, z)
                            : new double[][]{collisionBoxOf(blockType, x, y, z)};
                    for (double[] box : boxes) {
                        // A box top 0.5 above the feet (slab top 64.5, feet 64) gives candidate
                        // 0.5 if it is within the limit.
                        double stepY = box[4] - py;
                        if (stepY > collisionEpsilon && stepY <= maxStart + collisionEpsilon && !containsHeight(result, count, stepY)) {
                            result = insertHeight(result, count, stepY);
                            count++;
                        }
                        // Box bottoms within step range are candidate heights too.
                        stepY = box[1] - py;
                        if (stepY > collisionEpsilon && stepY <= maxStart + collisionEpsilon && !containsHeight(result, count, stepY)) {
                            result = insertHeight(result, count, stepY);
                            count++;
                        }
                    }
                }
            }
        }

        // Trims the array to the heights actually collected.
        return Arrays.copyOf(result, count);
    }

    /**
     * Linear scan of the first count entries; heights within collisionEpsilon count as equal.
     */
    private static boolean containsHeight(double[] arr, int count, double y) {
        for (int i = 0; i < count; i++) {
            if (Math.abs(arr[i] - y) <= collisionEpsilon) {
                return true;
            }
        }
        return false;
    }

    /**
     * One insertion-sort step: larger entries shift right, so inserting 0.375 into [0.25, 0.5]
     * gives [0.25, 0.375, 0.5]. The caller must reassign the returned array, which may be new, and
     * increment count itself.
     */
    private static double[] insertHeight(double[] arr, int count, double y) {
        if (count >= arr.length) {
            arr = Arrays.copyOf(arr, arr.length * 2);
        }
        int i = count;
        while (i > 0 && arr[i - 1] > y) {
            arr[i] = arr[i - 1];
            i--;
        }
        arr[i] = y;
        return arr;
    }

    /**
     * Limits delta along one axis against one box. The box only matters if it strictly overlaps
     * the player on the other two axes, and if it lies ahead in the direction of travel (within
     * collisionEpsilon). For axis 0 with pMaxX 10.7, bMinX 11 and delta 0.5, the gap of 0.3 is
     * returned. A box the player already overlaps on the moving axis leaves delta unchanged.
     */
    public static double clipAxis(double pMinX, double pMaxX, double pMinY, double pMaxY, double pMinZ, double pMaxZ,
                                double bMinX, double bMaxX, double bMinY, double bMaxY, double bMinZ, double bMaxZ,
                                int axis, double delta) {
        if (axis == 0) {
            if (pMaxY <= bMinY || pMinY >= bMaxY || pMaxZ <= bMinZ || pMinZ >= bMaxZ) return delta;
            if (delta > 0 && pMaxX <= bMinX + collisionEpsilon) {
                double maxDx = bMinX - pMaxX;
                return maxDx < delta ? maxDx : delta;
            } else if (delta < 0 && pMinX >= bMaxX - collisionEpsilon) {
                double maxDx = bMaxX - pMinX;
                return maxDx > delta ? maxDx : delta;
            }
            return delta;
        } else if (axis == 1) {
            if (pMaxX <= bMinX || pMinX >= bMaxX || pMaxZ <= bMinZ || pMinZ >= bMaxZ) return delta;
            if (delta > 0 && pMaxY <= bMinY + collisionEpsilon) {
                double maxDy = bMinY - pMaxY;
                return maxDy < delta ? maxDy : delta;
            } else if (delta < 0 && pMinY >= bMaxY - collisionEpsilon) {
                double maxDy = bMaxY - pMinY;
                return maxDy > delta ? maxDy : delta;
            }
            return delta;
        } else {
            if (pMaxX <= bMinX || pMinX >= bMaxX || pMaxY <= bMinY || pMinY >= bMaxY) return delta;
            if (delta > 0 && pMaxZ <= bMinZ + collisionEpsilon) {
                double maxDz = bMinZ - pMaxZ;
                return maxDz < delta ? maxDz : delta;
            } else if (delta < 0 && pMinZ >= bMaxZ - collisionEpsilon) {
                double maxDz = bMaxZ - pMinZ;
                return maxDz > delta ? maxDz : delta;
            }
            return delta;
        }
    }

    /**
     * moveX, moveZ and moveY return an absolute coordinate: the start plus the swept, clipped
     * distance.
     */
    private static double moveX(WorldCache world, double px, double py, double pz, double dx, double ph) {
        return px + sweepAxis(world, px, py, pz, dx, 0, 0, ph, 0);
    }

    private static double moveZ(WorldCache world, double px, double py, double pz, double dz, double ph) {
        return pz + sweepAxis(world, px, py, pz, 0, 0, dz, ph, 2);
    }

    private static double moveY(WorldCache world, double px, double py, double pz, double dy, double ph) {
        return py + sweepAxis(world, px, py, pz, 0, dy, 0, ph, 1);
    }

    /**
     * Sweep movement along a single axis against ALL collision boxes of nearby blocks.
     */
    private static double sweepAxis(WorldCache world,
            double playerX, double playerY, double playerZ,
            double dx, double dy, double dz, double playerHeight, int axis) {
        // Only the component for the requested axis is swept; the other two deltas passed in are
        // zero.
        double move = (axis == 0 ? dx : axis == 1 ? dy : dz);
        if (Math.abs(move) <= 1.0E-7) return 0.0;

        // Player box: 0.6 wide in X and Z around the center, feet at playerY, height from the
        // caller.
        double pMinX = playerX - playerHalfWidth;
        double pMaxX = playerX + playerHalfWidth;
        double pMinY = playerY;
        double pMaxY = playerY + playerHeight;
        double pMinZ = playerZ - playerHalfWidth;
        double pMaxZ = playerZ + playerHalfWidth;

        // The block range covers the start box and its swept extent, padded by 0.001 so boxes
        // sitting exactly on block faces are included.
        int minBx = (int) Math.floor(Math.min(pMinX, pMinX + dx) - 0.001);
        int maxBx = (int) Math.floor(Math.max(pMaxX, pMaxX + dx) + 0.001);
        int minBy = (int) Math.floor(Math.min(pMinY, pMinY + dy) - 0.001);
        int maxBy = (int) Math.floor(Math.max(pMaxY, pMaxY + dy) + 0.001);
        int minBz = (int) Math.floor(Math.min(pMinZ, pMinZ + dz) - 0.001);
        int maxBz = (int) Math.floor(Math.max(pMaxZ, pMaxZ + dz) + 0.001);

        for (int bx = minBx; bx <= maxBx; bx++) {
            for (int by = minBy; by <= maxBy; by++) {
                for (int bz = minBz; bz <= maxBz; bz++) {
                    int blockState = world.getBlockId(bx, by, bz);
                    Material blockType = world.getBlockType(bx, by, bz);
                    boolean hasShape = isBlockingMaterial(blockType) || BlockStatePacker.hasCollision(blockState);
                    if (!hasShape) continue;

                    if (BlockStatePacker.shape(blockState) == 7) continue;
                    if (BlockStatePacker.shape(blockState) == 12) continue;
                    double[][] boxes = blockState > 0
                            ? BlockStatePacker.collisionBoxes(blockState, bx, by, bz)
                            : new double[][]{ collisionBoxOf(blockType, bx, by, bz) };
                    for (double[] box : boxes) {
                        // Each box sees the move already shortened by earlier boxes, so the result
                        // is the distance to the nearest obstacle whatever the scan order.
                        move = clipAxis(pMinX, pMaxX, pMinY, pMaxY, pMinZ, pMaxZ,
                                box[0], box[3], box[1], box[4], box[2], box[5], axis, move);
                    }
                }
            }
        }

        // Residues under 1e-7 snap to zero so callers do not see a jitter of movement.
        return Math.abs(move) < 1.0E-7 ? 0.0 : move;
    }
    
    /**
     * Check if player collides with ANY solid block at position
     */
    public static boolean collides(WorldCache world, double x, double y, double z, double height) {
        // Player bounding box
        double pMinX = x - playerHalfWidth;
        double pMaxX = x + playerHalfWidth;
        double pMinY = y;
        double pMaxY = y + height;
        double pMinZ = z - playerHalfWidth;
        double pMaxZ = z + playerHalfWidth;
        
        // The block range is the player box itself, with no sweep or padding.
        int minBx = (int) Math.floor(pMinX);
        int maxBx = (int) Math.floor(pMaxX);
        int minBy = (int) Math.floor(pMinY);
        int maxBy = (int) Math.floor(pMaxY);
        int minBz = (int) Math.floor(pMinZ);
        int maxBz = (int) Math.floor(pMaxZ);
        
        for (int bx = minBx; bx <= maxBx; bx++) {
            for (int by = minBy; by <= maxBy; by++) {
                for (int bz = minBz; bz <= maxBz; bz++) {
                    int blockState = world.getBlockId(bx, by, bz);
                    // Entries whose state is zero or less are skipped here, unlike in sweepAxis,
                    // which builds a box from the material for them.
                    if (blockState <= 0) continue;
                    Material blockType = world.getBlockType(bx, by, bz);
                    boolean hasShape = isBlockingMaterial(blockType) || BlockStatePacker.hasCollision(blockState);
                    if (!hasShape) continue;
                    
                    if (BlockStatePacker.shape(blockState) != 7 && BlockStatePacker.shape(blockState) != 12
                            && intersectsBoxes(blockState, blockType, bx, by, bz, pMinX, pMinY, pMinZ, pMaxX, pMaxY, pMaxZ)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * An overlap counts only if it is deeper than collisionEpsilon on all three axes, so a box
     * resting exactly on a block top or against a wall does not collide.
     */
    private static boolean intersectsBoxes(int blockState, Material type, int bx, int by, int bz,
                                           double pMinX, double pMinY, double pMinZ, double pMaxX, double pMaxY, double pMaxZ) {
        double[][] boxes = blockState > 0
                ? BlockStatePacker.collisionBoxes(blockState, bx, by, bz)
                : new double[][]{ collisionBoxOf(type, bx, by, bz) };
        for (double[] box : boxes) {
            if (pMaxX <= box[0] + collisionEpsilon || pMinX >= box[3] - collisionEpsilon) continue;
            if (pMaxY <= box[1] + collisionEpsilon || pMinY >= box[4] - collisionEpsilon) continue;
            if (pMaxZ <= box[2] + collisionEpsilon || pMinZ >= box[5] - collisionEpsilon) continue;
            return true;
        }
        return false;
    }

    /**
     * Builds a state from the material alone via fromStateText(type, null) and returns that
     * state's single collision box.
     */
    private static double[] collisionBoxOf(Material type, int bx, int by, int bz) {
        return BlockStatePacker.collisionBox(BlockStatePacker.fromStateText(type, null), bx, by, bz);
    }
    
    /**
     * Check if player is on ground — block top at playerY.
     */
    public static boolean isOnGround(World world, double x, double y, double z) {
        // A position outside the world border counts as ground.
        if (isOutsideWorldBorder(world, x, z)) return true;
        double effectiveHorizontalEpsilon = horizontalEpsilon;
        // The probe box is the player footprint widened by horizontalEpsilon on every side.
        double boxMinX = x - playerHalfWidth - effectiveHorizontalEpsilon;
        double boxMaxX = x + playerHalfWidth + effectiveHorizontalEpsilon;
        double boxMinZ = z - playerHalfWidth - effectiveHorizontalEpsilon;
        double boxMaxZ = z + playerHalfWidth + effectiveHorizontalEpsilon;

        int minBx = (int) Math.floor(boxMinX);
        int maxBx = (int) Math.floor(boxMaxX);
        // Block rows from 0.1 + verticalEpsilon below the feet to 0.05 + verticalEpsilon above.
        // With the default 0.03 and y = 65, rows 64 and 65 are scanned.
        int feetY = (int) Math.floor(y - 0.1 - verticalEpsilon);
        int headY = (int) Math.floor(y + 0.05 + verticalEpsilon);

        double localVerticalEpsilon = verticalEpsilon;
        for (int bx = minBx; bx <= maxBx; bx++) {
            for (int by = feetY; by <= headY; by++) {
                for (int bz = (int) Math.floor(boxMinZ); bz <= (int) Math.floor(boxMaxZ); bz++) {
                    Block block = world.getBlockAt(bx, by, bz);
                    if (!hasCollisionShape(block)) continue;
                    for (BoundingBox shapeBox : collisionBoxesOf(block)) {
                        double blockTop = shapeBox.getMaxY();
                        // Ground is a box top within verticalEpsilon of the feet; with 0.03, feet
                        // at 65.02 rest on a top at 65.
                        if (Math.abs(y - blockTop) > localVerticalEpsilon) continue;
                        // Inclusive comparisons, so a box touching only the edge of the widened
                        // footprint still counts.
                        if (boxMaxX < shapeBox.getMinX() || boxMinX > shapeBox.getMaxX()) continue;
                        if (boxMaxZ < shapeBox.getMinZ() || boxMinZ > shapeBox.getMaxZ()) continue;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies Bukkit's collision shape boxes. An empty shape, or any exception, is replaced by one
     * fallback box.
     */
    private static List<BoundingBox> collisionBoxesOf(Block block) {
        try {
            List<BoundingBox> boxes = new ArrayList<>(block.getCollisionShape().getBoundingBoxes());
            if (!boxes.isEmpty()) return boxes;
        } catch (Throwable ignored) {
        }
        return Collections.singletonList(fallbackBoxOf(block));
    }

    /**
     * Fallback boxes: top slabs fill the upper half, double slabs the whole cube, other slabs the
     * lower half, and stairs the whole cube. Any other block data, or an exception while reading
     * it, falls back to the material-derived box.
     */
    private static BoundingBox fallbackBoxOf(Block block) {
        int x = block.getX();
        int y = block.getY();
        int z = block.getZ();
        try {
            BlockData data = block.getBlockData();
            if (data instanceof Slab) {
                Slab slab = (Slab) data;
                if (slab.getType() == Slab.Type.TOP) {
                    return new BoundingBox(x, y + 0.5, z, x + 1.0, y + 1.0, z + 1.0);
                }
                if (slab.getType() == Slab.Type.DOUBLE) {
                    return new BoundingBox(x, y, z, x + 1.0, y + 1.0, z + 1.0);
                }
                return new BoundingBox(x, y, z, x + 1.0, y + 0.5, z + 1.0);
            }
            if (data instanceof Stairs) {
                return new BoundingBox(x, y, z, x + 1.0, y + 1.0, z + 1.0);
            }
        } catch (Throwable ignored) {
        }
        double[] box = collisionBoxOf(block.getType(), x, y, z);
        return new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    /**
     * Same probe as the World version, but blocks come from the cache. The border check looks up
     * the live world by UID; if no world is found, the border check reports inside.
     */
    public static boolean isOnGround(WorldCache world, double x, double y, double z) {
        World liveWorld = world != null ? Bukkit.getWorld(world.getWorldUid()) : null;
        if (isOutsideWorldBorder(liveWorld, x, z)) return true;
        double effectiveHorizontalEpsilon = horizontalEpsilon;
        double boxMinX = x - playerHalfWidth - effectiveHorizontalEpsilon;
        double boxMaxX = x + playerHalfWidth + effectiveHorizontalEpsilon;
        double boxMinZ = z - playerHalfWidth - effectiveHorizontalEpsilon;
        double boxMaxZ = z + playerHalfWidth + effectiveHorizontalEpsilon;

        int minBx = (int) Math.floor(boxMinX);
        int maxBx = (int) Math.floor(boxMaxX);
        int feetY = (int) Math.floor(y - 0.1 - verticalEpsilon);
        int headY = (int) Math.floor(y + 0.05 + verticalEpsilon);

        for (int bx = minBx; bx <= maxBx; bx++) {
            for (int by = feetY; by <= headY; by++) {
                for (int bz = (int) Math.floor(boxMinZ); bz <= (int) Math.floor(boxMaxZ); bz++) {
                    int blockState = world.getBlockId(bx, by, bz);
                    Material blockType = world.getBlockType(bx, by, bz);
                    boolean hasShape = isBlockingMaterial(blockType) || BlockStatePacker.hasCollision(blockState);
                    if (!hasShape) continue;
                    if (BlockStatePacker.shape(blockState) == 7) continue;
                    if (BlockStatePacker.shape(blockState) == 12) continue;
                    double[][] boxes = blockState > 0
                            ? BlockStatePacker.collisionBoxes(blockState, bx, by, bz)
                            : new double[][]{ collisionBoxOf(blockType, bx, by, bz) };
                    for (double[] shapeBox : boxes) {
                        // Index 4 of a packed box is its top (maxY), the value compared with the
                        // feet.
                        double boxMinY = shapeBox[4];
                        if (Math.abs(y - boxMinY) > verticalEpsilon) continue;
                        if (boxMaxX < shapeBox[0] || boxMinX > shapeBox[3]) continue;
                        if (boxMaxZ < shapeBox[2] || boxMinZ > shapeBox[5]) continue;
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Slipperiness of a block material (0.6 when no material is given)
     */
    public static double getBlockSlipperiness(Material block) {
        if (block == null) return 0.6;
        // Slipperiness is looked up by the material's enum name.
        return MovementPhysics.slipperinessFor(block.name());
    }
    
    /**
     * Check if movement path is clear
     */
    public static boolean isPathClear(World world,
            double fromX, double fromY, double fromZ,
            double toX, double toY, double toZ,
            double playerHeight) {
        
        double deltaX = toX - fromX;
        double deltaY = toY - fromY;
        double deltaZ = toZ - fromZ;
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        
        // Moves shorter than 0.1 are treated as clear without sampling.
        if (distance < 0.1) return true;
        
        // Sample the movement path at small intervals
        int steps = (int) (distance / 0.25) + 1;
        // Distance 1.0 gives 5 steps, so 6 samples 0.2 apart; height 1.5 gives 4 height steps, so
        // 5 points 0.375 apart from feet to head.
        int heightSteps = (int) (playerHeight / 0.45) + 1;
        
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            double checkX = fromX + deltaX * t;
            double checkY = fromY + deltaY * t;
            double checkZ = fromZ + deltaZ * t;
            
            // Check multiple points along player height
            for (int h = 0; h <= heightSteps; h++) {
                double hT = heightSteps == 0 ? 0 : (double) h / heightSteps;
                // Only the block under the center line is sampled, not the player's full width.
                int checkBlockX = (int) Math.floor(checkX);
                int checkBlockY = (int) Math.floor(checkY + playerHeight * hT);
                int checkBlockZ = (int) Math.floor(checkZ);
                
                Block testBlock = world.getBlockAt(checkBlockX, checkBlockY, checkBlockZ);
                // Any block with a non-empty collision shape blocks the path, even if its box does
                // not reach the sampled point.
                if (hasCollisionShape(testBlock)) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Samples the path with the same spacing as the World version, but judges blocks only by
     * isBlockingMaterial on the cached material, without collision boxes.
     */
    public static boolean isPathClear(WorldCache world,
            double fromX, double fromY, double fromZ,
            double toX, double toY, double toZ,
            double playerHeight) {

        double deltaX = toX - fromX;
        double deltaY = toY - fromY;
        double deltaZ = toZ - fromZ;
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);

        if (distance < 0.1) return true;

        int steps = (int) (distance / 0.25) + 1;
        int heightSteps = (int) (playerHeight / 0.45) + 1;

        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            double checkX = fromX + deltaX * t;
            double checkY = fromY + deltaY * t;
            double checkZ = fromZ + deltaZ * t;

            for (int h = 0; h <= heightSteps; h++) {
                double hT = heightSteps == 0 ? 0 : (double) h / heightSteps;
                int checkBlockX = (int) Math.floor(checkX);
                int checkBlockY = (int) Math.floor(checkY + playerHeight * hT);
                int checkBlockZ = (int) Math.floor(checkZ);

                Material blockType = world.getBlockType(checkBlockX, checkBlockY, checkBlockZ);
                if (isBlockingMaterial(blockType)) return false;
            }
        }

        return true;
    }
    
    /**
     * Get player height based on state
     */
    public static double getPlayerHeight(boolean sneaking, boolean swimming) {
        return getPlayerHeight(sneaking, swimming, false);
    }

    /**
     * Swimming or the spin-attack pose wins over sneaking: 0.6, then 1.5 when sneaking, else 1.8.
     */
    public static double getPlayerHeight(boolean sneaking, boolean swimming, boolean spinAttackPose) {
        if (swimming || spinAttackPose) return 0.6;
        if (sneaking) return 1.5;
        return 1.8;
    }
    
    /**
     * A block blocks when Bukkit reports a non-empty collision shape; if that call throws, the
     * material test decides instead.
     */
    private static boolean hasCollisionShape(Block block) {
        try {
            return !block.getCollisionShape().getBoundingBoxes().isEmpty();
        } catch (Throwable ignored) {
            return isBlockingMaterial(block.getType());
        }
    }

    private static boolean isBlockingMaterial(Material type) {
        // Null, air, water and lava never block, before any name test runs.
        if (type == null || type == Material.AIR || type == Material.WATER || type == Material.LAVA) return false;

        String material = type.name();
        // Substring rules on the material name, each built by decryptString; one rule needs one
        // substring present and another absent. Names matching no rule fall back to isSolid.
        if (material.contains(new String(decryptString("")))) return true;
        if (material.contains(new String(decryptString(""))) && !material.contains(new String(decryptString("")))) return true;
        if (material.contains(new String(decryptString(""))) || material.contains(new String(decryptString("")))) return true;
        if (material.contains(new String(decryptString("")))) return true;
        if (material.contains(new String(decryptString("")))
                || material.contains(new String(decryptString("")))
                || material.contains(new String(decryptString("")))) return true;
        if (material.contains(new String(decryptString(""))) || material.contains(new String(decryptString("")))) return true;

        return type.isSolid();
    }
    
    // ==================== HELPER METHODS ====================
    
    /**
     * Get step height for physics mode
     */
    public static double stepHeightFor(PhysicsMode physics) {
        // Both helpers read the per-physics-mode values from EntityDimensions.
        return EntityDimensions.forPhysics(physics).stepHeight;
    }
    
    /**
     * Get player width for physics mode
     */
    public static double widthFor(PhysicsMode physics) {
        return EntityDimensions.forPhysics(physics).width;
    }
    
    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key indexed by position mod 16.
     * Callers build strings from the bytes with new String, which uses the platform default
     * charset.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] encryptedData = Base64.getDecoder().decode(encrypted);
        // Placeholder XOR key
        byte[] key = new byte[16];
        for (int i = 0; i < encryptedData.length; i++) {
            encryptedData[i] ^= key[i % key.length];
        }
        return encryptedData;
    }
}
