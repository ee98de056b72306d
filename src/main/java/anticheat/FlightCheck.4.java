package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {

    private final Main plugin;

    /**
     * Check for air-walking (horizontal movement in air without elytra)
     */
    private void checkAirWalk(Player player, PlayerData data, double actualY, double actualH, Location to, Location from, PlayerMoveEvent event, boolean isMobile) {

        long now = System.currentTimeMillis();
        boolean recentExplosionVel = now - data.getLastExplosionTime() < 5000 || data.hasRecentExplosionVelocity();
        boolean recentCustomItemVel = now - data.getLastItemUseTime() < 1500 || now - data.getLastBlockInteractionTime() < 1200;

        // Exempt states: no check
        if (isMobile || data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking() ||
                PlayerStates.inVehicle(player) || player.isGliding() || player.isSwimming() || isLiquidContext(data, to, from) ||
                isClimbable(to) || isClimbable(from) || recentExplosionVel || recentCustomItemVel || (System.currentTimeMillis() - data.getLastFireworkBoost() < 5000)) {
            // Decay air-walk flags when exempt to prevent false accumulation
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        if (isSupportedByRecentPlace(player, data, to)) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        boolean clientGround = data.isClientOnGround();

        // Cross-reference: Is the player's SERVER POSITION actually on solid ground?
        // Also checks slightly below 'to' to catch shallow blocks.
        boolean serverGroundLenient = isStandableGround(to) || isColliding(to.clone().add(0, -0.12, 0));

        // If client says it's on the ground but server doesn't see a block beneath, it's a false ground claim (Air-Walk)
        if (clientGround && !serverGroundLenient) {
            if (data.getAirTicks() < 4) {
                data.decrementBuffer(new String(decryptString("")), 0.15);
                return;
            }

            boolean stableVertical = Math.abs(actualY) < 0.035;
            boolean walkSpeedRange = actualH > 0.06 && actualH < 0.58;
            boolean sprintSpeedRange = player.isSprinting() && actualH > 0.10 && actualH < 0.75;
            boolean noticeableHorizontal = walkSpeedRange || sprintSpeedRange;
            int stableSamples = 0;
            int movingSamples = 0;
            for (Vector sample : data.getMotionHistory()) {
                if (Math.abs(sample.getY()) < 0.032) stableSamples++;
                double sampleH = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
                if (sampleH > 0.06 && sampleH < 0.58) movingSamples++;
            }

            boolean historyWalk = stableVertical && noticeableHorizontal && stableSamples >= 3 && movingSamples >= 3;

            if (historyWalk) {
                if (data.getInvalidGroundTicks() <= 0 && actualH < 0.30 && data.getAirTicks() < 45) {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                    return;
                }

                double weight = sprintSpeedRange ? 1.4 : 1.1;
                if (data.getInvalidGroundTicks() > 4) weight += 0.35;
                if (data.getAirTicks() < 12 && actualH < 0.30) {
                    weight *= 0.5;
                } else if (data.getAirTicks() < 18 && actualH < 0.32) {
                    weight *= 0.65;
                }

                data.incrementBuffer(new String(decryptString("")), weight);
                double threshold = data.getInvalidGroundTicks() <= 0 && actualH < 0.32 ? 6.0 : 4.2;

                if (data.getBuffer(new String(decryptString(""))) >= threshold) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), actualY, actualH,
                                    data.getAirTicks(), data.getInvalidGroundTicks()), event);
                    data.setBuffer(new String(decryptString("")), 1.5);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.35);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    /**
     * Check for air control (AirMove/Horizontal Air Acceleration)
     */
    private void checkAirControl(Player player, PlayerData data, double actualY, double actualH, Location to, Location from, PlayerMoveEvent event, boolean isMobile) {

        // 1. Exemption check (bypass all)
        if (ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionType.MOVEMENT)) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        // 2. State exemptions
        if (!data.isVelocityExempt() || isMobile || data.isLagSpiking() || data.isTeleportExempt() ||
                PlayerStates.inVehicle(player) || player.isGliding() || player.isSwimming() ||
                player.hasPotionEffect(PotionEffectType.LEVITATION) ||
                player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || isLiquidContext(data, to, from) ||
                isNearClimbable(to) || isNearClimbable(from) || data.getTickCount() - data.getLastWindChargeTick() < 60 || System.currentTimeMillis() - data.getLastFireworkBoost() < 5000 || System.currentTimeMillis() - data.getLastRiptideTime() < 3000) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        boolean hasGroundBelow = hasSupportBelow(data, to) || hasSupportBelow(data, from) || isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0, -0.12, 0));
        boolean recentServerVel = data.getLastServerVelocity() != null && System.currentTimeMillis() - data.getLastServerVelocityTime() < 700 && !data.isVelocityExemptionRearming();

        if (!hasGroundBelow && data.getAirTicks() >= 9 && !recentServerVel) {
            int continuousWalk = 0;
            int continuousUp = 0;
            int flyingSpeeds = 0;

            for (Vector history : data.getMotionHistory()) {
                double histH = Math.sqrt(history.getX() * history.getX() + history.getZ() * history.getZ());

                if (histH > 0.18 && histH < 0.85) {
                    if (history.getY() > -0.055) continuousWalk++;
                }
                if (histH > 0.16 && history.getY() > -0.035) continuousUp++;
                if (histH > 0.46 && history.getY() > -0.5) flyingSpeeds++;

                if (continuousWalk >= 5 && continuousUp >= 4 && flyingSpeeds >= 3) break;
            }

            boolean sustainedControl = actualH > 0.20 && actualH < 0.85 && actualY > -0.055 && continuousWalk >= 5 && continuousUp >= 4;

            double speedLevel = player.hasPotionEffect(PotionEffectType.SPEED) ? player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1 : 0;
            double maxAirSpeed = 0.46 + (speedLevel * 0.07);

            boolean potentialSpring = actualH > maxAirSpeed && actualY > -0.50 && flyingSpeeds >= 3;

            if (sustainedControl || potentialSpring) {
                double weight = potentialSpring ? 1.5 : 1.0;
                data.incrementBuffer(new String(decryptString("")), weight);

                if (data.getBuffer(new String(decryptString(""))) >= 3.5) {
                    String violationType = potentialSpring ? new String(decryptString("")) : new String(decryptString(""));
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    violationType, actualH, actualY, data.getAirTicks()), event);
                    data.setBuffer(new String(decryptString("")), 1.2);
                    data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.2));
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
    }
}
