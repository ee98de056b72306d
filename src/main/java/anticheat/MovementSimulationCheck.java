/*
 * Runs once per movement after prediction and judges whether the reported position or movement
 * passes through solid blocks, using cached world blocks and server-side collision resolution. A
 * long chain of early returns lowers a per-check buffer by a fixed amount for each exempt or
 * inconclusive case, so ordinary play drains it. Two paths add to it through incrementBuffer: an
 * airborne reported position deep inside blocks with a solid feet block, and a move whose
 * horizontal travel the resolver cuts sharply. Crossing a threshold sends an alert, resets the
 * buffer low and, when rollback is enabled, teleports the player to a safe position.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Movement simulation check (hard evidence).
 *
 * <p>Runs after prediction via {@link #onPostPrediction(TrafficContext)}.
 *
 * <p>Compares the client-reported movement vector against the
 * server-side collision-resolved movement. Flags when significant
 * horizontal delta survives server-side collision damping (indicating
 * the client moved through blocks), and when the reported position
 * lies deep inside solid blocks.
 */
public final class MovementSimulationCheck extends Check {

    private static final double STEP_HEIGHT_LIMIT = 1.40;
    /**
     * Scales each increment on the clip path; with severity capped at 2.5 the largest single
     * increment is 0.9 * 2.5 * 0.55 = 1.2375.
     */
    private static final double SEVERITY_FACTOR = 0.9;
    /**
     * Clip-path alert level: since qualifying clips are at least 0.30, increments run from 0.9405
     * to 1.2375, so starting from zero with no decays in between takes five to seven flagged
     * moves.
     */
    private static final double ALERT_BUFFER_THRESHOLD = 6.0;
    /**
     * Maximum resolved-to-client horizontal ratio still counted as clipping: a 1.0 client move
     * resolved to 0.6 gives 0.6 and qualifies, one resolved to 0.7 does not.
     */
    private static final double NEGATIVE_SPACE_RATIO = 0.65;
    /**
     * Per-tick 3D distance below which a move is too small to judge, compared after the packet-gap
     * normalisation.
     */
    private static final double MIN_CLIENT_TRAVEL = 0.12;
    /**
     * Smallest horizontal shortfall between client and resolved travel that counts as clipping.
     */
    private static final double MIN_CLIP_DISTANCE = 0.30;

    public MovementSimulationCheck(PlayerData data) {
        super(data);
    }

    /**
     * Converts the decoded bytes with the platform default charset.
     */
    @Override public String name() { return new String(decryptString("")); }
    @Override public String category() { return new String(decryptString("")); }
    @Override public Evidence evidence() { return Evidence.HARD; }
    @Override public CheckTier tier() { return CheckTier.SIMULATION; }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        // A missing collaborator ends the check without touching any buffer.
        if (ctx == null || data == null || plugin() == null) return;

        // When the context reports a domain other than NONE or an unknown world, the check only
        // decays the buffer.
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        Player player = player();
        if (player == null) return;

        // Each exemption from here returns after a decay sized per case; none of them raises the
        // buffer.
        GameMode gm = PlayerModes.gameMode(player);
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR || player.isFlying()) {
            data.decrementBuffer(new String(decryptString("")), 0.50);
            return;
        }
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 0.40);
            return;
        }
        // Short grace windows after a teleport (under 400) and after velocity (under 4 ticks).
        if (data.getTimeSinceTeleport() < 400L) {
            data.decrementBuffer(new String(decryptString("")), 0.30);
            return;
        }
        if (data.getTicksSinceVelocity() < 4) {
            data.decrementBuffer(new String(decryptString("")), 0.30);
            return;
        }
        if (PlayerModes.inVehicle(player) || player.isGliding() || player.isRiptiding()) {
            data.decrementBuffer(new String(decryptString("")), 0.40);
            return;
        }
        if (player.isInWater() || player.getLocation().getBlock().isLiquid()) {
            data.decrementBuffer(new String(decryptString("")), 0.50);
            return;
        }
        // Climbing, already buffered or near a climbable block: adjust the grace buffer and relax
        if (player.isClimbing()
                || data.getBuffer(new String(decryptString(""))) > 0.0
                || isInsideCollision(player, data, ctx)) {
            // A positive buffer is lowered by 0.5 and floored at zero, otherwise it is seeded at
            // 12.0; a separate 0.80 decay then follows. isInsideCollision runs only when the first
            // two conditions are false.
            if (data.getBuffer(new String(decryptString(""))) > 0.0) {
                data.setBuffer(new String(decryptString("")),
                    Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 0.5));
            } else {
                data.setBuffer(new String(decryptString("")), 12.0);
            }
            data.decrementBuffer(new String(decryptString("")), 0.80);
            return;
        }

        WorldCache worldCache = data.getWorldCache();
        // Without cached blocks no collision probe is possible.
        if (worldCache == null) return;

        PlayerInput input = ctx.input();
        PlayerState before = ctx.beforeRef();
        if (input == null) return;

        // Hitbox height for every collision probe below.
        double height = player.isSneaking() ? 1.50 : 1.80;

        // Tests the hitbox at the reported position, not the path to it; every branch inside this
        // block ends with a return.
        boolean insideWall = CollisionUtil.collides(
            worldCache, input.x(), input.y(), input.z(), height);

        if (insideWall) {
            if (player.isInWater()
                || player.getLocation().getBlock().isLiquid()) {
                data.decrementBuffer(new String(decryptString("")), 0.40);
                return;
            }

            try {
                // Positions within 2.5 of the world floor are excused; any exception from the
                // floor lookup is swallowed and checking continues.
                if (input.y() <= player.getWorld().getMinHeight() + 2.5) {
                    data.decrementBuffer(new String(decryptString("")), 1.2);
                    return;
                }
            } catch (Throwable ignored) {}

            // Grounded or recently grounded players only decay, so this branch judges airborne
            // positions.
            if (player.isOnGround() || data.getGroundTicks() > 0) {
                data.decrementBuffer(new String(decryptString("")), 0.90);
                return;
            }

            if (data.getTimeSinceTeleport() < 1200L) {
                data.decrementBuffer(new String(decryptString("")), 1.0);
                return;
            }

            if (data.isTeleportExempt() || data.isMovementExempt()) {
                data.decrementBuffer(new String(decryptString("")), 1.0);
                return;
            }

            // The deeper probe starts 0.15 higher and is 0.35 shorter with 0.60 as the floor, so a
            // standing player is probed with height 1.45 and a sneaking one with 1.15.
            boolean insideDeep = CollisionUtil.collides(worldCache,
                input.x(), input.y() + 0.15, input.z(),
                Math.max(0.60, height - 0.35));
            if (!insideDeep) {
                data.decrementBuffer(new String(decryptString("")), 0.55);
                return;
            }

            // Flooring maps coordinates to the containing block, including negatives (-0.3 becomes
            // -1); a failed lookup leaves feetType null and falls through to a decay.
            Material feetType = null;
            try { feetType = worldCache.getBlockType(
                (int) Math.floor(input.x()),
                (int) Math.floor(input.y()),
                (int) Math.floor(input.z())); } catch (Throwable ignored) {}
            if (feetType != null && feetType.isSolid()) {
                // From zero, twelve such ticks reach 9.0 (eleven give 8.47); after the alert the
                // buffer restarts at 1.5.
                data.incrementBuffer(new String(decryptString("")), 0.77);
                if (data.getBuffer(new String(decryptString(""))) >= 9.0) {
                    plugin().sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                            input.y(), insideDeep),
                        null);
                    data.setBuffer(new String(decryptString("")), 1.5);
                    // The rollback target is the pre-move state, so it needs before to be present
                    // and initialized.
                    if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null && before != null && before.initialized) {
                        Location safeLoc = new Location(player.getWorld(), before.x, before.y, before.z, before.yaw, before.pitch);
                        plugin().getRollbackManager().teleportToSafeLocation(player, data, safeLoc);
                    }
                }
                return;
            }
            data.decrementBuffer(new String(decryptString("")), 0.55);
            return;
        }

        // The clip comparison replays the move from the previous state and cannot run without it.
        if (before == null || !before.initialized) {
            data.decrementBuffer(new String(decryptString("")), 0.20);
            return;
        }

        double dx = ctx.clientDx(), dy = ctx.clientDy(), dz = ctx.clientDz();
        double clientH = Math.hypot(dx, dz);
        double clientD = Math.sqrt(dx * dx + dy * dy + dz * dz);
        {
            // Gap since the last packet, defaulting to 50 when none is recorded; dividing by 50
            // gives ticks, at least 1.
            long pktDelta = input.timestampPacket()
                - (data.getLastPacketTime() > 0L
                    ? data.getLastPacketTime()
                    : input.timestampPacket() - 50L);
            double ticks = Math.max(1.0, pktDelta / 50.0);
            // A gap of 150 gives 3 ticks, so a 0.9 distance is judged as 0.3; gaps up to 60 (1.2
            // ticks) leave the distances unscaled.
            if (ticks > 1.2) {
                clientH /= ticks;
                clientD /= ticks;
            }
        }

        if (clientD < MIN_CLIENT_TRAVEL) {
            data.decrementBuffer(new String(decryptString("")), 0.15);
            return;
        }

        // Replays the reported delta from the previous position through block collision with the
        // same hitbox height; a null result ends the check with no buffer change.
        CollisionUtil.MovementResult resolved =
            CollisionUtil.resolveMovement(worldCache,
                before.x, before.y, before.z,
                dx, dy, dz, height, true);
        if (resolved == null) return;
        double resolvedH = Math.hypot(resolved.x - before.x, resolved.z - before.z);
        double resolvedD = Math.sqrt(
            (resolved.x - before.x) * (resolved.x - before.x)
            + (resolved.y - before.y) * (resolved.y - before.y)
            + (resolved.z - before.z) * (resolved.z - before.z));
        boolean collided = resolved.horizontalCollision
            || resolved.verticalCollision
            || resolved.headHit;
        // A move that hits nothing gives no clipping evidence and only decays.
        if (!collided) {
            data.decrementBuffer(new String(decryptString("")), 0.20);
            return;
        }

        double clipH = clientH - resolvedH;
        double clipD = clientD - resolvedD;
        // Sprinting during the first 12 airborne ticks tolerates shortfalls under 0.40 on both
        // measures.
        boolean sprintAir = player.isSprinting()
                && data.getAirTicks() > 0
                && data.getAirTicks() <= 12;
        if (sprintAir && clipH < 0.40 && clipD < 0.40) {
            data.decrementBuffer(new String(decryptString("")), 0.30);
            return;
        }
        // Clipping needs a horizontal collision, a shortfall of at least MIN_CLIP_DISTANCE and the
        // resolver keeping at most 65% of the client's horizontal travel; the 1e-6 test guards the
        // division.
        boolean realNegative = resolved.horizontalCollision
                && clipH >= MIN_CLIP_DISTANCE
                && clientH > 1e-6
                && (resolvedH / clientH) <= NEGATIVE_SPACE_RATIO;

        // DeviationEvaluator facade shadow observation
        MovementDelta cIUncertainty = new MovementDelta();
        cIUncertainty.addAll(0.3, 0.3, 0.3, new String(decryptString("")));

        // The observed and simulated samples differ only in their deltas: the client's dx, dy, dz
        // versus the resolver's displacement from before.
        ResidualSample observedResidualCI = new ResidualSample(
            data.getTickCount(), 0L, System.nanoTime(),
            0, dx, dy, dz, 0f, 0f, 0, 0, 0,
            false, player.isSprinting(), player.isSneaking(), false,
            data.getPing(), 0, 0L, false, false);
        ResidualSample simulatedResidualCI = new ResidualSample(
            data.getTickCount(), 0L, System.nanoTime(),
            0, resolved.x - before.x, resolved.y - before.y, resolved.z - before.z, 0f, 0f, 0, 0, 0,
            false, player.isSprinting(), player.isSneaking(), false,
            data.getPing(), 0, 0L, false, false);
        DeviationEvaluator.EvaluationResult evaluationResult = 
            DeviationEvaluator.evaluate(observedResidualCI, simulatedResidualCI,
                cIUncertainty, 0.0, new String(decryptString("")));
        // The evaluator and risk results are only recorded in CheckStats; the steps below decide
        // from realNegative alone.
        boolean oldFlag = realNegative;
        boolean newFlag = evaluationResult.insideLegalSpace;
        CheckStats.recordFacadeShadow(name(), !oldFlag, newFlag);

        if (evaluationResult.evidence != null) {
            RiskEngine.RiskAction riskAction = RiskEngine.instance().decide(player.getUniqueId().toString(), evaluationResult.evidence);
            boolean riskFlagged = riskAction != RiskEngine.RiskAction.NONE && riskAction != RiskEngine.RiskAction.LOG;
            CheckStats.recordFacadeShadow("risk." + name(), !oldFlag, !riskFlagged);
        }

        if (!realNegative) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        // Teleport-related states are checked again with a longer 1000 window, pending setbacks
        // and frozen anchors, and each only decays.
        if (data.isTeleportSettling()) {
            data.decrementBuffer(new String(decryptString("")), 0.80);
            return;
        }
        if (data.isTeleportExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.80);
            return;
        }
        if (data.getTimeSinceTeleport() < 1000L || data.hasSetbackPending() || data.isAnchorFrozen()) {
            data.decrementBuffer(new String(decryptString("")), 0.80);
            return;
        }

        try {
            double speedAttr = MovementModifiers3.movementSpeedMultiplier(player);
            // A speed multiplier above 1.15 demands a clip of at least 0.85 times it: at 1.4 a
            // clip under 1.19 only decays. A failing lookup skips this relief.
            if (speedAttr > 1.15) {
                if (clipH < 0.85 * speedAttr) {
                    data.decrementBuffer(new String(decryptString("")), 0.50);
                    return;
                }
            }
        } catch (Throwable ignored) {}

        // Severity rises by 3 per block of the larger shortfall from 1.0 and caps at 2.5, reached
        // at 0.5: a 0.40 clip gives 2.2 and adds 0.9 * 2.2 * 0.55 = 1.089.
        double ceilSeverity = Math.min(2.5,
                    1.0 + Math.max(clipH, clipD) * 3.0);
        data.incrementBuffer(new String(decryptString("")),
            SEVERITY_FACTOR * ceilSeverity * 0.55);

        if (data.getBuffer(new String(decryptString(""))) >= ALERT_BUFFER_THRESHOLD) {
            plugin().sendAlert(player, new String(decryptString("")),
                String.format(new String(decryptString("")),
                    clientH, resolvedH, clipH),
                null);
            // Restarting at 1.0 rather than zero lets a following clip reach the threshold sooner.
            data.setBuffer(new String(decryptString("")), 1.0);
            // The setback target is the collision-resolved position, keeping the player's current
            // facing.
            if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null) {
                Location safeLoc = new Location(
                    player.getWorld(),
                    resolved.x, resolved.y, resolved.z,
                    player.getLocation().getYaw(),
                    player.getLocation().getPitch());
                plugin().getRollbackManager().teleportToSafeLocation(
                    player, data, safeLoc);
            }
        }
    }

    /**
     * Returns true when ClimbResolver finds any climbable kind at the previous position or the
     * reported one, each probed at the feet and 0.5 higher, stopping at the first hit. A missing
     * world cache gives false, and any exception while probing also gives false.
     */
    private boolean isInsideCollision(Player player, PlayerData data,
                                      TrafficContext ctx) {
        if (player == null || data == null || data.getWorldCache() == null) {
            return false;
        }
        try {
            if (ctx != null && ctx.before() != null && ctx.before().initialized) {
                Location beforeLoc = new Location(
                    player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
                if (ClimbResolver.resolve(data.getWorldCache(), beforeLoc, true) != ClimbResolver.ClimbKind.NONE) return true;
                if (ClimbResolver.resolve(data.getWorldCache(), beforeLoc.clone().add(0, 0.5, 0), true) != ClimbResolver.ClimbKind.NONE) return true;
            }
            if (ctx != null && ctx.input() != null) {
                Location afterLoc = new Location(
                    player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
                if (ClimbResolver.resolve(data.getWorldCache(), afterLoc, true) != ClimbResolver.ClimbKind.NONE) return true;
                if (ClimbResolver.resolve(data.getWorldCache(), afterLoc.clone().add(0, 0.5, 0), true) != ClimbResolver.ClimbKind.NONE) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Base64-decodes the argument, then XORs each byte in place with the key byte at index i mod
     * 16 and returns that same array.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        // placeholder key
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
