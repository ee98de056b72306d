/*
 * Measures how far recorded movement departs from predicted physics and summarizes replay
 * recordings for offline review. run replays a MovementFixture tick by tick through
 * DeviationReporter.step, feeding each predicted velocity into the next tick, and scores rotation
 * changes with AimConsistencyCheck. analyze reads one recording and derives speed, air-time, turn
 * and action-text metrics, marking each metric at or above its default threshold as a finding.
 * collect applies analyze to a folder and pairs each result with a label from labels.properties.
 * analyzeDirectory scores predictions against those labels and recommends thresholds, and the
 * export methods write the same entries as CSV.
 */
package anticheat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public final class ReplayAnalyzer {
    /**
     * Totals filled by run; dividing a sum by ticks gives the average, as averageHorizontal does.
     * Every value stays zero when the fixture has fewer than two usable ticks.
     */
    public static final class DeviationStats {
        public int ticks;
        public double sumHorizontalDeviation;
        public double sumVerticalDeviation;
        public double maxHorizontalDeviation;
        public double maxVerticalDeviation;
        public double maxClientHorizontal;
        public double maxPredictedHorizontal;
        public double aimScore;
    }

    public ReplayAnalyzer() {
    }

    public static DeviationStats run(MovementFixture fixture) {
        DeviationStats stats = new DeviationStats();

        if (fixture == null) return stats;
        int len = fixture.length();
        if (len < 2) return stats;

        double predVX = 0, predVY = 0, predVZ = 0;
        // Step i compares the client's move from frame i-1 to i with a prediction built from the
        // velocity carried over from step i-1, starting from rest.
        for (int i = 1; i < len; i++) {
            double dxClient = fixture.x[i] - fixture.x[i - 1];
            double dyClient = fixture.y[i] - fixture.y[i - 1];
            double dzClient = fixture.z[i] - fixture.z[i - 1];

            // Ground and sprint come from the frame where the move starts. A missing ground array
            // means airborne, while a missing sprint array means sprinting.
            boolean onGround = fixture.onGround != null && fixture.onGround[i - 1];
            boolean sprinting = fixture.sprinting == null || fixture.sprinting[i - 1];

            // Yaw is taken from the destination frame, with 0 used when there is no yaw data.
            float yaw = fixture.yaw != null ? fixture.yaw[i] : 0f;
            int forward = 0, strafe = 0;
            double horiz = Math.hypot(dxClient, dzClient);
            // Moves of 0.0001 blocks or less count as no input. Otherwise the delta is rotated
            // into the player's frame by yaw, and each local axis beyond ±0.02 becomes a -1/0/1
            // key. E.g. yaw 0 with dx 0 and dz 0.2 gives localZ 0.2 and localX 0, so forward 1 and
            // strafe 0.
            if (horiz > 0.0001) {
                double rad = Math.toRadians(yaw);
                double sin = -Math.sin(rad);
                double cos = Math.cos(rad);
                double localZ = dxClient * sin + dzClient * cos;
                double localX = dxClient * cos - dzClient * sin;
                if (localZ > 0.02) forward = 1;
                else if (localZ < -0.02) forward = -1;
                if (localX > 0.02) strafe = 1;
                else if (localX < -0.02) strafe = -1;
            }

            // Only velocity, keys, yaw, ground, sprint and start position change between ticks;
            // every other argument is a constant here.
            DeviationReporter.StepResult step = DeviationReporter.step(
                    predVX, predVY, predVZ,
                    forward, strafe, yaw,
                    false,
                    onGround,
                    false,
                    sprinting,
                    0.6,
                    -1,
                    false,
                    -1,
                    false,
                    false,
                    null,
                    fixture.x[i - 1],
                    fixture.y[i - 1],
                    fixture.z[i - 1],
                    1.8);

            // Horizontal deviation is the planar distance between the client and predicted moves;
            // vertical deviation is the absolute y difference.
            double deviationH = Math.hypot(dxClient - step.dx, dzClient - step.dz);
            double deviationV = Math.abs(dyClient - step.dy);

            stats.maxHorizontalDeviation = Math.max(stats.maxHorizontalDeviation, deviationH);
            stats.maxVerticalDeviation = Math.max(stats.maxVerticalDeviation, deviationV);
            stats.sumHorizontalDeviation += deviationH;
            stats.sumVerticalDeviation += deviationV;
            stats.maxClientHorizontal = Math.max(stats.maxClientHorizontal, horiz);
            stats.maxPredictedHorizontal = Math.max(stats.maxPredictedHorizontal, Math.hypot(step.dx, step.dz));

            // The predicted velocity, not the client's, is carried forward, so an early mismatch
            // keeps shaping later predictions.
            predVX = step.velX;
            predVY = step.velY;
            predVZ = step.velZ;
            // A move that started on ground without rising resets vertical velocity to 0, so
            // predicted gravity does not build up while the player stands.
            if (onGround && dyClient <= 0) predVY = 0;
            stats.ticks++;
        }

        ArrayList<Float> yawDeltas = new ArrayList<>();
        ArrayList<Float> pitchDeltas = new ArrayList<>();
        for (int i = 1; i < fixture.length(); i++) {
            float yawD = Math.abs(fixture.yaw[i] - fixture.yaw[i - 1]);
            // Yaw differences above 180 are folded to the shorter way round; e.g. 350 to 10 gives
            // 340, which folds to 20.
            if (yawD > 180f) yawD = 360f - yawD;
            yawDeltas.add(yawD);
            pitchDeltas.add(Math.abs(fixture.pitch[i] - fixture.pitch[i - 1]));
        }
        stats.aimScore = AimConsistencyCheck.scoreReplay(yawDeltas, pitchDeltas);
        return stats;
    }

    /**
     * Mean horizontal deviation per tick, or 0 for null stats or zero ticks.
     */
    public static double averageHorizontal(DeviationStats stats) {
        if (stats == null || stats.ticks <= 0) return 0.0;
        return stats.sumHorizontalDeviation / stats.ticks;
    }

    // ---- Offline analysis of the recordings in the replay folder (the replay and ML export commands) ----

    /** Labels of curated recordings, one line per file: {@code <file name>=clean|suspicious}. */
    private static final String LABELS_FILE = "labels.properties";
    private static final String DATASET_FILE = "replay-dataset.csv";
    private static final String ML_FILE = "ml-training.csv";
    /**
     * Expected milliseconds between frames; frame gaps are rounded to whole ticks of this length.
     */
    private static final long TICK_MS = 50L;
    /** A jump between two frames beyond this many blocks is a teleport, not movement. */
    private static final double TELEPORT_DISTANCE = 10.0;
    /** Combined yaw/pitch change per tick that counts as a sharp turn. */
    private static final double SHARP_TURN_DEGREES = 60.0;
    /**
     * Rotation samples per training row. A new window starts every ML_STEP samples, so consecutive
     * windows share 10 samples.
     */
    private static final int ML_WINDOW = 20;
    private static final int ML_STEP = 10;
    /**
     * Lowercase substrings searched in each action's type and details; a match adds to
     * alertActions or reachRelatedActions respectively.
     */
    private static final String[] ALERT_TOKENS = {"alert", "flag", "violation"};
    private static final String[] REACH_TOKENS = {"reach", "attack", "hit"};

    /**
     * Label read from labels.properties; UNKNOWN when a file has no entry or an unrecognized
     * value.
     */
    public enum ReplayLabel {
        UNKNOWN,
        CLEAN,
        SUSPICIOUS
    }

    /** Figures of one recording; a finding is a metric at or above its default threshold. */
    public static final class ReplayReport {
        public final String fileName;
        public String playerName;
        public int frameCount;
        public int actionCount;
        public int alertActions;
        public int reachRelatedActions;
        /**
         * Counts steps where both frames are airborne and vertical speed dropped by no more than
         * 0.01 from the step before.
         */
        public int airLikeFrameCount;
        public int sharpTurnCount;
        /**
         * Peaks in blocks per tick over non-teleport steps. Vertical speed is signed, so only
         * rising raises it, and a recording that only falls leaves it at 0.
         */
        public double maxHorizontalSpeed;
        public double maxVerticalSpeed;
        /** Flag reasons stored with the recording. */
        public final List<String> reasons = new ArrayList<>();
        public final List<String> findings = new ArrayList<>();
        /** Per-tick rotation changes, for the aim features. */
        final List<Float> yawDeltas = new ArrayList<>();
        final List<Float> pitchDeltas = new ArrayList<>();
        /** Positions as a fixture when frames are one tick apart, else null. */
        MovementFixture fixture;

        ReplayReport(String fileName) {
            this.fileName = fileName;
        }

        /**
         * True when any metric reached its threshold during analyze.
         */
        public boolean isPredictedSuspicious() {
            return !findings.isEmpty();
        }
    }

    public static final class ReplayEntry {
        public final ReplayLabel label;
        public final ReplayReport report;

        ReplayEntry(ReplayLabel label, ReplayReport report) {
            this.label = label;
            this.report = report;
        }

        /** TP, FP, TN or FN against the label; UNLABELED without one. */
        public String outcome() {
            if (label == ReplayLabel.UNKNOWN) return "UNLABELED";
            boolean predicted = report.isPredictedSuspicious();
            if (label == ReplayLabel.SUSPICIOUS) return predicted ? "TP" : "FN";
            return predicted ? "FP" : "TN";
        }
    }

    /** The threshold of one metric that best separates the labeled recordings. */
    public static final class Recommendation {
        public final String metric;
        /**
         * Rounded to three decimals; the counts and ratios belong to the unrounded candidate.
         */
        public final double threshold;
        public final double precision;
        public final double recall;
        public final double f1;
        public final int falsePositives;
        public final int falseNegatives;

        Recommendation(String metric, double threshold, double precision, double recall, double f1,
                       int falsePositives, int falseNegatives) {
            this.metric = metric;
            this.threshold = threshold;
            this.precision = precision;
            this.recall = recall;
            this.f1 = f1;
            this.falsePositives = falsePositives;
            this.falseNegatives = falseNegatives;
        }
    }

    /**
     * Confusion-matrix totals over labeled entries. Unlabeled entries are counted and kept in
     * entries but never scored.
     */
    public static final class SuiteReport {
        public int totalFiles;
        public int labeled;
        public int unlabeled;
        public int expectedSuspicious;
        public int expectedClean;
        public int truePositive;
        public int falsePositive;
        public int trueNegative;
        public int falseNegative;
        public final List<ReplayEntry> entries = new ArrayList<>();
        public final List<Recommendation> recommendations = new ArrayList<>();

        /**
         * Returns 0 instead of NaN when nothing was flagged, just as recall does when no
         * suspicious labels exist.
         */
        public double precision() {
            int flagged = truePositive + falsePositive;
            return flagged == 0 ? 0.0 : truePositive / (double) flagged;
        }

        public double recall() {
            int positives = truePositive + falseNegative;
            return positives == 0 ? 0.0 : truePositive / (double) positives;
        }
    }

    /**
     * A named accessor for one ReplayReport figure, paired with its default flag threshold.
     */
    private static final class Metric {
        final String name;
        final double threshold;
        final ToDoubleFunction<ReplayReport> value;

        Metric(String name, double threshold, ToDoubleFunction<ReplayReport> value) {
            this.name = name;
            this.threshold = threshold;
            this.value = value;
        }
    }

    /** Default thresholds: sprint-jumping peaks near 0.7 b/t horizontally, a jump rises 0.42 b/t. */
    private static final List<Metric> METRICS = List.of(
            new Metric("maxHorizontalSpeed", 0.9, r -> r.maxHorizontalSpeed),
            new Metric("maxVerticalSpeed", 0.7, r -> r.maxVerticalSpeed),
            new Metric("airLikeFrameCount", 12, r -> r.airLikeFrameCount),
            new Metric("sharpTurnCount", 6, r -> r.sharpTurnCount),
            new Metric("alertActions", 3, r -> r.alertActions),
            new Metric("reachRelatedActions", 5, r -> r.reachRelatedActions));

    /**
     * read tries the arc format and then the buffered one; if both fail, the IOException
     * propagates, and collect takes that to mean the file is not a replay.
     */
    public ReplayReport analyze(File file) throws IOException {
        Recording rec = read(file);
        ReplayReport report = new ReplayReport(file.getName());
        report.playerName = rec.session.getPlayerName();
        List<ReplayRecorder.Frame> frames = rec.session.getFrames();
        List<ReplayRecorder.Action> actions = rec.session.getActions();
        report.frameCount = frames.size();
        report.actionCount = actions.size();

        String reason = rec.session.getReason();
        if (reason != null) {
            // Stored reasons are split on " ; ", with blank parts dropped.
            for (String part : reason.split(" ; ")) {
                if (!part.trim().isEmpty()) report.reasons.add(part.trim());
            }
        }
        for (ReplayRecorder.Action action : actions) {
            // Type and details are joined and lowercased, so token matching ignores case; one
            // action can count toward both alert and reach.
            String text = ((action.type != null ? action.type : "") + " " + (action.details != null ? action.details : ""))
                    .toLowerCase(Locale.ROOT);
            if (containsAny(text, ALERT_TOKENS)) report.alertActions++;
            if (containsAny(text, REACH_TOKENS)) report.reachRelatedActions++;
        }

        // NaN means no previous vertical speed exists, at the start and right after a teleport, so
        // the air-time test is skipped for the next step.
        double prevVertical = Double.NaN;
        // perTick survives only if every gap rounds to exactly one tick; a single-frame recording
        // gets no fixture.
        boolean perTick = frames.size() > 1;
        for (int i = 1; i < frames.size(); i++) {
            ReplayRecorder.Frame prev = frames.get(i - 1);
            ReplayRecorder.Frame cur = frames.get(i);
            long dt = cur.time - prev.time;
            // Gaps are rounded to whole ticks with a minimum of one, so speeds are per tick. E.g.
            // 100 ms covering 1.2 blocks counts as 2 ticks at 0.6 blocks per tick, and zero or
            // negative gaps count as one tick.
            int ticks = (int) Math.max(1L, Math.round(dt / (double) TICK_MS));
            if (ticks != 1) perTick = false;
            double dx = cur.x - prev.x, dy = cur.y - prev.y, dz = cur.z - prev.z;
            double horizontal = Math.hypot(dx, dz);
            // A step longer than TELEPORT_DISTANCE in 3D is left out of every metric and breaks
            // the air-time chain.
            if (Math.sqrt(horizontal * horizontal + dy * dy) > TELEPORT_DISTANCE) {
                prevVertical = Double.NaN;
                continue;
            }
            report.maxHorizontalSpeed = Math.max(report.maxHorizontalSpeed, horizontal / ticks);
            double vertical = dy / ticks;
            report.maxVerticalSpeed = Math.max(report.maxVerticalSpeed, vertical);

            // Yaw change is wrapped into [-180, 180), so crossing 0/360 is not a huge turn (350 to
            // 10 gives 20); pitch is not wrapped.
            double yawDelta = wrapDegrees(cur.yaw - prev.yaw);
            double pitchDelta = cur.pitch - prev.pitch;
            // Turn size is divided by ticks, so a 90-degree change over 2 ticks (45 per tick) does
            // not count as sharp.
            if (Math.hypot(yawDelta, pitchDelta) / ticks >= SHARP_TURN_DEGREES) report.sharpTurnCount++;
            // Only single-tick steps feed the aim deltas, so every sample covers the same time
            // span.
            if (ticks == 1) {
                report.yawDeltas.add((float) yawDelta);
                report.pitchDeltas.add((float) pitchDelta);
            }

            // Airborne on both frames, yet not falling faster than before: gravity is not acting
            if (!Double.isNaN(prevVertical) && airborne(rec, prev) && airborne(rec, cur)
                    && vertical >= prevVertical - 0.01) {
                report.airLikeFrameCount++;
            }
            prevVertical = vertical;
        }
        if (perTick) report.fixture = toFixture(rec, file.getName());

        for (Metric metric : METRICS) {
            double v = metric.value.applyAsDouble(report);
            // The comparison is inclusive: a value equal to its threshold is a finding, and both
            // numbers are written to four decimals.
            if (v >= metric.threshold) {
                report.findings.add(metric.name + " " + formatValue(v) + " >= " + formatValue(metric.threshold));
            }
        }
        return report;
    }

    /**
     * Entries arrive sorted by file name. Labeled entries can only yield TP, FP, TN or FN, so the
     * default branch counts FN.
     */
    public SuiteReport analyzeDirectory(File folder) throws IOException {
        SuiteReport suite = new SuiteReport();
        for (ReplayEntry entry : collect(folder)) {
            suite.entries.add(entry);
            suite.totalFiles++;
            if (entry.label == ReplayLabel.UNKNOWN) {
                suite.unlabeled++;
                continue;
            }
            suite.labeled++;
            if (entry.label == ReplayLabel.SUSPICIOUS) suite.expectedSuspicious++;
            else suite.expectedClean++;
            switch (entry.outcome()) {
                case "TP" -> suite.truePositive++;
                case "FP" -> suite.falsePositive++;
                case "TN" -> suite.trueNegative++;
                default -> suite.falseNegative++;
            }
        }
        // Recommendations need both classes present. They are ordered by highest F1, then by
        // fewest false positives.
        if (suite.expectedSuspicious > 0 && suite.expectedClean > 0) {
            for (Metric metric : METRICS) {
                Recommendation rec = recommend(metric, suite.entries);
                if (rec != null) suite.recommendations.add(rec);
            }
            suite.recommendations.sort(Comparator.comparingDouble((Recommendation r) -> -r.f1)
                    .thenComparingInt(r -> r.falsePositives));
        }
        return suite;
    }

    /** One CSV row per recording: label, prediction, metrics, aim score and physics deviation. */
    public File exportDataset(File folder, File output) throws IOException {
        File out = resolveOutput(folder, output, DATASET_FILE);
        List<ReplayEntry> entries = collect(folder);
        try (Writer w = Files.newBufferedWriter(out.toPath(), StandardCharsets.UTF_8)) {
            StringBuilder header = new StringBuilder("file,player,label,predicted,frames,actions");
            for (Metric metric : METRICS) header.append(',').append(metric.name);
            header.append(",aimScore,avgHorizontalDeviation,maxHorizontalDeviation,maxVerticalDeviation\n");
            w.write(header.toString());
            // label is the lowercase enum name and predicted is 1 or 0. The three deviation
            // columns are left empty when there is no per-tick fixture or run counts no ticks.
            for (ReplayEntry entry : entries) {
                ReplayReport r = entry.report;
                StringBuilder row = new StringBuilder();
                row.append(csv(r.fileName)).append(',').append(csv(r.playerName)).append(',')
                        .append(entry.label.name().toLowerCase(Locale.ROOT)).append(',')
                        .append(r.isPredictedSuspicious() ? 1 : 0).append(',')
                        .append(r.frameCount).append(',').append(r.actionCount);
                for (Metric metric : METRICS) row.append(',').append(formatValue(metric.value.applyAsDouble(r)));
                // The aim score is computed from the report's own deltas, so this column is filled
                // even when there is no fixture.
                row.append(',').append(formatValue(AimConsistencyCheck.scoreReplay(r.yawDeltas, r.pitchDeltas)));
                DeviationStats stats = r.fixture != null ? run(r.fixture) : null;
                if (stats != null && stats.ticks > 0) {
                    row.append(',').append(formatValue(averageHorizontal(stats)))
                            .append(',').append(formatValue(stats.maxHorizontalDeviation))
                            .append(',').append(formatValue(stats.maxVerticalDeviation));
                } else {
                    row.append(",,,");
                }
                w.write(row.append('\n').toString());
            }
        }
        return out;
    }

    /**
     * Training rows for the aim model: the ten features of AimMlScorer over windows of per-tick rotation
     * changes, with the recording's label (1 suspicious, 0 clean, empty when unlabeled).
     */
    public File exportMlTrainingData(File folder, File output) throws IOException {
        File out = resolveOutput(folder, output, ML_FILE);
        List<ReplayEntry> entries = collect(folder);
        try (Writer w = Files.newBufferedWriter(out.toPath(), StandardCharsets.UTF_8)) {
            StringBuilder header = new StringBuilder("file,label,window");
            // The header always names ten feature columns, while each row writes as many values as
            // computeTransformedFeatures returns.
            for (int i = 0; i < 10; i++) header.append(",f").append(i);
            w.write(header.append('\n').toString());
            for (ReplayEntry entry : entries) {
                List<Float> yaw = entry.report.yawDeltas;
                List<Float> pitch = entry.report.pitchDeltas;
                String label = entry.label == ReplayLabel.SUSPICIOUS ? "1" : entry.label == ReplayLabel.CLEAN ? "0" : "";
                int window = 0;
                // Windows of ML_WINDOW samples advance by ML_STEP, and a tail shorter than a
                // window is dropped. E.g. 45 samples give windows starting at 0, 10 and 20, and
                // fewer than 20 samples write no rows.
                for (int start = 0; start + ML_WINDOW <= yaw.size(); start += ML_STEP) {
                    double[] features = AimMlScorer.computeTransformedFeatures(
                            yaw.subList(start, start + ML_WINDOW), pitch.subList(start, start + ML_WINDOW));
                    StringBuilder row = new StringBuilder();
                    row.append(csv(entry.report.fileName)).append(',').append(label).append(',').append(window++);
                    for (double f : features) row.append(',').append(formatValue(f));
                    w.write(row.append('\n').toString());
                }
            }
        }
        return out;
    }

    /**
     * Loads the optional labels, then analyzes in name order every regular file except the labels
     * file and .csv files, so exports written into the folder are not read back. Files that fail
     * to parse are skipped without notice, and labels are looked up by exact file name.
     */
    private List<ReplayEntry> collect(File folder) throws IOException {
        if (folder == null || !folder.isDirectory()) throw new IOException("not a directory: " + folder);
        Properties labels = new Properties();
        File labelFile = new File(folder, LABELS_FILE);
        if (labelFile.isFile()) {
            try (Reader reader = Files.newBufferedReader(labelFile.toPath(), StandardCharsets.UTF_8)) {
                labels.load(reader);
            }
        }
        File[] files = folder.listFiles(f -> f.isFile() && !f.getName().equals(LABELS_FILE)
                && !f.getName().toLowerCase(Locale.ROOT).endsWith(".csv"));
        // listFiles returns null on an I/O error.
        if (files == null) throw new IOException("cannot list " + folder);
        Arrays.sort(files, Comparator.comparing(File::getName));
        List<ReplayEntry> entries = new ArrayList<>();
        for (File file : files) {
            ReplayReport report;
            try {
                report = analyze(file);
            } catch (IOException notAReplay) {
                continue;
            }
            entries.add(new ReplayEntry(parseLabel(labels.getProperty(file.getName())), report));
        }
        return entries;
    }

    /**
     * Matching ignores case and surrounding whitespace; any other text gives UNKNOWN, which leaves
     * the file unlabeled instead of failing.
     */
    private static ReplayLabel parseLabel(String value) {
        if (value == null) return ReplayLabel.UNKNOWN;
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "clean": case "legit": case "0": case "false":
                return ReplayLabel.CLEAN;
            case "suspicious": case "cheat": case "cheating": case "1": case "true":
                return ReplayLabel.SUSPICIOUS;
            default:
                return ReplayLabel.UNKNOWN;
        }
    }

    /** Best-F1 threshold of "metric >= threshold" over the labeled entries. */
    private static Recommendation recommend(Metric metric, List<ReplayEntry> entries) {
        // Candidate thresholds are the distinct positive finite values seen on labeled entries,
        // tried in ascending order as metric >= t.
        TreeSet<Double> candidates = new TreeSet<>();
        for (ReplayEntry e : entries) {
            if (e.label == ReplayLabel.UNKNOWN) continue;
            double v = metric.value.applyAsDouble(e.report);
            if (v > 0.0 && Double.isFinite(v)) candidates.add(v);
        }
        Recommendation best = null;
        for (double t : candidates) {
            int tp = 0, fp = 0, fn = 0;
            for (ReplayEntry e : entries) {
                if (e.label == ReplayLabel.UNKNOWN) continue;
                boolean flagged = metric.value.applyAsDouble(e.report) >= t;
                if (e.label == ReplayLabel.SUSPICIOUS) {
                    if (flagged) tp++;
                    else fn++;
                } else if (flagged) {
                    fp++;
                }
            }
            // Skipping thresholds that catch no suspicious entry also keeps precision + recall
            // above zero for the F1 division.
            if (tp == 0) continue;
            double precision = tp / (double) (tp + fp);
            double recall = tp / (double) (tp + fn);
            double f1 = 2.0 * precision * recall / (precision + recall);
            // Ties on F1 keep the candidate with fewer false positives, and a full tie keeps the
            // lower threshold tried first; null means no candidate flagged a suspicious entry.
            // E.g. suspicious 1.2 and 0.95 with clean 0.8: t 0.8 gives F1 0.8, t 0.95 gives tp 2,
            // fp 0 and F1 1.0, which wins, and t 1.2 gives about 0.667.
            if (best == null || f1 > best.f1 || (f1 == best.f1 && fp < best.falsePositives)) {
                best = new Recommendation(metric.name, Math.round(t * 1000.0) / 1000.0, precision, recall, f1, fp, fn);
            }
        }
        return best;
    }

    /** A recording as written by ReplayRecorder (arc format) or ReplayRecorder2 (buffered flag replays). */
    private static final class Recording {
        final ReplayRecorder.Session session;
        /** ReplayRecorder2 files carry no ground flag. */
        final boolean groundKnown;

        Recording(ReplayRecorder.Session session, boolean groundKnown) {
            this.session = session;
            this.groundKnown = groundKnown;
        }
    }

    /**
     * Any IOException from the arc loader, including a file that simply is not arc, leads to the
     * buffered attempt; only a failure of that attempt reaches the caller.
     */
    private static Recording read(File file) throws IOException {
        try {
            return new Recording(ReplayRecorder.loadArcFile(file), true);
        } catch (IOException notArc) {
            return new Recording(readBuffered(file), false);
        }
    }

    /**
     * Reads, in order, start time, player name, suspicious flag, reason, frames and then actions.
     * Fields that are not needed are still consumed to keep later reads aligned. Out-of-range
     * counts or non-finite coordinates mark the file as some other format.
     */
    private static ReplayRecorder.Session readBuffered(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            long startTime = in.readLong();
            String playerName = in.readUTF();
            boolean suspicious = in.readBoolean();
            String reason = in.readUTF();
            // The session id is a name-based UUID of player name plus start time, so the same file
            // always yields the same id; the reason is kept only when the flag is set.
            ReplayRecorder.Session session = new ReplayRecorder.Session(
                    UUID.nameUUIDFromBytes((playerName + startTime).getBytes(StandardCharsets.UTF_8)),
                    playerName, suspicious ? reason : "", null);
            int frameCount = in.readInt();
            if (frameCount < 0 || frameCount > 100_000) throw new IOException("not a replay file");
            for (int i = 0; i < frameCount; i++) {
                long time = in.readLong();
                double x = in.readDouble();
                double y = in.readDouble();
                double z = in.readDouble();
                float yaw = in.readFloat();
                float pitch = in.readFloat();
                // These three values are read and discarded; they must stay in this order for the
                // later fields to line up.
                in.readDouble();
                in.readInt();
                in.readUTF();
                skipItems(in);
                skipItems(in);
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IOException("not a replay file");
                // Frames get no world, a zero velocity vector and all three flags false.
                session.addFrame(new ReplayRecorder.Frame(new Location(null, x, y, z, yaw, pitch), new Vector(0, 0, 0),
                        false, false, false, time, (Object[]) null, (Object[]) null));
            }
            int actionCount = in.readInt();
            if (actionCount < 0 || actionCount > 1_000_000) throw new IOException("not a replay file");
            for (int i = 0; i < actionCount; i++) {
                session.addAction(new ReplayRecorder.Action(in.readLong(), in.readUTF(), in.readUTF()));
            }
            return session;
        }
    }

    /**
     * Consumes a length-prefixed list of string/short pairs; a length outside 0..128 is taken as a
     * different file format.
     */
    private static void skipItems(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > 128) throw new IOException("not a replay file");
        for (int i = 0; i < len; i++) {
            in.readUTF();
            in.readShort();
        }
    }

    /**
     * Uses the recorded ground flag when the format has one, and otherwise infers ground from the
     * height.
     */
    private static boolean airborne(Recording rec, ReplayRecorder.Frame frame) {
        if (rec.groundKnown) return !frame.ground;
        // Block tops sit on a 1/64 grid; a height off it is mid-air
        double scaled = frame.y * 64.0;
        // E.g. y 64.5 scales to 4128, which is on the grid, so it reads as grounded; y 64.3 scales
        // to 4115.2, off the grid, so it reads as airborne.
        return Math.abs(scaled - Math.rint(scaled)) > 1.0E-3;
    }

    /**
     * Copies every frame into fixture arrays. Ground comes from airborne, so both formats fill it,
     * while sprint stays null for buffered recordings, which run then treats as sprinting.
     */
    private static MovementFixture toFixture(Recording rec, String name) {
        List<ReplayRecorder.Frame> frames = rec.session.getFrames();
        int n = frames.size();
        double[] x = new double[n], y = new double[n], z = new double[n];
        float[] yaw = new float[n], pitch = new float[n];
        boolean[] ground = new boolean[n];
        boolean[] sprint = rec.groundKnown ? new boolean[n] : null;
        long[] time = new long[n];
        for (int i = 0; i < n; i++) {
            ReplayRecorder.Frame f = frames.get(i);
            x[i] = f.x;
            y[i] = f.y;
            z[i] = f.z;
            yaw[i] = f.yaw;
            pitch[i] = f.pitch;
            ground[i] = !airborne(rec, f);
            if (sprint != null) sprint[i] = f.sprint;
            time[i] = f.time;
        }
        return new MovementFixture(name, x, y, z, yaw, pitch, ground, sprint, time);
    }

    /**
     * A null or directory output means writing defaultName inside output, or inside folder when
     * output is null; any other output is used as the file path. Missing parent directories are
     * created.
     */
    private static File resolveOutput(File folder, File output, String defaultName) throws IOException {
        File out = output == null || output.isDirectory() ? new File(output != null ? output : folder, defaultName) : output;
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        return out;
    }

    /**
     * Maps into [-180, 180). Java's % keeps the sign of the dividend, so both corrections are
     * needed; e.g. -350 becomes 10 and 190 becomes -170.
     */
    private static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    private static boolean containsAny(String text, String[] tokens) {
        for (String token : tokens) {
            if (text.contains(token)) return true;
        }
        return false;
    }

    /**
     * Locale.US forces a dot decimal separator, so numbers never introduce extra commas into CSV
     * rows.
     */
    private static String formatValue(double v) {
        return String.format(Locale.US, "%.4f", v);
    }

    /**
     * Quotes a field only when it contains a comma, quote or newline, doubling inner quotes as CSV
     * requires; null becomes an empty field.
     */
    private static String csv(String value) {
        if (value == null) return "";
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0) return value;
        return '"' + value.replace("\"", "\"\"") + '"';
    }
}
