package anticheat;

import com.alpha.novaac.Main;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {
    private final Main plugin;

    private void checkBridgeEdge(Player player, PlayerData data, Vector actual, float currentPitch, double horizontalSpeed, long sincePlace, int consecutive, Location lastPlaced, boolean isSprinting, PlayerMoveEvent event) {
        if (lastPlaced == null || consecutive < 2 || sincePlace > 400) return;
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) return;
        double pdy = player.getLocation().getY();
        double bdy = lastPlaced.getY();
        if (bdy > pdy + 0.35 || bdy < pdy - 2.35) return;

        double dx = lastPlaced.getX() + 0.5 - player.getLocation().getX();
        double dz = lastPlaced.getZ() + 0.5 - player.getLocation().getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        boolean movingTowardEdge = horizontalSpeed > 0.14 && dist < 1.65;
        if (!movingTowardEdge) return;

        double buffer = 0.55;
        if (consecutive >= 3) buffer += 0.45;
        if (consecutive >= 5) buffer += 0.55;
        if (isSprinting && horizontalSpeed > 0.22) buffer += 0.5;
        if (currentPitch > 50f && !player.isSneaking()) buffer += 0.4;
        if (sincePlace < 120L && consecutive >= 3) buffer += 0.45;
        if (data.getAirTicks() > 0 && data.getAirTicks() < 12 && consecutive >= 2) buffer += 0.35;

        String bufKey = new String(decryptString(""));
        data.incrementBuffer(bufKey, buffer);
        bufKey = new String(decryptString(""));
        data.incrementBuffer(bufKey, buffer * 0.6);
        bufKey = new String(decryptString(""));
        data.registerSignal(bufKey, Math.min(2.5, buffer), System.currentTimeMillis());
        double alertThreshold = isSprinting ? 2.6 : 3.2;
        if (data.getBuffer(new String(decryptString(""))) >= alertThreshold) {
            plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), consecutive, horizontalSpeed, currentPitch, sincePlace), event);
            data.setBuffer(new String(decryptString("")), 2.5);
            data.setBuffer(new String(decryptString("")), 1.0);
        }
    }

    private void checkBufferCombo(Player player, PlayerData data, int consecutive, double horizontalSpeed, long sincePlace, PlayerMoveEvent event) {
        if (sincePlace > 700 || consecutive < 2 || horizontalSpeed < 0.05) return;
        double main = data.getBuffer(new String(decryptString("")));
        double rotSnap = data.getBuffer(new String(decryptString("")));
        double bridge = data.getBuffer(new String(decryptString("")));
        double reach = data.getBuffer(new String(decryptString("")));
        int elevated = 0;
        if (main >= 2.0) elevated++;
        if (rotSnap >= 1.5) elevated++;
        if (bridge >= 1.5) elevated++;
        if (reach >= 1.5) elevated++;
        if (elevated < 2) return;

        double comboBuffer = 0.75 + (elevated - 2) * 0.5;
        String comboKey = new String(decryptString(""));
        data.incrementBuffer(comboKey, comboBuffer);
        if (data.getBuffer(new String(decryptString("")))
                >= 5.5 && elevated >= 2) {
            plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), elevated, main, rotSnap), event);
            data.setBuffer(new String(decryptString("")), 3.5);
        }
    }

    private void checkBridgeMovement(Player player, PlayerData data, Vector actual, float currentPitch,
                                     float currentYaw, double horizontalSpeed, long sincePlace,
                                     int consecutive, boolean looksBridging, boolean onSolidBelow,
                                     boolean isMobile, boolean isSprinting,
                                     List<Float> pitchHist, List<Float> yawHist, PlayerMoveEvent event) {
        Location lastPlaced = data.getLastBlockLocation();

        if (player.isSneaking() != data.wasSneakingLastTick() && sincePlace < 150 && horizontalSpeed > 0.15) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }

        if (looksBridging && horizontalSpeed < 0.28 && !isSprinting && consecutive < 5) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }

        if (lastPlaced != null && !isMobile && LocationUtil.sameWorld(lastPlaced, player.getEyeLocation())) {
            double dist = lastPlaced.distance(player.getEyeLocation());
            double blockY = lastPlaced.getY();
            double pY = player.getLocation().getY();
            boolean groundBlock = blockY <= pY + 0.5 && blockY >= pY - 2.2;
            if (dist > 5.35 && horizontalSpeed > 0.28 && sincePlace < 160 && consecutive >= 3 && !groundBlock) {
                data.incrementBuffer(new String(decryptString("")), 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), dist, horizontalSpeed), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }
        }

        if (currentPitch > 55f && consecutive >= 3 && horizontalSpeed > 0.15 && lastPlaced != null && sincePlace < 280 && !player.isSneaking()) {
            data.incrementBuffer(new String(decryptString("")), 1.4);
            if (data.getBuffer(new String(decryptString(""))) >= 5.5) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), currentPitch, horizontalSpeed, consecutive), event);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        }

        if (pitchHist.size() >= 8) {
            float first = pitchHist.get(0);
            int identical = 0;
            for (int i = 1; i < Math.min(8, pitchHist.size()); i++)
                if (Math.abs(first - pitchHist.get(i)) < 0.12f) identical++;
            if (identical >= 7 && sincePlace < 220 && horizontalSpeed > 0.28 && !onSolidBelow && Math.abs(first) < 35f && consecutive > 6) {
                data.incrementBuffer(new String(decryptString("")), 1.6);
                if (data.getBuffer(new String(decryptString(""))) >= 7.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), first, identical), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }

            double pitchIqr = interquartileRange(pitchHist, 8);
            if (pitchIqr < 0.18 && consecutive > 4 && sincePlace < 280 && horizontalSpeed > 0.2 && !onSolidBelow) {
                data.incrementBuffer(new String(decryptString("")), 1.6);
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), pitchIqr), event);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }
            }
        }

        if (pitchHist.size() >= 6 && sincePlace < 150 && horizontalSpeed > 0.2) {
            float base = pitchHist.get(0);
            boolean constant = true;
            for (int i = 1; i < 6; i++) {
                if (Math.abs(base - pitchHist.get(i)) > 0.15f) { constant = false; break; }
            }
            if (constant && !looksBridging && !onSolidBelow && consecutive > 5 && Math.abs(base) < 40f) {
                data.incrementBuffer(new String(decryptString("")), 1.4);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            new String(decryptString("")), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }
        }

        if (pitchHist.size() >= 3 && consecutive > 5 && sincePlace < 120) {
            float snap = Math.abs(pitchHist.get(0) - pitchHist.get(1));
            if (snap > 62f && horizontalSpeed > 0.22 && !looksBridging) {
                data.incrementBuffer(new String(decryptString("")), 2.0);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), pitchHist.get(1), pitchHist.get(0)), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }
        }

        if (yawHist.size() >= 10) {
            float base = yawHist.get(0);
            int identicalYaw = 0;
            for (int i = 1; i < Math.min(10, yawHist.size()); i++)
                if (Math.abs(normalizeAngle(base - yawHist.get(i))) < 0.18) identicalYaw++;
            if (identicalYaw >= 9 && sincePlace < 220 && horizontalSpeed > 0.28 && !looksBridging && !onSolidBelow && consecutive > 6) {
                data.incrementBuffer(new String(decryptString("")), 1.2);
                if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), base, identicalYaw), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }

            double yawIqr = interquartileRange(yawHist, 10);
            if (yawIqr < 0.25 && consecutive > 5 && sincePlace < 280 && horizontalSpeed > 0.2 && !looksBridging && !onSolidBelow) {
                data.incrementBuffer(new String(decryptString("")), 1.4);
                if (data.getBuffer(new String(decryptString(""))) >= 5.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), yawIqr), event);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }
        }

        // Compare the current rotation with the rotation needed to look at the last placed block.
        if (lastPlaced != null && consecutive > 2 && sincePlace < 200) {
            Location eye = player.getEyeLocation();
            Location center = lastPlaced.clone().add(0.5, 0.5, 0.5);
            double dx = center.getX() - eye.getX();
            double dy = center.getY() - eye.getY();
            double dz = center.getZ() - eye.getZ();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            if (horiz > 0.05) {
                float expectedYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float expectedPitch = (float) Math.toDegrees(-Math.atan2(dy, horiz));
                float yawDelta = (float) Math.abs(normalizeAngle(currentYaw - expectedYaw));
                float pitchDelta = Math.abs(currentPitch - expectedPitch);
                if (lastPlaced.getY() <= player.getLocation().getY() - 0.4 && expectedPitch >= 40 &&
                        (pitchDelta > 32f || yawDelta > 65f) && consecutive > 3 && horizontalSpeed > 0.12 && !looksBridging) {
                    data.incrementBuffer(new String(decryptString("")), 2.0);
                    if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), pitchDelta, yawDelta, expectedPitch), event);
                        data.setBuffer(new String(decryptString("")), 3.0);
                    }
                }
            }
        }

        // Sprinting while moving almost opposite to the look direction.
        if (isSprinting && horizontalSpeed > 0.18 && consecutive > 4 && !isMobile) {
            float velYaw = (float) Math.toDegrees(Math.atan2(-actual.getX(), actual.getZ()));
            float sprintDelta = Math.abs(((currentYaw - velYaw + 180f + 360f) % 360f) - 180f);
            if (sprintDelta > 165f && currentPitch < 75f) {
                data.incrementBuffer(new String(decryptString("")), 3);
                if (data.getBuffer(new String(decryptString(""))) >= 5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), sprintDelta), event);
                    data.setBuffer(new String(decryptString("")), 2.5);
                }
            }
        }
    }
}
