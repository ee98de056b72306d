/*
 * Holds the constants and gates that decide whether a simulated-movement deviation streak should
 * raise a flag. shouldFlag combines the caller's EWMA with the player's horizontal deviation EWMA,
 * the streak length and an ensemble confidence, and tries several flag paths in order. The later
 * paths apply only when simulationCertain reports three named buffers as low and no recent
 * teleport. The two gate methods raise their base thresholds by a buffer value and during lag
 * spikes.
 */
package anticheat;

import java.util.Base64;

/**
 * Thresholds and flag gates for simulation deviation alerts.
 */
public final class SimulationThresholds {

    public static final double CONSEC_STEP = 0.14;
    public static final int MIN_CONSEC = 6;
    public static final int LONG_CONSEC = 22;
    public static final double EWMA_JAVA = 0.36;
    public static final double EWMA_JAVA_LONG = 0.28;
    public static final double EWMA_MOBILE = 0.48;
    public static final double EWMA_MOBILE_LONG = 0.38;
    public static final double MIN_CONFIDENCE = 0.52;
    public static final double ALERT_BUFFER = 3.2;
    public static final double POST_ALERT_BUFFER = 0.6;
    public static final double TICK_ADD = 0.85;
    public static final double BLATANT_DEVIATION = 0.48;
    public static final double INSTANT_DEVIATION = 0.72;

    private SimulationThresholds() {
    }

    public static boolean simulationCertain(PlayerData data) {
        if (data == null) {
            return false;
        }
        if (data.getBuffer(new String(decryptString(""))) < 0.8
                && data.getBuffer(new String(decryptString(""))) < 0.8
                && data.getBuffer(new String(decryptString(""))) < 0.7) {
            // Requires no teleport exemption and a time since teleport of at least 400.
            return !data.isTeleportExempt() && data.getTimeSinceTeleport() >= 400L;
        }
        return false;
    }

    static double ewmaGate(PlayerData data) {
        double buf = data.getBuffer(new String(decryptString("")));
        double base = data.isMobile() ? EWMA_MOBILE : EWMA_JAVA;
        // Example: a Java client with buffer 0.2 gets 0.36 + 0.1 = 0.46, or 0.64 while lag
        // spiking.
        double gate = base + buf * 0.5;
        if (data.isLagSpiking()) {
            gate += 0.18;
        }
        return gate;
    }

    static double ewmaLongGate(PlayerData data) {
        double buf = data.getBuffer(new String(decryptString("")));
        double base = data.isMobile() ? EWMA_MOBILE_LONG : EWMA_JAVA_LONG;
        // The long gate scales the buffer by 0.4 instead of 0.5 and adds less for lag, so long
        // streaks face a lower bar.
        double gate = base + buf * 0.4;
        if (data.isLagSpiking()) {
            gate += 0.14;
        }
        return gate;
    }

    public static boolean shouldFlag(PlayerData data, double ewma, int consec, double ensembleConf) {
        if (data == null) {
            return false;
        }
        if (ensembleConf < 0.42) {
            return false;
        }
        boolean atBoundary = simulationCertain(data);
        double hEwma = data.getHorizontalDeviationEwma();
        // The horizontal EWMA is scaled by 1.25 before the max is taken; for example, ewma 0.4 and
        // hEwma 0.6 give 0.75.
        double predictionEwma = Math.max(ewma, hEwma * 1.25);
        // This path and the next do not need the boundary and use literal thresholds rather than
        // the class constants.
        if (consec >= 6
                && predictionEwma >= 0.72
                && ensembleConf >= 0.55) {
            return true;
        }
        // Sustained deviation flags even without a simulation-certain boundary.
        if (consec >= 8
                && predictionEwma >= 0.48
                && ensembleConf >= 0.52) {
            return true;
        }
        // Horizontal deviation at a simulation-certain boundary.
        if (atBoundary && hEwma >= 0.22 && ensembleConf >= 0.5
                && consec >= 5) {
            return true;
        }
        if (!atBoundary) {
            return false;
        }
        if (consec < MIN_CONSEC || ensembleConf < MIN_CONFIDENCE) {
            return false;
        }
        // Long streaks only escalate when the blended deviation is high.
        if (consec >= 25 && predictionEwma < 0.6) {
            return false;
        }
        if (consec >= 50 && predictionEwma < 0.75) {
            return false;
        }
        // Passing the EWMA gate flags. Otherwise only streaks of at least LONG_CONSEC can flag,
        // against the lower long-streak gate.
        if (predictionEwma > ewmaGate(data) && ensembleConf >= MIN_CONFIDENCE && consec >= MIN_CONSEC) {
            return true;
        }
        return consec >= LONG_CONSEC
                && predictionEwma > ewmaLongGate(data)
                && ensembleConf >= 0.5;
    }

    private static byte[] decryptString(String s) {
        byte[] bs = Base64.getDecoder().decode(s);
        // Repeating 16-byte XOR key.
        byte[] key = new byte[16];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) (bs[i] ^ key[i % 16]);
        }
        return bs;
    }
}
