/*
 * Runs after each movement prediction. It first hands the latest move frame to the movement
 * processor's own scaffold handling, then scores recent block placements near the player's feet
 * while the player moves horizontally. Each qualifying placement adds a weighted amount to a named
 * buffer, and close grounded placements drain it. Crossing a threshold that depends on sprinting
 * sends an alert and sets the buffer to 1.2.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Ghost-block / scaffold-style placement patterns using block locations vs feet and horizontal motion.
 */
public final class ScaffoldCheck extends Check {

    public ScaffoldCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString(""));
    }

    @Override
    public String category() {
        return new String(decryptString(""));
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
        Player player = player();
        MoveFrame frame = data == null ? null : data.lastMoveFrame();
        MovementProcessor processor = plugin() == null ? null : plugin().getMovementProcessor();
        // Low-TPS frames are skipped entirely, so neither the processor nor the local scoring runs
        // for them.
        if (player == null || frame == null || processor == null || frame.lowTps) {
            return;
        }
        if (frame.to == null || frame.motion == null) {
            return;
        }
        if (plugin() != null && !plugin().isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }
        processor.handleScaffoldCheck(player, data, frame.motion, frame.to, frame.event, frame.mobile);
        long now = System.currentTimeMillis();
        long placeMs = data.getLastBlockPlace();
        // Zero means no placement has been recorded, and placements older than 600 ms are ignored
        // just below.
        if (placeMs == 0L) {
            return;
        }
        long dtPlace = now - placeMs;

        if (dtPlace > 600L) {
            return;
        }
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            return;
        }
        Location placed = data.getLastBlockLocation();
        if (placed == null) {
            return;
        }
        int consec = data.getScaffoldConsecutive();
        if (consec < 2) {
            return;
        }
        Vector mv = frame.motion;
        double horiz = Math.hypot(mv.getX(), mv.getZ());
        if (horiz < 0.08) {
            return;
        }
        // The placed block's Y must lie between 2.5 below and 0.5 above the feet; for example,
        // feet at 64.0 accept blocks from 61.5 to 64.5.
        if (placed.getY() > frame.to.getY() + 0.5 || placed.getY() < frame.to.getY() - 2.5) {
            return;
        }

        // Adding 0.5 measures from the block's centre, and only blocks within 2 blocks
        // horizontally pass.
        double dx = placed.getX() + 0.5 - frame.to.getX();
        double dz = placed.getZ() + 0.5 - frame.to.getZ();
        if (Math.sqrt(dx * dx + dz * dz) > 2D) {
            return;
        }

        // A placement within one block while grounded with no air ticks is treated as normal
        // building, so the buffer is lowered by 1 instead of raised.
        if (Math.sqrt(dx * dx + dz * dz) <= 1D && data.getAirTicks() <= 0 && (player.isOnGround() || data.isServerOnGround())) {
            data.decrementBuffer(new String(decryptString("")), 1.0D);
            return;
        }
        float pitch = frame.to.getPitch();

        // Worked case: consec 5, sprinting at horiz 0.2, pitch 60 without sneaking, placed 150 ms
        // ago and 3 air ticks gives 0.70+0.55+0.65+0.60+0.50+0.45+0.35 = 3.80, which reaches the
        // 2.8 sprint threshold from an empty buffer in one step.
        double inc = 0.70;
        if (consec >= 3) {
            inc += 0.55;
        }
        if (consec >= 5) {
            inc += 0.65;
        }
        if (player.isSprinting() && horiz > 0.15) {
            inc += 0.60;
        }

        if (pitch > 45f && !player.isSneaking()) {
            inc += 0.50;
        }

        if (dtPlace < 200L && consec >= 2) {
            inc += 0.45;
        }

        if (data.getAirTicks() > 0 && data.getAirTicks() < 14) {
            inc += 0.35;
        }
        data.incrementBuffer(new String(decryptString("")), inc);
        double thresh = player.isSprinting() ? 2.8 : 3.4;
        if (data.getBuffer(new String(decryptString(""))) >= thresh) {
            if (plugin() != null) {
                plugin().sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                consec, horiz, pitch), frame.event);
            }
            // After an alert the buffer drops to 1.2 rather than zero, so continued placements can
            // alert again after fewer increments.
            data.setBuffer(new String(decryptString("")), 1.2);
        }
    }

    private static byte[] decryptString(String s) {
        byte[] bs = Base64.getDecoder().decode(s);
        // Repeating 16-byte XOR key.
        byte[] key = new byte[16];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) (bs[i] ^ key[i % 16]);
        }
        return bs;
    }
}
