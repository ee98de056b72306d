package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Heuristic movement checks for elytra flight:
 * 1. Limits speed based on firework boosts, pitch and potion effects.
 * 2. Detects horizontal speed and acceleration without fireworks.
 * 3. Detects sustained ascent and climbing beyond a pitch-based limit.
 * 4. Detects level hovering, steep freefall and long unboosted glides.
 */
public class ElytraMovementCheck {

    private static final ConcurrentHashMap<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();

    // Speed limits
    private static final double MAX_ELYTRA_SPEED = 1.94; // Upper bound for unboosted gliding speed
    private static final double FIREWORK_SPEED = 3.4;     // Base speed limit while boosted by a firework
    private static final double GLIDE_DRAG = 0.048;

    private static class PlayerState {
        int ticksWithoutBoost = 0;
        int violationStreak = 0;
        long lastViolationTime = 0;

        double totalDistance = 0.0;
        double lastHorizontal = 0.0;
        double lastVertical = 0.0;

        int consecutiveOverspeed = 0;
        int consecutiveHover = 0;
        int consecutiveAscent = 0;

        Vector lastMotion = new Vector();
    }

    public static void process(Player player, PlayerData data,
                               Location from, Location to) {
        if (player == null || data == null || from == null || to == null) return;
        if (!from.getWorld().equals(to.getWorld())) return;

        // Skip movement the world cache does not know about
        if (data.getWorldCache().hasKnownData()) {
            if (!data.getWorldCache().isKnownMovement(from.getBlockX(), from.getBlockZ(), to.getBlockX(), to.getBlockZ())) {
                return;
            }
        }

        UUID uuid = player.getUniqueId();
        PlayerState state = playerStates.computeIfAbsent(uuid, k -> new PlayerState());

        // Not gliding → reset and skip
        if (!player.isGliding()) {
            resetState(state);
            return;
        }

        // General exemptions
        if (isExempt(player, data)) {
            resetState(state);
            return;
        }

        // Distance calculations
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        double totalDist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float pitch = to.getPitch();
        double pitchRad = Math.toRadians(pitch);

        state.totalDistance += totalDist;

        // Boost evaluation (Firework usage)
        boolean hasBoost = (System.currentTimeMillis() - data.getLastRealFireworkBoost()) < 4500;

        if (hasBoost) {
            state.ticksWithoutBoost = 0;
        } else {
            state.ticksWithoutBoost++;
        }

        // Accumulate severity and reason across all checks
        double totalSeverity = 0;
        String reason = null;

        // 1. Speed Limit Evaluation
        double expectedMaxSpeed = computeMaxSpeed(player, data, state, hasBoost, pitch);

        if (totalDist > expectedMaxSpeed) {
            double overspeed = totalDist - expectedMaxSpeed;
            totalSeverity += overspeed * 3.8;
            reason = new String(decryptString(""));
            state.consecutiveOverspeed++;
        } else {
            state.consecutiveOverspeed = Math.max(0, state.consecutiveOverspeed - 1);
        }

        // 2. Horizontal Movement anomaly (Only applied when not using fireworks)
        // Without a boost, horizontal speed should stay below a pitch-based limit.
        if (!hasBoost && state.ticksWithoutBoost > 8) {
            double pitchExpectedH = 1.6 * Math.cos(pitchRad);

            if (horizontalDist > pitchExpectedH + 0.35) {
                totalSeverity += (horizontalDist - pitchExpectedH) * 2.2;
                reason = reason == null ? new String(decryptString("")) : reason + "+h-pitch";
            }
        }

        // 3. Vertical Flight & Jetpack Evaluation
        if (!hasBoost && state.ticksWithoutBoost > 2) {
            // Rising up testing
            if (dy > 0.08) {
                // Any rising up > 0.08 blocks while gliding without boost counts as ascent
                state.consecutiveAscent++;
            } else if (dy > 0.02 && Math.abs(pitch) < 35) {
                // Slight rise while the pitch is nearly level
                state.consecutiveAscent++;
            } else {
                state.consecutiveAscent = Math.max(0, state.consecutiveAscent - 2);
            }

            if (state.consecutiveAscent >= 4) {
                totalSeverity += 1.6 + Math.min(2.5, (state.consecutiveAscent - 4) * 0.35);
                reason = reason == null ? new String(decryptString("")) : reason + "+jetpack";
            }

            // Climb limit derived from pitch
            double maxClimb = Math.sin(Math.abs(pitchRad)) * 0.45 + 0.10;
            if (dy > 0.18 && dy > maxClimb) {
                totalSeverity += (dy - maxClimb) * 3.5;
                reason = reason == null ? new String(decryptString("")) : reason + "+climb";
            }
        } else {
            state.consecutiveAscent = 0;
        }

        // 4. Steep fall with almost no horizontal movement
        if (dy < -0.55 && horizontalDist < 0.12 && state.ticksWithoutBoost > 6) {
            totalSeverity += Math.abs(dy) * 1.6;
            reason = reason == null ? new String(decryptString("")) : reason + "+freefall";
        }

        // 5. Level flight without losing height
        if (!hasBoost && state.ticksWithoutBoost > 6 && Math.abs(dy) < 0.04) {
            // Straight hovering without falling or jetting
            if (horizontalDist > 0.22 && Math.abs(pitch) < 35) {
                state.consecutiveHover++;
                if (state.consecutiveHover >= 3) {
                    totalSeverity += 1.25;
                    reason = reason == null ? new String(decryptString("")) : reason + "+hover";
                }
            } else {
                state.consecutiveHover = 0;
            }
        } else {
            state.consecutiveHover = 0;
        }

        // 6. Fast horizontal flight at a steep pitch without boosts
        if (pitch > 55 && horizontalDist > 0.65 && dy > -0.15 && !hasBoost) {
            totalSeverity += 1.1;
            reason = reason == null ? new String(decryptString("")) : reason + "+pitch-speed";
        }

        // 7. Sustained Overspeeding Pattern
        if (state.consecutiveOverspeed >= 4) {
            totalSeverity += 1.4;
            reason = reason == null ? new String(decryptString("")) : reason + "+sustained";
        }

        // 8. Long Session Elytra Anomaly
        // Long glide (> 120 blocks) with no boost for > 90 ticks.
        if (state.totalDistance > 120 && state.ticksWithoutBoost > 90 && horizontalDist > 0.40 && !hasBoost) {
            totalSeverity += 0.7;
            reason = reason == null ? new String(decryptString("")) : reason + "+long";
        }

        // 9. Acceleration / Delta anomaly
        double horizontalAcceleration = horizontalDist - state.lastHorizontal;
        if (horizontalAcceleration > 0.55 && !hasBoost && state.ticksWithoutBoost > 3) {
            totalSeverity += horizontalAcceleration * 2.5;
            reason = reason == null ? new String(decryptString("")) : reason + "+accel";
        }

        // Remember this tick's motion
        state.lastHorizontal = horizontalDist;
        state.lastVertical = dy;
        state.lastMotion = new Vector(dx, dy, dz);

        // AGGREGATE EVALUATION AND ALERTS
        if (totalSeverity > 0.35) {
            long now = System.currentTimeMillis();
            if (now - state.lastViolationTime < 600) {
                state.violationStreak++;
            } else {
                state.violationStreak = 1;
            }
            state.lastViolationTime = now;

            // Report once violations follow each other within 600 ms
            if (state.violationStreak >= 2) {
                CheckManager.report(player, data, CheckManager.CheckType.ELYTRA,
                        Math.min(1.0, totalSeverity * 0.45),
                        reason != null ? reason : new String(decryptString("")));
            }

            // Direct alert for strong or repeated ascent
            if (reason != null && (reason.contains(new String(decryptString(""))) || reason.contains(new String(decryptString(""))))) {
                if (state.consecutiveAscent >= 5 || totalSeverity >= 1.8) {
                    Main pluginInstance = Main.getInstance();
                    if (pluginInstance != null && pluginInstance.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                        String category = new String(decryptString(""));
                        String detailsMsg = String.format(new String(decryptString("")), reason, dy, horizontalDist, pitch, state.consecutiveAscent);

                        pluginInstance.sendAlert(player, category, detailsMsg, null);
                        state.consecutiveAscent = Math.max(2, state.consecutiveAscent / 2);
                        state.violationStreak = 0;
                    }
                }
            }
        } else {
            // Decay the streak on clean ticks
            state.violationStreak = Math.max(0, state.violationStreak - 1);
        }
    }

    private static boolean isExempt(Player player, PlayerData data) {
        if (Objects.equals(PlayerModes.gameMode(player), GameMode.CREATIVE)
                || Objects.equals(PlayerModes.gameMode(player), GameMode.SPECTATOR)) return true;
        return data.isTeleportExempt()
                || data.isVelocityExempt()
                || data.isWindChargeExempt();
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main pluginInstance = Main.getInstance();
        if (pluginInstance == null || pluginInstance.getProtocolVersionAdapter() == null) {
            return PhysicsMode.MODERN;
        }
        ProtocolVersionAdapter.ProtocolProfile profile =
                pluginInstance.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
    }

    private static double computeMaxSpeed(Player player, PlayerData data, PlayerState state, boolean hasBoost, float pitch) {
        PhysicsMode physics = resolvePhysics(player, data);
        double maxSpeed;

        if (hasBoost) {
            // With Firework Boost
            maxSpeed = FIREWORK_SPEED;
            // Extra allowance right after a boost
            if (state.ticksWithoutBoost < 3) {
                maxSpeed += 0.40;
            }
        } else {
            // Without boost the limit grows slowly with the time since the last boost,
            // capped by a bound scaled with the client's elytra drag.
            double baseNaturalSpeed = 0.95 + Math.min(0.55, state.ticksWithoutBoost * 0.008);
            maxSpeed = Math.min(baseNaturalSpeed, MAX_ELYTRA_SPEED * (0.95 + physics.elytraDrag * 0.05));
        }

        // Pitch expansion
        double pitchMultiplier = 1.0 + Math.abs(Math.sin(Math.toRadians(pitch))) * 0.35;
        maxSpeed *= pitchMultiplier;

        // Potion effects
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            maxSpeed *= (1.0 + (amp + 1) * 0.08);
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            maxSpeed *= 0.92;
        }

        return maxSpeed;
    }

    private static void resetState(PlayerState state) {
        state.ticksWithoutBoost = 0;
        state.violationStreak = 0;
        state.totalDistance = 0.0;
        state.lastHorizontal = 0.0;
        state.lastVertical = 0.0;
        state.consecutiveOverspeed = 0;
        state.consecutiveHover = 0;
        state.consecutiveAscent = 0;
        state.lastMotion = new Vector();
    }

    public static void cleanup(UUID uuid) {
        playerStates.remove(uuid);
    }

    private static byte[] decryptString(String enc) {
        byte[] data = Base64.getDecoder().decode(enc);
        int len = data.length;
        byte[] keys = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ keys[i % keys.length]);
        }
        return data;
    }
}
