package anticheat;

import com.alpha.novaac.Main;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {

    private final Main plugin;
    private final ConcurrentHashMap<UUID, FlightState> playerStates = new ConcurrentHashMap<>();

    private static final class FlightState {
        double groundY;
        double maxY;
        boolean tracking;
        int lastBigJumpTick = -1000;
        double lastBigJumpY = 0.0;
        int consecutiveZeroDeltaYTicks = 0;
        int consecutiveSyntheticGlideTicks = 0;
        int postJumpHoverTicks = 0;
        int sustainedAscentTicks = 0;
        double lastDeltaY = 0.0;
        double lastDeltaYVariance = 0.0;
        int stableDeltaYRunLength = 0;
    }

    public void handleHighJumpCheck(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        if (data.getTickCount() - data.getLastSlimeBounceTick() < 60) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        if (data.isMovementExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            playerStates.remove(player.getUniqueId());
            return;
        }

        if (System.currentTimeMillis() - data.getLastExplosionTime() < 3500
                || data.hasRecentExplosionVelocity()) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            playerStates.remove(player.getUniqueId());
            return;
        }

        boolean hasRecentDamageVelocity = System.currentTimeMillis() - data.getLastDamageTime() < 2800;
        boolean hasRecentRiptideVelocity = player.isRiptiding()
                || System.currentTimeMillis() - data.getLastRiptideTime() < 3000
                || wasRiptideLaunchRecent(data);

        if (data.isTeleportExempt() || data.isVelocityExempt() || hasRecentDamageVelocity
                || player.isGliding() || PlayerUtil.inVehicle(player) || data.isMobile()
                || hasRecentRiptideVelocity || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || isExemptMovement(player, from, to) || data.getTicksSinceVelocity() < 55) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            playerStates.remove(player.getUniqueId());
            return;
        }

        long lastInteract = Math.max(data.getLastUseEntityTime(), data.getLastAttackTime());
        if (System.currentTimeMillis() - lastInteract < 1200) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            playerStates.remove(player.getUniqueId());
            return;
        }

        if (isOnEntitySupport(player, to) || isOnEntitySupport(player, from)) {
            data.setLastStandingOnBoatTick(data.getTickCount());
            data.decrementBuffer(new String(decryptString("")), 1.0);
            playerStates.remove(player.getUniqueId());
            return;
        }

        if (data.isVelocityExempt() && Math.abs(data.getTickCount() - data.getVelocityReceivedTick()) < 10) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            playerStates.remove(player.getUniqueId());
            return;
        }

        if (data.getLastWindChargeTick() > 0 && Math.abs(data.getTickCount() - data.getLastWindChargeTick()) < 30) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            playerStates.remove(player.getUniqueId());
            return;
        }

        double actualY = actualMotion.getY();
        double maxAllowedY = 0.41999998688697815 + getJumpBoostFactor(player);
        double tpsLag = (plugin.getTpsMonitor() != null &&
                plugin.getTpsMonitor().getTPS() < 19.0) ? 0.02 : 0.0;
        double pingLeniency = Math.max(0, data.getPing() - 80);
        double tick16Tolerance = 0.06 + Math.min(0.05, pingLeniency * 0.0003) + tpsLag;
        double maximumYallowed = maxAllowedY + tick16Tolerance;

        boolean onGroundNow = isStandableGround(to);

        FlightState state = playerStates.computeIfAbsent(player.getUniqueId(), k -> new FlightState());

        if (onGroundNow) {
            state.groundY = to.getY();
            state.maxY = to.getY();
            state.tracking = false;
            data.decrementBuffer(new String(decryptString("")), 0.08);
            return;
        }

        // Counts as a take-off if the player was on ground or has only just left it
        boolean wasOnGround = data.wasLastOnGround() || (data.getAirTicks() <= 2 || isStandableGround(from));
        if (!state.tracking && (wasOnGround || actualY > 0.2)) {
            state.groundY = from.getY();
            state.maxY = Math.max(from.getY(), to.getY());
            state.tracking = true;
        } else if (state.tracking) {
            state.maxY = Math.max(state.maxY, to.getY());
        }

        if (actualY > maximumYallowed) {
            double diff = actualY - maximumYallowed;
            boolean verticalFlyPattern = data.getAirTicks() > 5 || (data.getPrevYMotion() > maximumYallowed * 0.85);

            if (actualY >= 0.55) {
                state.lastBigJumpTick = data.getTickCount();
                state.lastBigJumpY = actualY;
                state.postJumpHoverTicks = 0;
            }

            if (!verticalFlyPattern) {
                data.incrementBuffer(new String(decryptString("")), 1.6 + (diff * 10.0));
                if (data.getBuffer(new String(decryptString("")))>= 3.2) {
                    plugin.sendAlert(player, new String(decryptString("")), 
                        String.format(new String(decryptString("")),
                                     actualY, maximumYallowed), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            }
            return;
        }

        if (state.tracking) {
            double highestBlockY = getHighestSolidY(from, to);
            double maxRise = Math.max(0.0, highestBlockY - state.groundY);

            boolean onDownhill = isValidSprintJump(player, from, to, actualMotion);

            double allowedRise = 1.45 + maxRise + (getJumpBoostFactor(player) * 5.8) + Math.min(0.15, data.getPing() * 0.0004);
            if (onDownhill) {
                allowedRise += 0.4;
            }

            double actualRise = state.maxY - state.groundY;
            if (actualRise > allowedRise && data.getAirTicks() <= 24) {
                double diff = actualRise - allowedRise;
                boolean verticalFlyPattern = data.getAirTicks() > 5 || (data.getPrevYMotion() > maximumYallowed * 0.85);

                if (!verticalFlyPattern) {
                    data.incrementBuffer(new String(decryptString("")), 2.2 + (diff * 4.0));
                    if (data.getBuffer(new String(decryptString("")))>= 3.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                         String.format(new String(decryptString("")),
                                                       actualRise, allowedRise), event);
                        data.setBuffer(new String(decryptString("")), 1.2);
                    }
                }
            } else {
                data.decrementBuffer(new String(decryptString("")),
                    actualY <= 0.0 ? 0.18 : 0.04);
            }
        } else {
            if (data.getAirTicks() <= 4 && actualY > 0.38 && data.getPrevYMotion() > 0.30 && actualY >= data.getPrevYMotion() - 0.015) {
                data.incrementBuffer(new String(decryptString("")), 1.6);
                if (data.getBuffer(new String(decryptString("")))>= 2.5) {
                    plugin.sendAlert(player, new String(decryptString("")), 
                                     String.format(new String(decryptString("")),
                                                   actualY, data.getPrevYMotion()), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
                return;
            }
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    public void handleElytraCheck(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        long now = System.currentTimeMillis();

        if (!player.isGliding()) {
            if (data.getElytraStartTime() > 0) {
                data.setLastGlideTime(now);
                data.setElytraStartTime(0L);
            }
            data.decrementBuffer(new String(decryptString("")), 0.1);
            return;
        }

        long lastFirework = now - data.getLastFireworkBoost();
        long lastVelocity = now - data.getLastVelocityTime();

        long glideStart = data.getElytraStartTime() > 0 ? (now - data.getElytraStartTime())
                                                        : Long.MAX_VALUE;

        if (lastVelocity < 2000 || lastFirework < 5000 || glideStart < 2500) {
            data.decrementBuffer(new String(decryptString("")), 0.15);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        double horizontal = Math.sqrt(
                actualMotion.getX() * actualMotion.getX() +
                actualMotion.getZ() * actualMotion.getZ());
        double vertical = actualMotion.getY();

        data.incrementElytraTicksWithoutBoost();
        data.addElytraDistance(horizontal);

        List<MotionSample> recent = data.getRecentElytraMovements(40);
        long dives = recent.stream()
                .filter(s -> {
                    try {
                        if (s.pitch > 25.0F || s.yDelta < -0.15) {
                            throw new RuntimeException("");
                        }
                        return false;
                    } catch (RuntimeException e) {
                        return true;
                    }
                })
                .count();

        boolean recentStrongDive = dives >= 8;

        double diveMomentum = data.getElytraMomentum();
        double diveBonus = diveMomentum * 0.5;

        double totalDescent = data.getElytraStartY() - player.getLocation().getY();
        double durationSec = Math.max(1.0, (now - data.getElytraStartTime()) / 1000.0);
        boolean isGenuineGlide = (totalDescent / durationSec) > 0.15 && data.getElytraDistanceThisFlight() > 15.0;

        if (isGenuineGlide && data.getElytraDistanceThisFlight() > 20.0) {
            double efficiency = data.getElytraDistanceThisFlight() / Math.max(0.5, totalDescent);
            if (efficiency > 15.0) {
                isGenuineGlide = false;
            }
        }

        double diveThreshold = 4.2 + Math.min(1.4, data.getPing() / 400.0);

        if (player.getLocation().getPitch() > 28.0F && vertical < -0.08) {
            diveThreshold += 2.0;
        }
        if (data.getPing() > 150) {
            diveThreshold += 0.5;
        }

        boolean reliableGlideWindow =
                data.getPing() < 180
                && data.getPingVariance() < 70.0
                && (plugin.getTpsMonitor() == null || plugin.getTpsMonitor().getTPS() >= 18.5);

        boolean noBoostLongEnough = lastFirework > 5200
                && data.getElytraTicksWithoutBoost() > 24
                && glideStart > 2200
                && reliableGlideWindow;

        boolean climbingWithoutBoost = noBoostLongEnough
                && vertical > (0.035 + diveBonus)
                && horizontal > 0.32
                && !recentStrongDive;

        boolean noThrustWithoutImpulse = noBoostLongEnough
                && Math.abs(vertical) < 0.016
                && horizontal > 0.68
                && Math.abs(player.getLocation().getPitch()) < 18.0F
                && !isGenuineGlide;

        boolean noAccelerationGlide = noBoostLongEnough
                && vertical > -0.012
                && vertical < 0.055
                && horizontal > 0.38
                && data.getLastMotion().getY() <= vertical + 0.004
                && !isGenuineGlide;

        if (!climbingWithoutBoost && !noThrustWithoutImpulse && !noAccelerationGlide) {
            if (horizontal > diveThreshold && lastFirework > 8000) {
                data.incrementBuffer(new String(decryptString("")), 1.3);
                if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                                     String.format(new String(decryptString("")), horizontal), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
                return;
            }

            if (vertical >= 0.12 + diveBonus && horizontal > 0.8 && lastFirework > 10000
                    && player.getLocation().getPitch() < -10.0F && !recentStrongDive) {
                data.incrementBuffer(new String(decryptString("")), 0.9);
                if (data.getBuffer(new String(decryptString(""))) >= 6.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                                     String.format(new String(decryptString("")),
                                                   vertical, horizontal), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
                return;
            }

            data.decrementBuffer(new String(decryptString("")), 0.08);
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        double buffAdd = climbingWithoutBoost ? 1.6 : 1.2;
        if (noThrustWithoutImpulse) buffAdd += 0.5;
        data.incrementBuffer(new String(decryptString("")), buffAdd);
        data.incrementBuffer(new String(decryptString("")), 0.8);

        if (data.getBuffer(new String(decryptString("")))>= 3.0) {
            String type = climbingWithoutBoost   ? new String(decryptString("")) :
                         noThrustWithoutImpulse ? new String(decryptString("")) : new String(decryptString(""));

            plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                         type, vertical, horizontal,
                                         data.getElytraTicksWithoutBoost()), event);

            data.setBuffer(new String(decryptString("")), 1.5);
            data.setBuffer(new String(decryptString("")),
                          Math.max(data.getBuffer(new String(decryptString(""))), 3.0));
        }
    }

}
