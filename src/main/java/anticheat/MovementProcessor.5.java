package anticheat;

import com.alpha.novaac.Main;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {

    private final Main plugin;

    public void handleSpeedCheck(Player player, PlayerData data, org.bukkit.util.Vector actualMotion,
            double actualH_real, Location from, Location to, boolean isActuallyOnGround, PlayerMoveEvent event) {
        if (MovementDispatcher.packetPipelineMovementActive(plugin))
            return;
        double actualH = actualH_real;
        if (actualH > 0.55) {
            double ratio = actualH_real / 0.42;
            if (ratio > 1.25)
                actualH = actualH_real / ratio;
        }
        boolean isMobile = data.isMobile();
        long now = System.currentTimeMillis();
        boolean isVerifiedStep = StepVerifier.isVerifiedStep(data, from, to,
                actualMotion.getX(), actualMotion.getY(), actualMotion.getZ(),
                data.wasLastOnGround(), isActuallyOnGround);
        boolean isOnLadderForBypass = player.isClimbing()
                || data.getBuffer(new String(decryptString(""))) > 0.0
                || isClimbable(from) || isClimbable(to);
        if (!isOnLadderForBypass) {
            if (isNearClimbable(from) && actualMotion.getY() <= 0.08)
                isOnLadderForBypass = true;
            else if (isNearClimbable(to) && actualMotion.getY() <= 0.08)
                isOnLadderForBypass = true;
        }
        boolean fallingClearly = data.getAirTicks() >= 8
                && actualMotion.getY() < -0.55
                && actualH <= 0.70
                && !isOnLadderForBypass;

        if (isOnLadderForBypass) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.decrementBuffer(new String(decryptString("")), 0.55);
            return;
        }
        boolean elytraInertiaActive = player.isGliding()
                || (now - data.getVerifiedGlideTime()) < 2500L
                || (now - data.getLastGlideTime()) < 4000L
                || (data.getElytraLandingTime() > 0 && (now - data.getElytraLandingTime()) < 5000L)
                || (now - data.getLastFireworkBoost()) < 5000L;
        // Blatant hard caps; a buffered but not yet alerting violation skips the rest of these checks.
        farmChecks:
        if (!isMobile && !PlayerModes.inVehicle(player) && player.getVehicle() == null && !player.isSwimming()
                && !player.isGliding() && !player.isRiptiding()
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !data.isTeleportExempt()
                && now - data.getLastVehicleExitTime() >= 5000L && !elytraInertiaActive) {
            boolean insideCeiling = isSolid(to.clone().add(0, 2.0, 0))
                    || isSolid(to.clone().add(0, 1.8, 0));
            double verifiedStepBonus = isVerifiedStep ? 0.10 : 0.0;
            double farmMul = 1.0;
            double farmBuffer = 0.0;
            double farmJumpBonus = 0.0;
            try {
                farmMul = MovementModifiers3.movementSpeedMultiplier(player);
                farmBuffer += MovementModifiers3.horizontalUncertainty(player);
                farmJumpBonus = MovementModifiers3.jumpHorizontalBoost(player);
            } catch (Throwable ignored1) {
            }
            double farmGroundHardCap = (insideCeiling ? 0.90 : 0.85) * farmMul + verifiedStepBonus + farmBuffer
                    + farmJumpBonus;
            double farmAirHardCap = (insideCeiling ? 0.95 : 0.90) * farmMul + verifiedStepBonus + farmBuffer + farmJumpBonus;

            boolean hasActiveKnockback = data.isVelocityExempt()
                    || now - data.getLastVelocityTime() < 1800L
                    || now - data.getLastDamageTime() < 1800L
                    || data.getTicksSinceVelocity() < 28
                    || data.hasRecentExplosionVelocity()
                    || now - data.getLastExplosionTime() < 2500L;
            boolean recentServerLag = data.isLagSpiking()
                    || data.getPingVariance() > 80.0
                    || data.getPing() > 200;

            if (!hasActiveKnockback && !recentServerLag
                    && actualH > farmGroundHardCap && data.getAirTicks() <= 1) {
                boolean validAirborne = isValidAirborneMove(player, data, from, to, actualMotion, actualH);
                if (!validAirborne) {
                    data.incrementBuffer(new String(decryptString("")), actualH >= 0.55 ? 3.0 : 1.5);
                    if (data.getBuffer(new String(decryptString("")))
                            >= 1.0 || actualH >= 0.95 * farmMul) {
                        double movementSpeed = getMovementSpeed(player);
                        double maxG = Math.max(0.15, movementSpeed * 1.3);
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString(""))
                                        ,
                                        actualH, maxG, insideCeiling),
                                event);
                        data.setBuffer(new String(decryptString("")), 0.0);
                        data.setBuffer(new String(decryptString("")), 0.3);
                        data.setBuffer(new String(decryptString("")),
                                Math.max(data.getBuffer(
                                        new String(decryptString(""))), 8.0));
                        return;
                    }
                    break farmChecks;
                }
            }

            if (!hasActiveKnockback && !recentServerLag
                    && actualH > farmAirHardCap
                    && data.getAirTicks() > 2
                    && !isValidAirborneMove(player, data, from, to, actualMotion, actualH)) {
                data.incrementBuffer(new String(decryptString("")),
                        actualH >= 0.55 ? 3.0 : 1.5);
                if (data.getBuffer(new String(decryptString("")))
                        >= 2.5 || actualH >= 1.35 * farmMul) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    actualH, data.getAirTicks(), insideCeiling),
                            event);
                    data.setBuffer(new String(decryptString("")), 0.0);
                    data.setBuffer(new String(decryptString("")), 0.3);
                    data.setBuffer(new String(decryptString("")),
                            Math.max(data.getBuffer(
                                    new String(decryptString(""))), 8.0));
                    return;
                }
                break farmChecks;
            }
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }

        boolean recentCombat = (now - data.getLastDamageTime()) < 1800L
                || (now - data.getLastVelocityTime()) < 1600L
                || data.getTicksSinceVelocity() < 28;
        boolean combatAirborneKnockback = recentCombat
                && data.getAirTicks() > 0
                && data.getAirTicks() <= 25;
        if (!data.isMovementExempt() && !PlayerModes.inVehicle(player) && player.getVehicle() == null
                && !player.isSwimming() && !player.isGliding() && !player.isRiptiding()
                && now - data.getLastRiptideTime() >= 3000L
                && !data.isVelocityExempt() && !combatAirborneKnockback
                && !(recentCombat && actualH < 0.85)
                && now - data.getLastLungeTime() >= 1200L
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !isLiquid(to) && !isLiquid(from)
                && now - data.getLastExplosionTime() >= 3500L
                && !data.hasRecentExplosionVelocity()
                && now - data.getLastUseItemTime() >= 1200L
                && now - data.getLastBlockInteractionTime() >= 900L
                && !elytraInertiaActive) {

            if (data.getBuffer(new String(decryptString(""))) <= 3.0
                    && now - data.getLastVehicleExitTime() >= 5000L) {
                double baseSpeed = getMovementSpeed(player);
                org.bukkit.util.Vector lastMot = data.getLastMotion();
                double hStart = Math.sqrt(lastMot.getX() * lastMot.getX() + lastMot.getZ() * lastMot.getZ());
                boolean isSprinting = player.isSprinting();
                if (!isSprinting) {
                    java.util.List<Long> toggles = data.getSprintToggleTimes();
                    if (!toggles.isEmpty() && (now - toggles.get(0)) < 300L)
                        isSprinting = true;
                    else if ((now - data.getLastAttackTime()) < 250L)
                        isSprinting = true;
                    else if (hStart > 0.235)
                        isSprinting = true;
                }
                double slipFrom = (double) getSlipperiness(from);
                double fFrom = slipFrom * 0.91f;
                double targetMomentum = 0.16277136 / (fFrom * fFrom * fFrom);
                double targetWS = baseSpeed * targetMomentum;
                if (isSprinting)
                    targetWS *= 1.3;
                if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                    int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
                    targetWS *= (1.0 - (0.15 * (amp + 1)));
                }
                targetWS = Math.max(0.0, targetWS);
                double maxPossibleAir = (baseSpeed * 1.3) / (1.0 - fFrom);
                if (maxPossibleAir < 0.15)
                    maxPossibleAir = 0.15;
                double expected = 0.2857671997172534;
                if (isSprinting) {
                    expected = 0.2857671997172534;
                } else {
                    expected = 0.22;
                }
                if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                    int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                    expected += (amp + 1) * 0.06;
                }
                double baseG = isSprinting ? 0.13 : 0.10;
                if (baseSpeed > baseG)
                    expected += (baseSpeed - baseG) * 3.5;
                double exJumpFinal = expected + (isSprinting ? 0.38 : 0.18);
                double rawSpeedAbsoluteMax = (expected * 1.55) + (isSprinting ? 0.12 : 0.04);
                double expAir;
                if (isActuallyOnGround && data.getAirTicks() <= 0) {
                    double airStartH = Math.min(hStart, expected);
                    expAir = (airStartH * fFrom) + targetWS;
                    expAir = Math.min(expAir, expected * 1.06);
                    double frictionOnlyMaxAir = (expected * fFrom) + targetWS;
                    expAir = Math.min(expAir, frictionOnlyMaxAir * 1.06);
                    java.util.List<Long> toggles = data.getSprintToggleTimes();
                    boolean recentSprintToggleAbsolute = !toggles.isEmpty()
                            && System.currentTimeMillis() - toggles.get(0) < 150L;
                    double slipTo = (double) getSlipperiness(to);
                    double fTo = slipTo * 0.91f;
                    boolean justLanded = data.getGroundTicks() <= 1;
                    MovementPrediction.PredictionContext predictionCtx = new MovementPrediction.PredictionContext(
                            airStartH, fFrom, fTo, baseSpeed, isSprinting, recentSprintToggleAbsolute, justLanded);
                    double bestCaseGround = MovementPrediction.bestCaseExpected(predictionCtx);
                    expAir = Math.max(expAir, Math.min(bestCaseGround, exJumpFinal));
                } else {
                    double jumpReferenceDrag = data.getAirTicks() <= 1 ? exJumpFinal
                            : rawSpeedAbsoluteMax;
                    double airStartH = Math.min(hStart, expected);
                    expAir = (airStartH * 0.91f) + (isSprinting ? 0.026 : 0.02);
                    if (data.getAirTicks() <= 1 && isSprinting && actualMotion.getY() > 0.0)
                        expAir += 0.20;
                    double frictionOnlyAir = (expected * 0.91f) + (isSprinting ? 0.026 : 0.02);
                    if (data.getAirTicks() <= 1 && isSprinting)
                        frictionOnlyAir = Math.min(jumpReferenceDrag, expected + 0.18);
                    expAir = Math.min(expAir, jumpReferenceDrag);
                    expAir = Math.min(expAir, frictionOnlyAir * 1.06);
                }
                double tolerance = computeTolerance(data, isMobile ? 0.14 : 0.045);
                if (isVerifiedStep)
                    tolerance += 0.10;
                if (player.hasPotionEffect(PotionEffectType.SPEED))
                    tolerance += (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.04;
                if (data.getAirTicks() > 0 && isSprinting)
                    tolerance += 0.06;
                if (data.getAirTicks() > 0 && data.getAirTicks() <= 16)
                    tolerance += 0.05; // ticks 1-16
                boolean nearCeiling_heapJump = isSolid(to.clone().add(0, 2.0, 0))
                        || isSolid(to.clone().add(0, 1.8, 0))
                        || isSolid(to.clone().add(0, 2.1, 0));
                if (nearCeiling_heapJump) {
                    tolerance += 0.15;
                    expAir += 0.08;
                }
                // Absolute horizontal cap by movement phase: jump tick, airborne, or on ground.
                double universalMaxHAir;
                if (data.getAirTicks() <= 1)
                    universalMaxHAir = exJumpFinal;
                else if (data.getAirTicks() > 0)
                    universalMaxHAir = rawSpeedAbsoluteMax;
                else
                    universalMaxHAir = (expected * 1.12);
                double movementEnvelopeMaxH = (expected * 1.25) + (isSprinting ? 0.08 : 0.0);
                if (fallingClearly) {
                    double recentlyMeasuredQuick = Math.max(hStart,
                            Math.hypot(data.getSimVelX(), data.getSimVelZ()));
                    movementEnvelopeMaxH = Math.max(movementEnvelopeMaxH,
                            Math.min(0.70, recentlyMeasuredQuick + 0.07));
                    tolerance += 0.05;
                }
                if (player.hasPotionEffect(PotionEffectType.SPEED))
                    movementEnvelopeMaxH += (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.07;
                double tolerantMaxHAir = Math.min(universalMaxHAir, movementEnvelopeMaxH);
                if (now - data.getLastDamageTime() < 1200L
                        || now - data.getLastVelocityTime() < 1000L
                        || data.getTicksSinceVelocity() < 16) {
                    tolerantMaxHAir = Math.max(tolerantMaxHAir, rawSpeedAbsoluteMax + 0.12);
                    tolerantMaxHAir = Math.min(tolerantMaxHAir, movementEnvelopeMaxH + 0.18);
                    tolerance += 0.08;
                }
                if (actualH > tolerantMaxHAir + tolerance && !isMobile) {
                    if (fallingClearly) {
                        double fallH = Math.max(hStart, Math.hypot(data.getSimVelX(), data.getSimVelZ()));
                        double airEnvelope = Math.min(0.70, fallH + 0.07);
                        if (actualH <= airEnvelope) {
                            data.decrementBuffer(new String(decryptString("")), 0.60);
                            data.decrementBuffer(new String(decryptString("")), 0.60);
                            return;
                        }
                    }
                    double excess = actualH - (tolerantMaxHAir + tolerance);
                    if (excess >= 0.02) {
                        double absInc = excess < 0.08
                                ? 0.80 + (excess * 4.0)
                                : 2.00 + (excess * 8.0);
                        data.incrementBuffer(new String(decryptString("")), absInc);
                        data.incrementBuffer(new String(decryptString("")),
                                excess < 0.08 ? 1.0 : 2.0);
                        double absAlert = excess >= 0.15 ? 1.0 : (excess >= 0.08 ? 1.5 : 2.2);
                        if (data.getBuffer(new String(decryptString("")))
                                >= absAlert || data.getBuffer(
                                        new String(decryptString("")))
                                        >= 2.5
                                || excess >= 0.25) {
                            plugin.sendAlert(player,
                                    new String(decryptString("")),
                                    String.format(
                                            new String(decryptString("")),
                                            actualH, (tolerantMaxHAir + tolerance), excess, data.getAirTicks()),
                                    event);
                            data.setBuffer(new String(decryptString("")), 0.4);
                            data.setBuffer(
                                    new String(decryptString("")),
                                    0.8);
                        }
                    }
                }
                double modMul_f = 1.0;
                try {
                    modMul_f = MovementModifiers3.movementSpeedMultiplier(player);
                } catch (Throwable ignored2) {
                }
                double modBuf_f = 0.0;
                try {
                    modBuf_f = MovementModifiers3.horizontalUncertainty(player);
                } catch (Throwable ignored3) {
                }
                double modJump_f = 0.0;
                try {
                    modJump_f = MovementModifiers3.jumpHorizontalBoost(player);
                } catch (Throwable ignored4) {
                }
                double blatantGroundCap = (nearCeiling_heapJump ? 0.90 : 0.85) * modMul_f + modJump_f + modBuf_f;
                if (actualH > blatantGroundCap && !isMobile) {
                    if (data.getAirTicks() <= 1 && !isValidAirborneMove(player, data, from, to, actualMotion, actualH)) {
                        data.incrementBuffer(new String(decryptString("")),
                                actualH >= 0.55 ? 3.0 : 1.5);
                        if (data.getBuffer(new String(decryptString("")))
                                >= 1.0 || actualH >= 0.95 * modMul_f) {
                            plugin.sendAlert(player,
                                    new String(decryptString("")),
                                    String.format(new String(
                                            decryptString("")),
                                            actualH, maxPossibleAir, nearCeiling_heapJump),
                                    event);
                            data.setBuffer(
                                    new String(decryptString("")),
                                    0.0);
                            data.setBuffer(
                                    new String(decryptString("")),
                                    0.3);
                        }
                        return;
                    }
                }
                double blatantAirCap = (nearCeiling_heapJump ? 1.00 : 0.95) * modMul_f + modJump_f + modBuf_f + 0.08;
                boolean isJumpBlather_f = checkVerticalMotion(data, actualMotion);
                boolean isDraggingSpeedfull = data.getAirTicks() > 10 && actualH > 0.66 && actualMotion.getY() > -0.08;
                boolean recentHighKnockback = data.hasRecentExplosionVelocity()
                        || (System.currentTimeMillis() - data.getLastExplosionTime()) < 5000L
                        || (System.currentTimeMillis() - data.getLastVelocityTime()) < 3000L;
                if (actualH > blatantAirCap && data.getAirTicks() > 2 && !isMobile) {
                    if (recentHighKnockback) {
                    } else if (isValidAirborneMove(player, data, from, to, actualMotion, actualH)) {
                    } else {
                        data.incrementBuffer(new String(decryptString("")), 1.25);
                        if (data.getBuffer(new String(decryptString("")))
                                >= 1.0) {
                            String check = (!isJumpBlather_f && !isDraggingSpeedfull)
                                    ? new String(
                                            decryptString(""))
                                    : new String(decryptString(""));
                            plugin.sendAlert(player, check,
                                    String.format(new String(
                                            decryptString("")),
                                            actualH, data.getAirTicks(), nearCeiling_heapJump),
                                    event);
                            data.setBuffer(
                                    new String(decryptString("")),
                                    0.0);
                            data.setBuffer(
                                    new String(decryptString("")),
                                    0.5);
                        }
                        return;
                    }
                }
                data.decrementBuffer(new String(decryptString(""))
                        , 0.08);

                if (actualH > expAir + tolerance) {
                    data.incrementBuffer(new String(decryptString(""))
                            , 1.25);
                    if (data.getBuffer(
                            new String(decryptString("")))
                            > 12.0) {
                        data.incrementBuffer(new String(decryptString(""))
                                , 1.0);
                        data.setBuffer(new String(decryptString(""))
                                , 8.0);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString(""))
                            , 0.5);
                }

                double relTolerance = tolerance + 0.05;
                boolean insideNormalBhopWindow = !isMobile && actualH <= 0.42 && actualH >= 0.20;

                if (actualH > expAir + relTolerance) {
                    double exceed = actualH - (expAir + relTolerance);
                    if (exceed >= 0.018 && (!insideNormalBhopWindow || exceed >= 0.028)) {
                        boolean physicallySuspicious = data.getAirTicks() <= 1
                                && actualH > 1.0;
                        if (exceed > 0.22 && !isMobile && !data.isLagSpiking()
                                && (isJumpBlather_f || isDraggingSpeedfull
                                        || physicallySuspicious)) {
                            data.incrementBuffer(
                                    new String(decryptString("")),
                                    0.70);
                            if (data.getBuffer(new String(
                                    decryptString("")))
                                    > 2.80) {
                                String check = (!isJumpBlather_f && !isDraggingSpeedfull)
                                        ? new String(
                                                decryptString(""))
                                        : new String(
                                                decryptString(""));
                                plugin.sendAlert(player, check,
                                        String.format(new String(
                                                decryptString("")),
                                                actualH,
                                                (expAir + relTolerance)),
                                        event);
                                data.setBuffer(
                                        new String(decryptString("")),
                                        0.0);
                                data.setBuffer(new String(
                                        decryptString("")),
                                        0.5);
                            }
                            return;
                        }

                        boolean hardSpeedformFlag = data.getBuffer(new String(
                                decryptString("")))
                                > 7.0;
                        boolean repeatedSprintBurstOverflow = data.getBhopStreak() > 14 && exceed > 0.05;
                        boolean speedformMagnitudeLow = !isMobile && actualH < 0.60
                                && exceed < 0.12
                                && !hardSpeedformFlag
                                && !repeatedSprintBurstOverflow;

                        boolean isSprintBurst = !isMobile && actualH < 0.60 && !hardSpeedformFlag
                                && (data.getAirTicks() > 0 && data.getAirTicks() <= 14
                                        || !(!insideNormalBhopWindow
                                                && !isValidSprintJump(player, from, to, actualMotion)
                                                && !isNearComplexBlock(to) && !isNearComplexBlock(from)
                                                && !data.isOnSlabOrStair()
                                                && now - data.getLastDamageTime() >= 2000L
                                                && data.getBhopStreak() < 2));

                        if (speedformMagnitudeLow || insideNormalBhopWindow) {
                            double softSpeedPreviousBuffer = Math.min(0.35,
                                    0.08 + (exceed * 1.20));
                            data.incrementBuffer(new String(decryptString("")),
                                    softSpeedPreviousBuffer);
                            double softBufferInc = Math.min(0.45, 0.10 + (exceed * 1.50));
                            data.incrementBuffer(
                                    new String(decryptString("")),
                                    softBufferInc);
                        } else {
                            data.decrementBuffer(new String(
                                    decryptString("")),
                                    0.15);
                            double inc = isMobile ? 1.0
                                    : 0.45 + (exceed * 3.5);
                            if (repeatedSprintBurstOverflow && exceed > 0.04)
                                inc *= 1.25;

                            if (isSprintBurst)
                                inc *= 0.40;

                            if (!isMobile && data.getAirTicks() > 0 && data.getAirTicks() <= 14
                                    && actualH < 0.60)
                                inc *= 0.55;

                            if (!isMobile && exceed > 0.10)
                                inc += 0.15;

                            if (isSprintBurst)
                                inc = Math.min(inc, 0.40);

                            data.incrementBuffer(new String(
                                    decryptString("")),
                                    inc);
                        }

                        double buffThreshold = (isSprintBurst || insideNormalBhopWindow) ? 5.5 : 3.8;
                        if (data.getBuffer(new String(
                                decryptString("")))
                                >= buffThreshold) {
                            String check = (!isJumpBlather_f && !isDraggingSpeedfull)
                                    ? new String(
                                            decryptString(""))
                                    : new String(
                                            decryptString(""));
                            plugin.sendAlert(player, check,
                                    String.format(new String(
                                            decryptString("")),
                                            actualH,
                                            (expAir + relTolerance)),
                                    event);
                            data.setBuffer(new String(
                                    decryptString("")),
                                    Math.min(1.20, buffThreshold * 0.25));
                        }
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.2);
                        data.decrementBuffer(new String(decryptString("")), 0.12);
                    }
                } else {
                    double bufferDecay = data.getBuffer(new String(
                            decryptString("")))
                            > 5.0 ? 0.20 : 0.50;
                    data.decrementBuffer(new String(
                            decryptString("")),
                            bufferDecay);
                    data.decrementBuffer(new String(
                            decryptString("")),
                            0.40);
                }
                return;
            }
        }
        data.decrementBuffer(new String(decryptString(""))
                , 0.25);
        data.decrementBuffer(new String(decryptString(""))
                , 0.60);
        data.decrementBuffer(new String(decryptString(""))
                , 0.60);
    }

}
