/*
 * Runs a surface simulation helper on every post-prediction pass, then hands the last move frame
 * to the movement processor's Jesus handler. The handler call only happens when legacy heuristics
 * and the check are enabled. The helper is built once per instance over the same PlayerData. The
 * origin is resolved in order: the frame's own from, then the context's initialized pre-move
 * position, then the destination minus the frame's motion vector.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Jesus wrapper around the movement processor's Jesus handler. It also drives
 * the surface simulation helper on every post-prediction pass.
 */
public final class JesusCheck extends Check {

    private final JesusSimulationCheck surfaceHelper;

    public JesusCheck(PlayerData data) {
        super(data);
        surfaceHelper = new JesusSimulationCheck(data);
    }

    @Override
    public String name() {
        return new String(decryptString("BiPrgTWnvhFm"));
    }

    @Override
    public String category() {
        return new String(decryptString("ASnukSudoww="));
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
        // the surface helper runs even when this check is disabled
        surfaceHelper.onPostPrediction(ctx);
        if (plugin() == null || data == null
                || !MovementDispatcher.legacyMovementHeuristicsEnabled(plugin())
                || !plugin().isCheckEnabled(new String(decryptString("ASnukSudoww=")), new String(decryptString("BiPrgTU=")))) {
            return;
        }
        Player player = player();
        MoveFrame f = data.lastMoveFrame();
        MovementProcessor processor = plugin().getMovementProcessor();
        // Low-TPS frames are skipped because lag makes per-tick motion unreliable.
        if (player == null || f == null || processor == null || f.lowTps) return;
        if (f.to == null || f.motion == null) return;
        Location from = f.from;
        // The pre-move state is used only when marked initialized, so default coordinates are
        // never taken as a real position.
        if (from == null && ctx != null && ctx.before() != null && ctx.before().initialized) {
            // This Location constructor leaves yaw and pitch at zero.
            from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (from == null) {
            Vector m = f.motion;
            // Cloning is needed because Location.subtract mutates in place and would otherwise
            // shift f.to; to (3, 70, 3) with motion (0.3, 0, 0) gives from (2.7, 70, 3).
            from = f.to.clone().subtract(m.getX(), m.getY(), m.getZ());
        }
        processor.handleJesusCheck(player, data, f.to, from, f.motion, f.event, f.mobile);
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
