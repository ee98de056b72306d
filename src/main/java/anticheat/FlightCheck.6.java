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

    private void checkAirMotionPattern(Player player, PlayerData data,
                                       double vBlocks, double hBlocks,
                                       Location to, Location from,
                                       PlayerMoveEvent event, boolean skipChecks) {
        long now = System.currentTimeMillis();

        boolean exempt = skipChecks
                || data.isMovementExempt()
                || data.isTeleportExempt()
                || data.isLagSpiking()
                || PlayerStates.inVehicle(player)
                || player.isGliding()
                || player.isSwimming()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || now - data.getLastRealFireworkBoost() < 5000L
                || data.getTickCount() - data.getLastWindChargeTick() < 60
                || now - data.getLastGlideTime() < 3000L
                || isNearLiquid(to)
                || isNearLiquid(from)
                || isClimbable(to)
                || isClimbable(from)
                || isNearClimbable(to)
                || isNearClimbable(from);

        if (exempt) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        if (isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0, -0.16, 0))
                || data.getAirTicks() < 7) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        Vector motion = to.toVector().subtract(from.toVector());
        if (isValidSprintJump(player, from, to, motion)) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        boolean recentGround = data.getAirTicks() <= 24
                || isStandableGround(from.clone().add(0, -0.9, 0))
                || isStandableGround(to.clone().add(0, -0.9, 0))
                || isColliding(from.clone().add(0, -0.9, 0))
                || isColliding(to.clone().add(0, -0.9, 0));

        boolean normalHop = recentGround
                && hBlocks < 0.48
                && vBlocks > -0.34
                && vBlocks <= data.getLastMotion().getY() + 0.045
                && (player.isSprinting() || data.getGroundTicks() < 4 || isValidSprintJump(player, from, to, to.toVector().subtract(from.toVector())));
        boolean naturalFall = vBlocks < 0.02
                && vBlocks <= data.getLastMotion().getY() + 0.02
                && vBlocks > -0.42
                && hBlocks < 0.56;

        if (normalHop || naturalFall || data.isVelocityExempt() || data.getTicksSinceVelocity() < 35) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            return;
        }

        int controlledSamples = 0;
        int shortPulses = 0;
        double prevY = Double.NaN;
        for (Vector sample : data.getMotionHistory()) {
            double sy = sample.getY();
            double sh = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
            if (sy > -0.11 && sy < 0.42 && sh > 0.03) controlledSamples++;
            if (!Double.isNaN(prevY) && sy > prevY + 0.012 && sy > -0.04) shortPulses++;
            prevY = sy;
            if (controlledSamples >= 5 && shortPulses >= 2) break;
        }

        boolean gravityOffsetPulse = vBlocks > -0.02
                && vBlocks < 0.42
                && hBlocks > 0.03
                && data.getLastMotion().getY() > -0.08
                && (vBlocks > 0.035
                || vBlocks > data.getLastMotion().getY() + 0.018
                || controlledSamples >= 5);
        boolean airLongEnough = data.getAirTicks() > 24;
        boolean hoverLike = airLongEnough && vBlocks > -0.04;
        boolean verticalOnlyJetpack = vBlocks > 0.02
                && vBlocks < 0.42
                && hBlocks < 0.05
                && data.getAirTicks() > 15
                && data.getLastMotion().getY() > 0.01;

        if ((gravityOffsetPulse && hoverLike && (controlledSamples >= 4 || shortPulses >= 1)) || verticalOnlyJetpack) {
            boolean liquid = isLiquid(to) || isLiquid(from) || isNearLiquid(to) || isNearLiquid(from);
            double add = vBlocks > 0.025 ? 1.45 : 1.05;
            if (shortPulses >= 2) add += 0.45;
            if (verticalOnlyJetpack) add = 1.8;
            data.incrementBuffer(new String(decryptString("")), add);
            if (!liquid) data.incrementBuffer(new String(decryptString("")), 0.55);

            if (data.getBuffer(new String(decryptString(""))) >= 2.6) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                vBlocks, hBlocks, data.getAirTicks(), controlledSamples, shortPulses), event);
                data.setBuffer(new String(decryptString("")), 1.0);
                if (!liquid) data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.4));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    private void checkGravityReset(Player player, PlayerData data,
                                   double vBlocks, double hBlocks,
                                   Location to, Location from,
                                   PlayerMoveEvent event, boolean skipChecks) {
        long now = System.currentTimeMillis();
        boolean recentCombat = now - data.getLastDamageTime() < 2000L
                || now - data.getLastVelocityTime() < 1800L
                || now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 1200L
                || data.getTicksSinceVelocity() < 40
                || player.getNoDamageTicks() > 0;

        boolean exempt = skipChecks
                || data.isMovementExempt()
                || data.isTeleportExempt()
                || data.isVelocityExempt()
                || recentCombat
                || data.isLagSpiking()
                || PlayerStates.inVehicle(player)
                || player.isGliding()
                || player.isRiptiding()
                || player.isSwimming()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || now - data.getLastRealFireworkBoost() < 5000L
                || data.getTickCount() - data.getLastWindChargeTick() < 60
                || isNearLiquid(to)
                || isNearLiquid(from)
                || isClimbable(to)
                || isClimbable(from)
                || isNearClimbable(to)
                || isNearClimbable(from);

        if (exempt) {
            data.decrementBuffer(new String(decryptString("")), recentCombat ? 1.2 : 0.5);
            return;
        }

        if (hasSupportBelow(data, to) || hasSupportBelow(data, from)
                || isStandableGround(to) || isStandableGround(from)
                || isColliding(to.clone().add(0, -0.16, 0))
                || data.getAirTicks() < 7) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        double prevY = data.getLastMotion().getY();
        // One tick of vanilla gravity and drag applied to the previous vertical motion
        double predictedY = (prevY - 0.08) * 0.9800000190734863;
        boolean justResetGravity = vBlocks > -0.025 && prevY < -0.055 && vBlocks > predictedY + 0.11;

        int controlledFalls = 0;
        int resetPulses = 0;
        List<Vector> history = data.getMotionHistory();
        int scan = Math.min(20, history.size());
        for (int i = 0; i < scan; i++) {
            double y = history.get(i).getY();
            if (y > -0.055 && y < 0.46) controlledFalls++;
            if (i + 1 < scan) {
                double prev = history.get(i + 1).getY();
                if (prev < -0.055 && y > -0.025 && y - prev > 0.10) resetPulses++;
            }
        }
        boolean sustainedReset = justResetGravity
                && controlledFalls >= 16
                && data.getAirTicks() > 20;
        boolean repeatedResets = resetPulses >= 4 && controlledFalls >= 14;
        boolean displacementPulse = vBlocks > 1.25;

        if (displacementPulse || repeatedResets || sustainedReset) {
            double add = displacementPulse ? 2.2 : repeatedResets ? 1.6 : 1.1;
            data.incrementBuffer(new String(decryptString("")), add);
            data.incrementBuffer(new String(decryptString("")), displacementPulse ? 0.9 : 0.5);

            if (data.getBuffer(new String(decryptString(""))) >= 3.0) {
                String subtype = displacementPulse ? new String(decryptString(""))
                        : (repeatedResets ? new String(decryptString("")) : new String(decryptString("")));
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                subtype, vBlocks, prevY, hBlocks, data.getAirTicks(), resetPulses), event);
                data.setBuffer(new String(decryptString("")), 1.0);
                data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.5));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    private void checkExplosionFlight(Player player, PlayerData data,
                                      double vBlocks, double hBlocks,
                                      Location to, Location from,
                                      PlayerMoveEvent event, boolean skipChecks) {
        long now = System.currentTimeMillis();
        long sinceExplosion = now - data.getLastExplosionTime();
        boolean exempt = skipChecks
                || sinceExplosion < 1600L
                || sinceExplosion > 9000L
                || data.isTeleportExempt()
                || data.isLagSpiking()
                || PlayerStates.inVehicle(player)
                || player.isGliding()
                || player.isFlying()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.isSwimming()
                || isLiquid(to)
                || isLiquid(from)
                || isNearLiquid(to)
                || isNearLiquid(from)
                || isClimbable(to)
                || isClimbable(from)
                || isNearComplexBlock(to)
                || isNearComplexBlock(from);

        if (exempt) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }
        if (isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0, -0.18, 0))
                || data.getAirTicks() < 28) {
            data.decrementBuffer(new String(decryptString("")), 0.3);
            return;
        }

        int controlledFalls = 0;
        int sustainedSideMotion = 0;
        for (Vector sample : data.getMotionHistory()) {
            double sh = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
            if (sample.getY() > -0.095 && sample.getY() < 0.12) controlledFalls++;
            if (sh > 0.14 && sh < 0.7) sustainedSideMotion++;
            if (controlledFalls >= 6 && sustainedSideMotion >= 5) break;
        }

        boolean shouldBeFalling = data.getAirTicks() > 40 && vBlocks > -0.06;
        boolean controlledFallWithSidewaysBoost = shouldBeFalling
                && hBlocks > 0.16
                && hBlocks < 0.75
                && controlledFalls >= 8
                && sustainedSideMotion >= 6;
        boolean explosionFlightStillApplied = sinceExplosion > 3000L
                && data.getAirTicks() > 36
                && vBlocks > 0.04
                && data.getLastMotion().getY() > -0.02
                && hBlocks > 0.12;

        if (controlledFallWithSidewaysBoost || explosionFlightStillApplied) {
            double add = explosionFlightStillApplied ? 1.6 : 1.25;
            if (sinceExplosion > 1800L) add += 0.45;
            data.incrementBuffer(new String(decryptString("")), add);
            data.incrementBuffer(new String(decryptString("")), 0.5);

            if (data.getBuffer(new String(decryptString(""))) >= 3.8) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                vBlocks, hBlocks, data.getAirTicks(), sinceExplosion), event);
                data.setBuffer(new String(decryptString("")), 1.6);
                data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.4));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

}
