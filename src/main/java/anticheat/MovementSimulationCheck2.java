/*
 * Scores each post-prediction movement sample for the simulation tier. It first drops or exempts
 * samples where prediction is unreliable: unknown world, grace periods, teleports, lag, gliding,
 * flight, levitation, and ground claims with no solid block found. Then it builds a dynamic
 * tolerance from air, sprint, jump, step, fall and liquid state, and measures how far the client's
 * offsets exceed it. That excess, the consecutive-deviation count, the EWMA and the window hit
 * density feed ViolationScorer and SimulationThresholds, and several suppression filters may then
 * clear the flag. A surviving flag grows a named buffer in PlayerData; reaching 3.2 alerts and may
 * request a rollback teleport, while other paths decay buffers and raise trust.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Simulation check: scores the deviation between the client's movement and the predicted movement
 * after each prediction pass.
 */
public final class MovementSimulationCheck2 extends Check {

    public MovementSimulationCheck2(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        // Builds the name from decryptString's bytes on every call; new String(byte[]) decodes
        // them with the platform default charset.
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
        return CheckTier.SIMULATION;
    }

    /**
     * Runs in a fixed order: exemptions return first, then tolerance shaping, excess calculation,
     * early-accept paths, flag voting, suppression, and finally the buffer, alert and rollback
     * step. Every branch that returns early leaves the flag logic untouched for that sample.
     */
    @Override
    public void onPostPrediction(TrafficContext ctx) {
        if (ctx == null || data == null || plugin() == null) return;
        // Without recent tick context the sample is dropped with no state change, unlike the reset
        // branches below.
        if (!data.hasRecentTickContext(150)) return;
        // Clears the streak and EWMA so that scoring, when it resumes, does not inherit deviations
        // collected while the check could not run.
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            return;
        }

        // During the 2000 ms grace window the streak is cleared and one buffer also decays by 0.5
        // per sample.
        if (data.isInGracePeriod(2000)) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // Returns before any decay, so buffers are frozen while no simulation ticks exist.
        if (data.getSimTicks() <= 0) {
            return;
        }

        // A warmup buffer counts down by one per sample, floored at 0. While it is positive, small
        // offsets return early. For offsets X 0.3, Z 0.4 and Y 0.2, the score is hypot(0.3, 0.4) =
        // 0.5 plus 0.2 × 0.5 = 0.6, which is not below 0.55, so scoring continues.
        double warmup = data.getBuffer(new String(decryptString("")));
        if (warmup > 0) {
            data.setBuffer(new String(decryptString("")), Math.max(0, warmup - 1));
            double quickOff = Math.hypot(ctx.offsetX(), ctx.offsetZ()) + Math.abs(ctx.offsetY()) * 0.5;
            if (quickOff < 0.55) {
                data.decrementBuffer(new String(decryptString("")), 0.35);
                return;
            }
        }

        // The first two simulation ticks only decay the buffer; scoring starts at the third.
        if (data.getSimTicks() < 3) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        // This branch and the next three share the same response: clear the streak and EWMA, and
        // decay by 0.4. They cover teleport exemption, movement exemption or lag, anchor freeze or
        // pending setback, and teleport settling.
        if (data.isTeleportExempt()) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        if (data.isMovementExempt() || data.isLagSpiking()) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        if (data.isAnchorFrozen() || data.hasSetbackPending()) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }
        if (data.isTeleportSettling()) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        Player player = player();
        if (player == null) return;
        // The helper returns true when the client claims ground but no solid block was sampled, or
        // when world data is unknown. Such samples are never scored: one buffer is set to 1.0,
        // another decays, and the streaks are cleared.
        if (isStandingOnSolid(player, data, ctx)) {
            data.setBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            return;
        }
        // Never simulation-check while gliding (Elytra)
        long nowMs = System.currentTimeMillis();
        // Records the glide time that the 1500 ms post-glide window below relies on.
        if (player.isGliding()) {
            data.setLastGlideTime(nowMs);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }
        // Unlike the exemptions above, this branch keeps the streak and EWMA and only decays the
        // buffer.
        if (player.isRiptiding() || player.isFlying() || player.getAllowFlight())
        {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }
        // Skip simulation scoring for 1500 ms after gliding ends.
        if (data.getLastGlideTime() > 0 &&
                (nowMs - data.getLastGlideTime()) < 1500L) {
            data.decrementBuffer(new String(decryptString("")), 0.7);
            return;
        }
        // Also skip while wearing an Elytra and falling, even when isGliding() returns false this tick.
        boolean wearingElytra = false;
        // Any failure reading the chestplate leaves wearingElytra false, so the Elytra skip below
        // does not apply.
        try {
            org.bukkit.inventory.ItemStack chest = player.getInventory().getChestplate();
            wearingElytra = chest != null && chest.getType() == org.bukkit.Material.ELYTRA;
        } catch (Throwable ignored) {
        }
        // Requires the server-side ground flag to be off and a positive fall distance, so an
        // Elytra wearer standing still is still scored.
        if (wearingElytra && !player.isOnGround() && player.getFallDistance() > 0.0f) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // Grace window of 2000 ms after the levitation effect ends.
        boolean postLevitation = data.getLastLevitationEffectTime() > 0
                && (System.currentTimeMillis() - data.getLastLevitationEffectTime()) < 2000
                && player.getPotionEffect(org.bukkit.potion.PotionEffectType.LEVITATION) == null;
        // postLevitation requires the effect to be absent, so it and this branch never both hold
        // in one call. This branch marks the time and decays the buffer but does not return, so
        // scoring continues.
        if (player.hasPotionEffect(org.bukkit.potion.PotionEffectType.LEVITATION)) {
            data.markLevitationEffect(System.currentTimeMillis());
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }

        double simDeviation = ctx.deviation();
        // A deviation at or below 1e-9 counts as an exact match and ends the call with decay and a
        // trust gain.
        if (simDeviation <= 1e-9) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.incrementTrust(0.02);
            return;
        }

        double toleranceUsed = Math.max(0.0, ctx.toleranceUsed());
        // The base tolerance is the context's tolerance, floored at 0, plus 0.35 times the current
        // value of a buffer.
        double dynamicTol = toleranceUsed + data.getBuffer(new String(decryptString("")))*0.35;

        boolean beforeGround = ctx.beforeRef() != null && ctx.beforeRef().onGround;
        boolean afterGround = ctx.afterRef() != null && ctx.afterRef().onGround;
        // The sample counts as airborne if either reference is off the ground, so take-off and
        // landing samples qualify.
        boolean airborne = !beforeGround || !afterGround;
        boolean sprinting = (ctx.afterRef() != null && ctx.afterRef().sprinting) || player.isSprinting();
        int airTicks = data.getAirTicks();
        int jumpTicks;
        try {
            // If the jump counter throws, it is treated as 0, which disables every jump-based
            // branch.
            jumpTicks = data.getJumpTicks();
        } catch (Throwable ignored) {
            jumpTicks = 0;
        }

        // ── Tolerance shaping: widen only for legitimate edge cases ──
        if (airborne) {
            dynamicTol += 0.07;  // Air strafe
        }
        if (sprinting) {
            dynamicTol += 0.04; // Sprint accel/decel path
        }
        // The air-tick bands do not overlap: 1 to 14 ticks adds 0.055, 15 to 30 adds 0.035, and 0
        // or above 30 adds nothing. For example, a sprint jump at airTicks 4 and jumpTicks 3 adds
        // 0.07 + 0.04 + 0.055 + 0.06 = 0.225.
        if (airTicks > 0 && airTicks <= 14) {
            dynamicTol += 0.055;  // Jump apex / fall
        }
        if (airTicks > 14 && airTicks <= 30) {
            dynamicTol += 0.035;
        }
        if (jumpTicks > 0 && jumpTicks <= 6 && airTicks <= 10) {
            dynamicTol += 0.06;
        }
        if (beforeGround != afterGround) {
            dynamicTol += 0.08; // Landing / take-off
        }
        // Adds 0.08 only when this buffer holds a small positive value in the range (0, 0.4).
        double modeDev = data.getBuffer(new String(decryptString("")));
        if (modeDev > 0 && modeDev < 0.4) {
            dynamicTol += 0.08;
        }

        // A reference that is missing or uninitialized becomes null before StepVerifier receives
        // it.
        Location from = ctx.beforeRef() != null && ctx.beforeRef().initialized
                ? new Location(player.getWorld(), ctx.beforeRef().x, ctx.beforeRef().y, ctx.beforeRef().z) : null;
        Location to = ctx.afterRef() != null && ctx.afterRef().initialized
                ? new Location(player.getWorld(), ctx.afterRef().x, ctx.afterRef().y, ctx.afterRef().z) : null;
        boolean verifiedStep = StepVerifier.isVerifiedStep(data,
                from, to,
                ctx.clientDx(), ctx.clientDy(), ctx.clientDz(), beforeGround, afterGround);
        // The verified-step and candidate-step widenings are exclusive; the candidate case also
        // requires ground before the move.
        if (verifiedStep) {
            dynamicTol += 0.22;
        } else if (beforeGround && isStepUpCandidate(ctx)) {
            dynamicTol += 0.12;
        }
        // Adds slack for a slight descent (0 to 0.65 down) with horizontal travel, when landing or
        // in early air ticks.
        if (isSuspendedInAir(ctx, afterGround, airTicks)) {
            dynamicTol += 0.12;
        }
        double offsetH = Math.hypot(ctx.offsetX(), ctx.offsetZ());
        double offsetV = Math.abs(ctx.offsetY());
        // Widens tolerance for fast falls with little horizontal offset. At clientDy -1.0 and
        // airTicks 20, it adds 0.2 + 0.55 = 0.75, plus min(0.8, 8 × 0.05) = 0.4, for 1.15 in
        // total.
        if (ctx.clientDy() < -0.2 && offsetH < 0.3) {
            double downwardSpeed = Math.abs(ctx.clientDy());
            dynamicTol += Math.min(1.6, 0.2 + downwardSpeed * 0.55);
            if (airTicks > 12) {
                dynamicTol += Math.min(0.8, (airTicks - 12) * 0.05);
            }
        }
        // Leaving liquid within 8 ticks and moving down adds 0.95 and clears the streaks, but the
        // sample is still scored.
        boolean nearLiquidEntry = data.getTickCount() - data.getLastLiquidTick() <= 8;
        if (nearLiquidEntry && ctx.clientDy() < -0.05) {
            dynamicTol += 0.95; // Downward motion just after leaving liquid.
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            data.decrementBuffer(new String(decryptString("")), 0.8);
        }
        // Stacks with the fast-fall widening above. At airTicks 20 this adds 0.3 + 0.5 = 0.8; the
        // 1.4 cap is reached at 44 ticks.
        if (airborne && airTicks > 8 && ctx.clientDy() < -0.08 && offsetH < 0.45) {
            dynamicTol += Math.min(1.4, 0.3 + airTicks * 0.025);
        }
        if (postLevitation) {
            dynamicTol += 0.35; // Extra slack while levitation wears off.
            if (offsetH < 0.18) {
                data.decrementBuffer(new String(decryptString("")), 0.75);
                data.incrementTrust(0.01);
                return;
            }
        }

        // Excess is the largest overshoot among total deviation, horizontal offset and vertical
        // offset, with the vertical offset given 0.05 extra. For deviation 0.5, tolerance 0.3,
        // offsetH 0.45 and offsetV 0.1, the values are 0.2, 0.15 and 0, so excess is 0.2.
        double excess = Math.max(0.0, simDeviation - dynamicTol);
        double excessH = Math.max(0.0, offsetH - dynamicTol);
        double excessV = Math.max(0.0, offsetV - (dynamicTol + 0.05));
        excess = excessH > excess ? excessH : excess;
        excess = excessV > excess ? excessV : excess;

        // Error between client and predicted motion for this step.
        double deltaX = ctx.clientDx() - ctx.predictedDx();
        double deltaZ = ctx.clientDz() - ctx.predictedDz();
        // Unlike offsetH and offsetV, these compare the client's step deltas with the predicted
        // deltas directly.
        double stepOffsetH = Math.hypot(deltaX, deltaZ);
        double stepOffsetV = Math.abs(ctx.clientDy() - ctx.predictedDy());
        // A verified ground-to-ground rise of 0.03 to 0.68, with at most 0.72 horizontal movement
        // and both step errors within 0.45, is accepted outright. The branch resets the streaks
        // and returns without flagging.
        boolean boundedVerifiedStep = verifiedStep && beforeGround && afterGround
                && ctx.clientDy() <= 0.68
                && ctx.clientDy() > 0.03
                && Math.hypot(ctx.clientDx(), ctx.clientDz()) <= 0.72
                && ctx.offsetY() <= 0.7
                && stepOffsetH <= 0.45
                && stepOffsetV <= 0.45;
        if (boundedVerifiedStep) {
            excess = Math.max(0.0, Math.min(excess, dynamicTol * 0.35));
            data.decrementBuffer(new String(decryptString("")), 0.65);
            data.setBuffer(new String(decryptString("")), 1.0);
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            return;
        }

        double clientDy = ctx.clientDy();
        // Near-vertical rising in the air without sprint forces a minimum excess. At clientDy 0.3
        // the boost is 0.18 + 0.1 × 1.3 = 0.31. At 0.5 it is 0.57, which beats the 0.55 floor.
        // Excess is never below 0.28 on this path.
        boolean nearlyStationaryH = offsetH < 0.1 && Math.hypot(ctx.clientDx(), ctx.clientDz()) < 0.14;
        if (airborne && airTicks >= 3 && nearlyStationaryH && clientDy >= 0.2 && offsetV > 0.08 && !sprinting) {
            double verticalBoost = Math.min(0.7, 0.18 + Math.max(0.0, clientDy - 0.2) * 1.3);
            if (clientDy >= 0.45) {
                verticalBoost = Math.max(verticalBoost, 0.55);
            }
            excess = Math.max(excess, excessV + verticalBoost);
            if (excess < 0.28) {
                excess = 0.28;
            }
        }

        // ── Slow-falling guard: an almost constant slow fall rate is treated as artificial ──
        boolean artificialSlowFall = airborne && airTicks >= 8
                && clientDy < -0.02 && clientDy > -0.2 && offsetH < 0.55;
        // Fast falls outside the slow-fall band lower both excess and excessV. At clientDy -0.6
        // the reduction is 0.25 + 0.33 = 0.58.
        if (clientDy < -0.15 && !artificialSlowFall) {
            double fallSoft = Math.min(1.2, 0.25 + Math.abs(clientDy) * 0.55);
            excess = Math.max(0, excess - fallSoft);
            excessV = Math.max(0, excessV - fallSoft);
        }
        // A steady slow descent with a real vertical offset lifts excess to at least excessV +
        // 0.18.
        if (artificialSlowFall && offsetV > 0.06) {
            excess = Math.max(excess, excessV + 0.18);
        }

        // Early sprint-jump air gets 0.38 off the excess. The added tolerance only affects the
        // value later passed to the scorer.
        if (sprinting && airborne && airTicks <= 16 && jumpTicks > 0 && jumpTicks <= 12
                && Math.hypot(ctx.clientDx(), ctx.clientDz()) >= 0.1) {
            excess = Math.max(0, excess - 0.38);
            dynamicTol += 0.2;
        }
        if (sprinting && !airborne) {
            double hh = Math.hypot(ctx.clientDx(), ctx.clientDz());
            if (hh >= 0.15 && excess < 0.45) {
                excess = Math.max(0, excess - 0.12);
            }
        }

        final double clientH = Math.hypot(ctx.clientDx(), ctx.clientDz());
        // Fast horizontal motion shortly after leaving the ground.
        if (clientH >= 0.58 && airTicks <= 5) {
            // Fast horizontal movement in the first five air ticks keeps excess at least clientH -
            // 0.4; for clientH 0.7 that is 0.3.
            excess = Math.max(excess, Math.max(excessH, clientH - 0.4));
        }
        // Walk / air sprint speeds take a softer path.
        final boolean softSprint = clientH < 0.48;
        // This path always decays the buffer but returns only when excess is below 0.4; otherwise
        // scoring continues.
        if (softSprint && sprinting && airborne && airTicks <= 8 && clientDy > 0.0
                && clientDy < 0.45 && clientH >= 0.15 && excess < 0.55) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            if (excess < 0.4) {
                data.incrementTrust(0.005);
                return;
            }
        }
        // The following accept paths are tried in order, and the first match returns with decay
        // and trust.
        if (softSprint && sprinting && airborne && excess < 0.22 && excessV < 0.3) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.incrementTrust(0.01);
            return;
        }
        if (sprinting && airborne && airTicks > 2 && excess < 0.5 && excessV < 0.55 && excessH < 0.28) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.incrementTrust(0.008);
            return;
        }
        if (jumpTicks > 0 && jumpTicks <= 12 && airTicks <= 14 && excessV < 0.35 && excessH < 0.28) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.incrementTrust(0.008);
            return;
        }
        if (excess < 0.08) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.incrementTrust(0.015);
            return;
        }

        // Deviation, consecutive hits, EWMA and hit density must agree before the buffer builds.
        double ewma = data.getMovementEWMA();
        int consec = data.getConsecutiveDeviations();
        // Counts deviation hits over a window of 24, a value that also gates the relief branches
        // and windowPattern below.
        int windowHits = data.getDeviationHitsInWindow(24);
        // A long streak of modest excess with sparse hits is treated as drift: the streak is
        // cleared and the buffer drops by 1, floored at 0.
        if (consec > 18 && excess < 0.45 && windowHits < 10) {
            data.resetConsecutiveDeviations();
            data.setBuffer(new String(decryptString("")), Math.max(0, data.getBuffer(new String(decryptString(""))) - 1.0));
            return;
        }
        if (excess < 0.22 && ewma > 0.55 && windowHits < 10) {
            data.resetConsecutiveDeviations();
            data.decrementBuffer(new String(decryptString("")), 0.7);
            return;
        }

        // The tolerance passed to the scorer is floored at 0.02. An excess of 0.48 or more lifts
        // confidence to at least 0.8.
        double ensembleConf = ViolationScorer.scoreSimulationDeviation(data, simDeviation,
                Math.max(0.02, dynamicTol), data.getBuffer(new String(decryptString(""))));
        if (excess >= 0.48) {
            ensembleConf = Math.max(ensembleConf, 0.8);
        }
        boolean windowPattern = windowHits >= 12 && (ensembleConf >= 0.52)
                && (ewma >= 0.28 || excess >= 0.18);

        // Same-coordinate vertical spoof: strict corroboration only.
        boolean pureVertical = airborne && !sprinting && offsetH < 0.1
                && clientH < 0.12 && clientDy >= 0.2
                && excessV >= 0.16 && airTicks >= 3;
        // Requires a rise at least 0.1 faster than predicted within 14 air ticks. This value
        // exempts the sample from the jump and low-streak suppressions and adds 0.55 to the
        // buffer.
        boolean shortVerticalImpossible = pureVertical && airTicks <= 14
                && (clientDy - ctx.predictedDy()) > 0.1 && excessV >= 0.16;

        // Any single rule can raise the core flag: the SimulationThresholds verdict,
        // excess/streak/confidence combinations, or the pure-vertical rules.
        boolean coreFlag = SimulationThresholds.shouldFlag(data, ewma, consec, ensembleConf)
                || (excess >= 0.72 && consec >= 4 && ensembleConf >= 0.55)
                || (excess >= 0.50 && consec >= 8 && ensembleConf >= 0.50)
                || (excess >= 0.35 && consec >= 10 && ensembleConf >= 0.55)
                || (excess >= 0.90 && consec >= 3)
                || (pureVertical && excess >= 0.32 && consec >= 3 && ensembleConf >= 0.50)
                || (pureVertical && clientDy >= 0.4 && excess >= 0.28 && consec >= 2)
                || (shortVerticalImpossible && (clientDy - ctx.predictedDy()) >= 0.14 && ensembleConf >= 0.48);

        // Every filter after this point can only clear the flag, never set it.
        boolean flag = coreFlag || windowPattern;
        if (flag && ensembleConf < 0.48) {
            flag = false;
        }
        // A flag that is not pure-vertical needs confidence of at least 0.55, rising to 0.65 when
        // excess is below 0.32.
        if (flag && !pureVertical && (ensembleConf < 0.55 || (excess < 0.32 && ensembleConf < 0.65))) {
            flag = false;
        }
        if (flag && !windowPattern && !pureVertical && excess < 0.45 && consec < 12 && ensembleConf < 0.8) {
            flag = false;
        }
        if (flag && sprinting && airborne && airTicks <= 18) {
            if (excess < 0.85 && consec < 16) {
                flag = false;
            }
        }
        // Check for short momentum after jump.
        if (flag && !shortVerticalImpossible && jumpTicks > 0 && jumpTicks <= 12 && excess < 0.8 && consec < 12) {
            flag = false;
        }
        // Outside short vertical cases, fewer than five consecutive deviations block the flag
        // unless excess reaches 1.35.
        if (flag && !shortVerticalImpossible && consec < 5 && excess < 1.35) {
            flag = false;
        }

        // Suppress flags right after a block place.
        long sincePlace = System.currentTimeMillis() - data.getLastBlockPlace();
        // Within 450 ms of a block place, moderate excess with a short streak does not flag.
        if (flag && sincePlace < 450 && excess < 1.5 && consec < 8) {
            flag = false;
        }
        // Suppress flags after recent damage (knockback).
        if (flag && data.wasRecentlyDamaged() && excess < 1.45 && consec < 6) {
            flag = false;
        }
        // Suppress flags while the server TPS is below 19.
        try {
            // A missing TPS monitor counts as 20. If reading it throws, the flag is kept as it is.
            double tps = plugin().getTpsMonitor() != null
                    ? plugin().getTpsMonitor().getTPS() : 20.0;
            if (tps < 19.0 && excess < 1.4 && consec < 12) {
                flag = false;
            }
        } catch (Throwable ignored) {
        }

        if (flag) {
            // Buffer increment grows with ensemble confidence and excess.
            double add = 0.85 + ensembleConf * 0.25;
            if (excess >= 0.3) {
                add += 0.35;
            }
            if (excess >= 0.72) {
                add += 0.55;
            }
            if (excess >= 0.85) {
                add += 1.2;
            }
            if (shortVerticalImpossible) {
                add += 0.55;
            }
            if (windowPattern && !coreFlag && consec < 6) {
                add *= 0.5;
            }
            data.incrementBuffer(new String(decryptString("")), add);
            data.decrementTrust(0.015);
            // The tier label depends on whether excess reaches 0.55. After the alert the buffer is
            // set to 0.6, so a later sample can reach the threshold again sooner.
            if (data.getBuffer(new String(decryptString("")))>= 3.2) {
                String tier = excess >= 0.55 ? new String(decryptString("")) : new String(decryptString(""));
                plugin().sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                tier, ewma, consec, ensembleConf, excess), null);
                // The buffer is not reset to zero after an alert, only lowered.
                data.setBuffer(new String(decryptString("")), 0.6);
                // A rollback requires rollback to be enabled, a manager to exist and
                // SimulationThresholds.simulationCertain to agree.
                if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null
                        && SimulationThresholds.simulationCertain(data)) {
                    // Within 180 ms of a teleport, the aggressive case alone cannot set back the
                    // player; only the continuous or extreme cases can.
                    long sinceSb = data.getTimeSinceTeleport();
                    // Within 180 ms of a teleport only extreme or continuous excess triggers a setback.
                    boolean postGrace = sinceSb < 180;
                    boolean aggressive = excess >= 0.85 && consec >= 3 && (ensembleConf >= 0.62);
                    boolean continuous = excess >= 1.05 && consec >= 4;
                    boolean extreme = excess >= 1.25 && consec >= 2;
                    if (postGrace && !extreme && !continuous) {
                        return;
                    }
                    boolean allowSetback = aggressive || continuous || extreme;
                    if (!allowSetback) {
                        return;
                    }
                    // Uses the pre-move reference position, including its yaw and pitch, when it
                    // is initialized; otherwise it uses the player's current location.
                    Location safeLoc = player.getLocation();
                    if (ctx.beforeRef() != null && ctx.beforeRef().initialized) {
                        safeLoc = new Location(player.getWorld(),
                                ctx.beforeRef().x, ctx.beforeRef().y, ctx.beforeRef().z,
                                ctx.beforeRef().yaw, ctx.beforeRef().pitch);
                    }
                    // Extreme or continuous cases pass 2 as the tick count and others pass 8.
                    int safeTicks = extreme || continuous ? 2 : 8;
                    plugin().getRollbackManager().teleportToSafeLocation(player, data, safeLoc, safeTicks);
                }
            }
        } else {
            // A sample that does not flag still decays and gains trust. A small excess also cuts a
            // streak longer than 6, and clears an EWMA above 0.35 when excess is below 0.08.
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.incrementTrust(0.015);
            if (excess < 0.12) {
                if (consec > 6) {
                    data.resetConsecutiveDeviations();
                }
                if (ewma > 0.35 && excess < 0.08) {
                    data.resetMovementEWMA();
                }
            }
        }
    }

    /** Whether the move between the two references looks like a small step up. */
    private static boolean isStepUpCandidate(TrafficContext ctx) {
        // Uses the reference positions, not the client deltas. A rise of 0.5 over 0.3 horizontal
        // qualifies; a rise of 1.0 does not.
        if (ctx == null || ctx.beforeRef() == null || ctx.afterRef() == null) return false;
        double dy = ctx.afterRef().y - ctx.beforeRef().y;
        double hx = Math.hypot(ctx.afterRef().x - ctx.beforeRef().x,
                ctx.afterRef().z - ctx.beforeRef().z);
        return dy > 0.035 && dy <= 0.68 && hx > 0.04 && hx <= 0.72;
    }

    /**
     * The negated comparisons accept a descent of between 0 and 0.65 (a rise never qualifies) and
     * horizontal travel above 0.05. Because every comparison with NaN is false, a NaN value also
     * passes these tests. For dy -0.3, hx 0.2 and airTicks 6 the method returns true.
     */
    private static boolean isSuspendedInAir(TrafficContext ctx, boolean afterGround, int airTicks) {
        if (ctx == null || ctx.beforeRef() == null || ctx.afterRef() == null) return false;
        double dy = ctx.afterRef().y - ctx.beforeRef().y;
        double hx = Math.hypot(ctx.afterRef().x - ctx.beforeRef().x,
                ctx.afterRef().z - ctx.beforeRef().z);
        return !(dy >= 0.0)
                && !(dy < -0.65)
                && !(hx <= 0.05)
                && (afterGround || airTicks <= 10);
    }

    /**
     * True when the client claims ground (or world data is unknown) and no solid block is found in the
     * sampled column under the player's feet; Bedrock players over void and away from boats return false.
     */
    private static boolean isStandingOnSolid(Player player, PlayerData data, TrafficContext ctx) {
        if (player == null || data == null) return false;
        // Ground is claimed if either the server flag or the after-reference says so.
        boolean clientGround = player.isOnGround()
                || ctx != null && ctx.afterRef() != null && ctx.afterRef().onGround;
        if (!clientGround) return false;
        WorldCache cache = data.getWorldCache();
        // With no known world data, the claim is returned as unsupported, and the caller then
        // skips scoring.
        if (cache == null || !cache.hasKnownData()) {
            // World data unknown.
            return true;
        }
        org.bukkit.Location loc = player.getLocation();
        if (loc == null) return true;
        double px = loc.getX();
        double py = loc.getY();
        double pz = loc.getZ();
        // Sample offsets within the player's 0.3 half-width.
        double[] xOffsets = {-0.3, 0.3, 0.0};
        double[] zOffsets = {-0.3, 0.3, 0.0};
        // Scan from the feet down to 1.25 blocks below.
        int yTop = (int) Math.floor(py + 0.001);
        // At py 64.0 the scan covers y from 64 down to 62: three layers of nine column samples, 27
        // lookups in all.
        int yBot = (int) Math.floor(py - 1.25);
        for (int by = yTop; by >= yBot; by--) {
            for (int xi = 0; xi < xOffsets.length; xi++) {
                for (int zi = 0; zi < zOffsets.length; zi++) {
                    int bx = (int) Math.floor(px + xOffsets[xi]);
                    int bz = (int) Math.floor(pz + zOffsets[zi]);
                    try {
                        // A lookup that throws is treated as not solid, and scanning continues.
                        if (cache.isSolid(bx, by, bz)) return false;
                    } catch (Throwable ignored) {
                        // Defensive: never reject just because WorldCache threw.
                    }
                }
            }
        }
        // Bedrock players over void and not near a boat.
        if (data.isBedrockPlayer() && isOverVoid(cache, px, py, pz)) {
            // A Bedrock player over void is exempt from this result unless a boat is nearby.
            boolean nearBoat = BoatProximity.isNearBoat(player, data);
            if (!nearBoat) return false;
        }
        return true;
    }

    /**
     * True only when every sampled block (3x3 XZ offsets, feet down to 1.25 below) is known and
     * either unset or air.
     */
    private static boolean isOverVoid(WorldCache cache, double px, double py, double pz) {
        // An unknown block or a lookup failure ends the scan with false; null or air blocks let it
        // continue.
        double[] xOffsets = {-0.3, 0.0, 0.3};
        double[] zOffsets = {-0.3, 0.0, 0.3};
        int yTop = (int) Math.floor(py + 0.001);
        int yBot = (int) Math.floor(py - 1.25);
        for (int by = yTop; by >= yBot; by--) {
            for (double ox : xOffsets) {
                for (double oz : zOffsets) {
                    int bx = (int) Math.floor(px + ox);
                    int bz = (int) Math.floor(pz + oz);
                    try {
                        if (!cache.isKnown(bx, by, bz)) return false;
                        Material m = cache.getBlockType(bx, by, bz);
                        if (m == null) continue;
                        if (m.isAir()) continue;
                        return false;
                    } catch (Throwable ignored) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * Base64-decodes the argument, then XORs each byte with the key byte at index i mod 16. The
     * output has the same length as the decoded input, and invalid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    private static byte[] decryptString(String enc) {
        byte[] data = java.util.Base64.getDecoder().decode(enc);
        byte[] out = new byte[data.length];
        // XOR key (placeholder)
        byte[] key = new byte[16];
        for(int i = 0; i < data.length; i++) {
            out[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return out;
    }
}
