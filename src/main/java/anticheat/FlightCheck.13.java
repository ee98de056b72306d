package anticheat;

import com.alpha.novaac.Main;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {
    private final Main plugin;

    private void checkPlacementTiming(Player player, PlayerData data, Vector actual, double horizontalSpeed, int consecutive,
                                      boolean onSolidBelow, boolean looksBridging, PlayerMoveEvent event) {
        long now = System.currentTimeMillis();
        long lastInteract = Math.max(data.getLastUseEntityTime(), data.getLastAttackTime());
        if (now - lastInteract < 1400L) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        if (consecutive > 4 && horizontalSpeed > 0.10 && !onSolidBelow) {
            double diffH = Math.abs(horizontalSpeed - data.getLastHorizontalDistance());
            if (diffH < 0.012 && horizontalSpeed > 0.20 && !looksBridging) {
                data.incrementBuffer(new String(decryptString("")), 0.5);
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            new String(decryptString("")), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }
        }

        java.util.List<java.lang.Long> intervals = data.getPlaceIntervals();
        if (intervals.size() >= 7) {
            long sum = 0L;
            long first = intervals.get(0);
            int identicalCount = 0;

            for (java.lang.Long l : intervals) {
                long iv = l;
                sum += iv;
                if (Math.abs(iv - first) <= 2L) identicalCount++;
            }

            double avg = sum / (double) intervals.size();
            if (avg < 90.0 && consecutive > 5 && !onSolidBelow) {
                data.incrementBuffer(new String(decryptString("")), 1.2);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), avg), event);
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            }

            // Nearly all place intervals match the first one.
            if (identicalCount >= (intervals.size() - 1) && avg < 180.0 && consecutive > 8 && !onSolidBelow) {
                data.incrementBuffer(new String(decryptString("")), 1.2);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), avg, identicalCount), event);
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            }

            long max = 0L;
            long min = Long.MAX_VALUE;
            for (java.lang.Long l : intervals) {
                long iv = l;
                if (iv > max) max = iv;
                if (iv < min) min = iv;
            }
            if (min == Long.MAX_VALUE) min = 0L;
            double intervalRange = max - min;

            // Very tight spread between the shortest and longest place interval.
            if (intervalRange < 5.0 && avg < 160.0 && intervals.size() >= 8 && consecutive > 9 && !onSolidBelow) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), intervalRange, avg), event);
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            }
        }

        java.util.List<java.lang.Double> speeds = data.getBuildSpeeds();
        if (speeds.size() >= 5) {
            double first = speeds.get(0);
            double minS = first;
            double maxS = first;
            double sumS = 0.0;
            int repeated = 0;
            int samples = Math.min(8, speeds.size());

            for (int i = 0; i < samples; i++) {
                double s = speeds.get(i);
                minS = Math.min(minS, s);
                maxS = Math.max(maxS, s);
                sumS += s;
                if (Math.abs(s - first) < 0.002) repeated++;
            }

            double avgS = sumS / samples;
            boolean nearTooFast = first > 0.12 && avgS > 0.12;
            boolean nearlyConstantSpeed = (maxS - minS) < 0.004;
            boolean movingFast = horizontalSpeed > 0.16;
            boolean lockedHighSpeed = nearTooFast && nearlyConstantSpeed && movingFast && consecutive > 9;

            // Same build speed sample after sample while moving fast.
            if (repeated >= (samples - 1) && lockedHighSpeed) {
                data.incrementBuffer(new String(decryptString("")), 0.85);
                if (data.getBuffer(new String(decryptString(""))) >= 10.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), first), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }
        }
    }

    private void checkScaffoldMovement(Player player, PlayerData data, Vector actual, float currentPitch, double horizontalSpeed,
                                       int consecutive, boolean onSolidBelow, boolean isMobile, List<Float> yawDeltas,
                                       PlayerMoveEvent event) {
        if (actual.getY() > 0.35 && Math.abs(actual.getY() - data.getLastMotion().getY()) < 0.015) {
            if (consecutive > 3 && horizontalSpeed < 0.22) {
                data.incrementBuffer(new String(decryptString("")), 2.5);
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), actual.getY()), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }
        }

        if (yawDeltas.size() >= 10 && consecutive > 4) {
            double yawMean = 0.0;
            for (float d : yawDeltas) yawMean += d;
            yawMean /= yawDeltas.size();
            double yawVar = 0.0;
            for (float d : yawDeltas) {
                double diff = d - yawMean;
                yawVar += diff * diff;
            }
            yawVar = Math.sqrt(yawVar / yawDeltas.size());
            if (yawVar < 0.25 && yawMean > 0.80) {
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) >= 5.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), yawVar, yawMean), event);
                    data.setBuffer(new String(decryptString("")), 6.0);
                }
            }
        }

        if (horizontalSpeed > 0.10) {
            double attribute = getMovementSpeed(player);
            float slipperiness = getSlipperiness(event.getFrom());
            double friction = slipperiness * 0.9100000262260437;
            double moveSpeed = attribute * (player.isSneaking() ? 0.3 : 1.0);
            if (player.isSprinting()) moveSpeed *= 1.3;
            double accel = moveSpeed * (0.16277136 / (friction * friction * friction));
            double predictedLimit = (data.getLastHorizontalDistance() * friction) + accel + 0.04;
            if (horizontalSpeed > predictedLimit && consecutive > 3) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) >= 5.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), horizontalSpeed, predictedLimit), event);
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            }
        }

        if (data.getAirTicks() > 20 && consecutive > 4) {
            if (horizontalSpeed > 0.12 && currentPitch > 68.0f && !isMobile) {
                data.incrementBuffer(new String(decryptString("")), 2.0);
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), data.getAirTicks(), currentPitch), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }
        }

        if (!isMobile && consecutive > 6 && horizontalSpeed > 0.15) {
            // Count sneak state changes between ticks while moving fast.
            if (data.wasSneakingLastTick() != player.isSneaking()) {
                data.incrementScaffoldSneakToggle();
                if (data.getScaffoldSneakToggle() > 6) {
                    data.incrementBuffer(new String(decryptString("")), 2.5);
                    if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), data.getScaffoldSneakToggle(), horizontalSpeed), event);
                        data.setBuffer(new String(decryptString("")), 4.0);
                        data.resetScaffoldSneakToggle();
                    }
                }
            }
        }

    }

}
