package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Config-gated streak counter kept in a {@link PlayerData} buffer:
 * while the buffered value stays at or below a threshold the
 * streak grows, otherwise it is reset. The branch is preferred
 * once the streak reaches the configured count.
 */
public final class BranchGate {

    /** Default threshold at or below which the streak grows. */
    private static final double DEFAULT_THRESHOLD = 0.008D;

    /** Default streak length at which the gate flips. */
    private static final int DEFAULT_NEED = 40;

    private BranchGate() {}

    /**
     * @return {@code true} when the gate is enabled in the config and
     * the tracked streak has reached the configured count
     * (default {@link #DEFAULT_NEED}).
     */
    public static boolean shouldPreferBranch(Main plugin, PlayerData data) {
        if (plugin == null || data == null) return false;
        if (!plugin.getConfig().getBoolean(new String(decryptString("")), false)) {
            // Disabled unless switched on in the config.
            return false;
        }
        double threshold = plugin.getConfig().getDouble(new String(decryptString("")), DEFAULT_THRESHOLD);
        int need = plugin.getConfig().getInt(new String(decryptString("")), DEFAULT_NEED);
        double buffer = data.getBuffer(new String(decryptString("")));
        if (Double.isNaN(buffer) || buffer < 0.0D) return false;
        if (buffer <= threshold) {
            data.incrementBuffer(new String(decryptString("")), 1.0D);
        } else {
            data.setBuffer(new String(decryptString("")), 0.0D);
        }
        return data.getBuffer(new String(decryptString(""))) >= need;
    }

    private static byte[] decryptString(String encrypted) {
        byte[] decoded = Base64.getDecoder().decode(encrypted);
        byte[] k = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < decoded.length; i++) decoded[i] ^= k[i % k.length];
        return decoded;
    }
}
