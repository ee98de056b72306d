package anticheat;

import com.alpha.novaac.Main;
import java.util.ArrayList;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {
    
    private final Main plugin;

    public void handleFastClimbCheck(Player player, PlayerData data, Location from, Location to, Vector actualMotion, PlayerMoveEvent event) {
        if (player == null || data == null || to == null || actualMotion == null) return;
        if (data.isVelocityExempt() || data.isTeleportExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetClimbExcessEwma();
            return;
        }
        if (data.isLagSpiking() || data.isMovementExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetClimbExcessEwma();
            return;
        }
        if (player.isGliding() || player.isSwimming() || player.isFlying() || PlayerStates.inVehicle(player)) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetClimbExcessEwma();
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetClimbExcessEwma();
            return;
        }

        Location effectiveFrom = from != null ? from : to.clone().subtract(actualMotion.getX(), actualMotion.getY(), actualMotion.getZ());
        double actualYMotion = actualMotion.getY();
        double deltaX = to.getX() - effectiveFrom.getX();
        double deltaZ = to.getZ() - effectiveFrom.getZ();
        double horizontalSpeed = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

        boolean directClimbable = isClimbable(to) || isClimbable(effectiveFrom);
        // Both positions are probed against the cached world; the result is recorded next to the direct check.
        boolean groundProbeClimbableTo = BlockSupport.isClimbable(data.getWorldCache(), to.getX(), to.getY(), to.getZ());
        boolean groundProbeClimbableFrom = BlockSupport.isClimbable(data.getWorldCache(), effectiveFrom.getX(), effectiveFrom.getY(), effectiveFrom.getZ());
        boolean groundProbeDirectClimbable = groundProbeClimbableTo || groundProbeClimbableFrom;
        CheckStats.recordFacadeShadow(new String(decryptString("")), directClimbable, groundProbeDirectClimbable);

        if (plugin.getConfig().getBoolean(new String(decryptString("")), false)) {
            directClimbable = groundProbeDirectClimbable;
        }

        boolean nearClimbable = directClimbable || isNearClimbable(to) || isNearClimbable(effectiveFrom);

        if (!nearClimbable) {
            for (double x = -0.5; x <= 0.5; x += 0.5) {
                for (double z = -0.5; z <= 0.5; z += 0.5) {
                    for (double y = -0.5; y <= 1.5; y += 0.5) {
                        if (isClimbable(to.clone().add(x, y, z))) { nearClimbable = true; break; }
                    }
                    if (nearClimbable) break;
                }
                if (nearClimbable) break;
            }
        }

        boolean nearWall = hasWallContact(to) || hasWallContact(effectiveFrom)
            || isNearWall(to) || isNearWall(effectiveFrom)
            || hasEnhancedWallContact(to) || hasEnhancedWallContact(effectiveFrom);

        boolean cameFromGround = data.wasLastOnGround();
        boolean isVerifiedStep = StepVerifier.isVerifiedStep(data, effectiveFrom, to,
                deltaX, actualYMotion, deltaZ, cameFromGround, true);

        if (!nearClimbable && !nearWall) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.resetClimbExcessEwma();
            return;
        }
        
        if (!nearClimbable && !player.isClimbing() && !directClimbable) {
            if (data.getBuffer(new String(decryptString(""))) > 0) {
                data.setBuffer(new String(decryptString("")), Math.max(0, data.getBuffer(new String(decryptString(""))) - 1.0));
                if (actualYMotion <= 0.05) {
                    data.decrementBuffer(new String(decryptString("")), 0.9);
                    data.resetClimbExcessEwma();
                    return;
                }
            }
            if (isStandingOnBlock(to) || isStandingOnBlock(effectiveFrom)) {
                data.decrementBuffer(new String(decryptString("")), 0.4);
                return;
            }
            if (data.getAirTicks() < 2) {
                data.decrementBuffer(new String(decryptString("")), 0.3);
                return;
            }
            if (actualYMotion <= 0.04) {
                data.decrementBuffer(new String(decryptString("")), 0.35);
                return;
            }
            if (isLiquid(to) || isLiquid(effectiveFrom) || isNearLiquid(to) || isNearLiquid(effectiveFrom)) {
                data.decrementBuffer(new String(decryptString("")), 0.5);
                return;
            }
            if (System.currentTimeMillis() - data.getLastBlockPlace() < 400) {
                data.decrementBuffer(new String(decryptString("")), 0.5);
                return;
            }
            if (data.getTicksSinceVelocity() < 20 || data.getTicksSinceServerVelocity() < 20) {
                data.decrementBuffer(new String(decryptString("")), 0.5);
                return;
            }

            ArrayList<Double> yMotions = new ArrayList<>();
            for (Vector v : data.getMotionHistory()) {
                if (v == null) continue;
                yMotions.add(v.getY());
            }
            if (yMotions.isEmpty() || Math.abs(yMotions.get(yMotions.size() - 1) - actualYMotion) > 0.0001) {
                yMotions.add(actualYMotion);
            }

            double previousMotion = findReferenceY(yMotions, actualYMotion, data);
            // Vanilla gravity step: subtract 0.08, then apply 0.98 drag.
            double expectedPhysicsMotion = (previousMotion - 0.08) * 0.98;
            double errorMargin = Math.abs(actualYMotion - expectedPhysicsMotion);
            int airTicks = data.getAirTicks();

            boolean matchesFallingPattern = matchesFreeFallPattern(yMotions) || isDescendingAfterPeak(yMotions, actualYMotion);
            if (matchesFallingPattern) {
                data.decrementBuffer(new String(decryptString("")), 0.7);
                return;
            }
            if (airTicks <= 10) {
                if (actualYMotion > 0.0 && actualYMotion < 0.48 && (actualYMotion <= previousMotion + 0.02 || errorMargin <= 0.1)) {
                    data.decrementBuffer(new String(decryptString("")), 0.65);
                    return;
                }
            }
            if (errorMargin <= 0.08 && actualYMotion <= previousMotion + 0.015) {
                data.decrementBuffer(new String(decryptString("")), 0.55);
                return;
            }

            boolean nonDecayingAscent = actualYMotion > 0.06
                && previousMotion > 0.02
                && actualYMotion >= previousMotion - 0.005
                && Math.abs(actualYMotion - previousMotion) > 0.0001
                && airTicks >= 6;

            boolean flatMotionHover = actualYMotion > 0.03
                && actualYMotion < 0.12
                && Math.abs(actualYMotion - previousMotion) < 0.025
                && airTicks >= 8;

            boolean impossibleRise = actualYMotion > previousMotion + 0.04
                && previousMotion > 0.02
                && airTicks >= 5
                && actualYMotion < 0.42;

            int sustainedAscentTicks = countSustainedAscent(yMotions);

            if (sustainedAscentTicks < 3 && !impossibleRise) {
                data.decrementBuffer(new String(decryptString("")), 0.4);
                return;
            }
            if (!nonDecayingAscent && !flatMotionHover && !impossibleRise) {
                data.decrementBuffer(new String(decryptString("")), 0.4);
                return;
            }

            double buffIncrease = 0.9;
            if (nonDecayingAscent) buffIncrease += 0.7;
            if (flatMotionHover) buffIncrease += 0.9;
            if (impossibleRise) buffIncrease += 1.0;
            if (airTicks >= 10) buffIncrease += 0.5;
            if (sustainedAscentTicks >= 4) buffIncrease += 0.6;

            data.incrementBuffer(new String(decryptString("")), buffIncrease);

            if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                String details = String.format(new String(decryptString("")), actualYMotion, previousMotion, expectedPhysicsMotion, errorMargin, airTicks, horizontalSpeed, sustainedAscentTicks);
                plugin.sendAlert(player, new String(decryptString("")), details, event);
                data.setBuffer(new String(decryptString("")), 1.8);
            }
            return;
        }

        data.setBuffer(new String(decryptString("")), 18.0);

        boolean wasClimbing = isClimbable(effectiveFrom) || isNearClimbable(effectiveFrom);

        boolean leavingLadder = wasClimbing && !directClimbable && actualYMotion < -0.05;
        boolean fallingDown = actualYMotion < -0.12 && (!wasClimbing || data.getAirTicks() > 2 || (data.getLastMotion() != null && data.getLastMotion().getY() < -0.15));
        if (fallingDown || leavingLadder) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            data.resetClimbExcessEwma();
            data.setBuffer(new String(decryptString("")), 22.0);
            return;
        }

        if (!player.isClimbing() && !directClimbable && !nearClimbable) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        ClimbResolver.ClimbKind climbKind = ClimbResolver.resolve(data.getWorldCache(), to, true);
        if (climbKind == ClimbResolver.ClimbKind.NONE) {
            climbKind = ClimbResolver.resolve(data.getWorldCache(), effectiveFrom, true);
        }
        if (climbKind == ClimbResolver.ClimbKind.NONE) {
            climbKind = ClimbResolver.ClimbKind.LADDER;
        }
        double canonicalUp = ClimbResolver.upSpeed(climbKind, MovementPhysics.MODERN);

        double maxClimbSpeed = canonicalUp * 1.45;
        double expectedDescentSpeed = -0.78;

        if (isVerifiedStep) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.resetClimbExcessEwma();
            return;
        }

        if (data.isMobile()) {
            maxClimbSpeed += 0.06;
            expectedDescentSpeed -= 0.08;
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            maxClimbSpeed += (amp + 1) * 0.03;
        }
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int amp = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
            maxClimbSpeed += (amp + 1) * 0.02;
        }

        int ping = data.getPing();
        if (ping > 80) {
            maxClimbSpeed += Math.min(0.08, (ping - 80) * 0.0004);
            expectedDescentSpeed -= Math.min(0.12, (ping - 80) * 0.0005);
        }

        if (player.isSneaking()) {
            expectedDescentSpeed = Math.min(expectedDescentSpeed, -0.35);
        }

        boolean violation = false;
        String reason = new String(decryptString(""));

        if (actualYMotion > maxClimbSpeed) {
            violation = true;
            reason = String.format(new String(decryptString("")), actualYMotion, maxClimbSpeed, canonicalUp);
        } else if (actualYMotion < expectedDescentSpeed) {
            // Simulate free fall over the air time (capped at 40 ticks) to get the fastest legal descent.
            double airborneFreefall = -0.08;
            int ticksToSimulate = Math.min(Math.max(1, data.getAirTicks()), 40);
            for (int i = 0; i < ticksToSimulate; i++) {
                airborneFreefall = (airborneFreefall - 0.08) * 0.98;
            }
            airborneFreefall -= 0.12;
            if (actualYMotion < airborneFreefall) {
                violation = true;
                reason = String.format(new String(decryptString("")),
                    actualYMotion, expectedDescentSpeed, airborneFreefall);
            }
        }

        if (!violation && actualYMotion > canonicalUp * 1.35) {
            double excess = actualYMotion - canonicalUp - 0.10;
            double ewma = data.updateClimbExcessEwma(excess);
            if (ewma > 0.22 && actualYMotion > maxClimbSpeed * 0.85) {
                violation = true;
                reason = String.format(new String(decryptString("")), ewma, canonicalUp);
            }
        } else if (actualYMotion > 0) {
            data.updateClimbExcessEwma(Math.max(-0.05, actualYMotion - canonicalUp - 0.10));
        } else {
            data.resetClimbExcessEwma();
        }

        boolean blatantClimb = actualYMotion > Math.max(maxClimbSpeed + 0.06, canonicalUp * 1.9);
        if (blatantClimb) {
            data.incrementBuffer(new String(decryptString("")), 2.4);
        }
        
        if (violation) {
            double pingVar = data.getPingVariance();
            double varianceTolerance = pingVar < 150 ? 1.0 : Math.max(0.3, 150.0 / pingVar);
            double buffIncrease = (actualYMotion > 0.45 ? 1.8 : 1.0) * varianceTolerance;
            data.incrementBuffer(new String(decryptString("")), buffIncrease);
            
            if (data.getBuffer(new String(decryptString(""))) >= (blatantClimb ? 4.8 : 5.2)) {
                plugin.sendAlert(player, new String(decryptString("")), reason, event);
                data.setBuffer(new String(decryptString("")), 2.0);

                Location rollbackLoc = data.getClimbEntryLocation();
                if (rollbackLoc == null) {
                    rollbackLoc = effectiveFrom != null ? effectiveFrom.clone() : player.getLocation();
                }
                
                if (plugin.isRollbackEnabled() && plugin.getRollbackManager() != null) {
                    data.freezeAnchorAt(rollbackLoc);
                    plugin.getRollbackManager().teleportToSafeLocation(player, data, rollbackLoc, 10);
                }
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.85);
        }
    }
}
