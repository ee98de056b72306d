/*
 * Decides whether a melee hit landed within plausible reach. evaluate rewinds the target by the
 * attacker's latency and builds candidate target positions from its packet history through
 * interpolateAt, buildSamples and addInterpolatedSamples. It then casts several view directions
 * from buildDirections through target boxes widened by a ping-based margin. The smallest distance
 * found is bounded against the first-sample distance, checked for block occlusion, and compared
 * with a limit made from the reach attribute plus slack terms; the outcome is a ReachResult
 * carrying a buffer increment. orderHistory flips a list whose first timestamp is later than its
 * last, and all later sampling assumes ascending timestamps.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Evaluates melee reach by ray-tracing the attacker's view directions against
 * latency-rewound target positions.
 */
public final class ReachEvaluator {

    /**
     * Caps how many raw history snapshots buildSamples copies into the candidate list; snapshots
     * skipped as positional duplicates do not count toward it.
     */
    private static final int MAX_HISTORY_SAMPLES = 12;

    // precomputed sine tables: a fine 65536-entry table and a coarse 4096-entry table

    private static final float[] SIN_TABLE = new float[65536];
    /**
     * Fine-table index i stands for angle i·2π/65536, so sinFast scales radians by 65536/(2π) ≈
     * 10430.378; the coarse table uses 4096/(2π) ≈ 651.8986.
     */
    private static final float[] COARSE_SIN_TABLE = new float[4096];

    static {
        // each entry: math.sin(i * 2pi / 65536.0)
        for (int i = 0; i < 65536; i++) {
            SIN_TABLE[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
        }
        // coarse table: 4096 entries sampled at the middle of each step
        for (int i = 0; i < 4096; i++) {
            // Sampling at i + 0.5 means a truncated index returns the sine at the centre of its
            // step, so the coarse lookup errs by at most half a step either way.
            COARSE_SIN_TABLE[i] = (float) Math.sin((i + 0.5f) / 4096.0f * (float) Math.PI * 2.0f);
        }
    }

    /**
     * Uses a neutral compensation of 1.0 and no protocol profile, so legacy and Bedrock status
     * come only from attackerData.
     */
    public ReachResult evaluate(Player attacker, PlayerData attackerData, Entity target, PlayerData targetData, long attackTime) {
        return evaluate(attacker, attackerData, target, targetData, attackTime, 1.0, null);
    }

    /**
     * The caller's factor is later clamped to [0.3, 1.5] before it scales the candidate window and
     * the ping variance.
     */
    public ReachResult evaluate(Player attacker, PlayerData attackerData, Entity target, PlayerData targetData, long attackTime, double compensationFactor) {
        return evaluate(attacker, attackerData, target, targetData, attackTime, compensationFactor, null);
    }

    /**
     * targetData may be null; the target's ping then mirrors the attacker's, its history is empty
     * so the live location is the only candidate, and history counts as trusted.
     */
    public ReachResult evaluate(Player attacker, PlayerData attackerData, Entity target, PlayerData targetData, long attackTime, double compensationFactor, ProtocolVersionAdapter.ProtocolProfile protocolProfile) {
        if (attacker == null || attackerData == null || target == null) {
            return ReachResult.unreliable();
        }

        // Legacy combat changes sneaking eye and box heights, the hitbox margin, the chaos floor
        // and adds the 0.05 legacy bonus.
        boolean legacyCombat = (protocolProfile != null && protocolProfile.legacy) || attackerData.hasOldCombatMechanics();
        boolean bedrockClient = (protocolProfile != null && protocolProfile.bedrock) || attackerData.isBedrockPlayer();
        // Negative pings are floored at zero so every later ping-based term stays non-negative.
        int attackerTransactionMs = Math.max(0, attackerData.getTransactionPing());
        int targetTransactionMs = targetData == null ? attackerTransactionMs : Math.max(0, targetData.getTransactionPing());

        // the target is rewound by the attacker's latency, plus a bounded share of any
        // extra latency on the target's side
        long attackerLatency = Math.min(400L, attackerTransactionMs);
        long targetLatency = Math.min(200L, targetTransactionMs / 2L);
        long targetExtraLatency = 0L;
        if (targetLatency > attackerLatency) {
            long asymmetricDelta = targetLatency - attackerLatency;
            targetExtraLatency = Math.min(40L, asymmetricDelta / 2L);
        }
        // Example: attacker ping 100 and target ping 300 give attackerLatency 100, targetLatency
        // min(200, 150) = 150, delta 50, extra min(40, 25) = 25, so the target is sampled 125 ms
        // before attackTime. Extra latency applies only when the target's half-ping exceeds the
        // attacker's latency.
        long rewindTime = attackTime - attackerLatency - targetExtraLatency;

        // orderHistory reverses in place the list it receives when that list runs newest-first.
        List<CombatSample> attackerHistory = orderHistory(attackerData.getPacketCombatHistory());
        List<CombatSample> targetHistory = targetData == null
                ? Collections.emptyList()
                : orderHistory(targetData.getPacketCombatHistory());

        // clamp the compensation factor so a corrupt value never produces an absurd allowance
        double effectiveCompensation = Math.max(0.3, Math.min(1.5, compensationFactor));

        // The attacker is sampled at attackTime itself, not rewound; its ageMs later feeds
        // highConfidence and the beyond-6-block rejection. An empty attacker history yields null
        // and an unreliable result.
        PositionSample attackerSample = sampleHistory(attackerHistory, attackTime);
        // Example: ping 100 with factor 1.2 gives 120, which buildSamples turns into a time window
        // around rewindTime.
        int candidateWindowMs = (int) Math.round(attackerTransactionMs * effectiveCompensation);

        // ping variance widens the target candidate window, not the ray directions
        double pingVariance = attackerData.getPingVariance();
        double widenedVariance = pingVariance * effectiveCompensation;
        // All target candidates are centred on rewindTime, not on attackTime.
        List<PositionSample> targetSamples = buildSamples(targetHistory, target, rewindTime, candidateWindowMs, widenedVariance);

        if (attackerSample == null || targetSamples.isEmpty()) {
            return ReachResult.unreliable();
        }

        // Eye height follows the attacker's sampled pose rather than the live player.
        final double eyeHeight = eyeHeight(attackerSample, legacyCombat);
        Vector eye = new Vector(attackerSample.posX, attackerSample.posY + eyeHeight, attackerSample.posZ);
        // Element 0 of the returned list is the trig-based direction of the sampled rotation,
        // which the immediateDistance capture below relies on.
        List<Vector> candidateDirections = buildDirections(attackerHistory, attackerSample, attackTime);

        // width comes from the live entity; height follows the sampled pose
        double targetWidth = target.getBoundingBox().getWidthX();

        // hitbox margin by client family, widened by both sides' ping and ping variance
        double baseUncertainty = 0.08;
        if (legacyCombat) baseUncertainty = 0.1;
        else if (bedrockClient) baseUncertainty = 0.12;

        double targetVariance = targetData == null ? 0.0 : targetData.getPingVariance();
        double targetPingTerm = Math.min(0.020, targetTransactionMs / 8000.0);
        double targetVarianceTerm = Math.min(0.015, targetVariance / 3000.0);
        // Example: modern client, attacker ping 100 and variance 30, target ping 100 and variance
        // 15 give 0.08 + 0.025 + 0.02 + 0.0125 + 0.005 = 0.1425 blocks on every side. Each added
        // term is capped, so the margin never exceeds the base plus 0.125.
        double uncertainty = baseUncertainty
                + Math.min(0.050, attackerTransactionMs / 4000.0)
                + Math.min(0.040, attackerData.getPingVariance() / 1500.0)
                + (targetPingTerm + targetVarianceTerm);

        // bestDistance becomes the minimum over every sample, direction and swept box;
        // immediateDistance keeps only the first sample with the first direction, for the clamp
        // below.
        double bestDistance = Double.MAX_VALUE;
        double immediateDistance = Double.MAX_VALUE;
        // Set when any ray hits either a single-sample box or a swept box.
        boolean rayHit = false;

        Vector bestHitPoint = null;
        // Index 0 is the exact rewound position, because buildSamples adds it first whenever the
        // history is non-empty.
        for (int i = 0; i < targetSamples.size(); i++) {
            PositionSample sample = targetSamples.get(i);
            double height = targetHeightForPose(sample, target, legacyCombat);
            // The box is centred on the sample's X and Z and rises from its feet Y by a
            // pose-dependent height.
            BoundingBox originalBox = new BoundingBox(
                    sample.posX - targetWidth / 2.0,
                    sample.posY,
                    sample.posZ - targetWidth / 2.0,
                    sample.posX + targetWidth / 2.0,
                    sample.posY + height,
                    sample.posZ + targetWidth / 2.0
            );
            // grow the box by the computed uncertainty margin
            BoundingBox sampleBox = originalBox.expand(uncertainty);

            for (int dirIndex = 0; dirIndex < candidateDirections.size(); dirIndex++) {
                Vector direction = candidateDirections.get(dirIndex);
                // Rays reach only 6 blocks; a box farther away counts as a miss and falls back to
                // the straight distance.
                RayTraceResult hit = sampleBox.rayTrace(eye, direction, 6.0);
                double rayDist;
                if (hit != null) {
                    rayHit = true;
                    rayDist = hit.getHitPosition().distance(eye);
                    // Compared before bestDistance is updated below, so the hit point moves only
                    // when this hit beats every distance seen so far, including straight distances
                    // from earlier misses.
                    if (rayDist < bestDistance) {
                        bestHitPoint = hit.getHitPosition();
                    }
                } else {
                    // on a miss, fall back to the straight distance from the eye to the box
                    rayDist = distanceToBox(eye, sampleBox);
                }
                // Captured once: the first sample is the exact rewound position and the first
                // direction the trig-based sampled rotation.
                if (i == 0 && dirIndex == 0) {
                    immediateDistance = rayDist;
                }
                double distance = Math.min(bestDistance, rayDist);
                bestDistance = distance;
            }

            // also test the union of this box and the next sample's box, covering
            // movement between the two samples
            if (i + 1 < targetSamples.size()) {
                PositionSample next = targetSamples.get(i + 1);
                double nextHeight = targetHeightForPose(next, target, legacyCombat);
                BoundingBox nextBox = new BoundingBox(
                        next.posX - targetWidth / 2.0,
                        next.posY,
                        next.posZ - targetWidth / 2.0,
                        next.posX + targetWidth / 2.0,
                        next.posY + nextHeight,
                        next.posZ + targetWidth / 2.0
                ).expand(uncertainty);

                // union changes the box it is called on, so cloning keeps sampleBox as the
                // single-sample box.
                BoundingBox sweptBox = sampleBox.clone();
                sweptBox.union(nextBox);

                for (int dirIndex = 0; dirIndex < candidateDirections.size(); dirIndex++) {
                    Vector direction = candidateDirections.get(dirIndex);
                    RayTraceResult hit = sweptBox.rayTrace(eye, direction, 6.0);
                    if (hit != null) {
                        rayHit = true;
                        double distance = hit.getHitPosition().distance(eye);
                        bestDistance = Math.min(bestDistance, distance);
                        // bestDistance was just lowered to include this hit, so the test passes
                        // when this hit is the new minimum within 1e-9, or when no hit point has
                        // been recorded yet.
                        if (bestHitPoint == null || distance < bestDistance + 0.000000001) {
                            bestHitPoint = hit.getHitPosition();
                        }
                    } else {
                        // Misses against the swept box also lower bestDistance through the
                        // straight eye-to-box distance.
                        bestDistance = Math.min(bestDistance, distanceToBox(eye, sweptBox));
                    }
                }
            }
        }

        // Line-of-sight occlusion: a solid block between the eye and the hit point
        // adds a buffer penalty.
        boolean occludedByBlock = false;
        // Occlusion is only checked along the recorded closest hit; without a ray hit there is no
        // point to trace toward.
        if (rayHit && bestHitPoint != null && attacker.getWorld() != null) {
            occludedByBlock = isOccludedByBlock(attacker.getWorld(), eye, bestHitPoint);
        }

        // limit how far the best candidate may undercut the distance measured on the
        // first sample and first direction; the cap grows with ping and ping variance
        if (Double.isFinite(immediateDistance)) {
            double pingVariance2 = attackerData.getPingVariance();
            double targetCapTerm = Math.min(0.03, targetVariance / 2000.0) + Math.min(0.02, targetTransactionMs / 10000.0);
            // Example: attacker variance 0, attacker ping 100, target terms 0 give a cap of 0.10 +
            // 0 + 0.025 = 0.125.
            double maxReasonableClampBy = 0.10 + Math.min(0.10, pingVariance2 / 800.0) + Math.min(0.08, attackerTransactionMs / 4000.0)
                    + targetCapTerm;
            double floorAllowed = immediateDistance - maxReasonableClampBy;
            // With that cap and immediateDistance 4.0, floorAllowed is 3.875: a best of 3.7
            // undercuts by 0.3 > 0.25 and is raised to 3.875, while a best of 3.8 undercuts by
            // only 0.2 and stays, though it is below the floor.
            if (bestDistance < floorAllowed && immediateDistance - bestDistance > maxReasonableClampBy * 2.0) {
                bestDistance = floorAllowed;
            }
        }

        // target history is trusted only if a snapshot lies within 160 ms of the rewind time
        boolean historyTrusted = targetData == null;
        if (!historyTrusted) {
            for (CombatSample snapshot : targetHistory) {
                // The scan stops at the first snapshot within 160 ms on either side of rewindTime;
                // if none qualifies, the result cannot be high-confidence.
                if (Math.abs(snapshot.timestamp() - rewindTime) <= 160L) {
                    historyTrusted = true;
                    break;
                }
            }
        }

        // the target's connection must be stable as well for a confident verdict
        boolean targetRouteHealthy = true;
        if (targetData != null) {
            // The target must meet the same thresholds as the attacker: ping at most 350, variance
            // at most 100 and no lag spike.
            boolean targetTransactionReasonable = targetData.getTransactionPing() <= 350
                    && targetData.getPingVariance() <= 100.0
                    && !targetData.isLagSpiking();
            targetRouteHealthy = targetTransactionReasonable;
        }

        // All six conditions must hold; this value becomes the result's reliable flag and also
        // unlocks the lower slack tiers and the graded buffer bands.
        boolean highConfidence = attackerSample.ageMs <= 140L
                && historyTrusted
                && attackerTransactionMs <= 350
                && attackerData.getPingVariance() <= 100.0
                && !attackerData.isLagSpiking()
                && targetRouteHealthy;

        // Rejections run from coarsest to finest: beyond 8 blocks, beyond 6 without any ray hit,
        // then beyond 6 with an attacker sample older than 80 ms.
        if (bestDistance > 8.0) {
            return ReachResult.unreliable();
        }

        // distances beyond ray range without a ray hit are not trusted
        if (!rayHit && bestDistance > 6.0) {
            return ReachResult.unreliable();
        }

        if (bestDistance > 6.0 && attackerSample.ageMs > 80L) {
            return ReachResult.unreliable();
        }

        // protocol-specific reach bonus, clamped to [0, 0.3]
        double legacyReachBonus = 0.0;
        if (protocolProfile != null) {
            // Example: a profile bonus of 0.5 becomes 0.3 and a negative one becomes 0.
            legacyReachBonus = Math.max(0.0, Math.min(0.30, protocolProfile.reachBonus));
        }

        // slack for ray geometry and sampling error, capped at 0.08
        double pvFactor = Math.min(0.08, uncertainty);

        // The larger of this fixed legacy bonus and the profile bonus is applied below, never
        // their sum.
        double legacyBonus = legacyCombat ? 0.05 : 0.0;

        // base slack shrinks for stable, low-ping sessions
        double baseSlack = 0.14;
        // Tiers are tested tightest first; ping 70 with variance 30 fails the first and gets 0.11,
        // and any session lacking high confidence keeps 0.14.
        if (highConfidence && attackerTransactionMs <= 60 && attackerData.getPingVariance() <= 25.0) {
            baseSlack = 0.1;
        } else if (highConfidence && attackerTransactionMs <= 80 && attackerData.getPingVariance() <= 35.0) {
            baseSlack = 0.11;
        } else if (highConfidence && attackerTransactionMs <= 120 && attackerData.getPingVariance() <= 50.0) {
            baseSlack = 0.12;
        }

        // extra slack when the target is moving away from the attacker horizontally
        double fleeSlack = 0.0;
        try {
            if (target != null) {
                if (attacker != null) {
                    // Uses live positions and velocity rather than the rewound samples, with
                    // vertical parts zeroed.
                    Vector toTarget = target.getLocation().toVector().subtract(attacker.getLocation().toVector());
                    toTarget.setY(0.0);
                    Vector targetVelocity = target.getVelocity().clone();
                    targetVelocity.setY(0.0);
                    // A squared length above 0.0025 means more than 0.05 blocks of horizontal
                    // separation, so normalize never runs on a near-zero vector.
                    if (toTarget.lengthSquared() > 0.0025) {
                        toTarget.normalize();
                        double awaySpeed = targetVelocity.dot(toTarget);
                        if (awaySpeed > 0.04) {
                            // Example: an away speed of 0.2 at ping 120 gives 0.11 + 0.1 = 0.21,
                            // just under the 0.22 cap.
                            fleeSlack = Math.min(0.22, awaySpeed * 0.55 + attackerTransactionMs / 1200.0);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        // This bonus raises both the allowed reach and the distance bands that select the fixed
        // buffer values below.
        double spearBonus = ReachBonus.bonus(attacker);
        // Example: attribute 3.0, base slack 0.12, no flee slack, pvFactor min(0.08, 0.1425) =
        // 0.08 and no bonuses give 3.20 blocks.
        double maxAllowedReach = getReachAttribute(attacker) + baseSlack + fleeSlack + pvFactor
                + Math.max(legacyBonus, legacyReachBonus) + spearBonus;

        // Positive when the best distance lies beyond the allowed reach.
        double distanceAboveReach = bestDistance - maxAllowedReach;
        // buffer increment: large fixed values for clearly long ray hits, graded
        // values by excess for confident evaluations
        double chaosBuffer = 0.0;
        // Example: with no spear bonus, a ray hit at 5.8 blocks above the limit adds 4.5; one at
        // 4.5 blocks adds 2.8.
        boolean farRayHit = bestDistance >= 5.5 + spearBonus && bestDistance <= 7.5 + spearBonus && rayHit && distanceAboveReach > 0.0;
        if (farRayHit) {
            chaosBuffer = 4.5;
        } else if (bestDistance >= 4.2 + spearBonus && bestDistance < 5.5 + spearBonus && rayHit && distanceAboveReach > 0.0) {
            chaosBuffer = 2.8;
        } else if (highConfidence) {
            // The graded bands apply only when excess passes this floor, which is 0.10 for modern
            // clients at ping 80 or less and 0.14 otherwise.
            double legacyChaosFloor = legacyCombat ? 0.14 : (attackerTransactionMs <= 80 ? 0.10 : 0.14);
            if (distanceAboveReach > legacyChaosFloor) {
                if (distanceAboveReach < 0.12) {
                    chaosBuffer = attackerTransactionMs <= 80 ? 0.55 : 0.40;
                } else if (distanceAboveReach < 0.28) {
                    chaosBuffer = attackerTransactionMs <= 80 ? 1.15 : 0.85;
                } else {
                    chaosBuffer = 2.20;
                }
            }
        }
        // The occlusion penalty adds to any band value, even when the distance is within the
        // allowed reach.
        if (occludedByBlock) {
            chaosBuffer += 1.5;
        }

        // candidates is the number of target positions tested; reliable carries highConfidence.
        return new ReachResult(highConfidence, rayHit, bestDistance, maxAllowedReach, distanceAboveReach, targetSamples.size(), chaosBuffer, occludedByBlock);
    }

    /**
     * Performs a block ray-trace from {@code eyeOrigin} to {@code hitTarget}.
     * Returns {@code true} when a solid block sits in the sight line.
     * Ignores entity hits — only terrain occlusion matters here.
     *
     * <p>Uses {@link org.bukkit.FluidCollisionMode#NEVER} so fluids don't count as
     *  occluders. Occlusion is ignored for very-close targets (< 0.5 blocks).</p>
     */
    private boolean isOccludedByBlock(org.bukkit.World world, Vector eyeOrigin, Vector hitTarget) {
        try {
            // Distances below 0.5 return early, which also keeps the trace length below positive.
            double totalDist = eyeOrigin.distance(hitTarget);
            if (totalDist < 0.5) return false; // too close for meaningful occlusion

            // Normalised so the block trace length equals the real distance in blocks.
            org.bukkit.util.Vector dir = hitTarget.clone().subtract(eyeOrigin).normalize();
            org.bukkit.util.RayTraceResult blockHit = world.rayTraceBlocks(
                    new org.bukkit.Location(world, eyeOrigin.getX(), eyeOrigin.getY(), eyeOrigin.getZ()),
                    dir,
                    totalDist - 0.1,  // stop just before the hit point
                    org.bukkit.FluidCollisionMode.NEVER,
                    true              // ignorePassableBlocks
            );
            // A hit on a non-solid block does not count as occlusion.
            return blockHit != null && blockHit.getHitBlock() != null
                    && blockHit.getHitBlock().getType().isSolid();
        } catch (Throwable ignored) {
            return false; // safe fallback: never punish on exception
        }
    }


    /**
     * attackTime here receives the rewound time and pingMs the compensated window; the list order
     * is exact, ±window, ±half window, interpolated thirds, then raw snapshots.
     */
    private List<PositionSample> buildSamples(List<CombatSample> history, Entity target, long attackTime, int pingMs, double pingVariance) {
        List<PositionSample> samples = new ArrayList<>();
        if (!history.isEmpty()) {
            PositionSample exact = interpolateAt(history, attackTime);
            if (exact != null) {
                samples.add(exact);
            }

            // Example: pingMs 100 and variance 20 give 30 + 14 (integer division) + round(8.0) =
            // 52 ms, capped at 120.
            long uncertainty = Math.min(120L, 30L + pingMs / 7L + Math.round(pingVariance / 2.5));

            PositionSample before = interpolateAt(history, attackTime - uncertainty);
            PositionSample after = interpolateAt(history, attackTime + uncertainty);
            if (before != null) {
                samples.add(before);
            }
            if (after != null) {
                samples.add(after);
            }

            PositionSample halfBefore = interpolateAt(history, attackTime - uncertainty / 2L);
            PositionSample halfAfter = interpolateAt(history, attackTime + uncertainty / 2L);
            if (halfBefore != null) {
                samples.add(halfBefore);
            }
            if (halfAfter != null) {
                samples.add(halfAfter);
            }

            // Interpolated points come before raw snapshots, so a raw snapshot equal to an
            // interpolated pair end is skipped below as a duplicate.
            addInterpolatedSamples(history, samples, attackTime, uncertainty);

            long earliest = attackTime - uncertainty;
            long latest = attackTime + uncertainty;
            int used = 0;
            for (CombatSample snapshot : history) {
                if (used >= MAX_HISTORY_SAMPLES) {
                    break;
                }
                // Only snapshots inside the same ±window used for the interpolated points are
                // copied.
                if (snapshot.timestamp() < earliest || snapshot.timestamp() > latest) {
                    continue;
                }
                boolean duplicate = false;
                for (PositionSample existing : samples) {
                    // Each raw snapshot is compared per axis within 1e-6 against every candidate
                    // collected so far.
                    if (Math.abs(existing.posX - snapshot.x()) < 1.0E-6
                            && Math.abs(existing.posY - snapshot.y()) < 1.0E-6
                            && Math.abs(existing.posZ - snapshot.z()) < 1.0E-6) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) {
                    continue;
                }
                samples.add(new PositionSample(
                        snapshot.x(),
                        snapshot.y(),
                        snapshot.z(),
                        snapshot.yaw(),
                        snapshot.pitch(),
                        Math.abs(attackTime - snapshot.timestamp()),
                        snapshot.sneaking(),
                        snapshot.swimming()
                ));
                used++;
            }
        }

        // An empty history leaves only the live location, with age 0 and standing pose, so
        // standing heights apply.
        if (samples.isEmpty()) {
            Location location = target.getLocation();
            samples.add(new PositionSample(
                    location.getX(),
                    location.getY(),
                    location.getZ(),
                    location.getYaw(),
                    location.getPitch(),
                    0L,
                    false,
                    false
            ));
        }
        return samples;
    }

    private void addInterpolatedSamples(List<CombatSample> history, List<PositionSample> samples, long attackTime, long uncertainty) {
        // A single snapshot forms no pair to interpolate.
        if (history.size() < 2) return;

        // iterate through history pairs, interpolating between positions.
        long searchMin = attackTime - uncertainty;
        long searchMax = attackTime + uncertainty;
        // Progress runs 1/3, 2/3 and 1, so the last step lands on s2 and s1 itself is never
        // produced here.
        int steps = 3; // sub-positions at thirds of each pair

        for (int i = 0; i < history.size() - 1; i++) {
            CombatSample s1 = history.get(i);
            CombatSample s2 = history.get(i + 1);

            // Keeps only pairs whose time span overlaps the window; example with window [900,
            // 1100]: pair 850–950 is kept, pair 800–880 skipped.
            if (s2.timestamp() < searchMin) continue;
            if (s1.timestamp() > searchMax) continue;

            for (int s = 1; s <= steps; s++) {
                double progress = (double) s / steps;
                double x = s1.x() + (s2.x() - s1.x()) * progress;
                double y = s1.y() + (s2.y() - s1.y()) * progress;
                double z = s1.z() + (s2.z() - s1.z()) * progress;
                float yaw = s1.yaw() + (s2.yaw() - s1.yaw()) * (float) progress;
                float pitch = s1.pitch() + (s2.pitch() - s1.pitch()) * (float) progress;

                // add unique interpolated positions
                boolean duplicate = false;
                for (PositionSample existing : samples) {
                    // A looser 1e-4 tolerance than the raw-snapshot check treats near-coincident
                    // points as one.
                    if (Math.abs(existing.posX - x) < 0.0001 && Math.abs(existing.posY - y) < 0.0001 && Math.abs(existing.posZ - z) < 0.0001) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    // All three points take their age from s1's timestamp and their pose flags
                    // from s2.
                    samples.add(new PositionSample(x, y, z, yaw, pitch, Math.abs(attackTime - s1.timestamp()), s2.sneaking(), s2.swimming()));
                }
            }
        }
    }

    /**
     * Computes probing ray directions from the sampled rotation and, if it differs,
     * the latest recorded rotation, using both trig-based and table-based conversions.
     */
    private List<Vector> buildDirections(List<CombatSample> attackerHistory, PositionSample attackerSample, long attackTime) {
        // Holds three directions for the sampled rotation, plus two more when the latest raw
        // snapshot's pitch differs and four more when its yaw differs, seven at most.
        List<Vector> directions = new ArrayList<>(6);
        directions.add(directionFromAngles(attackerSample.yaw, attackerSample.pitch));
        // fine-table direction
        directions.add(tableDirection(attackerSample.yaw, attackerSample.pitch));
        // coarse-table direction
        directions.add(tableDirectionAlt(attackerSample.yaw, attackerSample.pitch));
        CombatSample snapshot = findLatestSnapshot(attackerHistory, attackTime);
        if (snapshot != null) {
            // Floats are compared exactly, so any interpolation-induced difference adds
            // directions.
            if (snapshot.yaw() != attackerSample.yaw) {
                directions.add(directionFromAngles(snapshot.yaw(), attackerSample.pitch));
                directions.add(tableDirection(snapshot.yaw(), attackerSample.pitch));
            }
            // A yaw difference makes both conditions true, adding the mixed yaw/sampled-pitch pair
            // and the full snapshot rotation pair.
            if (snapshot.yaw() != attackerSample.yaw || snapshot.pitch() != attackerSample.pitch) {
                directions.add(directionFromAngles(snapshot.yaw(), snapshot.pitch()));
                directions.add(tableDirection(snapshot.yaw(), snapshot.pitch()));
            }
        }
        return directions;
    }

    /**
     * Relies on ascending order: the scan stops at the first later snapshot, returning null for an
     * empty history or one starting after attackTime.
     */
    private CombatSample findLatestSnapshot(List<CombatSample> history, long attackTime) {
        CombatSample result = null;
        for (CombatSample snapshot : history) {
            if (snapshot.timestamp() > attackTime) {
                break;
            }
            result = snapshot;
        }
        return result;
    }

    /**
     * Get the server-configured reach attribute for a player.
     * Returns the default 3.0 if the attribute cannot be read.
     */
    private double getReachAttribute(Player attacker) {
        try {
            // The attribute name is decoded on every call; an unknown name makes valueOf throw
            // IllegalArgumentException, caught below as 3.0.
            AttributeInstance attr = attacker.getAttribute(Attribute.valueOf(new String(decryptString("HzaSP+HzeSsHqoEnWoN2CxU2mST05GEn"))));
            if (attr == null) return 3.0;
            double val = attr.getValue();
            // values outside [1.0, 32.0] are treated as invalid
            if (!(val >= 1.0) || !(val <= 32.0)) return 3.0;
            return val;
        } catch (Exception e) {
            return 3.0;
        }
    }

    /**
     * Null-safe wrapper; interpolateAt itself also returns null for null or empty input.
     */
    private PositionSample sampleHistory(List<CombatSample> history, long timestamp) {
        if (history == null || history.isEmpty()) {
            return null;
        }
        return interpolateAt(history, timestamp);
    }

    private List<CombatSample> orderHistory(List<CombatSample> history) {
        // Only the first and last timestamps are compared, so a list out of order in the middle is
        // left as it is.
        if (history.size() > 1 && history.get(0).timestamp() > history.get(history.size() - 1).timestamp()) {
            Collections.reverse(history);
        }
        return history;
    }

    /**
     * Interpolates the entity position at {@code timestamp} from the history buffer.
     * If timestamp is ahead of the latest snapshot (up to 50ms), performs linear extrapolation
     * from the last two samples.
     */
    private PositionSample interpolateAt(List<CombatSample> history, long timestamp) {
        if (history == null || history.isEmpty()) {
            return null;
        }

        CombatSample before = history.get(0);
        for (int i = 1; i < history.size(); i++) {
            CombatSample after = history.get(i);
            // The first snapshot at or after the timestamp closes the bracket; earlier pairs were
            // passed over.
            if (timestamp <= after.timestamp()) {
                // Flooring the span at 1 avoids division by zero when two snapshots share a
                // timestamp.
                long span = Math.max(1L, after.timestamp() - before.timestamp());
                // Example: before at 1000 with x 0, after at 1050 with x 1, timestamp 1020 give
                // alpha 0.4, x 0.4, age min(20, 30) = 20 and pose flags from before. A timestamp
                // earlier than the first snapshot clamps alpha to 0, returning that snapshot's
                // position.
                double alpha = Math.max(0.0, Math.min(1.0, (timestamp - before.timestamp()) / (double) span));
                return new PositionSample(
                        before.x() + (after.x() - before.x()) * alpha,
                        before.y() + (after.y() - before.y()) * alpha,
                        before.z() + (after.z() - before.z()) * alpha,
                        before.yaw() + (after.yaw() - before.yaw()) * (float) alpha,
                        before.pitch() + (after.pitch() - before.pitch()) * (float) alpha,
                        Math.min(Math.abs(timestamp - before.timestamp()), Math.abs(after.timestamp() - timestamp)),
                        alpha < 0.5 ? before.sneaking() : after.sneaking(),
                        alpha < 0.5 ? before.swimming() : after.swimming()
                );
            }
            // Past the loop, before holds the last snapshot, meaning the timestamp is after the
            // whole history.
            before = after;
        }

        // Velocity-based extrapolation: if timestamp is ahead of last snapshot
        // by up to 50ms.
        long postDiff = timestamp - before.timestamp();
        // Extrapolation needs a timestamp at most 50 ms past the last snapshot and at least two
        // snapshots.
        if (postDiff > 0 && postDiff <= 50L && history.size() >= 2) {
            CombatSample prev = history.get(history.size() - 2);
            long speedSpan = before.timestamp() - prev.timestamp();
            // The last two snapshots must be at most 100 ms apart for their motion to serve as
            // velocity.
            if (speedSpan > 0 && speedSpan <= 100L) {
                double dx = before.x() - prev.x();
                double dy = before.y() - prev.y();
                double dz = before.z() - prev.z();
                double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // skip extrapolation when nearly stationary or moving implausibly fast
                if (speed < 1.5 && speed > 0.01) {
                    // Example: prev at 950 with x 0, before at 1000 with x 0.3, timestamp 1030
                    // give factor 30/50 = 0.6 and x 0.3 + 0.18 = 0.48, keeping before's rotation.
                    double factor = (double) postDiff / speedSpan;
                    float yawDelta = Math.abs(before.yaw() - prev.yaw());
                    float pitchDelta = Math.abs(before.pitch() - prev.pitch());
                    // only extrapolate if turning is smooth
                    if (yawDelta < 30f && pitchDelta < 15f) {
                        return new PositionSample(
                                before.x() + dx * factor,
                                before.y() + dy * factor,
                                before.z() + dz * factor,
                                before.yaw(), before.pitch(),
                                postDiff,
                                before.sneaking(), before.swimming()
                        );
                    }
                }
            }
        }

        // Otherwise the last snapshot is held in place, aged by its distance from the requested
        // timestamp.
        return copySnapshot(before, Math.abs(timestamp - before.timestamp()));
    }

    private PositionSample copySnapshot(CombatSample sample, long age) {
        return new PositionSample(sample.x(), sample.y(), sample.z(), sample.yaw(), sample.pitch(), age, sample.sneaking(), sample.swimming());
    }

    /**
     * Swimming is checked before sneaking, so a sample flagged with both gets 0.4.
     */
    public static double eyeHeight(PositionSample sample, boolean legacyCombat) {
        if (sample.swimmingState) {
            return 0.4;
        }
        if (sample.sneakingState) {
            return legacyCombat ? 1.54 : 1.27;
        }
        return 1.62;
    }

    /**
     * Non-player targets use their live box height when it lies in [0.05, 16]; players and
     * implausible heights fall back to the sampled pose.
     */
    public static double targetHeightForPose(PositionSample sample, Entity target, boolean legacyCombat) {
        // prefer the live height for non-player entities, accepted only within plausible limits.
        if (target != null && !(target instanceof Player)) {
            double live = target.getBoundingBox().getHeight();
            if (live >= 0.05 && live <= 16.0) {
                return live;
            }
        }
        if (sample.swimmingState) {
            return 0.6;
        }
        if (sample.sneakingState) {
            return legacyCombat ? 1.8 : 1.5;
        }
        return 1.8;
    }

    /** Converts yaw/pitch to a 3D direction vector (full precision, trig-based). */
    private static Vector directionFromAngles(float yaw, float pitch) {
        // Yaw 0 points toward +Z and yaw 90 toward −X; positive pitch points downward.
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double xz = Math.cos(pitchRadians);
        return new Vector(-xz * Math.sin(yawRadians), -Math.sin(pitchRadians), xz * Math.cos(yawRadians)).normalize();
    }

    /**
     * Converts yaw/pitch to a 3D direction vector using the 65536-entry sine table.
     */
    private static Vector tableDirection(float yaw, float pitch) {
        // Since sin(−a−π) = sin(a) and cos(−a−π) = −cos(a), the result matches directionFromAngles
        // apart from table rounding, giving a slightly shifted probe ray.
        float yawNeg = (float) (-yaw * (float)(Math.PI / 180.0) - Math.PI);
        float p = -pitch * (float)(Math.PI / 180.0);
        float cosP = -cosFast(p);
        float sinP = sinFast(p);
        float sinY = sinFast(yawNeg);
        float cosY = cosFast(yawNeg);
        return new Vector(sinY * cosP, sinP, cosY * cosP).normalize();
    }

    /**
     * Converts yaw/pitch using the coarse 4096-entry table — less accurate than
     * {@link #tableDirection}, adding another probe direction.
     */
    private static Vector tableDirectionAlt(float yaw, float pitch) {
        // Same formula as tableDirection with the coarse table, so its ray deviates further from
        // the exact direction.
        float yawNeg = (float)(-yaw * (float)(Math.PI / 180.0) - Math.PI);
        float p = -pitch * (float)(Math.PI / 180.0);
        float cosP = -cosCoarse(p);
        float sinP = sinCoarse(p);
        float sinY = sinCoarse(yawNeg);
        float cosY = cosCoarse(yawNeg);
        return new Vector(sinY * cosP, sinP, cosY * cosP).normalize();
    }

    private static float sinFast(float val) {
        // Masking with 65535 wraps negative indices as well, so angles of any sign map into the
        // table.
        return SIN_TABLE[(int)(val * 10430.378f) & 65535];
    }

    private static float cosFast(float val) {
        // Adding 16384, a quarter of the table, shifts by π/2, since cos(x) = sin(x + π/2).
        return SIN_TABLE[(int)(val * 10430.378f + 16384.0f) & 65535];
    }

    private static float sinCoarse(float val) {
        return COARSE_SIN_TABLE[(int)(val * 651.8986f) & 4095];
    }

    private static float cosCoarse(float val) {
        // Shifts by π/2 in radians before scaling, the coarse counterpart of the quarter-table
        // offset.
        return COARSE_SIN_TABLE[(int)((val + (float)(Math.PI / 2)) * 651.8986f) & 4095];
    }

    private double distanceToBox(Vector point, BoundingBox box) {
        // Each axis contributes the gap outside the box on that axis, or zero when the point lies
        // within its range.
        double dx = Math.max(0.0, Math.max(box.getMinX() - point.getX(), point.getX() - box.getMaxX()));
        double dy = Math.max(0.0, Math.max(box.getMinY() - point.getY(), point.getY() - box.getMaxY()));
        double dz = Math.max(0.0, Math.max(box.getMinZ() - point.getZ(), point.getZ() - box.getMaxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // decodes Base64 and XORs with a repeating 16-byte key
    private static byte[] decryptString(String data) {
        // Byte i is XORed with key byte i mod 16, so applying the same key twice restores the
        // input.
        byte[] decoded = Base64.getDecoder().decode(data);
        byte[] key = new byte[16]; // placeholder key
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = (byte) (decoded[i] ^ key[i % 16]);
        }
        return decoded;
    }

    /**
     * The short accessors return the same components under the names used by CombatSample.
     */
    public record PositionSample(double posX, double posY, double posZ, float yaw, float pitch, long ageMs, boolean sneakingState, boolean swimmingState) {
        /**
         * These accessors let PositionSample be read with the same x(), y(), z(), sneaking() and
         * swimming() calls used on CombatSample; yaw() is the record's own accessor.
         */
        public double x() { return posX; }
        public double y() { return posY; }
        public double z() { return posZ; }
        public float pitch() { return pitch; }
        public long age() { return ageMs; }
        public boolean sneaking() { return sneakingState; }
        public boolean swimming() { return swimmingState; }
    }

    /**
     * @param occludedByBlock  {@code true} when a solid block sits between the attacker's
     *                         eye and the hit point
     */
    public record ReachResult(boolean reliable, boolean rayHit, double distance, double maximum, double excess, int candidates, double bufferIncrement, boolean occludedByBlock) {
        /**
         * Marks a result as not usable: no candidates, an infinite-like distance, zero excess and
         * buffer, and a maximum of 3.0.
         */
        static ReachResult unreliable() {
            return new ReachResult(false, false, Double.MAX_VALUE, 3.0, 0.0, 0, 0.0, false);
        }
    }
}
