/*
 * Keeps a statistical baseline of each player's clicking, rotation, movement, accuracy, placing
 * and breaking, and flags values that stray far from it. A join opens an ActivitySession, the
 * record methods add samples to it, and some of them check each new value against the stored
 * PlayerBaseline with a z-score, raising signals and buffered alerts on PlayerData. On quit or
 * cleanup the session is folded into the baseline with a sample-weighted average and written to a
 * YAML file, which is read back into memory at construction. Both maps are concurrent, while file
 * loading and saving are synchronized on the monitor.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Maintains statistical baselines for individual players and flags deviations
 * that may indicate cheat usage. Samples numeric signals from combat and
 * movement handlers, computes z-scores against the player's stored baseline,
 * and registers behavior anomalies on {@link PlayerData} when z-score exceeds
 * {@link #ZSCORE_ALERT_THRESHOLD}.
 */
public class BehaviorMonitor {

    private final Main plugin;
    /**
     * Baselines keyed by player UUID. PlayerBaseline is immutable, so updates replace the entry
     * rather than change it, and only entries with at least MIN_SAMPLES samples are loaded from
     * disk.
     */
    private final Map<UUID, PlayerBaseline> baselines;
    /**
     * A session exists only between join and quit or cleanup; every record method silently ignores
     * a player without one.
     */
    private final Map<UUID, ActivitySession> sessions;
    private final File dataFile;
    /**
     * Set by loadBaselines only once the data file exists or has been created, and written by
     * saveBaseline, which rewrites the whole file from it.
     */
    private FileConfiguration config;

    /**
     * A value must lie more than six standard deviations from the baseline mean to count, e.g.
     * with mean 8 and standard deviation 1.5 only values above 17 or below -1 deviate.
     */
    private static final double ZSCORE_ALERT_THRESHOLD = 6.0;
    /**
     * Shared by PlayerBaseline, where it is compared with the combined sample count, and by
     * ActivitySession, where it is compared with the size of single lists.
     */
    private static final int MIN_SAMPLES = 10;

    public BehaviorMonitor(Main plugin) {
        this.plugin = plugin;
        this.baselines = new ConcurrentHashMap<>();
        this.sessions = new ConcurrentHashMap<>();
        // dataFile must be assigned before loadBaselines runs, because that method reads and may
        // create it.
        this.dataFile = DataPaths.dataFile(plugin, new String(decryptString("")));
        loadBaselines();
    }

    public void onPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // Each join replaces any leftover session for the UUID without merging it, so its samples
        // are lost.
        sessions.put(uuid, new ActivitySession());

        PlayerBaseline baseline = baselines.get(uuid);
        if (baseline != null && baseline.hasEnoughData()) {
            plugin.getLogger().info("Loaded behavioral baseline for " + player.getName());
        }
    }

    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        // Removing the session first means later record calls for this player are ignored; a
        // session that never reached MIN_SAMPLES in its click, rotation, place or break lists is
        // dropped instead of merged.
        ActivitySession session = sessions.remove(uuid);

        if (session != null && session.hasEnoughData()) {
            updateBaseline(uuid, session);
        }
    }

    public void recordCpsSample(Player player, int cps) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addCpsSample(cps);
            // The metric name passed here selects which baseline mean and variance the check
            // compares against.
            checkProfileShift(player, new String(decryptString("")), cps);
        }
    }

    public void recordRotationSample(Player player, float yaw, float pitch) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            // Rotation and movement samples only feed the session and the later merge; they are
            // never checked by z-score.
            session.addRotationSample(yaw, pitch);
        }
    }

    public void recordMoveSample(Player player, double speed) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addMoveSample(speed);
        }
    }

    public void recordAccuracySample(Player player, double accuracy) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addAccuracySample(accuracy);
            // Accuracy is stored and checked the same way as CPS, but the session keeps only the
            // last 50 values.
            checkProfileShift(player, new String(decryptString("")), accuracy);
        }
    }

    public void recordPlaceInterval(Player player, long interval) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addPlaceInterval(interval);
            // Place intervals and break deltas are widened from long to double for the check.
            checkProfileShift(player, new String(decryptString("")), interval);
        }
    }

    public void recordBreakDelta(Player player, long delta) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addBreakDelta(delta);
            checkProfileShift(player, new String(decryptString("")), delta);
        }
    }

    /**
     * Compares a single incoming value against the player's historical baseline
     * for {@code metric} and registers the deviation when the computed z-score
     * exceeds the alert threshold. A buffered alert is sent once repeated
     * deviations accumulate.
     */
    private void checkProfileShift(Player player, String metric, double value) {
        UUID uuid = player.getUniqueId();
        PlayerBaseline baseline = baselines.get(uuid);
        // Both the stored baseline and the live session must have enough data, so new players and
        // the start of each session are never flagged.
        if (baseline == null || !baseline.hasEnoughData()) return;

        ActivitySession session = sessions.get(uuid);
        if (session == null || !session.hasEnoughData()) return;

        // For one particular metric name, players whose baseline average CPS is below 2.0 are
        // skipped.
        if (new String(decryptString("")).equals(metric) && baseline.getAvgCps() < 2.0) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        // Lag spikes and mobile players return before the buffer is touched, so it neither grows
        // nor decays for them.
        if (data.isLagSpiking() || data.isMobile()) return;

        double zscore = computeZScore(value, baseline, metric);

        if (zscore > ZSCORE_ALERT_THRESHOLD) {
            // The signal weight is zscore divided by the threshold, capped at 2, e.g. z 9 gives
            // 1.5 and z 15 gives 2.0.
            data.registerSignal("profile-shift-" + metric, Math.min(2.0, zscore / ZSCORE_ALERT_THRESHOLD), System.currentTimeMillis());

            String buffKey = "ProfileShift_" + metric;
            // The buffer rises 0.35 per deviation and falls 0.25 per normal value, so from zero it
            // takes 35 deviations in a row to pass 12 (34 gives 11.9, 35 gives 12.25).
            data.incrementBuffer(buffKey, 0.35);
            if (data.getBuffer(buffKey) > 12.0) {
                double avg = baselineMean(baseline, metric);
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), metric, value, avg, zscore), null);
                // Resetting to 4.0 rather than zero means only 23 more deviations in a row (4 + 23
                // × 0.35 = 12.05) trigger the next alert.
                data.setBuffer(buffKey, 4.0);
            }
        } else {
            data.decrementBuffer("ProfileShift_" + metric, 0.25);
        }
    }

    private double computeZScore(double value, PlayerBaseline baseline, String metric) {
        // The mean and standard deviation are looked up by metric name, and both must use the same
        // mapping for the result to make sense.
        double mean = baselineMean(baseline, metric);
        double stdDev = baselineStdDev(baseline, metric);
        // Zero variance would divide by zero, so the deviation is floored, e.g. value 10, mean 7
        // and variance 0.25 give stdDev 0.5 and z 6.0, which is not above the threshold.
        if (stdDev < 0.001) stdDev = 0.001;
        return Math.abs(value - mean) / stdDev;
    }

    private double baselineMean(PlayerBaseline baseline, String metric) {
        // resolve the metric name to an index
        int index = -1;
        // Switching on hashCode and then confirming with equals keeps hash collisions from
        // matching the wrong name; a name that matches no case keeps index -1.
        switch (metric.hashCode()) {
            case -2131707655:
                if (metric.equals(new String(decryptString("")))) index = 1;
                break;
            case -40300674:
                if (metric.equals(new String(decryptString("")))) index = 2;
                break;
            case 98726:
                if (metric.equals(new String(decryptString("")))) index = 0;
                break;
            case 475186892:
                if (metric.equals(new String(decryptString("")))) index = 3;
                break;
            case 1307650585:
                if (metric.equals(new String(decryptString("")))) index = 4;
                break;
            default:
                break;
        }
        // Index order is CPS, accuracy, rotation, place interval, break delta; an unknown name
        // yields a mean of 0.0.
        switch (index) {
            case 0: return baseline.getAvgCps();
            case 1: return baseline.getAvgAccuracy();
            case 2: return baseline.getAvgRotation();
            case 3: return baseline.getAvgPlaceInterval();
            case 4: return baseline.getAvgBreakDelta();
            default: return 0.0;
        }
    }

    private double baselineStdDev(PlayerBaseline baseline, String metric) {
        // resolve the metric name to an index
        int index = -1;
        // Same name-to-index mapping as baselineMean, so the two methods must be changed together.
        switch (metric.hashCode()) {
            case -2131707655:
                if (metric.equals(new String(decryptString("")))) index = 1;
                break;
            case -40300674:
                if (metric.equals(new String(decryptString("")))) index = 2;
                break;
            case 98726:
                if (metric.equals(new String(decryptString("")))) index = 0;
                break;
            case 475186892:
                if (metric.equals(new String(decryptString("")))) index = 3;
                break;
            case 1307650585:
                if (metric.equals(new String(decryptString("")))) index = 4;
                break;
            default:
                break;
        }
        switch (index) {
            // Baselines store variances, so the square root is taken here to get the standard
            // deviation.
            case 0: return Math.sqrt(baseline.getCpsVariance());
            case 1: return Math.sqrt(baseline.getAccuracyVariance());
            case 2: return Math.sqrt(baseline.getRotationVariance());
            case 3: return Math.sqrt(baseline.getPlaceIntervalVariance());
            case 4: return Math.sqrt(baseline.getBreakDeltaVariance());
            // An unknown name gets 1.0 here and 0.0 as its mean, which makes the z-score the
            // absolute value of the sample.
            default: return 1.0;
        }
    }

    private void updateBaseline(UUID uuid, ActivitySession session) {
        PlayerBaseline existing = baselines.get(uuid);
        PlayerBaseline updated;

        // A returning player gets a sample-weighted merge, while a first baseline copies the
        // session statistics directly.
        if (existing != null) {
            updated = PlayerBaseline.merge(existing, session);
        } else {
            updated = PlayerBaseline.fromSession(session);
        }

        // The map is updated before saving, so the in-memory baseline holds even when the write
        // fails and is only logged.
        baselines.put(uuid, updated);
        saveBaseline(uuid, updated);
    }

    private synchronized void loadBaselines() {
        // A missing file is created empty; if creation fails the method logs and returns, leaving
        // config unset and no baselines loaded.
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning(new String(decryptString("")));
                return;
            }
        }
        config = YamlConfiguration.loadConfiguration(dataFile);

        // Each top-level key is parsed as a UUID; keys that fail throw IllegalArgumentException
        // and are skipped, and baselines below MIN_SAMPLES stay on disk but are not loaded.
        for (String key : config.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                PlayerBaseline baseline = PlayerBaseline.fromConfig(config, key);
                if (baseline.hasEnoughData()) {
                    baselines.put(uuid, baseline);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private synchronized void saveBaseline(UUID uuid, PlayerBaseline baseline) {
        // Every field is written under the player's UUID key, using the same key names fromConfig
        // reads.
        String path = uuid.toString();
        config.set(path + ".avgCps", baseline.getAvgCps());
        config.set(path + ".cpsVariance", baseline.getCpsVariance());
        config.set(path + ".avgRotation", baseline.getAvgRotation());
        config.set(path + ".rotationVariance", baseline.getRotationVariance());
        config.set(path + ".moveVariance", baseline.getMoveVariance());
        config.set(path + ".avgAccuracy", baseline.getAvgAccuracy());
        config.set(path + ".accuracyVariance", baseline.getAccuracyVariance());
        config.set(path + ".avgPlaceInterval", baseline.getAvgPlaceInterval());
        config.set(path + ".placeIntervalVariance", baseline.getPlaceIntervalVariance());
        config.set(path + ".avgBreakDelta", baseline.getAvgBreakDelta());
        config.set(path + ".breakDeltaVariance", baseline.getBreakDeltaVariance());
        config.set(path + ".samples", baseline.getSampleCount());
        config.set(path + ".lastUpdate", System.currentTimeMillis());

        try {
            // The whole file is saved on every call, and the method is synchronized because all
            // callers share the one config object.
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning(new String(decryptString("")));
        }
    }

    public PlayerBaseline getBaseline(UUID uuid) {
        return baselines.get(uuid);
    }

    public ActivitySession getCurrentSession(UUID uuid) {
        return sessions.get(uuid);
    }

    public void cleanup(UUID uuid) {
        // Works like onPlayerQuit but takes a UUID, so it can run without a Player object.
        ActivitySession session = sessions.remove(uuid);
        if (session != null && session.hasEnoughData()) {
            updateBaseline(uuid, session);
        }
    }

    private static byte[] decryptString(String encoded) {
        // Base64-decodes the argument, then XORs each byte with a 16-byte key repeated by index;
        // every caller turns the result into a String with the platform's default charset.
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        // 16-byte XOR key
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }

    /**
     * Weighted statistical baseline for a single player.
     */
    public static class PlayerBaseline {
        private final double avgCps;
        private final double cpsVariance;
        private final double avgRotation;
        private final double rotationVariance;
        /**
         * Only the variance of movement is kept; no movement mean is stored or checked.
         */
        private final double moveVariance;
        private final double avgAccuracy;
        private final double accuracyVariance;
        private final double avgPlaceInterval;
        private final double placeIntervalVariance;
        private final double avgBreakDelta;
        private final double breakDeltaVariance;
        /**
         * Total samples across all six lists, not per metric; hasEnoughData and the merge weights
         * both use this one count.
         */
        private final int sampleCount;

        public PlayerBaseline(double avgCps, double cpsVariance, double avgRotation,
                             double rotationVariance, double moveVariance,
                             double avgAccuracy, double accuracyVariance,
                             double avgPlaceInterval, double placeIntervalVariance,
                             double avgBreakDelta, double breakDeltaVariance,
                             int sampleCount) {
            this.avgCps = avgCps;
            this.cpsVariance = cpsVariance;
            this.avgRotation = avgRotation;
            this.rotationVariance = rotationVariance;
            this.moveVariance = moveVariance;
            this.avgAccuracy = avgAccuracy;
            this.accuracyVariance = accuracyVariance;
            this.avgPlaceInterval = avgPlaceInterval;
            this.placeIntervalVariance = placeIntervalVariance;
            this.avgBreakDelta = avgBreakDelta;
            this.breakDeltaVariance = breakDeltaVariance;
            this.sampleCount = sampleCount;
        }

        public boolean hasEnoughData() {
            // Because this count includes movement and accuracy samples, a baseline can qualify on
            // data that would not make a session qualify.
            return sampleCount >= MIN_SAMPLES;
        }

        /**
         * Empty lists take the session's fallback averages (6 CPS, 0.7 accuracy, 150 and 250 for
         * place and break) and whatever MotionMath.variance returns for no data.
         */
        public static PlayerBaseline fromSession(ActivitySession session) {
            return new PlayerBaseline(
                session.getAvgCps(),
                session.getCpsVariance(),
                session.getAvgRotation(),
                session.getRotationVariance(),
                session.getMoveVariance(),
                session.getAvgAccuracy(),
                session.getAccuracyVariance(),
                session.getAvgPlaceInterval(),
                session.getPlaceIntervalVariance(),
                session.getAvgBreakDelta(),
                session.getBreakDeltaVariance(),
                session.getTotalSamples()
            );
        }

        public static PlayerBaseline merge(PlayerBaseline existing, ActivitySession session) {
            int n1 = existing.sampleCount;
            int n2 = session.getTotalSamples();
            int total = n1 + n2;

            // Merge is only called for sessions with enough data, so total is at least 10 and the
            // division is safe; e.g. 300 stored samples at 8 CPS plus 100 new ones at 12 CPS give
            // 0.75 × 8 + 0.25 × 12 = 9.
            double w1 = (double) n1 / total;
            double w2 = (double) n2 / total;

            return new PlayerBaseline(
                session.cpsSamples.isEmpty() ? existing.avgCps : existing.avgCps * w1 + session.getAvgCps() * w2,
                session.cpsSamples.isEmpty() ? existing.cpsVariance : existing.cpsVariance * w1 + session.getCpsVariance() * w2,
                session.yawSamples.isEmpty() ? existing.avgRotation : existing.avgRotation * w1 + session.getAvgRotation() * w2,
                session.yawSamples.isEmpty() ? existing.rotationVariance : existing.rotationVariance * w1 + session.getRotationVariance() * w2,
                session.moveSamples.isEmpty() ? existing.moveVariance : existing.moveVariance * w1 + session.getMoveVariance() * w2,
                session.accuracySamples.isEmpty() ? existing.avgAccuracy : existing.avgAccuracy * w1 + session.getAvgAccuracy() * w2,
                session.accuracySamples.isEmpty() ? existing.accuracyVariance : existing.accuracyVariance * w1 + session.getAccuracyVariance() * w2,
                session.placeIntervals.isEmpty() ? existing.avgPlaceInterval : existing.avgPlaceInterval * w1 + session.getAvgPlaceInterval() * w2,
                session.placeIntervals.isEmpty() ? existing.placeIntervalVariance : existing.placeIntervalVariance * w1 + session.getPlaceIntervalVariance() * w2,
                session.breakDeltas.isEmpty() ? existing.avgBreakDelta : existing.avgBreakDelta * w1 + session.getAvgBreakDelta() * w2,
                session.breakDeltas.isEmpty() ? existing.breakDeltaVariance : existing.breakDeltaVariance * w1 + session.getBreakDeltaVariance() * w2,
                total
            );
        }

        public static PlayerBaseline fromConfig(FileConfiguration config, String key) {
            return new PlayerBaseline(
                config.getDouble(key + ".avgCps", 6),
                config.getDouble(key + ".cpsVariance", 4),
                config.getDouble(key + ".avgRotation", 15),
                config.getDouble(key + ".rotationVariance", 25),
                config.getDouble(key + ".moveVariance", 0.1),
                config.getDouble(key + ".avgAccuracy", 0.7),
                config.getDouble(key + ".accuracyVariance", 0.05),
                config.getDouble(key + ".avgPlaceInterval", 150),
                config.getDouble(key + ".placeIntervalVariance", 400),
                config.getDouble(key + ".avgBreakDelta", 250),
                config.getDouble(key + ".breakDeltaVariance", 900),
                config.getInt(key + ".samples", 0)
            );
        }

        public double getAvgCps() { return avgCps; }
        public double getCpsVariance() { return cpsVariance; }
        public double getAvgRotation() { return avgRotation; }
        public double getRotationVariance() { return rotationVariance; }
        public double getMoveVariance() { return moveVariance; }
        public double getAvgAccuracy() { return avgAccuracy; }
        public double getAccuracyVariance() { return accuracyVariance; }
        public double getAvgPlaceInterval() { return avgPlaceInterval; }
        public double getPlaceIntervalVariance() { return placeIntervalVariance; }
        public double getAvgBreakDelta() { return avgBreakDelta; }
        public double getBreakDeltaVariance() { return breakDeltaVariance; }
        public int getSampleCount() { return sampleCount; }
    }

    /**
     * Collects raw signal samples for a single session.
     */
    public static class ActivitySession {
        private final List<Integer> cpsSamples = new ArrayList<>();
        private final List<Double> yawSamples = new ArrayList<>();
        private final List<Double> pitchSamples = new ArrayList<>();
        private final List<Double> moveSamples = new ArrayList<>();
        private final List<Double> accuracySamples = new ArrayList<>();
        private final List<Long> placeIntervals = new ArrayList<>();
        private final List<Long> breakDeltas = new ArrayList<>();

        public void addCpsSample(int cps) {
            // Each list is a sliding window of the last 100 values, and remove(0) drops the oldest
            // by shifting the rest.
            cpsSamples.add(cps);
            if (cpsSamples.size() > 100) cpsSamples.remove(0);
        }

        public void addRotationSample(float yaw, float pitch) {
            yawSamples.add((double) yaw);
            pitchSamples.add((double) pitch);
            // Yaw and pitch are trimmed together so the two lists always stay the same length.
            if (yawSamples.size() > 100) {
                yawSamples.remove(0);
                pitchSamples.remove(0);
            }
        }

        public void addMoveSample(double speed) {
            moveSamples.add(speed);
            if (moveSamples.size() > 100) moveSamples.remove(0);
        }

        public void addAccuracySample(double accuracy) {
            accuracySamples.add(accuracy);
            // Accuracy keeps a shorter window of 50, so a full session holds at most 550 samples
            // in total.
            if (accuracySamples.size() > 50) accuracySamples.remove(0);
        }

        public void addPlaceInterval(long interval) {
            placeIntervals.add(interval);
            if (placeIntervals.size() > 100) placeIntervals.remove(0);
        }

        public void addBreakDelta(long delta) {
            breakDeltas.add(delta);
            if (breakDeltas.size() > 100) breakDeltas.remove(0);
        }

        public boolean hasEnoughData() {
            // Movement and accuracy samples alone never make a session count as having enough
            // data.
            return cpsSamples.size() >= MIN_SAMPLES || yawSamples.size() >= MIN_SAMPLES
                || placeIntervals.size() >= MIN_SAMPLES
                || breakDeltas.size() >= MIN_SAMPLES;
        }

        public double getAvgCps() {
            return cpsSamples.stream().mapToInt(i -> i).average().orElse(6);
        }

        public double getCpsVariance() {
            double[] arr = cpsSamples.stream().mapToDouble(i -> i).toArray();
            return MotionMath.variance(arr);
        }

        public double getAvgRotation() {
            double avgYaw = yawSamples.stream().mapToDouble(d -> d).average().orElse(0);
            double avgPitch = pitchSamples.stream().mapToDouble(d -> d).average().orElse(0);
            // The rotation average is the mean of the yaw average and the pitch average, each 0
            // when there are no samples.
            return (avgYaw + avgPitch) / 2;
        }

        public double getRotationVariance() {
            double[] yaw = yawSamples.stream().mapToDouble(d -> d).toArray();
            double[] pitch = pitchSamples.stream().mapToDouble(d -> d).toArray();
            // Rotation variance is the plain average of the yaw and pitch variances.
            return (MotionMath.variance(yaw) + MotionMath.variance(pitch)) / 2;
        }

        public double getMoveVariance() {
            double[] arr = moveSamples.stream().mapToDouble(d -> d).toArray();
            return MotionMath.variance(arr);
        }

        public double getAvgAccuracy() {
            return accuracySamples.stream().mapToDouble(d -> d).average().orElse(0.7);
        }

        public double getAccuracyVariance() {
            double[] arr = accuracySamples.stream().mapToDouble(d -> d).toArray();
            return MotionMath.variance(arr);
        }

        public double getAvgPlaceInterval() {
            return placeIntervals.stream().mapToLong(l -> l).average().orElse(150);
        }

        public double getPlaceIntervalVariance() {
            // The list is passed straight to MotionMath.variance rather than first being turned
            // into an array.
            return MotionMath.variance(placeIntervals);
        }

        public double getAvgBreakDelta() {
            return breakDeltas.stream().mapToLong(l -> l).average().orElse(250);
        }

        public double getBreakDeltaVariance() {
            return MotionMath.variance(breakDeltas);
        }

        public int getTotalSamples() {
            // This total feeds both the baseline's sample count and the merge weights.
            return cpsSamples.size() + yawSamples.size() + moveSamples.size()
                + accuracySamples.size() + placeIntervals.size() + breakDeltas.size();
        }
    }
}
