package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {

    private final Main plugin;
    private final CombatTracker evaluator;

    public void handleFlyCheck(Player player, PlayerData data, Vector actualMotion, Location to, Location from,
            PlayerMoveEvent event, double simDeviation, boolean isMobile) {
        if (data.getTickCount() - data.getLastSlimeBounceTick() < 60L) {
            return;
        }
        if (data.isMovementExempt()) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            return;
        }
        double actualY = actualMotion.getY();
        double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
        long now = System.currentTimeMillis();

        // Levitation / yavaş düşme etkisi (gerçek veya güvenilen) varken uçuş tamponları sıfırlanır
        boolean activeLevitation = player.hasPotionEffect(PotionEffectType.LEVITATION)
                || data.getTrustedPotionEffects().containsKey(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || data.getTrustedPotionEffects().containsKey(PotionEffectType.SLOW_FALLING);
        if (activeLevitation) {
            data.markLevitationEffect(now);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 2.0);
            data.resetSimulationState();
            return;
        }
        boolean recentLevitationEnd = !activeLevitation && now - data.getLastLevitationEffectTime() < 2000L;
        if (recentLevitationEnd) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 1.5);
            return;
        }
        boolean recentVehicleExit = now - data.getLastVehicleExitTime() < 5000L;
        boolean wallClimbContext = isNearClimbable(to) || isNearClimbable(from) || hasWallContact(to)
                || hasWallContact(from) || isNearWall(to) || isNearWall(from);
        boolean recentRiptide = player.isRiptiding() || System.currentTimeMillis() - data.getLastRiptideTime() < 3000L;
        if (recentRiptide) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            return;
        }
        boolean recentLunge = System.currentTimeMillis() - data.getLastLungeTime() < 1200L;
        if (recentLunge) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        long damageAge = System.currentTimeMillis() - data.getLastDamageTime();
        double earlyH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
        boolean speedAbuseDespiteKb = data.getTicksSinceVelocity() >= 12 && earlyH > 1.45;
        // Geri tepme (knockback) sonrası hava hareketi: sadece hafif kontrol, tamponlar azaltılır
        boolean kbAir = !speedAbuseDespiteKb && (data.isVelocityExempt() || data.getTicksSinceVelocity() < 35
                || data.getLastDamageTime() > 0L && damageAge < 1500L && data.getAirTicks() > 0
                && data.getAirTicks() < 40);
        if (kbAir) {
            double ayKb = actualMotion.getY();
            double ahKb = earlyH;
            checkAirControl(player, data, ayKb, ahKb, to, from, event, isMobile);
            data.decrementBuffer(new String(decryptString("")), 0.9);
            data.decrementBuffer(new String(decryptString("")), 0.7);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetSimulationState();
            return;
        }
        if (recentLevitationEnd) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            return;
        }
        if (recentVehicleExit) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            return;
        }
        checkAirControl(player, data, actualY, actualH, to, from, event, isMobile);
        if (wallClimbContext && actualY > -0.24 && actualY < 0.42 && actualH < 0.42) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.resetMovementEWMA();
            data.resetConsecutiveDeviations();
            return;
        }
        checkVerticalPresets(player, data, actualY, actualH, to, from, event, isMobile);
        checkAirWalk(player, data, actualY, actualH, to, from, event, isMobile);
        checkExplosionFlight(player, data, actualY, actualH, to, from, event, isMobile);
        checkGravityReset(player, data, actualY, actualH, to, from, event, isMobile);
        if (this.plugin.isCheckEnabled(new String(decryptString("")),
                new String(decryptString("")))) {
            checkLevitation(player, data, actualY, actualH, to, from, event, isMobile);
        }
        checkAirDrift(player, data, actualY, actualH, to, from, event, isMobile);
        if (data.getMovementSettleTicks() > 0) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
            return;
        }
        boolean standingOnBoat = isStandingOnBoat(player, to) || isStandingOnBoat(player, from);
        if (standingOnBoat) {
            data.setLastStandingOnBoatTick(data.getTickCount());
        }
        // Velocity muafiyeti sırasında havada süzülme / jetpack darbesi tespiti
        if (data.isVelocityExempt() && data.getAirTicks() > 5 && !isMobile && !wallClimbContext) {
            double deltaY = Math.abs(actualY - data.getLastMotion().getY());
            boolean serverGround = isStandableGround(to) || isStandableGround(from)
                    || isColliding(to.clone().add(0.0, -0.12, 0.0));
            int ticksSinceVelocity = data.getTicksSinceVelocity();
            boolean recentVelocity = ticksSinceVelocity < 24 && !data.isVelocityExemptionRearming();
            boolean normalJumpArc = recentVelocity || data.getAirTicks() < 24 || actualY < 0.12;
            boolean jetpackPulse = !serverGround && !normalJumpArc && data.getAirTicks() > 24 && actualY > 0.12
                    && actualY < 0.42 && actualH > 0.05
                    && (deltaY < 0.01 || actualY > data.getLastMotion().getY() + 0.018);
            if (jetpackPulse) {
                double hoverExempt = data.getBuffer(new String(decryptString(""))) + 0.9;
                data.setBuffer(new String(decryptString("")), hoverExempt);
                data.incrementBuffer(new String(decryptString("")), 0.45);
                if (hoverExempt >= 3.4 && data.getBuffer(new String(decryptString(""))) >= 2.8) {
                    this.plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                            actualY, actualH, data.getAirTicks()),
                            event);
                    data.setBuffer(new String(decryptString("")), 1.2);
                    data.setBuffer(new String(decryptString("")), 1.2);
                }
            } else if (deltaY < 0.005 && actualY > -0.08) {
                double hoverExempt = data.getBuffer(new String(decryptString("")));
                data.setBuffer(new String(decryptString("")),
                        hoverExempt + (normalJumpArc ? 0.15 : 0.65));
                if (!normalJumpArc && hoverExempt > 3.2) {
                    this.plugin.sendAlert(player, new String(decryptString("")),
                            new String(decryptString("")),
                            event);
                }
            } else {
                data.setBuffer(new String(decryptString("")),
                        Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 0.2));
            }
        }
        if (!data.isMovementExempt() && !PlayerModes.inVehicle(player) && !player.isGliding()
                && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !player.hasPotionEffect(PotionEffectType.SLOWNESS) && !player.isSwimming()
                && !isLiquid(player.getLocation()) && !isNearLiquid(to) && !isNearLiquid(from)
                && data.getTickCount() - data.getLastLiquidTick() >= 20
                && data.getTickCount() - data.getLastWindChargeTick() >= 60
                && System.currentTimeMillis() - data.getLastFireworkBoost() >= 5000L && !standingOnBoat
                && data.getTickCount() - data.getLastStandingOnBoatTick() >= 20
                && System.currentTimeMillis() - data.getLastBlockPlace() >= 400L) {
            boolean normalSprintJumpArc = player.isSprinting() && data.getAirTicks() <= 14 && actualH <= 0.78
                    && actualY > -0.34
                    && (data.getGroundTicks() < 4 || isStandableGround(from)
                    || isStandableGround(to.clone().add(0.0, -0.55, 0.0)));
            boolean earlyJumpArc = data.getAirTicks() <= 6 && actualY > -0.18 && actualH <= 0.72
                    && (isStandableGround(from) || isStandableGround(to.clone().add(0.0, -0.65, 0.0)));
            boolean simGrace = (normalSprintJumpArc || earlyJumpArc) && !data.isLagSpiking()
                    && !data.isVelocityExempt() && !data.isTeleportExempt();
            boolean runningJumpGrace = player.isSprinting() && data.getAirTicks() <= 24 && actualH <= 0.9
                    && actualY > -0.62 && !data.isLagSpiking()
                    && !data.isVelocityExempt() && !data.isTeleportExempt() && (data.getGroundTicks() < 5
                    || isStandableGround(from) || isStandableGround(to.clone().add(0.0, -0.85, 0.0))
                    || isDownhillTerrain(player, from, to, actualMotion));
            // Simülasyon sapması değerlendirmesi
            if (simGrace && simDeviation < 2.1 || runningJumpGrace && simDeviation < 2.6) {
                data.setBuffer(new String(decryptString("")), 0.0);
                data.decrementBuffer(new String(decryptString("")), runningJumpGrace ? 0.55 : 0.35);
                data.decrementBuffer(new String(decryptString("")), 0.25);
                evaluator.recordLegitAction(player, new String(decryptString("")));
            } else if (simDeviation > 0.1) {
                double hDev = data.getBuffer(new String(decryptString("")));
                double vDev = data.getBuffer(new String(decryptString("")));
                String simCheckName = hDev > vDev * 1.5 ? new String(decryptString(""))
                        : new String(decryptString(""));
                boolean softAirMovement = simCheckName.equals(new String(decryptString("")))
                        && data.getAirTicks() <= 18 && actualH <= 0.82 && actualY > -0.42
                        && (player.isSprinting() || data.getGroundTicks() < 4);
                if (softAirMovement && simDeviation < 2.2) {
                    data.setBuffer(new String(decryptString("")), 0.0);
                    data.decrementBuffer(new String(decryptString("")), 0.25);
                    evaluator.recordLegitAction(player, new String(decryptString("")));
                } else if (simDeviation > 0.25) {
                    int blatantCount = (int) data.getBuffer(new String(decryptString("")));
                    data.setBuffer(new String(decryptString("")), blatantCount + 1);
                    if (blatantCount >= 2) {
                        this.plugin.sendAlert(player, simCheckName,
                                String.format(new String(decryptString("")),
                                simDeviation), event);
                        data.setBuffer(new String(decryptString("")), 0.0);
                        data.setBuffer(new String(decryptString("")), 0.5);
                    }
                } else {
                    data.setBuffer(new String(decryptString("")), 0.0);
                }
                double simAdd = simDeviation > 1.6 ? 1.2 : 0.6;
                data.incrementBuffer(new String(decryptString("")), simAdd);
                double buffer = data.getBuffer(new String(decryptString("")));
                if (buffer > 3.4) {
                    CombatTracker.FilterResult filterResult = evaluator.evaluate(player, simCheckName, simDeviation,
                            String.format(new String(decryptString("")),
                            simDeviation));
                    if (!filterResult.shouldFilter) {
                        this.plugin.sendAlert(player, simCheckName, String.format(new String(decryptString("")),
                                simDeviation, filterResult.adjustedConfidence), event);
                    }
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            } else {
                data.setBuffer(new String(decryptString("")), 0.0);
                data.decrementBuffer(new String(decryptString("")), 0.05);
                evaluator.recordLegitAction(player, new String(decryptString("")));
            }
            boolean isBuilding = now - data.getLastBlockPlace() < 1000L;
            float pitch = player.getLocation().getPitch();
            boolean looksBridging = pitch > 60.0F;
            boolean isPillar = isBuilding && actualY > 0.0 && actualH < 0.3;
            double jumpMotion = 0.41999998688697815;
            PotionEffect jumpEffect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (jumpEffect != null) {
                int amp = jumpEffect.getAmplifier();
                jumpMotion += (amp + 1) * 0.1;
            }
            boolean isRecentJump = Math.abs(actualY - jumpMotion) < 0.1 && data.getAirTicks() <= 3;
            boolean isNormalJump = !isBuilding && isRecentJump;
            boolean pillarJump = isBuilding && isRecentJump;
            boolean isJumpingPattern = !isBuilding && actualY > 0.3 && actualY < 0.6 && data.getAirTicks() <= 5;
            boolean isConsecutiveJumps = data.getGroundTicks() < 3 && actualY > 0.2 && data.getAirTicks() <= 5;
            if (pillarJump) {
                data.decrementBuffer(new String(decryptString("")), 0.3);
                return;
            }
            if (data.isBedrockPlayer()) {
                return;
            }
            if (isPillar) {
                data.decrementBuffer(new String(decryptString("")), 0.25);
                return;
            }
            if (isBuilding && looksBridging) {
                data.decrementBuffer(new String(decryptString("")), 0.2);
                return;
            }
            if (isNormalJump || isJumpingPattern || isConsecutiveJumps) {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
            checkAirMotionPattern(player, data, actualY, actualH, to, from, event, isMobile);

            // Yer sahteciliği: istemci yerde diyor, sunucu zemin bulamıyor
            boolean clientOnGround = data.isClientOnGround();
            boolean looseSupport = hasLooseSupport(data, to) || hasLooseSupport(data, from);
            boolean serverOnGround = looseSupport || isStandableGround(to) || isStandableGround(from)
                    || isColliding(to.clone().add(0.0, -0.1, 0.0));
            if (clientOnGround && !serverOnGround && !data.isOnSlabOrStair() && !isMobile) {
                boolean flatHistory = countFlatMotionSamples(data, 0.035, 7) >= 5;
                boolean recentPlacement = System.currentTimeMillis() - data.getLastBlockPlace() < 1200L;
                double expectedVanillaY = (data.getPrevYMotion() - 0.08) * 0.9800000190734863;
                boolean vanillaAscent = actualY > 0.0 && data.getPrevYMotion() > actualY
                        && Math.abs(actualY - expectedVanillaY) < 0.035;
                boolean airWalkSpoof = Math.abs(actualY) < 0.04 && actualH > 0.09 && data.getAirTicks() > 6
                        && data.getInvalidGroundTicks() > 6 && flatHistory && !recentPlacement;
                if (!vanillaAscent && actualMotion.getY() >= 0.0 || airWalkSpoof) {
                    double add = airWalkSpoof ? 1.2 : 0.8;
                    if (airWalkSpoof && actualH < 0.25 && data.getAirTicks() < 15) {
                        add *= 0.4;
                    } else if (airWalkSpoof) {
                        if (actualH < 0.3 && data.getAirTicks() < 20) {
                            add *= 0.55;
                        }
                    }
                    boolean nearWater = isLiquid(to) || isLiquid(from) || isNearLiquid(to) || isNearLiquid(from);
                    if (!nearWater) {
                        data.incrementBuffer(new String(decryptString("")), add);
                        if (data.getBuffer(new String(decryptString(""))) > (airWalkSpoof ? 3.5 : 3.0)) {
                            this.plugin.sendAlert(player, new String(decryptString("")),
                                    airWalkSpoof
                                            ? String.format(new String(decryptString("")), actualH, actualY)
                                            : new String(decryptString("")),
                                    event);
                            data.setBuffer(new String(decryptString("")), 1.5);
                        }
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.5);
                    }
                }
            }
            boolean nearWall = isNearWall(to) && actualY > 0.0;
            if (nearWall) {
                data.decrementBuffer(new String(decryptString("")), 0.05);
            }
            if (data.getAirTicks() < 1) {
                data.decrementBuffer(new String(decryptString("")), 0.05);
                return;
            }
            if (!isLiquid(to) && !isLiquid(from) && !isClimbable(to)
                    && !isNearLiquid(to) && !isNearLiquid(from) && !player.isGliding()
                    && now - data.getLastGlideTime() >= 3000L
                    && now - data.getLastFireworkBoost() >= 5000L) {
                // Yerçekimi tahmini: (sonY - 0.08) * 0.98
                double lastY = data.getLastMotion().getY();
                double exactGravity = 0.08;
                double exactDrag = 0.9800000190734863;
                double expectedY = (lastY - exactGravity) * exactDrag;
                if (Math.abs(expectedY) < 0.005) {
                    expectedY = 0.0;
                }
                double jumpMotionCheck = 0.41999998688697815;
                PotionEffect jumpCheckEffect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
                if (jumpCheckEffect != null) {
                    int amp = jumpCheckEffect.getAmplifier();
                    jumpMotionCheck += (amp + 1) * 0.1;
                }
                boolean isJump = data.getAirTicks() <= 2 && Math.abs(actualY - jumpMotionCheck) < 0.05;
                boolean nearSolid = isNearComplexBlock(to) || isNearComplexBlock(from) || isNearWall(to)
                        || isNearWall(from) || hasWallContact(to) || hasWallContact(from)
                        || isColliding(to.clone().add(0.0, 1.8, 0.0))
                        || isColliding(to.clone().add(0.0, -0.1, 0.0));
                boolean onSoulSand = false;
                try {
                    Block sb = to.clone().subtract(0.0, 0.3, 0.0).getBlock();
                    String sn = sb.getType().name();
                    onSoulSand = sn.contains(new String(decryptString("")))
                            || sn.contains(new String(decryptString("")));
                    if (!onSoulSand) {
                        sb = from.clone().subtract(0.0, 0.3, 0.0).getBlock();
                        sn = sb.getType().name();
                        onSoulSand = sn.contains(new String(decryptString("")))
                                || sn.contains(new String(decryptString("")));
                    }
                } catch (Throwable e) {}
                if (onSoulSand) {
                    nearSolid = true;
                    data.decrementBuffer(new String(decryptString("")), 0.8);
                    data.decrementBuffer(new String(decryptString("")), 0.8);
                    data.resetSimulationState();
                    return;
                }
                boolean downhillTerrain = isDownhillTerrain(player, from, to, actualMotion);
                double tolerance = computeVerticalTolerance(data, isMobile ? 0.1 : 0.06);
                if (nearSolid) {
                    tolerance += 0.04;
                }
                if (isBuilding) {
                    tolerance += 0.1;
                }
                if (downhillTerrain) {
                    tolerance += 0.12;
                }
                // Son hareketlerde düz (Y ~ 0) hava örnekleri sayılır
                int flatAirSamples = 0;
                int stableHoverSamples = 0;
                for (Vector sample : data.getMotionHistory()) {
                    if (Math.abs(sample.getY()) < 0.025) {
                        flatAirSamples++;
                    }
                    double sampleH = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
                    if (Math.abs(sample.getY()) < 0.025 && sampleH >= 0.18 && sampleH <= 0.42) {
                        stableHoverSamples++;
                    }
                    if (flatAirSamples >= 4 && stableHoverSamples >= 3) {
                        break;
                    }
                }
                boolean zeroGravityHover = data.getAirTicks() >= 14 && Math.abs(actualY) <= 0.025
                        && expectedY < -0.03 && !isJump && data.getAirTicks() > 16;
                boolean stableHorizontalHover = data.getAirTicks() >= 12 && Math.abs(actualY) <= 0.025
                        && actualH >= 0.18 && actualH <= 0.42 && stableHoverSamples >= 3
                        && data.getAirTicks() >= 12;
                boolean matchesPhysics = Math.abs(actualY - expectedY) < tolerance || isJump || pillarJump
                        || isNormalJump || isJumpingPattern || isConsecutiveJumps;
                if (zeroGravityHover || stableHorizontalHover) {
                    matchesPhysics = false;
                }
                if (data.getAirTicks() <= 2) {
                    data.decrementBuffer(new String(decryptString("")), 0.1);
                    return;
                }
                if (downhillTerrain && actualY <= 0.08 && actualY >= -0.36
                        && Math.abs(actualY) > 0.03) {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                    data.resetSimulationState();
                    return;
                }
                boolean wallJumpDescent = nearSolid && data.getAirTicks() <= 22 && actualY < 0.0
                        && actualY > -0.28 && actualH < 0.45 && Math.abs(actualY) > 0.03;
                if (wallJumpDescent) {
                    data.decrementBuffer(new String(decryptString("")), 0.45);
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                    data.decrementBuffer(new String(decryptString("")), 0.25);
                    data.resetSimulationState();
                    return;
                }
                boolean verticalHoverLike = data.getAirTicks() > 4 && Math.abs(actualY) < 0.025
                        && expectedY < -0.02 && flatAirSamples >= 2;
                boolean verticalMotionMismatch = data.getAirTicks() > 5
                        && Math.abs(actualY - expectedY) > tolerance + 0.08
                        && actualY > expectedY + 0.06
                        && (!nearSolid || actualY > 0.5 || zeroGravityHover) && !downhillTerrain
                        && (!(actualY > 0.25 && actualY < 0.55) || data.getAirTicks() > 10);
                boolean recentCombatAir = isRecentCombatAir(player, data, actualY, actualH);
                if (recentCombatAir && !stableHorizontalHover && !zeroGravityHover) {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                    data.decrementBuffer(new String(decryptString("")), 0.25);
                    data.resetSimulationState();
                    return;
                }
                if (stableHorizontalHover && !isMobile && data.getAirTicks() >= 12) {
                    double add = 1.2;
                    if (stableHoverSamples >= 4) {
                        add += 0.5;
                    }
                    data.incrementBuffer(new String(decryptString("")), add);
                    if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                        this.plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                actualY, actualH, data.getAirTicks(), stableHoverSamples), event);
                        data.setBuffer(new String(decryptString("")), 1.2);
                    }
                } else if (!matchesPhysics && !isMobile && actualY >= -0.5 && expectedY >= -0.5
                        && (verticalHoverLike || verticalMotionMismatch || zeroGravityHover)
                        && data.getAirTicks() >= 10) {
                    double increment = nearSolid && !zeroGravityHover ? 0.5 : 1.2;
                    if (zeroGravityHover) {
                        increment = 1.4;
                    }
                    if (data.getAirTicks() < 12) {
                        increment *= 0.45;
                    }
                    data.incrementBuffer(new String(decryptString("")), increment);
                    if (actualMotion.getY() > 0.0 && !isJump && data.getAirTicks() > 8) {
                        data.incrementBuffer(new String(decryptString("")), 0.2);
                    }
                    if (data.getBuffer(new String(decryptString(""))) > (zeroGravityHover ? 4.5 : 5.0)) {
                        this.plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                actualY, expectedY, data.getAirTicks()), event);
                        data.setBuffer(new String(decryptString("")), 1.5);
                    }
                } else if (Math.abs(actualMotion.getY()) < 0.025 && data.getAirTicks() > 12
                        && flatAirSamples >= 4 && !downhillTerrain && !isMobile) {
                    double add = nearSolid ? 0.7 : 1.1;
                    data.incrementBuffer(new String(decryptString("")), add);
                    if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                        this.plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                actualMotion.getY(), actualH, data.getAirTicks()), event);
                        data.setBuffer(new String(decryptString("")), 1.2);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.15);
                }
                // Düşüş sırasında ani yavaşlama (düşme hasarı sıfırlama)
                if (data.getAirTicks() > 6 && actualY > -0.02 && actualY < 0.0 && lastY < -0.04
                        && !isMobile && !data.isLagSpiking()) {
                    boolean nearWater = isLiquid(to) || isLiquid(from) || isNearLiquid(to)
                            || isNearLiquid(from);
                    boolean onSoftLanding = isSoftLanding(to) || isSoftLanding(from);
                    if (!nearWater && !onSoftLanding) {
                        data.incrementBuffer(new String(decryptString("")), 1.2);
                        double buffer = data.getBuffer(new String(decryptString("")));
                        if (buffer > 3.5) {
                            this.plugin.sendAlert(player, new String(decryptString("")),
                                    String.format(new String(decryptString("")),
                                    actualY, lastY, data.getAirTicks()), event);
                            data.setBuffer(new String(decryptString("")), 1.5);
                        }
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.5);
                    }
                }
                // Havada yatay hız sınırı
                if (data.getAirTicks() > 8 && !isMobile) {
                    double flySpeedAttr = getFlySpeedAttribute(player);
                    double maxH = player.isSprinting() ? 0.55 : 0.42;
                    maxH += (flySpeedAttr - 0.1) / 0.1 * 0.08;
                    maxH += Math.min(0.08, Math.max(0, data.getPing() - 80) * 0.0004);
                    if (data.getAirTicks() <= 30) {
                        maxH += 0.08;
                    }
                    if (player.isSprinting()) {
                        maxH += 0.04;
                    }
                    boolean isSprintJumpCoast = player.isSprinting() && data.getAirTicks() <= 16;
                    double airExcess = actualH - maxH;
                    if (airExcess > 0.06 && actualY > -0.1 && !isSprintJumpCoast) {
                        data.incrementBuffer(new String(decryptString("")),
                                0.8 + airExcess * 4.0);
                        if (data.getBuffer(new String(decryptString(""))) > 3.2) {
                            this.plugin.sendAlert(player, new String(decryptString("")),
                                    String.format(new String(decryptString("")),
                                    actualH, maxH, data.getAirTicks()), event);
                            data.setBuffer(new String(decryptString("")), 1.2);
                        }
                    }
                }
                return;
            }
            data.decrementBuffer(new String(decryptString("")), 0.1);
            return;
        }
        if (wallClimbContext && actualY > -0.12 && actualY < 0.42) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }
        if (standingOnBoat) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.resetSimulationState();
        }
        if (isMovementGraceActive(player, data)) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 0.2);
        } else {
            data.setBuffer(new String(decryptString("")), 0.0);
        }
        data.decrementBuffer(new String(decryptString("")), 0.1);
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            data.resetSimulationState();
        }
    }
}
