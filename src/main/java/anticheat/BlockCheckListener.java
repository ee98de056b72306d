/*
 * Runs movement, placement and mining heuristics whenever a survival player places or breaks a
 * block, reading and updating that player's PlayerData. Almost every check follows one pattern: a
 * suspicious sample raises a named buffer, a normal one lowers it, and once the buffer passes a
 * limit plugin.sendAlert is called and the buffer is set back to a lower value, so one odd event
 * rarely alerts on its own. onBlockPlace first times the gap since the previous placement. It then
 * records the new placement and works out whether the geometry looks like normal bridging or
 * pillaring, which softens or skips most of the later checks; checkScaffoldPatterns runs last.
 * onBlockBreak runs the swing-gap check on every break, then decides whether a matching ore had no
 * exposed face and passes that to checkXrayMining.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Stateless apart from the plugin reference; all per-player history lives in PlayerData, so one
 * instance can serve every player.
 */
public final class BlockCheckListener implements Listener {

    /**
     * Default gap in milliseconds between the last arm animation and a break, used by
     * checkBreakSwing when the config has no value for its key.
     */
    private static final long animationThresholdMs = 350L;

    /**
     * Source of the global enable flag, per-check switches, configuration, per-player data, the
     * TPS monitor, the session tracker and alert delivery.
     */
    private final Main plugin;

    public BlockCheckListener(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH priority with ignoreCancelled false means this still runs when an earlier handler has
     * cancelled the placement.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Global switch; when it is off, no buffers or placement history are touched at all.
        if (!plugin.anticheatEnabled) {
            return;
        }

        Player player = event.getPlayer();
        // Non-survival players are skipped entirely, so their placements never reach PlayerData.
        if (!PlayerModes.isSurvival(player)) {
            return;
        }
        PlayerData data = plugin.getData(player);

        // With no PlayerData for the player there is nothing to read or update, so the event is
        // ignored.
        if (data == null) return;

        long currentTime = System.currentTimeMillis();

        // A zero value means no earlier placement is known; the interval and climb checks are then
        // skipped and only the recording step further down runs.
        long lastPlace = data.getLastBlockPlace();
        if (lastPlace != 0) {
            long placeInterval = currentTime - lastPlace;
            // The placement-speed check can be switched off on its own; the climb check after this
            // block runs regardless of this switch.
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                // Without a TPS monitor the server is assumed to run at full speed
                double currentTps = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;
                // Below 15 TPS, server-side timing is too uneven to judge intervals, so the
                // buffers only decay and a second buffer is zeroed.
                if (currentTps < 15.0) {
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                    data.setBuffer(new String(decryptString("")), 0.0);
                } else if (data.isLagSpiking() || data.isTeleportExempt()) {
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                    data.setBuffer(new String(decryptString("")), 0.0);
                } else {
                int ping = data.getPing();
                // Ping widens the allowed gap. Ping 120 gives 54 + 5 = 59 ms; the cap of 82 is
                // applied before the TPS and high-ping bonuses below, so the final value can still
                // go above 82.
                int baseThreshold = 54 + ping / 24;
                baseThreshold = Math.min(baseThreshold, 82);

                Location blockLoc = event.getBlock().getLocation();
                Location playerLoc = player.getLocation();
                // Standing at Y 64.0 and placing at block Y 63 gives 63 < 63.6, so the block
                // counts as below the player.
                boolean blockBelow = blockLoc.getY() < playerLoc.getY() - 0.4;
                boolean pitchDown = playerLoc.getPitch() > 55f;
                boolean inAir = !data.isServerOnGround() || data.getAirTicks() > 0;

                // Scaffold-like placement is either below the feet or done while looking steeply
                // down in the air; it gets a slightly lower threshold but smaller buffer steps and
                // a higher alert floor.
                boolean likelyScaffold = blockBelow || (pitchDown && inAir);

                if (likelyScaffold) {
                    // Never lowers the threshold below 52 ms: a threshold of 59 becomes 55, while
                    // 54 becomes 52 rather than 50.
                    baseThreshold = Math.max(52, baseThreshold - 4);
                }

                if (currentTps < 18.0) {
                    // Each TPS point below 18 adds 6 ms; at 16 TPS the threshold grows by 12.
                    double tpsFactor = (18.0 - currentTps) * 6;
                    baseThreshold += (int) tpsFactor;
                }

                if (ping > 120) {
                    // Ping above 120 adds one millisecond per 8 ms of extra ping. At ping 240 the
                    // base is 54 + 10 = 64, and the total is 64 + 15 = 79.
                    baseThreshold += (ping - 120) / 8;
                }

                // Only gaps of 55 ms or more go to the session tracker, and only when a tracker
                // exists.
                if (plugin.getSessionTracker() != null && placeInterval >= 55) {
                    plugin.getSessionTracker().recordPlaceInterval(player, placeInterval);
                }

                // A gap under 8 ms counts as normal here and falls to the decay branch.
                if (placeInterval < baseThreshold && placeInterval >= 8) {
                    // Shorter gaps weigh more. A 15 ms gap adds 1.3, or 0.85 when scaffold-like; a
                    // 40 ms gap adds 0.82, or 0.55.
                    double bufferIncrement;
                    if (placeInterval < 20) {
                        bufferIncrement = likelyScaffold ? 0.85 : 1.3;
                    } else if (placeInterval < 35) {
                        bufferIncrement = likelyScaffold ? 0.70 : 1.0;
                    } else {
                        bufferIncrement = likelyScaffold ? 0.55 : 0.82;
                    }

                    // Two buffer entries rise on each fast placement, one by the weight chosen
                    // above and one by a flat 1.0.
                    data.incrementBuffer(new String(decryptString("")), bufferIncrement);
                    data.incrementBuffer(new String(decryptString("")), 1.0);

                    // The alert floor is higher for scaffold-like placement (8.0) than for
                    // ordinary placement (6.8).
                    double minBufferThreshold = likelyScaffold ? 8.0 : 6.8;

                    // Both buffer reads must pass before an alert is raised.
                    if (data.getBuffer(new String(decryptString(""))) >= 3.0 && data.getBuffer(new String(decryptString(""))) > minBufferThreshold) {
                        // The label placed in front of the interval depends on whether the gap was
                        // under 30 ms.
                        String category = placeInterval < 30 ? new String(decryptString("")) : new String(decryptString(""));

                        plugin.sendAlert(player, new String(decryptString("")),
                                category + placeInterval + "ms (threshold: " + baseThreshold + "", event);

                        // After an alert the buffers fall back to a non-zero level, so a burst
                        // that continues will alert again sooner.
                        data.setBuffer(new String(decryptString("")), likelyScaffold ? 3.5 : 2.5);
                        data.setBuffer(new String(decryptString("")), 1.0);
                    }
                } else {
                    // A normal gap lowers the buffer a little faster for scaffold-like placement
                    // (0.65 versus 0.5) and zeroes the second entry.
                    data.decrementBuffer(new String(decryptString("")), likelyScaffold ? 0.65 : 0.5);
                    data.setBuffer(new String(decryptString("")), 0.0);
                    }
                }
            }

            Location blockLoc = event.getBlock().getLocation();
            Location playerLoc = player.getLocation();
            // This uses a 0.5 margin rather than the 0.4 used by the speed check above, so the
            // climb test needs the block a little further below the feet.
            boolean blockBelowPlayer = blockLoc.getY() < playerLoc.getY() - 0.5;
            double currentYMotion = data.getLastYMotion();
            boolean movingUp = currentYMotion > 0;

            // Pillar placement is worked out here from the current block and player positions and
            // excludes the climb flag below.
            boolean isPillar = isPillarPlacement(player, data, blockLoc, playerLoc);

            // A fast placement under the player while rising, with more than 8 air ticks, is the
            // pattern being looked for.
            boolean highSpeedPlace = placeInterval < 85 && blockBelowPlayer && movingUp && data.getAirTicks() > 8;
            // A steady climb keeps vertical motion above 0.025 and within 0.02 of the previous
            // tick; going from 0.10 to 0.11 qualifies.
            boolean consistentClimb = Math.abs(currentYMotion - data.getPrevYMotion()) < 0.02 && currentYMotion > 0.025;
            // Without a steady climb, at least two earlier climb hits must already be counted.
            boolean likelyClimbing = highSpeedPlace && (consistentClimb || data.getSpiderClimbCount() >= 2);

            if (likelyClimbing && !data.isMovementExempt() && !isPillar) {
                // A steady climb weighs 2.0 and anything else 1.2; starting from zero, three
                // steady hits (6.0) pass the 5.5 limit.
                double inc = consistentClimb ? 2.0 : 1.2;
                data.incrementBuffer(new String(decryptString("")), inc);
                data.incrementSpiderClimbCount();

                if (data.getBuffer(new String(decryptString(""))) > 5.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    placeInterval, data.getAirTicks(), currentYMotion,
                                    consistentClimb ? new String(decryptString("")) : new String(decryptString(""))),
                            event);
                    data.setBuffer(new String(decryptString("")), 2.5);
                }
            } else {
                // Decays slowly. The climb counter is only cleared when the block is not below the
                // player or the player is not rising, so a climb broken off for a moment keeps its
                // count.
                data.decrementBuffer(new String(decryptString("")), 0.15);

                if (!blockBelowPlayer || currentYMotion <= 0) {
                    data.setSpiderClimbCount(0);
                }
            }
        }

        // Runs after the interval and climb checks, so those checks see PlayerData as it was
        // before this placement; it also runs for the very first known placement.
        Location freshLoc = event.getBlock().getLocation();
        data.updateBlockPlace(freshLoc, event);
        data.updateBlockCache(freshLoc, event.getBlock().getType(),
                event.getBlock().getType().isSolid(),
                event.getBlock().isLiquid(),
                isSpecialMaterial(event.getBlock().getType()));

        // Bridge and pillar geometry are worked out for the new block and together decide whether
        // the placement looks legitimate, which softens the checks that follow.
        boolean legitBridgePlace = isLegitBridgePlacement(player, data, freshLoc, event.getBlockAgainst());
        boolean legitPillarPlace = isPillarPlacement(player, data, freshLoc, player.getLocation());
        boolean legitPlace = legitBridgePlace || legitPillarPlace;

        Location eyeLoc = player.getEyeLocation();
        Location blockCenter = freshLoc.clone().add(0.5, 0.5, 0.5);
        // Location.distance throws when the two locations are in different worlds, so the rest of
        // the handler is skipped in that case.
        if (!LocationUtil.sameWorld(eyeLoc, blockCenter)) {
            return;
        }
        double distance = eyeLoc.distance(blockCenter);

        double horizSpeed = data.getLastHorizontalDistance();
        // Faster movement allows more distance. A horizontal speed of 0.3 gives 0.4 + 0.15 = 0.55,
        // so the limit is 5.75, or 6.55 for a mobile player.
        double placeLeniency = 0.4 + horizSpeed * 0.5;

        if (data.isMobile()) {
            placeLeniency += 0.8;
        }

        double maxAllowedDistance = 5.2 + placeLeniency;
        Vector lookDirection = eyeLoc.getDirection();
        Vector toBlock = blockCenter.toVector().subtract(eyeLoc.toVector()).normalize();
        // Both vectors are unit length, so this is the cosine of the angle between view and block
        // centre; 0.35 is about 69.5 degrees off-centre.
        double dotProduct = lookDirection.dot(toBlock);

        boolean isDistanceSuspicious = distance > maxAllowedDistance;
        boolean blockBelowEye = (freshLoc.getY() < player.getLocation().getY() - 0.2);
        boolean notOnGround = !player.isOnGround() && !data.isServerOnGround();
        // Flags a block placed below the feet while airborne on both the Bukkit and the server
        // view, looking well away from it and not steeply down.
        boolean lookAwayFromBelow = blockBelowEye && notOnGround && dotProduct < 0.35 && eyeLoc.getPitch() < 70f;

        if (isDistanceSuspicious) {
            // A legitimate-looking placement adds only 0.5 instead of 2.0; with 2.0 per hit, the
            // third hit (6.0) passes the 5.0 limit.
            double buffer = legitPlace ? 0.5 : 2.0;
            data.incrementBuffer(new String(decryptString("")), buffer);
            if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), distance, maxAllowedDistance),
                        event);
                data.setBuffer(new String(decryptString("")), 2.0);
            }
        }

        if (lookAwayFromBelow) {
            double buffer = legitPlace ? 0.5 : 2.0;
            data.incrementBuffer(new String(decryptString("")), buffer);
            if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), dotProduct),
                        event);
                data.setBuffer(new String(decryptString("")), 2.0);
            }
        }

        // A clean legitimate placement lowers three buffers, while one that still tripped a flag
        // above lowers two of them only slightly.
        if (legitPlace && !isDistanceSuspicious && !lookAwayFromBelow) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.decrementBuffer(new String(decryptString("")), 0.5);
        } else if (legitPlace) {
            data.decrementBuffer(new String(decryptString("")), 0.1);
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }

        // Copies the history so that later changes to PlayerData's list do not affect these reads;
        // index 0 is used as the newest sample.
        List<RotationSample> rotHist = new ArrayList<>(data.getRotationHistory());
        if (rotHist.size() >= 2 && !legitPlace && !isDistanceSuspicious && !lookAwayFromBelow) {
            float currentYaw = rotHist.get(0).getYaw();
            float previousYaw = rotHist.get(1).getYaw();
            float yawDiff = currentYaw - previousYaw;
            // Java's % keeps the sign, so the two loops bring the difference into -180..180. Going
            // from yaw 10 to yaw 350 gives 340, then -20, and an absolute value of 20 that passes
            // the 18-degree test.
            yawDiff %= 360f;
            while (yawDiff > 180f) yawDiff -= 360f;
            while (yawDiff < -180f) yawDiff += 360f;
            float absDiff = Math.abs(yawDiff);
            if (absDiff > 18.0f) {
                // Only a turn sharper than 18 degrees between the last two samples is handed to
                // PlayerData with both yaws and the current time.
                data.armPendingScaffoldRotationCheck(previousYaw, currentYaw, System.currentTimeMillis());
            }
        }

        float pitch = eyeLoc.getPitch();
        // Only steep but not vertical pitch counts, and only when the placement did not look
        // legitimate.
        if (pitch > 70f && pitch < 90f && !legitPlace) {
            List<Float> pitchHist = data.getPitchHistory();
            if (pitchHist.size() >= 6) {
                float pitchMean = 0;
                for (float p : pitchHist) pitchMean += p;
                pitchMean /= pitchHist.size();
                float pitchVariance = 0;
                for (float p : pitchHist) pitchVariance += (p - pitchMean) * (p - pitchMean);
                // This is the population variance of the stored pitches. Six identical samples of
                // 80.0 give 0, which is under 0.05, and add 1.5; the third such placement (4.5)
                // passes 4.0.
                pitchVariance /= pitchHist.size();
                if (pitchVariance < 0.05f) {
                    data.incrementBuffer(new String(decryptString("")), 1.5);
                    if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), pitchVariance, pitch),
                                event);
                        data.setBuffer(new String(decryptString("")), 1.0);
                    }
                }
            }
        }

        List<Float> yawHist = data.getYawHistory();
        // Needs at least three yaw samples and more than two consecutive scaffold placements
        // counted by PlayerData.
        if (yawHist.size() >= 3 && data.getScaffoldConsecutive() > 2 && !legitPlace) {
            float y0 = yawHist.get(0), y1 = yawHist.get(1);
            float diff = Math.abs(y0 - y1);
            // The two newest yaws must be practically identical while the view stays within about
            // 26 degrees of the block centre; at 0.5 per hit it takes 17 hits from zero to pass
            // 8.0.
            if (diff < 0.001 && dotProduct > 0.9) {
                data.incrementBuffer(new String(decryptString("")), 0.5);
                if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            new String(decryptString("")), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }
        }

        List<Long> intervals = data.getPlaceIntervals();
        if (intervals.size() >= 5) {
            // Mean of the stored gaps; orElse only matters for an empty list, which the size check
            // already rules out.
            double avg = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
            double variance = 0;
            for (long interval : intervals) {
                double diff = interval - avg;
                variance += diff * diff;
            }
            variance /= intervals.size();
            double stdDev = Math.sqrt(variance);
            // The coefficient of variation is spread divided by mean. Six gaps of 100 ms and one
            // of 110 ms give a mean of about 101.4, a deviation of about 3.5 and a cv of about
            // 0.035, which counts as suspiciously even.
            double cv = avg > 0 ? stdDev / avg : 1.0;
            if (cv < 0.055 && avg > 40 && avg < 175) {
                // The cv is computed from five samples, but the buffer only rises once seven are
                // stored.
                if (intervals.size() >= 7) {
                    data.incrementBuffer(new String(decryptString("")), 1.0);
                    if (data.getBuffer(new String(decryptString(""))) > 9.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), cv, avg),
                                event);
                        data.setBuffer(new String(decryptString("")), 2.0);
                    }
                }
            }
        }

        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !data.isMobile()) {
            // This reach limit is stricter than the look-based distance limit above, which starts
            // at 5.6.
            double maxBlockReach = 4.75;

            if (data.isMobile()) {
                maxBlockReach += 0.65;
            }

            // High ping and unstable ping each add a small margin to the reach limit.
            if (data.getPing() > 200) {
                maxBlockReach += 0.08;
            }

            if (data.getPingVariance() > 50.0) {
                maxBlockReach += 0.05;
            }

            if (distance > maxBlockReach && !data.isVelocityExempt() && !data.isTeleportExempt()) {
                // The buffer grows with the excess. Distance 5.0 at ping 250 gives a limit of 4.83
                // and an excess of 0.17, so it adds 3.01 and passes 2.5 on the first hit from
                // zero.
                double excess = distance - maxBlockReach;
                data.incrementBuffer(new String(decryptString("")), 2.5 + (excess * 3.0));

                if (data.getBuffer(new String(decryptString(""))) > 2.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), distance, maxBlockReach, excess),
                            event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            } else {
                // In-reach placements and exempt players only decay the reach buffer.
                data.decrementBuffer(new String(decryptString("")), 0.3);
            }
        }

        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) ) {
            Block placed = event.getBlock();

            Block block = placed.getRelative(BlockFace.DOWN);
            // Block locations have no rotation, so equality holds exactly when the placed block
            // sits in the block the player's feet occupy, in the same world.
            boolean targetingTheBlock = block.getLocation().equals(player.getLocation().getBlock().getRelative(BlockFace.DOWN).getLocation());

            // Rising faster than 0.3 per tick in that column looks like fast towering;
            // getLastMotion may be null, which counts as not towering.
            boolean likelyTower = targetingTheBlock && data.getLastMotion() != null && data.getLastMotion().getY() > 0.3;
            boolean isInAir = data.getAirTicks() > 0;
            if (likelyTower && isInAir && !legitPillarPlace) {
                // At 2.5 per hit, the fourth hit (10.0) passes the 8.0 limit; pillar-shaped
                // placements are left out.
                data.incrementBuffer(new String(decryptString("")), 2.5);
                if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), data.getLastMotion().getY(), data.getAirTicks()),
                            event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }  else {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            }
        }

        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !data.isMobile()) {
            Block blockAgainst = event.getBlockAgainst();
            // Only placements made against a liquid block are examined here; anything else just
            // decays the buffer.
            if (blockAgainst.isLiquid()) {
                boolean hasSolidNeighbor = false;
                for (org.bukkit.block.BlockFace face : new org.bukkit.block.BlockFace[]{
                        org.bukkit.block.BlockFace.NORTH,
                        org.bukkit.block.BlockFace.SOUTH,
                        org.bukkit.block.BlockFace.EAST,
                        org.bukkit.block.BlockFace.WEST,
                        org.bukkit.block.BlockFace.UP,
                        org.bukkit.block.BlockFace.DOWN}) {

                    Block neighbor = event.getBlock().getRelative(face);
                    // A neighbour supports the block only if it is solid and not liquid; one such
                    // face among the six is enough.
                    if (neighbor.getType().isSolid() && !neighbor.isLiquid()) {
                        hasSolidNeighbor = true;
                        break;
                    }
                }

                if (!hasSolidNeighbor) {
                    // The second unsupported placement against liquid (6.0) passes the 4.0 limit.
                    data.incrementBuffer(new String(decryptString("")), 3.0);
                    if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), blockAgainst.getType().name()),
                                event);
                        data.setBuffer(new String(decryptString("")), 2.0);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
        }

        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !data.isMobile()) {
            Block blockAgainst = event.getBlockAgainst();
            Block thisBlock = event.getBlock();

            boolean hasSupport = false;

            // Treats the clicked block as the placed block itself when both have the same
            // coordinates in the same world; that block is then not allowed to count as its own
            // support.
            boolean againstIsPlacedBlock = blockAgainst.getX() == thisBlock.getX() &&
                    blockAgainst.getY() == thisBlock.getY() &&
                    blockAgainst.getZ() == thisBlock.getZ() &&
                    blockAgainst.getWorld().equals(thisBlock.getWorld());

            if (!againstIsPlacedBlock && isSolidSupport(blockAgainst)) {
                hasSupport = true;
            }

            if (!hasSupport) {
                // With no usable clicked block, any of the six direct neighbours that passes
                // isSolidSupport provides support.
                for (org.bukkit.block.BlockFace face : new org.bukkit.block.BlockFace[]{
                        BlockFace.NORTH,
                        BlockFace.SOUTH,
                        BlockFace.EAST,
                        BlockFace.WEST,
                        org.bukkit.block.BlockFace.UP,
                        org.bukkit.block.BlockFace.DOWN}) {

                    Block supportBlock = thisBlock.getRelative(face);

                    if (supportBlock.equals(thisBlock)) continue;

                    if (isSolidSupport(supportBlock)) {
                        hasSupport = true;
                        break;
                    }
                }
            }

            if (!hasSupport) {
                // At 3.0 per unsupported placement, the third one (9.0) passes 6.0, because 6.0 is
                // not strictly greater.
                data.incrementBuffer(new String(decryptString("")), 3.0);

                if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    blockAgainst.getType().name(), data.getAirTicks()),
                            event);
                    data.setBuffer(new String(decryptString("")), 2.5);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            }
        }

        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !data.isMobile()) {
            // Pattern checks skip lag spikes and teleport or velocity exemptions, since those
            // distort the positions and motion they rely on.
            if (!data.isLagSpiking() && !data.isTeleportExempt() && !data.isVelocityExempt()) {
            checkScaffoldPatterns(player, data, event, freshLoc, legitPlace, legitBridgePlace, legitPillarPlace);
            }
        }
    }

    /**
     * Same priority and cancellation handling as the placement handler.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.anticheatEnabled) {
            return;
        }

        Player player = event.getPlayer();
        if (!PlayerModes.isSurvival(player)) {
            return;
        }
        PlayerData data = plugin.getData(player);

        if (data == null) return;

        // The swing check runs for every survival break, before the ore filter below.
        checkBreakSwing(player, data, event);

        Block block = event.getBlock();
        Material type = block.getType();
        String typeName = type.name();

        // A block is an ore of interest when its material name contains either of two substrings.
        boolean isXrayBlock = typeName.contains(new String(decryptString(""))) ||
                typeName.contains(new String(decryptString("")));

        boolean isHidden = false;

        // Starts as hidden and is cleared as soon as one direct neighbour exposes the ore.
        if (isXrayBlock) {
            isHidden = true;
            // Only the six direct neighbours count as exposure
            for (org.bukkit.block.BlockFace face : org.bukkit.block.BlockFace.values()) {
                if (face.name().equals(new String(decryptString(""))) ||
                    face.name().contains(new String(decryptString(""))) ||
                    face.name().contains(new String(decryptString(""))) ||
                    face.name().contains(new String(decryptString(""))) ||
                    face.name().contains(new String(decryptString(""))) ||
                    face.name().contains(new String(decryptString(""))) ||
                    face.name().contains(new String(decryptString("")))) {
                    // BlockFace declares the six axis faces first, so ordinals 0 to 5 are exactly
                    // north, east, south, west, up and down.
                    if (face.ordinal() < 6) {
                        org.bukkit.block.Block relative = block.getRelative(face);
                        // A non-occluding, non-air neighbour exposes the ore only if it is
                        // transparent or liquid.
                        if (!relative.getType().isOccluding() && relative.getType() != Material.AIR) {
                            if (relative.getType().isTransparent() || relative.isLiquid()) {
                                isHidden = false;
                                break;
                            }
                        } else if (relative.getType() == Material.AIR || relative.isLiquid()) {
                            isHidden = false;
                            break;
                        }
                    }
                }
            }
        }

        // Only ores can be recorded as hidden finds; every other block is recorded as a plain
        // mined block.
        data.addMinedBlock(type, isXrayBlock && isHidden);
        // The cache now records the broken position as air, so later lookups do not see the old
        // block.
        data.updateBlockCache(block.getLocation(), Material.AIR, false, false, false);

        // The mining-pattern check only runs for the ores matched above and when its switch is on.
        if (isXrayBlock && plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkXrayMining(player, data, block, isHidden, event);
        }
    }

    private void checkBreakSwing(Player player, PlayerData data, BlockBreakEvent event) {
        // Mobile players, lag spikes, teleports and non-survival players are exempt, because
        // arm-animation timing is unreliable for them.
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt() || !PlayerModes.isSurvival(player)) return;

        long now = System.currentTimeMillis();
        // Time since the last arm animation that PlayerData recorded.
        long swingGap = now - data.getLastAnimationTime();
        long threshold = plugin.getConfig().getLong(new String(decryptString("")), animationThresholdMs);

        // A stored time of 0 means no animation has been seen, so nothing is flagged. A break 500
        // ms after the last swing, with the default 350 ms limit and no swing this tick, adds 2.0;
        // the fourth in a row (8.0) passes 7.0.
        if (data.getLastAnimationTime() > 0 && swingGap > threshold && !data.isSwungThisTick()) {
            data.incrementBuffer(new String(decryptString("")), 2.0);
            if (data.getBuffer(new String(decryptString(""))) > 7.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), swingGap,
                                event.getBlock().getType().name()),
                        event);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }
    }

    private boolean isSpecialMaterial(Material material) {
        String typeName = material.name();
        // Matches any of five name substrings; the result is stored as a flag in PlayerData's
        // block cache entry for the placed block.
        return typeName.contains(new String(decryptString(""))) ||
                typeName.contains(new String(decryptString(""))) ||
                typeName.contains(new String(decryptString(""))) ||
                typeName.contains(new String(decryptString(""))) ||
                typeName.contains(new String(decryptString("")));
    }

    /**
     * Cobweb is not solid but still counts as something a block can be placed against.
     */
    private static final java.util.Set<Material> cobwebMaterials = java.util.EnumSet.of(Material.COBWEB);
    /**
     * A block supports when it is present, not liquid, and either solid or cobweb.
     */
    private boolean isSolidSupport(Block block) {
        if (block == null) return false;
        if (block.isLiquid()) return false;
        Material t = block.getType();
        if (!t.isSolid()) {
            if (!cobwebMaterials.contains(t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works like the inline support scan in onBlockPlace, but accepts a null clicked block and
     * starts from the block at the given location.
     */
    private boolean hasSupportAround(Block blockAgainst, Location loc) {
        Block thisBlock = loc.getBlock();
        boolean againstIsPlacedBlock = blockAgainst != null &&
                blockAgainst.getX() == thisBlock.getX() &&
                blockAgainst.getY() == thisBlock.getY() &&
                blockAgainst.getZ() == thisBlock.getZ() &&
                blockAgainst.getWorld().equals(thisBlock.getWorld());

        if (blockAgainst != null && !againstIsPlacedBlock && isSolidSupport(blockAgainst)) {
            return true;
        }
        for (BlockFace face : new BlockFace[]{
                BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
                BlockFace.WEST, BlockFace.UP, BlockFace.DOWN}) {
            Block adjacent = thisBlock.getRelative(face);
            if (isSolidSupport(adjacent)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPillarPlacement(Player player, PlayerData data, Location placedLoc, Location playerLoc) {
        if (placedLoc == null || playerLoc == null) return false;
        // A movement-exempt player is always treated as pillaring, which excludes them from the
        // climb, tower and most pattern checks.
        if (data.isMovementExempt()) return true;

        // Pitch is read from the player's live location, not from the playerLoc argument.
        float pitch = player.getLocation().getPitch();
        if (pitch < 55f) return false;

        if (data.getLastHorizontalDistance() > 0.28) return false;

        // Distance from the player to the centre of the placed block's column. A player at X 10.3
        // and a block at X 10 give |10.5 - 10.3| = 0.2, well inside 0.9.
        double dx = Math.abs(placedLoc.getBlockX() + 0.5 - playerLoc.getX());
        double dz = Math.abs(placedLoc.getBlockZ() + 0.5 - playerLoc.getZ());
        boolean directlyUnder = dx <= 0.9 && dz <= 0.9;
        // The block must be at or below the player's Y and at most two blocks under it.
        boolean atOrBelowFeet = placedLoc.getY() <= playerLoc.getY() && placedLoc.getY() >= playerLoc.getY() - 2.0;
        if (directlyUnder && atOrBelowFeet) return true;

        return false;
    }

    private boolean isLegitBridgePlacement(Player player, PlayerData data, Location placedLoc, Block blockAgainst) {
        if (placedLoc == null) return false;
        // Unlike pillar detection, movement exemption counts against a legitimate bridge here.
        if (data.isMovementExempt()) return false;
        if (!hasSupportAround(blockAgainst, placedLoc)) return false;

        Location playerLoc = player.getLocation();

        if (playerLoc.getPitch() < 62f) return false;

        double horizontalSpeed = data.getLastHorizontalDistance();

        // A sneaking player may stand still; a player who is not sneaking must move at least 0.12
        // per tick, and nobody may exceed 0.55.
        double minSpeed = player.isSneaking() ? 0.00 : 0.12;
        if (horizontalSpeed < minSpeed || horizontalSpeed > 0.55) return false;

        double dx = placedLoc.getBlockX() + 0.5 - playerLoc.getX();
        double dz = placedLoc.getBlockZ() + 0.5 - playerLoc.getZ();
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        // Block Y is a whole number, so this offset is an integer. Standing at Y 64.5 on a slab
        // and placing at Y 63 gives -1, which passes, while Y 62 gives -2, which fails.
        double blockYRel = placedLoc.getY() - Math.floor(playerLoc.getY());
        return horizDist <= 2.1 && blockYRel >= -1.2 && blockYRel <= 0.35;
    }

    private void checkScaffoldPatterns(Player player, PlayerData data, BlockPlaceEvent event,
                                       Location placedLoc, boolean legitPlace, boolean legitBridgePlace, boolean legitPillarPlace) {

        boolean legitGeometry = legitPlace || legitBridgePlace || legitPillarPlace;

        // Legitimate geometry lowers five pattern buffers up front, before the individual checks
        // adjust their own buffers again.
        if (legitGeometry) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.decrementBuffer(new String(decryptString("")), 0.2);
        }

        Location loc = player.getLocation();
        float pitch = loc.getPitch();
        float yaw = loc.getYaw();
        double hspeed = data.getLastHorizontalDistance();
        int airTicks = data.getAirTicks();
        int consecutive = data.getScaffoldConsecutive();
        int ping = Math.max(0, data.getPing());
        // Counts as grounded if Bukkit, the server-side state, or a positive ground-tick count
        // says so.
        boolean grounded = player.isOnGround() || data.isServerOnGround() || data.getGroundTicks() > 0;

        double dx = placedLoc.getBlockX() + 0.5 - loc.getX();
        double dz = placedLoc.getBlockZ() + 0.5 - loc.getZ();
        // Block Y and the floored feet Y are whole numbers, so this is an integer and the
        // -1.65..0.35 window below only admits -1 or 0.
        double by = placedLoc.getY() - Math.floor(loc.getY());
        double horizDist = Math.sqrt(dx * dx + dz * dz);

        // Under-feet means the block column is within 1.35 of the player and at foot level or one
        // block lower; forward means 0.55 to 3.6 away.
        boolean placingUnderFeet = horizDist < 1.35 && by >= -1.65 && by <= 0.35;
        boolean placingForward = horizDist >= 0.55 && horizDist <= 3.6;

        Vector motion = data.getLastMotion() != null ? data.getLastMotion().clone() : new Vector(0, 0, 0);
        double mx = motion.getX();
        double mz = motion.getZ();
        double motLen = Math.sqrt(mx * mx + mz * mz);
        // Cosine between horizontal movement and the direction to the placed block
        double moveDot = 0.0;
        // The cosine is only computed when both the movement and the offset are long enough for
        // the division to be meaningful; otherwise it stays 0.
        if (motLen > 0.02 && horizDist > 0.05) {
            moveDot = (mx * dx + mz * dz) / (motLen * horizDist);
        }

        float yawJitter = 0f;
        float pitchJitter = 0f;
        List<Float> pitchHist = data.getPitchHistory();
        List<Float> yawHist = data.getYawHistory();
        if (pitchHist != null && pitchHist.size() >= 2) {
            yawJitter = Math.abs(yawHist.get(0) - yawHist.get(1));
            float mean = 0f;
            // Uses at most the six newest pitch samples for the variance.
            int n = Math.min(6, pitchHist.size());
            for (int i = 0; i < n; i++) mean += pitchHist.get(i);
            mean /= n;
            for (int i = 0; i < n; i++) {
                float d = pitchHist.get(i) - mean;
                pitchJitter += d * d;
            }
            pitchJitter /= n;
        }

        boolean steadyPitch = pitchJitter < 0.35f && pitch > 72f;
        // Steep, steady-yaw placement under the feet while grounded or just airborne is treated as
        // ordinary bridging and excluded from several checks.
        boolean lookingAtWorldNotBlock = placingUnderFeet && pitch > 72f && yawJitter < 12f && (grounded || airTicks <= 2);
        if (!legitPillarPlace && placingUnderFeet && hspeed > 0.20 && consecutive >= 6 && pitch > 70f && !lookingAtWorldNotBlock) {
            // Needs a yaw jump above 28 degrees while looking almost straight down; at 0.85 per
            // hit, the eleventh hit (9.35) reaches 9.0.
            if (yawJitter > 28f && pitch > 78f) {
                data.incrementBuffer(new String(decryptString("")), 0.85);
                if (data.getBuffer(new String(decryptString(""))) >= 9.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), yawJitter + pitch, pitch), event);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }

        // Fast, long runs of under-feet placement at a narrow pitch band, either airborne or with
        // very still pitch.
        if (!legitPillarPlace && placingUnderFeet && hspeed > 0.22 && consecutive >= 8 && pitch > 72f && pitch < 88f && !lookingAtWorldNotBlock && (airTicks > 0 || steadyPitch)) {
            data.incrementBuffer(new String(decryptString("")), 0.9);
            if (data.getBuffer(new String(decryptString(""))) >= 9.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), consecutive, pitch, hspeed), event);
                data.setBuffer(new String(decryptString("")), 2.5);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }

        // Placing under the feet two to twelve ticks into a jump during a run of at least four; at
        // 1.15 per hit, the seventh (8.05) reaches 7.5.
        if (!legitPillarPlace && airTicks >= 2 && airTicks <= 12 && placingUnderFeet && hspeed > 0.18 && consecutive >= 4 && pitch > 62f) {
            data.incrementBuffer(new String(decryptString("")), 1.15);
            if (data.getBuffer(new String(decryptString(""))) >= 7.5) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), airTicks, hspeed, consecutive), event);
                data.setBuffer(new String(decryptString("")), 2.5);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }

        // Needs the block at least one whole block above the feet, almost three blocks ahead and
        // in the direction of movement; the cosine must exceed 0.75, about 41 degrees.
        if (!legitPillarPlace && placingForward && moveDot > 0.75 && horizDist > 2.85 && hspeed > 0.24 && pitch > 65f && consecutive >= 6 && !lookingAtWorldNotBlock && by > 0.4) {
            data.incrementBuffer(new String(decryptString("")), 0.9);
            if (data.getBuffer(new String(decryptString(""))) >= 10.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), horizDist, moveDot), event);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.45);
        }

        if (!legitPillarPlace && placingUnderFeet && hspeed > 0.14 && consecutive >= 6 && pitch >= 75f && pitch <= 82.5f && !lookingAtWorldNotBlock && !grounded) {
            // Folds yaw into 0..22.5 degrees from the nearest multiple of 45. Yaw 100 and yaw -100
            // both give 10, which counts as diagonal; yaw 135 passes the second test through |45 -
            // 45| = 0.
            float yawMod = Math.abs(yaw % 45f);
            if (yawMod > 22.5f) yawMod = 45f - yawMod;
            boolean diagonal = yawMod >= 8f && yawMod <= 18f;
            if (diagonal || Math.abs(Math.abs(yaw % 90f) - 45f) < 10f) {
                data.incrementBuffer(new String(decryptString("")), 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), pitch, yaw), event);
                    data.setBuffer(new String(decryptString("")), 2.5);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }

        // Sprint scaffolding with steady pitch but large yaw jumps; 0.75 adds up exactly, so the
        // sixteenth hit from zero reaches 12.0.
        if (!legitPillarPlace && placingUnderFeet && player.isSprinting() && hspeed > 0.30 && pitch > 78f && consecutive >= 8 && !lookingAtWorldNotBlock && airTicks >= 2 && steadyPitch && yawJitter > 18f) {
            data.incrementBuffer(new String(decryptString("")), 0.75);
            if (data.getBuffer(new String(decryptString(""))) >= 12.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), hspeed, pitch), event);
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.65);
        }

        if (!legitPillarPlace && placingUnderFeet && hspeed > 0.10 && consecutive >= 4 && pitch > 68f) {
            // The buffer entry doubles as the sneak state of the previous placement
            boolean sneaking = player.isSneaking();
            // The buffer stores 1.0 or 0.0 as the previous sneak state, so a toggle is counted
            // whenever the current state differs from it.
            boolean wasSneaking = data.getBuffer(new String(decryptString(""))) > 0.5;
            if (sneaking != wasSneaking) {
                data.incrementScaffoldSneakToggle();
            }
            data.setBuffer(new String(decryptString("")), sneaking ? 1.0 : 0.0);

            int sneakToggles = data.getScaffoldSneakToggle();
            // Five or more toggles in a run of at least six placements adds 1.0; the seventh such
            // hit reaches 7.0 and also clears the toggle count.
            if (sneakToggles >= 5 && consecutive >= 6 && !lookingAtWorldNotBlock) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) >= 7.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), sneakToggles, consecutive), event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                    data.resetScaffoldSneakToggle();
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }
        } else {
            // Toggle history and the stored sneak state are only cleared once the placement run
            // has dropped back to one or none.
            if (consecutive <= 1) {
                data.resetScaffoldSneakToggle();
                data.setBuffer(new String(decryptString("")), 0);
                data.decrementBuffer(new String(decryptString("")), 0.35);
            }
        }

        if (!legitPillarPlace && placingUnderFeet && hspeed > 0.16 && consecutive >= 4 && horizDist > 1.0) {
            Vector look = player.getEyeLocation().getDirection();
            Vector toBlock = new Vector(dx, by - 0.5, dz);
            if (toBlock.lengthSquared() > 0.01) {
                toBlock.normalize();
                double lookDot = look.dot(toBlock);
                // Flags a block placed more than a block away while the view points well away from
                // it and the pitch is under 70; the sixth hit (7.5) reaches 6.5.
                if (lookDot < 0.15 && pitch < 70f) {
                    data.incrementBuffer(new String(decryptString("")), 1.25);
                    if (data.getBuffer(new String(decryptString(""))) >= 6.5) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), lookDot, pitch), event);
                        data.setBuffer(new String(decryptString("")), 2.0);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.3);
                }
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }

        if (!legitPillarPlace && consecutive >= 4 && hspeed > 0.14 && placingUnderFeet && !lookingAtWorldNotBlock && !grounded) {
            List<Long> blockIntervals = data.getPlaceIntervals();
            // Index 0 is taken as the newest gap; with no gaps stored, 9999 ensures the rapid test
            // fails.
            long lastInterval = (blockIntervals != null && !blockIntervals.isEmpty())
                    ? blockIntervals.get(0) : 9999;
            // Ping adds a tenth of itself, so ping 150 gives 105 ms. A 40 ms gap adds 1.6, and the
            // third such hit (4.8) reaches 4.5.
            long rapidThreshold = 90 + (ping / 10);
            if (lastInterval > 0 && lastInterval < rapidThreshold) {
                data.incrementBuffer(new String(decryptString("")), lastInterval < 50 ? 1.6 : 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), lastInterval, consecutive), event);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.2);
        }

        if (!legitPillarPlace && placingUnderFeet && consecutive >= 4 && hspeed > 0.12 && !lookingAtWorldNotBlock && horizDist > 1.0) {
            float yawFrac = yaw % 1.0f;
            float pitchFrac = pitch % 1.0f;
            // The yaw % 0.5 test alone already covers whole and half degrees, so yaw 90.0 counts
            // as rounded.
            boolean yawRounded = Math.abs(yawFrac) < 0.001f || Math.abs(yawFrac - 1.0f) < 0.001f
                    || Math.abs(yaw % 0.5f) < 0.001f;
            boolean pitchRounded = Math.abs(pitchFrac) < 0.001f || Math.abs(pitchFrac - 1.0f) < 0.001f
                    || Math.abs(pitch % 0.5f) < 0.001f;
            // Cardinal here means within half a degree of a multiple of 45; with rounded angles,
            // the eighth hit (8.8) reaches 8.0.
            boolean yawCardinal = Math.abs(yaw % 45f) < 0.5f || Math.abs(yaw % 45f) > 44.5f;
            if ((yawRounded || pitchRounded) && yawCardinal && consecutive >= 6) {
                data.incrementBuffer(new String(decryptString("")), 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), yaw, pitch, consecutive), event);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.35);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }

        if (!legitGeometry && placingUnderFeet && consecutive >= 3 && hspeed > 0.10) {
            Location eyeLoc = player.getEyeLocation();
            Vector lookDir = eyeLoc.getDirection();
            Location center = placedLoc.clone().add(0.5, 0.5, 0.5);
            double reach = 4.5;
            try {
                // Traces up to 4.5 blocks along the view, ignoring fluids and passable blocks; the
                // placement fits if the ray hits the placed block or the clicked block.
                org.bukkit.util.RayTraceResult rayTrace = player.getWorld().rayTraceBlocks(
                        eyeLoc, lookDir, reach, FluidCollisionMode.NEVER, true);
                boolean couldHit = false;
                if (rayTrace != null && rayTrace.getHitBlock() != null) {
                    Block hit = rayTrace.getHitBlock();
                    Block placedBlock = placedLoc.getBlock();
                    Block against = event.getBlockAgainst();
                    couldHit = hit.equals(placedBlock) || hit.equals(against);
                }
                // A miss only counts when the pitch is under 80 degrees; at 1.3 per hit, the sixth
                // (7.8) reaches 7.0.
                if (!couldHit && pitch < 80f) {
                    data.incrementBuffer(new String(decryptString("")), 1.3);
                    if (data.getBuffer(new String(decryptString(""))) >= 7.0) {
                        // The cosine toward the block centre is only computed for the alert
                        // message.
                        double checkDot = lookDir.dot(center.toVector().subtract(eyeLoc.toVector()).normalize());
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), checkDot, pitch, consecutive), event);
                        data.setBuffer(new String(decryptString("")), 2.5);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.4);
                }
            } catch (Throwable ignored) {
                // Any failure during the trace is treated as a normal placement and only decays
                // the buffer.
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    private void checkXrayMining(Player player, PlayerData data, Block block, boolean isHidden, BlockBreakEvent event) {
        // Night vision lights up caves, so players who have it skip all mining checks.
        if (player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) return;

        double xrayRatio = data.getXrayRatio();
        int hiddenOresFound = data.getHiddenOresFound();
        int totalMined = data.getTotalBlocksMined();

        // After more than 100 mined blocks, a hidden-ore ratio above 8 percent adds 1.5; the fifth
        // such break (7.5) passes 6.0.
        if (totalMined > 100 && xrayRatio > 0.08) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), xrayRatio * 100, hiddenOresFound, totalMined),
                        event);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        }

        // More than 20 diamonds within 300000 ms adds 2.0; the fifth such break (10.0) passes 8.0.
        int recentDiamonds = data.getDiamondsMinedInLastWindow(300000); // 5 minutes
        if (recentDiamonds > 20) {
            data.incrementBuffer(new String(decryptString("")), 2.0);
            if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), recentDiamonds),
                        event);
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        }

        // A hidden ore whose block position reports light level 0 adds 1.0; the buffer must pass
        // 5.0 to alert.
        if (isHidden && block.getLightLevel() == 0) {
            data.incrementBuffer(new String(decryptString("")), 1.0);
            if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        new String(decryptString(""))
                        , event);
            }
        }

        Location eyeLoc = player.getEyeLocation();
        Vector lookDir = eyeLoc.getDirection();
        Vector toBlock = block.getLocation().add(0.5, 0.5, 0.5).toVector()
                .subtract(eyeLoc.toVector()).normalize();
        double dotProduct = lookDir.dot(toBlock);

        // Breaking a hidden ore while looking within about 11.5 degrees of its centre adds 1.2;
        // the sixth such break (7.2) passes 7.0.
        if (isHidden && dotProduct > 0.98) {
            data.incrementBuffer(new String(decryptString("")), 1.2);
            if (data.getBuffer(new String(decryptString(""))) > 7.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString(""))
                                , dotProduct), event);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        }
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String encoded) {
        // Base64.getDecoder throws IllegalArgumentException on malformed input; the decoded array
        // is then changed in place and returned.
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16]; // placeholder key
        for (int i = 0; i < data.length; i++) {
            // The index wraps modulo the key length, so bytes past the sixteenth reuse the key
            // from its start.
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
