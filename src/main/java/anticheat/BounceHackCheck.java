/*
 * Hands each post-prediction tick to the movement processor's bounce-hack handling, passing the
 * player's last recorded move frame. It only reads shared state: the player, the per-player data
 * and the plugin's processor. It returns without acting when any of these is missing, or when the
 * frame was recorded under low server TPS.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Player;

/**
 * Forwards the last movement frame to the movement processor's bounce-hack handling.
 */
public final class BounceHackCheck extends Check {

    public BounceHackCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        // name() and category() build their strings through decryptString, so each call decodes
        // again and returns a new String.
        return new String(decryptString("ppiBA6hz"));
    }

    @Override
    public String category() {
        return new String(decryptString("qZiCCKZzkbA="));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        Player p = player();
        MoveFrame frame = data == null ? null : data.lastMoveFrame();
        MovementProcessor processor = plugin() == null ? null : plugin().getMovementProcessor();
        // The lowTps flag is checked last, so it is read only after frame has been shown to be
        // non-null.
        if (p == null || frame == null || processor == null || frame.lowTps) {
            return;
        }
        processor.handleBounceHackCheck(p, data, frame.motion, frame.from, frame.event);
    }
    /**
     * Base64-decodes the input, then XORs byte i with key byte i mod 16, so the 16-byte key
     * repeats for longer inputs; the decoded array is changed in place and returned.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int n = data.length;
        byte[] kbc = new byte[16];
        kbc[0] = (byte)0xc4;
        kbc[1] = (byte)0xf7;
        kbc[2] = (byte)0xf4;
        kbc[3] = (byte)0x6d;
        kbc[4] = (byte)0xcb;
        kbc[5] = (byte)0x16;
        kbc[6] = (byte)0xff;
        kbc[7] = (byte)0xc4;
        kbc[8] = (byte)0x04;
        kbc[9] = (byte)0xe5;
        kbc[10] = (byte)0xf9;
        kbc[11] = (byte)0xd9;
        kbc[12] = (byte)0x37;
        kbc[13] = (byte)0xa4;
        kbc[14] = (byte)0x73;
        kbc[15] = (byte)0x0d;
        for (int i = 0; i < n; i++) {
            data[i] = (byte)(data[i] ^ kbc[i % kbc.length]);
        }
        return data;
    }
}
