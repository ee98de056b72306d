/*
 * Detects players rising up walls in ways that neither vanilla jumping nor climbing explains,
 * running once per tick after movement prediction. checkSpiderMovement builds from/to locations
 * out of the traffic context and first passes them to checkLowJump. It then leaves early for
 * exempt states, real climbing and block placing, scores steady rises from a six-slot ring buffer
 * of vertical deltas, and compares the rise with the highest vertical velocity a shared prediction
 * engine produces. Streak counters and the ring buffer persist on the instance between ticks.
 * Named buffers in PlayerData gather evidence and raise alerts through the plugin once thresholds
 * are crossed.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class SpiderCheck extends Check {

    /**
     * One engine is shared by every instance, so its candidate limit is set again right before
     * each search.
     */
    private static final PredictionEngine searcher = PredictionEngine.createGroundAir(true);

    private static final String spiderLabel = "Spider";

    /**
     * wallStreak grows by one on each tick near a wall and shrinks by one otherwise, never below
     * zero; it gates the blatant alert.
     */
    private int wallStreak = 0;
    private int lowRiseStreak = 0;
    private int spiderStreak = 0;
    /**
     * Three-bit shift register of wall contact: bit 0 is the newest tick, and older bits fall off
     * through the 0x7 mask.
     */
    private int wallHistoryBits = 0;

    /**
     * Ring buffer of recent vertical deltas. historyHead is the next slot to write and sampleCount
     * stops growing at the array length of six.
     */
    private final double[] dyHistory = new double[6];
    private int sampleCount = 0;
    private int historyHead = 0;

    /**
     * Counts qualifying rises in checkLowJump; it decays by one on weak evidence and is reset to
     * zero on ground, climbable or scaffold-like ticks.
     */
    private int lowJumpStreak = 0;

    /**
     * Alert level for the main scoring path. After an alert the buffer drops to RESET_BUFFER, so
     * 2.0 more is needed to alert again.
     */
    private static final double ALERT_THRESHOLD = 3.8;
    private static final double RESET_BUFFER = 1.8;
    private static final int CANDIDATE_LIMIT = 12;

    public SpiderCheck(PlayerData data) {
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
        return CheckTier.SIMULATION;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        checkSpiderMovement(ctx);
    }

    /**
     * Steps run in a fixed order: the low-jump check, exemptions, climb and water exits, wall
     * history, the stable-rise detector, the world-cache gate, the placement and large-rise exits,
     * the prediction search, shadow evaluation and finally excess-based scoring.
     */
    private void checkSpiderMovement(TrafficContext ctx) {
        if (data == null)
            return;

        Main plugin = plugin();
        if (plugin == null)
            return;

        var player = player();
        if (player == null || !player.isOnline())
            return;

        // Both locations use the player's current world with the pre-move and reported positions.
        // If either is missing the tick ends after the exemption step.
        Location evidenceFrom = (ctx != null && ctx.before() != null && player.getWorld() != null)
                ? new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z)
                : null;
        Location evidenceTo = (ctx != null && ctx.input() != null && player.getWorld() != null)
                ? new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z())
                : null;

        // Saved so that later code can tell whether checkLowJump already wrote this tick's delta,
        // which keeps one rise from being recorded twice.
        int headBeforeLowJump = historyHead;
        if (evidenceFrom != null && evidenceTo != null) {
            // Runs before the exemption block, so it also sees ticks that the main path later
            // skips for levitation, slow falling or exemptions held in the data; it has its own
            // exits for climbing, swimming, flying, gliding and vehicles.
            checkLowJump(player, evidenceFrom, evidenceTo);
        }

        // Exempt states decay the buffer and reset all streaks.
        boolean exempt = player.isInsideVehicle()
                || player.isGliding()
                || player.isRiptiding()
                || player.isFlying() || player.getAllowFlight()
                || player.isSwimming()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || (player.hasPotionEffect(PotionEffectType.JUMP_BOOST) &&
                        player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() >= 2)
                || data.isMovementExempt() || data.isVelocityExempt()
                || data.isLagSpiking() || data.isTeleportExempt()
                || data.getTicksSinceVelocity() < 8
                || data.isInGracePeriod(1500L);
        // Resets every streak and the wall history, but leaves dyHistory as it is.
        if (exempt) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            wallStreak = 0;
            lowRiseStreak = 0;
            spiderStreak = 0;
            wallHistoryBits = 0;
            return;
        }

        if (evidenceFrom == null || evidenceTo == null)
            return;

        // Positive means upward. For example, from y 64.00 to 64.30 gives dy 0.30.
        double dy = evidenceTo.getY() - evidenceFrom.getY();

        // Counts as no rise. A zero bit is shifted in, so after three such ticks the wall history
        // is empty.
        if (dy < 0.015) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            wallStreak = 0;
            lowRiseStreak = 0;
            spiderStreak = 0;
            wallHistoryBits = (wallHistoryBits << 1) & 0x7;
            return;
        }

        // A real climb leaves wallHistoryBits untouched, unlike the exits before and after it.
        if (dy > 0.0 && (isOnClimbable(player, data, evidenceFrom, evidenceTo) || player.isClimbing())) {
            data.setBuffer(new String(decryptString("")), 18.0);
            data.decrementBuffer(new String(decryptString("")), 1.5);
            wallStreak = 0;
            lowRiseStreak = 0;
            spiderStreak = 0;
            return;
        }

        // isNearClimbable also returns true in water or while swimming, so those ticks take this
        // exit as well.
        if (isNearClimbable(player, evidenceFrom, evidenceTo)) {
            data.decrementBuffer(new String(decryptString("")), 1.5);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            wallStreak = 0;
            lowRiseStreak = 0;
            spiderStreak = 0;
            wallHistoryBits = (wallHistoryBits << 1) & 0x7;
            return;
        }

        boolean nearWallNow = data.hasPacketHorizontalCollision() || hasNearbyCollision(player, data);
        wallHistoryBits = ((wallHistoryBits << 1) | (nearWallNow ? 1 : 0)) & 0x7;

        // Counts the set bits among the last three ticks. A single contact gives 0b001, then
        // 0b010, then 0b100, so nearWall stays true for two ticks after the last touch.
        int wallCount3 = ((wallHistoryBits & 1) + ((wallHistoryBits >> 1) & 1) + ((wallHistoryBits >> 2) & 1));
        boolean nearWall = wallCount3 >= 1 || nearWallNow;

        if (nearWall) {
            wallStreak++;
        } else {
            wallStreak = Math.max(0, wallStreak - 1);
        }

        int jumpAmplifier = 0;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            jumpAmplifier = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
        }

        boolean onClimbable = isOnClimbable(player, data, evidenceFrom, evidenceTo);
        // Wall contact counts when the packet reports a horizontal collision or when a named
        // buffer is at least 0.5.
        boolean packetWallActive = data.hasPacketHorizontalCollision()
                || data.getBuffer(new String(decryptString(""))) >= 0.5;
        boolean validClimbCondition = nearWall || packetWallActive;

        // Airborne rise along a wall that is not a vanilla jump step and not early in a jump.
        boolean jumpLikeClimb = validClimbCondition
                && !onClimbable
                && !player.isClimbing()
                && dy >= 0.05 && dy <= 0.85
                && !player.isOnGround()
                && horizontalDistance(evidenceFrom, evidenceTo) <= 0.85
                && !matchesVanillaJumpStep(dy)
                && (data.getJumpTicks() <= 0 || data.getJumpTicks() >= 8);

        // The low-jump path may have recorded this tick's rise already.
        if (historyHead == headBeforeLowJump)
            recordDy(dy);
        // Needs a low-variance run of recent deltas, at least three air ticks and no real
        // climbing. It must not be one of the first three ticks of a vanilla jump and must not be
        // a gravity decay curve, so ordinary jump arcs are kept out.
        boolean noBurstWallClimb = (data.hasPacketHorizontalCollision()
                || data.getBuffer(new String(decryptString("")))
                        >= 0.5)
                && isStableDelta(dy)
                && !onClimbable
                && !player.isClimbing()
                && data.getAirTicks() >= 3
                && !(matchesVanillaJumpStep(dy) && data.getJumpTicks() > 0 && data.getJumpTicks() <= 3)
                && !isGravityDecaying();

        if (noBurstWallClimb) {
            spiderStreak++;

            // The 0.22 to 0.42 band gains more per tick and alerts sooner. Counting only these
            // increments from zero, a rise of 0.30 gives 1.5 and then 3.0, which passes 2.2 on the
            // second tick.
            boolean constantUpwardCadence = dy >= 0.22 && dy <= 0.42;
            data.incrementBuffer(new String(decryptString("")), constantUpwardCadence ? 1.50 : 1.15);

            if (data.getBuffer(new String(decryptString("")))
                    >= (constantUpwardCadence ? 2.2 : 2.8)
                    || spiderStreak >= (constantUpwardCadence ? 3 : 4)) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), dy, spiderStreak), null);
                // The buffer falls to RESET_BUFFER and the streak drops by two but not below one;
                // a streak of 3 becomes 1, so continued climbing can alert again soon.
                data.setBuffer(new String(decryptString("")), RESET_BUFFER);
                spiderStreak = Math.max(1, spiderStreak - 2);
                return;
            }
        } else {
            spiderStreak = Math.max(0, spiderStreak - 1);
        }

        // The prediction search needs a world cache with known data; without one the tick ends
        // here.
        if (data.getWorldCache() == null || !data.getWorldCache().hasKnownData()) {
            if (!jumpLikeClimb) {
                spiderStreak = Math.max(0, spiderStreak - 1);
            }
            return;
        }

        // A block placed within 900 ms, or any scaffold streak, is treated as pillaring rather
        // than wall climbing.
        long recentPlace = System.currentTimeMillis() - data.getLastBlockPlace();
        if (recentPlace < 900 || data.getScaffoldConsecutive() > 0) {
            data.decrementBuffer(new String(decryptString("")), 1.4);
            wallStreak = 0;
            spiderStreak = 0;
            return;
        }

        // Rises above 0.72 are not scored here and only decay a buffer.
        if (dy > 0.72) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }
        // jumpTicks > 6 together with !isJumpArc leaves only jumpTicks of 10 or more, because
        // isJumpArc is true for 1 to 9.
        if (dy > 0.5 && dy <= 0.72 && nearWall && jumpAmplifier < 2
                && data.getJumpTicks() > 6 && data.getAirTicks() >= 4
                && !matchesVanillaJumpStep(dy) && !isJumpArc(data)) {
            data.incrementBuffer(new String(decryptString("")), 1.6);
            // At 1.6 per tick, three qualifying ticks from zero reach 4.8; wallStreak must also be
            // at least 3.
            if (data.getBuffer(new String(decryptString(""))) >= 4.8 && wallStreak >= 3) {
                String info = String.format(new String(decryptString("")), dy, nearWall, wallStreak);
                plugin.sendAlert(player, new String(decryptString(""))
                        , info + " [blatant]", null);
                data.setBuffer(new String(decryptString(""))
                        , RESET_BUFFER);
            }
            return;
        }

        // Sneak and sprint are set when either the live state or the last declared state says so.
        var searchCtx = new MovementContext2();
        searchCtx.player = player;
        searchCtx.data = this.data;
        searchCtx.physics = PhysicsMode.MODERN;
        searchCtx.from = evidenceFrom;
        searchCtx.to = evidenceTo;
        searchCtx.world = data.getWorldCache();
        searchCtx.onGround = player.isOnGround();
        searchCtx.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        searchCtx.sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        searchCtx.baseYaw = player.getLocation().getYaw();
        searchCtx.expandedCandidateLimit = CANDIDATE_LIMIT;
        searchCtx.budget = data.simulationBudget();

        // The seed starts from the simulated velocity stored in the data and the pre-move
        // position.
        MovementState seed = new MovementState();
        seed.velX = data.getSimVelX();
        seed.velY = data.getSimVelY();
        seed.velZ = data.getSimVelZ();
        seed.posX = evidenceFrom.getX();
        seed.posY = evidenceFrom.getY();
        seed.posZ = evidenceFrom.getZ();
        seed.yaw = searchCtx.baseYaw;
        seed.sneak = searchCtx.sneaking;
        seed.sprint = searchCtx.sprinting;

        searcher.setMaxCandidates(CANDIDATE_LIMIT);
        List<MovementState> candidates = searcher.search(searchCtx, seed);

        // Highest vertical velocity the simulated candidates can explain; when airborne
        // away from climbables, candidates above a jump's initial velocity are ignored.
        double maxExplainableDy = -999;
        // After two or more air ticks away from climbables, candidates above 0.419 are left out so
        // that a fresh jump velocity of 0.42 cannot excuse a mid-air rise. The value -999 marks
        // that nothing was found.
        int airTicks = data.getAirTicks();
        if (candidates != null && airTicks >= 2 && !onClimbable) {
            for (MovementState c : candidates) {
                if (c != null && c.velY <= 0.419 && c.velY > maxExplainableDy)
                    maxExplainableDy = c.velY;
            }
        }

        // If no candidate qualified, the highest velY of all candidates is used, and 0 if there
        // are none. For example, candidates of 0.42 and 0.10 at three air ticks give 0.10, while
        // 0.42 alone falls through to here and gives 0.42.
        if (maxExplainableDy == -999) {
            if (candidates != null)
                for (MovementState c : candidates) {
                    if (c != null && c.velY > maxExplainableDy)
                        maxExplainableDy = c.velY;
                }
            if (maxExplainableDy == -999)
                maxExplainableDy = 0;
        }

        // Shadow: route this rise-vs-predictor gap through the evaluator and compare the
        // decision with the wall-climb buffer. No alert/risk action.
        double toleranceV = 0.025 + Math.min(data.getBuffer(new String(decryptString(""))), 0.5)
                * 0.10;
        if (toleranceV > 0.05)
            toleranceV = 0.05;
        // Example: dy 0.30, maxExplainableDy 0.10 and tolerance 0.05 give an excess of 0.15.
        double excessV = dy - maxExplainableDy - toleranceV;
        MovementDelta facadeUncertainty = new MovementDelta();
        facadeUncertainty.addVertical(toleranceV, new String(decryptString("")));
        // Only the vertical field differs between the two samples: the observed rise here, and the
        // predicted maximum in the next one.
        ResidualSample observedResidual = new ResidualSample(
                data.getTickCount(), 0L, System.nanoTime(), 0, 0.0, dy, 0.0, 0.0f, 0.0f,
                0.0, 0.0, 0.0, searchCtx.onGround, searchCtx.sprinting,
                searchCtx.sneaking, false, data.getPing(), 0, 0L, false, false);
        ResidualSample simulatedResidual = new ResidualSample(
                data.getTickCount(), 0L, System.nanoTime(), 0, 0.0, maxExplainableDy, 0.0, 0.0f, 0.0f,
                0.0, 0.0, 0.0, searchCtx.onGround, searchCtx.sprinting, searchCtx.sneaking,
                false, data.getPing(), 0, 0L, false, false);
        DeviationEvaluator.EvaluationResult facadeResult = DeviationEvaluator.evaluate(
                observedResidual, simulatedResidual, facadeUncertainty, 0.0,
                new String(decryptString("")));
        // Records whether the check's own excess test and the evaluator agree that the move is
        // legal; the outcome changes no buffer or streak.
        CheckStats.recordFacadeShadow(name(), excessV <= 0.0,
                facadeResult.insideLegalSpace);

        if (facadeResult.evidence != null) {
            RiskEngine.RiskAction riskAction = RiskEngine
                    .instance().decide(player.getUniqueId().toString(), facadeResult.evidence);
            // The risk engine would flag for any action other than NONE or LOG; this is only
            // recorded for comparison.
            boolean riskWouldFlag = riskAction != RiskEngine.RiskAction.NONE
                    && riskAction != RiskEngine.RiskAction.LOG;
            CheckStats.recordFacadeShadow("risk." + name(),
                    excessV <= 0.0, !riskWouldFlag);
        }

        boolean vanillaJump = matchesVanillaJumpStep(dy);

        // A rise matching a vanilla jump step ends scoring and clears every streak.
        if (vanillaJump) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            wallStreak = 0;
            lowRiseStreak = 0;
            spiderStreak = 0;
            return;
        }

        boolean suspicious = false;
        double buffIncrease = 0.9;
        String type = new String(decryptString(""));

        // Scoring happens only away from climbables; the else branch repeats the climbing exit.
        if (!onClimbable && !player.isClimbing()) {
            // A positive buffer is first lowered by one, with a floor of zero, and a small rise of
            // 0.1 or less then clears the streaks.
            if (data.getBuffer(new String(decryptString("")))
                    > 0) {
                data.setBuffer(new String(decryptString("")), Math.max(0,
                        data.getBuffer(new String(decryptString("")))
                                - 1.0));
                if (dy <= 0.1) {
                    data.decrementBuffer(new String(decryptString("")), 1.2);
                    wallStreak = 0;
                    lowRiseStreak = 0;
                    spiderStreak = 0;
                    return;
                }
            }

            if (dy <= 0.0) {
                data.decrementBuffer(new String(decryptString("")), 0.8);
                spiderStreak = 0;
                lowRiseStreak = Math.max(0, lowRiseStreak - 1);
                return;
            }

            // Needs wall contact in the air for at least three ticks, a rise of 0.08 to 0.45 and
            // at least 0.04 more than predicted.
            boolean wallClimb = nearWall
                    && !onClimbable
                    && !player.isOnGround()
                    && airTicks >= 3
                    && dy >= 0.08
                    && dy <= 0.45
                    && excessV >= 0.04
                    && !matchesVanillaJumpStep(dy);

            // Neither climb pattern applies, so the streak decays before the remaining branches
            // run.
            if (!jumpLikeClimb && !wallClimb) {
                spiderStreak = Math.max(0, spiderStreak - 1);
            }

            // Three consecutive matching ticks are needed. An excess of 0.10 or more raises the
            // buffer faster.
            if (wallClimb) {
                spiderStreak++;
                buffIncrease = excessV >= 0.10 ? 1.25 : 0.95;
                type = excessV >= 0.10 ? new String(decryptString("")) : new String(decryptString(""));
                suspicious = spiderStreak >= 3;
            } else if (nearWall
                    && dy >= 0.12
                    && dy <= 0.45
                    && airTicks >= 4
                    && excessV >= 0.04) {
                // Used when the wallClimb test fails, for example on ground or on a vanilla-like
                // step. It asks for a rise of at least 0.12 and four air ticks instead.
                spiderStreak++;
                buffIncrease = excessV >= 0.10 ? 1.2 : 0.9;
                type = excessV >= 0.10 ? new String(decryptString("")) : new String(decryptString(""));
                suspicious = spiderStreak >= 3;
            } else if (nearWall
                    && dy >= 0.04
                    && dy < 0.18
                    && excessV >= 0.03) {
                // Slow rises from 0.04 up to 0.18 turn suspicious only after six ticks in a row.
                lowRiseStreak++;
                if (lowRiseStreak >= 6) {
                    suspicious = true;
                    buffIncrease = 0.75;
                    type = new String(decryptString(""));
                }
            } else {
                // Nothing matched: the spider streak is cleared and the low-rise streak decays by
                // one.
                spiderStreak = 0;
                lowRiseStreak = Math.max(0, lowRiseStreak - 1);
            }

            // Counting only these increments from zero at 1.25 per tick, three ticks reach 3.75,
            // which is still below 3.8, so the fourth tick alerts.
            if (suspicious) {
                data.incrementBuffer(new String(decryptString("")), buffIncrease);

                if (data.getBuffer(new String(decryptString("")))
                        >= ALERT_THRESHOLD) {
                    String info = String.format(
                            new String(decryptString("")),
                            dy, maxExplainableDy, Math.abs(dy - maxExplainableDy),
                            excessV, airTicks, evidenceFrom.getY(), wallStreak);
                    plugin.sendAlert(player, new String(decryptString("")),
                            info + (type != null ? " [" + type + "]" : new String(decryptString(""))), null);
                    data.setBuffer(new String(decryptString("")), RESET_BUFFER);
                }
            } else {
                // Ticks that are not suspicious decay the buffer by 0.9.
                data.decrementBuffer(new String(decryptString("")), 0.9);
            }
        } else {
            data.setBuffer(new String(decryptString("")), 18.0);
            data.decrementBuffer(new String(decryptString("")), 1.5);
            wallStreak = 0;
            lowRiseStreak = 0;
            spiderStreak = 0;
        }
    }

    /**
     * Looks for repeated steady rises of 0.08 to 0.85 along a wall and returns early for ground,
     * climbing, vanilla jump steps, no wall, unsteady deltas, gravity decay or fast sideways
     * motion. It writes into the shared ring buffer that isStableDelta and isGravityDecaying later
     * read.
     */
    private void checkLowJump(Player player, Location from, Location to) {
        double dy = to.getY() - from.getY();
        double horizontal = horizontalDistance(from, to);

        if (dy < 0.08 || dy > 0.85 ||
                player.isClimbing() || player.isSwimming() || player.isFlying() ||
                player.isGliding() || player.isInsideVehicle()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            lowJumpStreak = Math.max(0, lowJumpStreak - 1);
            return;
        }

        // On ground with no air ticks the rise is a ground step and the streak is cleared.
        if (player.isOnGround() && data.getAirTicks() <= 0) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            lowJumpStreak = 0;
            return;
        }

        if (isNearClimbable(player, from, to) ||
                isInClimbableBlock(player, data) ||
                isOnClimbable(player, data, from, to)) {
            data.decrementBuffer(new String(decryptString("")), 0.9);
            lowJumpStreak = 0;
            return;
        }

        // Tunnistettu vanilla-hyppy ei ole spider/AutoStep.
        if (matchesVanillaJumpStep(dy) && data.getJumpTicks() > 0 && data.getJumpTicks() <= 3) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }

        // Wall contact comes from the packet collision flag or from a named buffer of at least
        // 0.5.
        boolean nearWallUp = data.hasPacketHorizontalCollision() ||
                data.getBuffer(new String(decryptString("")))
                        >= 0.5;
        if (!nearWallUp) {
            data.decrementBuffer(new String(decryptString("")), 0.45);
            lowJumpStreak = Math.max(0, lowJumpStreak - 1);
            return;
        }

        // Only rises next to a wall are stored. The head moves, which checkSpiderMovement detects
        // so it does not record the same delta again.
        recordDy(dy);

        boolean constantRiseCadence = dy >= 0.22 && dy <= 0.42;
        // Rises in the 0.22 to 0.42 band need three samples, other rises four.
        int minSamples = constantRiseCadence ? 3 : 4;
        if (sampleCount < minSamples) {
            return;
        }

        if (!isStableDelta(dy)) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            lowJumpStreak = Math.max(0, lowJumpStreak - 1);
            return;
        }
        // Jos näytteet seuraavat painovoiman vaimenemiskäyrää (dy − 0.08)·0.98,
        // kyseessä on tavallinen hyppykaari, ei spider.
        if (isGravityDecaying()) {
            data.decrementBuffer(new String(decryptString("")), 0.65);
            lowJumpStreak = Math.max(0, lowJumpStreak - 1);
            return;
        }
        // Horizontal motion over 0.55 decays a buffer but keeps the streak.
        if (horizontal > 0.55) {
            data.decrementBuffer(new String(decryptString("")), 0.3);
            return;
        }

        // Early in the air only the constant-cadence band may score.
        if (data.getAirTicks() < 3 && !constantRiseCadence) {
            return;
        }

        lowJumpStreak++;
        double buffIncrease = constantRiseCadence ? 1.35 : 1.05;
        data.incrementBuffer(new String(decryptString("")), buffIncrease);
        // A second buffer is raised by 85 percent of the first amount, e.g. 1.35 × 0.85 ≈ 1.15.
        data.incrementBuffer(new String(decryptString("")), buffIncrease * 0.85);

        double alertBuf = constantRiseCadence ? 2.0 : 2.6;
        int rises = constantRiseCadence ? 2 : 3;
        // The streak must reach two or three rises and either of the two buffer readings must pass
        // its level.
        if (lowJumpStreak >= rises &&
                (data.getBuffer(new String(decryptString(""))) >= alertBuf ||
                        data.getBuffer(new String(decryptString("")))
                                >= alertBuf + 0.4)) {
            plugin().sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), dy, horizontal, data.getAirTicks(), lowJumpStreak),
                    null);
            data.setBuffer(new String(decryptString("")), 0.6);
            data.setBuffer(new String(decryptString("")), 0.9);
            // The streak drops by one but not below one, so one more qualifying rise can alert
            // again if the buffers allow it.
            lowJumpStreak = Math.max(1, lowJumpStreak - 1);
        }
    }

    /**
     * True, jos viimeiset näytteet seuraavat gravity-formulaa (kukin tick on
     * edellinen (dy − 0.08)·0.98). Vaatii vähintään 4 näytettä, joista
     * vähintään max(2, n − 2) peräkkäistä paria sopii käyrään.
     */
    private boolean isGravityDecaying() {
        if (sampleCount < 4)
            return false;
        // n samples give n − 1 neighbour pairs. With 4 samples two must fit; with 6 samples four
        // must fit. For example, 0.42 followed by 0.3332 fits, because (0.42 − 0.08) × 0.98 =
        // 0.3332.
        int n = sampleCount;
        int consistent = 0;
        for (int i = 1; i < n; i++) {
            // rengaspuskuri: historyHead osoittaa seuraavaan kirjoituspaikkaan
            int prevIdx = ((historyHead - n + i - 1) + dyHistory.length * 4) % dyHistory.length;
            int curIdx = ((historyHead - n + i) + dyHistory.length * 4) % dyHistory.length;
            double prev = dyHistory[prevIdx];
            double cur = dyHistory[curIdx];
            double expected = (prev - 0.08) * 0.98;
            if (Math.abs(cur - expected) <= 0.04)
                consistent++;
        }
        return consistent >= Math.max(2, n - 2);
    }

    private boolean touchesSolidAround(Player player) {
        if (player == null || player.getWorld() == null)
            return false;
        try {
            Location base = player.getLocation();
            double r = 0.65;
            double[] xOff = { -r, 0, r };
            double[] zOff = { -r, 0, r };
            double[] yOff = { 0.1, 0.6, 1.1, 1.6 };
            for (double dx : xOff) {
                for (double dz : zOff) {
                    if (Math.abs(dx) < 1e-6 && Math.abs(dz) < 1e-6)
                        continue;
                    for (double dy : yOff) {
                        Block b = base.clone().add(dx, dy, dz).getBlock();
                        Material m = b.getType();
                        if (m != null && m.isSolid() && !m.name().contains(new String(decryptString(""))))
                            return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * True for jumpTicks 1 to 9; a null data gives false.
     */
    static boolean isJumpArc(PlayerData data) {
        if (data == null)
            return false;
        return data.getJumpTicks() > 0 && data.getJumpTicks() < 10;
    }

    /**
     * Overwrites the oldest slot once the six slots are full.
     */
    private void recordDy(double dy) {
        dyHistory[historyHead] = dy;
        historyHead = (historyHead + 1) % dyHistory.length;
        if (sampleCount < dyHistory.length)
            sampleCount++;
    }

    /**
     * The average covers every filled slot regardless of order. It must lie between 0.08 and 0.80,
     * the variance must stay within the limit, currentDy must be within 0.045 of the average, and
     * at most one sample may stray more than 0.04. Samples 0.30, 0.30, 0.30 and 0.32 give an
     * average of 0.305 and a variance of 0.000075, so they pass.
     */
    private boolean isStableDelta(double currentDy) {
        if (sampleCount < 3)
            return false;

        int calcSize = Math.min(sampleCount, dyHistory.length);
        double sum = 0;
        for (int i = 0; i < calcSize; i++)
            sum += dyHistory[i];
        double avg = sum / calcSize;

        if (avg < 0.08 || avg > 0.80)
            return false;

        double variance = 0;
        int stableNear = 0;
        for (int i = 0; i < calcSize; i++) {
            double d = dyHistory[i] - avg;
            variance += d * d;
            if (Math.abs(d) <= 0.04)
                stableNear++;
        }
        variance /= calcSize;

        boolean constantCadence = avg >= 0.22 && avg <= 0.42;
        double varianceLimit = constantCadence ? 0.0025 : 0.0018;
        if (variance <= varianceLimit && Math.abs(currentDy - avg) <= 0.045 && stableNear >= calcSize - 1) {
            return true;
        }

        return false;
    }

    private static boolean isExplainableRise(double dy) {
        return dy >= 0.08 && dy <= 0.80 && !matchesVanillaJumpStep(dy);
    }

    /**
     * Distance on the X and Z axes only.
     */
    private double horizontalDistance(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Samples a 3 by 3 by 4 grid of points, 0.55 to each side and up to 1.5 above the feet, and
     * returns on the first solid block that isCollisionMaterial does not match. The world cache is
     * read when it has known data, otherwise the live world, with air when there is no world.
     */
    private boolean hasNearbyCollision(Player player, PlayerData data) {
        Location loc = player.getLocation();
        org.bukkit.World world = loc.getWorld();
        WorldCache cache = data != null ? data.getWorldCache() : null;
        double r = 0.55;
        double[] xzOff = { -r, 0, r };
        double[] yOff = { 0.0, 0.5, 1.0, 1.5 };

        for (double dx : xzOff) {
            for (double dz : xzOff) {
                for (double dy : yOff) {
                    int bx = (int) Math.floor(loc.getX() + dx);
                    int by = (int) Math.floor(loc.getY() + dy);
                    int bz = (int) Math.floor(loc.getZ() + dz);
                    Material check = cache != null && cache.hasKnownData()
                            ? cache.getBlockType(bx, by, bz)
                            : (world != null ? world.getBlockAt(bx, by, bz).getType() : Material.AIR);
                    if (check != null && check.isSolid() && !isCollisionMaterial(check))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the enum name: two patterns by substring and three by exact match.
     */
    private static boolean isCollisionMaterial(Material mat) {
        if (mat == null)
            return false;
        String n = mat.name();
        return n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString(""))) || n.equals(new String(decryptString("")))
                ||
                n.equals(new String(decryptString(""))) ||
                n.equals(new String(decryptString("")));
    }

    // Prüft mit Bukkits echten Blöcken rund um die Bewegung statt über den WorldCache.
    private static boolean isNearClimbable(Player player, Location from, Location to) {
        // Water or swimming counts as near.
        if (player == null)
            return false;
        try {
            if (player.isInWater() || player.isSwimming())
                return true;
        } catch (Throwable ignored) {
        }
        // Looks at the blocks at the feet, below them and above them for the target, the start and
        // the current position.
        if (hasClimbableAt(to) || hasClimbableAt(from) || hasClimbableAt(player.getLocation()))
            return true;

        // Then scans a 4 by 3 by 3 grid 0.30 to each side around one location, plus a point 0.25
        // below it; any exception gives false.
        Location loc = to != null ? to : (from != null ? from : player.getLocation());
        if (loc == null || loc.getWorld() == null)
            return false;
        try {
            double[] yOffss = { 0.0, 0.45, 0.95, 1.40 };
            double[] xzOffs = { -0.30, 0.0, 0.30 };
            for (double yo : yOffss)
                for (double xo : xzOffs)
                    for (double zo : xzOffs) {
                        Material m = loc.clone().add(xo, yo, zo).getBlock().getType();
                        if (isCollisionMaterial(m))
                            return true;
                    }
            Material below = loc.clone().subtract(0, 0.25, 0).getBlock().getType();
            return isCollisionMaterial(below);
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean hasClimbableAt(Location loc) {
        if (loc == null || loc.getWorld() == null)
            return false;
        try {
            int x = loc.getBlockX();
            int y = loc.getBlockY();
            int z = loc.getBlockZ();
            // The block at the feet plus one block below and one above it.
            Material feet = loc.getWorld().getBlockAt(x, y, z).getType();
            Material below = loc.getWorld().getBlockAt(x, y - 1, z).getType();
            Material body = loc.getWorld().getBlockAt(x, y + 1, z).getType();
            return isCollisionMaterial(feet) || isCollisionMaterial(below) || isCollisionMaterial(body);
        } catch (Throwable ignored) {
        }
        return false;
    }

    private boolean isInClimbableBlock(Player player, PlayerData data) {
        // Uses the block at the current position, matched by name against three substrings.
        Block block = player.getLocation().getBlock();
        if (block != null) {
            String type = block.getType().name();
            if (type.contains(new String(decryptString("")))
                    || type.contains(new String(decryptString(""))) || type.contains(new String(decryptString(""))))
                return true;
        }
        return false;
    }

    private boolean isOnClimbable(Player player, PlayerData data, Location from, Location to) {
        // With known cache data, ClimbResolver checks both endpoints. An exception in that step is
        // ignored and the name test at the player's block decides.
        try {
            WorldCache cache = data != null ? data.getWorldCache() : null;
            if (cache != null && cache.hasKnownData()) {
                if (from != null && ClimbResolver.resolve(cache, from, true) != ClimbResolver.ClimbKind.NONE)
                    return true;
                if (to != null && ClimbResolver.resolve(cache, to, true) != ClimbResolver.ClimbKind.NONE)
                    return true;
            }
        } catch (Throwable ignored) {
        }
        return isInClimbableBlock(player, data);
    }

    /**
     * Checks the vanilla jump steps 0.42, 0.3332, 0.2481, 0.1648, 0.0831 and 0.0030, each within
     * ±0.035, and stops once the next step falls below −0.05. A dy of 0.30 matches 0.3332, while
     * 0.29 misses both neighbours. Any dy up to about 0.038 matches the last step.
     */
    static boolean matchesVanillaJumpStep(double dy) {
        double y = 0.42;
        for (int i = 0; i < 8; i++) {
            if (Math.abs(dy - y) <= 0.035)
                return true;
            y = (y - 0.08) * 0.98;
            if (y < -0.05)
                break;
        }
        return false;
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String s) {
        byte[] bs = Base64.getDecoder().decode(s);
        byte[] key = new byte[16];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) (bs[i] ^ key[i % 16]);
        }
        return bs;
    }
}
