/*
 * Decides, after the prediction step has run for a move, whether the player's horizontal speed per
 * tick is more than the movement physics can explain. onPostPrediction first works out how many
 * ticks the move spans. evaluateMovement then runs a chain of exemptions followed by layered limit
 * tests, and runMovementProcessor passes the same move on to the plugin's MovementProcessor. Each
 * test raises or decays named buffers in PlayerData and sends an alert, sometimes with a rollback
 * teleport, once a buffer crosses its threshold. Fixed limits are scaled by effect values from
 * MovementModifiers3, and an unusable prediction is replaced by a ceiling from a PredictionEngine
 * search or from SpeedBounds.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public final class SpeedCheck extends Check {

    /**
     * One solver shared by every instance, because the field is static; findMaxReachableSpeed sets
     * its candidate cap before each search rather than relying on earlier configuration.
     */
    private static final PredictionEngine groundAirSolver = PredictionEngine.createGroundAir(true);
    /**
     * Used both as the search context's expanded candidate limit and as the shared solver's
     * maximum candidate count, so the two always agree.
     */
    private static final int candidateLimit = 24;

    /**
     * Horizontal distance per tick allowed while walking on the ground, before effect scaling;
     * most ground limits below start from this value.
     */
    private static final double BASE_WALK_SPEED = 0.295D;
    /**
     * Horizontal allowance per tick while airborne, before effect scaling; used by simProtectMax,
     * simExpect and the airborne stream expectation.
     */
    private static final double BASE_AIR_SPEED = 0.55D;
    /**
     * Extra slack added to airborne limits to absorb small step-ups and collision offsets.
     */
    private static final double STEP_TOLERANCE = 0.08D;

    
    /**
     * Bases for blatantPhysicsMax: the ground value is used on firm ground, the air value when
     * airborne or within three ground ticks of landing.
     */
    private static final double BLATANT_GROUND_SPEED = 0.52D;
    private static final double BLATANT_AIR_SPEED = 0.92D;
    
    /**
     * Base for the single-move extreme test; it is multiplied by the speed multiplier and widened
     * for block placing, early sprint jumps and suppressed conditions.
     */
    private static final double EXTREME_SPEED = 1.15D;
    /**
     * Base horizontal limit for low hops detected by isMiniHopContext.
     */
    private static final double MINI_HOP_SPEED = 0.42D;
    /**
     * Base speed for the small-upward-motion pattern test in evaluateMovement.
     */
    private static final double WURST_HOP_SPEED = 0.38D;
    
    /**
     * Upper cap on the free-fall momentum allowance, so carried momentum alone can never excuse
     * more than 0.70 per tick.
     */
    private static final double MOMENTUM_CEILING = 0.70D;
    /**
     * Absolute speed that counts as a hit regardless of the other contexts, after effect scaling.
     */
    private static final double SPEED_FLAG_THRESHOLD = 1.10D;
    /**
     * A predicted or searched ceiling below this is treated as unusable rather than as a real
     * limit.
     */
    private static final double MIN_CEILING = 0.02D;

    /**
     * Timestamp of the previous move in milliseconds; -1 means no move has been seen yet, and
     * computeTickSpan then assumes one 50 ms tick.
     */
    private long lastMoveTime = -1L;
    /**
     * Written once per onPostPrediction before either consumer reads it; -1 marks a long gap, and
     * values above 1 mean several ticks of movement arrived together.
     */
    private double tickSpan = 1.0D;

    
    /**
     * Wall-clock time and move-packet count from the previous evaluation; they give a second and a
     * third estimate of the tick span that evaluateMovement compares with tickSpan.
     */
    private long lastWallClock = -1L;
    private long lastMovePackets = -1L;

    /**
     * Count of consecutive suspicious sustained-speed moves. It climbs by one per hit, drops to
     * zero once speed falls back to the walking stream and otherwise decays by one.
     */
    private int sustainTicks;

    public SpeedCheck(PlayerData data) {
        super(data);
    }

    /**
     * Name and category come from decoded strings; name() also keys the shadow statistics recorded
     * in evaluateMovement.
     */
    @Override
    public String name() {
        // new String(byte[]) decodes with the platform default charset.
        return new String(decryptString(""));
    }

    @Override
    public String category() {
        return new String(decryptString(""));
    }

    @Override
    public Evidence evidence() {
        // Evidence and tier are fixed for this check and do not depend on any per-move state.
        return Evidence.HARD;
    }
    @Override
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        
        // The span must be computed before both callers run, because evaluateMovement and
        // runMovementProcessor each read the field and computeTickSpan also advances lastMoveTime.
        this.tickSpan = computeTickSpan(ctx);
        evaluateMovement(ctx);
        runMovementProcessor(ctx);
    }

    // Ticks elapsed since the previous move packet; -1 after a gap longer than 900 ms.
    private double computeTickSpan(TrafficContext ctx) {
        // Prefers the packet's own timestamp and falls back to the wall clock only when there is
        // no context or input.
        long now = ctx == null || ctx.input() == null
                ? System.currentTimeMillis() : ctx.input().timestampPacket();
        // On the very first move there is no previous time, so 50 ms (one tick) is assumed.
        long dt = this.lastMoveTime > 0L ? now - this.lastMoveTime : 50L;
        this.lastMoveTime = now;
        // A zero or negative interval, from duplicate or out-of-order timestamps, is clamped to 1
        // ms so the span stays positive.
        if (dt < 1L) {
            dt = 1L;
        }
        // Gaps over 900 ms are reported as -1; evaluateMovement decays and exits on that value,
        // and runMovementProcessor skips the move.
        if (dt > 900L) {
            return -1D;
        }
        // Spans never go below one tick: 120 ms gives 2.4, while 30 ms gives max(1, 0.6) = 1.
        return Math.max(1D, dt / 50D);
    }

    /**
     * Builds from, to and motion for the move, preferring the prediction's before and after states
     * and otherwise the last MoveFrame, and hands them with the horizontal magnitude to
     * MovementProcessor.handleSpeedCheck.
     */
    private void runMovementProcessor(TrafficContext ctx) {
        Main plugin = plugin();
        if (plugin == null) {
            return;
        }
        // Runs only when the plugin reports the check enabled under the two decoded names.
        if (this.data == null || !plugin.isCheckEnabled(new String(decryptString(""))
                ,
                new String(decryptString("")))) {
            return;
        }
        // Only moves spanning at most 1.5 ticks are forwarded; long gaps (-1) and bunched packets
        // are left out.
        if (this.tickSpan < 0D || this.tickSpan > 1.5D) {
            return;
        }
        Player p = player();
        MovementProcessor mp = plugin.getMovementProcessor();
        if (p == null || mp == null) {
            return;
        }
        Location from = null;
        Location to = null;
        Vector motion = null;
        boolean onGround = false;
        PlayerMoveEvent event = null;

        // The context states are used only when both sides are initialized; a half-initialized
        // pair falls through to the MoveFrame path.
        if (ctx != null && ctx.before() != null && ctx.before().initialized
                && ctx.after() != null && ctx.after().initialized) {
            PlayerState b = ctx.beforeRef();
            PlayerState a = ctx.afterRef();
            World w = p.getWorld();
            from = new Location(w, b.x, b.y, b.z, b.yaw, b.pitch);
            to = new Location(w, a.x, a.y, a.z, a.yaw, a.pitch);
            double ddx = ctx.clientDx();
            double ddy = ctx.clientDy();
            double ddz = ctx.clientDz();
            // When all three client deltas are effectively zero, the position difference is used
            // instead, so a move that did change position still has non-zero motion.
            if (Math.abs(ddx) < 1E-9D
                    && Math.abs(ddy) < 1E-9D && Math.abs(ddz) < 1E-9D) {
                ddx = a.x - b.x;
                ddy = a.y - b.y;
                ddz = a.z - b.z;
            }
            motion = new Vector(ddx, ddy, ddz);
            onGround = a.onGround;
        }
        if (from == null || to == null || motion == null) {
            MoveFrame f = this.data.lastMoveFrame();
            // Frames recorded under low server TPS are not forwarded at all.
            if (f == null || f.lowTps) {
                return;
            }
            if (f.to == null || f.motion == null) {
                return;
            }
            to = f.to;
            motion = f.motion;
            from = f.from;
            // The start location falls back in order: the frame's own from, then the context's
            // before state, then to minus motion.
            if (from == null && ctx != null
                    && ctx.before() != null && ctx.before().initialized) {
                from = new Location(p.getWorld(),
                        ctx.before().x, ctx.before().y, ctx.before().z);
            }
            if (from == null) {
                from = to.clone().subtract(motion.getX(), motion.getY(), motion.getZ());
            }
            // Ground state comes from the frame's server-side flag, and the Bukkit event is passed
            // only on this path; on the context path it stays null.
            onGround = f.serverGround;
            event = f.event;
        }
        // Only the horizontal part of the motion is measured; vertical speed is left to the
        // processor.
        double actualH = Math.hypot(motion.getX(), motion.getZ());
        mp.handleSpeedCheck(p, this.data, motion, actualH,
                from, to, onGround, event);
    }

    /**
     * Runs exemptions first, then tests of increasing subtlety: extreme, blatant, mini-hop,
     * pattern, ground boost, absolute and finally prediction-based excess. The first test that
     * alerts or decides returns, so later tests see only moves that earlier ones let through.
     */
    private void evaluateMovement(TrafficContext ctx) {
        if (ctx == null || this.data == null || plugin() == null) {
            return;
        }

        // Inside a protected domain or an unknown world the speed cannot be judged, so a buffer is
        // zeroed and the move is skipped.
        ProtectionDomain domain = ctx.unprotectedDomain();
        if (domain != ProtectionDomain.NONE || !ctx.worldKnown()) {
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }
        
        
        
        // Simulation is trusted only after more than two simulated ticks; this gates predOk and
        // chooses the fixed-limit branch near the end.
        boolean aabbValid = this.data.getSimTicks() > 2 && this.data.isSimValid();

        // Each exemption decays or clears buffers by its own amount and returns, so exempt moves
        // never add evidence.
        if (this.data.isVelocityExempt() || this.data.isLagSpiking()) {
            this.data.decrementBuffer(new String(decryptString("")), 0.4D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        if (this.data.isTeleportExempt() && this.data.getTeleportExemptionTicks() > 2) {
            this.data.decrementBuffer(new String(decryptString("")), 0.2D);
            return;
        }

        if (this.data.isAnchorFrozen() && this.data.hasSetbackPending()) {
            this.data.decrementBuffer(new String(decryptString("")), 0.15D);
            return;
        }

        if (this.data.getPing() > 250) {
            this.data.decrementBuffer(new String(decryptString("")), 0.30D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        // While this buffer is above zero it is lowered by one per call and the move is skipped,
        // so a value of 3 skips this call and the next two.
        if (this.data.getBuffer(new String(decryptString(""))) > 0.0D) {
            this.data.setBuffer(new String(decryptString("")), Math.max(0.0D, this.data.getBuffer(new String(decryptString(""))) - 1.0D));
            this.data.decrementBuffer(new String(decryptString("")), 0.5D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        // Moves settling after a teleport, within 750 ms of one, or within two ticks of applied
        // velocity are skipped with a strong decay.
        if (this.data.isTeleportSettling() || this.data.getTimeSinceTeleport() < 750L
                || this.data.getTicksSinceVelocity() < 2) {
            this.data.decrementBuffer(new String(decryptString("")), 0.55D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        
        
        
        
        double dt = this.tickSpan;
        // A -1 span means the gap since the last packet was over 900 ms, so the distance cannot be
        // split into ticks.
        if (dt < 0D) {
            this.data.decrementBuffer(new String(decryptString("")), 0.4D);
            return;
        }
        long nowWall = System.currentTimeMillis();
        // Wall-clock span in ticks since the last evaluation, at least 1; the first evaluation
        // counts as a single tick.
        double wallDt = this.lastWallClock > 0L ? Math.max(1D, (nowWall - this.lastWallClock) / 50D) : 1D;
        this.lastWallClock = nowWall;
        long mp = this.data.getMovePackets();
        // Move-packet count since the last evaluation, at least 1; this catches several moves that
        // were evaluated as one.
        double pktDt = this.lastMovePackets < 0L ? 1D : Math.max(1D, mp - this.lastMovePackets);
        this.lastMovePackets = mp;
        
        
        
        // The largest of the three estimates is used: packet span 1, wall span 3.2 and packet
        // count 2 give 3.2. More than eight ticks is too coarse to judge and only decays.
        dt = Math.max(dt, Math.max(wallDt, pktDt));
        if (dt > 8.0D) {
            this.data.decrementBuffer(new String(decryptString("")), 0.6D);
            return;
        }

        Player p = player();
        if (p == null) {
            return;
        }

        
        
        
        
        
        
        
        
        // Both speeds are divided by the span only when it exceeds 1.2 ticks: 0.9 blocks over 3
        // ticks becomes 0.3 per tick, while 1.1 ticks is left undivided.
        double actualH = Math.hypot(ctx.clientDx(), ctx.clientDz());
        double predH = Math.hypot(ctx.predictedDx(), ctx.predictedDz());
        if (dt > 1.2D) {
            actualH /= dt;
            predH /= dt;
        }

        // Riptide, elytra gliding and flight move under different physics, so these moves clear
        // buffers and are not judged.
        if (p.isRiptiding() || p.isGliding() || p.isFlying()) {
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }
        long now = System.currentTimeMillis();
        long elytraLandingTime = this.data.getElytraLandingTime();
        long lastGlideTime = this.data.getLastGlideTime();
        // Counts as recent gliding when either the elytra landing or the last glide was under 2.5
        // seconds ago; a stored time of 0 or less never counts.
        boolean recentGlide = (elytraLandingTime > 0 && (now - elytraLandingTime) < 2500L)
            || (lastGlideTime > 0 && (now - lastGlideTime) < 2500L);

        if (recentGlide) {
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.decrementBuffer(new String(decryptString("")), 0.8D);
            return;
        }

        if (PlayerModes.inVehicle(p)) {
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        // Movement under 0.04 per tick is too small to matter and just decays.
        if (actualH < 0.04D) {
            this.data.decrementBuffer(new String(decryptString("")), 0.5D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        double effectSpeedMul = MovementModifiers3.movementSpeedMultiplier(p);
        double effectHz = MovementModifiers3.horizontalUncertainty(p);
        double effectJumpH = MovementModifiers3.jumpHorizontalBoost(p);

        // Extra walking speed from multipliers above 1 plus jump boost: a multiplier of 1.4 adds
        // 0.4 × 0.295 = 0.118, and multipliers below 1 add nothing.
        double effectBonus = Math.max(0.0D, (effectSpeedMul - 1.0D)
                * BASE_WALK_SPEED) + effectJumpH;

        boolean groundLike = SpeedBounds.isApplicable(ctx, p, this.data);
        boolean miniHopContext = isMiniHopContext(ctx, p, this.data);
        boolean predCalled = isPredictionUsable(actualH, predH, ctx);
        // Prediction tolerance is the context tolerance plus 0.2 per buffer unit, clamped to
        // [0.04, 0.12]; with a tolerance of 0.03 and a buffer of 1.5 it is 0.33, capped to 0.12.
        double tol = Math.min(0.12D, Math.max(0.04D,
                ctx.toleranceUsed()
                        + Math.max(0.0D, this.data.getBuffer(new String(decryptString(""))))
                                * 0.2D));
        // predOk, true only when the simulation is trusted, the prediction is usable and the
        // actual speed is within it, excuses a move from most of the later pattern tests.
        boolean predOk = aabbValid && predCalled
                && actualH <= predH + tol;
        // The step verifier gets before and after locations, each null when its state is not
        // initialized, plus the client deltas and both ground flags.
        boolean verifiedStep = StepVerifier.isVerifiedStep(this.data,
                ctx.beforeRef() != null && ctx.beforeRef().initialized
                        ? new Location(p.getWorld(),
                        ctx.beforeRef().x, ctx.beforeRef().y, ctx.beforeRef().z) : null,
                ctx.afterRef() != null && ctx.afterRef().initialized
                        ? new Location(p.getWorld(),
                        ctx.afterRef().x, ctx.afterRef().y, ctx.afterRef().z) : null,
                ctx.clientDx(), ctx.clientDy(), ctx.clientDz(),
                ctx.beforeRef() != null && ctx.beforeRef().onGround,
                ctx.afterRef() != null && ctx.afterRef().onGround);
        boolean microStep = isMicroStep(ctx, verifiedStep);
        // Mini-hop and micro-step moves are never treated as airborne; otherwise the player is
        // airborne when Bukkit reports no ground or air time exceeds three ticks.
        boolean airborne = !miniHopContext && !microStep
                && (!p.isOnGround() || this.data.getAirTicks() > 3);
        // True only for the first one to three ground ticks after landing, which still get the air
        // allowance in blatantPhysicsMax and the jump search bonus.
        boolean recentGround = this.data.getGroundTicks() > 0
                && this.data.getGroundTicks() <= 3;
        boolean climbTransition = isClimbTransition(p, this.data, ctx);
        boolean committedFreeFall = isCommittedFreeFall(p, this.data, ctx);

        
        
        // Climbing or its transition makes horizontal speed unreliable, so the move decays and
        // exits before any limit test.
        if (climbTransition) {
            this.data.decrementBuffer(new String(decryptString("")), 0.55D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        if (committedFreeFall) {
            // The free-fall ceiling is the larger of the last motion and the simulated velocity
            // plus 0.07, capped at 0.70: last motion 0.30 and simulated 0.25 give 0.37. Moves
            // within it exit, and faster ones continue to the tests below.
            double axisH = this.data.getLastMotion() != null
                    ? Math.hypot(this.data.getLastMotion().getX(),
                        this.data.getLastMotion().getZ()) : 0D;
            double simH = Math.hypot(this.data.getSimVelX(), this.data.getSimVelZ());
            double momentumCeiling = Math.min(MOMENTUM_CEILING,
                    Math.max(0D, Math.max(axisH, simH)) + 0.07D);
            if (actualH <= momentumCeiling) {
                this.data.decrementBuffer(new String(decryptString("")), 0.65D);
                this.data.setBuffer(new String(decryptString("")), 0.0D);
                return;
            }
        }

        // Any of the listed contexts or a speed over 0.28 makes the move eligible for the extreme
        // and blatant tests, so only slow moves outside all contexts skip them.
        boolean horizontalLegal = groundLike || miniHopContext
                || airborne || actualH > 0.28D;

        // Verified steps get a larger allowance than plain micro-steps.
        double searchBonus = 0D;
        if (verifiedStep) {
            searchBonus += 0.12D;
        } else if (microStep) {
            searchBonus += 0.10D;
        }
        // Within twelve air ticks of a jump or landing, the airborne protect limit is widened by
        // 0.18 plus up to 0.12 of horizontal uncertainty.
        double jumpSearchBonus = 0D;
        if (airborne || recentGround) {
            int ticksInAir = this.data.getAirTicks();
            if (ticksInAir <= 12) {
                jumpSearchBonus = 0.18D
                        + Math.min(0.12D, effectHz);
            }
        }

        // With no effects and no bonuses the ground value is 0.295 + 0.06 + 0.08 = 0.435; airborne
        // with the 0.18 jump bonus it is 0.55 + 0.18 + 0.14 = 0.87.
        double simProtectMax = (airborne ? BASE_AIR_SPEED : BASE_WALK_SPEED) * effectSpeedMul
                + effectJumpH
                + jumpSearchBonus
                + 0.06D + STEP_TOLERANCE
                + searchBonus
                + effectHz;
        // The ground branch adds a small extra for strong multipliers: at 1.4 it is 0.52 × 1.4 +
        // 0.04 + 0.06 × 0.4 = 0.792, before jump, search and uncertainty terms.
        double blatantPhysicsMax = (airborne || recentGround)
                ? (BLATANT_AIR_SPEED * effectSpeedMul + effectJumpH + searchBonus + effectHz
                        + 0.06D)
                : (BLATANT_GROUND_SPEED * effectSpeedMul + effectJumpH + searchBonus + effectHz
                        + 0.04D
                        + (effectSpeedMul > 1.20D ? 0.06D * (effectSpeedMul - 1.0D) : 0D));
        double extremeScaled = EXTREME_SPEED * effectSpeedMul + effectJumpH + effectHz;
        double miniHopScaled = MINI_HOP_SPEED * effectSpeedMul + effectJumpH + effectHz;

        // Within 700 ms of placing a block, bridging movement widens the three limits by different
        // amounts.
        long msSincePlace = System.currentTimeMillis() - this.data.getLastBlockPlace();
        if (msSincePlace < 700L) {
            simProtectMax += 0.08D;
            blatantPhysicsMax += 0.10D;
            extremeScaled += 0.12D;
        }

        // Server lag below 18.5 TPS counts as suppressed only when a TPS monitor exists; lag
        // spikes and unstable connections count on their own.
        boolean suppressed = this.data.isLagSpiking() || this.data.isConnectionUnstable()
                || (plugin().getTpsMonitor() != null
                && plugin().getTpsMonitor().getCurrentTPS() < 18.5D);

        int airTicksInt = this.data.getAirTicks();
        // Sprinting in the first ten air ticks while not falling faster than 0.35 per tick marks
        // the burst at the start of a sprint jump.
        boolean earlySprintJump = p.isSprinting()
                && airTicksInt >= 1 && airTicksInt <= 10
                && ctx.clientDy() > -0.35D;
        // The extreme limit gains 0.55 for an early sprint jump and 0.85 when suppressed.
        double extremeEffective = extremeScaled
                + (earlySprintJump ? 0.55D : 0D)
                + (suppressed ? 0.85D : 0D);

        // The extreme test needs a single-tick span of at most 1.15, 900 ms since the last block
        // place, 200 ms since the last teleport and no suppression.
        if (horizontalLegal && actualH >= extremeEffective && dt <= 1.15D
                && msSincePlace >= 900L && this.data.getTimeSinceTeleport() >= 200L
                && !suppressed) {
            
            
            
            
            // An early sprint jump that only just clears the extreme limit adds to a buffer, and
            // the alert is held until that buffer reaches 2.
            if (earlySprintJump && actualH < extremeEffective + 0.40D) {
                this.data.incrementBuffer(new String(decryptString("")),
                        1.0D);
                if (this.data.getBuffer(new String(decryptString(""))) < 2.0D) {
                    this.data.decrementBuffer(new String(decryptString("")), 0.15D);
                    return;
                }
            } else {
                this.data.setBuffer(new String(decryptString("")), 0.0D);
            }
            // After an extreme alert the buffers are set to fixed levels and the move ends without
            // a rollback.
            plugin().sendAlert(p, new String(decryptString("")),
                    String.format(new String(decryptString("")),
                            actualH, extremeEffective), null);
            this.data.setBuffer(new String(decryptString("")), 0.30D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        } else {
            // Moves that do not meet the extreme test decay the buffer by 0.5.
            this.data.decrementBuffer(new String(decryptString("")), 0.5D);
        }

        boolean nearCeiling = hasNearbyCeiling(p);
        // A recent jump means one to fifteen jump ticks; together with a nearby ceiling it marks
        // head-hitter jumps, which reach higher speeds legitimately.
        boolean recentJump = this.data.getJumpTicks() > 0
                && this.data.getJumpTicks() < 16;
        boolean jumpCeilingContext = nearCeiling
                && (p.isSprinting() || recentJump) && this.data.getAirTicks() <= 14;
        // Head-hitter or sprint jumps within their air-tick windows widen the blatant, protect and
        // mini-hop limits.
        if (jumpCeilingContext
                || recentJump && p.isSprinting() && this.data.getAirTicks() <= 12) {
            blatantPhysicsMax += 0.12D;
            simProtectMax += 0.08D;
            miniHopScaled += 0.10D;
        }

        if (horizontalLegal && actualH >= blatantPhysicsMax && msSincePlace >= 900L) {
            
            
            
            
            // Jump contexts need a longer streak (4.5 instead of 2.5), and blatantStepIn measures
            // how far past the limit the move went.
            double blatantStreakNeed = (jumpCeilingContext || recentJump) ? 4.5D : 2.5D;
            double blatantStepIn = actualH - blatantPhysicsMax;
            // Head-hitter moves less than 0.10 over the limit decay instead of counting.
            if (jumpCeilingContext && blatantStepIn < 0.10D) {
                this.data.decrementBuffer(new String(decryptString("")), 0.35D);
            } else {
                this.data.incrementBuffer(new String(decryptString("")),
                        jumpCeilingContext ? 0.85D : 2.0D);
                // Outside jump contexts an overshoot of 0.18 alerts at once: a limit of 0.60 and a
                // speed of 0.80 give 0.20, which alerts without waiting for the buffer.
                if (this.data.getBuffer(new String(decryptString("")))
                        >= blatantStreakNeed
                        || (blatantStepIn >= 0.18D && !jumpCeilingContext && !recentJump)) {
                    plugin().sendAlert(p, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    actualH, blatantPhysicsMax), null);
                    this.data.setBuffer(new String(decryptString("")), 0.9D);
                    this.data.setBuffer(new String(decryptString("")), 0.0D);
                    if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null) {
                        // Rolls back to the persistent rollback location, or to the current
                        // location if none is stored.
                        Location rb = this.data.getPersistentRollbackLocation();
                        if (rb == null) {
                            rb = p.getLocation();
                        }
                        plugin().getRollbackManager().teleportToSafeLocation(p, this.data, rb, 2);
                    }
                    return;
                }
            }
        } else if (horizontalLegal && actualH >= blatantPhysicsMax && msSincePlace < 900L) {
            // Over the blatant limit but within 900 ms of placing a block, the move only decays.
            this.data.decrementBuffer(new String(decryptString("")), 0.25D);
        } else if (miniHopContext && !predOk && !microStep && actualH >= miniHopScaled) {
            
            
            
            // On the first tick (zero air ticks) the mini-hop cap gets 0.08 more. An alert needs a
            // buffer of 2.8 and a move 0.06 over the cap, and rollback happens only at 0.55 or
            // more.
            double mhCap = miniHopScaled + (this.data.getAirTicks() == 0 ? 0.08D : 0D);
            if (actualH < mhCap) {
                this.data.decrementBuffer(new String(decryptString("")), 0.35D);
            } else {
                this.data.incrementBuffer(new String(decryptString("")), 1.2D);
                if (this.data.getBuffer(new String(decryptString(""))) >= 2.8D
                        && actualH >= mhCap + 0.06D) {
                    plugin().sendAlert(p, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    actualH, mhCap, this.data.getAirTicks()), null);
                    this.data.setBuffer(new String(decryptString("")), 0.9D);
                    this.data.setBuffer(new String(decryptString("")), 0.0D);
                    if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null
                            && actualH >= 0.55D) {
                        Location rb = this.data.getPersistentRollbackLocation();
                        if (rb == null) {
                            rb = p.getLocation();
                        }
                        plugin().getRollbackManager().teleportToSafeLocation(p, this.data, rb, 2);
                    }
                    return;
                }
            }
        } else if (microStep) {
            // Micro-steps that reach this branch decay the buffer and clear another.
            this.data.decrementBuffer(new String(decryptString("")), 0.45D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
        }

        // The pattern tests below use the raw client vertical delta, not one divided by the span.
        double vy = ctx.clientDy();
        boolean onIce = isStandingOnSlippery(p);
        boolean ceilingNearby = hasNearbyCeiling(p);
        boolean recentJumpContext = this.data.getJumpTicks() > 0
                && this.data.getJumpTicks() < 16;
        // Either a sprint jump, a head-hitter jump within fourteen air ticks, or a sprinting
        // takeoff with vy from 0.15 to 0.45 in the first six air ticks counts as a legitimate
        // vertical move.
        boolean jumpLikelyTakeoff = (recentJumpContext && p.isSprinting())
                || (ceilingNearby && (p.isSprinting() || recentJumpContext)
                && this.data.getAirTicks() <= 14);
        boolean jumpTakeoff = vy >= 0.15D && vy <= 0.45D && this.data.getAirTicks() <= 6
                && p.isSprinting();
        boolean legitVertical = jumpLikelyTakeoff || jumpTakeoff;

        // Low hop pattern: a small rise (0.05 to 0.18) on or near the ground at speed of at least
        // 0.38 times the multiplier plus 0.02, off ice and not explained by prediction.
        boolean wurstMiniHop = !onIce && !predOk && !legitVertical
                && (p.isOnGround() || this.data.getAirTicks() <= 3)
                && vy > 0.05D && vy < 0.18D
                && actualH >= WURST_HOP_SPEED * effectSpeedMul + 0.02D;

        // Ground-run pattern: near-flat motion (|vy| under 0.22) in a speed window from 0.40 ×
        // multiplier + jump to 0.70 × multiplier + 0.08, excluding upward moves of 0.12 or more
        // after a recent jump.
        boolean wurstGroundRun = !onIce && !predOk && !legitVertical
                && (p.isOnGround() || this.data.getAirTicks() <= 2)
                        && actualH >= 0.40D * effectSpeedMul + effectJumpH
                        && actualH <= 0.70D * effectSpeedMul + 0.08D
                        && Math.abs(vy) < 0.22D
                        && !(vy >= 0.12D && recentJumpContext);

        if (wurstMiniHop || wurstGroundRun) {
            // A hop at 0.60 with no effects adds 2.0 + 0.5 + 0.7 = 3.2 to one buffer and 0.85
            // times that, 2.72, to another.
            double wurstAdd = wurstMiniHop ? 2.0D : 1.4D;
            if (actualH >= 0.50D * effectSpeedMul) {
                wurstAdd += 0.5D;
            }
            if (actualH >= 0.58D * effectSpeedMul) {
                wurstAdd += 0.7D;
            }
            this.data.incrementBuffer(new String(decryptString("")), wurstAdd);
            this.data.incrementBuffer(new String(decryptString("")), wurstAdd * 0.85D);
            if (this.data.getBuffer(new String(decryptString(""))) >= 3.2D ||
                    this.data.getBuffer(new String(decryptString(""))) >= 3.5D) {
                String wurstType = wurstMiniHop ? new String(decryptString(""))
                        : new String(decryptString(""));
                plugin().sendAlert(p, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                wurstType, actualH, vy,
                                this.data.getAirTicks()),
                        null);
                this.data.setBuffer(new String(decryptString("")), 0.85D);
                this.data.setBuffer(new String(decryptString("")), 0.90D);
                this.data.setBuffer(new String(decryptString("")), 0.0D);
                // Rollback after a pattern alert happens only for speeds of 0.55 or more; slower
                // hits only alert.
                if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null
                        && actualH >= 0.55D) {
                    Location rb = this.data.getPersistentRollbackLocation();
                    if (rb == null) {
                        rb = p.getLocation();
                    }
                    plugin().getRollbackManager().teleportToSafeLocation(p, this.data, rb, 2);
                }
                return;
            }
        } else if (legitVertical) {
            // Legitimate jump takeoffs decay two buffers faster than the default branch below.
            this.data.decrementBuffer(new String(decryptString("")), 0.8D);
            this.data.decrementBuffer(new String(decryptString("")), 0.4D);
        } else {
            this.data.decrementBuffer(new String(decryptString("")), 0.45D);
        }

        long msSinceRecentPlace = System.currentTimeMillis() - this.data.getLastBlockPlace();
        // Ground or mini-hop moves over the protect limit count only when a buffer already holds
        // at least 1, no block was placed in the last 700 ms and the player was not recently
        // damaged.
        if ((groundLike || miniHopContext) && this.data.getAirTicks() <= 2
                && actualH > simProtectMax + 0.03D && !predOk
                && this.data.getBuffer(new String(decryptString(""))) >= 1.0D
                && msSinceRecentPlace >= 700L && !this.data.wasRecentlyDamaged()) {
            this.data.incrementBuffer(new String(decryptString("")), 1.35D);
            if (this.data.getBuffer(new String(decryptString(""))) >= 2.0D) {
                plugin().sendAlert(p, new String(decryptString("")),
                        String.format(new String(decryptString("")), actualH, simProtectMax), null);
                this.data.setBuffer(new String(decryptString("")), 0.70D);
                this.data.setBuffer(new String(decryptString("")), 0.0D);
                return;
            }
        }

        long blockSinceP = System.currentTimeMillis() - this.data.getLastBlockPlace();
        // The ground boost limit is 0.46 times the multiplier plus jump boost; jump, recent-jump
        // or ceiling contexts decay instead of counting.
        double groundBoostMax = 0.46D * effectSpeedMul + effectJumpH;
        if (!airborne && this.data.getAirTicks() <= 2 && actualH >= groundBoostMax && !predOk
                && blockSinceP >= 700L) {
            boolean jumpContext = vy > 0.15D && this.data.getAirTicks() <= 8;
            boolean recentJ = this.data.getJumpTicks() > 0 && this.data.getJumpTicks() < 16;
            boolean ceiling = hasNearbyCeiling(p);
            if (jumpContext || recentJ || ceiling) {
                this.data.decrementBuffer(new String(decryptString("")), 0.55D);
            } else if (actualH >= 0.72D * effectSpeedMul + effectJumpH) {
                this.data.incrementBuffer(new String(decryptString("")), 1.5D);
                if (this.data.getBuffer(new String(decryptString(""))) >= 3.5D) {
                    plugin().sendAlert(p, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    actualH, groundBoostMax), null);
                    this.data.setBuffer(new String(decryptString("")), 0.60D);
                    this.data.setBuffer(new String(decryptString("")), 0.0D);
                    return;
                }
            } else {
                this.data.decrementBuffer(new String(decryptString("")), 0.5D);
            }
        } else if (blockSinceP < 700L) {
            // Block placing within 700 ms decays here even when the ground test above did not
            // apply.
            this.data.decrementBuffer(new String(decryptString("")), 0.3D);
        }

        // The absolute threshold is 1.10 times the multiplier plus jump boost; a hit adds to
        // buffers and alerts once one reaches 2.
        if (!p.isGliding() && !p.isRiptiding()
                && actualH >= SPEED_FLAG_THRESHOLD * effectSpeedMul + effectJumpH) {
            this.data.incrementBuffer(new String(decryptString("")), 1.7D);
            if (actualH >= 0.58D * effectSpeedMul + effectJumpH) {
                this.data.incrementBuffer(new String(decryptString("")), 1.2D);
            }
            if (this.data.getBuffer(new String(decryptString(""))) >= 2.0D) {
                plugin().sendAlert(p, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                actualH,
                                ctx.clientDx(), ctx.clientDz()),
                        null);
                this.data.setBuffer(new String(decryptString("")), 0.50D);
                this.data.setBuffer(new String(decryptString("")), 0.50D);
                this.data.setBuffer(new String(decryptString("")), 0.0D);
                return;
            }
        } else {
            this.data.decrementBuffer(new String(decryptString("")), 0.55D);
        }

        // Without effects, simExpect is 0.295 + 0.12 = 0.415 on firm ground and 0.55 + 0.18 = 0.73
        // otherwise, plus the search bonus.
        double simExpect = (p.isOnGround() && this.data.getAirTicks() == 0)
                ? BASE_WALK_SPEED + effectBonus + 0.12D + searchBonus
                : BASE_AIR_SPEED + effectBonus + (STEP_TOLERANCE + 0.10D) + searchBonus;

        // Without a trusted simulation only these fixed limits apply, and the method returns
        // because everything after depends on simulation state.
        if (!aabbValid) {
            if (actualH >= blatantPhysicsMax) {
                this.data.incrementBuffer(new String(decryptString("")), 2.0D);
                if (this.data.getBuffer(new String(decryptString(""))) >= 1.0D) {
                    plugin().sendAlert(p, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    actualH, blatantPhysicsMax), null);
                    this.data.setBuffer(new String(decryptString("")), 0.40D);
                }
            } else if (actualH > simExpect + 0.02D) {
                this.data.incrementBuffer(new String(decryptString("")), 1.2D);
                if (this.data.getBuffer(new String(decryptString(""))) >= 1.5D) {
                    plugin().sendAlert(p, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    actualH, simExpect), null);
                    this.data.setBuffer(new String(decryptString("")), 0.50D);
                }
            } else {
                this.data.decrementBuffer(new String(decryptString("")), 0.3D);
            }
            return;
        }

        if (!predCalled) {
            double maxReachable = findMaxReachableSpeed(ctx, p);
            // An unusable prediction is replaced. The search ceiling is used when it is finite and
            // at least the floor, max(0.92 × simExpect, 0.28025); otherwise the larger of the
            // floor and the old prediction. For simExpect 0.415 the floor is 0.3818.
            double approx = Math.max(simExpect * 0.92D,
                    0.28025D);
            if (!Double.isInfinite(maxReachable) && !(maxReachable < approx)) {
                predH = Math.max(maxReachable, approx);
            } else {
                predH = Math.max(predH, approx);
            }
        }

        // When SpeedBounds applies, the ceiling test decides alone and the remaining tests run
        // only for moves it does not cover.
        if (SpeedBounds.isApplicable(ctx, p, this.data)) {
            checkCeilingSpeed(ctx, p, actualH, predH, predCalled);
            return;
        }

        this.data.setBuffer(new String(decryptString("")), 0.0D);

        // Each buffer unit widens the tolerance by 0.2.
        double uncertainty = Math.max(0.0D, this.data.getBuffer(new String(decryptString("")))) * 0.2D;
        double baseTol = Math.max(0.0D, ctx.toleranceUsed()) + uncertainty;
        double legitBuffer = 0.0D;
        // The legitimacy allowance grows for air time, sprinting and early air ticks: sprinting
        // three ticks into a jump gives 0.08 + 0.03 + 0.08 + 0.06 = 0.25. The threshold is capped
        // at 0.25.
        if (!p.isOnGround() || this.data.getAirTicks() > 0) {
            legitBuffer += 0.08D;
        }
        if (p.isSprinting()) {
            legitBuffer += 0.03D;
        }

        if (this.data.getAirTicks() > 0 && this.data.getAirTicks() <= 16) {
            legitBuffer += 0.08D;
        }

        if (this.data.getAirTicks() > 0 && this.data.getAirTicks() <= 6) {
            legitBuffer += 0.06D;
        }
        double excessThreshold = Math.min(0.25D, Math.max(0.04D, baseTol) + legitBuffer);

        // Firmly grounded moves within walk speed plus the threshold are accepted here.
        if (p.isOnGround() && this.data.getAirTicks() == 0
                && actualH <= BASE_WALK_SPEED + excessThreshold) {
            this.data.decrementBuffer(new String(decryptString("")), 0.5D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        double ceilingForAbsolute = simExpect;
        int airAbs = this.data.getAirTicks();
        // Sprint jumps get 0.28 plus 0.04 per air tick (at most 0.22) over simExpect, so at three
        // air ticks the ceiling rises by 0.40; a lagging connection adds 0.35 more.
        if (p.isSprinting() && airAbs >= 1 && airAbs <= 12) {
            ceilingForAbsolute += 0.28D + Math.min(0.22D, 0.04D * airAbs);
        }
        boolean laggyAbs = this.data.isLagSpiking() || this.data.isConnectionUnstable();
        if (laggyAbs) {
            ceilingForAbsolute += 0.35D;
        }
        if (actualH > ceilingForAbsolute + 0.06D) {
            double absOver = actualH - ceilingForAbsolute;
            // Over by 0.2, the add is 0.55 + 0.8 = 1.35, and a sprint jump three ticks in scales
            // it to 0.4725.
            double absAdd = 0.55D + Math.min(2.0D, absOver * 4.0D);
            if (airAbs >= 1 && airAbs <= 8 && p.isSprinting()) {
                absAdd *= 0.35D;
            }
            if (airAbs == 1 && actualH < 0.85D) {
                absAdd *= 0.4D;
            }
            this.data.incrementBuffer(new String(decryptString("")), absAdd);
            // Another buffer is floored at 1 so that later tests needing a prior hit can trigger.
            this.data.setBuffer(new String(decryptString("")),
                    Math.max(this.data.getBuffer(new String(decryptString(""))), 1.0D));
            // Sprint jumps need a buffer of 4.5 and an overshoot of 0.28; other moves need 2.5 and
            // 0.14. An overshoot of 0.45 meets the step requirement on its own.
            double absNeed = p.isSprinting() && airAbs >= 1 && airAbs <= 12
                    ? 4.5D : 2.5D;
            double absStepNeed = p.isSprinting() && airAbs <= 12
                    ? 0.28D : 0.14D;
            if (this.data.getBuffer(new String(decryptString(""))) >= absNeed
                    && (absOver >= absStepNeed || actualH >= ceilingForAbsolute + 0.45D)) {
                plugin().sendAlert(p, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                actualH, ceilingForAbsolute, airAbs), null);
                this.data.setBuffer(new String(decryptString("")), 0.60D);
                this.data.setBuffer(new String(decryptString("")), 1.0D);
            }
        }

        // Stream A is the ground expectation and stream B the airborne one; potionExpect picks A
        // when grounded with at most one air tick.
        double expectedStreamA = BASE_WALK_SPEED * effectSpeedMul + effectJumpH
                + 0.05D + searchBonus;
        double expectedStreamB = BASE_AIR_SPEED * effectSpeedMul + effectJumpH
                + STEP_TOLERANCE + searchBonus;
        double potionExpect = (p.isOnGround() && this.data.getAirTicks() <= 1)
                ? expectedStreamA
                : expectedStreamB;
        // With a multiplier of 1.4 and no uncertainty the slack is 0.118 + 0.04 × 0.4 / 0.2 =
        // 0.198, which is subtracted from the excess below.
        double potionSlack = Math.max(0.0D, (effectSpeedMul - 1.0D) * BASE_WALK_SPEED)
                + Math.max(0.0D, effectHz)
                + (effectSpeedMul > 1.05D ? 0.04D * (effectSpeedMul - 1.0D) / 0.2D : 0D);
        // Moves within the expected stream plus 0.02 are accepted and exit.
        if (actualH <= potionExpect + 0.02D) {
            this.data.decrementBuffer(new String(decryptString("")), 0.55D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }
        // Under a speed effect, a move just over the stream with a prediction under 85% of the
        // actual speed is taken as the effect not yet being reflected in the prediction.
        if (effectSpeedMul > 1.05D && actualH <= potionExpect + 0.08D
                && predH < actualH * 0.85D) {
            this.data.decrementBuffer(new String(decryptString("")), 0.4D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        // With no effects the sustain floor is 0.295 + 0.05 + 0.06 = 0.405; only rising or gently
        // falling moves over it with a usable but failed prediction count.
        double sustainFloor = expectedStreamA + 0.06D;
        boolean sustainSuspicious = !predOk && predCalled
                && actualH >= sustainFloor && vy > -0.35D;
        if (sustainSuspicious) {
            this.sustainTicks++;
        } else if (actualH <= expectedStreamA) {
            this.sustainTicks = 0;
        } else {
            this.sustainTicks = Math.max(0, this.sustainTicks - 1);
        }
        // Eight counted moves alert, and the counter then restarts at 2, so the next alert needs
        // six more.
        if (this.sustainTicks >= 8 && actualH >= sustainFloor && !predOk) {
            plugin().sendAlert(p, new String(decryptString("")),
                    String.format(new String(decryptString("")),
                            actualH, sustainFloor, this.sustainTicks), null);
            this.data.setBuffer(new String(decryptString("")), 0.90D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.sustainTicks = 2;
            if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null) {
                Location rb = this.data.getPersistentRollbackLocation();
                if (rb == null) {
                    rb = p.getLocation();
                }
                plugin().getRollbackManager().teleportToSafeLocation(p, this.data, rb, 2);
            }
            return;
        }

        
        
        
        // Excess is the actual speed over the prediction after removing the threshold and the
        // effect slack.
        double excess = actualH - predH - excessThreshold - potionSlack;

        
        // Shadow evaluation: synthetic samples carrying only the horizontal speeds are scored by
        // DeviationEvaluator, and its agreement with this check's own excess is recorded in
        // CheckStats.
        MovementDelta facadeUnc = new MovementDelta();
        facadeUnc.addHorizontal(excessThreshold, new String(decryptString("")));
        ResidualSample facadeClient = new ResidualSample(
                this.data.getTickCount(), 0L, System.nanoTime(), 0, actualH, 0D, 0D, 0F, 0F,
                0D, 0D, 0D, p.isOnGround(), p.isSprinting(), p.isSneaking(), false,
                this.data.getPing(), 0, 0L, false, false);
        ResidualSample facadeExpected = new ResidualSample(
                this.data.getTickCount(), 0L, System.nanoTime(), 0, predH, 0D, 0D, 0F, 0F,
                0D, 0D, 0D, p.isOnGround(), p.isSprinting(), p.isSneaking(), false,
                this.data.getPing(), 0, 0L, false, false);
        DeviationEvaluator.EvaluationResult facadeResult =
                DeviationEvaluator.evaluate(facadeClient, facadeExpected, facadeUnc, 0D,
                        new String(decryptString("")));
        CheckStats.recordFacadeShadow(name(), excess <= 0D, facadeResult.insideLegalSpace);
        if (facadeResult.evidence != null) {
            RiskEngine.RiskAction act = RiskEngine.instance()
                    .decide(p.getUniqueId().toString(), facadeResult.evidence);
            // The risk engine's action is applied only when it is stronger than NONE or LOG and
            // this check also sees a positive excess.
            boolean wouldRiskFlag = act != RiskEngine.RiskAction.NONE
                    && act != RiskEngine.RiskAction.LOG;
            CheckStats.recordFacadeShadow("risk." + name(), excess <= 0D, !wouldRiskFlag);
            if (wouldRiskFlag && excess > 0D) {
                RiskEngine.instance().apply(act, p, this.data, p.getLocation());
            }
        }
        // No excess means the move is explained; buffers decay and the move exits.
        if (excess <= 0D) {
            this.data.decrementBuffer(new String(decryptString("")), 0.45D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        
        
        
        
        
        // A finite search ceiling clears the move when it is within both the searched maximum and
        // simExpect, and otherwise limits the excess to the amount over the maximum. When within
        // the maximum but over simExpect, the excess is left unchanged.
        double maxReachable = findMaxReachableSpeed(ctx, p);
        if (!Double.isInfinite(maxReachable) && maxReachable >= MIN_CEILING) {
            double excessVsMax = actualH - maxReachable - excessThreshold;
            if (excessVsMax <= 0D && actualH <= simExpect + excessThreshold) {
                this.data.decrementBuffer(new String(decryptString("")), 0.45D);
                this.data.setBuffer(new String(decryptString("")), 0.0D);
                return;
            }
            if (excessVsMax > 0D) {
                excess = Math.min(excess, excessVsMax);
                predH = Math.max(predH, maxReachable);
            }
        }

        double lightBuf = this.data.getBuffer(new String(decryptString("")));
        // Confidence rises by 1 for 0.04 excess and 0.55 for 0.02, and otherwise falls by 0.35,
        // never below zero.
        if (excess >= 0.04D) {
            lightBuf += 1.0D;
        } else if (excess >= 0.02D) {
            lightBuf += 0.55D;
        } else {
            lightBuf = Math.max(0D, lightBuf - 0.35D);
        }
        this.data.setBuffer(new String(decryptString("")), lightBuf);

        // A large excess (0.30 or more at 0.60 or more) with a usable prediction alerts and rolls
        // back at once to the before-state position and rotation when it is known.
        if (predCalled && excess >= 0.30D && actualH >= 0.60D
                && plugin().getRollbackManager() != null) {
            plugin().sendAlert(p, new String(decryptString("")),
                    String.format(new String(decryptString("")),
                            actualH, predH, excess, lightBuf), null);
            Location rollback = p.getLocation();
            if (ctx.before() != null && ctx.before().initialized) {
                rollback = new Location(p.getWorld(),
                        ctx.before().x, ctx.before().y, ctx.before().z,
                        ctx.before().yaw, ctx.before().pitch);
            }
            plugin().getRollbackManager().teleportToSafeLocation(p, this.data, rollback);
            this.data.setBuffer(new String(decryptString("")), 0.60D);
            this.data.setBuffer(new String(decryptString("")), 0.50D);
            return;
        }

        // For an excess of 0.12 the add is 0.7 + 0.72 + 0.55 + 0.90 = 2.87 before the damping
        // factors below.
        double buffer = 0.7D + Math.min(2.2D, excess * 6.0D);
        if (excess >= 0.05D) {
            buffer += 0.55D;
        }
        if (excess >= 0.10D) {
            buffer += 0.90D;
        }
        if (excess >= 0.16D) {
            buffer += 1.40D;
        }
        // Small, low-confidence excess and sprint jumps are damped because they are the most
        // common legitimate overshoots.
        if (lightBuf < 1.5D && excess < 0.08D) {
            buffer *= 0.7D;
        }
        if (p.isSprinting() && this.data.getAirTicks() >= 1 && this.data.getAirTicks() <= 10) {
            if (excess < 0.22D) {
                buffer *= 0.4D;
            } else {
                buffer *= 0.65D;
            }
        }
        if (effectSpeedMul > 1.05D) {
            // At a multiplier of 1.4, (0.4 / 0.2) = 2 gives 1 − 0.7 = 0.3, above the 0.25 floor;
            // moves still near the expected stream are damped by a further 0.35.
            double potionDamp = Math.max(0.25D,
                    1.0D - 0.35D * Math.min(3.0D, (effectSpeedMul - 1.0D) / 0.2D));
            buffer *= potionDamp;
            if (actualH <= potionExpect + 0.12D) {
                buffer *= 0.35D;
            }
        }
        this.data.incrementBuffer(new String(decryptString("")), buffer);

        // Sprint jumps and speed effects raise all three requirements; at a multiplier of 1.4 the
        // excess needed is 0.18 + 0.04 × 2 = 0.26.
        double simBufNeed = 1.5D;
        if (p.isSprinting() && this.data.getAirTicks() >= 1 && this.data.getAirTicks() <= 10) {
            simBufNeed = 3.2D;
        }
        if (effectSpeedMul > 1.05D) {
            simBufNeed = Math.max(simBufNeed, 3.5D);
        }
        double simConfNeed = 1.2D;
        if (p.isSprinting() && this.data.getAirTicks() <= 10) {
            simConfNeed = 2.0D;
        }
        if (effectSpeedMul > 1.05D) {
            simConfNeed = Math.max(simConfNeed, 2.5D);
        }
        double simExcessNeed = 0D;
        if (p.isSprinting() && this.data.getAirTicks() <= 10) {
            simExcessNeed = 0.20D;
        }
        if (effectSpeedMul > 1.05D) {
            simExcessNeed = Math.max(simExcessNeed, 0.18D + 0.04D * Math.min(3.0D, (effectSpeedMul - 1.0D) / 0.2D));
        }
        if (this.data.getBuffer(new String(decryptString(""))) >= simBufNeed
                && lightBuf >= simConfNeed
                && excess >= simExcessNeed) {
            plugin().sendAlert(p, new String(decryptString("")),
                    String.format(new String(decryptString("")),
                            actualH, predH, excess, lightBuf), null);
            this.data.setBuffer(new String(decryptString("")), 0.60D);
            this.data.setBuffer(new String(decryptString("")), 0.50D);
            // After the alert, rollback also needs confidence of 5, excess of 0.22 and a config
            // flag that defaults to true.
            if (lightBuf >= 5.0D && excess >= 0.22D && plugin().getRollbackManager() != null
                    && plugin().getConfig().getBoolean(
                            new String(decryptString("")), true)) {
                Location rollback = p.getLocation();
                if (ctx.before() != null && ctx.before().initialized) {
                    rollback = new Location(p.getWorld(),
                            ctx.before().x, ctx.before().y, ctx.before().z,
                            ctx.before().yaw, ctx.before().pitch);
                }
                plugin().getRollbackManager().teleportToSafeLocation(p, this.data, rollback);
            }
        }
    }

    /**
     * Used when SpeedBounds covers the move. Compares the speed against the larger of the
     * SpeedBounds ceiling and a usable prediction, grows a streak and a buffer by the excess, and
     * alerts only when both are high.
     */
    private void checkCeilingSpeed(TrafficContext ctx, Player p,
            double actualH, double predH, boolean predCalled) {
        double maxReachable = SpeedBounds.maxExplainableHorizontal(ctx, p, this.data);

        // Without a finite, usable ceiling the prediction stands in; if that is unusable too, the
        // move is cleared and decays.
        if (Double.isInfinite(maxReachable) || maxReachable < MIN_CEILING) {
            if (!predCalled) {
                this.data.setBuffer(new String(decryptString("")), 0.0D);
                this.data.setBuffer(new String(decryptString("")), 0.0D);
                this.data.decrementBuffer(new String(decryptString("")), 0.25D);
                return;
            }
            maxReachable = predH;
        }

        // A ceiling that is still below MIN_CEILING while the player is really moving resets
        // buffers without judging.
        if (maxReachable < MIN_CEILING && actualH > 0.08D) {
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            return;
        }

        if (predCalled) {
            maxReachable = Math.max(predH, maxReachable);
        }

        // Tolerance starts at the flat-ground value (at least 0.04), gains 0.03 for sprinting,
        // 0.035 per unit of multiplier over 1.05 and 0.04 within 1.5 s of an attack. A failing
        // lookup just skips its term.
        double tol = Math.max(0.04D, SpeedBounds.groundFlatTolerance(this.data));
        if (p.isSprinting()) {
            tol += 0.03D;
        }
        try {
            double mul = MovementModifiers3.movementSpeedMultiplier(p);
            if (mul > 1.05D) {
                tol += 0.035D * (mul - 1.0D);
            }
        } catch (Throwable ignored) {
        }
        try {
            long sinceAttack = System.currentTimeMillis() - this.data.getLastAttackTime();
            if (sinceAttack < 1500L) {
                tol += 0.04D;
            }
        } catch (Throwable ignored) {
        }

        // Anything within walk speed plus tolerance is accepted here, whatever the ceiling says.
        if (actualH <= BASE_WALK_SPEED + tol) {
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.decrementBuffer(new String(decryptString("")), 0.5D);
            return;
        }

        double excess = actualH - maxReachable - tol;
        if (actualH >= 0.5D) {
            // From 0.5 upward the excess is also measured against a fixed 0.42 with half
            // tolerance, and the larger is kept: speed 0.6, ceiling 0.7 and tolerance 0.07 give
            // −0.17 against 0.145, so 0.145.
            excess = Math.max(excess, actualH - 0.42D - tol * 0.5D);
        }

        // Excess of 0.05 or less is forgiven.
        if (excess <= 0.05D) {
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.decrementBuffer(new String(decryptString("")), 0.55D);
            return;
        }

        // The streak gains 1.25 at 0.10 excess and 0.65 at 0.06, and otherwise loses 0.75; the
        // same value is written to two buffers.
        double streak = this.data.getBuffer(new String(decryptString("")));
        if (excess >= 0.10D) {
            streak += 1.25D;
        } else if (excess >= 0.06D) {
            streak += 0.65D;
        } else {
            streak = Math.max(0.0D, streak - 0.75D);
        }
        this.data.setBuffer(new String(decryptString("")), streak);
        this.data.setBuffer(new String(decryptString("")), streak);

        // For an excess of 0.12 the add is 0.55 + 0.54 + 0.65 = 1.74, reduced to 0.957 while the
        // streak is under 2. A streak of 2 with 0.08 excess guarantees at least 1.15.
        double add = 0.55D + Math.min(1.8D, excess * 4.5D);
        if (excess >= 0.08D) {
            add += 0.65D;
        }
        if (excess >= 0.14D) {
            add += 1.00D;
        }
        if (streak < 2.0D) {
            add *= 0.55D;
        }
        if (streak >= 2.0D && excess >= 0.08D) {
            add = Math.max(add, 1.15D);
        }
        this.data.incrementBuffer(new String(decryptString("")), add);

        
        
        
        double flagLevel = this.data.getBuffer(new String(decryptString(""))),
                confLevel = streak;
        // An alert needs a buffer of 3.5, a streak of 4 and 0.10 excess; rollback further needs a
        // streak of 5, 0.22 excess and the config flag.
        if (flagLevel >= 3.5D && confLevel >= 4.0D && excess >= 0.10D) {
            plugin().sendAlert(p, new String(decryptString("")),
                    String.format(new String(decryptString("")),
                            actualH, maxReachable, excess, streak), null);
            this.data.setBuffer(new String(decryptString("")), 0.70D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            this.data.setBuffer(new String(decryptString("")), 0.0D);
            if (confLevel >= 5.0D && excess >= 0.22D && plugin().getRollbackManager() != null
                    && plugin().getConfig().getBoolean(
                            new String(decryptString("")), true)) {
                Location rollback = p.getLocation();
                if (ctx.before() != null && ctx.before().initialized) {
                    rollback = new Location(p.getWorld(),
                            ctx.before().x, ctx.before().y, ctx.before().z,
                            ctx.before().yaw, ctx.before().pitch);
                }
                plugin().getRollbackManager().teleportToSafeLocation(p, this.data, rollback);
            }
        }
    }

    // Samples a small grid just above the player's head for solid blocks.
    private static boolean hasNearbyCeiling(Player p) {
        if (p == null) return false;
        try {
            Location loc = p.getLocation();
            World w = loc.getWorld();
            if (w == null) return false;
            double feetY = loc.getY();
            // The grid starts at the head, taken as feet plus the player's height.
            double headY = feetY + p.getHeight();
            
            // Layers 0.1 apart from 0.05 up to about 0.55 above the head, each with a 3 by 3 set
            // of columns 0.3 blocks apart.
            for (double dy = 0.05D; dy <= 0.55D; dy += 0.1D) {
                for (double dx = -0.30D; dx <= 0.30D; dx += 0.30D) {
                    for (double dz = -0.30D; dz <= 0.30D; dz += 0.30D) {
                        Block b = w.getBlockAt(
                                (int) Math.floor(loc.getX() + dx),
                                (int) Math.floor(headY + dy),
                                (int) Math.floor(loc.getZ() + dz));
                        // The first solid block ends the scan; any exception counts as no ceiling.
                        if (b.getType().isSolid()) return true;
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks at the block 0.2 below the feet and matches its material name against a decoded
     * substring; errors count as not slippery.
     */
    private static boolean isStandingOnSlippery(Player p) {
        if (p == null || p.getLocation() == null) return false;
        try {
            Block below = p.getLocation().clone().subtract(0,
                    0.2D, 0).getBlock();
            String n = below.getType().name();
            return n.contains(new String(decryptString("")));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True only for a player in the first few air ticks with a rise of 0.045 to 0.22 who has no
     * exemptions, teleport, velocity, riding, gliding, flight or protected domain in effect.
     */
    private static boolean isMiniHopContext(TrafficContext ctx, Player p,
            PlayerData data) {
        if (p == null || data == null || ctx == null) {
            return false;
        }
        if (data.isTeleportExempt() || data.isVelocityExempt()) {
            return false;
        }
        // Requires 60 ms since a teleport and three ticks since velocity, which is stricter than
        // the exempt flags alone.
        if (data.getTimeSinceTeleport() < 60L
                || data.getTicksSinceVelocity() < 3) {
            return false;
        }
        if (p.isRiptiding() || p.isGliding() || p.isFlying()) {
            return false;
        }
        if (PlayerModes.inVehicle(p)) {
            return false;
        }
        int airTicks = data.getAirTicks();
        if (airTicks > 4) {
            return false;
        }
        double vy = ctx.clientDy();
        if (vy < 0.045D || vy > 0.22D) {
            return false;
        }
        if (!p.isOnGround() && airTicks > 3) {
            return false;
        }
        ProtectionDomain domain = ctx.unprotectedDomain();
        if (domain != ProtectionDomain.NONE || !ctx.worldKnown()) {
            return false;
        }
        return true;
    }

    /**
     * A verified step always counts; otherwise a tiny rise (over 0.012 and up to 0.085) with
     * horizontal speed between 0.06 and 0.65 is taken as a step-up.
     */
    private static boolean isMicroStep(TrafficContext ctx, boolean verifiedStep) {
        if (verifiedStep) {
            return true;
        }
        if (ctx == null) {
            return false;
        }
        double vy = ctx.clientDy();
        double h = Math.hypot(ctx.clientDx(), ctx.clientDz());
        return vy > 0.012D && vy <= 0.085D && h > 0.06D && h < 0.65D;
    }

    /**
     * Rejects predictions that are non-finite or implausibly small for the actual speed. Actual
     * 0.5 with prediction 0.12 fails the 28% rule (0.12 < 0.14), and an uninitialized before state
     * with real movement also fails.
     */
    private static boolean isPredictionUsable(double actualH, double predH,
            TrafficContext ctx) {
        if (!Double.isFinite(predH) || !Double.isFinite(actualH)) {
            return false;
        }
        if (actualH >= 0.08D && predH < MIN_CEILING) {
            return false;
        }
        if (actualH >= 0.12D && predH < actualH * 0.28D) {
            return false;
        }
        if (actualH >= 0.20D && predH < 0.08D) {
            return false;
        }
        if (ctx != null && ctx.before() != null && !ctx.before().initialized
                && actualH >= 0.08D) {
            return false;
        }
        return true;
    }

    /**
     * Searches the shared solver from the before state toward the input position, seeded with
     * simulated velocity, and returns the fastest horizontal candidate, or infinity when the
     * endpoints or candidates are missing.
     */
    private double findMaxReachableSpeed(TrafficContext ctx, Player p) {
        Location from = null;
        Location to = null;
        if (ctx.before() != null && ctx.before().initialized) {
            from = new Location(p.getWorld(),
                    ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (ctx.input() != null) {
            to = new Location(p.getWorld(),
                    ctx.input().x(), ctx.input().y(), ctx.input().z());
        }
        if (from == null || to == null) {
            return Double.POSITIVE_INFINITY;
        }
        PhysicsMode physics = resolvePhysics(p, this.data);
        MovementContext2 search = new MovementContext2();
        search.player = p;
        search.data = this.data;
        search.physics = physics;
        search.from = from;
        search.to = to;
        search.world = this.data.getWorldCache();
        search.onGround = p.isOnGround();
        // Sneak and sprint are on when either Bukkit or the last declared input says so, so the
        // search covers the faster case.
        search.sneaking = p.isSneaking() || this.data.isLastDeclaredSneak();
        search.sprinting = p.isSprinting() || this.data.isLastDeclaredSprint();
        search.baseYaw = p.getLocation().getYaw();
        search.expandedCandidateLimit = candidateLimit;
        search.budget = this.data.simulationBudget();
        MovementState seed = new MovementState();
        seed.velX = this.data.getSimVelX();
        seed.velY = this.data.getSimVelY();
        seed.velZ = this.data.getSimVelZ();
        seed.posX = from.getX();
        seed.posY = from.getY();
        seed.posZ = from.getZ();
        seed.yaw = search.baseYaw;
        seed.sneak = search.sneaking;
        seed.sprint = search.sprinting;

        // The limit is set right before the search because the solver is static and shared.
        groundAirSolver.setMaxCandidates(candidateLimit);
        List<MovementState> candidates = groundAirSolver.search(search, seed);
        double maxHorizontal = 0D;
        boolean anyValid = false;

        for (MovementState candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            anyValid = true;
            double vx = candidate.velX;
            double vz = candidate.velZ;
            // Sprint-jump candidates get the 0.2 jump impulse along their yaw added before
            // measuring, so the ceiling covers the burst at takeoff.
            if (candidate.jump && candidate.sprint) {
                double rad = Math.toRadians(candidate.yaw);
                vx -= Math.sin(rad) * 0.2D;
                vz += Math.cos(rad) * 0.2D;
            }
            double horizontal = Math.hypot(vx, vz);
            if (horizontal > maxHorizontal) {
                maxHorizontal = horizontal;
            }
        }

        // An empty list or one of only null candidates gives infinity, which callers treat as no
        // ceiling.
        return anyValid ? maxHorizontal : Double.POSITIVE_INFINITY;
    }

    /**
     * Climbing, a positive buffer, or a climbable block at the start or end position, or half a
     * block above either, counts as a climb transition; errors count as none.
     */
    private boolean isClimbTransition(Player p, PlayerData data, TrafficContext ctx) {
        if (p == null || data == null) {
            return false;
        }
        if (p.isClimbing() || data.getBuffer(new String(decryptString(""))) > 0.0D) {
            return true;
        }
        if (ctx == null || data.getWorldCache() == null) {
            return false;
        }
        try {
            if (ctx.before() != null && ctx.before().initialized) {
                Location from = new Location(p.getWorld(),
                        ctx.before().x, ctx.before().y, ctx.before().z);
                if (ClimbResolver.resolve(data.getWorldCache(), from, true) != ClimbResolver.ClimbKind.NONE) {
                    return true;
                }
                if (ClimbResolver.resolve(data.getWorldCache(), from.clone().add(0D, 0.5D, 0D), true) != ClimbResolver.ClimbKind.NONE) {
                    return true;
                }
            }
            if (ctx.input() == null) {
                return false;
            }
            Location to = new Location(p.getWorld(),
                    ctx.input().x(), ctx.input().y(), ctx.input().z());
            if (ClimbResolver.resolve(data.getWorldCache(), to, true) != ClimbResolver.ClimbKind.NONE) {
                return true;
            }
            return ClimbResolver.resolve(data.getWorldCache(), to.clone().add(0D, 0.5D, 0D), true)
                    != ClimbResolver.ClimbKind.NONE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Committed free fall means at least eight air ticks, falling at 0.55 per tick or faster,
     * horizontal speed at most 0.70 and no climbing.
     */
    private boolean isCommittedFreeFall(Player p, PlayerData data, TrafficContext ctx) {
        if (p == null || data == null || ctx == null) {
            return false;
        }
        int airTicks = data.getAirTicks();
        double vy = ctx.clientDy();
        double actualH = Math.hypot(ctx.clientDx(), ctx.clientDz());
        if (airTicks < 8 || vy > -0.55D || actualH > 0.70D) {
            return false;
        }
        return !p.isClimbing() && !(data.getBuffer(new String(decryptString(""))) > 0.0D)
                && !isClimbTransition(p, data, ctx);
    }

    /**
     * Uses the physics of the player's protocol profile, defaulting to MODERN when the adapter,
     * profile or its physics is absent.
     */
    private static PhysicsMode resolvePhysics(Player p, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolVersionAdapter.ProtocolProfile prof =
                    plugin.getProtocolVersionAdapter().getProfile(p, data);
            return prof != null && prof.physics != null ? prof.physics : PhysicsMode.MODERN;
        }
        return PhysicsMode.MODERN;
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String encoded) {
        // An input that is not valid Base64 makes the decoder throw IllegalArgumentException; the
        // returned array is the decoded one, changed in place.
        byte[] enc = Base64.getDecoder().decode(encoded);
        int len = enc.length;
        byte[] key = new byte[16];
        for (int i = 0; i < len; i++) enc[i] = (byte) (enc[i] ^ key[i % key.length]);
        return enc;
    }
}
