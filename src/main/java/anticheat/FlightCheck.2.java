package anticheat;

import com.alpha.novaac.Main;
import java.util.Deque;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

public class FlightCheck implements Listener {

    private final Main plugin;

    // Jump tick offsets at which movement deviation samples are collected
    private static final int[] sampleWindowSizes = {1, 2, 3, 4, 7, 9, 11};

    private void checkHopBias(Player player, PlayerData data, PlayerMoveEvent event, Location from, Location to) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;
        if (data.isMobile())
            return;
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isTeleportExempt())
            return;
        if (data.isLagSpiking())
            return;
        if (PlayerModes.inVehicle(player) || player.isGliding() || player.hasPotionEffect(PotionEffectType.LEVITATION))
            return;
        if (isLiquidContext(data, to, from))
            return;
        if (isNearClimbable(to) || isNearClimbable(from))
            return;
        int ping = data.getPing();
        if (ping > 180)
            return;
        double pingVariance = data.getPingVariance();
        if (pingVariance > 55.0)
            return;
        int jumpTicks = data.getJumpTicks();
        boolean inSampleWindow = false;
        for (int w : sampleWindowSizes) {
            if (w == jumpTicks) { inSampleWindow = true; break; }
        }
        if (!inSampleWindow)
            return;
        double horizontalDiff = Math.abs(data.getBuffer(new String(decryptString(""))));
        double verticalDiff = Math.abs(data.getBuffer(new String(decryptString(""))));
        data.recordTickOffsetSample(jumpTicks, horizontalDiff, verticalDiff);
        Deque<double[]> samples = data.getTickOffsetSamples(jumpTicks);
        if (samples.size() < 12)
            return;
        double meanH = 0;
        double meanV = 0;
        for (double[] s : samples) { meanH += s[0]; meanV += s[1]; }
        int n = samples.size();
        meanH /= n;
        meanV /= n;
        double varH = 0;
        double varV = 0;
        for (double[] s : samples) {
            double dh = s[0] - meanH;
            double dv = s[1] - meanV;
            varH += dh * dh;
            varV += dv * dv;
        }
        varH /= n;
        varV /= n;
        double stdH = Math.sqrt(varH);
        double stdV = Math.sqrt(varV);
        double ewmaUncertainty = data.getBuffer(new String(decryptString("")));
        double pingScale = 1.0 + (ping / 120.0) + (pingVariance / 80.0) + (ewmaUncertainty * 0.85);
        double biasThH = (0.012 + ping * 0.0011) * pingScale;
        double biasThV = (0.028 + ping * 0.0014) * pingScale;
        // A consistent, low-spread offset at the same jump tick indicates a bias pattern
        boolean biasedHorizontal = meanH > biasThH && stdH < meanH * 0.45 && meanH > stdH * 4.0 && meanH > 0.018;
        boolean biasedVertical = meanV > biasThV && stdV < meanV * 0.45 && meanV > stdV * 4.0 && meanV > 0.035;
        double biasScore = 0;
        if (biasedHorizontal)
            biasScore = Math.max(biasScore, Math.min(1.0, meanH / (biasThH * 2.2)));
        if (biasedVertical)
            biasScore = Math.max(biasScore, Math.min(1.0, meanV / (biasThV * 2.2)));
        double biasUncertainty = ViolationScorer.scoreHopBias(data, biasScore, meanH, meanV, stdH, stdV, ping, ewmaUncertainty);
        String typeKey = "SpeedHopTickBias_" + jumpTicks;
        if ((biasedHorizontal || biasedVertical) && biasUncertainty >= 0.62) {
            data.incrementBuffer(typeKey, 0.85 + (biasUncertainty * 0.4));
            if (data.getBuffer(typeKey) >= 5.5) {
                String details;
                if (biasedHorizontal && meanH >= meanV)
                    details = String.format(new String(decryptString("")), jumpTicks, meanH, stdH, biasUncertainty, ping);
                else
                    details = String.format(new String(decryptString("")), jumpTicks, meanV, stdV, biasUncertainty, ping);
                plugin.sendAlert(player, new String(decryptString("")), details, event);
                data.setBuffer(typeKey, 1.5);
                samples.clear();
            }
        } else {
            data.decrementBuffer(typeKey, 0.35);
        }
    }

    private void checkTimer(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
            return;
        if (data.isLagSpiking() || data.isTeleportExempt() || PlayerModes.inVehicle(player) || !PlayerModes.isSurvival(player)) {
            data.setTimerBalance(0L);
            data.setLastTimerUpdate(System.nanoTime());
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.setTimerElapsedEwmaSamples(Math.max(0, data.getTimerElapsedEwmaSamples() - 4));
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }
        long now = System.nanoTime();
        long last = data.getLastTimerUpdate();
        if (last == 0L) {
            data.setLastTimerUpdate(now);
            return;
        }
        long elapsedNs = now - last;
        long expectedNs = 50_000_000L;
        if (elapsedNs < 5_000_000L || elapsedNs > expectedNs * 10L) {
            data.setLastTimerUpdate(now);
            data.setTimerBalance(Math.max(-expectedNs * 3L, Math.min(data.getTimerBalance(), 120_000_000L)));
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }
        // Smoothed average of the interval between moves, in milliseconds
        int ewmaSamples = data.getTimerElapsedEwmaSamples();
        double elapsedMs = elapsedNs / 1_000_000.0;
        double ewma = ewmaSamples == 0 ? elapsedMs : (0.95 * data.getTimerElapsedEwma()) + (0.05 * elapsedMs);
        data.setTimerElapsedEwma(ewma);
        data.setTimerElapsedEwmaSamples(Math.min(ewmaSamples + 1, 100_000));
        if (data.getTimerElapsedEwmaSamples() > 80 && ewma < 42.0) {
            double ewmaDeficit = 42.0 - ewma;
            data.incrementBuffer(new String(decryptString("")), 0.3 + (ewmaDeficit * 0.4));
            if (data.getBuffer(new String(decryptString(""))) >= 20.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), ewma, data.getTimerElapsedEwmaSamples()), event);
                data.setBuffer(new String(decryptString("")), 8.0);
                data.setTimerElapsedEwma(50.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.08);
        }
        if (elapsedNs < expectedNs / 2L || elapsedNs > 120_000_000L) {
            data.setLastTimerUpdate(now);
            data.setTimerBalance(Math.max(-expectedNs * 3L, Math.min(data.getTimerBalance(), 120_000_000L)));
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }
        // Balance grows when moves arrive faster than the expected tick interval
        data.addTimerBalance(expectedNs - elapsedNs);
        data.setLastTimerUpdate(now);
        if (data.getTimerBalance() < -expectedNs * 3L)
            data.setTimerBalance(-expectedNs * 3L);
        long balance = data.getTimerBalance();
        if (balance > expectedNs * 13L && data.getPingVariance() < 60.0 && !data.isVelocityExempt()) {
            data.incrementBuffer(new String(decryptString("")), 0.65);
            if (data.getBuffer(new String(decryptString(""))) >= 24.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), balance / 1_000_000L), event);
                data.addTimerBalance(-expectedNs * 7L);
                data.setBuffer(new String(decryptString("")), 10.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.08);
            if (balance > expectedNs * 5L) {
                data.addTimerBalance(-(expectedNs / 5L));
            }
        }
    }

}
