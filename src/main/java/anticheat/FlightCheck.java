package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {

    private final Main plugin;

    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> positionHistories = new ConcurrentHashMap<>();

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;

        Player player = event.getPlayer();
        if (event.isCancelled()) return;

        if (Objects.equals(PlayerStates.gameMode(player), GameMode.CREATIVE)
                || Objects.equals(PlayerStates.gameMode(player), GameMode.SPECTATOR)) return;
        if (player.isFlying() && player.getAllowFlight()) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (MovementDispatcher.packetPipelineMovementActive(plugin)) {
            data.setLastKnownSwimming(player.isSwimming());
            boolean inVehicle = PlayerStates.inVehicle(player);
            if ((data.isRidingVehicle() || data.getVehicleTicks() > 0) && !inVehicle) {
                handleVehicleExit(data);
            }
            data.setRidingVehicle(inVehicle);
            if (player.isGliding()) {
                data.setLastGlideTime(System.currentTimeMillis());
            }
            return;
        }
        if (data.isInGracePeriod(2000L)) return;
        data.setLastKnownSwimming(player.isSwimming());
        boolean inVehicle = PlayerStates.inVehicle(player);
        if ((data.isRidingVehicle() || data.getVehicleTicks() > 0) && !inVehicle) {
            handleVehicleExit(data);
        }
        data.setRidingVehicle(inVehicle);
        if (!plugin.isUsingPacketEvents()) {
            PacketTimingTracker.recordPacketArrival(data);
        }

        long now = System.currentTimeMillis();
        data.updateAdaptiveProfile();
        clearStaleExemptions(player, data, now);
        if (player.isGliding()) {
            data.setLastGlideTime(now);
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        MoveSnapshot packetSnapshot = data.pollPacketMovementSnapshot(to);
        if (packetSnapshot != null) {
            from = packetSnapshot.from().clone();
            to = packetSnapshot.to().clone();
        }

        // Gliding continuity tracking
        if (player.isGliding()) {
            data.incrementConsecutiveGlideTicks();
            double glideYDelta = to.getY() - from.getY();
            boolean physicallyPlausible = glideYDelta < 0.05 && glideYDelta > -1.2;
            boolean recentToggleAbuse = data.getGlideTogglesCount() > 3 && (now - data.getLastGlideToggleTime() < 2000L);
            if (data.getConsecutiveGlideTicks() >= 10 && physicallyPlausible && !recentToggleAbuse) {
                data.setVerifiedGlideTime(now);
            }
        } else {
            if (data.getConsecutiveGlideTicks() > 0) {
                data.setElytraLandingTime(now);
            }
            data.setConsecutiveGlideTicks(0);
        }

        boolean movedPosition = from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ();
        if (!movedPosition) {
            data.addRotationHistory(to.getYaw(), to.getPitch());
            checkScaffoldRotation(player, data, to.getYaw(), event);
            data.setLastPacketLocation(to.clone());
            data.updateAdaptiveProfile();

            if (!MovementDispatcher.packetMovementAuthoritative(plugin, data)) {
                checkFloating(player, data, to, event, now);
            }
            return;
        }

        boolean lowTpsMode = isLowTpsMode();
        if (plugin.getStatisticalAnomalyCheck() != null && !lowTpsMode && data.shouldRunAnalysisSample(new String(decryptString("")), now, 100L, 50L, 250L)) {
            double dx = to.getX() - from.getX();
            double dy = to.getY() - from.getY();
            double dz = to.getZ() - from.getZ();
            plugin.getStatisticalAnomalyCheck().recordMetric(player, new String(decryptString("")), Math.sqrt(dx * dx + dy * dy + dz * dz));
        }

        boolean serverGround = hasSupportBelow(data, to) || hasSupportBelow(data, from) || isStandableGround(to, 0.15) || isFeetSupport(to) || isFeetSupport(from);
        boolean onGround = serverGround || data.isClientOnGround();
        data.setServerOnGround(serverGround);
        data.addPosition(to);

        // Velocity flag check
        if (data.isWaitingForVelocity() && !data.isMobile()) {
            Vector expected = data.getExpectedVelocity();
            if (expected != null && Math.abs(expected.getY()) > 0.01) {
                data.incrementVelocityTicks();
                double actualY = to.getY() - from.getY();
                if (actualY > 0 && Math.abs(actualY - expected.getY()) <= 0.005) {
                    data.decrementBuffer(new String(decryptString("")), 1.0);
                    data.setWaitingForVelocity(false);
                } else {
                    int maxTicks = Math.max(28, data.getPing() / 40 + 26);
                    if (data.getVelocityTicks() > maxTicks) {
                        boolean blockAbove = isColliding(to.clone().add(0, 2.0, 0)) ||
                                isColliding(from.clone().add(0, 2.0, 0));
                        boolean weakVelocity = Math.abs(expected.getY()) < 0.32;
                        boolean unstableConnection = data.getPing() > 120 ||
                                data.getPingVariance() > 35.0 ||
                                data.isLagSpiking();
                        if (MovementDispatcher.packetPipelineMovementActive(plugin) || blockAbove || weakVelocity || unstableConnection) {
                            if (!MovementDispatcher.packetPipelineMovementActive(plugin)) {
                                data.decrementBuffer(new String(decryptString("")), 0.8);
                            }
                        } else {
                            data.incrementBuffer(new String(decryptString("")), 0.8);
                            if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), expected.getY(), data.getVelocityTicks()), event);
                            }
                        }
                        data.setWaitingForVelocity(false);
                    }
                }
            } else {
                data.setWaitingForVelocity(false);
            }
        }

        boolean clientOnGround = data.isClientOnGround();
        Vector actualMotion = to.toVector().subtract(from.toVector());
        double moveDist = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getY() * actualMotion.getY() + actualMotion.getZ() * actualMotion.getZ());

        if (moveDist > 8.0 && data.consumeInternalSetbackTeleport()) {
            data.syncPredictedSetback(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
            data.applyInternalSetbackSettle();
            data.setBlockPredictedOffsets(false);
            positionHistories.remove(player.getUniqueId());
        } else if (moveDist > 10.0) {
            long nowTp = System.currentTimeMillis();
            boolean verifiedTeleport = data.isTeleportExempt() || (nowTp - data.getLastTeleportTime()) < 3000L;
            if (!verifiedTeleport) {
                data.setTeleportExemption(50);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                positionHistories.remove(player.getUniqueId());
            } else {
                data.setTeleportExemption(Math.max(data.getTeleportExemptionTicks(), 40));
                data.setBuffer(new String(decryptString("")), 0.0);
                positionHistories.remove(player.getUniqueId());
            }
        } else if (moveDist > 8.0) {
            double verticalComponent = Math.abs(actualMotion.getY());
            boolean predominantlyVertical = verticalComponent > moveDist * 0.75 && verticalComponent > 1.2;
            boolean alreadyJustified = data.isTeleportExempt() || data.isVelocityExempt() || data.hasRecentExplosionVelocity() || player.isGliding() || data.getTicksSinceVelocity() < 20 || (System.currentTimeMillis() - data.getLastTeleportTime()) < 3000L;
            if (!predominantlyVertical || alreadyJustified) {
                data.setTeleportExemption(Math.max(data.getTeleportExemptionTicks(), 25));
                positionHistories.remove(player.getUniqueId());
            }
        }

        if (clientOnGround && !serverGround && !data.isVelocityExempt() && !data.isTeleportExempt()) {
            boolean looseSupport = hasSupportBelow(data, to) || hasSupportBelow(data, from);
            if (looseSupport || isOnEntitySupport(player, to) || isOnEntitySupport(player, from)) {
                data.setLastStandingOnBoatTick(data.getTickCount());
                data.resetInvalidGroundTicks();
                data.decrementBuffer(new String(decryptString("")), 1.0);
                data.decrementBuffer(new String(decryptString("")), 0.5);
            } else if (isNearComplexBlock(to) || isNearComplexBlock(from)) {
                data.resetInvalidGroundTicks();
                data.decrementBuffer(new String(decryptString("")), 0.2);
                data.decrementBuffer(new String(decryptString("")), 0.2);
            } else {
                boolean recentPlacement = System.currentTimeMillis() - data.getLastBlockPlace() < 1200L;
                boolean nearLiquid = isInLiquidColumn(to);
                boolean nearStairs = isNearComplexBlock(to) || isNearComplexBlock(from);
                boolean isBridging = player.getLocation().getPitch() > 48.0f;
                boolean isEscapeBridging = isBridging && data.getAirTicks() < 18 && data.getPingVariance() < 90.0;
                boolean isInAir = data.getAirTicks() > 0;
                boolean isJumping = data.getAirTicks() <= 8 && actualMotion.getY() > 0;
                
                if (nearLiquid) {
                    data.incrementInvalidGroundTicks();
                    boolean onEdge = isStandableGround(from) || isStandableGround(to);
                    double absDy = Math.abs(actualMotion.getY());
                    double horiz = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
                    boolean stableSurface = absDy < 0.08 && !player.isSwimming() && !player.isInWater();
                    if (nearLiquid && !onEdge && stableSurface && horiz > 0.02) {
                        data.incrementBuffer(new String(decryptString("")), 1.5);
                        if (data.getInvalidGroundTicks() >= 3) data.incrementBuffer(new String(decryptString("")), 1.5);
                        if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                            plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                            data.setBuffer(new String(decryptString("")), 2.0);
                        }
                    } else if (!nearStairs && !recentPlacement && !isEscapeBridging && (!isBridging || isInAir)) {
                        if (data.getInvalidGroundTicks() > 12) {
                            data.decrementBuffer(new String(decryptString("")), 1.0);
                            data.resetInvalidGroundTicks();
                        }
                    } else {
                        if (data.getInvalidGroundTicks() > 12) {
                            data.decrementBuffer(new String(decryptString("")), 2.0);
                            data.resetInvalidGroundTicks();
                        }
                    }
                } else if (!nearStairs && !recentPlacement && !isEscapeBridging && (!isBridging || isInAir)) {
                    if (isBridging) {
                        data.incrementInvalidGroundTicks();
                        if (data.getInvalidGroundTicks() > 10) {
                            data.decrementBuffer(new String(decryptString("")), 1.0);
                            if (data.getInvalidGroundTicks() > 16)
                                data.resetInvalidGroundTicks();
                        }
                    } else {
                        if (isInAir || isJumping) {
                            if (data.getInvalidGroundTicks() > 0)
                                data.decrementBuffer(new String(decryptString("")), 1.5);
                            data.resetInvalidGroundTicks();
                        } else {
                            data.incrementInvalidGroundTicks();
                            if (data.getInvalidGroundTicks() > 4) {
                                boolean onEdge = isStandableGround(from);
                                if (isInLiquidColumn(to) && !onEdge) {
                                    data.incrementBuffer(new String(decryptString("")), 2.0);
                                    if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                                        data.setBuffer(new String(decryptString("")), 2.0);
                                    }
                                } else {
                                    data.incrementBuffer(new String(decryptString("")), 2.0);
                                    if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                                        data.setBuffer(new String(decryptString("")), 3.0);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    data.incrementInvalidGroundTicks();
                    if (data.getInvalidGroundTicks() > 12) {
                        data.decrementBuffer(new String(decryptString("")), 2.0);
                        data.resetInvalidGroundTicks();
                    }
                }
            }
        } else {
            data.resetInvalidGroundTicks();
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }

        data.addPacketTimestamp(now);
        data.addRotationHistory(to.getYaw(), to.getPitch());
        checkScaffoldRotation(player, data, to.getYaw(), event);

        if (actualMotion.getY() < -0.03) {
            data.setLastFallVelocity(actualMotion.getY());
        }

        double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
        data.addMotionHistory(actualMotion);
        data.setLastHorizontalDistance(actualH);
        data.updateYMotion(actualMotion.getY());

        if (MovementDispatcher.packetPipelineMovementActive(plugin)) {
            boolean mobile = data.isMobile();
            double simDeviation = 0.0;
            double toleranceUsed = 0.0;
            if (data.hasRecentTickContext(150L) && data.lastTickContext() != null) {
                simDeviation = data.lastTickContext().deviation();
                toleranceUsed = data.lastTickContext().toleranceUsed();
                data.recordSimDeviation(simDeviation);
                if (!data.isMovementExempt()) {
                    double adjDev = Math.max(0.0, simDeviation - toleranceUsed);
                    data.setLastMovementPredResult(new PredictionOutcome.Metrics2(simDeviation, adjDev,
                            data.getMovementEWMA()));
                }
            }
            MovementDispatcher.capture(data, from, to, actualMotion, actualH, serverGround, mobile,
                    simDeviation, isLowTpsMode(), event);
            MovementDispatcher.dispatch(data);
            data.updateMotion(from, to);
            data.setLastOnGround(serverGround);
            data.setSneakingLastTick(player.isSneaking());
            if (serverGround) {
                int prevAirTicks = data.getAirTicks();
                if (prevAirTicks > 0) {
                    if (prevAirTicks >= 2 && data.getLastAirPeakVelocityY() >= 0.1) {
                        data.setLegitimateAirPhase(true);
                    } else {
                        data.setLegitimateAirPhase(false);
                    }
                    data.setLastAirPeakVelocityY(0.0);
                }
                data.setGroundTicks(data.getGroundTicks() + 1);
                data.setAirTicks(0);
                data.resetJumpTicks();
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            } else {
                double deltaYAuth = to.getY() - from.getY();
                if (deltaYAuth > data.getLastAirPeakVelocityY()) {
                    data.setLastAirPeakVelocityY(deltaYAuth);
                }
                data.setAirTicks(data.getAirTicks() + 1);
                data.setGroundTicks(0);
                data.incrementJumpTicks();
                data.setBuffer(new String(decryptString("")), 0.0);
            }
            data.clearPendingVelocity();
            return;
        }

        if (data.getLastPacketLocation() != null && data.getLastPacketLocation().equals(to)) {
            data.setDuplicatePosCount(data.getDuplicatePosCount() + 1);
            if (data.getDuplicatePosCount() > 5) {
                data.incrementBuffer(new String(decryptString("")), 2.0);
                if (data.getBuffer(new String(decryptString(""))) >= 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                }
            }
        } else {
            data.setDuplicatePosCount(0);
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }
        data.setLastPacketLocation(to.clone());

        boolean hasActiveFlags = data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8
                || data.getBuffer(new String(decryptString(""))) > 0.8;

        if (!data.isTeleportExempt()) {
            if (data.isAnchorFrozen() && PlayerStates.isCreativeOrSpectator(player)) {
                data.setConstantTpbackActive(false);
                data.clearPersistentRollback();
            } else if (!data.isConstantTpbackActive()) {
                if (serverGround && !hasActiveFlags) {
                    if (isStandableGround(from)) data.updateSafeAnchor(from);
                    data.incrementCleanGroundTicks();
                    data.tryReleaseFrozenAnchor();
                } else if (hasActiveFlags) {
                    if (!data.isAnchorFrozen() && plugin.getRollbackManager() != null) {
                        plugin.getRollbackManager().freezeAnchorSafely(player, data, from);
                    } else if (!data.isAnchorFrozen()) {
                        data.freezeAnchorIfNeeded();
                    }
                    data.resetCleanGroundTicks();
                } else {
                    if (serverGround && isStandableGround(from)) {
                        data.updateSafeAnchor(from);
                    }
                    data.incrementCleanGroundTicks();
                    data.tryReleaseFrozenAnchor();
                }
            }
        }

        boolean nearLiquidNow = isNearLiquid(to);
        boolean nearLiquidBefore = isNearLiquid(from) || isLiquid(from) || isLiquid(to);
        boolean nearClimbable = isNearClimbable(to) || isNearClimbable(from);
        if (nearLiquidNow || nearLiquidBefore) data.setLastLiquidTick(data.getTickCount());
        if (isOnBoatSupport(player, to) || isOnBoatSupport(player, from)) data.setLastStandingOnBoatTick(data.getTickCount());
        if (nearLiquidBefore && !nearLiquidNow) data.setVelocityExemption(6);

        computeUncertainty(player, data, from, to, nearLiquidBefore, nearLiquidNow);
        boolean nearStairOrSlab = isNearComplexBlock(from) || isNearComplexBlock(to);
        MovementContext4 exemptionState = MovementContext4.create(player, data, now, nearClimbable, nearStairOrSlab, lowTpsMode);
        double simDeviation = data.isMobile() ? 0.06 : 0.0001;
        double toleranceUsed = 0.0;

        if (exemptionState.highSpeedBoost()) {
            data.setSimValid(false);
            data.resetMovementEWMA();
            data.resetConsecutiveDeviations();
            data.resetSimulationState();
            data.setBuffer(new String(decryptString("")), 0.0);
        }

        // ===== LOW TPS / EXEMPTION CHECKS =====
        // If any of these are true, we skip heavy simulation but still handle buffers
        
        boolean predictionEngineNeeded = MovementDispatcher.anyPostPredictionCheckEnabled(plugin);
        if (lowTpsMode || !predictionEngineNeeded || data.isMovementExempt() || exemptionState.recentFirework() || exemptionState.recentCustomLaunch()
                || exemptionState.hasLevitation() || exemptionState.highSpeedBoost()) {
            if (predictionEngineNeeded && !lowTpsMode) {
                data.actor().drain();
            } else {
                data.actor().clear();
            }
            data.setSimValid(false);
            data.resetMovementEWMA();
            data.resetConsecutiveDeviations();
            
            // Still decrement the buffer in exempt states
            if (exemptionState.isGliding() || exemptionState.recentFirework() || exemptionState.recentCustomLaunch()
                    || exemptionState.hasLevitation() || exemptionState.highSpeedBoost()) {
                data.decrementBuffer(new String(decryptString("")), 0.3);
            }
            if (exemptionState.nearStairOrSlab()) {
                data.decrementBuffer(new String(decryptString("")), 0.15);
            }
        } else {
            data.setPacketPredictionExemption(exemptionState);
            data.actor().drain();
            boolean reusePacketPrediction = plugin.isUsingPacketEvents() && data.hasRecentTickContext(100L);
            boolean packetTimer = plugin.isUsingPacketEvents()
                    && plugin.getConfig().getBoolean(new String(decryptString("")), true)
                    && plugin.getConfig().getBoolean(new String(decryptString("")), true);
            if (!MovementDispatcher.isolated(data, new String(decryptString(""))) || !packetTimer) {
                checkTimer(player, data, event);
            }
            if (reusePacketPrediction) {
                MovementContext3 tickContext = data.lastTickContext();
                simDeviation = tickContext.deviation();
                toleranceUsed = tickContext.toleranceUsed();
            } else {
                PlayerInput tickInput = data.lastTickInput();
                if (tickInput == null || now - tickInput.timestampPacket() > 100L) {
                    tickInput = PlayerInput.fromLocations(from, to, data, now);
                }
                final PlayerInput inputForRun = tickInput;
                final Location runFrom = from;
                final Location runTo = to;
                final MovementContext4 runExempt = exemptionState;
                data.actor().offerAndDrain(() -> {
                    if (plugin.getPredictionRunner() != null) {
                        plugin.getPredictionRunner().run(data, inputForRun, runFrom, runTo, runExempt);
                    }
                });
                MovementContext3 tickContext = data.lastTickContext();
                if (tickContext != null) {
                    simDeviation = tickContext.deviation();
                    toleranceUsed = tickContext.toleranceUsed();
                } else if (plugin.getSimulationEngine() != null) {
                    DeviationVerdict simResult = plugin.getSimulationEngine().calculateMovementDeviation(player, from, to, data, exemptionState);
                    simDeviation = simResult.deviation();
                    toleranceUsed = simResult.toleranceUsed();
                    data.recordSimDeviation(simDeviation);
                }
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                if (!data.checks().has(new String(decryptString(""))) && data.getSimTicks() > 15) {
                    double ewma = data.getMovementEWMA();
                    int consec = data.getConsecutiveDeviations();
                    double ensembleConf = ViolationScorer.scoreSimulationDeviation(data, simDeviation, Math.max(0.01, toleranceUsed),
                            data.getBuffer(new String(decryptString(""))));
                    int surfaceFloatTicks = data.getConsecutiveSurfaceFloatTicks();
                    if (surfaceFloatTicks > 20) {
                        double extra = Math.min(2.0, (surfaceFloatTicks - 20) * 0.4);
                        data.incrementBuffer(new String(decryptString("")), extra);
                    }
                    boolean flagged = !(reusePacketPrediction && MovementDispatcher.isolated(data, new String(decryptString("")))) && SimulationThresholds.shouldFlag(data, ewma, consec, ensembleConf);
                    if (flagged) {
                        data.incrementBuffer(new String(decryptString("")), 0.85 + ensembleConf * 0.45);
                        data.decrementTrust(0.015);
                        if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                            plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), ewma, consec, ensembleConf), event);
                            data.setBuffer(new String(decryptString("")), 0.6);
                        }
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.35);
                        data.incrementTrust(0.015);
                    }
                }
            }
        }

        if (!data.isMovementExempt() && !exemptionState.isGliding() && !exemptionState.recentFirework() && !exemptionState.recentCustomLaunch()
                && !exemptionState.hasLevitation() && !exemptionState.highSpeedBoost() && !exemptionState.nearClimbable()) {
            double adjDev = Math.max(0.0, simDeviation - toleranceUsed);
            data.setLastMovementPredResult(new PredictionOutcome.Metrics2(simDeviation, adjDev, data.getMovementEWMA()));
        } else {
            data.setLastMovementPredResult(PredictionOutcome.Metrics2.clean());
        }

        // ===== CHECK EXEMPTIONS & DISPATCH =====
        boolean mobile = data.isMobile();
        
        // Check general exemptions before dispatching to checks
        if (CombatExemptions.hasRecentMovementExemption(player) || ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionType.MOVEMENT)) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            positionHistories.remove(player.getUniqueId());
            data.resetSimulationState();
            data.updateMotion(from, to);
            return;
        }

        // Dispatch to the movement pipeline
        MovementDispatcher.capture(data, from, to, actualMotion, actualH, serverGround, mobile, simDeviation, lowTpsMode, event);
        MovementDispatcher.dispatch(data);

        if (MovementDispatcher.packetMovementAuthoritative(plugin, data)) {
            data.updateMotion(from, to);
            data.setLastOnGround(serverGround);
            data.setSneakingLastTick(player.isSneaking());
            if (serverGround) {
                int prevAirTicks = data.getAirTicks();
                if (prevAirTicks > 0) {
                    if (prevAirTicks >= 2 && data.getLastAirPeakVelocityY() >= 0.1) {
                        data.setLegitimateAirPhase(true);
                    } else {
                        data.setLegitimateAirPhase(false);
                    }
                    data.setLastAirPeakVelocityY(0.0);
                }
                data.setGroundTicks(data.getGroundTicks() + 1);
                data.setAirTicks(0);
                data.resetJumpTicks();
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            } else {
                double deltaYAuth = to.getY() - from.getY();
                if (deltaYAuth > data.getLastAirPeakVelocityY()) data.setLastAirPeakVelocityY(deltaYAuth);
                data.setAirTicks(data.getAirTicks() + 1);
                data.setGroundTicks(0);
                data.incrementJumpTicks();
                data.setBuffer(new String(decryptString("")), 0.0);
            }

            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
                checkSpiderClimb(player, data, to, from, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                checkMovementDistance(player, data, from, to, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
                handleFastClimbCheck(player, data, to, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                handleStepCheck(player, data, actualMotion, to, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                checkSneakingEdge(player, data, actualMotion, to, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    && !lowTpsMode) {
                checkVerticalMotion(player, data, to, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !lowTpsMode) {
                checkInventoryMovement(player, data, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    && !lowTpsMode) {
                checkVehicleSpeed(player, data, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    && !lowTpsMode && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
                handleBoatFlyCheck(player, data, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !lowTpsMode) {
                checkVehicleAirMotion(player, data, actualMotion, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    && !lowTpsMode) {
                handleInvalidSprintCheck(player, data, actualMotion, actualH, event);
                checkLockstepTurning(player, data, actualMotion, actualH, event);
            }
            if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !lowTpsMode) {
                checkMovement(player, data, actualH, serverGround, event);
            }
            data.clearPendingVelocity();
            return;
        }

        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
            checkAirborneMovement(player, data, to, from, actualMotion, event, mobile);
        }
        if ((plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
            handlePhaseCheck(player, data, from, to, actualMotion, event, mobile);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkMovementDistance(player, data, from, to, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
            handleFastClimbCheck(player, data, to, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkHorizontalSpeed(player, data, actualMotion, event);
        }
        if (!lowTpsMode) {
            ElytraCheck.check(player, data, from, to, plugin);
            BoatFlightCheck.check(player, data, from, to, plugin);
        }
        if ((plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) && !MovementDispatcher.isolated(data, new String(decryptString(""))) ) {
            handleElytraCheck(player, data, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkVerticalMotion(player, data, to, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkInventoryMovement(player, data, actualMotion, event);
        }
        if (!lowTpsMode && (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) && !MovementDispatcher.isolated(data, new String(decryptString(""))) ) {
            handleScaffoldCheck(player, data, actualMotion, to, event, mobile);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !MovementDispatcher.isolated(data, new String(decryptString("")))) {
            checkSpiderClimb(player, data, to, from, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode && !MovementDispatcher.isolated(data, new String(decryptString(""))) ) {
            handleBoatFlyCheck(player, data, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkVehicleAirMotion(player, data, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkVehicleSpeed(player, data, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkEdgeStep(player, data, to, from, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkVelocityMovement(player, data, actualMotion, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            checkSneakingEdge(player, data, actualMotion, to, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !lowTpsMode) {
            handleInvalidSprintCheck(player, data, actualMotion, actualH, event);
            checkLockstepTurning(player, data, actualMotion, actualH, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkInvalidPosition(player, data, to, from, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkPacketTiming(player, data, from, to, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkPacketFrequency(player, data, now, event);
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            if (plugin.isUsingPacketEvents() && data.checks().has(new String(decryptString("")))) {
                data.tickVelocityEntries(0.5460000157356262, 0.9800000190734863);
            } else {
                checkVelocity(player, data, actualMotion, event);
            }
        }
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            checkMovement(player, data, actualH, serverGround, event);
        }

        int groundTicksBeforeMovementUpdate = data.getGroundTicks();
        data.updateMotion(from, to);
        data.setLastOnGround(serverGround);
        data.setSneakingLastTick(player.isSneaking());
        if (serverGround) {
            int prevAirTicks = data.getAirTicks();
            if (prevAirTicks > 0) {
                if (prevAirTicks >= 2 && data.getLastAirPeakVelocityY() >= 0.1) {
                    data.setLegitimateAirPhase(true);
                } else {
                    data.setLegitimateAirPhase(false);
                }
                data.setLastAirPeakVelocityY(0.0);
            }
            data.setGroundTicks(data.getGroundTicks() + 1);
            data.setAirTicks(0);
            data.resetJumpTicks();
            if (prevAirTicks >= 1 && prevAirTicks <= 8) {
                data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), prevAirTicks + 2.0));
            } else if (data.getBuffer(new String(decryptString(""))) > 0) {
                data.setBuffer(new String(decryptString("")), Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 1.0));
            }
            if (data.getGroundTicks() > 5 && data.getBuffer(new String(decryptString(""))) < 2.5) {
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            }
            data.setBuffer(new String(decryptString("")), 0.0);
        } else {
            double deltaY = to.getY() - from.getY();
            if (deltaY > data.getLastAirPeakVelocityY()) data.setLastAirPeakVelocityY(deltaY);
            data.setAirTicks(data.getAirTicks() + 1);
            data.setGroundTicks(0);
            data.incrementJumpTicks();
            data.setBuffer(new String(decryptString("")), 0.0);
            checkHopBias(player, data, event, from, to);
        }
        if (!serverGround && data.getAirTicks() == 1 && actualMotion.getY() > 0.0
                && !data.isMovementExempt() && !data.isVelocityExempt() && !data.isTeleportExempt()
                && !data.isMobile() && !data.isLagSpiking() && !PlayerStates.inVehicle(player)
                && !player.isGliding() && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !isLiquidContext(data, to, from) && !isNearClimbable(to) && !isNearClimbable(from)) {
            int groundTicksBeforeJump = Math.max(0, groundTicksBeforeMovementUpdate - 1);
            double rawSimBias = data.getBuffer(new String(decryptString("")));
            Deque<double[]> history = data.getBhopCycleHistory();
            history.addLast(new double[]{actualH, groundTicksBeforeJump, System.currentTimeMillis(), rawSimBias});
            while (history.size() > 10) history.pollFirst();
            checkBunnyHop(player, data, event);
            boolean noJumpBoost = !player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
            double jumpY = actualMotion.getY();
            if (noJumpBoost && jumpY > 0.28 && jumpY < 0.38 && actualH > 0.22 && groundTicksBeforeJump <= 1) {
                data.incrementBuffer(new String(decryptString("")), 1.2);
                if (data.getBuffer(new String(decryptString(""))) >= 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    jumpY, actualH), event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            }
        }
        data.clearPendingVelocity();
    }
}
