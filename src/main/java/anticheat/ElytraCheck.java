/*
 * Flags implausible elytra flight on each movement update. check() first skips moves where glide
 * physics are unreliable: not gliding, lag or mobile, spectator or creative, high ping or low TPS,
 * riptide, certain potion effects, and recent knockback, damage, teleport or landing. It then
 * derives per-move speeds from the from/to locations, records a sample in PlayerData's movement
 * history and runs several pattern checks over the recent samples. The checks share speed and
 * hover violation counters and named buffers in PlayerData; an alert goes through Main.sendAlert
 * and the counter is then set just below the threshold, so a continuing pattern alerts again on
 * the next hit. A flight is seeded on the first qualifying gliding move and cleared by
 * resetElytraState after three grounded updates or more than 1.5 s since the last glide.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public class ElytraCheck {

    /**
     * Base limit on the 3D distance per move, before the ping, momentum, boost, pitch, turn and
     * ground allowances in check() are added.
     */
    private static final double GLIDE_SPEED_LIMIT = 2.65;
    /**
     * Window after the last firework boost during which the speed limit is widened and most
     * pattern checks stand down.
     */
    private static final long BOOST_GRACE_MS = 7000L;
    private static final long VELOCITY_GRACE_MS = 2500L;
    /**
     * Hover and speed counters alert at this value and are then set to one below it, so one more
     * hit alerts again.
     */
    private static final int VIOLATION_THRESHOLD = 3;
    /**
     * This and the next three limits are used only by isGenuineGlide.
     */
    private static final double MAX_DESCENT_RATE = 0.15;
    private static final double MIN_FLIGHT_DISTANCE = 15.0;
    private static final double GLIDE_RATIO_LIMIT = 15.0;
    private static final double MAX_FLIGHT_DISTANCE = 20.0;

    // A flight counts as genuine when it loses height steadily and, over longer distances, keeps a plausible glide ratio
    private static boolean isGenuineGlide(PlayerData data, Player player) {
        // Positive when the player is now lower than where the flight was seeded.
        double descentSinceStart = data.getElytraStartY() - player.getLocation().getY();
        double timeInFlight = (System.currentTimeMillis() - data.getElytraStartTime()) / 1000.0;
        // Elapsed time is floored at 1 s: a 2-block drop after 0.4 s gives 2.0 blocks/s, not 5.0.
        double avgDescentRate = descentSinceStart / Math.max(1, timeInFlight);
        double distanceFlown = data.getElytraDistanceThisFlight();
        // A level or climbing flight gives a rate of zero or less, so it is never treated as
        // genuine.
        if (avgDescentRate <= MAX_DESCENT_RATE) return false;
        if (distanceFlown <= MIN_FLIGHT_DISTANCE) return false;
        // Between 15 and 20 blocks only the descent rate matters; beyond 20 the glide ratio must
        // also be plausible.
        if (distanceFlown > MAX_FLIGHT_DISTANCE) {
            // Descent is floored at 0.5 so a tiny or negative drop cannot divide by zero or flip
            // the sign; 40 blocks over a 2-block drop gives 20, above the limit of 15.
            double glideRatio = distanceFlown / Math.max(0.5, descentSinceStart);
            if (glideRatio > GLIDE_RATIO_LIMIT) return false;
        }
        return true;
    }

    public static void check(Player player, PlayerData data, Location from, Location to, Main main) {
        // Runs when at least one of the two named checks is enabled.
        if (!main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        // Not gliding: track landing state and clear the flight once the player has really landed
        // or has stopped gliding for a while.
        if (!player.isGliding()) {
            if (data.wasElytraEquipped()) data.setElytraLandingTime(System.currentTimeMillis());
            // Counts consecutive grounded updates; any airborne update restarts the count.
            if (data.isServerOnGround()) data.incrementElytraGroundTouchTicks(); else data.setElytraGroundTouchTicks(0);
            boolean actualLanding = data.getElytraGroundTouchTicks() >= 3;
            // More than 1.5 s since the last glide also counts as the end of the flight.
            boolean startedFalling = System.currentTimeMillis() - data.getLastGlideTime() > 1500;
            if (actualLanding || startedFalling) resetElytraState(data);
            return;
        }
        // Gliding breaks the grounded streak, so a landing needs three grounded updates in a row.
        data.setElytraGroundTouchTicks(0);
        if (data.isLagSpiking() || data.isMobile()) return;
        if (PlayerModes.gameMode(player) == GameMode.SPECTATOR || PlayerModes.gameMode(player) == GameMode.CREATIVE) return;
        ItemStack chest = player.getInventory().getChestplate();
        // Only a chestplate whose material name contains the decoded marker is checked.
        if (chest == null || !chest.getType().name().contains(new String(decryptString(""))))
            return;
        int ping = data.getPing();
        double pVar = data.getPingVariance();
        // Without a TPS monitor the server is assumed to run at a full 20 TPS.
        double tps = main.getTpsMonitor() != null ? main.getTpsMonitor().getTPS() : 20.0;
        if (ping > 400 || pVar > 200 || tps < 16.0) return;
        // Stricter connection conditions that the dive pitch-lock and no-gravity checks require.
        boolean cleanMode = ping < 200 && pVar < 70.0 && tps >= 18.5;
        long now = System.currentTimeMillis();
        // Set only after the earlier filters pass, so landing times are tracked only for flights
        // that reached this point.
        data.setWasElytraEquipped(true);
        if (player.isRiptiding()) return;
        PotionEffectType lev = PotionEffectType.getByName(new String(decryptString("")));
        if (lev != null && player.hasPotionEffect(lev)) return;
        PotionEffectType slowFall = PotionEffectType.getByName(new String(decryptString("")));
        if (slowFall != null && player.hasPotionEffect(slowFall)) return;
        // During knockback grace both counters decay instead of growing.
        if (now - data.getLastVelocityTime() < VELOCITY_GRACE_MS) { data.decayElytraSpeed(); data.decayElytraHover(); return; }
        if (now - data.getLastDamageTime() < 1500L) return;
        if (now - data.getLastTeleportTime() < 3000L) return;
        // Boost grace does not skip the move; it widens the speed limit and disables most pattern
        // checks.
        boolean boostGrace = now - data.getLastFireworkBoost() < BOOST_GRACE_MS;
        if (now - data.getElytraLandingTime() < 2500L) return;
        // A start time of zero means no flight is in progress; this first move only seeds the
        // start time and height and records nothing.
        if (data.getElytraStartTime() == 0) {
            data.setElytraStartTime(now);
            data.setElytraStartY(to.getY());
            return;
        }
        long timeSinceGlideStart = now - data.getElytraStartTime();
        // Flight timing restarts next to the matched blocks, which also keeps the 3 s gate below
        // from passing while they stay in range.
        if (hasNearbyBlocks(player)) {
            data.setElytraStartTime(now);
            data.setElytraStartY(to.getY());
            return;
        }
        // Example: dx 1.2, dz 1.6, dy -0.5 gives horizontal 2.0 and total about 2.06.
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);
        double totalSpeed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float pitch = to.getPitch();

        // The sample is recorded before any pattern check runs, and the distance feeds
        // isGenuineGlide.
        data.incrementElytraTicksWithoutBoost();
        data.addElytraDistance(horizontalSpeed);
        recordElytraMovement(data, horizontalSpeed, dy, pitch, now);
        boolean nearGround = isNearGround(player);
        // Runs on every move that reaches this point, before the 1 s and 3 s gates.
        checkDivePitchLock(player, data, horizontalSpeed, dy, pitch, boostGrace, cleanMode, nearGround, main);

        // A steep downward look (positive pitch) while dropping faster than 0.3 adds momentum; dy
        // -0.8 adds 0.48.
        if (pitch > 30.0f && dy < -0.3) {
            double momentumGain = Math.abs(dy) * 0.6;
            data.addElytraMomentum(momentumGain);
        }
        // Read before the decay, so the speed limit below uses the value from before this move's
        // decay.
        double momentum = data.getElytraMomentum();
        if (momentum > 0) data.decayElytraMomentum();

        // The two hover checks start after 1–1.2 s, while the speed and other checks wait for the
        // 3 s gate.
        checkLevelHover(player, data, horizontalSpeed, dy, pitch, boostGrace, timeSinceGlideStart, main);
        checkClimbHover(player, data, horizontalSpeed, dy, pitch, boostGrace, timeSinceGlideStart, main);

        if (timeSinceGlideStart < 3000L) return;

        // Yaw and pitch are stored only for moves past the gate, so turn rates compare against the
        // last move that got this far.
        float yaw = to.getYaw();
        float lastYaw = data.getLastElytraYaw();
        float lastPitch = data.getLastElytraPitch();
        data.setLastElytraYaw(yaw);
        data.setLastElytraPitch(pitch);
        // Wraps the difference into [-180, 180] before taking its size: 170 to -170 is a raw -340,
        // which becomes 20.
        float yawChange = yaw - lastYaw;
        yawChange %= 360;
        while (yawChange > 180) yawChange -= 360;
        while (yawChange < -180) yawChange += 360;
        yawChange = Math.abs(yawChange);
        float pitchChange = Math.abs(pitch - lastPitch);

        boolean isTurning = yawChange > 15.0f || pitchChange > 10.0f;
        boolean isSharpTurn = yawChange > 35.0f || pitchChange > 25.0f;

        // Example: ping 120 adds 0.8 and momentum 0.5 adds 0.6, giving 4.05 with no boost, level
        // pitch, no turn and no ground nearby.
        double baseMaxSpeed = GLIDE_SPEED_LIMIT;
        if (ping > 200) baseMaxSpeed += 1.8;
        else if (ping > 150) baseMaxSpeed += 1.2;
        else if (ping > 100) baseMaxSpeed += 0.8;
        else if (ping > 50) baseMaxSpeed += 0.4;
        baseMaxSpeed += momentum * 1.2;
        if (boostGrace) baseMaxSpeed += 2.5;
        if (pitch > 30.0f) baseMaxSpeed += 2.0;
        if (isTurning) baseMaxSpeed += 1.4;
        if (nearGround) baseMaxSpeed += 1.0;
        // On a sharp turn the move ends here: the speed counter decays and none of the later
        // checks run.
        if (isSharpTurn) {
            baseMaxSpeed += 0.96;
            data.decayElytraSpeed();
            return;
        }

        if (totalSpeed > baseMaxSpeed) {
            data.incrementElytraSpeedViolations();
            if (data.getElytraSpeedViolations() >= VIOLATION_THRESHOLD) {
                String alertType = new String(decryptString(""));
                String alertMsg = String.format(new String(decryptString("")),
                        totalSpeed, baseMaxSpeed, data.getElytraSpeedViolations());
                main.sendAlert(player, alertType, alertMsg, null);
                // Leaves the counter one below the threshold so the next violation alerts again.
                data.setElytraSpeedViolations(VIOLATION_THRESHOLD - 1);
            }
        } else {
            data.decayElytraSpeed();
        }

        // These four checks share the hover and speed counters, so a miss in one can decay what
        // another raised.
        checkNoGravityHover(player, data, horizontalSpeed, dy, pitch, boostGrace, cleanMode, main);
        checkGlideClimb(player, data, horizontalSpeed, dy, pitch, boostGrace, nearGround, main);
        checkCruiseSpeed(player, data, horizontalSpeed, dy, pitch, boostGrace, main);
        checkStableHover(player, data, horizontalSpeed, main);
    }

    /**
     * Passes the per-move sample to PlayerData's history, which every pattern check reads back.
     */
    private static void recordElytraMovement(PlayerData data, double hSpeed, double yDelta, float pitch, long now) {
        data.addElytraMovement(hSpeed, yDelta, pitch, now);
    }

    /**
     * Flags flight that keeps its height at level pitch: at least 9 of up to 12 samples nearly
     * flat, 8 with pitch under 20, average speed above 0.35, and the current move flat too. A miss
     * does not decay the counter.
     */
    private static void checkLevelHover(Player player, PlayerData data, double horizontalSpeed, double dy,
                                        float pitch, boolean boostGrace, long timeSinceGlideStart, Main main) {
        // Requires at least 10 moves on the no-boost counter, which is incremented once per move
        // in check().
        if (boostGrace || timeSinceGlideStart < 1000L || data.getElytraTicksWithoutBoost() < 10) return;
        List<MotionSample> samples = data.getRecentElytraMovements(12);
        if (samples.size() < 10) return;

        long flatSamples = samples.stream().filter(m -> Math.abs(m.yDelta) < 0.03).count();
        long levelPitchSamples = samples.stream().filter(m -> Math.abs(m.pitch) < 20.0f).count();
        double avgHSpeed = samples.stream().mapToDouble(m -> m.hSpeed).average().orElse(0);
        boolean currentFlat = Math.abs(dy) < 0.03 && horizontalSpeed > 0.3 && Math.abs(pitch) < 20.0f;

        if (flatSamples >= 9 && levelPitchSamples >= 8 && avgHSpeed > 0.35 && currentFlat) {
            data.incrementElytraHoverViolations();
            if (data.getElytraHoverViolations() >= VIOLATION_THRESHOLD) {
                String alertType = new String(decryptString(""));
                String alertMsg = String.format(new String(decryptString("")),
                        avgHSpeed, flatSamples, data.getElytraTicksWithoutBoost());
                main.sendAlert(player, alertType, alertMsg, null);
                data.setElytraHoverViolations(VIOLATION_THRESHOLD - 1);
            }
        }
    }

    /**
     * Uses a named buffer instead of the shared counters: a pitch held within a 3.5-degree band
     * between 36 and 44 while losing less height than such a dive should. Each hit raises the
     * buffer and each miss drains it.
     */
    private static void checkDivePitchLock(Player player, PlayerData data, double horizontalSpeed, double dy,
                                           float pitch, boolean boostGrace, boolean cleanMode, boolean nearGround, Main main) {
        // Outside clean conditions the buffer drains by 0.25 per move.
        if (!cleanMode || boostGrace || data.getElytraTicksWithoutBoost() < 12) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }
        List<MotionSample> samples = data.getRecentElytraMovements(14);
        // Too few samples leaves the buffer untouched.
        if (samples.size() < 10) return;

        long diveSamples = samples.stream().filter(m -> m.pitch >= 36.0f && m.pitch <= 44.0f).count();
        long lowDescentSamples = samples.stream().filter(m -> m.pitch >= 36.0f && m.pitch <= 44.0f && m.yDelta > -0.095).count();
        double avgDy = samples.stream().mapToDouble(m -> m.yDelta).average().orElse(0);
        double avgH = samples.stream().mapToDouble(m -> m.hSpeed).average().orElse(0);
        double minPitch = samples.stream().mapToDouble(m -> m.pitch).min().orElse(0);
        double maxPitch = samples.stream().mapToDouble(m -> m.pitch).max().orElse(90);
        boolean lockedPitch = diveSamples >= 9 && (maxPitch - minPitch) <= 3.5;
        boolean flattenedDive = lowDescentSamples >= 7 && avgDy > -0.085;
        boolean currentDive = pitch >= 36.0f && pitch <= 44.0f && dy > -0.095 && horizontalSpeed > 0.24;

        if (lockedPitch && flattenedDive && currentDive && avgH > 0.28) {
            // Near the ground a hit weighs 1.4, so three hits (4.2) reach 3.8; away from the
            // ground four hits (4.0) are needed.
            double buffer = nearGround ? 1.4 : 1.0;
            data.incrementBuffer(new String(decryptString("")), buffer);
            if (data.getBuffer(new String(decryptString(""))) >= 3.8) {
                main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), pitch, avgDy, avgH, nearGround), null);
                // Resetting to 1.8 means two further hits away from the ground (3.8) alert again.
                data.setBuffer(new String(decryptString("")), 1.8);
            }
        } else {
            // A miss with enough samples drains 0.35, faster than the 0.25 outside clean
            // conditions.
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
    }

    /**
     * Flags steady climbing at level pitch with little dive momentum: every sample must rise, the
     * average must exceed 0.04, and the current move must also climb.
     */
    private static void checkClimbHover(Player player, PlayerData data, double horizontalSpeed, double dy,
                                        float pitch, boolean boostGrace, long timeSinceGlideStart, Main main) {
        if (boostGrace || timeSinceGlideStart < 1200L || data.getElytraTicksWithoutBoost() < 20) return;
        if (data.isWindChargeExempt()) return;

        List<MotionSample> samples = data.getRecentElytraMovements(12);
        if (samples.size() < 10) return;

        double avgDy = samples.stream().mapToDouble(m -> m.yDelta).average().orElse(0);
        double minDy = samples.stream().mapToDouble(m -> m.yDelta).min().orElse(0);
        double avgHSpeed = samples.stream().mapToDouble(m -> m.hSpeed).average().orElse(0);
        long levelPitchSamples = samples.stream().filter(m -> Math.abs(m.pitch) < 25).count();

        double momentum = data.getElytraMomentum();
        // True only if every sample in the window gained height.
        boolean noFall = minDy > 0;
        boolean climbing = avgDy > 0.04;
        boolean fastMovement = avgHSpeed > 0.3;
        boolean currentClimb = dy > 0.03 && horizontalSpeed > 0.3 && Math.abs(pitch) < 25;

        if (noFall && climbing && fastMovement && levelPitchSamples >= 8 && momentum < 0.5 && currentClimb) {
            data.incrementElytraHoverViolations();
            if (data.getElytraHoverViolations() >= VIOLATION_THRESHOLD) {
                main.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                avgDy, avgHSpeed, momentum, data.getElytraTicksWithoutBoost()), null);
                data.setElytraHoverViolations(VIOLATION_THRESHOLD - 1);
            }
        }
    }

    /**
     * Has no boost or time gate of its own, so it runs on every move that gets past the 3 s gate
     * and is not a sharp turn.
     */
    private static void checkStableHover(Player player, PlayerData data, double horizontalSpeed, Main main) {
        List<MotionSample> samples = data.getRecentElytraMovements(20);
        if (samples.size() < 15) return;

        long stableSamples = samples.stream().filter(m -> Math.abs(m.yDelta) < 0.018).count();
        // At least 11 of up to 20 samples nearly flat, judged with the current move's speed rather
        // than an average.
        boolean isHovering = stableSamples >= 11 && horizontalSpeed > 0.55;
        // A single sample pitched 18 degrees or more clears the pattern.
        boolean allLevel = samples.stream().allMatch(m -> Math.abs(m.pitch) < 18.0f);

        if (isHovering && allLevel) {
            data.incrementElytraHoverViolations();
            if (data.getElytraHoverViolations() >= VIOLATION_THRESHOLD) {
                double avgDy = samples.stream().mapToDouble(m -> m.yDelta).average().orElse(0);
                main.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                stableSamples, avgDy, horizontalSpeed), null);
                data.setElytraHoverViolations(VIOLATION_THRESHOLD - 1);
            }
        } else {
            // A miss decays the hover counter, which also acts on hits raised by the other hover
            // checks.
            data.decayElytraHover();
        }
    }

    /**
     * Needs 80 moves without a boost; the flight is suspicious on any of three patterns, and a
     * genuine glide exempts only the second.
     */
    private static void checkGlideClimb(Player player, PlayerData data, double horizontalSpeed, double dy,
                                        float pitch, boolean boostGrace, boolean nearGround, Main main) {
        if (boostGrace || data.getElytraTicksWithoutBoost() < 80) return;
        List<MotionSample> samples = data.getRecentElytraMovements(12);
        if (samples.size() < 8) return;

        double avgDy = samples.stream().mapToDouble(m -> m.yDelta).average().orElse(0);
        double avgHSpeed = samples.stream().mapToDouble(m -> m.hSpeed).average().orElse(0);
        long climbSamples = samples.stream().filter(m -> m.yDelta > 0.035).count();
        long noFallSamples = samples.stream().filter(m -> m.yDelta > -0.025).count();
        long levelPitchSamples = samples.stream().filter(m -> Math.abs(m.pitch) < 20).count();
        double momentum = data.getElytraMomentum();
        // Example: momentum 0.5 gives a margin of 0.2, so a formal climb may average down to -0.2
        // while the current move must rise above 0.2; with no momentum any rise counts.
        double momentumMargin = momentum * 0.4;

        boolean genuineGlide = isGenuineGlide(data, player);
        // Near the ground more climbing samples are needed, since takeoffs and terrain hops lift
        // the player there.
        long formalClimbSamples = nearGround ? 7 : 5;
        boolean formalClimb = climbSamples >= formalClimbSamples && avgHSpeed > 0.35 && avgDy > -momentumMargin;
        boolean poweredCruise = !genuineGlide && noFallSamples >= 7 && avgHSpeed > 0.52 && levelPitchSamples >= 6 && avgDy > -0.05 - momentumMargin;
        boolean currentSuspicious = dy > momentumMargin && horizontalSpeed > 0.45 && Math.abs(pitch) < 15;

        if (formalClimb || poweredCruise || currentSuspicious) {
            data.incrementElytraHoverViolations();
            if (data.getElytraHoverViolations() >= VIOLATION_THRESHOLD) {
                // The tag names the first matching pattern in the order they are tested.
                String tag = formalClimb ? new String(decryptString("")) : poweredCruise ? new String(decryptString("")) : new String(decryptString(""));
                main.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                tag, avgDy, avgHSpeed, data.getElytraTicksWithoutBoost()), null);
                data.setElytraHoverViolations(VIOLATION_THRESHOLD - 1);
            }
        } else {
            data.decayElytraHover();
        }
    }

    /**
     * Flags fast level cruising without boosts that the glide does not pay for in height. It
     * raises both counters but alerts on the speed counter at 4.
     */
    private static void checkCruiseSpeed(Player player, PlayerData data, double horizontalSpeed, double dy,
                                         float pitch, boolean boostGrace, Main main) {
        if (boostGrace || data.getElytraTicksWithoutBoost() < 80) return;

        List<MotionSample> samples = data.getRecentElytraMovements(24);
        if (samples.size() < 18) return;

        double avgH = samples.stream().mapToDouble(m -> m.hSpeed).average().orElse(0);
        double avgDy = samples.stream().mapToDouble(m -> m.yDelta).average().orElse(0);
        double maxH = samples.stream().mapToDouble(m -> m.hSpeed).max().orElse(0);
        double minDy = samples.stream().mapToDouble(m -> m.yDelta).min().orElse(0);
        long sustainedFastSamples = samples.stream().filter(m -> m.hSpeed > 1.15).count();
        long sustainedLevelSamples = samples.stream().filter(m -> Math.abs(m.pitch) < 16).count();
        long sustainedNoFallSamples = samples.stream().filter(m -> m.yDelta > -0.045).count();
        // Counts samples close to the window's own average drop, so steady non-descent scores
        // higher than noisy movement.
        long verticalStableSamples = samples.stream().filter(m -> Math.abs(m.yDelta - avgDy) < 0.035).count();

        boolean efficientCruise = avgH > 1.05 && sustainedFastSamples >= 10 && sustainedNoFallSamples >= 14 && sustainedLevelSamples >= 12;
        boolean flatBoostlessSpeed = avgH > 0.62 && avgDy > -0.018 && verticalStableSamples >= 14 && Math.abs(pitch) < 20;
        boolean currentBoostlessPush = horizontalSpeed > 0.9 && dy > -0.045 && Math.abs(pitch) < 22;
        // One sharp drop in the window exempts the move, since speed gained from a dive is
        // expected.
        boolean noSteepDive = minDy > -0.18;
        boolean genuineGlide = isGenuineGlide(data, player);

        if ((efficientCruise || flatBoostlessSpeed || currentBoostlessPush) && noSteepDive && !genuineGlide) {
            data.incrementElytraSpeedViolations();
            data.incrementElytraHoverViolations();
            if (data.getElytraSpeedViolations() >= 4) {
                String tag = efficientCruise ? new String(decryptString("")) : flatBoostlessSpeed ? new String(decryptString("")) : new String(decryptString(""));
                main.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                tag, avgH, maxH, avgDy, data.getElytraTicksWithoutBoost()), null);
                // Reset to 2 while the alert needs 4, so after an alert two more hits are needed.
                data.setElytraSpeedViolations(VIOLATION_THRESHOLD - 1);
            }
        } else {
            data.decayElytraSpeed();
        }
    }

    /**
     * Flags flight whose vertical motion is almost constant and not descending, as if gravity were
     * missing. It runs only in clean mode and does not decay counters on a miss.
     */
    private static void checkNoGravityHover(Player player, PlayerData data, double horizontalSpeed, double dy,
                                            float pitch, boolean boostGrace, boolean cleanMode, Main main) {
        if (!cleanMode || boostGrace || data.getElytraTicksWithoutBoost() < 20) return;

        List<MotionSample> samples = data.getRecentElytraMovements(18);
        if (samples.size() < 14) return;

        double avgH = samples.stream().mapToDouble(m -> m.hSpeed).average().orElse(0);
        double avgDy = samples.stream().mapToDouble(m -> m.yDelta).average().orElse(0);
        double maxH = samples.stream().mapToDouble(m -> m.hSpeed).max().orElse(0);
        double minDy = samples.stream().mapToDouble(m -> m.yDelta).min().orElse(0);
        // Population variance of the per-move drop; the 0.0012 limit corresponds to a standard
        // deviation of about 0.035 blocks.
        double dyVariance = samples.stream().mapToDouble(m -> {
            double diff = m.yDelta - avgDy;
            return diff * diff;
        }).average().orElse(1);
        long nonDescendingSamples = samples.stream().filter(m -> m.yDelta > -0.018).count();
        long stableDySamples = samples.stream().filter(m -> Math.abs(m.yDelta - avgDy) < 0.025).count();
        long levelPitchSamples = samples.stream().filter(m -> Math.abs(m.pitch) < 18.0f).count();
        long controlledPitchSamples = samples.stream().filter(m -> m.pitch < 28.0f).count();
        boolean controlledNoGravity = avgH > 0.42 && maxH > 0.55 && avgDy > -0.012 && minDy > -0.075
                && dyVariance < 0.0012 && nonDescendingSamples >= 11 && stableDySamples >= 10
                && levelPitchSamples >= 10 && controlledPitchSamples >= 12;
        boolean currentControlled = horizontalSpeed > 0.38 && dy > -0.014 && Math.abs(pitch) < 22;
        boolean genuineGlide = isGenuineGlide(data, player);

        if (controlledNoGravity && currentControlled && !genuineGlide) {
            data.incrementElytraHoverViolations();
            data.incrementElytraSpeedViolations();
            // Either counter can trigger the alert, and both are set back together.
            if (data.getElytraHoverViolations() >= VIOLATION_THRESHOLD || data.getElytraSpeedViolations() >= 4) {
                main.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                avgH, avgDy, dyVariance, data.getElytraTicksWithoutBoost()), null);
                data.setElytraHoverViolations(VIOLATION_THRESHOLD - 1);
                data.setElytraSpeedViolations(VIOLATION_THRESHOLD - 1);
            }
        }
    }

    /**
     * Scans the 5×5×5 cube of 125 blocks centred on the player's current block and stops at the
     * first material whose name contains any of the three decoded markers.
     */
    private static boolean hasNearbyBlocks(Player player) {
        Location loc = player.getLocation();
        for (int x = -2; x <= 2; x++)
            for (int y = -2; y <= 2; y++)
                for (int z = -2; z <= 2; z++) {
                    Material mat = loc.getWorld().getBlockAt(loc.getBlockX() + x, loc.getBlockY() + y, loc.getBlockZ() + z).getType();
                    if (mat.name().contains(new String(decryptString(""))) || mat.name().contains(new String(decryptString(""))) || mat.name().contains(new String(decryptString(""))))
                        return true;
                }
        return false;
    }

    /**
     * Looks at the 3×3 columns around the player, from the player's block down three blocks (36
     * blocks in all), and reports any solid one.
     */
    public static boolean isNearGround(Player player) {
        Location loc = player.getLocation();
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                for (int y = 0; y <= 3; y++) {
                    Material below = loc.getWorld().getBlockAt(loc.getBlockX() + x, loc.getBlockY() - y, loc.getBlockZ() + z).getType();
                    if (below.isSolid()) return true;
                }
        return false;
    }

    /**
     * Clears every per-flight field so the next gliding move seeds a new flight. The landing time
     * is not cleared, so the 2.5 s post-landing skip still applies.
     */
    private static void resetElytraState(PlayerData data) {
        data.setElytraStartTime(0L);
        data.setElytraTicksWithoutBoost(0);
        data.setElytraDistanceThisFlight(0.0);
        data.setElytraBoostCount(0);
        data.setLastElytraSpeed(0.0);
        data.setElytraInvalidPitchTicks(0);
        data.resetElytraConsecutiveBoosts();
        data.setWasElytraEquipped(false);
        data.setElytraMomentum(0.0);
        data.setElytraSpeedViolations(0);
        data.setElytraHoverViolations(0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setElytraGroundTouchTicks(0);
        data.clearElytraMovements();
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String encoded) {
		// Decodes into a new array, XORs it in place and returns it; key index i % 16 wraps, so
		// byte 17 uses key[1]. Callers build Strings from it with the platform default charset.
		byte[] data = Base64.getDecoder().decode(encoded);
		int length = data.length;
		// placeholder key values
		byte[] key = new byte[16];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) ((data[i] ^ key[i % 16]));
		}
		return data;
	}
}
