/*
 * Flags attack timing that looks machine-regular by comparing a player's attack intervals against
 * a fixed reference distribution. handleCheck keeps only deltas from 35 to 500 ms and computes a
 * one-sample Kolmogorov-Smirnov distance and a coefficient of variation (CV). It separately adds
 * to a buffer when those deltas match the recent click intervals almost exactly. The CV cutoff
 * adapts to the player's session baseline from the plugin's session tracker. A hit raises a named
 * buffer in PlayerData and alerts past a threshold; otherwise the buffer decays, and per-player
 * runs are throttled by a timestamp kept in PlayerData.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ClickDistributionCheck extends AbstractCheck {

    /**
     * Required count both for the raw deltas and again after range filtering.
     */
    private static final int minAttackSamples = 65;
    private static final long evaluationIntervalMs = 750L;
    /**
     * Paired with cdfValues index for index; both hold 11 ascending points that interpolateCdf
     * treats as a piecewise-linear reference CDF from 0.01 to 0.99.
     */
    private static final double[] cpsBounds = new double[]{42.0D, 48.0D, 55.0D, 63.0D, 72.0D, 84.0D, 98.0D, 118.0D, 145.0D, 185.0D, 245.0D};
    private static final double[] cdfValues = new double[]{0.01D, 0.03D, 0.08D, 0.16D, 0.28D, 0.43D, 0.6D, 0.75D, 0.88D, 0.96D, 0.99D};

    @Override
    public String getCheckName() {
        return new String(decryptString(""));
    }

    @Override
    public String getCategory() {
        return new String(decryptString(""));
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        List<Long> deltas = data.getAttackDeltas();
        if (deltas == null || deltas.size() < minAttackSamples) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - data.getLastKolmogorovEvaluation() < evaluationIntervalMs) {
            return;
        }
        // The timestamp is stored before filtering, so even a run that bails out for too few
        // usable samples blocks the next evaluation for 750 ms.
        data.setLastKolmogorovEvaluation(now);

        List<Double> kept = new ArrayList<>();
        for (Long value : deltas) {
            // Null entries and deltas outside 35 to 500 ms are dropped before any statistic is
            // computed.
            if (value != null && value >= 35L && value <= 500L) {
                kept.add((double) value);
            }
        }

        if (kept.size() < minAttackSamples) {
            // Too few usable samples counts as weak evidence of innocence and decays the buffer by
            // 0.5.
            data.decrementBuffer(new String(decryptString("")), 0.5D);
            return;
        }

        double distance = ksStatistic(kept);
        // Because kept holds at least 65 values here, 1.36 / sqrt(n) is at most about 0.169, so
        // the 0.28 floor is always the value used.
        double ksCritical = Math.max(0.28D, 1.36D / Math.sqrt(kept.size()));
        double cv = coefficientOfVariation(kept);

        List<Long> recent = data.getClickIntervals();
        if (recent != null && recent.size() >= 30 && kept.size() >= 30) {
            List<Double> recentDoubles = new ArrayList<>();
            for (Long t : recent) {
                if (t != null && t >= 35L && t <= 500L) {
                    recentDoubles.add((double) t);
                }
            }
            if (recentDoubles.size() >= 30) {
                double drift = twoSampleKsDistance(kept, recentDoubles);
                // Needs near-identical distributions (drift under 0.05), low CV and a fast rate; a
                // mean delta of 80 ms gives 1000 / 80 = 12.5, which passes the 12 test.
                if (drift < 0.05D && cv < 0.28D && averageCps(kept) > 12.0D) {
                    data.incrementBuffer(new String(decryptString("")), 1.2D);
                }
            }
        }

        double cvUpper = 0.34D;
        Main pl = JavaPlugin.getPlugin(Main.class);
        BehaviorMonitor.PlayerBaseline bl = pl.getSessionTracker().getBaseline(player.getUniqueId());
        if (bl != null && bl.hasEnoughData() && bl.getAvgCps() >= 2.0D) {
            double sigma = Math.sqrt(bl.getCpsVariance());
            double baseline = sigma / bl.getAvgCps();
            // Example: average 10 with variance 4 gives sigma 2 and baseline 0.2; 0.2 * 0.85 =
            // 0.17, which the clamp raises to 0.18.
            cvUpper = Math.max(0.18D, Math.min(0.4D, baseline * 0.85D));
        }

        boolean mechanical = cv < cvUpper;
        double macroB = data.getBuffer(new String(decryptString("")));
        // Any one of three buffers above its limit counts as independent corroboration.
        boolean corroborated = macroB > 2.5D
                || data.getBuffer(new String(decryptString(""))) > 3.0D
                || data.getBuffer(new String(decryptString("")))  > 3.0D;

        InputMode mode = PlatformDetector.detect(player);
        // Legitimate-input and unidentified-client status only block the standalone path; a
        // corroborated anomaly is still flagged.
        boolean legitimateInput = data.isMobile() || mode == InputMode.CONTROLLER || mode == InputMode.TOUCH;

        String clientType = data.getClientType();
        boolean unidentifiedClient = clientType == null || clientType.isEmpty()
                || clientType.equalsIgnoreCase(new String(decryptString("")))
                || clientType.contains(new String(decryptString("")));

        // With ksCritical at 0.28, this needs distance above 0.406 and, at the default cvUpper of
        // 0.34, a CV below 0.204.
        boolean strongStandaloneAnomaly =
            !legitimateInput && !unidentifiedClient && distance > ksCritical * 1.45D && cv < cvUpper * 0.6D;

        boolean anomaly = (distance > ksCritical) && mechanical
            && (corroborated || strongStandaloneAnomaly);
        if (!anomaly) {
            // Decay is slower when other buffers are already high, so corroborated suspicion fades
            // more gradually.
            data.decrementBuffer(new String(decryptString("")), corroborated ? 0.35D : 0.80D);
            return;
        }

        // Example: distance 0.5 gives excess 0.22, so an uncorroborated hit adds 0.55 + 0.22 =
        // 0.77; excess is capped at 0.75.
        double excess = Math.min(0.75D, distance - ksCritical);
        double weight = corroborated ? 1.0D : 0.55D;
        double fastMechanicalMacro = weight + excess;

        data.incrementBuffer(new String(decryptString("")), fastMechanicalMacro);

        double threshold = corroborated ? 8.0D : 11.0D;
        if (data.getBuffer(new String(decryptString(""))) > threshold) {
            pl.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")),
                            distance, ksCritical, cv, kept.size(), corroborated),
                    null);
            // After an alert the buffer drops to 4 rather than zero, so continued anomalies
            // re-alert sooner.
            data.setBuffer(new String(decryptString("")), 4.0D);
        }
    }

    /**
     * Returns population standard deviation divided by mean; an empty list or non-positive mean
     * yields Double.MAX_VALUE, which never counts as mechanical.
     */
    private double coefficientOfVariation(List<Double> values) {
        double mean = values.stream()
            .mapToDouble(Double::doubleValue)
            .average()
            .orElse(0.0D);

        if (mean <= 0.0D) {
            return Double.MAX_VALUE;
        }

        double variance = 0.0D;
        for (Double v : values) {
            double diff = v - mean;
            variance += diff * diff;
        }
        return Math.sqrt(variance / values.size()) / mean;
    }

    // One-sample Kolmogorov-Smirnov distance against the reference CDF
    private double ksStatistic(List<Double> values) {
        // Sorts a copy so the caller's list keeps its order.
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);

        int n = sorted.size();
        double maxDeviation = 0.0D;

        for (int i = 0; i < n; i++) {
            // Only the upper step of the empirical CDF is compared, using (i + 1) / n.
            double empiricalCdf = (double) (i + 1) / n;
            double theoreticalCdf = interpolateCdf(sorted.get(i));
            maxDeviation = Math.max(maxDeviation, Math.abs(empiricalCdf - theoreticalCdf));
        }

        return maxDeviation;
    }

    // Linear interpolation between the reference points
    private double interpolateCdf(double value) {
        // Inputs at or below the first bound clamp to 0.01 and inputs above the last bound clamp
        // to 0.99; 51.5 lies halfway between 48 and 55 and maps to 0.03 + 0.5 * 0.05 = 0.055.
        if (value <= cpsBounds[0]) {
            return cdfValues[0];
        }

        for (int i = 1; i < cpsBounds.length; i++) {
            if (value <= cpsBounds[i]) {
                double left = cpsBounds[i - 1];
                double right = cpsBounds[i];
                // Guards against dividing by zero if two adjacent bounds were equal.
                double ratio = right <= left ? 0.0D : (value - left) / (right - left);
                return cdfValues[i - 1] + ratio * (cdfValues[i] - cdfValues[i - 1]);
            }
        }

        return cdfValues[cdfValues.length - 1];
    }

    private double averageCps(List<Double> deltas) {
        if (deltas == null || deltas.isEmpty()) {
            return 0.0D;
        }

        double total = 0.0D;
        for (Double delta : deltas) {
            total += delta;
        }

        double avgDelta = total / deltas.size();
        // Converts a mean delta in milliseconds to events per second; a mean of 1 or less returns
        // 0.
        return avgDelta > 1.0D ? 1000.0D / avgDelta : 0.0D;
    }

    private double twoSampleKsDistance(List<Double> a, List<Double> b) {
        List<Double> sa = new ArrayList<>(a);
        List<Double> sb = new ArrayList<>(b);
        Collections.sort(sa);
        Collections.sort(sb);

        int na = sa.size();
        int nb = sb.size();
        if (na == 0 || nb == 0) {
            // An empty sample is reported as maximal distance.
            return 1.0D;
        }

        double maxDiff = 0.0D;
        int i = 0;
        int j = 0;

        while (i < na && j < nb) {
            double x = sa.get(i);
            double y = sb.get(j);
            // Step past every value equal to the smaller one in both samples, so ties are never read half-way
            double smaller = Math.min(x, y);
            while (i < na && sa.get(i) <= smaller) {
                i++;
            }
            while (j < nb && sb.get(j) <= smaller) {
                j++;
            }
            // After both indices pass every value up to the smaller one, i and j count values at
            // or below it, giving exact CDFs at that point.
            double cdfA = (double) i / na;
            double cdfB = (double) j / nb;
            maxDiff = Math.max(maxDiff, Math.abs(cdfA - cdfB));
        }

        // Once one sample is exhausted its CDF is 1, and each remaining value of the other sample
        // is compared against that.
        while (i < na) {
            i++;
            maxDiff = Math.max(maxDiff, Math.abs((double) i / na - 1.0D));
        }

        while (j < nb) {
            j++;
            maxDiff = Math.max(maxDiff, Math.abs(1.0D - (double) j / nb));
        }

        return maxDiff;
    }

    /**
     * Base64-decodes the input and XORs each byte with a repeating 16-byte key, mutating the
     * decoded array in place; invalid Base64 throws IllegalArgumentException.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        byte[] key = {(byte)0x19, 0x03, 0x57, 0x31, 0x70, 0x42, 0x66, (byte)0xB4, 0x02, 0x18, 0x1B, (byte)0xD8, 0x18, (byte)0x84, 0x57, 0x37};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
