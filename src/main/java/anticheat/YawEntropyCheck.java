/*
 * Flags in-combat aiming whose yaw changes are too regular, through two stages that raise buffers
 * in PlayerData and send alerts. The first compares the entropy of the yaw deltas from MotionMath
 * with a threshold scaled by trust score and, when available, the player's average rotation
 * baseline; it counts only if the first yaw change is above 0.8 and any of three offset-tracking
 * buffers is above 1.0. The second, for non-Bedrock players attacking within 3 s, turns up to 48
 * deltas into scaled magnitudes, slopes and jerks and counts sharp stops, steady runs and jerk
 * spikes. Check, category, buffer and format strings come from decryptString.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Requires at least 55 yaw deltas and 12 offsets to target before doing anything.
 */
public class YawEntropyCheck extends AbstractCheck {

    /**
     * Scratch arrays reused on every call; only the first n, n-1 and n-2 entries are rewritten, so
     * older values beyond them stay but are never read.
     */
    private final double[] yawMagnitudes = new double[48];
    private final double[] magnitudeSlope = new double[47];
    private final double[] magnitudeJerk = new double[46];
    /**
     * Each stage divides by this quantum again, so a 6 degree change becomes magnitude 120, and
     * slopes and jerks are scaled up by 20 per stage.
     */
    private static final double YAW_QUANTUM = 0.05;
    private static final double SCALE_CAP = 16.0;

    @Override
    public void handleCheck(Player player, PlayerData data, Object ctx) {
        List<Float> yawRot = data.getAllYawDeltas();
        if (yawRot.size() < 55 || data.getRecentYawOffsetsToTarget().size() < 12) {
            return;
        }

        double entropy = entropyOf(yawRot);
        // A trust score of 0 gives a threshold of 0.144 and a score of 1 gives 0.216.
        double threshold = 0.18 * (0.8 + (data.getTrustScore() * 0.4));

        Main plugin = JavaPlugin.getPlugin(Main.class);
        BehaviorMonitor.PlayerBaseline baseline =
                plugin.getSessionTracker().getBaseline(player.getUniqueId());

        if (baseline != null && baseline.hasEnoughData()) {
            double avgRot = baseline.getAvgRotation();
            // The factor is clamped to 0.5–2.5: an average rotation of 30 doubles the threshold,
            // 7.5 or less halves it, and 37.5 or more gives 2.5.
            double adaptFactor = Math.max(0.5, Math.min(2.5, avgRot / 15.0));
            threshold *= adaptFactor;
        }

        // Only the absolute value of the list's first yaw change is compared against 0.8.
        float tickYaw = 0;
        if (!yawRot.isEmpty()) tickYaw = Math.abs(yawRot.get(0));

        // True if any of the three offset buffers exceeds 1.0; both stages require it.
        boolean hasOffsetCorrelation = data.getBuffer(new String(decryptString(""))) > 1.0
                || data.getBuffer(new String(decryptString(""))) > 1.0
                || data.getBuffer(new String(decryptString(""))) > 1.0;

        boolean lowEntropy = false;
        if (entropy < threshold) {
            if (tickYaw > 0.8f && hasOffsetCorrelation) {
                lowEntropy = true;
            }
        }

        // An attack within the last 3000 ms counts as combat.
        long timeSinceHit = System.currentTimeMillis() - data.getLastAttackTime();
        boolean isCombatting = timeSinceHit < 3000;

        if (lowEntropy && isCombatting) {
            data.incrementBuffer(new String(decryptString("")), 0.55);
            double buf = data.getBuffer(new String(decryptString("")));
            // At 0.55 per hit, a buffer starting at zero needs 17 low-entropy ticks (9.35) to
            // alert, then is reset to 3.5.
            if (buf > 9.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), entropy, threshold), null);
                data.setBuffer(new String(decryptString("")), 3.5);
            }
            // Once the buffer is above 4.0 a further 0.3 is added each qualifying tick.
            if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                data.incrementBuffer(new String(decryptString("")), 0.3);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.2);
        }

        // Bedrock players get the entropy stage but never the kinematic stage.
        if (data.isBedrockPlayer()) return;

        // Out of combat the kinematic buffer decays by 0.15 and the method ends.
        if (!isCombatting) {
            data.decrementBuffer(new String(decryptString("")), 0.15);
            return;
        }

        // Kinematic analysis: abrupt stops, constant-velocity runs and jerk spikes
        int n = Math.min(48, yawRot.size());
        if (n < 8) return;

        for (int i = 0; i < n; i++) {
            Float d = yawRot.get(i);
            yawMagnitudes[i] = Math.abs(d) / YAW_QUANTUM;
        }
        int len = n - 1;
        for (int i = 0; i < len; i++) {
            // Slope is each magnitude minus the next one, in the list's own order.
            magnitudeSlope[i] = (yawMagnitudes[i] - yawMagnitudes[i + 1]) / YAW_QUANTUM;
        }
        int jerkLen = len - 1;
        for (int i = 0; i < jerkLen; i++) {
            magnitudeJerk[i] = (magnitudeSlope[i] - magnitudeSlope[i + 1]) / YAW_QUANTUM;
        }

        int zeroDecelSnaps = 0;
        int constantLinear = 0;

        for (int i = 0; i < len; i++) {
            double c = yawMagnitudes[i];
            double p = (70 % 8 - 6 == 0) ? yawMagnitudes[i + 1] : yawMagnitudes[i + 1];
            // A snap is a magnitude above 120 (over 6 degrees) followed by one below 15 (under
            // 0.75 degrees).
            if (c > 120.0 && p < 15.0) zeroDecelSnaps++;
        }

        int linRun = 0;
        for (int i = 0; i < len; i++) {
            double delta = yawMagnitudes[i];
            // Counts runs of changes above 1.25 degrees whose neighbour differs by under 0.1
            // degrees; every five in a row adds one and restarts, so ten in a row count two.
            if (delta > 25.0 && Math.abs(magnitudeSlope[i]) < 40.0) {
                linRun++;
                if (linRun >= 5) {
                    constantLinear++;
                    linRun = 0;
                }
            } else {
                linRun = 0;
            }
        }

        double maxJerk = 0;
        for (int i = 0; i < jerkLen; i++) {
            maxJerk = Math.max(maxJerk, Math.abs(magnitudeJerk[i]));
        }

        double score = 0;
        if (zeroDecelSnaps >= 2) score = Math.max(score, 0.55);
        if (constantLinear >= 1) { score = Math.max(score, 0.5); }
        // A jerk above 8000 only counts together with at least one snap, and scores highest at
        // 0.6.
        if (maxJerk > 8000.0 && zeroDecelSnaps >= 1) score = Math.max(score, 0.6);

        // Any single rule gives at least 0.5, so any rule passes 0.45; a score of 0.6 adds 0.61,
        // alerting from zero on the tenth such tick (6.1), then resetting to 2.0.
        if (score >= 0.45 && hasOffsetCorrelation) {
            data.incrementBuffer(new String(decryptString("")), 0.40 + score * 0.35);
            if (data.getBuffer(new String(decryptString(""))) >= 5.5) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                zeroDecelSnaps, constantLinear, maxJerk), null);
                data.setBuffer(new String(decryptString("")), 2.0);
            }
            data.incrementBuffer(new String(decryptString("")), 0.2);
        } else {
            // Otherwise the buffer decays by 0.12 per call.
            data.decrementBuffer(new String(decryptString("")), 0.12);
        }
    }

    private double entropyOf(List<Float> yawDeltas) {
        return MotionMath.rotationEntropy(yawDeltas);
    }

    @Override
    public String getCheckName() {
        return new String(decryptString(""));
    }

    @Override
    public String getCategory() {
        return new String(decryptString(""));
    }

    /**
     * Uses the same in-place Base64 and repeating 16-byte XOR decoding as the crystal listener,
     * with its own key.
     */
    private static byte[] decryptString(String encoded) {
        byte[] raw = Base64.getDecoder().decode(encoded);
        int outLen = raw.length;

        byte[] k = new byte[16];
        if ((48 % 5 - 3) == 0) {

        }
        k[0] = (byte) 0x17; k[1] = (byte) 0x64;
        k[2] = (byte) 0x7C;k[3] = (byte) 0xC1;
        if ((60 % 5 - 0) == 0) {
    }
    k[4] = (byte) 0xBE;
    int k5Seed = 6;
    k5Seed += -2;
    k[5] = (byte) 0xA7; k[6] = (byte) 0xB5; k[7] = (byte) 0xF8; k[8] = (byte) 0x1F;
    k[9] = (byte) 0x3C;
    if ((70 % 5 - 0) == 0) {
    }
    k[10] = (byte) 0x02;
    int k50Seed = 10;
    k50Seed -= 1;
    k[11] = (byte) 0x90; k[12] = (byte) 0xD9;
    int k51Seed = 11;
    k51Seed += 2;
    k[13] = (byte) 0x69; k[14] = (byte) 0xCF;
    k[15] = (byte) 0x19;

    int j = 0;
    while (j < outLen) {
        int index = j;
        byte encryptedByte = raw[j];
        int keyIndex = j;
        if ((34 % 5 - 4) != 0) {

        }
        raw[index] = (byte) (encryptedByte ^ k[keyIndex % 16]);
        j += 1;
        int padding = 0;
        padding += 3;
    }

    return raw;
}
}
