package anticheat;

import com.alpha.novaac.Main;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {

    private final Main plugin;

    // ===============================================================================================================
    // VERTICAL MOTION - UP (player moving upward without jumping or being pushed)
    // ===============================================================================================================
    private boolean checkVerticalMotion(PlayerData data, Vector actualMotion) {
        if (data.getAirTicks() > 6 && actualMotion.getY() > 0.16 && data.getPrevYMotion() < 0.08 && actualMotion.getY() > data.getPrevYMotion() + 0.06) {
            if (data.getBuffer(new String(decryptString(""))) > 0.5) return true;
        }

        return false;
    }

    // ===============================================================================================================
    // VERTICAL MOTION - SUSTAINED/HOVER (player hovering or rising in the air while claiming ground)
    // ===============================================================================================================
    private void checkAirborneMovement(Player player, PlayerData data, Location to, Location from, Vector actualMotion, PlayerMoveEvent event, boolean isMobile) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isMobile() ||
            data.isLagSpiking() || player.isGliding()) return;

        // Check if the player is standing on a boat (or entity).
        boolean onBoat = isOnBoatSupport(player, to) || isOnBoatSupport(player, from)
                      || isOnEntitySupport(player, to) || isOnEntitySupport(player, from);

        // Cool down for 20 ticks after leaving a boat.
        if (!onBoat && data.getTickCount() - data.getLastStandingOnBoatTick() >= 20) {
            if (isSupportedByRecentPlace(player, data, to)) {
                // Player just placed blocks below - legitimate support
                data.decrementBuffer(new String(decryptString("")), 1.0);
                data.decrementBuffer(new String(decryptString("")), 0.6);
                return;
            }
            boolean clientOnGround = data.isClientOnGround();
            boolean serverSupport  = hasSupportBelow(data, to) || hasSupportBelow(data, from)
                    || isStandableGround(to)
                    || isColliding(to.clone().add(0, -0.1, 0))
                    || data.isOnSlabOrStair();

            if (!clientOnGround) {
                data.decrementBuffer(new String(decryptString("")), 0.3);
                return;
            }

            if (serverSupport) {
                data.decrementBuffer(new String(decryptString("")), 0.5);
                return;
            }

            if (isLiquidContext(data, to, from)) {
                data.decrementBuffer(new String(decryptString("")), 0.8);
                return;
            }

            // Client claims ground, server sees none and no liquid around.
            double yDelta = actualMotion.getY();
            double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());

            boolean nearBarrierCollision = isNearComplexBlock(to) || isNearComplexBlock(from);
            boolean hasHighSpeed = player.hasPotionEffect(PotionEffectType.SPEED)
                    && player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() >= 2;

            // Low-motion history: player has been moving flat for most recent samples.
            boolean stableHistory = countLowMotionSamples(data, 0.035, 8) >= 5;

            // Recent block placement (bridge, pillar, etc.)
            boolean recentlyPlaced = (System.currentTimeMillis() - data.getLastBlockPlace()) < 1200L;

            // Partial support below current position (slab / farmland etc.).
            boolean partialSupport = hasSupportBelow(data, to.clone().add(0, -0.45, 0))
                                  || hasSupportBelow(data, from.clone().add(0, -0.45, 0));

            boolean onEdge = isValidSprintJump(player, from, to, actualMotion);

            boolean liquidNearby = isLiquidContext(data, to, from);

            // Check if velocity matches standard ascent profile
            double expected = (data.getPrevYMotion() - 0.08) * 0.98F;
            boolean matchesPhysics = false;
            if (yDelta > 0 && data.getPrevYMotion() > yDelta) {
                if (Math.abs(yDelta - expected) < 0.035) matchesPhysics = true;
            }

            // 0.42 = a player jumping from solid ground naturally.
            double maxJump = 0.42;
            if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                int amp = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
                maxJump += 0.1 * (amp + 1);
            }

            boolean isJumpPadLaunch = yDelta > 0.38 && yDelta <= maxJump + 0.03 && Math.abs(data.getPrevYMotion()) < 0.05;
            boolean recentlyOnSolidGround = data.getGroundTicks() > 0 || data.getAirTicks() <= 2;

            // A jump launch while long airborne and not recently on ground is a desync "pulse" jump.
            boolean suspiciousLaunch = false;
            if (isJumpPadLaunch) {
                if (clientOnGround && !serverSupport && data.getAirTicks() >= 4 && !recentlyOnSolidGround) {
                    suspiciousLaunch = true;
                }
            }

            // Air-walk: flat horizontal movement while airborne for a long time.
            boolean isAirWalkSpoof = Math.abs(yDelta) < 0.035
                                    && actualH > 0.09
                                    && data.getAirTicks() > 7
                                    && data.getInvalidGroundTicks() > 7
                                    && stableHistory
                                    && !nearBarrierCollision
                                    && !hasHighSpeed
                                    && !recentlyPlaced
                                    && !partialSupport
                                    && !liquidNearby;

            if (suspiciousLaunch) {
                data.incrementBuffer(new String(decryptString("")), 2.2);
                long now = System.currentTimeMillis();
                data.registerSignal(new String(decryptString("")), 1.0, now);
                int pulseHits = data.countRecentSignals(new String(decryptString("")), now, 8000L);
                if (pulseHits >= 3 || data.getBuffer(new String(decryptString(""))) >= 4.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), yDelta, pulseHits, data.getAirTicks()), event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
                return;
            }

            if (yDelta > 0 && !data.isVelocityExempt()) {
                if (!matchesPhysics && !nearBarrierCollision && !hasHighSpeed && !recentlyPlaced && !onEdge && !liquidNearby
                        && !(isJumpPadLaunch && recentlyOnSolidGround)) {
                    data.incrementBuffer(new String(decryptString("")), 2.0);
                    long now = System.currentTimeMillis();
                    data.registerSignal(new String(decryptString("")), 1.0, now);
                    int recentHits = data.countRecentSignals(new String(decryptString("")), now, 12000L);
                    if (recentHits >= 3) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), actualMotion.getY(), recentHits), event);
                        data.setBuffer(new String(decryptString("")), 2.0);
                        return;
                    }
                    if (data.getBuffer(new String(decryptString(""))) >= 4.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), actualMotion.getY()), event);
                        data.setBuffer(new String(decryptString("")), 2.0);
                    }
                    return;
                }
                data.decrementBuffer(new String(decryptString("")), 0.8);
                return;
            }

            if (isAirWalkSpoof) {
                data.incrementBuffer(new String(decryptString("")), 1.8);
                if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                    plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), actualH, data.getAirTicks()), event);
                    data.setBuffer(new String(decryptString("")), 1.4);
                }
            } else if (Math.abs(yDelta) < 0.001
                    && data.getAirTicks() > 2
                    && data.getInvalidGroundTicks() > 2) {
                // Sustained float: exactly flat Y while airborne.
                if (!liquidNearby && !nearBarrierCollision && !hasHighSpeed && !recentlyPlaced && !partialSupport) {
                    data.incrementBuffer(new String(decryptString("")), 2.0);
                    if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), data.getAirTicks()), event);
                        data.setBuffer(new String(decryptString("")), 2.5);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                }
            } else {
                // Reduce suspicion when it looks vanilla.
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
            return;
        }

        if (onBoat) {
            data.setLastStandingOnBoatTick(data.getTickCount());
        }

        data.setBuffer(new String(decryptString("")), 0.0);
        data.decrementBuffer(new String(decryptString("")), 0.8);
    }

    // ===============================================================================================================
    // PHASE / ZERO-HITBOX
    // ===============================================================================================================

    /**
     * Detects Phase (walking through walls) and ZeroHitbox (physical collision disabled).
     *
     * Moves longer than 3 blocks are ignored.
     */
    public void handlePhaseCheck(Player player, PlayerData data, Location from, Location to,
                                  Vector actualMotion, PlayerMoveEvent event, boolean isMobile) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking() || data.isMobile()) return;

        double deltaLen = Math.sqrt(
            actualMotion.getX() * actualMotion.getX()
          + actualMotion.getY() * actualMotion.getY()
          + actualMotion.getZ() * actualMotion.getZ());
        if (deltaLen > 3.0) return;

        // Only grounded, near-flat moves away from complex blocks and standable ground.
        if (data.getAirTicks() > 0 || Math.abs(actualMotion.getY()) > 0.08
                || isNearComplexBlock(to) || isNearComplexBlock(from)
                || isStandableGround(to) || isStandableGround(from)) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // Phase: the midpoint of the move passes through a solid block, ending inside a block.
        if (deltaLen >= 0.18) {
            Location mid = from.clone()
                    .add(actualMotion.getX() * 0.5, actualMotion.getY() * 0.5, actualMotion.getZ() * 0.5);
            if (isCollidingExpanded(mid, 0.18) && !isClimbable(mid) && !isLiquid(mid)) {
                boolean startSolid = isColliding(from);
                boolean endSolid = isColliding(to);
                if (!startSolid && endSolid) {
                    data.incrementBuffer(new String(decryptString("")), 1.2);
                    if (data.getBuffer(new String(decryptString(""))) >= 4.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), deltaLen), event);
                        data.setBuffer(new String(decryptString("")), 1.5);
                    }
                    return;
                }
            }
        }

        // ZeroHitbox: a tiny move that ends inside a block without starting in one.
        if (deltaLen > 0.001 && deltaLen < 0.1 && isColliding(to)) {
            if (!isClimbable(to) && !isLiquid(to) && !isColliding(from)) {
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), deltaLen), event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
                return;
            }
        }

        data.decrementBuffer(new String(decryptString("")), 0.15);
    }

    // ===============================================================================================================
    // STRAFE
    // ===============================================================================================================

    /**
     * Detects strafe speed hacks: sprinting sideways without declared forward input
     * faster than the allowed strafe speed.
     */
    public void handleStrafeCheck(Player player, PlayerData data, Vector actualMotion,
                                   double actualH, PlayerMoveEvent event) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isMobile() || data.isLagSpiking() || player.isGliding()) return;
        if (actualH < 0.05) return; // stationary - micro-jitter, skip
        if (data.getAirTicks() > 3) return;

        // Compute yaw difference between move direction and look direction.
        double moveAngle = Math.toDegrees(Math.atan2(-actualMotion.getX(), actualMotion.getZ()));
        float  lookYaw   = player.getLocation().getYaw();
        double yawDiff   = moveAngle - lookYaw;
        while (yawDiff >  180) yawDiff -= 360;
        while (yawDiff < -180) yawDiff += 360;
        double absYawDiff = Math.abs(yawDiff);

        double airStrafeTolerance = computeTolerance(data, 0.05);
        if (!data.isLastDeclaredForward() && data.hasDeclaredInput()) {
            List<Float> yawHistory = data.getRecentYawDeltas(4);
            double recentTurnMax = 0.0;
            if (yawHistory != null) {
                for (Float delta : yawHistory) {
                    if (delta != null) recentTurnMax = Math.max(recentTurnMax, Math.abs(delta.floatValue()));
                }
            }
            if (recentTurnMax >= 22.0) {
                // Sharp recent turns: just damp the buffer.
                data.decrementBuffer(new String(decryptString("")), 0.25);
                return;
            }

            if (player.isSprinting() && absYawDiff > 50 && absYawDiff < 310) {
                if (actualH > 0.18 + airStrafeTolerance) {
                    double buf = absYawDiff > 90 ? 2.0 : 1.2;
                    // Extra weight for very high horizontal speed.
                    if (actualH > 0.3613) {
                        buf += 1.0;
                    }

                    data.incrementBuffer(new String(decryptString("")), buf);

                    if (data.getBuffer(new String(decryptString(""))) >= 3.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), absYawDiff, actualH), event);
                        data.setBuffer(new String(decryptString("")), 1.0);
                    }
                    return;
                }
            }
        }

        data.decrementBuffer(new String(decryptString("")), 0.25);
    }

    // ===============================================================================================================
    // INVALID SPRINT DIRECTION
    // ===============================================================================================================

    /**
     * Detects players sprinting in an obviously wrong direction (backwards or sideways)
     * without declared forward input. Recent yaw turns widen the allowed angle.
     */
    public void handleInvalidSprintCheck(Player player, PlayerData data, Vector actualMotion,
                                         double actualH, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }
        if (!data.isTeleportExempt() && !data.isVelocityExempt() && !data.isLagSpiking() && !data.isMobile()
                && !player.isGliding() && !PlayerUtil.inVehicle(player) && !player.isSwimming()
                && !data.isMovementExempt()) {
            if (player.isSprinting() && !(actualH < 0.12)) {
                if (!data.isLastDeclaredForward() && data.hasDeclaredInput()) {
                    double moveYaw = Math.toDegrees(Math.atan2(-actualMotion.getX(), actualMotion.getZ()));
                    float lookYaw = player.getLocation().getYaw();
                    double diff = moveYaw - lookYaw;
                    while (diff > 180.0) diff -= 360.0;
                    while (diff < -180.0) diff += 360.0;
                    double absDiff = Math.abs(diff);
                    double tolerance = computeTolerance(data, 0.0);

                    List<Float> recentYawDeltas = data.getRecentYawDeltas(3);
                    double maxRecentTurn = 0.0;
                    for (Float yawDelta : recentYawDeltas) {
                        if (yawDelta != null) {
                            maxRecentTurn = Math.max(maxRecentTurn, Math.abs(yawDelta.floatValue()));
                        }
                    }
                    double turnAllowance = Math.min(45.0, maxRecentTurn * 0.6);
                    double angleGate = Math.max(40.0, 48.0) + tolerance * 50.0 + turnAllowance;
                    if (absDiff > angleGate) {
                        data.setInvalidSprintTicks(data.getInvalidSprintTicks() + 1);
                        if (data.getInvalidSprintTicks() >= 3) {
                            boolean recentCombat = System.currentTimeMillis()
                                    - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 800L;
                            double inc = recentCombat ? 0.6 : 1.6;
                            if (absDiff > 90.0) {
                                inc += 0.8;
                            }
                            data.incrementBuffer(new String(decryptString("")), inc);
                            if (data.getBuffer(new String(decryptString(""))) >= 3.0) {
                                plugin.sendAlert(player, new String(decryptString("")),
                                    String.format(new String(decryptString("")), absDiff, actualH, data.getInvalidSprintTicks()), event);
                                data.setBuffer(new String(decryptString("")), 1.0);
                                data.setInvalidSprintTicks(0);
                            }
                        }
                    } else {
                        data.setInvalidSprintTicks(Math.max(0, data.getInvalidSprintTicks() - 2));
                        data.decrementBuffer(new String(decryptString("")), 0.35);
                    }
                    return;
                }
                data.setInvalidSprintTicks(Math.max(0, data.getInvalidSprintTicks() - 2));
                data.decrementBuffer(new String(decryptString("")), 0.2);
                return;
            }
            data.setInvalidSprintTicks(Math.max(0, data.getInvalidSprintTicks() - 2));
            data.decrementBuffer(new String(decryptString("")), 0.15);
            return;
        }
        data.setInvalidSprintTicks(0);
    }
}
