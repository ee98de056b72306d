package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

public class MovementProcessor implements Listener {

    private final Main plugin;
    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> positionHistories = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, FlightState> playerStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long> fallDamageTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Integer> counters = new ConcurrentHashMap<>();

    private void checkMovement(Player player, PlayerData data, double horizontalSpeed,
                               boolean onGround, PlayerMoveEvent event) {
        // Any exemption drops the sample window and lets the buffer cool down
        if (data.isMovementExempt()
                || data.isVelocityExempt() || data.getTicksSinceVelocity() < 40
                || data.isTeleportExempt()
                || data.isMobile()
                || data.isLagSpiking()
                || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isSwimming()
                || isLiquid(player.getLocation()) || isNearLiquid(event.getTo()) || isNearLiquid(event.getFrom())
                || data.getTickCount() - data.getLastLiquidTick() < 20
                || System.currentTimeMillis() - data.getLastBlockInteractionTime() < 1200
                || System.currentTimeMillis() - data.getLastUseItemTime() < 1200
                || System.currentTimeMillis() - data.getLastExplosionTime() < 9000
                || data.hasRecentExplosionVelocity()
                || System.currentTimeMillis() - data.getLastFireworkBoost() < 5000
                || System.currentTimeMillis() - data.getElytraLandingTime() < 5000
                || System.currentTimeMillis() - data.getLastGlideTime() < 4000
                || System.currentTimeMillis() - data.getVerifiedGlideTime() < 2500
                || PlayerModes.inVehicle(player)
                || getSlipperiness(event.getFrom()) > 0.65f) {
            positionHistories.remove(player.getUniqueId());
            data.decrementBuffer(new String(decryptString("")), 0.1);
            return;
        }

        var history = positionHistories.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());

        double horizontalDelta = PacketTimingTracker.getMovementTickScale(data);
        double horizontal = horizontalSpeed / horizontalDelta;
        boolean sprinting = player.isSprinting();

        double safeH = 0.31;
        boolean recentLanding = onGround && data.getGroundTicks() > 0 && data.getGroundTicks() <= 5;
        boolean jumpAssist = !onGround && sprinting && data.getLastJumpTime() > 0 &&
                System.currentTimeMillis() - data.getLastJumpTime() <= 650;
        boolean airSprint = !onGround && sprinting && data.getAirTicks() > 0 &&
                data.getAirTicks() <= 12 && data.getLastJumpTime() > 0 &&
                System.currentTimeMillis() - data.getLastJumpTime() <= 650;
        double jumpBoost = 0.405;
        int streak = data.getBhopStreak();
        if (streak > 14) {
            double progress = Math.min(1.0, (streak - 14) / 18.0);
            jumpBoost -= (jumpBoost - 0.38) * progress * 0.35;
        }
        if (!sprinting) {
            safeH = 0.25;
        } else if (recentLanding || jumpAssist) {
            safeH = jumpBoost;
        } else if (airSprint) {
            safeH = Math.max(0.38, jumpBoost * 0.92);
        }

        double inputTolerance = 0.025;
        int ping = data.getPing();
        if (ping > 100) inputTolerance += Math.min((ping - 100) / 3000.0, 0.04);
        if (data.getPingVariance() > 35) inputTolerance += Math.min(data.getPingVariance() / 2500.0, 0.04);
        else inputTolerance += Math.min(data.getPingVariance() / 1200.0, 0.02);
        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 19.0) {
            inputTolerance += 0.04;
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            safeH += 0.065 * (amp + 1);
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            safeH -= 0.04 * (amp + 1);
        }
        double expectedAttrSpeed = getMovementSpeed(player);
        double baseAttrSpeed = player.isSprinting() ? 0.13 : 0.1;
        if (expectedAttrSpeed > baseAttrSpeed) {
            safeH += (expectedAttrSpeed - baseAttrSpeed) * 4.0;
        }

        safeH = Math.max(0.07, safeH);
        safeH += inputTolerance;

        history.addLast(new double[]{horizontal, safeH});
        if (history.size() > 8) {
            history.pollFirst();
        }
        if (history.size() < 8) return;

        double avgHorizontal = 0;
        double maxSafeH = 0;
        for (double[] entry : history) {
            avgHorizontal += entry[0];
            if (entry[1] > maxSafeH) maxSafeH = entry[1];
        }
        avgHorizontal /= history.size();

        maxSafeH += 0.025;

        if (avgHorizontal > maxSafeH && avgHorizontal - maxSafeH > 0.04) {
            double excess = avgHorizontal - maxSafeH;
            data.incrementBuffer(new String(decryptString("")), 0.55 + excess * 8.0);
            if (data.getBuffer(new String(decryptString(""))) >= 9.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                avgHorizontal, maxSafeH, excess), event);
                data.setBuffer(new String(decryptString("")), 4.0);
                history.clear();
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.2);
        }

        if (sprinting) {
            double predictedGroundSpeed = 0.2857671997172534;

            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                predictedGroundSpeed += 0.008003278196411223 * (amp + 1);
            }
            if (expectedAttrSpeed > baseAttrSpeed) {
                predictedGroundSpeed += (expectedAttrSpeed - baseAttrSpeed) * 4.0;
            }

            double sprintAlpha = 0.08;
            int ewmaSamples = data.getGroundSpeedEwmaSamples();
            double smoothedHorizontal = ewmaSamples == 0
                    ? horizontal
                    : data.getGroundSpeedEwma() * (1.0 - sprintAlpha) + horizontal * sprintAlpha;
            data.setGroundSpeedEwma(smoothedHorizontal);
            data.setGroundSpeedEwmaSamples(Math.min(ewmaSamples + 1, 100_000));

            double maxExpectedHorizontal = predictedGroundSpeed * 1.045 + inputTolerance;

            if (data.getGroundSpeedEwmaSamples() > 12
                    && smoothedHorizontal - maxExpectedHorizontal > 0.012) {
                double groundExcess = smoothedHorizontal - maxExpectedHorizontal;
                data.incrementBuffer(new String(decryptString("")), 0.55 + groundExcess * 10.0);
                if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    smoothedHorizontal, maxExpectedHorizontal, groundExcess), event);
                    data.setBuffer(new String(decryptString("")), 1.5);
                    data.setGroundSpeedEwma(predictedGroundSpeed);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.1);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.05);
        }
    }

    @EventHandler
    public void onQuitMovement(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    public void cleanup(UUID uuid) {
        positionHistories.remove(uuid);
        playerStates.remove(uuid);
        fallDamageTimes.remove(uuid);
        counters.remove(uuid);
        lastLookAndMove.remove(uuid);
        pendingWindows.remove(uuid);
        RiskEngine.instance().onQuit(uuid.toString());
    }

    private final ConcurrentHashMap<java.util.UUID, double[]> lastLookAndMove = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> pendingWindows = new ConcurrentHashMap<>();

    private boolean isExemptMovement(Player player, Location from, Location to) {
        if (isLiquid(to) || isLiquid(from)) return true;
        if (isNearLiquid(to) || isNearLiquid(from)) return true;
        if (isClimbable(to) || isClimbable(from)) return true;
        if (isInCobweb(to) || isInCobweb(from)) return true;
        if (isNearComplexBlock(to) || isNearComplexBlock(from)) return true;
        if (isOnBouncyBlock(to) || isOnBouncyBlock(from)) return true;
        return player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
    }

    private boolean isOnBouncyBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (int y = -2; y <= 0; y++) {
            Location checkLoc = loc.clone().add(0, y, 0);
            Material type = BlockAccess.getInstance().getBlock(checkLoc);
            String name = type.name();
            try {
                throw new RuntimeException("");
            } catch (RuntimeException e) {
                if (type == Material.SLIME_BLOCK || name.contains(new String(decryptString("")))
                        || name.contains(new String(decryptString(""))))
                    return true;
            }
        }
            try {
                throw new RuntimeException("");
            } catch (RuntimeException e) {
                return false;
            }
    }
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        int len = data.length;
        byte[] keyBytes = new byte[16]; // placeholder key
        for (int i = 0; i < len; i++) {
            data[i] ^= keyBytes[i % keyBytes.length];
        }
        return data;
    }
}
