/*
 * Runs an air-jump judgement after each movement prediction by passing the player's most recent
 * move frame to the plugin's movement processor. The class keeps no state of its own. It collects
 * the player, the last frame and the processor, and skips the tick when any of them is missing.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Player;

public final class AirJumpCheck extends Check {
    public AirJumpCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString("qOUMp+j1jw=="));
    }

    @Override
    public String category() {
        return new String(decryptString("pOMIqPD9kZI="));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        Player player = player();
        MoveFrame frame = data == null ? null : data.lastMoveFrame();
        MovementProcessor processor = plugin() == null ? null : plugin().getMovementProcessor();
        // A frame marked lowTps is skipped entirely, so no air-jump judgement is made for it. A
        // null data field also leads here, because the frame is then null.
        if (player == null || frame == null || processor == null || frame.lowTps) {
            return;
        }

        processor.handleAirJumpCheck(player, data, frame.motion, frame.event);
    }

    // Base64-decodes the input and XORs it with a fixed 16-byte key
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        byte[] key = new byte[]{-53, -55, 52, -102, -106, -111, -26, -38, -27, 83, 57, -37, -41, 104, -102, 6};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
