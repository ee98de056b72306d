/*
 * Forwards high-jump detection to the movement processor after each prediction pass. It runs only
 * when the plugin reports this category/name pair enabled and legacy movement heuristics are on.
 * It uses the last move frame and skips frames recorded under low TPS or lacking motion or event
 * data.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Player;

/** HighJump wrapper around the movement processor's high-jump handler. */
public final class HighJumpCheck extends Check {

    public HighJumpCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString("6yTSE8pm2sQ="));
    }

    @Override
    public String category() {
        return new String(decryptString("7iLDHs122cA="));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        // The enable lookup uses the same two encoded strings that category() and name() return,
        // so those must change together.
        if (plugin() == null || !plugin().isCheckEnabled(new String(decryptString("7iLDHs122cA=")), new String(decryptString("6yTSE8pm2sQ=")))) {
            return;
        }
        if (!MovementDispatcher.legacyMovementHeuristicsEnabled(plugin())) return;
        Player player = player();
        MoveFrame f = data == null ? null : data.lastMoveFrame();
        MovementProcessor processor = plugin().getMovementProcessor();
        // Low-TPS frames are dropped because server lag distorts per-tick motion.
        if (player == null || f == null || processor == null || f.lowTps) return;
        if (f.motion == null || f.event == null) return;
        processor.handleHighJumpCheck(player, data, f.motion, f.event);
    }

    /**
     * Base64-decodes, XORs each byte with a 16-byte key indexed modulo 16, and returns the altered
     * array.
     */
    private static byte[] decryptString(String base64) {
        byte[] encrypted = Base64.getDecoder().decode(base64);
        int length = encrypted.length;
        byte[] key = new byte[16];
        for (int i = 0; i < length; i++) {
            encrypted[i] ^= key[i % key.length];
        }
        return encrypted;
    }
}
