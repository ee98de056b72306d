/*
 * Scores one player's airborne movement after each movement prediction and raises alerts when it
 * cannot be explained by normal physics. It keeps its streaks in instance fields and its scores in
 * named buffers held by PlayerData. onPostPrediction runs checkFlightMovement. That method hands
 * gliding players to checkElytraGlide and otherwise works through a long chain of exemptions:
 * water, climbables, webs, potions, lag, teleports, knockback, boosts and block placement.
 * Survivors are scored for hovering, clamped falls, drift from gravity, false ground claims and
 * prediction residuals. Finally a candidate search seeded with the stored simulation velocity
 * finds the nearest legal move. Buffers grow on suspicious ticks, decay on normal ones and are
 * partly reset after each alert, so calls must arrive in tick order for the same player.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Each instance is tied to one PlayerData through its constructor, and its mutable fields carry
 * streaks and last-seen values from one call to the next for that player only.
 */
public final class SimulationFlightCheck extends Check {

    /**
     * One engine is shared by every instance of the check, so the candidate limit is set again
     * right before each search rather than relied on from construction.
     */
    private static final PredictionEngine groundAirSearch = PredictionEngine.createGroundAir(true);

    @Override
    public String name() {
        // The returned name is also the key under which the shadow comparisons near the end of
        // checkFlightMovement are recorded, with "risk." prefixed for the risk variant.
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

    private static final String blankText = "";
    private static final String uncertaintyConfigKey = "SimUncertainty";
    /**
     * These floors apply to the horizontal and vertical uncertainty in the final legal-space test,
     * so a zero or negative buffer value cannot shrink the tolerance to zero.
     */
    private static final double minHorizontalUncertainty = 0.003;
    private static final double minVerticalUncertainty = 0.003;
    /**
     * This is the decay applied to the elytra buffer when a glide is exempt or shows nothing
     * impossible, and it is larger than the 0.35 used for the second elytra buffer.
     */
    private static final double decayLarge = 0.55;
    private static final double hoverDyTolerance = 0.03;
    private static final double smallLiftStep = 0.01;

    /**
     * The client vertical delta used as the base for the one-step gravity prediction. NaN means
     * there is no base yet, and the next eligible tick only seeds it without scoring.
     */
    private double lastBallisticClientDy = Double.NaN;
    /**
     * Accumulated upward excess over the predicted gravity step. It grows only on ticks whose
     * drift exceeds 0.055, decays by 0.22 on matching ticks, and is scaled by 0.35 once it reaches
     * 3.8.
     */
    private double ballisticDrift = 0.0;
    /**
     * Timestamp of the previous move reaching computeTickSpan. The value -1 means none has been
     * seen, and the first gap is then assumed to be one 50 ms tick.
     */
    private long lastPacketMoveTime = -1L;
    /**
     * Together with sameTagStreak, this tracks whether the special alert tag in sendFlightAlert
     * arrived on consecutive ticks. MIN_VALUE means no run is in progress.
     */
    private int lastTagTick = Integer.MIN_VALUE;
    private int sameTagStreak = 0;
    /**
     * The previous airborne vertical delta. The clamp and hover-glide streaks compare against it,
     * and NaN means the comparison is skipped on the next tick.
     */
    private double lastAirDy = Double.NaN;
    private int clampStreak = 0;
    private int flatHoverStreak = 0;
    /**
     * Both web ticks start far in the past, so the 120 to 250 tick web windows stay closed until a
     * web is actually touched.
     */
    private int lastWebTick = -9999;
    private int lastWebContactTick = -9999;
    /**
     * stableHoverCount and stableHoverDh are shared by the early hover block and the ground-state
     * block. Both blocks can update them in the same call, each with its own horizontal tolerance
     * (0.06 and 0.035).
     */
    private int stableHoverCount = 0;
    private int hoverGlideStreak = 0;
    /**
     * Counts ticks with neither predicted nor server ground. The counter is capped at 100000 so it
     * cannot overflow, and it limits gAir so a fresh ground contact shortens the apparent air
     * time.
     */
    private int airNoGroundTicks = 0;
    private double stableHoverDh = Double.NaN;
    private int simResidualCount = 0;
    private int holdAltitudeCount = 0;
    private int elytraControlStreak = 0;
    /**
     * Counts elytra ticks whose climb rate barely changes while rising. It decays by one instead
     * of resetting, so a single noisy tick does not erase a long run.
     */
    private int constantLiftStreak = 0;
    private double lastElytraClientDy = Double.NaN;
    private int levelCruiseStreak = 0;

    public SimulationFlightCheck(PlayerData data) {
        super(data);
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        checkFlightMovement(ctx);

        if (MovementDispatcher.legacyMovementHeuristicsEnabled(plugin())) {
            runMovementProcessor(ctx);
        }
    }

    private static final double lowDyLimit = 0.04;
    private static final double dyThresholdTenth = 0.1;

    /**
     * Handles gliding players only. It judges the latest two client deltas for climbing, level
     * cruising or height control that a glide without boost should not produce, and feeds two
     * elytra buffers plus the shared flight alert.
     */
    private void checkElytraGlide(TrafficContext ctx) {
        Player player = player();
        if (player == null || plugin() == null || ctx == null) {
            return;
        }

        // The glide check is skipped entirely when the check identified by the two decoded names
        // is disabled in the plugin.
        if (!plugin().isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }

        if (PlayerModes.isCreativeOrSpectator(player) || player.isRiptiding() || player.isInsideVehicle()) {
            return;
        }

        long now = System.currentTimeMillis();

        // The exemption windows are 3.5 s after a real firework boost, 4 s after any firework
        // boost, fewer than 5 ticks since velocity and 1.2 s since damage. A damage time of zero
        // means no damage was ever recorded, so it opens no window.
        long sinceRealBoost = now - data.getLastRealFireworkBoost();
        boolean recentBoost = sinceRealBoost < 3500L;
        recentBoost = recentBoost || now - data.getLastFireworkBoost() < 4000L;
        boolean recentVelocity = data.getTicksSinceVelocity() < 5;
        boolean recentDamageFlag = data.getLastDamageTime() > 0L;
        boolean recentDamage = recentDamageFlag && now - data.getLastDamageTime() < 1200L;

        // Any exemption clears both elytra streaks and decays the buffer. This keeps a boosted or
        // knocked-back stretch from leaving streaks that would count against the glide afterwards.
        if (recentBoost || recentVelocity || recentDamage || data.isMovementExempt() || data.isVelocityExempt() || 64 % 4 - 0 != 0 || data.isLagSpiking()) {
            elytraControlStreak = 0;
            levelCruiseStreak = 0;
            data.decrementBuffer(new String(decryptString("")), decayLarge);
            return;
        }

        // At least two buffered frames are needed for accelerations. With fewer, the method
        // returns without changing streaks or buffers.
        FrameBuffer.BufferedFrame cur = data.clientDeltaHistory().latest();
        FrameBuffer.BufferedFrame prev = data.clientDeltaHistory().get(1);
        if (cur == null || prev == null) {
            return;
        }

        double dh = Math.hypot(cur.clientDx, cur.clientDz);
        double prevH = Math.hypot(prev.clientDx, prev.clientDz);
        double accelH = dh - prevH;
        double clientDy = cur.clientDy;
        double accelY = clientDy - prev.clientDy;
        float pitch = player.getLocation().getPitch();
        double yawRad = Math.toRadians(player.getLocation().getYaw());
        // Yaw 0 gives a facing vector of (0, 1), pointing along +z. forwardAccel projects the
        // tick-to-tick change of the horizontal delta onto that facing direction.
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        double forwardAccel = (cur.clientDx - prev.clientDx) * fx + (cur.clientDz - prev.clientDz) * fz;
        float absPitch = Math.abs(pitch);
        // A look within 28 degrees of level counts as stable. Steep dives or climbs fall outside
        // it, and the lift tests then need midFlight or a constant climb instead.
        boolean stableLook = absPitch < 28.0F;

        double dev = ctx.deviation();
        // The tolerance is at least 0.24. For example, a toleranceUsed of 0.05 gives max(0.24,
        // 0.17) = 0.24, so a rejection then needs a deviation above 0.32 and a horizontal offset
        // above 0.12.
        double tol = Math.max(0.24, ctx.toleranceUsed() + 0.12);
        boolean simulationReject = dev > tol + 0.08 && Math.hypot(ctx.offsetX(), ctx.offsetZ()) > 0.12;

        double netDescent = data.getElytraStartY() - player.getLocation().getY();
        double elapsedSeconds = Math.max(1.0, (now - data.getElytraStartTime()) / 1000.0);
        boolean genuineGlide;
        // A glide counts as genuine only after more than 15 blocks. Elapsed time is floored at one
        // second, and the rate must exceed 0.15 blocks per second. Short flights of 20 blocks or
        // less pass, and longer ones also need a distance-to-descent ratio of at most 15. For
        // example, 60 blocks with 5 blocks of descent in 10 s gives a rate of 0.5 and a ratio of
        // 12, which passes.
        if (data.getElytraStartTime() > 0L && data.getElytraDistanceThisFlight() > 15.0) {
            double descentRate = netDescent / elapsedSeconds;

            genuineGlide = descentRate > 0.15 && (data.getElytraDistanceThisFlight() <= 20.0
                    || data.getElytraDistanceThisFlight() / Math.max(0.5, netDescent) <= 15.0);
        } else {
            genuineGlide = false;
        }

        int air = data.getAirTicks();
        long glideAge = now - data.getElytraStartTime();
        // The && binds tighter, so the hop state holds for up to 18 air ticks, or for the first
        // 900 ms of a recorded glide.
        boolean nearGroundHop = air <= 18 || data.getElytraStartTime() > 0L && glideAge < 900L;
        boolean recentGround = false;
        // Any failure while reading ground state is swallowed, leaving recentGround as far as it
        // was computed. A landing within 1.5 s also counts as recent ground.
        try {
            recentGround = data.getGroundTicks() > 0 && data.getGroundTicks() <= 6;
            if (data.getElytraLandingTime() > 0L) {
                if (now - data.getElytraLandingTime() < 1500L) {
                    recentGround = true;
                }
            }
        } catch (Throwable e) {
        }

        // Near the ground, or just after touching it, the lift gates widen from 0.12 vertical and
        // 0.32 horizontal to 0.32 and 0.55.
        double liftDyGate;
        if (!nearGroundHop && !recentGround) {
            liftDyGate = 0.12;
        } else {
            liftDyGate = 0.32;
        }

        double liftHGate = !nearGroundHop && !recentGround ? 0.32 : 0.55;
        // Mid-flight means 40 air ticks, or 20 when the glide is not a fresh hop.
        boolean midFlight = air >= 40 || !nearGroundHop && air >= 20;

        // Count ticks in which the climb rate stays almost unchanged while rising.
        boolean steadyLift = false;
        if (!Double.isNaN(lastElytraClientDy)) {
            double absDyDelta = Math.abs(cur.clientDy - lastElytraClientDy);
            steadyLift = absDyDelta < 0.025 && cur.clientDy > 0.05;
        }

        if (steadyLift) {
            constantLiftStreak++;
        } else {
            constantLiftStreak = Math.max(0, constantLiftStreak - 1);
        }

        // The last climb rate is stored every tick, so the steadiness test always compares two
        // adjacent glide ticks.
        lastElytraClientDy = cur.clientDy;
        boolean constantDyLift;
        // A constant climb needs at least five steady ticks, a climb above 0.06 and 16 air ticks.
        if (constantLiftStreak >= 5) {
            constantDyLift = cur.clientDy > 0.06 && air >= 16;
        } else {
            constantDyLift = false;
        }
        boolean illegalLiftFlag;
        // An illegal lift rises faster than the dy gate while moving faster than the horizontal
        // gate, after 20 air ticks on a hop or 12 otherwise. It also needs a level look,
        // mid-flight, or a constant climb.
        if (cur.clientDy > liftDyGate && dh > liftHGate && air >= (nearGroundHop ? 20 : 12) && !recentGround) {
            illegalLiftFlag = stableLook || midFlight || constantDyLift;
        } else {
            illegalLiftFlag = false;
        }
        boolean illegalLift = illegalLiftFlag;
        boolean heightCtrlFlag;
        // Height control uses lower thresholds (climb above 0.07, speed above 0.15) than illegal
        // lift. A steep look only passes when mid-flight or a constant climb backs it up.
        if (!recentGround && air >= (nearGroundHop ? 18 : 12) && cur.clientDy > 0.07 && dh > 0.15) {
            if (!stableLook) {
                heightCtrlFlag = midFlight || constantDyLift;
            } else {
                heightCtrlFlag = true;
            }
        } else {
            heightCtrlFlag = false;
        }
        boolean heightCtrlSignature = heightCtrlFlag;
        // Short, slow hops near the ground clear both lift signatures, since a launch from a jump
        // can rise this much briefly.
        if (nearGroundHop && air < 18 && dh < 0.85 && cur.clientDy < 0.28) {
            illegalLift = false;
            heightCtrlSignature = false;
        }

        // A level cruise holds or gains height (dy above -0.005) at more than 0.55 blocks per tick
        // while still accelerating by over 0.04. It must not be a genuine glide, and it needs four
        // candidate ticks in a row to count.
        boolean levelCruiseCandidate = !genuineGlide && !nearGroundHop && !recentGround && cur.clientDy > -0.005 && dh > 0.55;
        levelCruiseCandidate = levelCruiseCandidate && (stableLook || midFlight);
        levelCruiseCandidate = levelCruiseCandidate && accelH > 0.04;
        levelCruiseCandidate = levelCruiseCandidate && air >= 16;

        if (levelCruiseCandidate) {
            levelCruiseStreak++;
        } else {
            levelCruiseStreak = Math.max(0, levelCruiseStreak - 1);
        }

        boolean levelCruise;
        if (levelCruiseStreak >= 4) {
            levelCruise = true;
        } else {
            levelCruise = false;
        }

        boolean controlAcceleration;
        // The labeled block lets a small forward and vertical acceleration (both at or below 0.18)
        // break out with false. Larger accelerations need a simulation reject, height control or a
        // constant climb, plus 10 air ticks.
        accelCheck:
        if (stableLook || midFlight) {
            if (!(Math.abs(forwardAccel) > 0.18)) {
                if (!(Math.abs(accelY) > 0.18)) {
                    controlAcceleration = false;
                    break accelCheck;
                }
            }

            controlAcceleration = simulationReject || heightCtrlSignature || constantDyLift;
            controlAcceleration = controlAcceleration && air >= 10;
        } else {
            controlAcceleration = false;
        }

        boolean corroboratedControl;
        // Control counts as corroborated when there is acceleration control or a height-control
        // signature, or failing both, a constant climb.
        if (!controlAcceleration && !heightCtrlSignature) {
            corroboratedControl = constantDyLift;
        } else {
            corroboratedControl = true;
        }

        boolean impossible;
        // The glide is impossible if any of illegal lift, level cruise, height control or constant
        // climb holds.
        if (!illegalLift) {
            if (!levelCruise && !heightCtrlSignature) {
                impossible = constantDyLift;
            } else {
                impossible = true;
            }
        } else {
            impossible = true;
        }

        // An ordinary glide tick decays the control streak and both elytra buffers (0.55 and 0.35)
        // and stops here.
        if (!impossible) {
            elytraControlStreak = Math.max(0, elytraControlStreak - 1);
            data.decrementBuffer(new String(decryptString("")), decayLarge);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // Level cruise alone makes the tick impossible, but it does not grow the control streak
        // without corroboration.
        if (corroboratedControl || illegalLift) {
            elytraControlStreak++;
        } else {
            elytraControlStreak = Math.max(0, elytraControlStreak - 1);
        }

        boolean sustainedControl = elytraControlStreak >= 2;
        // Example: illegal lift with a constant climb, sustained acceleration control, mid-flight
        // and dy 0.1 gives 0.95 + 0.55 + 0.55 + 0.25 + 0.7 = 3.0. Near the ground that is scaled
        // to 0.9.
        double add = 0.95;
        if (illegalLift) {
            add += 0.55;
        }

        if (heightCtrlSignature || constantDyLift) {
            add += 0.55;
        }

        if (controlAcceleration && sustainedControl) {
            add = add + 0.25;
        }

        if (midFlight && (illegalLift || constantDyLift) && cur.clientDy > 0.08) {
            add += 0.7;
        }

        if (nearGroundHop || recentGround) {
            add *= 0.3;
        }

        data.incrementBuffer(new String(decryptString("")), add);
        // The second elytra buffer receives 90 percent of the same amount, capped at 2.0 per tick.
        data.incrementBuffer(new String(decryptString("")), Math.min(2.0, add * 0.9));
        // The main buffer must reach 5.5 on a hop and 2.8 otherwise, and the second buffer needs
        // 0.6 more. A mid-flight illegal lift with a streak of two, or six constant-climb ticks,
        // alerts regardless of either buffer.
        double alertNeed = nearGroundHop ? 5.5 : 2.8;
        double buffer = data.getBuffer(new String(decryptString("")));

        if (buffer >= alertNeed || data.getBuffer(new String(decryptString(""))) >= alertNeed + 0.6 || midFlight && illegalLift && elytraControlStreak >= 2 || constantDyLift && constantLiftStreak >= 6) {
            // Only one reason is reported, chosen in this priority: constant climb, illegal lift,
            // level cruise, height control, then a general fallback.
            String reason = constantDyLift
                    ? new String(decryptString(""))
                    : illegalLift
                    ? new String(decryptString(""))
                    : levelCruise
                    ? new String(decryptString(""))
                    : heightCtrlSignature
                    ? new String(decryptString(""))
                    : new String(decryptString(""));
            double alertDy = cur.clientDy;

            int airTicks = data.getAirTicks();
            // The reported excess is the deviation above the tolerance, floored at zero.
            // sendFlightAlert applies its own buffer gate, so reaching this line does not
            // guarantee an alert.
            double overTolerance = Math.max(0.0, dev - tol);
            sendFlightAlert(player, ctx, alertDy, dh, airTicks, overTolerance, "elytra-" + reason);
            // A clear mid-flight climb above 0.1 keeps both buffers high and the streak at least
            // one, so continued climbing alerts again quickly. Other alerts drop the main buffer
            // to 0.35 and clear both streaks.
            if (midFlight && (illegalLift || constantDyLift) && cur.clientDy > 0.1) {
                data.setBuffer(new String(decryptString("")), 1.4);
                data.setBuffer(new String(decryptString("")), 1.2);
                elytraControlStreak = Math.max(1, elytraControlStreak - 1);
            } else {
                data.setBuffer(new String(decryptString("")), 0.35);
                elytraControlStreak = 0;
                levelCruiseStreak = 0;
            }
        }
    }

    /**
     * Forwards the last recorded move frame to the plugin's MovementProcessor fly check. It first
     * fills in a missing start position and combines the two available deviation values.
     */
    private void runMovementProcessor(TrafficContext ctx) {
        if (plugin() == null || data == null) {
            return;
        }

        // The legacy path has its own enable toggle, checked separately from the legacy heuristics
        // switch in onPostPrediction.
        if (!plugin().isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }

        Player player = player();
        MoveFrame frame = data.lastMoveFrame();
        MovementProcessor processor = plugin().getMovementProcessor();
        // Frames recorded during low TPS are not forwarded at all.
        if (player == null || frame == null || processor == null || 64 % 4 - 0 != 0 || frame.lowTps) {
            return;
        }

        if (frame.to == null || frame.motion == null) {
            return;
        }

        // The start position falls back first to the pre-prediction state, when it is initialized,
        // and then to the destination minus the frame motion. For example, destination (10, 65,
        // 10) with motion (0.2, -0.08, 0) gives (9.8, 65.08, 10).
        Location from = frame.from;
        if (from == null && ctx != null && ctx.before() != null) {
            PlayerState beforeState = ctx.before();
            if (beforeState.initialized) {
                from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
            }
        }

        if (from == null) {
            Vector m = frame.motion;
            from = frame.to.clone().subtract(m.getX(), m.getY(), m.getZ());
        }

        // The larger of the frame and context deviations is passed, so the processor sees the
        // worse of the two estimates. Without a context, the frame value is used for both.
        double simDev = Math.max(frame.simDeviation, ctx != null ? ctx.deviation() : frame.simDeviation);

        PlayerMoveEvent event = frame.event;
        processor.handleFlyCheck(player, data, frame.motion, frame.to, from, event, simDev, frame.mobile);
    }

    private static final double hoverBufferScale = 0.8;

    /**
     * Main per-tick flight logic for players who are not gliding. It runs a chain of exemption
     * returns, each usually decaying buffers and clearing the streak state it would otherwise
     * poison, then applies the scoring stages in order. Every stage after the computeTickSpan call
     * depends on that call having been made once for this tick.
     */
    private void checkFlightMovement(TrafficContext ctx) {
        if (data == null || plugin() == null) {
            return;
        }

        Player player = player();
        if (player == null || !player.isOnline()) {
            return;
        }

        // Creative, spectator and vehicle riders only decay one buffer and are never scored.
        if (PlayerModes.isCreativeOrSpectator(player) || PlayerModes.inVehicle(player)) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        // Gliding players are judged only by the elytra logic, and nothing below runs for them.
        if (player.isGliding()) {
            checkElytraGlide(ctx);
            return;
        }

        if (player.isRiptiding() || player.isFlying() || player.getAllowFlight()) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        if (player.isSwimming() || player.isInsideVehicle()) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        // Besides an active effect, a rise of 0.04 to 0.28 that is horizontally slow, lasts 8 or
        // more air ticks with no jump, and falls within 8 s of the last levitation mark is treated
        // as potion lift. This covers effects that ended just before the packet.
        boolean potionVert = isLevitating(player);
        if (!potionVert && ctx != null) {
            double dySig = ctx.clientDy();
            if (dySig > 0.04 && dySig < 0.28 && Math.hypot(ctx.clientDx(), ctx.clientDz()) < 0.45 && data.getAirTicks() >= 8 && data.getJumpTicks() <= 0 && data.getLastLevitationEffectTime() > 0L && System.currentTimeMillis() - data.getLastLevitationEffectTime() < 8000L) {
                potionVert = true;
            }
        }

        // Potion lift wipes every ballistic, clamp and hover counter so none of them carries into
        // the tick after the effect ends.
        if (potionVert) {
            holdAltitudeCount = 0;
            lastBallisticClientDy = Double.NaN;
            ballisticDrift = 0.0;
            clampStreak = 0;
            flatHoverStreak = 0;
            stableHoverCount = 0;
            stableHoverDh = Double.NaN;
            simResidualCount = 0;
            lastAirDy = Double.NaN;
            data.decrementBuffer(new String(decryptString("")), 2.0);
            data.decrementBuffer(new String(decryptString("")), 2.0);
            return;
        }

        // Water and climbable blocks reset all air-tracking state in the same way as potion lift,
        // with slightly smaller buffer decays.
        if (player.isInWater() || inWaterOrClimbable(player)) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            data.decrementBuffer(new String(decryptString("")), 1.5);
            lastBallisticClientDy = Double.NaN;
            ballisticDrift = 0.0;
            clampStreak = 0;
            flatHoverStreak = 0;
            stableHoverCount = 0;
            stableHoverDh = Double.NaN;
            simResidualCount = 0;
            holdAltitudeCount = 0;
            lastAirDy = Double.NaN;
            return;
        }

        // Being inside a web records the current tick, which opens the 200 and 250 tick web
        // windows below.
        boolean insideWebBox = insideWebBox(player, data);
        if (insideWebBox) {
            lastWebContactTick = data.getTickCount();
        }

        int ticksSinceInsideWeb = data.getTickCount() - lastWebContactTick;
        // The >= 0 guard ignores a negative difference, which would appear if the tick counter ran
        // behind the recorded web tick.
        boolean webAir = insideWebBox || ticksSinceInsideWeb >= 0 && ticksSinceInsideWeb <= 200;
        // Between 200 and 250 ticks after a web, only nearly still movement (|dy| at most 0.08,
        // horizontal at most 0.15) still counts as web air.
        if (!webAir && ctx != null && ticksSinceInsideWeb >= 0 && ticksSinceInsideWeb <= 250) {
            double dyW = ctx.clientDy();
            double dhW = Math.hypot(ctx.clientDx(), ctx.clientDz());
            if (Math.abs(dyW) <= 0.08 && dhW <= 0.15) {
                webAir = true;
            }
        }

        // Web air clears hover and ballistic state and decays two buffers, but it does not return.
        // The later web-touch checks decide whether the tick is exempt.
        if (webAir) {
            holdAltitudeCount = 0;
            stableHoverCount = 0;
            stableHoverDh = Double.NaN;
            lastBallisticClientDy = Double.NaN;
            ballisticDrift = 0.0;
            data.decrementBuffer(new String(decryptString("")), 1.2);
            data.decrementBuffer(new String(decryptString("")), 1.2);
        }

        // This early block scores held altitude and steady hovering with its own support probes.
        // It runs before the climbable return below, so its climbing detection must be repeated
        // inside it.
        if (ctx != null && !webAir && !player.isGliding() && !player.isFlying() && !PlayerModes.inVehicle(player)) {
            double eDy = ctx.clientDy();
            double eDh = Math.hypot(ctx.clientDx(), ctx.clientDz());
            int air = data.getAirTicks();
            boolean solidBelow = false;

            // Support means a solid block 0.2 below the feet, or a solid block 1.05 below whose
            // base is less than 1.15 under the player. Any failure leaves support false, and the
            // checks that follow may still set it.
            try {
                Location loc = player.getLocation();
                Block below = loc.clone().subtract(0.0, 0.2, 0.0).getBlock();
                solidBelow = below.getType().isSolid();
                if (!solidBelow) {
                    below = loc.clone().subtract(0.0, 1.05, 0.0).getBlock();
                    solidBelow = below.getType().isSolid() && loc.getY() - below.getY() < 1.15;
                }
            } catch (Throwable e) {
            }

            // The first 14 air ticks count as a jump arc. Hover streaks reset during it, and the
            // airborne-hover test excludes it.
            boolean jumpArc = air > 0 && air <= 14;
            // Soul sand, edge support, partial blocks, predicted ground, server ground and client
            // ground next to a boat each count as support, since any of them can keep a player up
            // legitimately.
            boolean onSoul = onSoulSandBelow(player);
            solidBelow = solidBelow || onSoul;
            boolean edgeOrShortSupport = nearSolidBlock(player) || hasSupportAround(player) || nearPartialBlock(player);
            solidBelow = solidBelow || edgeOrShortSupport;

            try {
                solidBelow = solidBelow || ctx != null && ctx.afterRef() != null && ctx.afterRef().onGround;
                solidBelow = solidBelow || data.isServerOnGround();
                solidBelow = solidBelow || data.isClientOnGround() && BoatProximity.isNearBoat(player, data);
            } catch (Throwable e) {
            }

            // Climbing is detected in three tiers: the API flag, the ClimbResolver at the feet and
            // half a block higher, then block-name matches at both heights.
            boolean climbingNow = player.isClimbing();
            if (!climbingNow) {
                try {
                    Location pl = player.getLocation();
                    if (pl != null && data.getWorldCache() != null) {
                        ClimbResolver.ClimbKind climbKind = ClimbResolver.resolve(data.getWorldCache(), pl, true);
                        if (climbKind != ClimbResolver.ClimbKind.NONE) {
                            climbingNow = true;
                        } else {
                            climbKind = ClimbResolver.resolve(data.getWorldCache(), pl.clone().add(0.0, 0.5, 0.0), true);
                            climbingNow = climbKind != ClimbResolver.ClimbKind.NONE;
                        }
                    }

                    if (!climbingNow && pl != null) {
                        String blockName = pl.getBlock().getType().name();
                        String blockNameUp = pl.clone().add(0.0, 0.5, 0.0).getBlock().getType().name();
                        climbingNow = blockName.contains(new String(decryptString("")))
                                || blockName.contains(new String(decryptString("")))
                                || blockName.contains(new String(decryptString("")))
                                || blockName.contains(new String(decryptString("")))
                                || blockName.contains(new String(decryptString("")))
                                || blockNameUp.contains(new String(decryptString("")))
                                || blockNameUp.contains(new String(decryptString("")))
                                || blockNameUp.contains(new String(decryptString("")));
                    }
                } catch (Throwable e) {
                }
            }

            // A slow rise of 0.05 to 0.2 with almost no horizontal movement triggers a scan of a 3
            // by 2 by 3 block area. The nested loops stop as soon as one matching block name is
            // found.
            if (!climbingNow) {
                boolean ladderSpeed = eDy > 0.05 && eDy < 0.2 && eDh <= 0.12;
                if (ladderSpeed) {
                    try {
                        Location pl = player.getLocation();

                        for (int ox = -1; ox <= 1 && !climbingNow; ox++) {
                            for (int oy = 0; oy <= 1 && !climbingNow; oy++) {
                                for (int oz = -1; oz <= 1 && !climbingNow; oz++) {
                                    String n = pl.clone().add(ox, oy, oz).getBlock().getType().name();
                                    if (n.contains(new String(decryptString("")))
                                            || n.contains(new String(decryptString("")))
                                            || n.contains(new String(decryptString("")))
                                            || n.contains(new String(decryptString("")))
                                            || n.contains(new String(decryptString("")))) {
                                        climbingNow = true;
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
            }

            // Climbing sets one buffer to a fixed 24.0, not an increment, and decays two others.
            // The fixed value works as a countdown, since a later stage lowers it by 1.0 per call.
            if (climbingNow) {
                holdAltitudeCount = 0;
                stableHoverCount = 0;
                stableHoverDh = Double.NaN;
                data.setBuffer(new String(decryptString("")), 24.0);
                data.decrementBuffer(new String(decryptString("")), 2.0);
                data.decrementBuffer(new String(decryptString("")), 2.0);
            }

            // The air counts as laggy during lag spikes, unstable connections, teleport settling,
            // 1.2 s after a teleport, 8 s after joining, TPS below 18.5, ping above 280 or ping
            // variance above 80. TPS is assumed to be 20 when no monitor is available.
            boolean laggyAir = data.isLagSpiking()
                    || data.isConnectionUnstable()
                    || data.isTeleportSettling()
                    || data.isTeleportExempt()
                    || data.getTimeSinceTeleport() < 1200L
                    || data.getJoinTime() > 0L && System.currentTimeMillis() - data.getJoinTime() < 8000L;
            double tpsNow = 20.0;

            try {
                if (plugin() != null && plugin().getTpsMonitor() != null) {
                    tpsNow = plugin().getTpsMonitor().getCurrentTPS();
                }
            } catch (Throwable e) {
            }

            if (tpsNow < 18.5 || data.getPing() > 280 || data.getPingVariance() > 80.0) {
                laggyAir = true;
            }

            // Potion lift is checked by the two effect types first, then by a name scan of active
            // effects, so effect types that compare unequal but carry a matching name are still
            // caught. Failures leave it false.
            boolean potionLift = false;

            try {
                potionLift = player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
                if (!potionLift) {
                    for (PotionEffect pe : player.getActivePotionEffects()) {
                        if (pe != null && pe.getType() != null) {
                            String tn = pe.getType().getName();
                            if (tn != null) {
                                String u = tn.toUpperCase(Locale.ROOT);
                                if (u.contains(new String(decryptString("")))
                                        || u.contains(new String(decryptString("")))) {
                                    potionLift = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }

            // Deep air needs 8 or more air ticks, no support of any kind, no climbing, no potion
            // lift, no lag, and one buffer at or below zero.
            boolean deepAir = !solidBelow
                    && air >= 8
                    && !onSoul
                    && !climbingNow
                    && !edgeOrShortSupport
                    && !potionLift
                    && data.getBuffer(new String(decryptString(""))) <= 0.0
                    && !laggyAir;
            // Edge support and potion lift clear the hold-altitude count outright, even when deep
            // air is false.
            if (edgeOrShortSupport || potionLift) {
                holdAltitudeCount = 0;
                data.decrementBuffer(new String(decryptString("")), 0.9);
                data.decrementBuffer(new String(decryptString("")), 0.9);
            }

            if (deepAir) {
                // Near-idle movement pays the count down by two instead of scoring it. A player
                // drifting in place is not the held-altitude travel this block looks for.
                boolean microIdle = Math.abs(eDy) <= 0.02 && eDh < 0.12;
                if (microIdle) {
                    holdAltitudeCount = Math.max(0, holdAltitudeCount - 2);
                    data.decrementBuffer(new String(decryptString("")), 0.55);
                    data.decrementBuffer(new String(decryptString("")), 0.55);
                }

                // Holding altitude means |dy| at most 0.06 while moving 0.12 or more horizontally.
                // A soft lift rises by at most 0.35 after 12 air ticks, outside the first 14 ticks
                // of a jump.
                boolean holdAltitude = Math.abs(eDy) <= 0.06 && eDh >= 0.12;
                boolean softLift = eDy > 0.0 && eDy <= 0.35 && air >= 12 && eDh >= 0.08 && (data.getJumpTicks() <= 0 || data.getJumpTicks() > 14);
                if (!microIdle && (holdAltitude || softLift)) {
                    holdAltitudeCount++;
                    // Example: holding altitude at 30 air ticks with |dy| at most 0.015 and speed
                    // 0.2 adds 0.85 + 0.25 + 0.25 = 1.35 to the first buffer and 1.08 to the
                    // second.
                    double add = holdAltitude ? 0.85 : 0.65;
                    if (air >= 30) {
                        add += 0.25;
                    }

                    if (Math.abs(eDy) <= 0.015 && eDh >= 0.18) {
                        add += 0.25;
                    }

                    data.incrementBuffer(new String(decryptString("")), add);
                    data.incrementBuffer(new String(decryptString("")), add * 0.8);
                    // An alert needs at least 12 held ticks, 24 air ticks and speed of at least
                    // 0.14. It also needs either buffer at 7.0 or more, or 18 held ticks.
                    if (holdAltitudeCount >= 12
                            && air >= 24
                            && eDh >= 0.14
                            && (data.getBuffer(new String(decryptString(""))) >= 7.0
                            || data.getBuffer(new String(decryptString(""))) >= 7.0
                            || holdAltitudeCount >= 18)) {
                        plugin().sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), eDy, eDh, air, holdAltitudeCount), null);
                        data.setBuffer(new String(decryptString("")), 0.8);
                        data.setBuffer(new String(decryptString("")), 0.8);
                        // After an alert the count is reduced by four but kept at two or more, so
                        // sustained holding can alert again soon.
                        holdAltitudeCount = Math.max(2, holdAltitudeCount - 4);
                    }
                } else if (eDy < -0.2) {
                    holdAltitudeCount = Math.max(0, holdAltitudeCount - 3);
                    data.decrementBuffer(new String(decryptString("")), 0.45);
                } else {
                    holdAltitudeCount = Math.max(0, holdAltitudeCount - 2);
                }
            } else if (laggyAir) {
                holdAltitudeCount = Math.max(0, holdAltitudeCount - 3);
                data.decrementBuffer(new String(decryptString("")), 0.5);
                data.decrementBuffer(new String(decryptString("")), 0.5);
            } else {
                holdAltitudeCount = 0;
            }

            // Steady hovering is a run of ticks with |dy| at most 0.035 and speed between 0.08 and
            // 0.55, each within 0.06 of the previous tick's speed. A tick whose speed differs more
            // restarts the count at one.
            boolean airborneHover = !solidBelow && air >= 8 && !jumpArc && !onSoul && !potionLift;
            if (airborneHover && Math.abs(eDy) <= 0.035 && eDh >= 0.08 && eDh <= 0.55) {
                if (!Double.isNaN(stableHoverDh) && Math.abs(eDh - stableHoverDh) <= 0.06) {
                    stableHoverCount++;
                } else {
                    stableHoverCount = 1;
                }

                stableHoverDh = eDh;
                // From the third steady tick, each tick adds 1.8 to both buffers. An alert follows
                // at 3.0 in either buffer or at five ticks, so an unbroken hover alerts on its
                // third tick at the latest.
                if (stableHoverCount >= 3) {
                    data.incrementBuffer(new String(decryptString("")), 1.8);
                    data.incrementBuffer(new String(decryptString("")), 1.8);
                    if (data.getBuffer(new String(decryptString(""))) >= 3.0
                            || data.getBuffer(new String(decryptString(""))) >= 3.0
                            || stableHoverCount >= 5) {
                        plugin().sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), eDy, eDh, air,
                                        stableHoverCount), null);
                        data.setBuffer(new String(decryptString("")), 0.7);
                        data.setBuffer(new String(decryptString("")), 0.7);
                        stableHoverCount = 0;
                    }
                }
            } else if (jumpArc || Math.abs(eDy) > 0.12 || solidBelow) {
                stableHoverCount = 0;
                stableHoverDh = Double.NaN;
            }
        }

        // Climbing is checked again here because the earlier detection only ran inside the hover
        // block.
        boolean onClimbableNow = player.isClimbing();
        if (!onClimbableNow) {
            try {
                Location pl = player.getLocation();
                if (pl != null && data.getWorldCache() != null) {
                    ClimbResolver.ClimbKind climbKind = ClimbResolver.resolve(data.getWorldCache(), pl, true);
                    if (climbKind != ClimbResolver.ClimbKind.NONE) {
                        onClimbableNow = true;
                    } else {
                        Location plUp = pl.clone().add(0.0, 0.5, 0.0);
                        climbKind = ClimbResolver.resolve(data.getWorldCache(), plUp, true);
                        onClimbableNow = climbKind != ClimbResolver.ClimbKind.NONE;
                    }
                }
            } catch (Throwable e) {
            }
        }

        // Climbable contact sets the countdown buffer to 18.0, clears all air state and stops, so
        // no stage below scores a climb.
        if (onClimbableNow) {
            data.setBuffer(new String(decryptString("")), 18.0);
            data.decrementBuffer(new String(decryptString("")), 1.2);
            data.decrementBuffer(new String(decryptString("")), 1.2);
            lastBallisticClientDy = Double.NaN;
            ballisticDrift = 0.0;
            clampStreak = 0;
            flatHoverStreak = 0;
            stableHoverCount = 0;
            stableHoverDh = Double.NaN;
            simResidualCount = 0;
            lastAirDy = Double.NaN;
            return;
        }

        // While this buffer is positive it drops by 1.0 per call, and any tick rising no faster
        // than 0.08 is exempted with a reset. After a climb of 18 or 24, that gives about 18 to 24
        // calls of grace.
        if (data.getBuffer(new String(decryptString(""))) > 0.0) {
            data.setBuffer(new String(decryptString("")), Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 1.0));
            double rdy = ctx != null ? ctx.clientDy() : 0.0;
            if (rdy <= 0.08) {
                data.decrementBuffer(new String(decryptString("")), 1.0);
                data.decrementBuffer(new String(decryptString("")), 1.0);
                lastBallisticClientDy = Double.NaN;
                ballisticDrift = 0.0;
                clampStreak = 0;
                flatHoverStreak = 0;
                lastAirDy = Double.NaN;
                return;
            }
        }

        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }

        if (data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // Fresh velocity within four ticks returns without any decay, so buffers are held rather
        // than reduced.
        if (data.isVelocityExempt() && data.getTicksSinceVelocity() < 4) {
            return;
        }

        if (data.isInGracePeriod(500L)) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        if (data.getTimeSinceTeleport() < 60L) {
            return;
        }

        if (data.getTicksSinceVelocity() < 2) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        // Touching a web directly or nearby records the tick for the 200-tick window below and
        // exempts this tick.
        if (touchesCobweb(player, data) || touchesCobwebNearby(player, data)) {
            lastWebTick = data.getTickCount();
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            lastBallisticClientDy = Double.NaN;
            ballisticDrift = 0.0;
            clampStreak = 0;
            flatHoverStreak = 0;
            return;
        }

        // For 200 ticks after web contact, every tick is exempt and decays both buffers.
        int ticksSinceWeb = data.getTickCount() - lastWebTick;
        if (ticksSinceWeb >= 0 && ticksSinceWeb < 200) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            data.decrementBuffer(new String(decryptString("")), 1.2);
            lastBallisticClientDy = Double.NaN;
            ballisticDrift = 0.0;
            holdAltitudeCount = 0;
            clampStreak = 0;
            flatHoverStreak = 0;
            return;
        }

        // TPS below 17 exempts the tick. This uses the averaged TPS value, while the laggy-air
        // test above reads the current one.
        try {
            if (plugin().getTpsMonitor() != null && plugin().getTpsMonitor().getTPS() < 17.0) {
                data.decrementBuffer(new String(decryptString("")), 0.6);
                data.decrementBuffer(new String(decryptString("")), 0.6);
                lastBallisticClientDy = Double.NaN;
                ballisticDrift = 0.0;
                clampStreak = 0;
                flatHoverStreak = 0;
                lastAirDy = Double.NaN;
                return;
            }
        } catch (Throwable e) {
        }

        // Slime bounces and wind charges within 60 ticks, or an active wind-charge exemption,
        // reset the air state and exempt the tick.
        try {
            boolean impulse = data.getTickCount() - data.getLastSlimeBounceTick() < 60L
                    || data.isWindChargeExempt()
                    || data.getTickCount() - data.getLastWindChargeTick() < 60;
            if (impulse) {
                lastBallisticClientDy = Double.NaN;
                ballisticDrift = 0.0;
                clampStreak = 0;
                flatHoverStreak = 0;
                lastAirDy = Double.NaN;
                data.decrementBuffer(new String(decryptString("")), 0.4);
                data.decrementBuffer(new String(decryptString("")), 0.4);
                return;
            }

            // A block placed within 400 ms only clears the gravity base and drift. Scoring
            // continues, since the new block may support the player.
            if (System.currentTimeMillis() - data.getLastBlockPlace() < 400L) {
                lastBallisticClientDy = Double.NaN;
                ballisticDrift = 0.0;
            }
        } catch (Throwable e) {
        }

        // Firework boosts within 5 s, or real boosts within 4.5 s, exempt the tick. Damage within
        // 1.5 s exempts it only during the first 40 air ticks.
        try {
            long nowMs = System.currentTimeMillis();
            boolean boosted = nowMs - data.getLastFireworkBoost() < 5000L
                    || nowMs - data.getLastRealFireworkBoost() < 4500L;
            if (boosted) {
                lastBallisticClientDy = Double.NaN;
                ballisticDrift = 0.0;
                clampStreak = 0;
                flatHoverStreak = 0;
                lastAirDy = Double.NaN;
                data.decrementBuffer(new String(decryptString("")), 0.5);
                data.decrementBuffer(new String(decryptString("")), 0.5);
                return;
            }

            boolean recentDamage = data.getLastDamageTime() > 0L
                    && nowMs - data.getLastDamageTime() < 1500L
                    && data.getAirTicks() < 40;
            if (recentDamage) {
                lastBallisticClientDy = Double.NaN;
                ballisticDrift = 0.0;
                clampStreak = 0;
                flatHoverStreak = 0;
                lastAirDy = Double.NaN;
                data.decrementBuffer(new String(decryptString("")), 0.5);
                data.decrementBuffer(new String(decryptString("")), 0.5);
                return;
            }
        } catch (Throwable e) {
        }

        boolean elytraTransition = false;

        try {
            long nowMs = System.currentTimeMillis();
            // Long.MAX_VALUE stands for no recorded landing, which keeps the 2.5 s transition
            // window closed.
            long landingAge = data.getElytraLandingTime() > 0L ? nowMs - data.getElytraLandingTime() : Long.MAX_VALUE;
            elytraTransition = landingAge < 2500L && !player.isGliding();
        } catch (Throwable e) {
        }

        // The span is negative when the gap exceeds 900 ms and above 1.5 when it exceeds 75 ms.
        // Both cases decay and stop. This call happens after the exemption returns, so a tick
        // following an exempt stretch longer than 75 ms is usually skipped as well.
        double spanTicks = computeTickSpan(ctx);
        if (spanTicks < 0.0 || spanTicks > 1.5) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        // The ground-state pattern block runs only for players free of slow falling, levitation,
        // water, climbables and lava at the feet or eyes.
        if (ctx != null
                && !player.isGliding()
                && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !player.isInWater()
                && !inWaterOrClimbable(player)
                && player.getLocation().getBlock().getType() != Material.LAVA
                && player.getEyeLocation().getBlock().getType() != Material.LAVA) {
            // Client ground accepts any of the predicted, client or server flags. The verified
            // ground below drops the client flag, because the client can set it at will.
            boolean clientGround = ctx.afterRef() != null && ctx.afterRef().onGround
                    || data.isClientOnGround() || data.isServerOnGround();
            boolean firmGround = data.isServerOnGround() && data.getAirTicks() <= 0;
            boolean onSoulSurface = onSoulSandBelow(player);
            boolean partialSupport = nearSolidBlock(player) || hasSupportAround(player);
            // Soul sand or partial support counts as firm ground. It clears every hover streak and
            // the no-ground counter, and decays two buffers.
            if (onSoulSurface || partialSupport) {
                firmGround = true;
                flatHoverStreak = 0;
                stableHoverCount = 0;
                hoverGlideStreak = 0;
                airNoGroundTicks = 0;
                data.decrementBuffer(new String(decryptString("")), 0.8);
                data.decrementBuffer(new String(decryptString("")), 0.9);
            }

            boolean verifiedGround = ctx.afterRef() != null && ctx.afterRef().onGround || data.isServerOnGround();
            if (!verifiedGround && !firmGround) {
                if (airNoGroundTicks < 100000) {
                    airNoGroundTicks++;
                }
            } else {
                airNoGroundTicks = 0;
                hoverGlideStreak = 0;
            }

            double gDy = ctx.clientDy();
            double gDh = Math.hypot(ctx.clientDx(), ctx.clientDz());
            // gAir is the smaller of the recorded air ticks and the local no-ground count, with a
            // minimum of one. For example, 30 air ticks with 5 no-ground ticks gives 5.
            int gAir = Math.max(Math.min(data.getAirTicks(), airNoGroundTicks), 1);
            // Scoring needs 3 or more air ticks, or a level, fast move (|dy| at most 0.03, speed
            // 0.15 or more) with no client ground claim at all.
            if (!firmGround && !onSoulSurface && (gAir >= 3 || !clientGround && Math.abs(gDy) <= 0.03 && gDh >= 0.15)) {
                // A flat hover needs two consecutive ticks with |dy| at most 0.04 after 4 air
                // ticks.
                boolean flatHoverCandidate = gAir >= 4 && Math.abs(gDy) <= 0.04 && gDh >= 0.0 && gDh < 0.75;
                flatHoverStreak = flatHoverCandidate ? flatHoverStreak + 1 : 0;
                boolean flatHover = flatHoverStreak >= 2;
                // Here the stable hover run uses a tighter 0.035 speed tolerance than the early
                // block, and any non-candidate tick resets it.
                boolean stableHoverCandidate = gAir >= 8 && Math.abs(gDy) <= 0.035 && gDh >= 0.05 && gDh <= 0.55;
                if (stableHoverCandidate) {
                    if (!Double.isNaN(stableHoverDh) && Math.abs(gDh - stableHoverDh) <= 0.035) {
                        stableHoverCount++;
                    } else {
                        stableHoverCount = 1;
                    }

                    stableHoverDh = gDh;
                } else {
                    stableHoverCount = 0;
                    stableHoverDh = Double.NaN;
                }

                boolean stableHover = stableHoverCount >= 3;
                // Bunny-hop-like ticks are fast, short-lived and falling faster than 0.18. They
                // are excluded from the slow-fall and hover-glide patterns.
                boolean bhopLike = !flatHover && !stableHover && gDh >= 0.18 && gAir <= 18 && gDy < -0.18;
                // The two slow-fall windows cover falls of 0.02 to 0.32 below 0.22 speed after 8
                // ticks, and falls of 0.02 to 0.18 below 0.18 speed after 6 ticks.
                boolean slowFall = !bhopLike && gAir >= 8 && gDy < -0.02 && gDy > -0.32 && gDh < 0.22;
                boolean verySlowFall = !bhopLike && gAir >= 6 && gDy < -0.02 && gDy > -0.18 && gDh < 0.18;
                // A jump or recent arc is any of the first 24 air ticks, or a jump counter between
                // 1 and 24.
                boolean jumpOrRecentArc = gAir > 0 && gAir <= 24
                        || data.getJumpTicks() > 0 && data.getJumpTicks() <= 24;
                // The fall counts as accelerating under gravity when dy dropped by more than 0.018
                // since the last airborne tick. A genuine hover glide should not do this.
                boolean gravityAccelerating = !Double.isNaN(lastAirDy) && gDy < lastAirDy - 0.018;
                // A hover glide descends steadily at 0.05 to 0.105 per tick after 28 or more air
                // ticks, without verified ground. Each tick must stay within 0.022 of the previous
                // one, and six such ticks confirm it.
                boolean hoverGlideCandidate = !jumpOrRecentArc && !gravityAccelerating && !bhopLike && !verifiedGround
                        && gDy <= -0.05 && gDy >= -0.105 && gDh >= 0.04 && gDh < 0.55 && gAir >= 28;
                if (hoverGlideCandidate) {
                    if (!Double.isNaN(lastAirDy) && Math.abs(gDy - lastAirDy) <= 0.022) {
                        hoverGlideStreak++;
                    } else {
                        hoverGlideStreak = 1;
                    }
                } else {
                    hoverGlideStreak = 0;
                }

                boolean hoverGlide = hoverGlideStreak >= 6;
                // This window of falls from 0.09 to 0.165 is where the clamp streak and the hover
                // variant below look for repeated or alternating values.
                boolean vulcanDyWindow = gDy <= -0.09 && gDy >= -0.165;
                // Falls within 16 air ticks of a recent jump are treated as part of the jump arc.
                // They reset the clamp streak instead of feeding it.
                boolean jumpArcFall = gAir > 0 && gAir <= 16 && data.getJumpTicks() > 0 && data.getJumpTicks() < 18;
                boolean clampRange = !jumpArcFall && gAir >= 6 && gDy <= -0.03 && gDy > -0.3 && gDh >= 0.02 && gDh <= 0.75;
                boolean clampFlat = false;
                boolean vulcanAlt = false;
                // Repeated clamped fall speeds, or alternation between two fixed values.
                if (clampRange && spanTicks <= 1.35) {
                    // The streak grows when dy repeats within 0.028 inside the window, or
                    // alternates between near -0.1 and near -0.155. For example, -0.10 followed by
                    // -0.15 differs by 0.05, which is too much for a repeat, but it matches the
                    // alternation, so the streak grows and the alternation flag is set.
                    if (!Double.isNaN(lastAirDy)) {
                        double dDiff = Math.abs(gDy - lastAirDy);
                        if (dDiff <= 0.028 && vulcanDyWindow) {
                            clampStreak++;
                        } else if (vulcanDyWindow && (Math.abs(lastAirDy - -0.1) <= 0.02
                                && Math.abs(gDy - -0.155) <= 0.025 || Math.abs(lastAirDy - -0.155) <= 0.025
                                && Math.abs(gDy - -0.1) <= 0.02)) {
                            clampStreak++;
                            vulcanAlt = true;
                        } else {
                            clampStreak = Math.max(0, clampStreak - 1);
                        }
                    } else if (vulcanDyWindow) {
                        // Without a previous value, a tick inside the window starts the streak at
                        // one.
                        clampStreak = 1;
                    } else {
                        clampStreak = 0;
                    }

                    // Four clamped ticks make a clamp-flat pattern. Spans above 1.35 skip the
                    // clamp test and decay the streak instead.
                    clampFlat = clampStreak >= 4;
                } else if (jumpArcFall) {
                    clampStreak = 0;
                } else {
                    clampStreak = Math.max(0, clampStreak - 1);
                }

                // The previous airborne dy is updated on every scored tick, whichever patterns
                // matched.
                lastAirDy = gDy;
                // The hover variant needs four clamped ticks, or three when the last step matched
                // the alternation, after 8 air ticks at speeds between 0.02 and 0.55.
                boolean vulcanHover = !jumpArcFall && gAir >= 8 && vulcanDyWindow && gDh >= 0.02 && gDh <= 0.55
                        && (clampStreak >= 4 || vulcanAlt && clampStreak >= 3);
                // Horizontal speed above 0.92 after 6 air ticks is scored separately. It is
                // skipped for likely elytra flight, recent damage or velocity, recent block
                // placement and partial support.
                boolean blatantHorizontalFly = gDh > 0.92 && gAir >= 6;
                boolean wearingElytra = false;
                try {
                    ItemStack chest = player.getInventory().getChestplate();
                    wearingElytra = chest != null && chest.getType() == Material.ELYTRA;
                } catch (Throwable e) {
                }

                boolean likelyElytraFlight = wearingElytra && !clientGround && gAir >= 8 && gDy < 0.15;
                long sincePlaceFly = System.currentTimeMillis() - data.getLastBlockPlace();
                boolean recentVelOrPlace = data.wasRecentlyDamaged() || sincePlaceFly < 500L || data.isVelocityExempt();
                // A blatant horizontal alert needs only two qualifying ticks (1.6 each against
                // 3.0). It returns before the hover scoring, so the same tick is not also scored
                // as a hover.
                if (blatantHorizontalFly && !likelyElytraFlight && !recentVelOrPlace
                        && !partialSupport && Math.abs(gDy) < 0.55) {
                    data.incrementBuffer(new String(decryptString("")), 1.6);
                    if (data.getBuffer(new String(decryptString(""))) >= 3.0) {
                        plugin().sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), gDh, gDy, gAir), null);
                        data.setBuffer(new String(decryptString("")), 0.4);
                        clampStreak = 0;
                        return;
                    }
                }

                // With no pattern the buffer decays by 0.4, or by 0.85 for fast falls and bunny
                // hops, which are clearly not hovering.
                if (!flatHover && !stableHover && !slowFall && !verySlowFall
                        && !hoverGlide && !vulcanHover && !clampFlat) {
                    if (!(gDy < -0.35) && !bhopLike) {
                        data.decrementBuffer(new String(decryptString("")), 0.4);
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.85);
                    }
                } else {
                    // Each pattern has its own add and threshold, taken in priority order. For
                    // example, a stable hover adds 2.6 against a need of 2.8 and so alerts on its
                    // second qualifying tick. A generic slow fall adds 0.9 against 8.0.
                    double add;
                    if (stableHover) {
                        add = 2.6;
                    } else if (flatHover) {
                        add = 2.2;
                    } else if (vulcanHover) {
                        add = 1.15;
                    } else if (hoverGlide) {
                        add = 1.05;
                    } else if (verySlowFall) {
                        add = 1.0;
                    } else if (clampFlat) {
                        add = 1.15;
                    } else {
                        add = 0.9;
                    }

                    data.incrementBuffer(new String(decryptString("")), add);
                    // The second buffer receives 70 percent of the add. It alerts at 2.5 for a
                    // stable hover and at 4.0 otherwise.
                    data.incrementBuffer(new String(decryptString("")), add * 0.7);
                    double need;
                    if (stableHover) {
                        need = 2.8;
                    } else if (flatHover) {
                        need = 3.2;
                    } else if (vulcanHover) {
                        need = 6.0;
                    } else if (hoverGlide) {
                        need = 8.0;
                    } else if (verySlowFall) {
                        need = 7.0;
                    } else if (clampFlat) {
                        need = 6.5;
                    } else {
                        need = 8.0;
                    }

                    if (data.getBuffer(new String(decryptString(""))) >= need
                            || data.getBuffer(new String(decryptString(""))) >= (stableHover ? 2.5 : 4.0)) {
                        // The reported tag checks hover glide before the hover variant, while the
                        // add and need tables check the hover variant first. A tick matching both
                        // is scored as one pattern and labeled as the other.
                        String tag = stableHover
                                ? new String(decryptString(""))
                                : flatHover
                                ? new String(decryptString(""))
                                : hoverGlide
                                ? new String(decryptString(""))
                                : vulcanHover
                                ? new String(decryptString(""))
                                : verySlowFall
                                ? new String(decryptString(""))
                                : clampFlat
                                ? new String(decryptString(""))
                                : new String(decryptString(""));
                        plugin().sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), tag, gDy, gDh, gAir), null);
                        // After an alert, the first buffer drops to 0.35 and the second keeps 30
                        // percent of its value with a floor of 0.35. Every hover streak restarts.
                        data.setBuffer(new String(decryptString("")), 0.35);
                        data.setBuffer(new String(decryptString("")),
                                Math.max(0.35, data.getBuffer(new String(decryptString(""))) * 0.3));
                        clampStreak = 0;
                        flatHoverStreak = 0;
                        stableHoverCount = 0;
                        hoverGlideStreak = 0;
                    }
                }
            } else {
                // Too little air or a firm landing clears all pattern streaks, but the no-ground
                // counter is kept.
                clampStreak = 0;
                flatHoverStreak = 0;
                stableHoverCount = 0;
                hoverGlideStreak = 0;
                stableHoverDh = Double.NaN;
                lastAirDy = Double.NaN;
            }
        } else {
            // When the block is skipped because of glide, potions, water or lava, all streaks, the
            // no-ground counter and the residual count are reset.
            clampStreak = 0;
            flatHoverStreak = 0;
            stableHoverCount = 0;
            hoverGlideStreak = 0;
            airNoGroundTicks = 0;
            stableHoverDh = Double.NaN;
            simResidualCount = 0;
            lastAirDy = Double.NaN;
        }

        if (nearSolidBlock(player)) {
            data.decrementBuffer(new String(decryptString("")), 0.7);
            return;
        }

        // The support scan is cached per tick in cachedSupportTick and cachedSupportResult, so
        // repeat calls within one tick reuse the result.
        boolean nearSupport;
        int tickNow = data.getTickCount();
        if (tickNow == cachedSupportTick) {
            nearSupport = cachedSupportResult;
        } else {
            nearSupport = hasSupportBelow(player, 0.55);
            cachedSupportTick = tickNow;
            cachedSupportResult = nearSupport;
        }

        int air = data.getAirTicks();
        // The air phase recorded in PlayerData counts either the API ground flag or support within
        // 0.55 blocks as grounded.
        data.noteAirPhase(air, player.isOnGround() || nearSupport, tickNow);
        boolean clientGroundNow = ctx != null && ctx.afterRef() != null && ctx.afterRef().onGround;
        int jumpTicksNow = 0;

        try {
            jumpTicksNow = data.getJumpTicks();
        } catch (Throwable e) {
        }

        boolean jumpArcBallistic = air > 0 && air <= 28 && jumpTicksNow > 0 && jumpTicksNow < 28;
        double serverFall = 0.0;

        try {
            serverFall = Math.max(data.getServerFallDistance(), player.getFallDistance());
        } catch (Throwable e) {
        }

        // Falls shorter than 4.5 blocks within 36 air ticks are never tested for gravity drift.
        // Short drops, step-downs and landings are too noisy for this test.
        boolean shortFall = serverFall < 4.5 && air < 36;
        boolean slowVerticalSettle = false;

        try {
            if (ctx != null) {
                double dyB = ctx.clientDy();
                double dhB = Math.hypot(ctx.clientDx(), ctx.clientDz());
                // Nearly stationary ticks (|dy| at most 0.06, speed at most 0.12) reset the
                // gravity base, so a gentle settle onto a block is not read as resisting gravity.
                slowVerticalSettle = Math.abs(dyB) <= 0.06 && dhB <= 0.12;
            }
        } catch (Throwable e) {
        }

        // Web contact or web touch within 120 ticks is also enough to reset the base.
        boolean recentWebPhase = data.getTickCount() - lastWebContactTick >= 0 && data.getTickCount() - lastWebContactTick <= 120
                || data.getTickCount() - lastWebTick >= 0 && data.getTickCount() - lastWebTick <= 120;
        boolean ballisticResetState = ctx == null
                || clientGroundNow
                || isBallisticExempt(player)
                || isLevitating(player)
                || jumpArcBallistic
                || shortFall
                || slowVerticalSettle
                || recentWebPhase;
        // Compare the client's vertical speed against one vanilla gravity step from the last value.
        if (ballisticResetState) {
            lastBallisticClientDy = Double.NaN;
            ballisticDrift = 0.0;
        } else if (!nearSupport && air >= 8 && !data.isOnSlabOrStair() && !(spanTicks > 1.4) && !elytraTransition && !player.isGliding()) {
            // The drift test needs 8 air ticks with no support, no slab or stair, a span of 1.4 or
            // less and no elytra transition.
            double clientDyNow = ctx.clientDy();
            if (Double.isNaN(lastBallisticClientDy)) {
                lastBallisticClientDy = clientDyNow;
                ballisticDrift = 0.0;
            } else {
                // One vanilla gravity step subtracts 0.08 and then applies 0.98 drag. For example,
                // a base of 0.0 predicts -0.0784, so a client dy of -0.02 drifts 0.0584 above it,
                // which is more than 0.055.
                double predictedVelY = (lastBallisticClientDy - 0.08) * 0.98;
                double drift = clientDyNow - predictedVelY;
                // Dividing by the span keeps a delayed packet covering two ticks from counting
                // double drift.
                drift /= Math.max(1.0, spanTicks);
                if (drift > 0.055) {
                    // On a drifting tick the base advances to the prediction rather than the
                    // client value. The next tick is then judged against continued gravity, and
                    // repeated floating keeps adding up.
                    lastBallisticClientDy = predictedVelY;
                    ballisticDrift += drift;
                    if (ballisticDrift >= 3.8) {
                        // Drift is at least 3.8 here, so 1.8 times it always exceeds 1.6, and the
                        // add is 1.6.
                        data.incrementBuffer(new String(decryptString("")), Math.min(1.6, ballisticDrift * 1.8));
                        boolean longFall = air > 100 || serverFall >= 12.0;
                        // An alert needs a deep fall (36 air ticks and 6 blocks). It also needs
                        // the buffer at 4.5, lowered to 3.8 for falls longer than 100 ticks or 12
                        // blocks.
                        double threshold = longFall ? 3.8 : 4.5;
                        boolean deepFall = air >= 36 && serverFall >= 6.0;
                        if (deepFall
                                && data.getBuffer(new String(decryptString(""))) >= threshold
                                && !nearSupport
                                && !shortFall) {
                            plugin().sendAlert(player, new String(decryptString("")),
                                    String.format(new String(decryptString("")), ballisticDrift, air), null);
                            data.setBuffer(new String(decryptString("")), 0.45);
                        }

                        // Drift is cut to 35 percent once it reaches 3.8, alert or not, so a
                        // continued float needs fresh drift before the next add.
                        ballisticDrift = Math.max(0.0, ballisticDrift * 0.35);
                    }
                } else {
                    // A tick that matches gravity makes the client value the new base and pays
                    // drift down by 0.22.
                    lastBallisticClientDy = clientDyNow;
                    ballisticDrift = Math.max(0.0, ballisticDrift - 0.22);
                }
            }
        } else {
            // Ineligible ticks drop the base and pay drift down faster, by 0.4.
            lastBallisticClientDy = Double.NaN;
            ballisticDrift = Math.max(0.0, ballisticDrift - 0.4);
        }

        // The residual tests compare the client dy with the engine's predicted dy. They run only
        // when the world is known, no protection domain applies, there is no elytra transition and
        // no soul sand below.
        if (ctx != null && ctx.worldKnown() && ctx.unprotectedDomain() == ProtectionDomain.NONE
                && !elytraTransition && !onSoulSandBelow(player)) {
            double dyNow = ctx.clientDy();
            double dhNow = Math.hypot(ctx.clientDx(), ctx.clientDz());
            double predDy = ctx.predictedDy();
            double residualV = Math.abs(dyNow - predDy);
            // The ground claim is taken from the input packet, falling back to the client ground
            // flag when the packet does not claim ground.
            boolean packetGround = ctx.input() != null && ctx.input().onGround();
            if (!packetGround) {
                packetGround = data.isClientOnGround();
            }

            boolean predGround = ctx.afterRef() != null && ctx.afterRef().onGround;
            WorldCache cache = data.getWorldCache();
            boolean simSupport = false;
            if (cache != null && ctx.input() != null) {
                // Simulated support is looked up in the world cache at the packet position, which
                // is where the client claims to be.
                simSupport = BlockSupport.hasSupportBelow(cache, ctx.input().x(), ctx.input().y(), ctx.input().z());
            }

            boolean noSimSupport = !simSupport && !predGround;
            long sincePlaceFly = System.currentTimeMillis() - data.getLastBlockPlace();
            // A ground claim without simulated support after 6 air ticks, with small vertical
            // movement and a residual of at least 0.06, is scored. Blocks placed within 700 ms are
            // excluded. For example, speed 0.1 and residual 0.12 add 1.25 + 0.35 + 0.45 = 2.05.
            if (packetGround && noSimSupport && air >= 6 && Math.abs(dyNow) <= 0.28 && residualV >= 0.06 && sincePlaceFly >= 700L) {
                double add = 1.25;
                if (dhNow >= 0.08) {
                    add += 0.35;
                }

                if (residualV >= 0.1) {
                    add += 0.45;
                }

                data.incrementBuffer(new String(decryptString("")), add);
                data.incrementBuffer(new String(decryptString("")), add * 0.8);
                if (data.getBuffer(new String(decryptString(""))) >= 3.5
                        || data.getBuffer(new String(decryptString(""))) >= 4.0) {
                    plugin().sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), dyNow, dhNow, air, residualV), null);
                    data.setBuffer(new String(decryptString("")), 0.45);
                    data.setBuffer(new String(decryptString("")), 0.5);
                }
            } else if (!packetGround && noSimSupport && air >= 14 && dyNow > -0.12 && dyNow < 0.06 && residualV >= 0.08
                    && (air > 16 || !(dyNow > -0.05) || !(dyNow < 0.12))) {
                simResidualCount++;
                double add = 0.85;
                if (dhNow >= 0.18 && dhNow <= 0.4 && Math.abs(dyNow) <= 0.02) {
                    add += 0.55;
                }

                if (residualV >= 0.14) {
                    add += 0.35;
                }

                // The fourth consecutive residual tick adds 0.5 more. An alert also needs five
                // ticks, so a single large residual cannot alert on its own.
                if (simResidualCount >= 4) {
                    add += 0.5;
                }

                data.incrementBuffer(new String(decryptString("")), add);
                if (simResidualCount >= 5 && data.getBuffer(new String(decryptString(""))) >= 4.0) {
                    plugin().sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), dyNow, predDy, dhNow, air, residualV), null);
                    data.setBuffer(new String(decryptString("")), 1.0);
                    simResidualCount = 0;
                }
            } else if (!packetGround && noSimSupport && air >= 10 && dyNow <= -0.09 && dyNow >= -0.165 && residualV >= 0.1 && (data.getJumpTicks() <= 0 || data.getJumpTicks() >= 18)) {
                simResidualCount = Math.max(0, simResidualCount - 1);
                double vAdd = 1.05;
                if (residualV >= 0.16) {
                    vAdd += 0.35;
                }

                data.incrementBuffer(new String(decryptString("")), vAdd);
                data.incrementBuffer(new String(decryptString("")), vAdd * 0.75);
                if (data.getBuffer(new String(decryptString(""))) >= 5.5
                        || data.getBuffer(new String(decryptString(""))) >= 6.0) {
                    plugin().sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), dyNow, predDy, air, residualV), null);
                    data.setBuffer(new String(decryptString("")), 0.45);
                    data.setBuffer(new String(decryptString("")), 0.4);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.35);
                simResidualCount = Math.max(0, simResidualCount - 1);
            }
        }

        if (elytraTransition) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }

        // The prediction and candidate search below need a known world and no protection domain,
        // so everything else stops here with a small decay.
        if (ctx == null || !ctx.worldKnown() || ctx.unprotectedDomain() != ProtectionDomain.NONE) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        if (data.isTeleportExempt()) {
            return;
        }

        // The candidate search needs both the pre-move position and the packet destination, and it
        // returns quietly when either is missing.
        Location from = null;
        Location to = null;
        if (ctx.before() != null && ctx.before().initialized) {
            from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }

        if (ctx.input() != null) {
            to = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        }

        if (from == null || to == null) {
            return;
        }

        double clientDx = ctx.clientDx();
        double clientDy = ctx.clientDy();
        double clientDz = ctx.clientDz();
        double dh = Math.hypot(clientDx, clientDz);
        double jumpBase = getJumpBaseVelocity(player);
        // The best deviations start from the main prediction, so the candidates can only lower
        // them.
        double bestDevH = Math.hypot(clientDx - ctx.predictedDx(), clientDz - ctx.predictedDz());
        double bestDevV = Math.abs(clientDy - ctx.predictedDy());
        PhysicsMode physics = resolvePhysics(player, data);

        // The search context mirrors the player's current and last declared sneak and sprint
        // states. Either one counts, so a mismatch between the server and client flags widens the
        // search instead of failing it.
        MovementContext2 searchCtx = new MovementContext2();
        searchCtx.player = player;
        searchCtx.data = data;
        searchCtx.physics = physics;
        searchCtx.from = from;
        searchCtx.to = to;
        searchCtx.world = data.getWorldCache();
        searchCtx.onGround = data.isActuallyOnGround();
        searchCtx.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        searchCtx.sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        searchCtx.baseYaw = player.getLocation().getYaw();
        searchCtx.expandedCandidateLimit = 48;
        searchCtx.budget = data.simulationBudget();
        // The search is seeded with the simulation velocity stored in PlayerData and the pre-move
        // position.
        MovementState seed = new MovementState();
        seed.velX = data.getSimVelX();
        seed.velY = data.getSimVelY();
        seed.velZ = data.getSimVelZ();
        seed.posX = from.getX();
        seed.posY = from.getY();
        seed.posZ = from.getZ();
        seed.yaw = searchCtx.baseYaw;
        seed.sneak = searchCtx.sneaking;
        seed.sprint = searchCtx.sprinting;
        groundAirSearch.setMaxCandidates(48);
        List<MovementState> candidates = groundAirSearch.search(searchCtx, seed);

        for (MovementState c : candidates) {
            if (c == null) {
                continue;
            }

            double vx = c.velX;
            double vy = c.velY;
            double vz = c.velZ;
            // For jump candidates, vertical speed becomes the jump base velocity, and sprint jumps
            // gain 0.2 along the facing. For example, yaw 90 gives sin 1, so vx drops by 0.2.
            if (c.jump) {
                vy = jumpBase;
                if (c.sprint) {
                    double rad = Math.toRadians(c.yaw);
                    vx -= Math.sin(rad) * 0.2;
                    vz += Math.cos(rad) * 0.2;
                }
            }

            // The horizontal and vertical minimums are kept independently, so the best of each may
            // come from different candidates.
            double devH = Math.hypot(clientDx - vx, clientDz - vz);
            double devV = Math.abs(clientDy - vy);
            if (devH < bestDevH) {
                bestDevH = devH;
            }

            if (devV < bestDevV) {
                bestDevV = devV;
            }
        }

        // Uncertainty starts from two buffers, each floored at 0.003. It is then raised to the
        // PlayerData uncertainty and to the tolerance the prediction used.
        double uncH = Math.max(minHorizontalUncertainty, data.getBuffer(new String(decryptString(""))));
        double uncV = Math.max(minVerticalUncertainty, data.getBuffer(new String(decryptString(""))));
        if (data.uncertainty() != null) {
            uncH = Math.max(uncH, data.uncertainty().horizontal());
            uncV = Math.max(uncV, data.uncertainty().vertical());
        }

        double tolerance = Math.max(0.0, ctx.toleranceUsed());
        uncH = Math.max(uncH, tolerance);
        uncV = Math.max(uncV, tolerance);
        // Late packets widen the uncertainty by the excess span. For example, a span of 1.3 gives
        // 0.3, which adds 0.18 vertically and 0.105 horizontally.
        if (spanTicks > 1.15) {
            double spanOver = Math.min(0.5, spanTicks - 1.0);
            uncV += spanOver * 0.6;
            uncH += spanOver * 0.35;
        }

        if (air <= 12 && clientDy <= 0.0) {
            uncV += 0.01;
        }

        // Falls faster than 0.2 with low speed widen the vertical uncertainty. For example, dy
        // -0.5 adds min(0.8, 0.35) = 0.35, and 20 air ticks add a further min(0.4, 0.2) = 0.2.
        if (clientDy < -0.2 && dh < 0.45) {
            uncV += Math.min(0.8, 0.2 + Math.abs(clientDy) * 0.3);
            if (air > 12) {
                uncV += Math.min(0.4, (air - 12) * 0.025);
            }
        }

        if (elytraTransition) {
            uncV += 0.45;
            uncH += 0.25;
        }

        // Hover-like movement is level (|dy| at most 0.04) after 3 air ticks at speed 0.1 or more.
        // A stable horizontal hover, which is tighter and off the ground, is always also
        // hover-like.
        boolean hoverLike = air >= 3 && Math.abs(clientDy) <= 0.04 && dh >= 0.1;
        boolean stableHorizontalHover = air >= 4 && Math.abs(clientDy) <= 0.02 && dh >= 0.18 && dh <= 0.42 && !player.isOnGround();
        if (stableHorizontalHover) {
            hoverLike = true;
        }

        // Hover handling is disabled while gliding and for 3 s after an elytra landing, since
        // speed is still bleeding off then.
        if (player.isGliding() || data.getElytraLandingTime() > 0L && System.currentTimeMillis() - data.getElytraLandingTime() < 3000L) {
            hoverLike = false;
            stableHorizontalHover = false;
        }

        // Sustained lift is any rise above 0.02 after two air ticks that does not match a point on
        // the vanilla jump arc.
        boolean sustainedLift = air >= 2 && clientDy > 0.02 && !matchesVanillaJump(clientDy, air, jumpBase);
        if (nearSupport && !hoverLike && !sustainedLift && clientDy <= 0.0) {
            uncV += 0.03;
        }

        double verticalExcess = clientDy - ctx.predictedDy();
        // The vertical threshold is half the vertical uncertainty, with a minimum of 0.06. For
        // example, uncV 0.1 gives 0.06. A dy of 0.3 against a prediction of 0.1 then exceeds it by
        // 0.2, which at speed 0.1 counts as pure vertical flight.
        double verticalPredictionThreshold = Math.max(0.06, uncV * 0.5);
        boolean vanillaJumpBallistic = matchesVanillaJump(clientDy, air, jumpBase);
        boolean pureVerticalFly = air >= 2 && !vanillaJumpBallistic && verticalExcess > verticalPredictionThreshold && dh < 0.25 && clientDy > 0.2;
        // Blatant vertical flight needs a rise of at least 0.42 that is off the jump arc and
        // tolerates speeds up to 0.4.
        boolean blatantVerticalFly = air >= 2 && !vanillaJumpBallistic && clientDy >= 0.42 && verticalExcess > Math.max(0.05, verticalPredictionThreshold) && dh < 0.4;
        if (pureVerticalFly || blatantVerticalFly) {
            double hardAdd = blatantVerticalFly ? 2.5 : 1.7;
            data.incrementBuffer(new String(decryptString("")), hardAdd);
            // With thresholds of 0.7 and 1.0 below the add, the first qualifying tick usually
            // reaches sendFlightAlert and returns. The alert itself still depends on the gates in
            // sendFlightAlert.
            double thr = blatantVerticalFly ? 0.7 : 1.0;
            if (data.getBuffer(new String(decryptString(""))) >= thr) {
                sendFlightAlert(player, ctx, clientDy, dh, air, Math.max(bestDevV, verticalExcess),
                        blatantVerticalFly ? new String(decryptString("")) : new String(decryptString("")));
                return;
            }
        }

        double excessH = Math.max(0.0, bestDevH - uncH);
        double excessV = Math.max(0.0, bestDevV - uncV);
        // Committed falls (dy below -0.55 after 8 ticks with little speed) and deep falls (dy
        // below -1.2 after 40 ticks) are accepted with much larger vertical and horizontal excess.
        boolean committedFreeFall = air >= 8 && clientDy < -0.55 && dh < 0.45 && !onClimbableNow && data.getBuffer(new String(decryptString(""))) <= 0.0;
        boolean deepFreeFall = air >= 40 && clientDy < -1.2 && dh < 0.55 && !onClimbableNow;
        boolean localInsideLegalSpace = excessH <= 0.0 && excessV <= 0.0;
        if (committedFreeFall && excessV < 0.85 && excessH < 0.4) {
            localInsideLegalSpace = true;
        }

        if (deepFreeFall && excessV < 1.6 && excessH < 0.55) {
            localInsideLegalSpace = true;
        }

        // A second verdict is produced by DeviationEvaluator from the observed and simulated
        // samples, using the same uncertainties.
        MovementDelta facadeUncertainty = new MovementDelta();
        facadeUncertainty.addHorizontal(uncH, new String(decryptString("")));
        facadeUncertainty.addVertical(uncV, new String(decryptString("")));
        ResidualSample observedResidual = new ResidualSample(tickNow, 0L, System.nanoTime(), 0,
                clientDx, clientDy, clientDz, 0.0F, 0.0F, 0.0, 0.0, 0.0, clientGroundNow,
                searchCtx.sprinting, searchCtx.sneaking, false, data.getPing(), 0, 0L, false, false);
        ResidualSample simulatedResidual = new ResidualSample(tickNow, 0L, System.nanoTime(), 0,
                clientDx - bestDevH, ctx.predictedDy(), clientDz, 0.0F, 0.0F, 0.0, 0.0, 0.0,
                clientGroundNow, searchCtx.sprinting, searchCtx.sneaking, false, data.getPing(), 0, 0L, false, false);
        DeviationEvaluator.EvaluationResult facadeResult = DeviationEvaluator.evaluate(
                observedResidual, simulatedResidual, facadeUncertainty, 0.0,
                new String(decryptString("")));
        // Each call records whether the local and evaluator verdicts agree, under the check name.
        CheckStats.recordFacadeShadow(this.name(), localInsideLegalSpace, facadeResult.insideLegalSpace);
        if (facadeResult.evidence != null) {
            // The risk engine decides an action from the evaluator evidence. That action is
            // applied only when the local verdict also places the move outside the legal space, so
            // the risk path cannot act alone.
            RiskEngine.RiskAction riskAction = RiskEngine.instance().decide(player.getUniqueId().toString(), facadeResult.evidence);
            boolean riskFlagged = riskAction != RiskEngine.RiskAction.NONE && riskAction != RiskEngine.RiskAction.LOG;
            CheckStats.recordFacadeShadow("risk." + this.name(), localInsideLegalSpace, !riskFlagged);
            if (riskFlagged && !localInsideLegalSpace) {
                RiskEngine.instance().apply(riskAction, player, data, player.getLocation());
            }
        }

        // A configuration flag, false by default, chooses whether the evaluator or the local
        // verdict governs the rest of this method.
        boolean facadeAuthoritative = plugin().getConfig().getBoolean(
                new String(decryptString("")), false);
        boolean insideLegalSpace = facadeAuthoritative ? facadeResult.insideLegalSpace : localInsideLegalSpace;
        if (insideLegalSpace) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        if (vanillaJumpBallistic) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // Lift and hover multiply the combined excess by 1.55, or by 2.1 for a stable horizontal
        // hover, which also gets a floor of 0.1. For example, 0.05 becomes 0.0775, or 0.105.
        double excess = excessH + excessV;
        if (sustainedLift || hoverLike) {
            excess *= stableHorizontalHover ? 2.1 : 1.55;
        }

        if (stableHorizontalHover && excess < 0.08) {
            excess = Math.max(excess, 0.1);
        }

        if (pureVerticalFly) {
            excess *= 1.4;
        }

        // Example: an excess of 0.05 adds 0.75 + 0.5 + 1.0 = 2.25. An excess of 0.1 adds 0.75 +
        // 1.0 + 1.0 + 1.5 = 4.25, with 0.85 more for a slow vertical rise.
        double add = 0.75 + Math.min(2.0, excess * 10.0);
        if (excess >= 0.03) {
            add += 1.0;
        }

        if (excess >= 0.08) {
            add += 1.5;
        }

        if (clientDy > 0.1 && dh < 0.25 && air >= 3 && !vanillaJumpBallistic) {
            add += 0.85;
        }

        if (clientDy < -0.85) {
            // Fast falls need excess above a gate that rises with speed. For example, dy -1.5
            // gives 1.2, and 30 air ticks raise it to 1.45. Below the gate, the tick decays and
            // breaks the tag streak. Above it, the add shrinks to 20 percent.
            double freeFallExcessGate = clientDy < -1.8 ? 1.8 : clientDy < -1.2 ? 1.2 : 0.75;
            if (air >= 30) {
                freeFallExcessGate += 0.25;
            }

            if (excess < freeFallExcessGate) {
                data.decrementBuffer(new String(decryptString("")), 0.7);
                sameTagStreak = 0;
                return;
            }

            add *= 0.2;
        }

        // A small rise within the first 10 air ticks with little excess is tolerated as a jump
        // variant.
        if (air <= 10 && clientDy > 0.0 && clientDy < 0.5 && dh < 0.45 && excess < 0.15) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // The pattern check runs before the final add, so its buffer writes apply on the same tick
        // as the flight alert.
        checkDyPattern(player, data, clientDy, dh, air);
        data.incrementBuffer(new String(decryptString("")), add);
        sendFlightAlert(player, ctx, clientDy, dh, air, excess, new String(decryptString("")));
    }

    private static final double bufferDecaySmall = 0.8;
    private static final double halfBufferDecay = 0.5;
    private static final double halfBufferStep = 0.5;

    /**
     * Detects a fall speed that alternates between the two halves of the -0.2 to -0.08 window,
     * split at -0.14. One buffer holds the previous dy as a plain value, and another holds the
     * alternation score.
     */
    private void checkDyPattern(Player player, PlayerData data, double clientDy, double dh, int air) {
        // Grounded ticks, or fewer than two air ticks, clear both the stored dy and the score.
        if (air < 2 || player.isOnGround()) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        if (clientDy < -0.08 && clientDy > -0.2) {
            double patternBuffer = data.getBuffer(new String(decryptString("")));

            double lastDy = data.getBuffer(new String(decryptString("")));
            boolean matchesPattern = false;
            // A stored value of exactly 0.0 stands for no previous dy, so the first tick in the
            // window cannot match.
            if (lastDy != 0.0) {
                // For example, a previous -0.10 with a current -0.16 puts one on each side of
                // -0.14, so the tick matches and the score grows by 1.0.
                boolean currentHigh = clientDy < -0.14;

                boolean lastHigh = lastDy < -0.14;
                matchesPattern = currentHigh != lastHigh;
            }

            String lastDyKey = new String(decryptString(""));
            data.setBuffer(lastDyKey, clientDy);
            if (matchesPattern) {
                patternBuffer = patternBuffer + 1.0;
                data.setBuffer(new String(decryptString("")), patternBuffer);
                // Four net alternations alert. The score then drops to 0.5, and another buffer is
                // raised to at least 1.0.
                if (patternBuffer >= 4.0) {
                    Main main = plugin();
                    String alertName = new String(decryptString(""));
                    String alertFormat = new String(decryptString(""));
                    Object[] alertArgs = new Object[4];

                    alertArgs[0] = clientDy;
                    alertArgs[1] = lastDy;
                    alertArgs[2] = patternBuffer;
                    alertArgs[3] = air;
                    main.sendAlert(player, alertName, String.format(alertFormat, alertArgs), null);
                    data.setBuffer(new String(decryptString("")), 0.5);
                    data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.0));
                }
            } else {
                // A repeat on the same side pays the score down by 0.5 instead of clearing it.
                patternBuffer = Math.max(0.0, patternBuffer - 0.5);
                data.setBuffer(new String(decryptString("")), patternBuffer);
            }
        } else {
            // Leaving the window decays the score by 0.3 and clears the stored dy, so the next
            // alternation must start fresh.
            data.setBuffer(new String(decryptString("")), Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 0.3));
            data.setBuffer(new String(decryptString("")), 0.0);
        }
    }

    /**
     * Converts the time since the previous move into ticks of 50 ms. The result is floored at 1.0,
     * and -1.0 marks gaps above 900 ms. For example, 100 ms gives 2.0 and 30 ms gives 1.0.
     */
    private double computeTickSpan(TrafficContext ctx) {
        // The packet timestamp is preferred, and wall-clock time is used when there is no input.
        long packetTime = ctx != null && ctx.input() != null ? ctx.input().timestampPacket() : System.currentTimeMillis();

        long gap;
        if (lastPacketMoveTime > 0L) {
            gap = packetTime - lastPacketMoveTime;
        } else {
            gap = 50L;
        }

        // The stored timestamp is replaced on every call, including calls whose gap is then
        // rejected.
        lastPacketMoveTime = packetTime;
        if (gap < 1L) {
            gap = 1L;
        }

        return gap > 900L ? -1.0 : Math.max(1.0, gap / 50.0);
    }

    /**
     * The physics mode comes from the plugin's protocol profile for this player, with MODERN used
     * whenever the adapter, the profile or its physics field is missing.
     */
    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
        } else {
            return PhysicsMode.MODERN;
        }
    }

    /**
     * Returns true for any state in which vanilla gravity does not apply: climbing, swimming,
     * riptide, gliding, vehicles, flight, slow falling, levitation, water, lava at the feet or
     * eyes, and the listed feet materials. A missing world also counts as exempt.
     */
    private static boolean isBallisticExempt(Player player) {
        if (!player.isClimbing()
                && !player.isSwimming()
                && !player.isRiptiding()
                && !player.isGliding()
                && !player.isInsideVehicle()
                && !player.isFlying()) {
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                return true;
            }

            if (player.isInWater()) {
                return true;
            }

            Location location = player.getLocation();
            if (location != null && location.getWorld() != null) {
                Material feetMaterial = location.getBlock().getType();
                Material headMaterial = player.getEyeLocation().getBlock().getType();
                return feetMaterial == Material.LAVA
                        || headMaterial == Material.LAVA
                        || feetMaterial == Material.POWDER_SNOW
                        || feetMaterial == Material.BUBBLE_COLUMN
                        || feetMaterial == Material.COBWEB
                        || new String(decryptString("")).equals(feetMaterial.name());
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Per-tick cache for hasSupportBelow in checkFlightMovement, keyed by the tick count, which
     * starts at MIN_VALUE so the first call always computes.
     */
    private int cachedSupportTick = Integer.MIN_VALUE;
    private boolean cachedSupportResult;

    /**
     * Reports support within maxBelow blocks under the feet. It uses the world cache when that has
     * data, and otherwise probes live blocks. A missing world or a failing probe counts as
     * support.
     */
    private static boolean hasSupportBelow(Player player, double maxBelow) {
        Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            WorldCache world = null;

            try {
                PlayerData pd = null;
                Main plugin = Main.getInstance();
                if (plugin != null) {
                    pd = plugin.getData(player);
                }

                if (pd != null) {
                    world = pd.getWorldCache();
                }
            } catch (Throwable e) {
            }

            if (world != null && world.hasKnownData()) {
                return BlockSupport.hasSupportBelow(world, loc.getX(), loc.getY(), loc.getZ(), maxBelow);
            } else {
                // The live fallback probes a 3 by 3 grid at x and z offsets of -0.3, 0.3 and 0,
                // which covers the corners and centre of a player-width footprint.
                double[] xs = new double[3];

                xs[0] = -0.3;
                xs[1] = 0.3;
                xs[2] = 0.0;
                double[] xOffsets = xs;
                double[] zsBuf = new double[3];
                zsBuf[0] = -0.3;
                zsBuf[1] = 0.3;
                zsBuf[2] = 0.0;
                double[] zOffsets = zsBuf;
                // Layers are probed every 0.5 blocks starting 0.05 below the feet. For example,
                // with maxBelow 0.55 the layers are at -0.05 and -0.55, and the next layer at
                // -1.05 stops the loop.
                int steps = Math.max(1, (int) Math.ceil(maxBelow / 0.5));

                for (int s = 0; s <= steps; s++) {
                    double yOff = -0.05 - s * 0.5;
                    if (yOff < -maxBelow) {
                        break;
                    }

                    for (int xIdx = 0; xIdx < xOffsets.length; xIdx++) {
                        for (int zIdx = 0; zIdx < zOffsets.length; zIdx++) {
                            Material material;
                            try {
                                Location probe = loc.clone();
                                double xOffset = xOffsets[xIdx];

                                material = probe.add(xOffset, yOff, zOffsets[zIdx]).getBlock().getType();
                            } catch (Throwable ignored) {
                                return true;
                            }

                            // Fluids, climbables, webs, powder snow and bouncy or sticky blocks
                            // count as support alongside solid blocks, since each can hold or slow
                            // a player.
                            if (material != null && (
                                    material.isSolid()
                                            || material == Material.WATER
                                            || material == Material.LAVA
                                            || material == Material.LADDER
                                            || material == Material.VINE
                                            || material == Material.SCAFFOLDING
                                            || material == Material.COBWEB
                                            || material == Material.POWDER_SNOW
                                            || material == Material.SLIME_BLOCK
                                            || material == Material.HONEY_BLOCK
                                            || material == Material.BUBBLE_COLUMN
                            )) {
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Applies the tag run rule and a buffer gate, then sends the alert and may roll the player
     * back. The value passed as excessV is shown in the message only when it is positive.
     */
    private void sendFlightAlert(Player player, TrafficContext ctx, double dy, double dh, int air, double excessV, String tag) {
        // This tag only alerts after two consecutive ticks.
        if (new String(decryptString("")).equals(tag)) {
            int tick = data.getTickCount();
            if (lastTagTick == tick - 1) {
                sameTagStreak++;
            } else {
                sameTagStreak = 1;
            }

            lastTagTick = tick;
            if (sameTagStreak < 2) {
                return;
            }
        } else {
            // Any other tag breaks the run, so only uninterrupted ticks of the special tag
            // accumulate.
            sameTagStreak = 0;
            lastTagTick = Integer.MIN_VALUE;
        }

        // Every tag, including the elytra reasons, also needs one buffer at 4.5 or more before
        // anything is sent.
        if (data.getBuffer(new String(decryptString(""))) < 4.5) {
            return;
        }

        String info;
        if (excessV > 0.0) {
            String format = new String(decryptString(""));
            Object[] args = new Object[5];
            args[0] = tag;

            args[1] = dy;
            args[2] = dh;
            args[3] = air;
            args[4] = excessV;
            info = String.format(format, args);
        } else {
            String format = new String(decryptString(""));
            Object[] args = new Object[4];
            args[0] = tag;
            args[1] = dy;

            args[2] = dh;
            args[3] = air;
            info = String.format(format, args);
        }

        plugin().sendAlert(player, new String(decryptString("")), info, null);
        // After sending, that buffer is set to 1.2. About three more ticks of typical additions
        // are then needed before the next alert.
        data.setBuffer(new String(decryptString("")), 1.2);
        if (plugin().isRollbackEnabled()) {
            if (plugin().getRollbackManager() != null) {
                // Rollback applies only after 12 air ticks. It targets the pre-move position with
                // its yaw and pitch when available, and the current location otherwise.
                if (air >= 12) {
                    Location from = player.getLocation();
                    if (ctx != null && ctx.before() != null && ctx.before().initialized) {
                        from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z, ctx.before().yaw, ctx.before().pitch);
                    }

                    plugin().getRollbackManager().teleportToSafeLocation(player, data, from);
                }
            }
        }
    }

    /**
     * True for the cobweb material or one other material matched by name, so both count as web
     * wherever this helper is used.
     */
    private static boolean isCobwebLike(Material m) {
        if (m == null) {
            return false;
        } else {
            return m == Material.COBWEB || new String(decryptString("")).equals(m.name());
        }
    }

    /**
     * Scans every block overlapped by a 0.6 wide, 1.8 tall player box for web. The 1e-7 inset
     * keeps a box that only touches a block face from including that block. For example, x 10.3
     * spans floor(10.0000001) to floor(10.5999999), so only block 10 is scanned.
     */
    private static boolean insideWebBox(Player p, PlayerData pd) {
        Location loc = p.getLocation();
        if (loc != null && loc.getWorld() != null) {
            WorldCache world = pd != null ? pd.getWorldCache() : null;
            boolean useCache = world != null && world.hasKnownData();
            int minX = (int) Math.floor(loc.getX() - 0.3 + 1.0E-7);
            double baseX = loc.getX();
            double maxXEdge = baseX + 0.3;

            int maxX = (int) Math.floor(maxXEdge - 1.0E-7);
            int minY = (int) Math.floor(loc.getY() + 1.0E-7);
            int maxY = (int) Math.floor(loc.getY() + 1.8 - 1.0E-7);
            int minZ = (int) Math.floor(loc.getZ() - 0.3 + 1.0E-7);
            double maxZEdge = loc.getZ() + 0.3;
            int maxZ = (int) Math.floor(maxZEdge - 1.0E-7);

            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        Material type = null;

                        // The cache is used when it has data. Otherwise live blocks are read, and
                        // a failing read leaves the type null, which is not web.
                        if (useCache) {
                            type = world.getBlockType(x, y, z);
                        } else {
                            try {
                                World liveWorld = loc.getWorld();
                                type = liveWorld.getBlockAt(x, y, z).getType();
                            } catch (Throwable e) {
                            }
                        }

                        if (isCobwebLike(type)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Checks the single block column under the player's x and z at six heights from 0.2 below the
     * feet to head height.
     */
    private static boolean touchesCobweb(Player player, PlayerData data) {
        Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            WorldCache worldCache;
            if (data != null) {
                worldCache = data.getWorldCache();
            } else {
                worldCache = null;
            }

            int bx = loc.getBlockX();
            int bz = loc.getBlockZ();
            double baseY = loc.getY();
            double[] yOffsets = new double[]{-0.2, 0.0, 0.5, 1.0, 1.5, 1.8};

            for (double yOff : yOffsets) {
                int by = (int) Math.floor(baseY + yOff);
                // The cache or live choice is made for each probe, but both depend only on the
                // cache state, so one call uses the same source throughout.
                if (worldCache == null || !worldCache.hasKnownData()) {
                    try {
                        Material live = loc.clone().add(0.0, yOff, 0.0).getBlock().getType();
                        if (!isCobwebLike(live)) {
                            continue;
                        }

                        return true;
                    } catch (Throwable e) {
                    }
                } else {
                    Material cached = worldCache.getBlockType(bx, by, bz);
                    if (isCobwebLike(cached)) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Checks a 3 by 3 column area around the player, seven heights each from 1 below to 2 above,
     * for 63 probes.
     */
    private static boolean touchesCobwebNearby(Player player, PlayerData data) {
        Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            WorldCache cacheFromData = data != null ? data.getWorldCache() : null;

            double baseX = loc.getX();
            double baseY = loc.getY();
            double baseZ = loc.getZ();

            for (double dx = -1.0; dx <= 1.0; dx += 1.0) {
                for (double dz = -1.0; dz <= 1.0; dz += 1.0) {
                    for (double dy = -1.0; dy <= 2.0; dy += 0.5) {
                        double floorX = Math.floor(baseX + dx);
                        int bx = (int) floorX;
                        int by = (int) Math.floor(baseY + dy);
                        int bz = (int) Math.floor(baseZ + dz);
                        Material type = null;
                        if (cacheFromData != null && cacheFromData.hasKnownData()) {
                            type = cacheFromData.getBlockType(bx, by, bz);
                        } else {
                            try {
                                type = loc.getWorld().getBlockAt(bx, by, bz).getType();
                            } catch (Throwable e) {
                            }
                        }

                        if (isCobwebLike(type)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Reports active or recent levitation or slow falling through four tiers: direct type checks,
     * effect names, types looked up by name, and finally the trusted effects map or a 2.5 s window
     * since the last mark. Most positive tiers also refresh the mark, which keeps the 8 s window
     * in checkFlightMovement open.
     */
    private boolean isLevitating(Player player) {
        if (player == null) {
            return false;
        } else {
            long nowMs = System.currentTimeMillis();

            try {
                // This tier marks the levitation time for slow falling as well as levitation.
                if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                    if (data != null) {
                        data.markLevitationEffect(nowMs);
                    }

                    return true;
                }
            } catch (Throwable e) {
            }

            try {
                for (PotionEffect pe : player.getActivePotionEffects()) {
                    if (pe != null && pe.getType() != null) {
                        String tn = pe.getType().getName();
                        if (tn == null) {
                            continue;
                        }

                        String u = tn.toUpperCase(Locale.ROOT);
                        if (u.contains(new String(decryptString("")))
                                || u.contains(new String(decryptString("")))) {
                            if (data != null) {
                                data.markLevitationEffect(nowMs);
                            }

                            return true;
                        }
                    }
                }
            } catch (Throwable e) {
            }

            try {
                PotionEffectType lev = PotionEffectType.getByName(new String(decryptString("")));
                PotionEffectType slow = PotionEffectType.getByName(new String(decryptString("")));
                if (lev != null && player.hasPotionEffect(lev)) {
                    if (data != null) {
                        data.markLevitationEffect(nowMs);
                    }

                    return true;
                }

                // Unlike the other positive paths, this one returns without refreshing the mark.
                if (slow != null && player.hasPotionEffect(slow)) {
                    return true;
                }
            } catch (Throwable e) {
            }

            if (data != null) {
                try {
                    if (data.getTrustedPotionEffects() != null
                            && (data.getTrustedPotionEffects().containsKey(PotionEffectType.LEVITATION)
                            || data.getTrustedPotionEffects().containsKey(PotionEffectType.SLOW_FALLING))) {
                        return true;
                    }

                    // With no effect visible, a mark from the last 2.5 s still counts, which
                    // covers effects that expired between packets.
                    if (data.getLastLevitationEffectTime() > 0L) {
                        long lastLevitationEffectTime = data.getLastLevitationEffectTime();
                        return nowMs - lastLevitationEffectTime < 2500L;
                    }
                } catch (Throwable e) {
                }
            }

            return false;
        }
    }

    /**
     * Probes paired x and z offsets at 11 horizontal points, out to 0.65 blocks, at 12 heights
     * from 0.95 below to 0.4 above the feet, for 132 probes. Any supporting material, a failing
     * probe or a missing world counts as near.
     */
    private static boolean nearSolidBlock(Player player) {
        Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            double[] xs = new double[11];
            xs[0] = -0.65;
            xs[1] = 0.65;
            xs[2] = -0.65;
            xs[3] = 0.65;
            xs[4] = 0.0;
            xs[5] = -0.4;
            xs[6] = 0.4;
            xs[7] = -0.55;

            xs[8] = 0.55;
            xs[9] = -0.2;
            xs[10] = 0.2;
            double[] xOffsets = xs;
            double[] zBuf = new double[11];
            zBuf[0] = -0.65;
            zBuf[1] = -0.65;
            zBuf[2] = 0.65;
            zBuf[3] = 0.65;
            zBuf[4] = 0.0;
            zBuf[5] = 0.4;
            zBuf[6] = -0.4;

            zBuf[7] = 0.55;
            zBuf[8] = -0.55;
            zBuf[9] = 0.2;
            zBuf[10] = -0.2;
            double[] zOffsets = zBuf;
            double[] ys = new double[12];
            ys[0] = -0.02;
            ys[1] = -0.08;

            ys[2] = -0.15;

            ys[3] = -0.25;
            ys[4] = -0.4;
            ys[5] = -0.55;
            ys[6] = -0.75;
            ys[7] = -0.95;
            ys[8] = 0.0;
            ys[9] = 0.12;
            ys[10] = 0.25;
            ys[11] = 0.4;
            double[] yOffsets = ys;

            for (int xIdx = 0; xIdx < xOffsets.length; xIdx++) {
                double[] yCopy = yOffsets;
                int count = yCopy.length;

                for (int yIdx = 0; yIdx < count; yIdx++) {
                    double yOff = yCopy[yIdx];

                    Material material;
                    try {
                        Location probe = loc.clone();
                        double xOffset = xOffsets[xIdx];

                        // Both offset arrays use the same index, so each x value goes with the z
                        // value at the same position. For example, index 0 probes (-0.65, -0.65),
                        // which makes the points corners, axes and diagonals rather than a full
                        // grid.
                        Material type = probe.add(xOffset, yOff, zOffsets[xIdx]).getBlock().getType();
                        material = type;
                    } catch (Throwable ignored) {
                        return true;
                    }

                    if (material != null && isSupportingMaterial(material)) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Looks for partial-height or solid blocks in the 3 by 3 by 3 area around the feet whose top
     * surface sits near the player's height. Failures and a missing world count as no partial
     * block.
     */
    private static boolean nearPartialBlock(Player player) {
        Location location = player.getLocation();

        if (location != null && location.getWorld() != null) {
            try {
                double px = location.getX();
                double py = location.getY();
                double pz = location.getZ();
                int baseX = (int) Math.floor(px);

                int baseY = (int) Math.floor(py);
                int baseZ = (int) Math.floor(pz);

                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            World world = location.getWorld();
                            int blockX = baseX + dx;
                            int blockY = baseY + dy;

                            Material type = world.getBlockAt(blockX, blockY, baseZ + dz).getType();
                            if (type == null || type.isAir()) {
                                continue;
                            }

                            String n = type.name();
                            // A block qualifies by any listed name fragment or by being solid. Air
                            // is skipped before the name tests.
                            boolean partial = n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || n.contains(new String(decryptString("")))
                                    || type.isSolid();
                            if (!partial) {
                                continue;
                            }

                            double bx = (double) baseX + dx + 0.5;
                            double bz = (double) baseZ + dz + 0.5;
                            double horiz = Math.hypot(px - bx, pz - bz);

                            // Blocks whose centre is more than 1.45 blocks away horizontally are
                            // ignored.
                            if (horiz > 1.45) {
                                continue;
                            }

                            if (!n.contains(new String(decryptString("")))
                                    && !n.contains(new String(decryptString("")))
                                    && !n.contains(new String(decryptString("")))
                                    && !n.contains(new String(decryptString("")))) {
                                double topY;
                                // The top surface depends on the name group: 0.5 for one group,
                                // 1.0 by default and 1.5 for two others. The player counts as
                                // supported from 0.5 below that top to 0.7 above it.
                                if (n.contains(new String(decryptString("")))) {
                                    topY = (double) baseY + dy + 0.5;
                                } else if (!n.contains(new String(decryptString("")))
                                        && !n.contains(new String(decryptString("")))) {
                                    topY = (double) baseY + dy + 1.0;
                                } else {
                                    topY = (double) baseY + dy + 1.5;
                                }

                                if (py >= topY - 0.5 && py <= topY + 0.7) {
                                    return true;
                                }
                            } else {
                                // Names in the first group use a top of 0.875 and a tighter radius
                                // of 1.35, with a tolerance of 0.55 below and 0.75 above.
                                double topY = (double) baseY + dy + 0.875;
                                if (horiz <= 1.35 && py >= topY - 0.55 && py <= topY + 0.75) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns true for solid blocks, water, lava and ladders, the listed special blocks, the
     * listed vines and kelp with the name-excluded group, and two further name groups. Air, null
     * and other non-solid blocks are not support.
     */
    private static boolean isSupportingMaterial(Material m) {
        if (m != null) {
            if (!m.isAir()) {
                if (m.isSolid()) {
                    return true;
                } else {
                    String name = m.name();
                    if (m == Material.WATER
                            || m == Material.LAVA
                            || m == Material.LADDER) {
                        return true;
                    } else if (m != Material.VINE
                            && m != Material.SCAFFOLDING
                            && m != Material.COBWEB
                            && m != Material.POWDER_SNOW
                            && m != Material.BUBBLE_COLUMN
                            && m != Material.HONEY_BLOCK
                            && m != Material.SLIME_BLOCK) {
                        // The vine, kelp and excluded-name group also returns true, through the
                        // else branch below, so this condition only sends remaining names on to
                        // the fragment checks.
                        if (m != Material.WEEPING_VINES
                                && m != Material.TWISTING_VINES
                                && m != Material.KELP
                                && m != Material.KELP_PLANT
                                && !new String(decryptString("")).equals(name)
                                && !name.contains(new String(decryptString("")))
                                && !name.contains(new String(decryptString("")))
                                && !name.contains(new String(decryptString("")))
                                && !name.contains(new String(decryptString("")))
                                && !name.contains(new String(decryptString("")))
                                && !name.contains(new String(decryptString("")))
                                && !name.contains(new String(decryptString("")))
                                && !name.contains(new String(decryptString("")))
                                && !name.contains(new String(decryptString("")))) {
                            if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                                    || name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                                    || name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                                    || name.contains(new String(decryptString("")))
                                    || name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                                    || name.contains(new String(decryptString("")))) {
                                return true;
                            } else {
                                return name.contains(new String(decryptString("")))
                                        || name.contains(new String(decryptString("")))
                                        || name.contains(new String(decryptString("")));
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Scans a grid of about 0.7 blocks around the player at depths from 0.05 to 1.25 below the
     * feet for any supporting material. With nothing found, it defers to BlockSupport with the
     * location.
     */
    private static boolean hasSupportAround(Player player) {
        Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            try {
                double y = loc.getY();

                // The offsets grow by adding 0.35 to a double, so the last step may land just
                // above 0.7 and be skipped.
                for (double dx = -0.7; dx <= 0.7; dx += 0.35) {
                    double dz = -0.7;

                    while (dz <= 0.7) {
                        for (double dy = 0.05; dy <= 1.25; dy += 0.2) {
                            World world = loc.getWorld();
                            double floorX = Math.floor(loc.getX() + dx);

                            Material type = world.getBlockAt(
                                            (int) floorX,
                                            (int) Math.floor(y - dy),
                                            (int) Math.floor(loc.getZ() + dz))
                                    .getType();
                            if (isSupportingMaterial(type)) {
                                return true;
                            }
                        }

                        dz = dz + 0.35;
                    }
                }

                return BlockSupport.hasSupportBelow(loc);
            } catch (Throwable e) {
                // Unlike nearSolidBlock, a failure here counts as no support.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The vanilla jump starts at 0.42, and each Jump Boost level adds 0.1. For example, amplifier
     * 1 (level II) gives 0.62.
     */
    private static double getJumpBaseVelocity(Player player) {
        double jumpMotion = 0.42;

        try {
            if (player != null) {
                PotionEffect jump = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
                if (jump != null) {
                    jumpMotion += (jump.getAmplifier() + 1) * 0.1;
                }
            }
        } catch (Throwable e) {
        }

        return jumpMotion;
    }

    /**
     * Walks the vanilla jump arc from the base velocity for up to 16 ticks and reports whether the
     * client dy is within 0.045 of any point on it. The air count is not used, so a match at any
     * stage of the arc is accepted.
     */
    private static boolean matchesVanillaJump(double clientDy, int air, double jumpBase) {
        double vy = jumpBase;

        for (int i = 0; i < 16; i++) {
            if (Math.abs(clientDy - vy) <= 0.045) {
                return true;
            }

            // For example, a base of 0.42 gives 0.3332 and then about 0.2481. A dy of 0.30 is
            // within 0.045 of 0.3332 and matches.
            vy = (vy - 0.08) * 0.98;
            // The walk stops once the arc falls below -0.55, so very fast falls never match.
            if (vy < -0.55) {
                break;
            }
        }

        return false;
    }

    /**
     * Reports water by the API flag, or a block-name match at five heights from the feet to 1.6
     * above, or at 0.2 below. Any failure counts as not in water.
     */
    private static boolean inWaterOrClimbable(Player p) {
        if (p == null) {
            return false;
        } else {
            try {
                if (p.isInWater()) {
                    return true;
                } else {
                    Location loc = p.getLocation();
                    if (loc != null && loc.getWorld() != null) {
                        for (double oy = 0.0; oy <= 1.6; oy += 0.4) {
                            Material m = loc.clone().add(0.0, oy, 0.0).getBlock().getType();
                            String n = m.name();
                            if (n.contains(new String(decryptString(""))) || n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) {
                                return true;
                            }
                        }

                        Material below = loc.clone().add(0.0, -0.2, 0.0).getBlock().getType();
                        String bn = below.name();
                        return bn.contains(new String(decryptString("")))
                                || bn.contains(new String(decryptString("")))
                                || bn.contains(new String(decryptString("")));
                    } else {
                        return false;
                    }
                }
            } catch (Throwable e) {
                return false;
            }
        }
    }

    /**
     * Reports soul-sand-like blocks by name at four depths under the feet, then across the
     * bounding-box footprint 0.15 below its base. Failures count as none.
     */
    private static boolean onSoulSandBelow(Player p) {
        if (p == null) {
            return false;
        } else {
            try {
                Location loc = p.getLocation();
                double[] yOffs = new double[]{0.05, 0.2, 0.5, 1.0};

                for (double yo : yOffs) {
                    Location probe = loc.clone();

                    Block b = probe.subtract(0.0, yo, 0.0).getBlock();
                    if (b != null) {
                        String n = b.getType().name();
                        if (n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) {
                            return true;
                        }
                    }
                }

                // The footprint pass catches players standing on the edge of a block that the
                // single centre probe misses.
                BoundingBox box = p.getBoundingBox();
                int minX = (int) Math.floor(box.getMinX());
                int maxX = (int) Math.floor(box.getMaxX());
                int minZ = (int) Math.floor(box.getMinZ());
                int maxZ = (int) Math.floor(box.getMaxZ());
                int y = (int) Math.floor(box.getMinY() - 0.15);

                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        String n = p.getWorld().getBlockAt(x, y, z).getType().name();
                        if (n.contains(new String(decryptString("")))
                                || n.contains(new String(decryptString("")))) {
                            return true;
                        }
                    }
                }

                return false;
            } catch (Throwable e) {
                return false;
            }
        }
    }

    /**
     * Decodes the Base64 input and XORs each byte with the key byte at its index modulo 16,
     * working in place on the decoded array.
     */
    private static byte[] decryptString(String s) {
        byte[] enc = Base64.getDecoder().decode(s);
        int length = enc.length;
        // Placeholder key bytes.
        byte[] key = new byte[16];
        if (15 % 4 - 3 != 0) {
        }

        int pad = 1 + 6;
        if (24 % 2 - 0 != 0) {
        }

        if (17 % 8 - 1 != 0) {
        }

        int pad1 = 6 + 7;
        if (12 % 8 - 4 != 0) {
        }

        if (58 % 2 - 0 != 0) {
        }

        int pad2 = 0;

        for (int idx = 0; idx < length; idx++) {
            int pad3 = 1 + 7;
            byte value = enc[idx];
            int keyIndex = idx % key.length;
            if (23 % 5 - 3 != 0) {
            }

            // The key repeats every 16 bytes, so bytes 0, 16, 32 and so on share the same key
            // byte.
            enc[idx] = (byte) (value ^ key[keyIndex]);
        }

        return enc;
    }
}
