package anticheat;

import com.alpha.novaac.Main;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

/**
 * Compares each player's samples of a metric (e.g. distance per movement sample) with the server-wide
 * distribution of the same metric. A player whose window holds many far outliers loses trust; a clean
 * window earns a little back. Outliers are kept out of the server-wide baseline, so one cheater cannot
 * drag it along.
 */
public class StatisticalAnomalyCheck {

    private static final int WINDOW = 40;
    private static final int OUTLIERS_TO_FLAG = 10;
    private static final long MIN_POPULATION = 200L;
    private static final double POPULATION_ALPHA = 0.01;
    private static final double Z_LIMIT = 4.0;
    private static final double TRUST_LOSS = 0.05;
    private static final double TRUST_GAIN = 0.005;

    private final Main plugin;
    private final Map<String, Baseline> population = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Window>> windows = new ConcurrentHashMap<>();

    public StatisticalAnomalyCheck(Main plugin) {
        this.plugin = plugin;
    }

    // Exponentially weighted mean and variance of one metric over all players
    private static final class Baseline {
        long count;
        double mean;
        double variance;

        synchronized double zScore(double value) {
            if (count < MIN_POPULATION) return Double.NaN;
            double sd = Math.sqrt(Math.max(variance, 1.0E-6));
            return (value - mean) / sd;
        }

        synchronized void update(double value) {
            if (count == 0) {
                mean = value;
                variance = 0.0;
            } else {
                double alpha = Math.max(POPULATION_ALPHA, 1.0 / (count + 1));
                double diff = value - mean;
                mean += alpha * diff;
                variance = (1.0 - alpha) * (variance + alpha * diff * diff);
            }
            count++;
        }
    }

    // One player's current window of samples of one metric
    private static final class Window {
        int samples;
        int outliers;
    }

    public void recordMetric(Player player, String metric, double value) {
        if (player == null || metric == null || !Double.isFinite(value)) {
            return;
        }
        PlayerData data = plugin != null ? plugin.getData(player) : null;
        if (data == null) {
            windows.remove(player.getUniqueId());
            return;
        }
        // Teleports, knockback, lag, flight and vehicles all move a player in ways the baseline does not describe
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()
                || player.isGliding() || player.isFlying() || player.isRiptiding() || PlayerModes.inVehicle(player)) {
            return;
        }

        Baseline baseline = population.computeIfAbsent(metric, k -> new Baseline());
        double z = baseline.zScore(value);
        boolean outlier = !Double.isNaN(z) && z > Z_LIMIT;
        if (!outlier) {
            baseline.update(value);
        }
        if (Double.isNaN(z)) {
            return;
        }

        Window window = windows.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(metric, k -> new Window());
        int outliers;
        synchronized (window) {
            window.samples++;
            if (outlier) window.outliers++;
            if (window.samples < WINDOW) return;
            outliers = window.outliers;
            window.samples = 0;
            window.outliers = 0;
        }
        if (outliers >= OUTLIERS_TO_FLAG) {
            data.decrementTrust(TRUST_LOSS);
        } else if (outliers == 0) {
            data.incrementTrust(TRUST_GAIN);
        }
    }
}
