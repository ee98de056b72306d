/*
 * Legacy-tier check that, while legacy movement heuristics are enabled, passes the last move
 * frame's motion, destination, origin and event to the movement processor's glide-jump pattern
 * handling. Like the bounce-hack check, it skips ticks with a missing player, frame or processor,
 * or a frame recorded under low TPS.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Player;

public final class GlideJumpPatternCheck extends Check {

    public GlideJumpPatternCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString("jOfcukE0Y2D3"));
    }

    @Override
    public String category() {
        return new String(decryptString("huTDu0k7eHk="));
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
        // This gate runs first, so when legacy heuristics are disabled even the player and frame
        // lookups are skipped.
        if (!MovementDispatcher.legacyMovementHeuristicsEnabled(plugin())) return;
        Player p = player();
        MoveFrame frame = data == null ? null : data.lastMoveFrame();
        MovementProcessor processor = plugin() == null ? null : plugin().getMovementProcessor();
        if (p == null || frame == null || processor == null || frame.lowTps) {
            return;
        }
        // Unlike the bounce-hack handler, this call also passes frame.to, giving the handler both
        // ends of the move.
        processor.handleGlideJumpPatternCheck(p, data, frame.motion, frame.to, frame.from, frame.event);
    }
    /**
     * Base64-decodes, then XORs each byte with a 16-byte key that repeats by index mod 16; the
     * output is as long as the decoded input.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int n = data.length;
        byte[] kbc = new byte[16];
        kbc[0] = (byte)0xeb;
        kbc[1] = (byte)0x8b;
        kbc[2] = (byte)0xb5;
        kbc[3] = (byte)0xde;
        kbc[4] = (byte)0x24;
        kbc[5] = (byte)0x5e;
        kbc[6] = (byte)0x16;
        kbc[7] = (byte)0x0d;
        kbc[8] = (byte)0x87;
        kbc[9] = (byte)0xee;
        kbc[10] = (byte)0xac;
        kbc[11] = (byte)0x36;
        kbc[12] = (byte)0x9c;
        kbc[13] = (byte)0x61;
        kbc[14] = (byte)0x6c;
        kbc[15] = (byte)0x13;
        for (int i = 0; i < n; i++) {
            data[i] = (byte)(data[i] ^ kbc[i % kbc.length]);
        }
        return data;
    }
}
