/*
 * Flags clients whose movement packets arrive faster than normal by smoothing each player's packet
 * intervals and comparing the resulting rate against thresholds. processTimer takes one interval
 * in milliseconds, skips or resets on exempt states, clamps the value and feeds it to two
 * EmaStabilityTracker instances kept in static maps keyed by UUID. It records the short-term rate
 * into PlayerData, and once enough samples exist it compares interval statistics against ping- and
 * TPS-scaled limits, growing a named buffer and alerting when that buffer crosses a level. reset
 * discards the trackers and stamps a grace time, while cleanup only removes map entries.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class TimerCheck {
    /**
     * Number of recorded timer samples required before any scoring branch runs.
     */
    private static final int minSamples = 24;
    /**
     * Intervals longer than this are treated as a stall and wipe tracking instead of being scored.
     */
    private static final long maxDeltaMs = 350L;

    /**
     * Both maps receive the same deltas, but only the short-term reading of the first tracker and
     * the long-term reading of the second are used.
     */
    private static final Map<UUID, EmaStabilityTracker> shortEwmaByPlayer = new ConcurrentHashMap<>();
    private static final Map<UUID, EmaStabilityTracker> longEwmaByPlayer = new ConcurrentHashMap<>();
    /**
     * Wall-clock millis of the last reset or neutral update; it drives the one-second grace window
     * checked later.
     */
    private static final Map<UUID, Long> lastResetByPlayer = new ConcurrentHashMap<>();

    private static EmaStabilityTracker getShortEwma(Player player) {
        return shortEwmaByPlayer.computeIfAbsent(player.getUniqueId(), u -> new EmaStabilityTracker());
    }

    private static EmaStabilityTracker getLongEwma(Player player) {
        return longEwmaByPlayer.computeIfAbsent(player.getUniqueId(), u -> new EmaStabilityTracker());
    }

    public static void processTimer(Player player, PlayerData data, long delta, int ping, double pingVariance,
            Main plugin) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;
        if (data.isInventoryOpen() || data.getTicksSinceVelocity() < 20)
            return;
        // Resetting here, not just returning, keeps intervals measured around a teleport out of
        // the samples.
        if (data.isTeleportExempt() || data.getTimeSinceTeleport() < 350L) {
            reset(player, data);
            return;
        }
        if (Objects.equals(PlayerModes.gameMode(player), GameMode.SPECTATOR) || PlayerModes.inVehicle(player))
            return;
        if (data.isLagSpiking() && ping > 250)
            return;
        if (delta <= 0)
            return;

        // For example, a 400 ms gap resets everything, while 340 ms continues and is clamped
        // below.
        if (delta > maxDeltaMs) {
            reset(player, data);
            return;
        }

        // Bounds the interval to 8 to 250 ms, so 3 becomes 8 and 300 becomes 250.
        delta = Math.max(8L, Math.min(250L, delta));

        EmaStabilityTracker shortEwma = getShortEwma(player);
        EmaStabilityTracker longEwma = getLongEwma(player);

        // Jittery ping feeds the nominal 50 ms interval into both trackers to pull the averages
        // toward normal, and stamps the time so the subtle check gets a grace second.
        if (pingVariance > 90.0) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.decayTimerSubtleCount();
            shortEwma.update(50.0);
            longEwma.update(50.0);
            lastResetByPlayer.put(player.getUniqueId(), System.currentTimeMillis());
            return;
        }

        if (player.isGliding() || player.isSwimming() || player.isRiptiding()) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            shortEwma.update(50.0);
            longEwma.update(50.0);
            lastResetByPlayer.put(player.getUniqueId(), System.currentTimeMillis());
            return;
        }

        shortEwma.update(delta);
        longEwma.update(delta);

        // The 10 ms floor caps the derived rate at 100 packets per second; a 40 ms short average
        // gives 25.
        double shortMs = Math.max(10.0, shortEwma.getShortTerm());
        double longMs = Math.max(10.0, longEwma.getLongTerm());

        double shortMPS = 1000.0 / shortMs;
        data.recordTimerMovement(shortMPS, delta);

        List<Double> samples = data.getTimerSamples();
        if (samples.size() < minSamples)
            return;

        List<Long> deltas = data.getTimerDeltas();

        double longMPS = 1000.0 / longMs;

        double stability = shortEwma.getStability();
        double meanDelta = computeMean(deltas);
        double stdDevDelta = computeStdDev(deltas, meanDelta);
        double fastRatio = computeFastRatio(deltas);

        boolean stablePing = ping < 170
                && pingVariance < 45.0 && !data.isLagSpiking();
        // Requires a mean under 49.2 ms with a spread under 4.5 ms and over 70% of intervals in
        // the fast range.
        boolean fastCadence = stablePing && deltas.size() >= 30
                && meanDelta > 0
                && meanDelta < 49.2
                && stdDevDelta < 4.5
                && fastRatio > 0.7;
        boolean accelerationPattern = stablePing
                && data.getTimerBurstDebt() > 145.0
                && data.getTimerAccelerationScore() > 18.0
                && fastRatio > 0.55;
        double timerScore = data.getTimerScore();

        // scale thresholds up when the server runs below 20 TPS
        double tpsFactor = 1.0;
        // TPS 16 gives 20/16 = 1.25; TPS above 20 gives 1.0, and TPS below 10 is treated as 10, so
        // the factor tops out at 2.0.
        if (plugin.getTpsMonitor() != null) {
            tpsFactor = Math.max(1.0,
                    20.0 / Math.max(plugin.getTpsMonitor().getTPS(), 10.0));
        }

        double pingBuffer;
        if (ping > 200)
            pingBuffer = 3.5;
        else if (ping > 120)
            pingBuffer = 2.0;
        else
            pingBuffer = 0.5;

        double scoreBuffer = ping > 200 ? 35.0
                : ping > 120 ? 20.0
                        : 8.0;
        double varianceBuffer = Math.min(2.0, pingVariance / 80.0);
        double stabilityBuffer = stability > 0.3 ? 1.5
                : stability > 0.15 ? 0.8
                                : 0.0;

        // With ping 100, variance 40, stability 0.2 and TPS 20, the buffers are 0.5, 0.5 and 0.8,
        // giving noisy 24.0, steady 20.5 and subtle 21.0.
        double noisyMpsThreshold = 22.2 * tpsFactor + pingBuffer + varianceBuffer + stabilityBuffer;
        double steadyMpsThreshold = 20.0 * tpsFactor + pingBuffer;
        double subtleMpsThreshold = steadyMpsThreshold + varianceBuffer;

        long lastReset = lastResetByPlayer.getOrDefault(player.getUniqueId(), 0L);
        boolean postResetGrace = System.currentTimeMillis() - lastReset < 1000L;

        // This check stands apart from the chain below: unless it alerts and returns, execution
        // falls through, so one call can raise the buffer twice.
        if (!postResetGrace
                && shortMPS > subtleMpsThreshold
                && shortMPS < 50.0
                && stability > 0.25
                && stdDevDelta < 4.0
                && !data.isMobile()
                && ping < 150
                && !data.isLagSpiking()) {
            data.incrementBuffer(new String(decryptString("")), 0.8);
            if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(
                        new String(decryptString("")),
                        shortMPS, stability), null);
                data.setBuffer(new String(decryptString("")), 3.0);
                data.compensateTimer();
                return;
            }
        }

        // The branches below are exclusive in this order, so a cadence or acceleration match
        // prevents the noisy and subtle checks from running.
        if (fastCadence || accelerationPattern) {
            if (!data.isMobile()) {
                double buffInc = fastCadence ? 0.75 : 0.55;
                data.incrementBuffer(new String(decryptString("")), buffInc);
                if (data.getBuffer(new String(decryptString(""))) >= 10.0) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(
                            new String(decryptString("")),
                            meanDelta, stdDevDelta, fastRatio * 100.0,
                            data.getTimerBurstDebt()), null);
                    data.setBuffer(new String(decryptString("")), 4.5);
                    data.compensateTimer();
                }
            }
        } else if (shortMPS > noisyMpsThreshold
                && timerScore > 56.0 + scoreBuffer) {
            if (!data.isMobile() && ping < 170) {
                data.incrementBuffer(new String(decryptString("")), 0.5);
                if (data.getBuffer(new String(decryptString(""))) >= 12.0) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(
                            new String(decryptString("")),
                            shortMPS, shortMPS, longMPS, timerScore, ping), null);
                    data.setBuffer(new String(decryptString("")), 5.0);
                    data.compensateTimer();
                }
            }
        } else if (shortMPS > 21.7 * tpsFactor + pingBuffer + varianceBuffer
                && timerScore > 38.0 + scoreBuffer
                && samples.size() >= 28) {
            // The subtle counter must reach 6 before the buffer grows, so isolated matches only
            // build the count.
            data.incrementTimerSubtleCount();
            if (data.getTimerSubtleCount() >= 6
                    && !data.isMobile()
                    && ping < 170) {
                data.incrementBuffer(new String(decryptString("")), 0.4);
                if (data.getBuffer(new String(decryptString(""))) >= 14.0) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(
                            new String(decryptString("")),
                            shortMPS, shortMPS, longMPS, timerScore), null);
                    data.setBuffer(new String(decryptString("")), 6.0);
                    data.resetTimerSubtleCount();
                    data.compensateTimer();
                }
            }
        } else {
            // Any interval matching no pattern decays the buffer, subtle count, score and burst
            // debt together.
            data.decrementBuffer(new String(decryptString("")), 0.25);
            data.decayTimerSubtleCount();
            if (timerScore > 20.0)
                data.addTimerScore(-2.0);
            data.addTimerBurstDebt(-6.0);
        }
    }

    private static double computeMean(List<Long> deltas) {
        if (deltas == null || deltas.isEmpty())
            return 0.0;
        double sum = 0.0;
        for (long d : deltas) {
            sum += d;
        }
        return sum / deltas.size();
    }

    /**
     * Sample standard deviation with an n-1 divisor; fewer than two values give 0.
     */
    private static double computeStdDev(List<Long> deltas, double mean) {
        if (deltas == null || deltas.size() < 2)
            return 0.0;
        double sumSq = 0.0;
        for (long d : deltas) {
            double diff = d - mean;
            sumSq += diff * diff;
        }
        return Math.sqrt(sumSq / (deltas.size() - 1));
    }

    /**
     * Counts intervals strictly between 0 and 49 ms as fast; an empty or null list yields 0.
     */
    private static double computeFastRatio(List<Long> deltas) {
        if (deltas == null || deltas.isEmpty())
            return 0.0;
        int fast = 0;
        for (long d : deltas) {
            if (d > 0L && d < 49L) {
                fast++;
            }
        }
        return (double) fast / deltas.size();
    }

    /**
     * Unlike reset, this neither stamps a grace time nor touches PlayerData; without it the static
     * maps keep an entry for every UUID seen.
     */
    public static void cleanup(Player player) {
        shortEwmaByPlayer.remove(player.getUniqueId());
        longEwmaByPlayer.remove(player.getUniqueId());
        lastResetByPlayer.remove(player.getUniqueId());
    }

    /**
     * Removing the trackers makes the next processTimer call create fresh ones, and the timestamp
     * starts the grace window.
     */
    public static void reset(Player player, PlayerData data) {
        if (player == null || data == null)
            return;
        UUID uuid = player.getUniqueId();
        shortEwmaByPlayer.remove(uuid);
        longEwmaByPlayer.remove(uuid);
        lastResetByPlayer.put(uuid, System.currentTimeMillis());
        data.resetTimerTracking();
        data.setBuffer(new String(decryptString("")), 0.0);
    }

    /**
     * Base64-decodes the input and XORs it against a repeating 16-byte key.
     */
    private static byte[] decryptString(String b64) {
        Base64.Decoder dec = Base64.getDecoder();
        byte[] encrypted = dec.decode(b64);

        byte[] result = new byte[encrypted.length];
        // 16-byte repeating XOR key
        byte[] key = new byte[16];

        for (int i = 0; i < encrypted.length; i++) {
            // The key index wraps every 16 bytes, so byte 17 uses key byte 0 again.
            result[i] = (byte) (encrypted[i] ^ key[i % 16]);
        }
        return result;
    }

}
