/*
 * Checks whether a move fits a step up or a step down between two locations, using fixed height
 * and horizontal ranges, ground flags and block support under both ends; hasSupportAtBothEnds
 * prefers the player's world cache and falls back to live blocks.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;

public final class StepVerifier {

    private static final double minStepY = 0.015;
    private static final double maxStepY = 0.68;
    private static final double minStepH = 0.04;
    private static final double maxStepH = 0.72;

    private StepVerifier() {}

    public static boolean isVerifiedStep(PlayerData data, Location from, Location to,
                                         double dx, double dy, double dz,
                                         boolean beforeGround, boolean afterGround) {
        // Requires dy in (0.015, 0.68] and horizontal distance in (0.04, 0.72]; e.g. dx 0.3, dz
        // 0.4 gives h 0.5, which with dy 0.5 passes.
        if (!isPlausibleStep(dx, dy, dz)) return false;

        // Since dy already exceeds 0.015, a rise above 0.10 such as 0.5 passes only when both
        // ground flags are true.
        boolean groundish = (beforeGround && afterGround)
            || (afterGround && dy <= 0.10)
                || (beforeGround && dy > 0.0 && dy <= 0.10);

        if (!groundish) return false;

        // A named buffer above 0.5 accepts the step without the support test.
        if (data != null && data.getBuffer(new String(decryptString(""))) > 0.5) return true;

        // A null data skips the jump-tick limit, and support is then checked against live blocks.
        return hasSupportAtBothEnds(data, from, to) && (data == null || data.getJumpTicks() <= 2);
    }

    public static boolean isVerifiedStepDown(PlayerData data, Location from, Location to,
                                             double dx, double dy, double dz,
                                             boolean beforeGround, boolean afterGround, int airTicks) {
        // Down-steps need dy in [-0.68, -0.035), horizontal distance in (0.04, 0.72] and at most
        // 12 air ticks; either ground flag then suffices, otherwise both ends need support.
        if (dy >= -0.035 || dy < -0.68) return false;
        double h = Math.hypot(dx, dz);
        if (h <= 0.04 || h > 0.72 || airTicks > 12) {
            return false;
        }
        if (beforeGround || afterGround) {
            return true;
        }
        return hasSupportAtBothEnds(data, from, to);
    }

    private static boolean isPlausibleStep(double dx, double dy, double dz) {
        double h = Math.hypot(dx, dz);
        return dy > minStepY && dy <= maxStepY && h > minStepH && h <= maxStepH;
    }

    private static boolean hasSupportAtBothEnds(PlayerData data, Location from, Location to) {
        // Null or cross-world locations count as unsupported, so the step is rejected.
        if (from == null || to == null || from.getWorld() == null || to.getWorld() == null) {
            return false;
        }
        if (!from.getWorld().equals(to.getWorld())) {
            return false;
        }
        // Prefer the cached world view when it has data for this area
        if (data != null && data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
            // The cached check uses 0.68, the same bound as maxStepY.
            return BlockSupport.hasSupportBelow(data.getWorldCache(), from.getX(), from.getY(), from.getZ(), 0.68)
                    && BlockSupport.hasSupportBelow(data.getWorldCache(), to.getX(), to.getY(), to.getZ(), 0.68);
        }
        return BlockSupport.hasSupportBelow(from) && BlockSupport.hasSupportBelow(to);
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int keyLen = 16;
        byte[] key = new byte[] { 63, (byte) 215, (byte) 200, (byte) 186, (byte) 92, (byte) 22, (byte) 251, (byte) 59, (byte) 229, (byte) 215, (byte) 228, (byte) 210, (byte) 188, (byte) 227, (byte) 231, (byte) 197 };
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % keyLen];
        return data;
    }
}
