/*
 * Runs a fall simulation helper on every post-prediction pass, then passes the last move frame's
 * destination and event to the movement processor's no-fall handler. The handler call happens only
 * when legacy movement heuristics and the check are enabled. The helper is created once in the
 * constructor over the same PlayerData. The check reports HEURISTIC tier with HARD evidence.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Player;

/** NoFall wrapper around the movement processor's no-fall handler. */
public final class NoFallCheck extends Check {

    private final FallSimulationCheck groundHelper;

    public NoFallCheck(PlayerData data) {
        super(data);
        groundHelper = new FallSimulationCheck(data);
    }

    @Override
    public String name() {
        return new String(decryptString("T0xW/Oa2jbvoSg=="));
    }

    @Override
    public String category() {
        return new String(decryptString("TExG+Oe/vLw="));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.HEURISTIC;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        // the fall simulation runs even when this check is disabled
        groundHelper.onPostPrediction(ctx);
        // The enable key's second string is a different encoded value from the one name() returns.
        if (plugin() == null || data == null
                || !MovementDispatcher.legacyMovementHeuristicsEnabled(plugin())
                || !plugin().isCheckEnabled(new String(decryptString("TExG+Oe/vLw=")), new String(decryptString("T0xW/Oa2")))) {
            return;
        }
        Player player = player();
        MoveFrame f = data.lastMoveFrame();
        MovementProcessor processor = plugin().getMovementProcessor();
        // Frames marked low TPS are ignored so lag spikes are not judged as fall behaviour.
        if (player == null || f == null || processor == null || f.lowTps) return;
        // Only the destination is required; the frame's event is passed through without a null
        // check here.
        if (f.to == null) return;
        processor.handleNoFallCheck(player, data, f.to, f.event);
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
