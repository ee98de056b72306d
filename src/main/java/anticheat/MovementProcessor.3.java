package anticheat;

import com.alpha.novaac.Main;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

public class MovementProcessor implements Listener {

    private final Main plugin;
    private final ConcurrentHashMap<UUID, Integer> counters = new ConcurrentHashMap<>();

    private void checkFloating(Player player, PlayerData data, Location to, PlayerMoveEvent event, long now) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        boolean velocityExempt = data.isVelocityExempt();
        boolean movementExempt = data.isMovementExempt();
        boolean teleportExempt = data.isTeleportExempt();
        boolean mobile = data.isMobile();
        boolean lagSpiking = data.isLagSpiking();
        boolean inVehicle = PlayerModes.inVehicle(player);
        boolean gliding = player.isGliding();
        boolean riptiding = player.isRiptiding();
        boolean hasLevitation = player.hasPotionEffect(PotionEffectType.LEVITATION);
        boolean hasSlowFalling = player.hasPotionEffect(PotionEffectType.SLOW_FALLING);

        if (movementExempt || velocityExempt || teleportExempt || mobile || lagSpiking 
                || inVehicle || gliding || riptiding
                || hasLevitation || hasSlowFalling) {
            counters.remove(player.getUniqueId());
            return;
        }

        long timeSinceTeleport = now - data.getLastTeleportTime();
        if (timeSinceTeleport < 3000) {
            counters.remove(player.getUniqueId());
            return;
        }

        long timeSinceVelocity = now - data.getLastVelocityTime();
        if (timeSinceVelocity < 2500) {
            counters.remove(player.getUniqueId());
            return;
        }

        long timeSinceDamage = now - data.getLastDamageTime();
        if (timeSinceDamage < 1500) {
            counters.remove(player.getUniqueId());
            return;
        }

        long timeSinceFirework = now - data.getLastFireworkBoost();
        if (timeSinceFirework < 5000) {
            counters.remove(player.getUniqueId());
            return;
        }

        long timeSinceGlide = now - data.getLastGlideTime();
        if (timeSinceGlide < 3000) {
            counters.remove(player.getUniqueId());
            return;
        }

        if (isLiquid(to) || isNearLiquid(to) || isClimbable(to) || isNearClimbable(to)
                || isNearCobweb(to) || isNearCobweb(event.getFrom())) {
            counters.remove(player.getUniqueId());
            return;
        }

        boolean trulyFloating = !hasSupportBelow(data, to)
                && !isStandableGround(to, 0.15)
                && !isFeetSupport(to);
        data.setServerOnGround(!trulyFloating);

        if (!trulyFloating) {
            counters.remove(player.getUniqueId());
            data.setAirTicks(0);
            return;
        }

        data.setAirTicks(data.getAirTicks() + 1);

        int count = counters.merge(player.getUniqueId(), 1, Integer::sum);
        if (count > 20 && data.getAirTicks() > 20) {
            data.incrementBuffer(new String(decryptString("")), 1.2);
            if (data.getBuffer(new String(decryptString(""))) > 3) {
                plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), count, data.getAirTicks()), event);
                data.setBuffer(new String(decryptString("")), 1.2);
            }
        }
    }

    private void checkBunnyHop(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;

        if (data.isMobile() || data.isMovementExempt() || data.isVelocityExempt()
                || data.isTeleportExempt() || data.isLagSpiking()
                || PlayerModes.inVehicle(player) || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION))
            return;

        Deque<double[]> history = data.getBhopCycleHistory();
        if (history.size() < 8) return;

        List<double[]> snapshot = new ArrayList<>(history);
        int windowSize = Math.min(10, snapshot.size());
        int startIndex = snapshot.size() - windowSize;
        List<double[]> lastCycles = snapshot.subList(startIndex, snapshot.size());

        double sum = 0.0;
        for (double[] cycle : lastCycles) {
            sum += cycle[0];
        }
        double mean = sum / lastCycles.size();

        double variance = 0.0;
        for (double[] cycle : lastCycles) {
            double diff = cycle[0] - mean;
            variance += diff * diff;
        }
        variance /= lastCycles.size();
        double stdDev = Math.sqrt(variance);

        int perfectTimingCount = 0;
        int nearPerfectTimingCount = 0;
        double groundTicksSum = 0.0;
        for (double[] cycle : lastCycles) {
            double groundTicks = cycle[1];
            groundTicksSum += groundTicks;
            if (groundTicks == 0.0) {
                perfectTimingCount++;
                nearPerfectTimingCount++;
            } else if (groundTicks <= 1.0) {
                nearPerfectTimingCount++;
            }
        }
        double avgGroundTicks = groundTicksSum / lastCycles.size();

        boolean perfectTimingPattern = stdDev < 0.0025
                && perfectTimingCount >= windowSize
                && mean > 0.34
                && avgGroundTicks < 0.05;

        boolean cadenceLocked = perfectTimingCount >= windowSize
                && avgGroundTicks < 0.05
                && mean > 0.36
                && stdDev < 0.008
                && windowSize >= 9;

        boolean nearPerfectCadence = nearPerfectTimingCount >= windowSize
                && avgGroundTicks <= 0.15
                && stdDev < 0.006
                && mean > 0.36
                && windowSize >= 10;

        boolean consistentBiasPattern = false;
        double avgBias = 0.0;
        double biasStdDev = 0.0;
        int ping = data.getPing();
        if (plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && ping <= 200) {
            double totalBias = 0.0;
            double totalSpeed = 0.0;
            for (double[] cycle : lastCycles) {
                double bias = cycle.length > 3 ? cycle[3] : 0.0;
                totalBias += bias;
                totalSpeed += cycle[0];
            }
            avgBias = totalBias / lastCycles.size();
            double avgSpeed = totalSpeed / lastCycles.size();

            double biasVariance = 0.0;
            for (double[] cycle : lastCycles) {
                double bias = cycle.length > 3 ? cycle[3] : 0.0;
                double diff = bias - avgBias;
                biasVariance += diff * diff;
            }
            biasVariance /= lastCycles.size();
            biasStdDev = Math.sqrt(biasVariance);

            double biasThreshold = 0.14 + (ping * 0.0009);
            boolean frozenBias = biasStdDev < 0.00001;
            boolean quantizedCoupledNoise = frozenBias && avgBias < 0.28;
            boolean strongNearConstantBias = avgBias > Math.max(biasThreshold, 0.26)
                    && biasStdDev < Math.max(0.012, biasThreshold * 0.35)
                    && biasStdDev > 0.00001
                    && avgBias < 0.50;
            boolean extremeFrozenBias = frozenBias
                    && avgBias > 0.34
                    && avgBias < 0.55;
            consistentBiasPattern = !quantizedCoupledNoise && avgSpeed > 0.36
                    && (strongNearConstantBias || extremeFrozenBias);
        }

        if (perfectTimingPattern || cadenceLocked || nearPerfectCadence || consistentBiasPattern) {
            data.incrementConsecutiveZeroVarianceBhops();

            int requiredVoidCycles;
            if (cadenceLocked) {
                requiredVoidCycles = 4;
            } else if (perfectTimingPattern || nearPerfectCadence) {
                requiredVoidCycles = 6;
            } else if (consistentBiasPattern) {
                requiredVoidCycles = 8;
            } else {
                requiredVoidCycles = 6;
            }

            if (data.getConsecutiveZeroVarianceBhops() >= requiredVoidCycles) {
                String details;
                if (cadenceLocked) {
                    details = String.format(new String(decryptString("")),
                            perfectTimingCount, windowSize, avgGroundTicks, mean);
                } else if (perfectTimingPattern || nearPerfectCadence) {
                    details = String.format(new String(decryptString("")),
                            stdDev, perfectTimingCount, windowSize);
                } else {
                    details = String.format(new String(decryptString("")),
                            avgBias, biasStdDev);
                }

                plugin.sendAlert(player, new String(decryptString("")), details, event);
                data.resetConsecutiveZeroVarianceBhops();

                // Keep only the newest cycle so the next window starts fresh
                double[] lastCycle = history.peekLast();
                history.clear();
                if (lastCycle != null) history.addLast(lastCycle);
            }
        } else {
            data.resetConsecutiveZeroVarianceBhops();
        }
    }

    private static final int[] sampleWindowSizes = {1, 2, 3, 4, 7, 9, 11};
    private static final int maxTrackedTicks = 400;

}
