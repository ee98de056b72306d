package anticheat;

import com.alpha.novaac.Main;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Movement checks for upward motion in and around liquids.
 */
public class FlightCheck implements Listener {

    private final Main plugin;

    private static final double SUBMERGED_ASCENT_LIMIT = 0.42;         // Legit submerged ascent is slower than impulse hacks

    /**
     * Flags upward motion in or on liquid that exceeds what swimming allows,
     * as well as repeated surface hops and sustained climbs through water.
     */
    private boolean checkLiquidRise(Player player, PlayerData data, double actualY, double actualH,
            boolean inLiquid, boolean onLiquid,
            Location to, Location from, PlayerMoveEvent event, boolean isMobile) {

        // Exemption handling
        if (isMobile || player.isFlying() || PlayerStates.inVehicle(player)) {
            return false;
        }

        if (!inLiquid && !onLiquid && !isNearLiquid(to) && !isNearLiquid(from)) {
            return false;
        }

        if (isStandableGround(to) || isStandableGround(from) || isClimbable(to) || isClimbable(from)) {
            return false;
        }

        if (data.isVelocityExempt()
                || data.getTicksSinceVelocity() < 20
                || data.getPing() > 220
                || data.getPingVariance() > 90.0) {
            return false;
        }

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            return false;
        }

        Location toHigh = to.clone().add(0, 0.65, 0);
        Location fromHigh = from.clone().add(0, 0.65, 0);
        boolean headInLiquid = isLiquid(toHigh) || isLiquid(fromHigh);
        Location toMid = to.clone().add(0, 1.05, 0);
        Location fromMid = from.clone().add(0, 1.05, 0);
        boolean upperBodyInLiquid = isLiquid(toMid) || isLiquid(fromMid);
        Location toLow = to.clone().add(0, 0.25, 0);
        Location fromLow = from.clone().add(0, 0.25, 0);
        boolean feetInLiquid = isLiquid(toLow) || isLiquid(fromLow);
        boolean waterAboveFeet = feetInLiquid || headInLiquid || upperBodyInLiquid;
        boolean waterSurfaceContact = !upperBodyInLiquid
                && (inLiquid || onLiquid || isLiquid(to.clone().add(0, -0.08, 0)));

        if (waterAboveFeet && actualY <= 0.10) {
            double feetExemptNoise = actualY < -0.08 ? 1.6 : 0.9;
            data.decrementBuffer(new String(decryptString("")), feetExemptNoise);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return false;
        }

        boolean waterfallNearby = isNearWaterfall(to) || isNearWaterfall(from);

        List<Vector> history = data.getMotionHistory();
        int risingSamples = 0;
        int strongRisingSamples = 0;
        int repeatedSurfaceHopSamples = 0;
        int waterMovementSamples = 0;
        int waterDirectionChanges = 0;
        int lastMovementSign = 0;
        double highestRecentWaterY = Math.max(0.0, actualY);

        double liquidRiseThreshold = waterfallNearby ? 0.11 : 0.035;
        double strongRiseThreshold = waterfallNearby ? 0.19 : 0.105;
        for (int i = 0; i < Math.min(10, history.size()); i++) {
            Vector motion = history.get(i);
            double y = motion.getY();
            double horizontal = Math.sqrt((motion.getX() * motion.getX()) + (motion.getZ() * motion.getZ()));
            if (y > liquidRiseThreshold && horizontal > 0.025) {
                risingSamples++;
            }
            if (y > strongRiseThreshold && horizontal > 0.025) {
                strongRisingSamples++;
            }
            if (y > 0.075 && y < 0.34 && horizontal > 0.045) {
                repeatedSurfaceHopSamples++;
            }
            if (y > -0.02 && horizontal > 0.04) {
                waterMovementSamples++;
            }

            // Direction of this sample: up, down or flat
            int movementSign = y > 0.05 ? 1 : y < -0.02 ? -1 : 0;
            if (movementSign != 0 && lastMovementSign != 0 && movementSign != lastMovementSign) {
                waterDirectionChanges++;
            }
            if (movementSign != 0) {
                lastMovementSign = movementSign;
            }
            highestRecentWaterY = Math.max(highestRecentWaterY, y);
        }

        double baseLiquidRise = headInLiquid || upperBodyInLiquid
                ? 0.17
                : waterAboveFeet ? 0.14 : 0.13;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int amp = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
            baseLiquidRise += 0.04 * amp;
        }

        boolean clientSwimmingPose = false;
        try {
            clientSwimmingPose = player.isSwimming();
        } catch (LinkageError error) {
            plugin.getLogger().fine("Swimming state API unavailable: " + error.getMessage());
        }
        if (clientSwimmingPose && waterAboveFeet) {
            float pitch = to.getPitch();
            double verticalLookFactor = Math.max(0.0, Math.min(1.0, (Math.abs(pitch) - 30.0) / 60.0));
            // Only a steep look up or down can stretch the limit.
            baseLiquidRise += 0.24 * verticalLookFactor;
        }
        if (waterfallNearby) {
            baseLiquidRise += 0.22;
        }

        boolean impossibleLiquidRise = inLiquid
                && actualY > baseLiquidRise + 0.08
                && (actualH > 0.05 || actualY > 0.32);

        boolean repeatedSurfaceHop = waterSurfaceContact
                && !waterAboveFeet
                && actualY > 0.10
                && repeatedSurfaceHopSamples >= 8
                && waterMovementSamples >= 10
                && waterDirectionChanges >= 5;

        boolean sustainedWaterClimb = inLiquid
                && actualY > 0.06
                && risingSamples >= (waterfallNearby ? 10 : 9)
                && strongRisingSamples >= (waterfallNearby ? 8 : 6)
                && highestRecentWaterY > baseLiquidRise + (waterfallNearby ? 0.12 : 0.10);

        if (!impossibleLiquidRise && !repeatedSurfaceHop && !sustainedWaterClimb) {
            if (!onLiquid && !isNearLiquid(to) && !isNearLiquid(from)) {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.08);
            }
            return false;
        }

        double weight = impossibleLiquidRise ? 2.4 : sustainedWaterClimb ? 2.0 : 1.6;
        data.incrementBuffer(new String(decryptString("")), weight);
        data.incrementBuffer(new String(decryptString("")), 0.75);
        data.incrementBuffer(new String(decryptString("")), impossibleLiquidRise ? 0.9 : 0.45);

        if (data.getBuffer(new String(decryptString(""))) >= 3.5) {
            String reason = impossibleLiquidRise ? new String(decryptString(""))
                    : sustainedWaterClimb ? new String(decryptString("")) : new String(decryptString(""));
            plugin.sendAlert(
                    player,
                    new String(decryptString("")),
                    String.format(new String(decryptString("")),
                            reason,
                            actualY,
                            baseLiquidRise,
                            actualH,
                            Math.max(repeatedSurfaceHopSamples, risingSamples)),
                    event
            );
            data.setBuffer(new String(decryptString("")), 2.0);
            data.setBuffer(new String(decryptString("")),
                    Math.max(data.getBuffer(new String(decryptString(""))), 2.0));
        }

        return true;
    }

    /**
     * Flags upward impulses near or in water that do not match normal swimming.
     */
    private boolean checkSubmergedAscent(Player player, PlayerData data, double vertical,
            double horizontal, boolean inLiquid, boolean onLiquid, Location to, Location from,
            PlayerMoveEvent event, boolean isMobile) {
        if (isMobile || player.isFlying() || PlayerStates.inVehicle(player)) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            data.decrementBuffer(new String(decryptString("")), 1.2);
            return false;
        }

        if (data.isTeleportExempt()
                || data.isVelocityExempt()
                || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            return false;
        }

        // Riptide also launches a player; give it a grace window beyond the live activity flag.
        if (player.isRiptiding()
                || System.currentTimeMillis() - data.getLastRiptideTime() < 3000L) {
            data.decrementBuffer(new String(decryptString("")), 2.0);
            data.decrementBuffer(new String(decryptString("")), 2.0);
            return false;
        }

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            data.decrementBuffer(new String(decryptString("")), 1.5);
            data.decrementBuffer(new String(decryptString("")), 1.5);
            return false;
        }

        boolean swimmingPose = false;
        try {
            swimmingPose = player.isSwimming();
        } catch (LinkageError error) {
            plugin.getLogger().fine("Swimming state API unavailable: " + error.getMessage());
        }

        if (isAscentExemptBlock(to) || isAscentExemptBlock(from)) {
            data.decrementBuffer(new String(decryptString("")), 1.5);
            return false;
        }

        if (isLiftExemptBlock(to) || isLiftExemptBlock(from)) {
            data.decrementBuffer(new String(decryptString("")), 1.8);
            data.decrementBuffer(new String(decryptString("")), 1.8);
            return false;
        }

        boolean wetNow = false;
        try {
            wetNow = player.isInWater();
        } catch (LinkageError error) {
            plugin.getLogger().fine("Water state API unavailable: " + error.getMessage());
        }
        wetNow = wetNow
                || inLiquid
                || isLiquid(to) || isLiquid(from)
                || isLiquid(to.clone().add(0.0, 0.4, 0.0))
                || isLiquid(from.clone().add(0.0, 0.4, 0.0));
        if (wetNow) {
            // Latch the immersion context so it outlasts short dry samples.
            data.setBuffer(new String(decryptString("")), 10.0);
        } else {
            data.decrementBuffer(new String(decryptString("")), 1.0);
        }
        boolean recentlyWet = data.getBuffer(new String(decryptString(""))) > 0.0;
        boolean landSupport = BlockSupport.hasSupportBelow(to) || BlockSupport.hasSupportBelow(from)
                || isStandableGround(to) || isStandableGround(from)
                || isLandSupport(to) || isLandSupport(from)
                || data.isClientOnGround();

        if (!wetNow && landSupport) {
            data.decrementBuffer(new String(decryptString("")), 1.5);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return false;
        }

        boolean hasWaterNearby = wetNow || recentlyWet || onLiquid
                || isLiquidBelowWithinRange(to, 6.0) || isLiquidBelowWithinRange(from, 6.0);
        if (!hasWaterNearby) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return false;
        }

        List<Vector> history = data.getMotionHistory();
        double[] recentUpwardSpeeds = new double[12];
        int upwardSamples = 0;
        int clientHighImpulseSamples = 0;
        int blatantImpulseSamples = 0;
        int lookedAtHistory = Math.min(12, history.size());
        for (int i = 0; i < lookedAtHistory; i++) {
            double y = history.get(i).getY();
            // Only samples in the impulse range are collected.
            if (ImpulseMath.isImpulseRange(y)) {
                if (upwardSamples < recentUpwardSpeeds.length) {
                    recentUpwardSpeeds[upwardSamples++] = y;
                }
                if (ImpulseMath.isHighImpulse(y)) {
                    clientHighImpulseSamples++;
                }
                if (ImpulseMath.isBlatantImpulse(y)) {
                    blatantImpulseSamples++;
                }
            }
        }

        ImpulseMath.lockedImpulse(recentUpwardSpeeds, upwardSamples);
        boolean repeatedForcedAscent = ImpulseMath.lockedForcedAscent(recentUpwardSpeeds, upwardSamples);
        double repeatedSpread = ImpulseMath.spread(recentUpwardSpeeds, upwardSamples);

        boolean lookingUpEnough = to.getPitch() < -18.0f || from.getPitch() < -18.0f;

        // Same upward speed as the last recorded impulse
        double lastImpulseY = data.getBuffer(new String(decryptString("")));
        boolean recentRiptideLockFromFlow = lastImpulseY >= 0.22
                && Math.abs(vertical - lastImpulseY) <= 0.09;

        boolean sustainedForcedAscent = ImpulseMath.isImpulseRange(vertical)
                && !landSupport
                && (wetNow || (recentlyWet && vertical >= 0.24));

        boolean legitimateSwimBoost = swimmingPose && vertical < 0.30
                && !ImpulseMath.isBlatantImpulse(vertical);
        boolean legitimateRiptideLockFlow = (swimmingPose && lookingUpEnough
                && vertical < SUBMERGED_ASCENT_LIMIT
                && !recentRiptideLockFromFlow);

        boolean forcedAscentPacket = sustainedForcedAscent
                && !legitimateSwimBoost
                && !legitimateRiptideLockFlow;
        if (forcedAscentPacket) {
            data.setBuffer(new String(decryptString("")), vertical);
            double packetWeight = ImpulseMath.isBlatantImpulse(vertical) ? 2.8 : vertical >= 0.40 ? 2.3 : 2.0;
            if (recentRiptideLockFromFlow) {
                packetWeight += 0.6;
                data.incrementBuffer(new String(decryptString("")), 2.0);
            }
            data.incrementBuffer(new String(decryptString("")), packetWeight);
            data.incrementBuffer(new String(decryptString("")), 1.0);
        } else if (wetNow) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.decrementBuffer(new String(decryptString("")), 0.25);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.05);
            data.decrementBuffer(new String(decryptString("")), 0.08);
        }

        boolean rawDirectImpulse = ImpulseMath.isBlatantImpulse(vertical)
                && data.getBuffer(new String(decryptString(""))) >= 3.2 && sustainedForcedAscent;
        boolean directForcedAscent = data.getBuffer(new String(decryptString(""))) >= 4.0
                && (data.getBuffer(new String(decryptString(""))) >= 2.0
                || blatantImpulseSamples >= 2
                || (repeatedForcedAscent && clientHighImpulseSamples >= 3));
        boolean swimBoostPersistence = data.getBuffer(new String(decryptString(""))) >= 3.0
                && (repeatedForcedAscent || recentRiptideLockFromFlow);

        if (rawDirectImpulse || directForcedAscent || swimBoostPersistence) {
            String profile = rawDirectImpulse ? new String(decryptString(""))
                    : swimBoostPersistence ? new String(decryptString(""))
                    : new String(decryptString(""));
            plugin.sendAlert(
                    player,
                    new String(decryptString("")),
                    String.format(
                            new String(decryptString("")),
                            profile, vertical, horizontal, upwardSamples,
                            Double.isInfinite(repeatedSpread) ? 0.0 : repeatedSpread),
                    event
            );
            data.setBuffer(new String(decryptString("")), 2.2);
            data.setBuffer(new String(decryptString("")), 1.0);
            data.setBuffer(new String(decryptString("")), 1.0);
            data.setBuffer(new String(decryptString("")),
                    Math.max(data.getBuffer(new String(decryptString(""))), 2.4));
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return true;
        }

        return false;
    }
}
