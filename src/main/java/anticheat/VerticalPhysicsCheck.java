/*
 * Flags players who, while airborne, keep falling more slowly than gravity and the movement
 * simulator predict, as in hovering or spoofed slow falls. After each prediction, onPostPrediction
 * runs a chain of exemptions (game modes, effects, liquids, climbing cooldown, teleport and
 * velocity windows, recent boosts or damage, ground, rising motion, verified steps). Most of these
 * decay the per-player buffers held in PlayerData and return early. Samples that get through are
 * tested against a fixed downward band, a smoothed consistency value, a gravity floor and the
 * predicted dy. A shadow evaluation records agreement statistics without changing the verdict, and
 * an alert fires only once a streak of stable violations pushes a score buffer past its threshold.
 */
package anticheat;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Vertical prediction/physics check.
 *
 * This check specifically looks for "low gravity" or "spoofed downward motion"
 * while airborne.
 *
 * Several consecutive stable suspicious samples are required before flagging.
 */
public final class VerticalPhysicsCheck extends Check {
    
    // Vertical physics thresholds
    private static final double MIN_DY_BAND = -0.34;   // Slow-fall band floor
    private static final double MAX_DY_BAND = -0.02;   // Floating/hovering band ceiling
    private static final double STABLE_DY_TOLERANCE = 0.055; // Movement consistency
    private static final int MIN_AIR_TICKS = 8;         // Prevent short-duration false positives
    /**
     * Score a buffer must reach, together with a streak of at least 3, before an alert; one
     * high-scoring tick adds up to 3.0 but cannot alert alone because of the streak rule.
     */
    private static final double FLAG_BUFFER_THRESHOLD = 2.4;
    
    public VerticalPhysicsCheck(PlayerData data) { 
        super(data); 
    }
    
    @Override 
    public String name() { 
        // Both name and category are read from decoded byte arrays; name() also serves as the key
        // for the statistics recorded further down.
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
     * Runs once per movement sample after prediction; every early return leaves the buffers
     * lowered or reset, so exempt ticks steadily erase earlier suspicion instead of freezing it.
     */
    @Override
    public void onPostPrediction(TrafficContext ctx) {
        // Any missing dependency skips the tick entirely, with no buffer decay.
        if (ctx == null || data == null || plugin() == null) return;
        
        // Only evaluated with no protected domain active and a known world
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            data.decrementBuffer(new String(decryptString("")), 0.3);
            return;
        }
        
        Player p = player();
        if (p == null) return;
        
        // Skip certain game modes & states
        GameMode gm = PlayerModes.gameMode(p);
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR || p.isFlying()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        if (p.isGliding() || p.isRiptiding() || p.isSwimming() || PlayerModes.inVehicle(p)) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        if (p.hasPotionEffect(PotionEffectType.SLOW_FALLING) || p.hasPotionEffect(PotionEffectType.LEVITATION)) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        if (data.isTeleportExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }
        
        // Exemption handling with timing thresholds
        if (data.isVelocityExempt() || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }
        // Timing windows past the exemption flags: a teleport more recent than 350 units of
        // getTimeSinceTeleport, or velocity fewer than 5 ticks ago, still counts as exempt.
        if (data.getTimeSinceTeleport() < 350 || data.getTicksSinceVelocity() < 5) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }
        if (p.isInWater() || p.getLocation().getBlock().isLiquid()) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        
        if (p.isClimbing() || data.getBuffer(new String(decryptString(""))) > 0.0) {
            // Climbing or cooldown: do not accumulate violations at all; decay buffers
            if (data.getBuffer(new String(decryptString(""))) > 0.0) {
                // An active cooldown buffer is lowered by 0.5 and floored at zero; when climbing
                // starts with none active it is set to 14, and at 0.5 per call it takes 28 calls
                // to reach zero, each of which also lands in this branch.
                data.setBuffer(new String(decryptString("")), Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 0.5));
            } else {
                data.setBuffer(new String(decryptString("")), 14.0);
            }
            data.decrementBuffer(new String(decryptString("")), 0.9);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        
        // Grace for fireworks, recent damage and elytra transitions
        try {
            // Timestamps are in milliseconds; a zero damage, landing or glide time is treated as
            // never recorded, so it cannot grant grace.
            long nowMs = System.currentTimeMillis();
            boolean justBoosted = (nowMs - data.getLastFireworkBoost()) < 5000L || 
                                  (nowMs - data.getLastRealFireworkBoost()) < 4500L;
            // Damage gives 1.5 s of grace; e.g. damage at t=1000 covers calls up to t=2499.
            boolean justDamaged = data.getLastDamageTime() > 0L && (nowMs - data.getLastDamageTime()) < 1500L;
            // Landing and glide grace apply only while an elytra is still worn, so removing it
            // ends the grace early.
            boolean isTransitioning = (data.getElytraLandingTime() > 0L && (nowMs - data.getElytraLandingTime()) < 5000L && hasElytraEquipped(p));
            boolean isGlidingOrFired = (data.getLastGlideTime() > 0L && (nowMs - data.getLastGlideTime()) < 3000L && hasElytraEquipped(p));
            if (justBoosted || justDamaged || isTransitioning || isGlidingOrFired) {
                // Reset de buffers y salida (Considerado legítimo por estímulo externo)
                data.decrementBuffer(new String(decryptString("")), 0.5);
                data.decrementBuffer(new String(decryptString("")), 0.5);
                data.setBuffer(new String(decryptString("")), 0.0);
                return; 
            }
        } catch (Throwable ignored) {}

        // Ground state as reported by the post-movement state
        boolean onGround = false;
        PlayerState lg = ctx.afterRef();
        // With no post-movement state the player is treated as airborne.
        if (lg != null) onGround = lg.onGround;
        int air = data.getAirTicks();
        double dy = ctx.clientDy();
        // Horizontal speed per tick, used below to require sideways motion in the suspicious band.
        double dh = Math.hypot(ctx.clientDx(), ctx.clientDz());
        
        // The first 8 air ticks are ignored, because a normal jump or step still has small
        // negative dy there.
        if (onGround || air < MIN_AIR_TICKS) {
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        
        // Rising or level motion is not a slow fall
        if (dy >= 0.0) {
            data.decrementBuffer(new String(decryptString("")), 0.3);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        // Verified steps/stairs exemption
        // Usa posiciones autoritativas (beforeRef/afterRef)
        PlayerState beforeState = ctx.beforeRef();
        PlayerState afterState = ctx.afterRef();
        // Locations are built only from initialized states and are null otherwise; a missing state
        // also counts as not on ground.
        boolean verifiedStep = StepVerifier.isVerifiedStep(data, 
            (beforeState != null && beforeState.initialized) ? new org.bukkit.Location(p.getWorld(), beforeState.x, beforeState.y, beforeState.z) : null,
            (afterState != null && afterState.initialized) ? new org.bukkit.Location(p.getWorld(), afterState.x, afterState.y, afterState.z) : null,
            ctx.clientDx(), ctx.clientDy(), ctx.clientDz(),
            beforeState != null && beforeState.onGround, 
            afterState != null && afterState.onGround);
        // The step-down variant also receives the air-tick count, unlike isVerifiedStep.
        boolean verifiedDown = StepVerifier.isVerifiedStepDown(data, 
            (beforeState != null && beforeState.initialized) ? new org.bukkit.Location(p.getWorld(), beforeState.x, beforeState.y, beforeState.z) : null,
            (afterState != null && afterState.initialized) ? new org.bukkit.Location(p.getWorld(), afterState.x, afterState.y, afterState.z) : null,
            ctx.clientDx(), ctx.clientDy(), ctx.clientDz(),
            beforeState != null && beforeState.onGround, 
            afterState != null && afterState.onGround,
            air);
        if (verifiedStep || verifiedDown) {
            // Retorno inmediato de plataforma validada
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        // Vertical physics validation
        boolean suspiciousVertical = false;
        // Inclusive band with some sideways motion: dy -0.10 with dh 0.06 is suspicious, dy -0.40
        // or dh 0.04 is not.
        if (dy <= MAX_DY_BAND && dy >= MIN_DY_BAND && dh > 0.05) {
            suspiciousVertical = true;
        }
        
        // Movement consistency analysis
        double consistency = data.getBuffer(new String(decryptString("")));
        // A zero buffer means no history yet, so the first sample seeds the consistency value with
        // its own dy and counts as stable.
        if (consistency == 0.0) {
            data.setBuffer(new String(decryptString("")), dy);
            consistency = dy;
        }
        
        boolean stable = Math.abs(dy - consistency) <= STABLE_DY_TOLERANCE;
        if (stable && suspiciousVertical) { 
            // Example: consistency -0.10 and dy -0.13 differ by 0.03, within 0.055, giving
            // -0.10*0.7 + -0.13*0.3 = -0.109.
            data.setBuffer(new String(decryptString("")), consistency * 0.7 + dy * 0.3); // Adaptive smoothing
        } else {
            if (suspiciousVertical) {
                // An unstable suspicious sample restarts the average from this dy; a
                // non-suspicious one clears it so the next sample seeds again.
                data.setBuffer(new String(decryptString("")), dy);
            } else {
                data.setBuffer(new String(decryptString("")), 0.0);
            }
        }
        
        // Expected minimum fall speed from gravity
        double expectedMinMag = Math.min(3.5, 0.08 * Math.max(0, air - 1) * 0.85);
        // The floor grows 0.068 per air tick after the first and caps at 3.5 from air 53; at air 8
        // it is 0.476, so dy -0.10 gives 0.14 < 0.476 and counts as slower than gravity.
        boolean slowerThanGravity = (-dy + 0.04) < expectedMinMag;
        double predDy = ctx.predictedDy();
        double rawResidualY = Math.abs(dy - predDy);
        double adaptiveBuf = data.getBuffer(new String(decryptString("")));
        // A negative buffer value shrinks the tolerance, floored at 0.08; e.g. toleranceUsed 0.05
        // and buffer -0.109 give 0.028, raised to 0.08.
        double physTol = Math.max(0.08, ctx.toleranceUsed() + adaptiveBuf * 0.20);
        // Positive only when the client fell less than predicted; predicted -0.40 against dy -0.10
        // leaves 0.30, above 0.08.
        boolean simulationRejectsVertical = (dy - predDy) > physTol;
        boolean simulationConsistentVertical = rawResidualY <= physTol
                || ctx.offsetY() <= physTol;
        boolean simulationLegalVertical = ctx.deviation() <= Math.max(0.12, ctx.toleranceUsed() + 0.12);
        // Every condition must hold, so a small residual, a small Y offset or an overall deviation
        // within max(0.12, toleranceUsed + 0.12) clears the sample.
        boolean observableViolation = suspiciousVertical
            && slowerThanGravity
            && air >= MIN_AIR_TICKS
            && !simulationConsistentVertical
            && !simulationLegalVertical
            && simulationRejectsVertical;

        // Shadow comparison: two samples that differ only in dy (client vs predicted) are scored
        // with a vertical tolerance of 0.055, and the statistics record whether that verdict
        // agrees with observableViolation.
        MovementDelta vertDelta = new MovementDelta();
        vertDelta.addVertical(STABLE_DY_TOLERANCE, new String(decryptString("")));
        ResidualSample actualVert = new ResidualSample(data.getTickCount(), 0, System.nanoTime(), 0, 0, dy, 0, 0f, 0f, 0, 0, 0, onGround, p.isSprinting(), p.isSneaking(), false, data.getPing(), 0, 0, false, false);
        ResidualSample simVert = new ResidualSample(data.getTickCount(), 0, System.nanoTime(), 0, 0, ctx.predictedDy(), 0, 0f, 0f, 0, 0, 0, onGround, p.isSprinting(), p.isSneaking(), false, data.getPing(), 0, 0, false, false);
        DeviationEvaluator.EvaluationResult vertShadow = DeviationEvaluator.evaluate(actualVert, simVert, vertDelta, 0, new String(decryptString("")));
        CheckStats.recordFacadeShadow(name(), !observableViolation, vertShadow.insideLegalSpace);
        if (vertShadow.evidence != null) {
            RiskEngine.RiskAction action = RiskEngine.instance().decide(p.getUniqueId().toString(), vertShadow.evidence);
            // The risk decision counts as a flag for any action other than NONE or LOG; it is only
            // recorded and never drives the alert below.
            boolean shadowFlagged = action != RiskEngine.RiskAction.NONE && action != RiskEngine.RiskAction.LOG;
            CheckStats.recordFacadeShadow("risk." + name(), !observableViolation, !shadowFlagged);
        }
        
        // Only stable violations build the streak, so a cheat that varies its fall speed past
        // 0.055 per tick resets it via the next branch.
        if (observableViolation && stable) {
            // Count consecutive stable violations
            double streak = data.getBuffer(new String(decryptString(""))) + 1.0;
            data.setBuffer(new String(decryptString("")), streak);
            double nextInc = 1.15;
            // Repeated vertical spoofing is a strong signal.
            nextInc += 0.55;
            // Enhanced scoring for suspiciously slow falls
            if (dy > -0.18 && dy < -0.04) nextInc += 0.45; // Strong hover signal
            if (dh >= 0.15) nextInc += 0.35; // Moderate lateral motion increases confidence
            // Increment ranges from 1.70 to 3.00; e.g. dy -0.10, dh 0.2, air 14 earns
            // 1.70+0.45+0.35+0.5 = 3.00, and the second buffer gets 2.55.
            if (air >= 12 && dy > -0.22) nextInc += 0.5; // Longer airborne durations increase suspicion
        
            data.incrementBuffer(new String(decryptString("")), nextInc);
            data.incrementBuffer(new String(decryptString("")), nextInc * 0.85);
        
            double b = data.getBuffer(new String(decryptString("")));
            // Starting from a zero streak, at least three consecutive stable violations are needed
            // before an alert.
            if (b >= FLAG_BUFFER_THRESHOLD && streak >= 3.0) {
                String info = String.format(
                        new String(decryptString("")),
                        dy, dh, air, streak);
                plugin().sendAlert(p,
                        new String(decryptString("")),
                        info,
                        null);
                // Cap buffers after an alert
                data.setBuffer(new String(decryptString("")), 0.8);
                // After alerting, buffers are cut to small values rather than zero, so continued
                // violations re-alert sooner.
                data.setBuffer(new String(decryptString("")), 0.5);
            }
        } else if (observableViolation) {
            // A violation without stability zeroes the streak and decays the scores.
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.decrementBuffer(new String(decryptString("")), 0.5);
        } else if (dy < -0.35) {
            // Normal falling: decay buffers
            data.decrementBuffer(new String(decryptString("")), 0.75);
            data.decrementBuffer(new String(decryptString("")), 0.7);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
        } else {
            // Slow descents that are not violations decay slowly and lower the streak by 1,
            // floored at zero.
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.setBuffer(new String(decryptString("")), Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 1.0));
        }
    }
    /**
     * True only if the worn chestplate's material name contains the decoded marker text; any
     * exception reads as no elytra.
     */
    private static boolean hasElytraEquipped(Player p) {
        try {
            if (p == null || p.getInventory() == null) return false;
            ItemStack chest = p.getInventory().getChestplate();
            return chest != null && chest.getType().name().contains(new String(decryptString("")));
        } catch (Throwable ignored) { return false; }
    }

    // XOR-decodes a Base64 string with a repeating 16-byte key
    private static byte[] decryptString(String b64) {
        // Base64-decodes the input, then XORs each byte with the 16-byte array in a cycle (byte i
        // with element i mod 16); input that is not valid Base64 makes the decoder throw
        // IllegalArgumentException.
        byte[] d = java.util.Base64.getDecoder().decode(b64);
        byte[] s = new byte[16];
        for (int i = 0; i < d.length; i++) d[i] ^= s[i % s.length];
        return d;
    }
}
