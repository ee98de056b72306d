/*
 * Scores yaw changes in movement that comes soon after an attack, feeding PlayerData buffers and
 * sending alerts through the plugin when a buffer passes a threshold, after which it is set back
 * to a lower value. A yaw jump of at least 100 degrees arms a pending reset; later moves then look
 * for a quick snap back to the yaw before the jump while the same target is kept. When no reset is
 * pending, small yaw deltas are tested against the player's sensitivity step and pushed into two
 * per-player samplers, and the higher of their scores drives a further buffer. Sampler state lives
 * in UUID-keyed maps that only cleanup clears.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class RotationCheck extends AbstractCheck {
    /**
     * Per-player samplers, created on the first scored move and kept until cleanup.
     */
    private final Map<UUID, RotationSampler> analyzers = new ConcurrentHashMap<>();
    private final Map<UUID, RotationSampler2> trackers = new ConcurrentHashMap<>();
    private static final long ROTATION_RESET_WINDOW_MS = 400L;
    private static final long ATTACK_WINDOW_MS = 400L;
    private static final double YAW_JUMP_THRESHOLD = 100.0;
    private static final double REVERT_THRESHOLD = 6.0;

    public void handleMovementYaw(Player player, PlayerData data, float fromYaw, float toYaw, long now) {
        if (data == null || data.isBedrockPlayer() || data.isMobile()) return;
        if (data.isTeleportExempt() || data.isVelocityExempt()) return;

        // While a reset is pending, this call only settles it and returns, so no other scoring
        // happens on that move.
        if (data.isRotationResetPending()) {
            long elapsed = now - data.getRotationResetSince();
            boolean sameTarget = data.getRotationResetTargetId() == data.getLastTargetId();
            // Drops the pending reset if the target changed or the window passed; armed at t=1000,
            // a move at t=1450 gives elapsed 450 > 400 and clears it.
            if (!sameTarget || elapsed > ROTATION_RESET_WINDOW_MS) {
                data.clearRotationReset();
                return;
            }

            float baseline = data.getRotationResetBaselineYaw();
            double revertDelta = Math.abs(MotionMath.normalizeYaw(toYaw - baseline));
            // A normalized gap of, say, 4 degrees from the baseline counts as a revert; a larger
            // gap keeps the reset pending until the window ends or the target changes.
            if (revertDelta <= REVERT_THRESHOLD) {
                data.incrementBuffer(new String(
                    decryptString("")
                ), 1.0);
                if (data.getBuffer(new String(
                    decryptString("")
                )) > 3.0) {
                    // Looks up the plugin's running instance by its main class.
                    Main plugin = (Main) org.bukkit.plugin.java.JavaPlugin.getPlugin(com.alpha.novaac.Main.class);
                    String alertType = new String(
                        decryptString("")
                    );
                    String alertText = new String(
                        decryptString("")
                    );
                    plugin.sendAlert(player, alertType, String.format(alertText, data.getRotationResetBaselineYaw(), revertDelta), null);
                    data.setBuffer(new String(
                        decryptString("")
                    ), 1.2);
                }
                data.incrementBuffer(new String(
                    decryptString("")
                ), 0.4);
                // Clearing here means a single snap back is scored only once.
                data.clearRotationReset();
            }
            return;
        }

        // Only moves within 400 ms after the last attack are scored; a negative gap is also
        // rejected.
        long attackDelta = now - data.getLastAttackTime();
        if (attackDelta < 0 || attackDelta > ATTACK_WINDOW_MS) return;

        if (data.getLastTargetId() <= 0) return;

        double yawDelta = Math.abs(MotionMath.normalizeYaw(toYaw - fromYaw));
        if (yawDelta >= YAW_JUMP_THRESHOLD) {
            // The baseline is the yaw before the jump, so a later return to it can be caught;
            // turning from 0 to 150 arms it with baseline 0, and this move is still scored below.
            data.armRotationReset(fromYaw, now, data.getLastTargetId());
        }

        // A step of 0.0001 or less is treated as unknown, and deltas of 40 degrees or more are
        // left out; any move not flagged decays the buffer by 0.08.
        if (data.getSensitivityStep() > 0.0001 && yawDelta < 40.0
                && SensitivitySolver.offGrid(yawDelta, data.getSensitivityStep())) {
            data.incrementBuffer(new String(
                decryptString("")
            ), 0.35);
            if (data.getBuffer(new String(
                decryptString("")
            )) >= 4.0) {
                Main plugin = (Main) org.bukkit.plugin.java.JavaPlugin.getPlugin(com.alpha.novaac.Main.class);
                String alertType = new String(
                    decryptString("")
                );
                String alertText = new String(
                    decryptString("")
                );
                plugin.sendAlert(player, alertType, String.format(alertText, data.getSensitivityStep(), yawDelta), null);
                data.setBuffer(new String(
                    decryptString("")
                ), 1.6);
            }
        } else {
            data.decrementBuffer(new String(
                decryptString("")
            ), 0.08);
        }

        // The samplers receive a pitch of 0 from this method.
        float pitchDelta = 0f;
        try {
            pitchDelta = 0f;
        } catch (Throwable ignored) {
        }

        // RotationSampler2 ignores deltas below 0.01 or above 30 degrees, so large turns don't
        // enter its window.
        RotationSampler analyzer = analyzers.computeIfAbsent(player.getUniqueId(), k -> new RotationSampler());
        analyzer.push((float) yawDelta, pitchDelta);
        RotationSampler2 tracker = trackers.computeIfAbsent(player.getUniqueId(), k -> new RotationSampler2());
        tracker.push((float) yawDelta, pitchDelta);

        // The higher of the two scores is used; a score of 0.6 adds 0.3 + 0.24 = 0.54 to the
        // buffer, while scores under 0.45 decay it by 0.1.
        double gcdSuspicion = Math.max(analyzer.evaluateSuspicion(data), tracker.evaluate(data));
        if (gcdSuspicion >= 0.45) {
            data.incrementBuffer(new String(
                decryptString("")
            ), 0.3 + (gcdSuspicion * 0.4));
            if (data.getBuffer(new String(
                decryptString("")
            )) >= 4.5) {
                Main plugin = (Main) org.bukkit.plugin.java.JavaPlugin.getPlugin(com.alpha.novaac.Main.class);
                plugin.sendAlert(player, new String(
                    decryptString("")
                ),
                    String.format(new String(
                        decryptString("")
                    ),
                        gcdSuspicion, data.getSensitivityStep()), null);
                data.setBuffer(new String(
                    decryptString("")
                ), 1.8);
            }
        } else {
            data.decrementBuffer(new String(
                decryptString("")
            ), 0.1);
        }
    }

    /**
     * Not tied to any event here, so the owner must call it when a player leaves; a null UUID is
     * ignored.
     */
    public void cleanup(UUID uuid) {
        if (uuid == null) return;
        analyzers.remove(uuid);
        trackers.remove(uuid);
    }

    @Override
    public void handleCheck(Player player, PlayerData playerData, Object event) {

    }

    @Override
    public String getCheckName() {
        return new String(
            decryptString("")
        );
    }

    @Override
    public String getCategory() {
        return new String(
            decryptString("")
        );
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String b64) {
        byte[] encrypted = java.util.Base64.getDecoder().decode(b64);
        byte[] key = new byte[16];
        byte[] result = new byte[encrypted.length];
        for (int i = 0; i < encrypted.length; i++)
            result[i] = (byte) (encrypted[i] ^ key[i % key.length]);
        return result;
    }
}
