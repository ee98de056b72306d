/*
 * Scores elytra and airborne movement once a movement prediction has finished for a player.
 * onPostPrediction reads the player's latest MoveFrame and may pass it to the movement processor
 * and to two other elytra checks. It then tests non-gliding players for slow descent and runs two
 * gliding tests. Suspicion builds up in named per-player buffers on PlayerData, which rise on
 * matching ticks and decay on other ticks. Crossing a threshold sends an alert and lowers the
 * buffer. checkGlideResiduals also keeps streak and tick fields on this instance between calls, so
 * it relies on being called once per movement tick, in order.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ElytraFlightCheck extends Check {
    // XOR key for the Base64-encoded string table
    private static final byte[] STRING_KEY = "CHANGE_ME_KEY_16".getBytes(StandardCharsets.US_ASCII);

    /**
     * Records whether the previous checkGlideResiduals call saw the player gliding, so that
     * glideTicks can restart on the first gliding tick.
     */
    private boolean lastGliding;
    /**
     * Each streak and its matching count goes up by one on a matching tick and down by one (never
     * below zero) on any other tick. All four are cleared after an alert or when gliding stops.
     */
    private int speedStreak;
    private int heightStreak;
    /**
     * Counts the gliding ticks seen by checkGlideResiduals since gliding started. It is zero on
     * the first gliding tick and is reset whenever the player is not gliding.
     */
    private int glideTicks;
    private int speedCount;
    private int heightCount;

    public ElytraFlightCheck(PlayerData data) {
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
        return CheckTier.LEGACY;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        // Any missing plugin, player data, player, frame or processor ends the tick with no buffer
        // changes.
        if (plugin() == null || data == null) return;
        Player p = player();
        MoveFrame frame = data.lastMoveFrame();
        var processor = plugin().getMovementProcessor();
        if (p == null || frame == null || processor == null) {
            return;
        }
        // Frames taken while the server tick rate is low are skipped, so lag-distorted motion
        // never reaches the buffers.
        if (frame.lowTps) return;
        if (frame.motion == null || frame.event == null) return;

        // The processor's elytra handler runs only while this check is enabled in the plugin's
        // configuration.
        if (plugin().isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            processor.handleElytraCheck(p, data, frame.motion, frame.event);
        }
        if (frame.from != null && frame.to != null && p.isGliding()) {
            // Any Throwable is swallowed so that a failure in that check cannot stop the checks
            // that follow.
            try { ElytraMovementCheck.process(p, data, frame.from, frame.to); } catch (Throwable ignored) { }
        }
        boolean packetPipeline = frame.from != null && frame.to != null
                && MovementDispatcher.packetPipelineMovementActive(plugin());
        if (packetPipeline) {
            ElytraCheck.check(p, data, frame.from, frame.to, plugin());
        }
        // Slow-descent test for a player who is not gliding: at least 10 air ticks, falling
        // between 0.02 and 0.18 blocks per tick, with no slow falling or levitation. Each matching
        // tick adds 1.2, so three ticks (3.6) reach the 3.0 threshold. After an alert the buffer
        // is set to 0.7, so the next alert takes two more ticks (0.7 + 2.4 = 3.1).
        if (!p.isGliding() && !p.isOnGround() && !p.isInWater() && data.getAirTicks() >= 10
                && frame.motion.getY() < -0.02 && frame.motion.getY() > -0.18
                && !p.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                && !p.hasPotionEffect(PotionEffectType.LEVITATION)) {
            data.incrementBuffer(new String(decryptString("")), 1.2);
            if (data.getBuffer(new String(decryptString(""))) >= 3.0) {
                plugin().sendAlert(p, new String(decryptString("")), String.format(new String(decryptString("")),
                        frame.motion.getY(), data.getAirTicks()), frame.event);
                data.setBuffer(new String(decryptString("")), 0.7);
            }
        }

        checkGlideSpeed(p, data, frame.motion, frame.event);
        checkGlideResiduals(p, data, frame, ctx);
    }

    /**
     * Scores horizontal and vertical glide speed against pitch, and scores takeoff bursts. When
     * the player is not gliding, the related buffers decay instead.
     */
    private void checkGlideSpeed(Player p, PlayerData data, Vector motion, Event event) {
        if (!p.isGliding()) {
            // These two decays are clamped at zero with Math.max.
            data.setBuffer(new String(decryptString("")), Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 0.8));
            data.setBuffer(new String(decryptString("")), Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 0.8));
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }
        double dx = motion.getX();
        double dz = motion.getZ();
        double dh = Math.hypot(dx, dz);
        double dy = motion.getY();
        // A real firework boost in the last 2200 ms explains fast gliding, so the buffers only
        // decay on that tick.
        boolean recentBoost = System.currentTimeMillis() - data.getLastRealFireworkBoost() < 2200;
        if (recentBoost) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }
        // More than 0.7 blocks per tick horizontally while pitch is within 35 degrees of level
        // counts as suspicious.
        if (dh > 0.7 && Math.abs(p.getLocation().getPitch()) < 35f) {
            data.incrementBuffer(new String(decryptString("")), 0.45);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
        if (Math.abs(dy) > 0.07 && Math.abs(p.getLocation().getPitch()) < 30f) {
            data.incrementBuffer(new String(decryptString("")), 0.35);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
        // Takeoff test: air ticks of 2 or fewer with dh above 0.2 or dy above 0.12 adds 1.5. Two
        // such ticks give 3.0, which passes 2.5. After the alert the buffer drops to 0.5. The
        // event is passed on only if it can be cancelled.
        if (data.getAirTicks() <= 2 && (dh > 0.2 || dy > 0.12)) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5) {
                plugin().sendAlert(p, new String(decryptString("")), String.format(new String(decryptString("")),
                        dh, dy, data.getAirTicks()), event instanceof Cancellable ? (Cancellable) event : null);
                data.setBuffer(new String(decryptString("")), 0.5);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
    }

    /**
     * Compares the client's reported deltas with the prediction in ctx. It tracks forward-push and
     * height-deviation streaks, then scores lift or no-fall patterns once the player has glided
     * for at least two ticks.
     */
    private void checkGlideResiduals(Player p, PlayerData data, MoveFrame frame, TrafficContext ctx) {
        if (!p.isGliding() || plugin() == null) {
            // Not gliding: reset all glide tracking state
            lastGliding = p.isGliding();
            speedStreak = 0;
            heightStreak = 0;
            glideTicks = 0;
            speedCount = 0;
            heightCount = 0;
            return;
        }
        // When the check is disabled, the streaks and glideTicks are left untouched. lastGliding
        // is still marked so the next tick does not count as a new glide.
        if (!plugin().isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            lastGliding = true;
            return;
        }

        // Needs both the latest client delta and the one at index 1. Acceleration and the change
        // in vertical speed come from the difference between them.
        FrameBuffer.BufferedFrame cur = data.clientDeltaHistory().latest();
        FrameBuffer.BufferedFrame prev = data.clientDeltaHistory().get(1);
        if (cur == null || prev == null) {
            lastGliding = true;
            return;
        }

        double dh = Math.hypot(cur.clientDx, cur.clientDz);
        double prevH = Math.hypot(prev.clientDx, prev.clientDz);
        double accelH = dh - prevH;

        float yaw = p.getLocation().getYaw();
        double rad = Math.toRadians(yaw);
        // Forward axis from yaw: yaw 0 gives (0, 1), which is +Z. The perpendicular axis (-fwdZ,
        // fwdX) is then (-1, 0). Both projections below use these two axes.
        double fwdX = -Math.sin(rad), fwdZ = Math.cos(rad);
        double alongForward = (cur.clientDx - prev.clientDx) * fwdX + (cur.clientDz - prev.clientDz) * fwdZ;
        double alongRight = (cur.clientDx - prev.clientDx) * (-fwdZ) + (cur.clientDz - prev.clientDz) * fwdX;
        double dy = cur.clientDy;
        double prevDy = prev.clientDy;
        double dyDelta = dy - prevDy;
        float pitch = p.getLocation().getPitch();

        boolean recentBoost = System.currentTimeMillis() - data.getLastRealFireworkBoost() < 2200;
        // When there is no target location the look counts as stable. Otherwise yaw and pitch must
        // each be within 7 degrees of frame.to.
        boolean stableLook = frame.to == null || (Math.abs(p.getLocation().getYaw() - frame.to.getYaw()) < 7f
                && Math.abs(p.getLocation().getPitch() - frame.to.getPitch()) < 7f);
        boolean levelLook = Math.abs(pitch) < 28f;
        double forwardRes = 0.0;
        double rightRes = 0.0;
        double yRes = 0.0;
        // Residuals are computed only when the world state is known and no protection domain
        // applies. Otherwise they stay 0.0, and both streak conditions below are false.
        boolean usableSimulation = ctx != null && ctx.worldKnown()
                && ctx.unprotectedDomain() == ProtectionDomain.NONE;

        if (usableSimulation) {
            double rx = cur.clientDx - ctx.predictedDx();
            double ry = cur.clientDy - ctx.predictedDy();
            double rz = cur.clientDz - ctx.predictedDz();
            forwardRes = rx * fwdX + rz * fwdZ;
            rightRes = rx * (-fwdZ) + rz * fwdX;
            yRes = ry;
        }

        // A small, steady push straight ahead: the forward residual is between 0.028 and 0.14 with
        // almost no sideways residual, while looking level and moving faster than 0.22.
        boolean directionalForwardPush = !recentBoost && usableSimulation
                && stableLook && levelLook && dh > 0.22
                && Math.abs(rightRes) < 0.08
                && forwardRes > 0.028
                && forwardRes < 0.14
                && ctx.deviation() > 0.035;

        // The height bounds are asymmetric: more than 0.055 above the prediction, or more than
        // 0.035 below it.
        boolean persistentHeightDeviation = !recentBoost && usableSimulation
                && stableLook && levelLook && dh > 0.22
                && (yRes > 0.055 || yRes < -0.035)
                && ctx.deviation() > 0.035;

        if (directionalForwardPush) {
            speedStreak++;
            speedCount++;
        } else {
            speedStreak = Math.max(0, speedStreak - 1);
            speedCount = Math.max(0, speedCount - 1);
        }
        if (persistentHeightDeviation) {
            heightStreak++;
            heightCount++;
        } else {
            heightStreak = Math.max(0, heightStreak - 1);
            heightCount = Math.max(0, heightCount - 1);
        }

        // Buffers go up only after a long run of ticks. They decay only once the matching streak
        // has fallen all the way to zero.
        if (speedStreak >= 6 && speedCount >= 5) {
            data.incrementBuffer(new String(decryptString("")), 0.85);
        } else if (speedStreak == 0) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
        if (heightStreak >= 4 && heightCount >= 3) {
            data.incrementBuffer(new String(decryptString("")), 0.85);
        } else if (heightStreak == 0) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }

        // When both streaks qualify, the height reason is the one reported. After the alert both
        // buffers drop to 1.0 and all four counters are cleared.
        if ((speedStreak >= 8 && speedCount >= 7) || (heightStreak >= 6 && heightCount >= 5)) {
            String reason = heightStreak >= 6 && heightCount >= 5 ? new String(decryptString("")) : new String(decryptString(""));
            plugin().sendAlert(p, new String(decryptString("")), String.format(new String(decryptString("")),
                    reason, dh, forwardRes, yRes, Math.max(speedStreak, heightStreak)), null);
            data.setBuffer(new String(decryptString("")), 1.0);
            data.setBuffer(new String(decryptString("")), 1.0);
            speedStreak = 0;
            heightStreak = 0;
            speedCount = 0;
            heightCount = 0;
        }

// glideTicks restarts at zero when the previous call saw no gliding. The early returns above set
// lastGliding without counting a tick.
boolean wasGliding = lastGliding;
        lastGliding = true;
        if (!wasGliding && p.isGliding()) glideTicks = 0; else glideTicks++;
        boolean hasPred = ctx != null;
        if (glideTicks >= 2 && hasPred) {
            double dev = ctx.deviation();
            // The tolerance is never below 0.24. For example, a toleranceUsed of 0.05 gives
            // max(0.24, 0.17) = 0.24.
            double tol = Math.max(0.24, ctx.toleranceUsed() + 0.12);
            boolean simRej = dev > tol + 0.08
                    && Math.hypot(ctx.offsetX(), ctx.offsetZ()) > 0.12;
            // Early in a flight (nearHop), the lift thresholds below are looser, and the amounts
            // added to the buffers are smaller.
            boolean nearHop = data.getAirTicks() <= 16 || glideTicks < 8;
            boolean sustainedFlight = data.getAirTicks() >= 40 || glideTicks >= 25;
            double hopDy = nearHop ? 0.22 : 0.07;
            double hopH = nearHop ? 0.4 : 0.2;
            boolean liftSpike = cur.clientDy > hopDy && dh > hopH && data.getAirTicks() >= (nearHop ? 16 : 8);
            boolean jetpackLift = !nearHop && cur.clientDy > 0.05 && data.getAirTicks() >= 10
                    && (levelLook || sustainedFlight || cur.clientDy > 0.12);
            boolean noFall = !nearHop && cur.clientDy > -0.005 && dh > 0.45
                    && (levelLook || sustainedFlight) && data.getAirTicks() >= 14;
            // Close to takeoff, moderate speed and a climb under 0.3 clear both lift flags,
            // leaving only noFall able to flag.
            if (nearHop && data.getAirTicks() < 16 && dh < 0.9 && cur.clientDy < 0.3) {
                liftSpike = false;
                jetpackLift = false;
            }
            boolean flag = !recentBoost && (liftSpike || noFall || jetpackLift);
            if (flag) {
                // Example: a jetpackLift tick in sustained flight with dy 0.1 adds 1.35 + 0.55 =
                // 1.9. jetpackLift requires !nearHop, so the threshold is 2.4, and two such ticks
                // (3.8) send an alert.
                double add = jetpackLift ? 1.35 : (nearHop ? 0.35 : 1.05);
                if (sustainedFlight && cur.clientDy > 0.08) add += 0.55;
                data.incrementBuffer(new String(decryptString("")), add);
                data.incrementBuffer(new String(decryptString("")), jetpackLift ? 0.85 : (nearHop ? 0.2 : 0.65));
                double eleTh = nearHop ? 5.0 : 2.4;
                // One buffer is tested against eleTh and the other against eleTh + 0.4.
                if (data.getBuffer(new String(decryptString(""))) >= eleTh || data.getBuffer(new String(decryptString(""))) >= eleTh + 0.4) {
                    String lift = jetpackLift ? new String(decryptString("")) : (liftSpike ? new String(decryptString("")) : new String(decryptString("")));
                    plugin().sendAlert(p, new String(decryptString("")), String.format(new String(decryptString("")),
                            lift, dh, cur.clientDy, dev, alongForward, dyDelta), null);
                    // Sustained lift leaves higher buffers behind (1.5 and 1.2), so repeat alerts
                    // arrive sooner than after other alerts.
                    if (sustainedFlight && (jetpackLift || liftSpike)) {
                        data.setBuffer(new String(decryptString("")), 1.5);
                        data.setBuffer(new String(decryptString("")), 1.2);
                    } else {
                        data.setBuffer(new String(decryptString("")), 0.35);
                        data.setBuffer(new String(decryptString("")), 0.55);
                    }
                }
            } else {
                // Decay is faster near takeoff. The second buffer decays only on ticks without a
                // lift spike.
                data.decrementBuffer(new String(decryptString("")), nearHop ? 0.55 : 0.3);
                if (!liftSpike) data.decrementBuffer(new String(decryptString("")), 0.18);
            }
        }
    }

    /**
     * Base64-decodes the input, then XORs each byte with STRING_KEY[i % 16]. This cycles through
     * the first 16 key bytes and needs a key of at least 16 bytes. The raw bytes are returned, and
     * callers build the String with the platform default charset.
     */
    private static byte[] decryptString(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ STRING_KEY[i % 16]);
        }
        return bytes;
    }

}
