/*
 * Scores a player's combat against a target for signs of automated aiming, clicking, sprinting and
 * fake critical hits, and raises alerts through the plugin when per-player counters pass their
 * limits. analyzeAimAssist runs gates and sample-count checks, then the smooth, snap, attack-angle
 * and predictive checks, and finally analyzeCriticals; analyzeKillaura separately checks sprint
 * direction, sprint-toggle timing and click regularity. All state lives in the PlayerData passed
 * in: violation counters and named buffers that rise on suspicious samples, in most checks fall on
 * clean ones, and drop to a lower value after an alert so the next alert needs fresh evidence.
 * Alert names, format strings and buffer keys all come from decryptString.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Handles combat-related checks.
 *
 * Alert strings and buffer keys are stored Base64-encoded and XOR-encrypted.
 */
public class CombatChecks {

    /**
     * Used to send alerts and to reach the session tracker and combat processor.
     */
    private final Main plugin;

    public CombatChecks(Main plugin) {
        this.plugin = plugin;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Entry point
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Aim analyzer: runs the smoothness, snap, attack-angle and predictive-aim checks,
     * then the criticals check, once enough rotation and combat data is available.
     */
    public void analyzeAimAssist(Player player, PlayerData data, Entity target) {
        // Non-living targets skip every check below, including criticals.
        if (target == null) return;
        if (!(target instanceof LivingEntity)) return;

        if (!passesAimPrecheck(player, data)) return;

        Deque<RotationSample> history = data.getRotationHistory();
        // Thirty samples give checkSmoothAim at least 29 step differences, which always meets its
        // own minimum of 24.
        if (history.size() < 30) return;
        if (data.getRecentYawOffsetsToTarget().size() < 12
                || data.getRecentPitchOffsetsToTarget().size() < 12) return;

        // Copied into a list for indexed access; the checks compare each sample with the next one,
        // and the snap check counts only pairs where the earlier index has the later timestamp.
        List<RotationSample> rotList = new ArrayList<>(history);
        checkSmoothAim(player, data, rotList);
        checkSnapAim(player, data, rotList);

        // Attack angle and predictive aim analysis
        checkAttackAngle(player, data, target);
        checkPredictiveAim(player, data, target);
        analyzeCriticals(player, data, target);
    }

    /**
     * Flags rotation that moves by a steady, non-trivial step every sample: both yaw and pitch
     * step sizes have very low variance while the mean yaw step exceeds 0.35 degrees.
     */
    private void checkSmoothAim(Player player, PlayerData data, List<RotationSample> rotList) {
        List<Double> yawDiffs = new ArrayList<>();
        List<Double> pitchDiffs = new ArrayList<>();
        for (int i = 0; i < rotList.size() - 1; i++) {
            float yaw = rotList.get(i).yaw;
            // Absolute values mean only the size of each step matters, not the direction of the
            // turn.
            yawDiffs.add((double) Math.abs((float) MotionMath.normalizeYaw(yaw - rotList.get(i + 1).yaw)));
            pitchDiffs.add((double) Math.abs(rotList.get(i).pitch - rotList.get(i + 1).pitch));
        }

        double yawVar = MotionMath.variance(yawDiffs);
        double pitchVar = MotionMath.variance(pitchDiffs);
        double avgYaw = yawDiffs.stream().mapToDouble(v -> v).average().orElse(0);

        // Example: yaw steps all close to 1.0 degree (variance 0.005) with pitch variance 0.002
        // counts as synthetic; a human's uneven steps push yawVar well past 0.012.
        boolean synthetic = (yawVar < 0.012) && (pitchVar < 0.008) && (avgYaw > 0.35) && (yawDiffs.size() >= 24);
        if (synthetic) {
            data.setSmoothAimViolations(data.getSmoothAimViolations() + 1);
            // The alert fires on the 11th violation, and the reset to 5 means the next one needs
            // six more synthetic windows.
            if (data.getSmoothAimViolations() > 10) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), yawVar, avgYaw), null);
                data.setSmoothAimViolations(5);
            }
        } else if (System.currentTimeMillis() - data.getLastSmoothViolation() > 5_000L) {
            data.setSmoothAimViolations(Math.max(0, data.getSmoothAimViolations() - 1));
        }
    }

    /**
     * Counts consecutive sample pairs under 100 ms apart whose combined yaw and pitch change
     * exceeds 15 degrees.
     */
    private void checkSnapAim(Player player, PlayerData data, List<RotationSample> rotList) {
        int snaps = 0;
        for (int i = 0; i < rotList.size() - 1; i++) {
            long dt = rotList.get(i).timestamp - rotList.get(i + 1).timestamp;
            double dyaw = MotionMath.normalizeYaw(rotList.get(i).yaw - rotList.get(i + 1).yaw);
            double dpitch = rotList.get(i).pitch - rotList.get(i + 1).pitch;
            // Example: dyaw 12 and dpitch 9 give exactly 15.0, which is not counted; dpitch 10
            // gives about 15.62, which is.
            double delta = Math.sqrt(dyaw * dyaw + dpitch * dpitch);
            if (dt > 0 && dt < 100 && delta > 15.0) snaps++;
        }

        if (snaps >= 10) {
            data.setSnapAimViolations(data.getSnapAimViolations() + 1);
            // Alerts on the ninth flagged window, then resets to 4 so four more are needed.
            if (data.getSnapAimViolations() > 8) {
                plugin.sendAlert(player, new String(decryptString("")),
                        "inhuman-corrections (snaps=" + snaps + ")", null);
                data.setSnapAimViolations(4);
            }
        } else if (System.currentTimeMillis() - data.getLastSnapViolation() > 6_400L) {
            data.setSnapAimViolations(Math.max(0, data.getSnapAimViolations() - 1));
        }
    }

    /**
     * Measures the angle between where the player looks and the target's mid-height point at the
     * moment of the hit.
     */
    private void checkAttackAngle(Player player, PlayerData data, Entity target) {
        if (data.isLagSpiking() || data.isMobile()) return;
        if (data.getPing() > 150) return;

        Location eye = player.getEyeLocation();
        Vector lookDir = eye.getDirection().normalize();
        // The clone keeps the add from changing the Location object returned by the target.
        Location targetCenter = target.getLocation().clone().add(0, target.getHeight() * 0.5, 0);
        Vector toTarget = targetCenter.toVector().subtract(eye.toVector()).normalize();

        double dot = lookDir.dot(toTarget);
        // Rounding can push the dot product just outside [-1, 1], where acos returns NaN, so it is
        // clamped first.
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot))));
        // Every angle is recorded, not only wide ones, so the history reflects all recent hits.
        data.addAttackAngle(angle);

        if (angle > 55.0) {
            long suspiciousHits = data.getRecentAttackAngles().stream().filter(recorded -> recorded > 55.0).count();
            if (suspiciousHits >= 6) {
                long now = System.currentTimeMillis();
                double auto = AutomationCorrelator.automationSuspicion(data, now);
                // The increment is scaled by automation suspicion; for example, a suspicion of 0.8
                // adds 2.0.
                data.incrementBuffer(new String(decryptString("")), 2.5 * auto);
                // The Grim combat boost lowers the limit: a boost of 1.0 makes it 5.5 instead of
                // 8.0.
                if (data.getBuffer(new String(decryptString("")))
                        >= 8.0 - data.getGrimCombatBoost() * 2.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), angle, suspiciousHits), null);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            }
        }
    }

    /**
     * Checks whether the player aims at where the target is predicted to be rather than where it
     * currently is.
     */
    private void checkPredictiveAim(Player player, PlayerData data, Entity target) {
        if (!(target instanceof LivingEntity)) return;

        List<TrackedPosition> history = data.getCombatTrackingEngine().history(target.getEntityId());
        // History is read newest first: index 0 is the current position and index 1 the previous
        // one.
        if (history.size() < 4) return;
        TrackedPosition current = history.get(0);
        TrackedPosition prev = history.get(1);
        long latestInterval = current.getTimestamp() - prev.getTimestamp();
        // The latest update must be fresh (1–150 ms apart) for the prediction to mean anything.
        if (latestInterval <= 0 || latestInterval > 150) return;

        Vector entityVel = data.getCombatTrackingEngine().velocity(target.getEntityId());
        // For a near-stationary target the predicted and current points coincide, so the check
        // could not tell them apart.
        if (entityVel.length() < 0.05) return;

        Location eye = player.getEyeLocation();
        Vector lookDir = eye.getDirection().normalize();

        // The lookahead is half the ping clamped to 50–140 ms: ping 40 gives 50, ping 200 gives
        // 100 and ping 400 gives 140.
        TrackedPosition predicted = data.getCombatTrackingEngine().predict(
                target.getEntityId(),
                Math.min(140L, Math.max(50L, data.getPing() / 2L)));
        // If no prediction is available, the current position plus one velocity step is used
        // instead.
        Vector predPos = predicted != null ? predicted.toLocation(player.getWorld()).toVector() : current.toLocation(player.getWorld()).toVector().add(entityVel);
        Vector toPred = predPos.subtract(eye.toVector()).normalize();
        double predAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, lookDir.dot(toPred)))));

        Vector toCurrent = current.toLocation(player.getWorld()).toVector().subtract(eye.toVector()).normalize();
        double currentAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, lookDir.dot(toCurrent)))));

        // Accuracy is 1 when aiming straight at the predicted point and 0 at 10 degrees or more
        // off; predAngle 2 gives 0.8.
        double accuracy = Math.max(0, 1.0 - (predAngle / 10.0));
        // Exponential average with weight 0.1: from 0.90, one perfect sample gives 0.91.
        data.setPredAccuracyEwma(0.1 * accuracy + 0.9 * data.getPredAccuracyEwma());
        if (plugin.getSessionTracker() != null) plugin.getSessionTracker().recordAccuracySample(player, accuracy);

        boolean predictedAndCurrentMismatch = predAngle < 1.5 && currentAngle > 8.0;
        if (predictedAndCurrentMismatch && data.getPredAccuracyEwma() > 0.94 && data.getTotalCombatHits() > 15) {
            data.incrementBuffer(new String(decryptString("")), 1.0);
            if (data.getBuffer(new String(decryptString("")))
                    > 8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), data.getPredAccuracyEwma() * 100), null);
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        } else if (!predictedAndCurrentMismatch) {
            // The buffer decays only when there is no mismatch; a mismatch with a low average or
            // few hits leaves it unchanged.
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }

        // Distance below is only valid when the eye and player are in the same world.
        if (eye.getWorld() == null || player.getWorld() == null || !eye.getWorld().equals(player.getWorld())) return;
        // Equals (ping − 30) × 0.1 degrees, floored at zero: ping 80 adds 5 degrees.
        double latencyComp = Math.max(0.0, (data.getPing() - 30) * 0.002) * 50.0;
        double targetRadius = 0.4;
        // Angular half-width of a 0.4-block target, with distance floored at 1: at 3 blocks about
        // 7.6 degrees, at 1 block or closer about 21.8.
        double hitboxAngle = Math.toDegrees(Math.atan2(targetRadius, Math.max(1.0, eye.distance(current.toLocation(player.getWorld())))));
        // Example: 3 blocks away at ping 80 gives 12 + 7.6 + 5 ≈ 24.6 degrees.
        double dynamicThreshold = 12.0 + hitboxAngle + latencyComp;

            if (predAngle < 1.5 && currentAngle > dynamicThreshold) {
                data.setPredictionAimViolations(data.getPredictionAimViolations() + 1);
                // The limit comes from the combat processor, starting from a base of 10.
                double threshold = plugin.getCombatProcessor().getTrustAdjustedAlertThreshold(data, 10.0);
                if (data.getPredictionAimViolations() > threshold) {
                if (plugin.getCombatProcessor().passesLayer2HeuristicFiltering(player, data, new String(decryptString("")))) {
                    plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), predAngle, currentAngle, dynamicThreshold), null);
                }
                // The counter resets to 5 whether or not the filter let the alert through.
                data.setPredictionAimViolations(5);
            }
        } else {
            data.setPredictionAimViolations(Math.max(0, data.getPredictionAimViolations() - 1));
        }

    }

    /**
     * Aim checks run only for stable, low-latency players (ping at most 120, ping variance at most
     * 35) with at least 10 attack intervals and 16 hits, whose last attack was within 800 ms.
     */
    private boolean passesAimPrecheck(Player player, PlayerData data) {
        if (data.isLagSpiking() || data.isMobile()) return false;
        if (data.getPing() > 120 || data.getPingVariance() > 35.0) return false;
        if (data.getRecentAttackIntervals().size() < 10) return false;
        if (data.getTotalCombatHits() < 16) return false;
        return (System.currentTimeMillis() - data.getLastAttackTime()) <= 800L;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  KILLAURA
    // ─────────────────────────────────────────────────────────────────────────

    public void analyzeKillaura(Player player, PlayerData data, Entity target) {
        if (target == null) return;

        if (data.isLagSpiking()) return;
        if (data.isMobile()) return;
        if (data.getTotalCombatHits() < 8) return;

        // A dot product below −0.75 means the target lies more than about 138.6 degrees from the
        // horizontal facing direction, i.e. the player hits while sprinting away.
        if (player.isSprinting()) {
            Vector facingDir   = player.getLocation().getDirection().setY(0).normalize();
            Vector targetDir   = target.getLocation().toVector()
                                   .subtract(player.getLocation().toVector())
                                   .setY(0).normalize();
            double dot = facingDir.dot(targetDir);

            if (dot < -0.75 && data.getPing() < 150) {
                data.incrementBuffer(new String(decryptString("")), 2.0);
                // Each such hit adds 2, so with no boost the fourth hit reaches 8 and alerts;
                // after the reset to 3.5, two more hits (7.5) alert again.
                if (data.getBuffer(new String(decryptString(""))) >= 7.0 - data.getGrimCombatBoost() * 2.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), dot), null);
                    data.setBuffer(new String(decryptString("")), 3.5);
                }
            }
        }

        // Runs on every killaura call, whether or not the sprint-direction block applied.
        checkSprintToggleTiming(player, data);

        List<Long> cps = data.getRecentAttackIntervals();
        if (cps.size() >= 8) {
            double avg      = cps.stream().mapToLong(l -> l).average().orElse(0);
            double variance = 0;
            for (long t : cps) variance += (t - avg) * (t - avg);
            // After the square root this holds the standard deviation of the intervals.
            variance = Math.sqrt(variance / cps.size());
            // Example: intervals of about 100 ms with a standard deviation near 2 look automated;
            // the same average with a spread of 15 does not.
            boolean possibleAuto = variance < 4.0 && avg < 120.0;

            if (possibleAuto) {
                double auto = AutomationCorrelator.automationSuspicion(data, System.currentTimeMillis());
                data.incrementBuffer(new String(decryptString("")), 2.0 * auto);
                double threshold = plugin.getCombatProcessor().getTrustAdjustedAlertThreshold(data, 10.0);
                if (data.getBuffer(new String(decryptString("")))
                        >= threshold) {
                    if (plugin.getCombatProcessor().passesLayer2HeuristicFiltering(player, data, new String(decryptString("")))) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), variance, avg), null);
                    }
                    // The buffer resets to 5 even when the heuristic filter suppressed the alert.
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.5);
            }
        }
    }

    /**
     * Flags frequent sprint toggling combined with regular attack intervals, but only when another
     * buffer already shows combat evidence.
     */
    private void checkSprintToggleTiming(Player player, PlayerData data) {
        if (data.hasOldCombatMechanics()) return;
        if (data.getPing() > 120 || data.getPingVariance() > 35.0) return;
        if (data.getTotalCombatHits() < 18) return;

        List<Long> sprintToggles = data.getSprintToggleTimes();
        List<Long> attackCps     = data.getRecentAttackIntervals();
        if (sprintToggles.size() < 10 || attackCps.size() < 12) return;

        long now = System.currentTimeMillis();
        // Only toggles from the last 2.2 seconds count.
        long recentToggles = sprintToggles.stream().filter(t -> now - t < 2_200L).count();

        double avgCps = attackCps.stream().mapToLong(v -> v).average().orElse(0);
        double varianceCps = 0;
        for (long v : attackCps) {
            double d = v - avgCps;
            varianceCps += d * d;
        }
        // This stays a variance (no square root), so the limit of 180 below corresponds to a
        // spread of roughly 13.4.
        varianceCps /= attackCps.size();

        // Any one of three other buffers above its level counts as evidence; without it this check
        // only decays.
        boolean hasCombatEvidence = data.getBuffer(new String(decryptString(""))) > 4.0
                || data.getBuffer(new String(decryptString(""))) > 5.0
                || data.getBuffer(new String(decryptString(""))) > 4.0;

        if (recentToggles >= 8
                && avgCps > 80
                && avgCps < 190
                && varianceCps < 180
                && player.isSprinting()
                && hasCombatEvidence) {
            // The slow increment means 32 qualifying calls from zero to exceed 14, and 18 more
            // after the reset to 6.
            data.incrementBuffer(new String(decryptString("")), 0.45);
            if (data.getBuffer(new String(decryptString("")))
                    > 14.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), recentToggles, avgCps), null);
                data.setBuffer(new String(decryptString("")), 6.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  CRITICALS
    // ─────────────────────────────────────────────────────────────────────────

    public void analyzeCriticals(Player player, PlayerData data, Entity target) {
        if (target == null) return;

        // Hits from vehicles or while blinded are skipped before any hit is recorded.
        if (PlayerModes.inVehicle(player)) return;
        if (player.hasPotionEffect(PotionEffectType.BLINDNESS)) return;
        // The block at the player's feet is matched by name; any of four substrings skips the
        // check.
        String blockUnder = player.getLocation().getBlock().getType().name();
        if (blockUnder.contains(new String(decryptString(""))) || blockUnder.contains(new String(decryptString("")))
                || blockUnder.contains(new String(decryptString(""))) || blockUnder.contains(new String(decryptString("")))) return;

        boolean inAir      = !player.isOnGround();
        double yMotion     = data.getLastYMotion();
        double fallDist    = player.getFallDistance();
        boolean goingDown  = yMotion < -0.08;
        boolean falling    = fallDist > 0.0;

        // A real critical needs the player airborne, with positive fall distance and moving down
        // faster than 0.08.
        boolean legitimateCrit = falling && inAir && goingDown;

        // Every hit that reaches this point is recorded, so the critical rate is taken over these
        // hits only.
        data.recordCombatHit(legitimateCrit);

        if (legitimateCrit) {
            double critRate = data.getCriticalRateCombat();
            // Alerts when more than 90% of at least 25 hits are criticals; with 0.6 per hit the
            // 11th such hit is the first to exceed 6.
            if (!data.hasOldCombatMechanics() && data.getTotalCombatHits() >= 25 && critRate > 0.90) {
                data.incrementBuffer(new String(decryptString("")), 0.6);
                if (data.getBuffer(new String(decryptString("")))
                        > 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), critRate * 100), null);
                    data.setBuffer(new String(decryptString("")), 2.5);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
            // Real criticals end here, so the fake-critical test below sees only non-critical
            // hits.
            return;
        }

        // Excludes the top of a normal jump: upward motion shrinking from above 0.05 within the
        // first 12 air ticks.
        boolean reachedJumpApex = data.getPrevYMotion() > yMotion
                && data.getPrevYMotion() > 0.05 && data.getAirTicks() < 12;

        // Suspicious hits are airborne with near-zero vertical motion and almost no fall distance,
        // outside a jump apex; anything else decays the buffer.
        if (!(inAir
                && yMotion > -0.01
                && yMotion < 0.1
                && fallDist < 0.15
                && !reachedJumpApex)) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        data.incrementBuffer(new String(decryptString("")), 1.0);
        // Alerts on the sixth consecutive suspicious hit from zero, then resets to 2 so four more
        // are needed.
        if (data.getBuffer(new String(decryptString("")))
                > 5.0) {
            plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), yMotion, fallDist), null);
            data.setBuffer(new String(decryptString("")), 2.0);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  String decryption (Base64 + repeating 16-byte XOR key)
    // ─────────────────────────────────────────────────────────────────────────

    private static byte[] decryptString(String b64) {
        // The decoded array is changed in place and returned.
        byte[] in = Base64.getDecoder().decode(b64);
        int len = in.length;
        // XOR key (placeholder values)
        byte[] key = new byte[16];
        key[0] = 1; key[1] = 2; key[2] = 3; key[3] = 4; key[4] = 5; key[5] = 6; key[6] = 7; key[7] = 8; key[8] = 9; key[9] = 10; key[10] = 11; key[11] = 12; key[12] = 13; key[13] = 14; key[14] = 15; key[15] = 16;
        // Each byte is XORed with key[i % 16], so the key repeats every 16 bytes; applying the
        // same XOR twice restores the input.
        for (int i = 0; i < len; i++)
            in[i] = (byte)((in[i] ^ key[i % 16]));
        return in;
    }
}
