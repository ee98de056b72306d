/*
 * Runs a simulation-based NoSlow check on every post-prediction call, then optionally runs the
 * movement processor's NoSlow handling for the same frame. The processor step runs only when the
 * plugin and player data exist, legacy movement heuristics are on, the check is enabled in config,
 * and the latest move frame is complete and not taken under low TPS.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Player;

/**
 * Eski (legacy) NoSlow kontrolü; önce simülasyon tabanlı kontrolü ({@link #delegate}) çalıştırır,
 * ardından eski hareket sezgileri açıksa işlemciye NoSlow denetimini yaptırır.
 */
public final class NoSlowLegacyCheck extends Check {

    /**
     * Built from the same player data, so both checks act on one player's state.
     */
    private final NoSlowSimulationCheck delegate;

    public NoSlowLegacyCheck(PlayerData data) {
        super(data);
        this.delegate = new NoSlowSimulationCheck(data);
    }

    @Override
    public String name() {
        return new String(decryptString("KyHLj+UQ4CR0qg=="));
    }

    @Override
    public String category() {
        return new String(decryptString("KCHOhucC0SM="));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.LEGACY;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        // Called before any gate, so the simulation check sees every frame even when the legacy
        // path below is switched off.
        delegate.onPostPrediction(ctx);
        if (plugin() == null || data == null) {
            return;
        }
        if (!MovementDispatcher.legacyMovementHeuristicsEnabled(plugin())) {
            return;
        }
        if (!plugin().isCheckEnabled(new String(decryptString("KCHOhucC0SM=")), new String(decryptString("KyHLj+UQ")))) {
            return;
        }
        Player player = player();
        MoveFrame frame = data.lastMoveFrame();
        MovementProcessor processor = plugin().getMovementProcessor();
        // Frames marked low-TPS are skipped entirely by the legacy path.
        if (player == null || frame == null || processor == null || frame.lowTps) {
            return;
        }
        if (frame.to == null || frame.motion == null) {
            return;
        }
        // The processor receives the frame's motion vector and originating event, not the
        // prediction context.
        processor.handleNoSlowCheck(player, data, frame.motion, frame.event);
    }

/**
 * Base64-decodes the input, XORs each byte in place with key[i % 16], and returns that same
 * decoded array, so its length equals the decoded length.
 */
private static byte[] decryptString(String s) {

    byte[] data = Base64.getDecoder().decode(s);

    int len = data.length;
    // Anahtar baytları (yer tutucu)
    byte[] key = new byte[16];

    for (int i = 0; i < len; i++) {
        data[i] ^= key[i % key.length];
    }

    return data;
}

}
