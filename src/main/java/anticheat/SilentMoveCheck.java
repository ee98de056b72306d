/*
 * Looks for a sudden yaw flick during which the player's key state stays unchanged, within 3
 * seconds of the player's last attack. Reads the first three entries of the yaw-motion and
 * key-state histories from PlayerData. A still-large-still yaw pattern with three identical key
 * states adds 0.7 to one buffer and 0.4 to another. Past 8 the first buffer raises an alert and is
 * reset to 3.
 */
package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SilentMoveCheck extends AbstractCheck {

    private static final int minSamples = 3;
    private static final double yawThreshold = 40.0;
    private static final double yawLimit = 9.0;
    private static final long attackWindowMs = 3000;

    @Override
public void handleCheck(Player player, PlayerData data, Object event) {
    // Bedrock, mobile, teleport-exempt and velocity-exempt players are skipped entirely.
    if (data == null || data.isBedrockPlayer() || data.isMobile()) return;
    if (data.isTeleportExempt() || data.isVelocityExempt()) return;

    long now = System.currentTimeMillis();
    long attackDiff = now - data.getLastAttackTime();

    // Only movement within 3000 ms after the last attack is examined.
    if (attackDiff > attackWindowMs) return;

    double[] yawHistory = data.getYawMotionHistory();
    int[] keyHistory = data.getKeystateHistory();

    // Both histories must hold at least three entries; a zero third yaw entry is treated as not
    // yet filled.
    if (yawHistory == null || keyHistory == null || yawHistory[2] == 0.0) return;

    double y1 = yawHistory[0];
    double y2 = yawHistory[1];
    double y3 = yawHistory[2];

    // Sharp yaw jump between two nearly still samples
    boolean flickPattern = y1 <= yawLimit && y2 > yawThreshold && y3 <= yawLimit;

    if (flickPattern) {

        int k1 = keyHistory[0];
        int k2 = keyHistory[1];
        int k3 = keyHistory[2];

        // Key state did not change across the flick
        boolean keyHold = k1 == k2 && k2 == k3;

        if (keyHold) {

            data.incrementBuffer(new String(decryptString("pTRouTqtINVANe+MEQtcE4EtfQ==")), 0.7);

            if (data.getBuffer(new String(decryptString("pTRouTqtINVANe+MEQtcE4EtfQ=="))) > 8.0) {
                Main pl = JavaPlugin.getPlugin(Main.class);
                pl.sendAlert(player, new String(decryptString("pTRouTqtINVNT8TR")),
                        String.format(new String(decryptString("nTRosDWsf8cDBvDYfBxJFtN4KuQ9GuKUBgL5iyAEXATTeGD8")),
                                y2, k2), null);
                data.setBuffer(new String(decryptString("pTRouTqtINVANe+MEQtcE4EtfQ==")), 3.0);
            }

            // This second buffer grows on every matching flick whether or not an alert fired, and
            // is never reset here.
            data.incrementBuffer(new String(decryptString("pTRouTqtINU=")), 0.4);
        }
    }

}

    @Override
public String getCheckName() {
    return new String(decryptString("pTh9pi+5JtE+CeGI"));
}

@Override
public String getCategory() {
    return new String(decryptString("jTJptzqs"));
}

/**
 * Base64-decodes and XORs each byte with this file's repeating 16-byte key, mutating the decoded
 * array in place.
 */
private static byte[] decryptString(String encoded) {
    byte[] data = java.util.Base64.getDecoder().decode(encoded);
    byte[] key = {(byte)0xF3, 0x7E, 0x34, (byte)0x92, 0x72, (byte)0x8E, 0x22, (byte)0x83, 0x42, 0x77, (byte)0x92, (byte)0x89, 0x40, 0x4D, 0x01, 0x33};
    for (int i = 0; i < data.length; i++) {
        data[i] ^= key[i % key.length];
    }
    return data;
}
}
