package anticheat;

import com.alpha.novaac.Main;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

// Checks that judge player movement: velocity, sneaking at edges, invalid positions and packet timing.
public class MovementProcessor implements Listener {

    private final Main plugin;


    private void checkVelocityMovement(Player player, PlayerData data, Vector actual, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        if (data.isTeleportExempt() || data.isLagSpiking()) return;

        if (data.isMobile()) return;

        long now = System.currentTimeMillis();
        long lastCombat = Math.max(data.getLastUseEntityTime(), data.getLastAttackTime());
        if (lastCombat > 0 && (now - lastCombat) < 700) {

            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }

        double hDist = Math.sqrt(actual.getX() * actual.getX() + actual.getZ() * actual.getZ());
        Vector expectedVel = data.getExpectedVelocity();
        double expectedH = expectedVel != null
                ? Math.sqrt(expectedVel.getX() * expectedVel.getX() + expectedVel.getZ() * expectedVel.getZ())
                : 0;
        double expectedY = expectedVel != null ? Math.abs(expectedVel.getY()) : 0;

        boolean activeVelocityWindow = data.getTicksSinceVelocity() >= 2 && data.getTicksSinceVelocity() <= 12;

        boolean strongVelocity = expectedH > 0.28 || expectedY > 0.28;

        // Skip check if player is in movement state that invalidates velocity
        boolean normalMovementState = data.getAirTicks() > 0 ||
                data.getGroundTicks() < 8 ||
                player.isSprinting() ||
                player.isSneaking() ||
                hDist > 0.015 ||
                Math.abs(actual.getY()) > 0.015 ||
                data.getLastHorizontalDistance() > 0.05 ||
                CombatExemptions.hasRecentMovementExemption(player);

        // Player got strong knockback but didn't move much
        if (data.isVelocityExempt() && activeVelocityWindow && strongVelocity
                && actual.length() < 0.001 &&
                data.getGroundTicks() > 8 &&
                !normalMovementState) {

            data.incrementBuffer(new String(decryptString("")), 0.75);
            if (data.getBuffer(new String(decryptString(""))) > 7.0) {
                plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        } else {
            // Pass - decay buffer
            data.decrementBuffer(new String(decryptString("")), normalMovementState ? 0.9 : 0.5);
        }

        // Check for a standing player resting exactly on a block center
        if (hDist < 0.001 && !player.isSneaking() && !data.isLagSpiking() && data.getGroundTicks() > 3) {
            double x = event.getTo().getX() % 1.0;
            double z = event.getTo().getZ() % 1.0;

            // Fractional offset of the position within its block
            x = x < 0 ? x + 1 : x;
            z = z < 0 ? z + 1 : z;
            x = Math.abs(x);
            z = Math.abs(z);

            // If player is exactly in the center of the block, this can be suspicious
            boolean perfectCenter = Math.abs(x - 0.5) < 0.000000001 && Math.abs(z - 0.5) < 0.000000001;

            if (perfectCenter) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                    data.setBuffer(new String(decryptString("")), 6.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }

        if (data.getLastHorizontalDistance() > 0.2 && hDist < 0.0001
                && !player.isSneaking() && !data.isLagSpiking() && data.getGroundTicks() > 5) {
            Vector directionToBlock = player.getLocation().getDirection().setY(0);
            if (directionToBlock.lengthSquared() > 0.01) {
                directionToBlock.normalize();

                // Check for walkable ground in the facing direction

                boolean obstruction = !isStandableGround(event.getTo().clone().add(directionToBlock.multiply(0.4)));

                boolean bordering = isNearComplexBlock(event.getTo());

                // Sudden stop with no standable ground ahead and no complex block nearby
                if (obstruction && !bordering) {
                    data.incrementBuffer(new String(decryptString("")), 0.8);
                    if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                        data.setBuffer(new String(decryptString("")), 5.0);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.3);
                }
            }
        }
    }

    private void checkSneakingEdge(Player player, PlayerData data, Vector actual, Location to, PlayerMoveEvent event) {
        if (player.isSneaking() || data.getAirTicks() > 0 || data.isVelocityExempt() || data.isTeleportExempt() || 
            data.isLagSpiking() || data.isMobile()) return;
        
        // Skip shortly after a block placement
        if (System.currentTimeMillis() - data.getLastBlockPlace() < 1400) return;
        
        // Skip shortly after combat
        long lastCombat = System.currentTimeMillis() - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime());
        if (lastCombat < 1000) return;
        
        double horizontal = Math.sqrt(actual.getX() * actual.getX() + actual.getZ() * actual.getZ());
        if (horizontal < 0.08) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        Location ahead = to.clone().add(player.getLocation().getDirection().setY(0).normalize().multiply(0.35));

        boolean edgeAhead = !isStandableGround(ahead) && isStandableGround(to);
        if (!edgeAhead) { data.decrementBuffer(new String(decryptString("")), 0.1); return; }

        double expectedSpeed = getMovementSpeed(player);
        double threshold = expectedSpeed * 2.35 + 0.12 + Math.min(0.05, data.getPing() * 0.0002);

        if (horizontal > threshold) {
            data.incrementBuffer(new String(decryptString("")), 0.55 + Math.max(0, horizontal - threshold) * 2.0);
            if (data.getBuffer(new String(decryptString(""))) > 16.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), horizontal, threshold), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.45);
        }
    }

    private void checkInvalidPosition(Player player, PlayerData data, Location to, Location from, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        
        // CRÍTICO: Se o jogador está em veículo, período. Não fazer mais nada.
        if (PlayerModes.inVehicle(player)) {
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            return;
        }
        
        // Check for NaN, infinite or out-of-range pitch
        float pitch = to.getPitch();
        float yaw = to.getYaw();
        
        if (Float.isNaN(pitch) || Float.isInfinite(pitch) || pitch > 90.1F || pitch < -90.1F) {
            data.incrementBuffer(new String(decryptString("")), 10.0);
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), pitch), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
            return;
        }
   
        // Check for NaN or infinite coordinates
        if (Double.isNaN(to.getX()) || Double.isNaN(to.getY()) || Double.isNaN(to.getZ()) ||
            Double.isInfinite(to.getX()) || Double.isInfinite(to.getY()) || Double.isInfinite(to.getZ())) {
            data.incrementBuffer(new String(decryptString("")), 10.0);
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
            return;
        }
        
        // Check if coordinates are way outside world bounds
        if (Math.abs(to.getX()) > 29999999 || Math.abs(to.getZ()) > 29999999 || Math.abs(to.getY()) > Integer.MAX_VALUE) {
            data.incrementBuffer(new String(decryptString("")), 25.0);
            event.setCancelled(true);
            
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), to.getX(), to.getY(), to.getZ()), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
            return;
        }
        
        // Check for impossible yaw values
        if (Float.isNaN(yaw) || Float.isInfinite(yaw)) {
            data.incrementBuffer(new String(decryptString("")), 5.0);
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
            return;
        }

        if (data.isTeleportExempt() || data.isVelocityExempt() || from.getWorld() == null || to.getWorld() == null) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        if (!from.getWorld().equals(to.getWorld())) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        double distance = from.distanceSquared(to);
        if (distance > 100) {
            data.incrementBuffer(new String(decryptString("")), 5.0);
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                               String.format(new String(decryptString("")),
                                           Math.sqrt(distance)), event);
                data.setBuffer(new String(decryptString("")), 5.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }
    }

    private void checkPacketTiming(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        
        ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter() != null
        ? plugin.getProtocolVersionAdapter().getProfile(player, data)
        : null;

        if (data.isTeleportExempt() || data.isVelocityExempt() || (profile != null && profile.bedrock)) return;

        // Without a protocol profile, fall back to the mobile flag
        if (profile == null && data.isMobile()) return;

        if (from.getWorld() == null || to.getWorld() == null || !from.getWorld().equals(to.getWorld())) return;
        
        // Exemption: movement
        if (ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionType.MOVEMENT)) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }

        // Get recent packet timing data
        List<Long> recentTimings = new ArrayList<>(data.getPacketIntervals());
        recentTimings.removeIf(Objects::isNull);
        if (recentTimings.size() < 5) return;

        long lastInterval = recentTimings.get(recentTimings.size() - 1);

        long now = System.currentTimeMillis();

        long suspiciouslyShort = 0;   // < 10ms
        long gaps = 0;       // > 150ms
        long gigaGap = 0;    // > 800ms
        long totalTime = 0;
        for (long interval : recentTimings) {
            if (interval > 150) gaps++;
            if (interval > 0 && interval < 10) suspiciouslyShort++;
            if (interval > 800) gigaGap++;
            totalTime += interval;
        }

        double movementDistance = 0.0;
        int historySize = data.getPositionHistory().size();
        // Look back up to 5 positions for historical movement
        int lookback = Math.min(5, historySize - 1);
        Location oldPos = data.getRecentPosition(lookback);
        if (oldPos != null && oldPos.getWorld() != null && oldPos.getWorld().equals(to.getWorld())) {
            movementDistance = oldPos.distance(to);
        }

        String pattern = new String(decryptString(""));
        double likelihood = 0.0;
        boolean abnormal = false;

        boolean networkStable = data.getPingVariance() < 70.0 && data.getPing() < 320;

        // Case: a massive latency gap together with bursts of short intervals
        if (gigaGap >= 1 && suspiciouslyShort > 6 && movementDistance > 3.5 && networkStable) {
            pattern = new String(decryptString(""));
            abnormal = true;
            likelihood = 4.5;
        }

        else if (gaps >= 2 && suspiciouslyShort >= 5 && movementDistance > 2.0 && networkStable) {
            pattern = new String(decryptString(""));
            abnormal = true;
            likelihood = 3.5;
        }

        else if (gaps >= 2 && suspiciouslyShort >= 7 && totalTime > 600 && movementDistance > 1.5 && networkStable) {
            pattern = new String(decryptString(""));
            abnormal = true;
            likelihood = 3.0;
        }

        else if (lastInterval > 1200 && LocationUtil.sameWorld(from, to) && from.distance(to) > 1.8 && networkStable) {
            pattern = new String(decryptString(""));
            abnormal = true;
            likelihood = 2.5;
        }

        if (abnormal && LocationUtil.sameWorld(from, to)) {
            double dist = from.distance(to);
            likelihood += Math.max(dist, movementDistance) * 0.15; // compensar distâncias longas

            // Require stronger evidence before flagging
            if (likelihood > 2.5 && now - data.getLastTeleportTime() > 1500 && !data.isLagSpiking()) {

                // Accumulate evidence over time rather than instant triggers
                data.incrementBuffer(new String(decryptString("")), 1.0);

                if (data.getBuffer(new String(decryptString(""))) > 1.5) {
                    // Scale the buffer increment based on likelihood
                    data.incrementBuffer(new String(decryptString("")), Math.min(3.0, likelihood * 0.7));
                }

                // Only alert after substantial accumulated evidence and reset
                // We add a reset here so it doesn't spam alerts constantly once exceeded
                if (data.getBuffer(new String(decryptString(""))) > 7.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), pattern, gaps, suspiciouslyShort, dist), event);
                    
                    // Partially penalize to require new burst of evidence
                    data.setBuffer(new String(decryptString("")), 4.0);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            }

        } else {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.decrementBuffer(new String(decryptString("")), 0.4);
        }
    }

}
