package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Per-packet orchestration of the movement checking flow.
 *
 * <p>The processor does NOT contain per-check thresholds or violation
 * logic. It only:</p>
 * <ul>
 *     <li>tick-downs and decays PlayerData transient state,</li>
 *     <li>tracks the safe teleport anchor,</li>
 *     <li>computes the client delta and ticks the per-player {@link CompensatedEntities},</li>
 *     <li>runs the simulation engine and applies uncertainty,</li>
 *     <li>assembles the {@link TrafficContext},</li>
 *     <li>freezes / rewinds on {@code lastTickContext},</li>
 *     <li>dispatches to {@code data.checks().dispatchPostPrediction}, and</li>
 *     <li>rolls the player back when the dispatch raised a hard deviation.</li>
 * </ul>
 */
public final class MovementTickProcessor {

    private final Main plugin;

    public MovementTickProcessor(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Run the orchestration. Returns the {@link TrafficContext} for this
     * tick, or an empty context when {@code data} or {@code input} is null.
     *
     * @param data           PlayerData
     * @param input          raw input snapshot
     * @param from           the from-location Bukkit captured (may be null)
     * @param to             the to-location Bukkit captured
     * @param exemption      exemption snapshot taken at packet time
     */
    public TrafficContext process(PlayerData data, PlayerInput input, Location from, Location to, MovementContext4 exemption) {
        if (data == null || input == null) {
            return TrafficContext.builder().build();
        }

        // ── 0. PlayerData transient decay ────────────────────────────────────
        if (data.uncertainty() != null) {
            data.uncertainty().clearTickTransient();
        }
        if (data.getTeleportExemptionTicks() > 0) {
            data.tickDownTeleportExemption();
        }
        if (data.getTeleportSettleTicks() > 0) {
            data.setTeleportSettleTicks(data.getTeleportSettleTicks() - 1);
        }

        // ── 0b. Packet pipeline frame capture ────────────────────────────────
        if (from != null && to != null && MovementDispatcher.packetPipelineMovementActive(plugin)) {
            data.updateMotion(from, to);
        }

        // ── 1. Teleport anchor freeze / safe-anchor tracking ─────────────────
        if (!data.isTeleportExempt()) {
            boolean creativeOrSpec = data.getPlayer() != null && PlayerModes.isCreativeOrSpectator(data.getPlayer());
            // Any of these check buffers above the threshold counts as a recent violation.
            boolean recentViolation = true;
            double aggro = 0.8;
            if (!(data.getBuffer(new String(decryptString(""))) > aggro) && !(data.getBuffer(new String(decryptString(""))) > aggro)
                && !(data.getBuffer(new String(decryptString(""))) > aggro) && !(data.getBuffer(new String(decryptString(""))) > aggro)) {
                recentViolation = data.getBuffer(new String(decryptString(""))) > aggro || data.getBuffer(new String(decryptString(""))) > aggro
                    || data.getBuffer(new String(decryptString(""))) > aggro || data.getBuffer(new String(decryptString(""))) > aggro
                    || data.getBuffer(new String(decryptString(""))) > aggro || data.getBuffer(new String(decryptString(""))) > aggro
                    || data.getBuffer(new String(decryptString(""))) > aggro;
            }
            if (creativeOrSpec && data.isAnchorFrozen()) {
                data.setConstantTpbackActive(false);
                data.clearPersistentRollback();
            } else if (!data.isConstantTpbackActive()) {
                if (!recentViolation) {
                    boolean standableGround = input.onGround() && plugin.getMovementProcessor() != null
                        && plugin.getMovementProcessor().isStandableGroundPublic(to);
                    // The client's onGround claim gates the world-cache support probe.
                    // The facade shadow records legacy vs world-cache results; a config
                    // switch makes the probe result authoritative.
                    boolean legacyGround = standableGround;
                    boolean groundProbeGround = legacyGround;
                    if (to != null && data.getWorldCache() != null) {
                        groundProbeGround = input.onGround()
                            && BlockSupport.hasSupportBelow(data.getWorldCache(), to.getX(), to.getY(), to.getZ());
                        CheckStats.recordFacadeShadow(new String(decryptString("")), legacyGround, groundProbeGround);
                        if (plugin.getConfig().getBoolean(new String(decryptString("")), false)) {
                            standableGround = groundProbeGround;
                        }
                    }
                    if (standableGround) {
                        data.updateSafeAnchor(to);
                    }
                    if (data.getTimeSinceTeleport() >= 1000) {
                        data.incrementCleanGroundTicks();
                        data.tryReleaseFrozenAnchor();
                    }
                } else {
                    data.resetCleanGroundTicks();
                }
            }
        }

        // ── 2. Reset predicted/lastClient if the player returned after a long
        //       gap between movement packets, so a stale snapshot does not
        //       produce a phantom delta.
        long now = input.timestampPacket() > 0 ? input.timestampPacket() : System.currentTimeMillis();
        long ticksSinceContext = data.millisSinceLastTickContext();
        if (data.getLastMovePacketTime() > 0) {
            long gap = Math.max(0L, now - data.getLastMovePacketTime());
            ticksSinceContext = Math.min(ticksSinceContext, gap);
        }
        long STALE_PREDICTION_GAP_MS = 3000L;

        if (ticksSinceContext > STALE_PREDICTION_GAP_MS) {
            data.reinitializeMovementContext();
            data.predicted().captureClient(input.x(), input.y(), input.z(), input.yaw(), input.pitch(), input.onGround());
            data.predicted().velX = data.predicted().velY = data.predicted().velZ = 0.0;
            data.lastClient().captureClient(input.x(), input.y(), input.z(), input.yaw(), input.pitch(), input.onGround());
            data.lastClient().velX = data.lastClient().velY = data.lastClient().velZ = 0.0;
            data.setSimVelocity(0.0, 0.0, 0.0);
            data.setSimValid(true);
            data.setLastMovePacketTime(now);
        }

        // ── 3. Capture before state for context assembly ─────────────────────
        PlayerState before = data.predicted().copy();
        PlayerState clientState = data.lastClient();
        double clientDx = 0.0, clientDy = 0.0, clientDz = 0.0;
        if (clientState.initialized) {
            double lx = input.x();
            clientDx = lx - clientState.x;
            clientDy = input.y() - clientState.y;
            clientDz = input.z() - clientState.z;
        }

        // Guard: a non-finite delta means corrupt data; skip it and reset predicted state.
        boolean deltaIsFinite = Double.isFinite(clientDx) && Double.isFinite(clientDy) && Double.isFinite(clientDz);
        if (!deltaIsFinite) {
            clientDx = clientDy = clientDz = 0.0;
            data.reinitializeMovementContext();
            data.predicted().captureClient(input.x(), input.y(), input.z(), input.yaw(), input.pitch(), input.onGround());
            data.lastClient().captureClient(input.x(), input.y(), input.z(), input.yaw(), input.pitch(), input.onGround());
            data.setSimValid(true);
            before = data.predicted().copy();
            clientState = data.lastClient();
        }

        // Update lastClient with the latest packet state.
        clientState.captureClient(input.x(), input.y(), input.z(), input.yaw(), input.pitch(), input.onGround());
        clientState.velX = clientDx;
        clientState.velY = clientDy;
        clientState.velZ = clientDz;

        // ── 4. Client delta history push ─────────────────────────────────────
        if (data.clientDeltaHistory() != null) {
            int tickIdx = data.getTickCount();
            long tx = input.transactionAtReceive();
            data.clientDeltaHistory().push(clientDx, clientDy, clientDz, tickIdx, tx);
        }

        // ── 4.5. Resolve client profile physics ────────────────────────────
        Player player = data.getPlayer();
        PhysicsMode physics = resolvePhysics(player, data);

        // ── 5. Movement modifiers ────────────────────────────────────────────
        MovementModifiers2.Modifiers baseMods = MovementModifiers2.compute(player, data, from, physics);

        // ── 6. CompensatedEntities tick ──────────────────────────────────────
        // Tick the lifecycle registry once to the latest transaction id.
        if (data.compensatedEntities() != null) {
            data.compensatedEntities().tick(data.getLastTransactionId());
        }

        // ── 6.4. Piston zone scan around the player ─────────────────────────
        if (from != null && data.getWorldCache() != null) {
            PistonZoneScanner.tickPlayerInArea(data.getWorldCache(), from, data.getTickCount(), physics);
        }

        // ── 6.5. Run simulation engine inline ────────────────────────────────
        DeviationVerdict providedResult = DeviationVerdict.clean();

        SimulationEngine simEngine = plugin != null ? plugin.getSimulationEngine() : null;
        MovementDomain selectedDomain = MovementDomain.GROUND_AIR;

        if (simEngine != null && player != null && from != null && to != null && exemption != null) {
            selectedDomain = DomainSelector.select(player, data, input, before);
            providedResult = simEngine.calculateMovementDeviation(player, from, to, data, exemption, selectedDomain);

            // Bedrock clamp on the simulation result.
            if (data.isBedrockPlayer()
                && (providedResult.mode() == null || !providedResult.mode().startsWith(new String(decryptString(""))))) {
                providedResult = BedrockPredictionClamp.apply(providedResult, data);
            }
        }

        // ── 6.6. Uncertainty refresh, before the context is assembled ───────
        UncertaintyApplier.apply(data, player, from, to, baseMods, selectedDomain, providedResult);

        // ── 7. blockPredictedOffsets short-circuit ───────────────────────────
        // Predicted offsets are blocked: keep the predicted state frozen, report a
        // zero predicted delta and offset, and still dispatch the context.
        if (data.blockPredictedOffsets() && before.initialized) {
            PlayerState frozenAfter = before.copy();
            // Advance the tick before dispatch and rewind push so both see the same tick.
            frozenAfter.tickIndex = before.tickIndex + 1;

            TrafficContext frozenCtx = TrafficContext.builder()
                .input(input).before(before).after(frozenAfter)
                .clientDelta(clientDx, clientDy, clientDz)
                .predictedDelta(0, 0, 0)
                .offset(0, 0, 0)
                .uncertainty(data.uncertainty())
                .fromResult(providedResult)
                .unprotectedDomain(providedResult.unprotectedDomain())
                .worldKnown(providedResult.worldKnown())
                .transactionConfirmed(input.transactionAtReceive())
                .tickIndex(frozenAfter.tickIndex)
                .build();

            data.setLastTickContext(frozenCtx);
            data.rewindHistory().push(frozenAfter);
            // Air/jump counters are updated on this path too.
            if (frozenAfter.onGround) {
                data.setAirTicks(0);
            } else {
                data.setAirTicks(data.getAirTicks() + 1);
            }
            if (baseMods.jumping) {
                data.resetJumpTicks();
            } else {
                data.incrementJumpTicks();
            }

            double preFlyVlFrozen = data.getBuffer(new String(decryptString("")));
            double preSpeedVlFrozen = data.getBuffer(new String(decryptString("")));
            double preSimVlFrozen = data.getBuffer(new String(decryptString("")));
            long seqBeforeFrozen = data.getViolationSequence();

            if (data.checks() != null) {
                data.recordSimDeviation(frozenCtx.deviation());
                data.checks().dispatchPostPrediction(frozenCtx);
            }

            rollbackIfDeviating(data, frozenCtx, from, to, preFlyVlFrozen, preSpeedVlFrozen, preSimVlFrozen, seqBeforeFrozen);
            return frozenCtx;
        }

        // Assemble delta from real client-vs-sim comparison.
        TrafficContext context = assemble(input, before, clientDx, clientDy, clientDz, providedResult, data.isLastDeclaredSneak(), data.isLastDeclaredSprint(), data.isLastKnownSwimming(), data.uncertainty(), data.getWorldCache());

        // ── 8. Freeze and rewind ─────────────────────────────────────────────
        data.predicted().resetFrom(context.after());
        data.setLastTickContext(context);
        if (data.rewindHistory() != null) {
            data.rewindHistory().push(context.after());
        }

        // ── 8b. Per-tick air/jump counters ───────────────────────────────────
        PlayerState afterTick = context.after();
        if (afterTick.onGround) {
            data.setAirTicks(0);
        } else {
            data.setAirTicks(data.getAirTicks() + 1);
        }
        if (baseMods.jumping) {
            data.resetJumpTicks();
        } else {
            data.incrementJumpTicks();
        }

        double preFlyVl = data.getBuffer(new String(decryptString("")));
        double preSpeedVl = data.getBuffer(new String(decryptString("")));
        double preSimVl = data.getBuffer(new String(decryptString("")));
        long seqBeforeDispatch = data.getViolationSequence();

        // ── 9. Post-prediction dispatch ──────────────────────────────────────
        if (data.checks() != null) {
            data.recordSimDeviation(context.deviation());
            data.checks().dispatchPostPrediction(context);
        }

        // ── 10. Deviation rollback gate ───────────────────────────────────────
        rollbackIfDeviating(data, context, from, to, preFlyVl, preSpeedVl, preSimVl, seqBeforeDispatch);

        return context;
    }

    private static boolean hasGroundSupport(PlayerInput input, WorldCache world) {
        boolean claimedGround = input.onGround();
        if (!claimedGround || world == null || !world.hasKnownData()) {
            return claimedGround;
        }
        return BlockSupport.hasSupportBelow(world, input.x(), input.y(), input.z());
    }

    /**
     * Resolve the client-physics profile for {@code player} through the
     * protocol version adapter. Falls back to {@link PhysicsMode#MODERN}
     * when no adapter or profile is available.
     */
    private PhysicsMode resolvePhysics(Player player, PlayerData data) {
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null && profile.physics != null) return profile.physics;
        }
        return PhysicsMode.MODERN;
    }

    // ── Context assembly ──────────────────────────────────────────────────

    /**
     * Build a {@link TrafficContext} from the movement tick inputs.
     *
     * <p>In a known, unprotected domain predictedDx/Dy/Dz are the simulation
     * engine's output and the offset is how far the client delta deviated
     * from it. Otherwise the client delta is taken as the predicted delta.</p>
     */
    public static TrafficContext assemble(PlayerInput input, PlayerState before, double clientDx, double clientDy, double clientDz, DeviationVerdict result, boolean sneaking, boolean sprinting, boolean swimming, MovementDelta uncertainty) {
        return assemble(input, before, clientDx, clientDy, clientDz, result, sneaking, sprinting, swimming, uncertainty, null);
    }

    public static TrafficContext assemble(PlayerInput input, PlayerState before, double clientDx, double clientDy, double clientDz, DeviationVerdict result, boolean sneaking, boolean sprinting, boolean swimming, MovementDelta uncertainty, WorldCache world) {
        if (input == null) return TrafficContext.builder().build();

        if (result == null) result = DeviationVerdict.clean();
        if (before == null) before = new PlayerState();

            ProtectionDomain domain = result.unprotectedDomain();
            boolean worldKnown = result.worldKnown();

        PlayerState after = before.copy();

        double predictedDx, predictedDy, predictedDz;

        if (domain != ProtectionDomain.NONE || !worldKnown) {
            // Protected or unknown-chunk: sim has no model for this tick.
            after.captureClient(input.x(), input.y(), input.z(), input.yaw(), input.pitch(), input.onGround());
            predictedDx = clientDx;
            predictedDy = clientDy;
            predictedDz = clientDz;
            after.velX = predictedDx;
            after.velY = predictedDy;
            after.velZ = predictedDz;
            after.setResidual(0, 0, 0);
        } else if (!before.initialized) {
            // First movement packet — the position is the starting point; velocity
            // takes the predicted delta.
            after.captureClient(input.x(), input.y(), input.z(), input.yaw(), input.pitch(), input.onGround());
            predictedDx = result.predictedDx();
            predictedDy = result.predictedDy();
            predictedDz = result.predictedDz();
            after.velX = predictedDx;
            after.velY = predictedDy;
            after.velZ = predictedDz;
            after.setResidual(clientDx - predictedDx, clientDy - predictedDy, clientDz - predictedDz);
        } else {
            // Apply real predicted delta — this is what the physics engine says the player
            // should have moved. Deviation = |clientDelta - predictedDelta|.
            after.applyDelta(result.predictedDx(), result.predictedDy(), result.predictedDz());
            predictedDx = result.predictedDx();
            predictedDy = result.predictedDy();
            predictedDz = result.predictedDz();
            double residualDx = clientDx - predictedDx;
            double residualDy = clientDy - predictedDy;
            double residualDz = clientDz - predictedDz;
            after.x = input.x();
            after.y = input.y();
            after.z = input.z();
            after.yaw = input.yaw();
            after.pitch = input.pitch();
            after.onGround = input.onGround();
            after.setResidual(residualDx, residualDy, residualDz);
        }
        // Ground facts come from the WorldCache block-pos probe.
        boolean walkedGround = hasGroundSupport(input, world);
        after.onGround = walkedGround;
        after.tickIndex = before.tickIndex + 1;
        after.lastTransactionConfirmed = input.transactionAtReceive();
        after.sneaking = sneaking;
        after.sprinting = sprinting;
        after.swimming = swimming;
        after.initialized = true;

        // Per-axis offset: |clientDelta - predicted delta|.
        double offsetDx = Math.abs(clientDx - predictedDx);
        double offsetDy = Math.abs(clientDy - predictedDy);
        double offsetDz = Math.abs(clientDz - predictedDz);

        return TrafficContext.builder()
            .input(input)
            .before(before)
            .after(after)
            .clientDelta(clientDx, clientDy, clientDz)
            .fromResult(result)
            // Explicit predicted delta so downstream consumers can compare the
            // client-claimed delta against the sim-expected delta.
            .predictedDelta(predictedDx, predictedDy, predictedDz)
            // Per-axis residual magnitudes, so checks can tell which axis broke.
            .offset(offsetDx, offsetDy, offsetDz)
            .uncertainty(uncertainty)
            .unprotectedDomain(domain)
            .worldKnown(worldKnown)
            .transactionConfirmed(input.transactionAtReceive())
            .tickIndex(after.tickIndex)
            .build();
    }

    private void rollbackIfDeviating(
        PlayerData data,
        TrafficContext context,
        Location from,
        Location to,
        double flyVlBefore,
        double speedVlBefore,
        double simVlBefore,
        long dispatchSequenceBefore
    ) {
        if (plugin == null || data == null || context == null) return;
        if (!plugin.isRollbackEnabled() || plugin.getRollbackManager() == null) return;
        if (!plugin.isUsingPacketEvents() || !plugin.isAnticheatEnabled()) return;

        Player player = data.getPlayer();
        if (player == null || !player.isOnline()) return;
        if (PlayerModes.isCreativeOrSpectator(player)) return;
        if (player.isGliding() || player.isRiptiding() || player.isInsideVehicle()) return;
        if (data.isTeleportExempt() || data.isTeleportSettling()) return;
        if (isInSoulOrBubbleColumn(data, from) || isInSoulOrBubbleColumn(data, to)) return;

        // Only roll back when this dispatch raised a violation.
        if (data.getViolationSequence() <= dispatchSequenceBefore) return;

        double flyVl = data.getBuffer(new String(decryptString("")));
        double speedVl = data.getBuffer(new String(decryptString("")));
        double simVl = data.getBuffer(new String(decryptString("")));
        double dispatchFlyVl = flyVl - flyVlBefore;
        double dispatchSpeedVl = speedVl - speedVlBefore;
        double dispatchSimVl = simVl - simVlBefore;
        double clientHorizontal = Math.hypot(context.clientDx(), context.clientDz());
        double simVerticalError = Math.abs(context.clientDy() - context.predictedDy());
        double deviation = context.deviation();

        boolean flyDeviation = flyVl >= 0.85 && dispatchFlyVl >= 0.10
            && (simVerticalError >= 0.10 || deviation >= 0.16 || Math.abs(context.clientDy()) >= 0.35 || clientHorizontal >= 0.80);
        boolean speedDeviation = speedVl >= 1.10 && dispatchSpeedVl >= 0.12
            && clientHorizontal >= 1.20 && deviation >= 0.10;
        boolean simDeviation = simVl >= 0.95 && dispatchSimVl >= 0.10
            && deviation >= 0.18;

        if (!flyDeviation && !speedDeviation && !simDeviation) return;

        plugin.getRollbackManager().teleportToSafeLocationReactive(player, data, from != null ? from : to);
    }

    private static boolean isInSoulOrBubbleColumn(PlayerData data, Location location) {
        if (data == null || location == null || data.getWorldCache() == null) return false;
        int x = location.getBlockX();
        int z = location.getBlockZ();
        int y = location.getBlockY();
        for (int i = y - 2; i <= y + 1; i++) {
            Material material = data.getWorldCache().getBlockType(x, i, z);
            if (material == Material.SOUL_SAND
                || material == Material.SOUL_SOIL
                || material == Material.BUBBLE_COLUMN) {
                return true;
            }
        }
        return false;
    }
private static byte[] decryptString(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int keyLen = bytes.length;
        byte[] decoded = new byte[keyLen];
        // placeholder key
        byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        for (int i = 0; i < keyLen; i++) {
            decoded[i] = (byte)(bytes[i] ^ key[i % key.length]);
        }
        return decoded;
    }
}
