/*
 * Detects machine-like clicking from Bedrock players by timing their arm swings. onSwing records
 * the gap between consecutive swings in a per-player ClickTimeline, and drops that timeline when
 * the player is digging or has just broken or placed a block; onQuit also drops it. handleCheck is
 * called separately, copies the timeline, keeps the 20–500 ms gaps and scores them. The scoring
 * uses a Kolmogorov–Smirnov distance against a per-input-mode distribution, the coefficient of
 * variation, the longest run of similar gaps and the mean click rate. An unfiltered positive score
 * raises a per-player buffer, and an alert is sent once that buffer exceeds 6.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerQuitEvent;

public class BedrockAutoClickerCheck extends AbstractCheck implements Listener {

    /**
     * Required both for the raw deltas and again after range filtering; the timeline holds at most
     * MAX_HISTORY (80) deltas.
     */
    private static final int MIN_INTERVAL_SAMPLES = 30;
    private static final int MAX_HISTORY = 80;

    // cooldown between full distribution evaluations, in ms
    private static final long RAPID_EVAL_COOLDOWN_MS = 500L;

    /**
     * Gaps under 20 ms (above 50 clicks per second) or over 500 ms are left out of every
     * statistic.
     */
    private static final long MIN_INTERVAL_MS = 20L;
    private static final long MAX_INTERVAL_MS = 500L;

    /**
     * A mean gap of about 45.5 ms or less (1000 / 22) forces the score to 1.0.
     */
    private static final double CPS_LIMIT = 22.0;
    /**
     * Used twice: as the CV cutoff for constantInterval, and as the relative tolerance for
     * controller runs in longestSimilarRun.
     */
    private static final double CONTROLLER_TOLERANCE = 0.07;

    /**
     * After an alert the buffer is reset to 4.0, which is above the 2.5 corroboration threshold.
     * Each later increment is then at least 1.2, so two positive evaluations with no decay between
     * them (5.2, then 6.4) alert again.
     */
    private static final double BUFFER_ALERT_LIMIT = 6.0;

    /**
     * Entries are created on the first counted swing and removed on digging, recent block
     * interaction or quit.
     */
    private final Map<UUID, ClickTimeline> timelines = new ConcurrentHashMap<>();

    private static final double MIN_CV_FLOOR = 0.05;
    private static final double TOUCH_CV_FLOOR = 0.18;

    /**
     * Read when the check is constructed, so Main.getInstance() must already return the plugin by
     * then.
     */
    private final FalsePositiveFilter falsePositiveFilter = Main.getInstance().getFalsePositiveFilter();

    @Override
    public String getCheckName() {
        return new String(decryptString(""));
    }

    @Override
    public String getCategory() {
        return new String(decryptString(""));
    }

    /**
     * MONITOR priority with ignoreCancelled means only swings that no other handler cancelled are
     * timed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwing(PlayerAnimationEvent event) {
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;

        Player player = event.getPlayer();

        Main plugin = Main.getInstance();
        if (plugin == null) {
            return;
        }

        PlayerData data = plugin.getData(player);
        if (data == null || !data.isBedrockPlayer()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Removing the timeline makes the next swing start a fresh one whose first call only
        // stores a timestamp, so mining swings never join the click gaps.
        if (data.isDigging()) {
            timelines.remove(player.getUniqueId());
            return;
        }

        // ignore swings right after breaking a block
        if (now - data.getLastBlockBreak() < 1200L) {
            timelines.remove(player.getUniqueId());
            return;
        }

        // These flags reset the stream in the same way as the fixed 1200 ms window above.
        if (data.wasBlockBrokenRecently() || data.wasBlockPlacedRecently()) {
            timelines.remove(player.getUniqueId());
            return;
        }

        timelines.computeIfAbsent(player.getUniqueId(), uuid -> new ClickTimeline())
                .record(now);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        timelines.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Needs a timeline with at least 30 deltas; any evaluation that stops for lack of data lets
     * the buffer decay by 0.4.
     */
    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (data == null || !data.isBedrockPlayer()) {
            return;
        }

        ClickTimeline timeline = timelines.get(player.getUniqueId());
        List<Long> attackDeltas;

        if (timeline == null) {
            attackDeltas = null;
        } else {
            attackDeltas = timeline.snapshot();
        }

        if (attackDeltas == null) {
            // no active attack stream
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        if (attackDeltas.size() < MIN_INTERVAL_SAMPLES) {
            // insufficient samples
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        // rate-limit the evaluation
        long now = System.currentTimeMillis();
        // Returns without decay, so calls within 500 ms of the last full evaluation leave the
        // buffer unchanged.
        if (now - data.getLastBedrockAutoClickerEvaluation() < RAPID_EVAL_COOLDOWN_MS) {
            return;
        }
        data.setLastBedrockAutoClickerEvaluation(now);

        // Collect valid samples in range 20-500ms; discard outlier deltas silently
        List<Double> intervals = new ArrayList<>();
        for (Long delta : attackDeltas) {
            if (delta != null && delta >= MIN_INTERVAL_MS && delta <= MAX_INTERVAL_MS) {
                intervals.add(delta.doubleValue());
            }
        }

        // Filtering can drop the count below 30 even when the raw timeline passed the earlier size
        // check.
        if (intervals.size() < MIN_INTERVAL_SAMPLES) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        InputMode mode = data.getBedrockInputMode();
        double ksStat = ksStatistic(intervals, mode);
        double critical = DistributionTables.ksCriticalFor(mode, intervals.size());
        double cv = coefficientOfVariation(intervals);
        double cvFloor = cvFloorFor(mode);
        double cvCeil = DistributionTables.cvThresholdFor(mode);
        // True only when the CV lies strictly between the mode's floor and ceiling.
        boolean regular = cv > cvFloor && cv < cvCeil;
        boolean debounceLike = mode == InputMode.CONTROLLER && cv < 0.08;
        double burst = longestSimilarRun(intervals, mode);

        double meanInterval = 0.0;
        for (double value : intervals) {
            meanInterval += value;
        }
        meanInterval /= intervals.size();
        // For example, a mean gap of 40 ms gives 25 cps, which reaches CPS_LIMIT. The 1.0 floor
        // only matters for means under 1 ms, which filtering already rules out.
        double cps = 1000.0 / Math.max(1.0, meanInterval);

        // Near-constant gaps at faster than 4 clicks per second.
        boolean constantInterval = cv < CONTROLLER_TOLERANCE && meanInterval < 250.0;

        double score = 0.0;

        // KS exceeds the per-mode critical value
        if (ksStat > critical) {
            // For example, ks 0.30 with a critical value of 0.20 gives (0.10 / 0.20) * 0.6 = 0.30.
            // The 0.05 floor keeps a small critical value from inflating the ratio.
            score = Math.min(1.0, (ksStat - critical) / Math.max(0.05, critical) * 0.6);
        }

        // combine cv-regularity with KS proximity to critical
        if (regular && ksStat > critical * 0.9) {
            score = Math.max(score, 0.55);
        }

        // burst threshold scaled to the input mode
        if (burst > burstThresholdFor(mode)) {
            score = Math.max(score, 0.75);
        }

        // controller debounce + KS above critical
        if (debounceLike && ksStat > critical) {
            score = Math.max(score, 0.85);
        }

        if (constantInterval) {
            score = Math.max(score, 0.85);
        }

        if (cps >= CPS_LIMIT) {
            score = 1.0;
        }

        // No rule fired, so the buffer decays by 0.3 and nothing is reported.
        if (score <= 0.0) {
            data.decrementBuffer(new String(decryptString("")), 0.3);
            return;
        }

        // honor false-positive filter before staging any bedrock signal
        FalsePositiveFilter.FilterResult fpResult = falsePositiveFilter.evaluate(
                player, data.platformKey(new String(decryptString(""))), score,
                new String(decryptString("")));
        if (fpResult.shouldFilter) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        double adjustedConfidence = fpResult.adjustedConfidence;

        // corroboration boost when the buffer is already elevated
        double corroborationBonus = data.getBuffer(new String(decryptString("")))
                > 2.5 ? 0.3 : 0.0;

        double bedrockBonusWeight = 0.9;

        // For example, an adjusted confidence of 0.9 with a buffer of 3.0 gives 0.9 + 0.4 * 0.8 +
        // 0.3 = 1.52. The increment is never below 0.9.
        double bufferIncrement = bedrockBonusWeight
                + Math.max(0.0, adjustedConfidence - 0.5) * 0.8
                + corroborationBonus;
        data.incrementBuffer(new String(decryptString("")), bufferIncrement);

        if (data.getBuffer(new String(decryptString("")))
                > BUFFER_ALERT_LIMIT) {
            String details = String.format(new String(decryptString("")),
                    mode.tag(), ksStat, critical, cv, cps, burst, intervals.size());
            Main plugin = Main.getInstance();
            if (plugin != null) {
                plugin.sendAlert(player, new String(decryptString("")), details, null);
            }
            // Resetting to 4.0 rather than zero lets sustained clicking alert again after only a
            // few evaluations.
            data.setBuffer(new String(decryptString("")), 4.0);
        }

        // Runs for every scored and unfiltered evaluation, whether or not an alert was sent.
        BedrockFlags.touchBedrock(data, new String(decryptString("")), score);
    }

    /**
     * Sorts the samples and rescales each one to a percent of the mean (a gap equal to the mean
     * becomes 100). It returns the largest gap between the empirical CDF and the mode's estimated
     * CDF. The mean is clamped to 0.01 to avoid dividing by zero.
     */
    private double ksStatistic(List<Double> samples, InputMode mode) {
        List<Double> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);

        int n = sorted.size();
        double mean = 0.0;
        for (double value : sorted) {
            mean += value;
        }
        mean /= n;
        if (mean < 0.01) {
            mean = 0.01;
        }

        double ks = 0.0;
        for (int idx = 0; idx < n; idx++) {
            // Uses the upper edge of each empirical step, (idx+1)/n, so the last sample always
            // compares against 1.0.
            double empirical = (idx + 1) / (double) n;
            double theoretical = DistributionTables.estimateCdf(mode, sorted.get(idx) / mean * 100.0);
            double diff = Math.abs(empirical - theoretical);
            if (diff > ks) {
                ks = diff;
            }
        }
        return ks;
    }

    /**
     * Population standard deviation over mean. For example, gaps of 90, 100 and 110 give a
     * deviation of about 8.16 and a CV of about 0.082. A non-positive mean returns MAX_VALUE,
     * which makes regular and constantInterval false.
     */
    private double coefficientOfVariation(List<Double> samples) {
        double mean = samples.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        if (mean <= 0.0) {
            return Double.MAX_VALUE;
        }

        double variance = 0.0;
        for (double value : samples) {
            variance += (value - mean) * (value - mean);
        }

        return Math.sqrt(variance / samples.size()) / mean;
    }

    private double cvFloorFor(InputMode mode) {
        if (mode == null) {
            return TOUCH_CV_FLOOR;
        }

        switch (mode) {
            case TOUCH:
                return TOUCH_CV_FLOOR;
            case CONTROLLER:
                return MIN_CV_FLOOR;
            case KEYBOARD_MOUSE:
            default:
                return 0.10;
        }
    }

    private double burstThresholdFor(InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 14.0;
        }

        if (mode == InputMode.CONTROLLER) {
            return 18.0;
        }

        return 10.0;
    }

    /**
     * The reference is the first gap of the current run and stays fixed while the run lasts. For
     * example, with the controller tolerance and a reference of 100, gaps of 105 and 93 extend the
     * run, and 108 starts a new run at 108. Lists under 10 gaps score 0.
     */
    private double longestSimilarRun(List<Double> intervals, InputMode mode) {
        if (intervals.size() < 10) {
            return 0.0;
        }

        double tolerancePct;
        if (mode == InputMode.CONTROLLER) {
            tolerancePct = CONTROLLER_TOLERANCE;
        } else {
            tolerancePct = 0.10;
        }

        int longest = 0;
        int current = 0;
        // The first loop pass compares the first gap with itself, so current starts at 1.
        double reference = intervals.get(0);

        for (double value : intervals) {
            double diff = Math.abs(value - reference);
            if (diff <= reference * tolerancePct) {
                current++;
            } else {
                if (current > longest) {
                    longest = current;
                }
                // The gap that broke the run counts as the first member of the new one.
                current = 1;
                reference = value;
            }

            // Checked inside the loop so that a run reaching the end of the list is still counted.
            if (current > longest) {
                longest = current;
            }
        }

        return longest;
    }

    /**
     * Despite the field name, the deque stores gaps between swings, not timestamps.
     */
    private static final class ClickTimeline {
        // rolling buffer of recent attack intervals; pruned to MAX_HISTORY
        private final Deque<Long> timestamps = new ArrayDeque<>();
        // timestamp in ms of the most recent swing, used to compute the next delta
        private long lastTimestamp;

        /**
         * The first call only stores the time, because lastTimestamp starts at 0. Non-positive or
         * over-3 s gaps are dropped, but the time is still stored, so measuring restarts from this
         * swing.
         */
        synchronized void record(long now) {
            if (lastTimestamp > 0) {
                long delta = now - lastTimestamp;
                // consecutive swings further apart than 3s are ignored
                if (delta > 0 && delta <= 3000) {
                    timestamps.addLast(delta);
                    // Drops the oldest gaps so that at most 80 remain.
                    while (timestamps.size() > MAX_HISTORY) {
                        timestamps.removeFirst();
                    }
                }
            }
            lastTimestamp = now;
        }

        /**
         * Returns a copy made under the lock, so handleCheck iterates without holding it while
         * record keeps appending.
         */
        synchronized List<Long> snapshot() {
            return new ArrayList<>(timestamps);
        }
    }

    /**
     * Base64-decodes the argument, then XORs each byte with a repeating ASCII key. Callers turn
     * the bytes into a String with the platform default charset.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < len; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
