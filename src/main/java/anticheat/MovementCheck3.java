/*
 * Two independent vertical-movement checks run on each player move event. A fall-prediction model
 * (FallTracker) steps an expected vertical velocity forward with gravity and drag and scores ticks
 * where the player falls more slowly than predicted. A rolling window (MotionWindow) of the last
 * twenty vertical and horizontal deltas flags long runs of steady, shallow descent. onMove gates
 * on plugin toggles, game mode and a chain of exemptions, then feeds the fall model unless a wall
 * is adjacent, and then the window. Per-player state lives in two UUID-keyed concurrent maps, and
 * alerts go out through plugin.sendAlert with the triggering event.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

public class MovementCheck3 implements Listener {

    private final Main plugin;
    /**
     * Rolling motion samples and alert buffer per player, created the first time the player has at
     * least MIN_AIR_TICKS air ticks.
     */
    private final Map<UUID, MotionWindow> motionWindows = new ConcurrentHashMap<>();
    /**
     * Fall-prediction state per player, created on the first updateFallTracker call for that
     * player.
     */
    private final Map<UUID, FallTracker> fallTrackers = new ConcurrentHashMap<>();

    // ── Fall prediction constants
    private static final double NEGATIVE_FALL_LIMIT   = -0.16D;
    /**
     * Each predicted step is (expected - GRAVITY) * DRAG; from 0.0 this gives -0.0784, then
     * (-0.0784 - 0.08) * 0.98 = -0.155232.
     */
    private static final double GRAVITY               = 0.08D;
    private static final int    MIN_AIR_TICKS         = 2;
    private static final int    MIN_GROUND_STREAK     = 3;
    private static final double STABLE_BAND           = 0.025D;
    private static final double HIGH_H_SPEED          = 0.5D;
    private static final int    MIN_SAMPLE_COUNT      = 3;
    private static final int    LANDING_TICKS         = 4;
    private static final double VARIANCE_LIMIT        = 0.08D;
    private static final double DRAG                  = 0.98D;
    private static final double SLOW_FALL_DEVIATION   = 0.040D;
    private static final double SOFT_BLEND_LIMIT      = 0.35D;
    private static final double EXTREME_DEVIATION     = 0.55D;
    private static final double BLEND_WEIGHT_HIGH     = 0.40D;
    private static final double BLEND_WEIGHT_LOW      = 0.22D;
    /**
     * Serves two roles: the window buffer must reach this value to flag, and the fall model needs
     * this many consecutive extreme deviations.
     */
    private static final int    ALERT_STREAK          = 2;
    private static final int    SUPPRESSION_LIMIT     = 2;
    private static final int    MIN_SUPPRESSION       = 2;
    private static final double VEL_TOLERANCE         = 0.03D;
    private static final double FALL_START            = 0.02D;
    /**
     * Base severity unit; the fall model multiplies it by the deviation ratio clamped to the range
     * 1.0 to 2.5.
     */
    private static final double UNIT_INCREMENT        = 1.0D;
    private static final double DECAY_AMOUNT          = 0.2D;
    private static final double HARD_INCREMENT        = 1.5D;

    // ── Ground and wall probe constants
    private static final int    LONG_GROUND_STREAK    = 30;
    /**
     * A location counts as standing on a block when it sits less than this far above the block's
     * top.
     */
    private static final double CEILING_GAP           = 0.12D;
    /**
     * Used as the largest gap above a block's top that still counts as near a landing surface, not
     * as a horizontal reach.
     */
    private static final double WALL_REACH            = 0.30D;
    private static final int    MIN_GROUND_FRAMES     = 3;

    public MovementCheck3(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Registered at MONITOR with ignoreCancelled false, so cancelled moves are checked too.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;

        // Continues when at least one of the two check toggles is enabled.
        if (!plugin.isCheckEnabled(
                new String(decryptString("")), new String(decryptString(""))
        ) && !plugin.isCheckEnabled(
                new String(decryptString("")), new String(decryptString(""))
        )) return;

        Player player = event.getPlayer();
        if (Objects.equals(PlayerModes.gameMode( player), GameMode.CREATIVE)
                || Objects.equals(PlayerModes.gameMode( player), GameMode.SPECTATOR)
                || player.isFlying()) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // Gliding, swimming and riptide movement is not checked.
        if (player.isGliding()) return;
        if (player.isSwimming() || player.isRiptiding()) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        // Pure head rotation changes no coordinate and is skipped, so it never adds samples or
        // decays buffers.
        boolean movedPosition = from.getX() != to.getX()
                || from.getY() != to.getY()
                || from.getZ() != to.getZ();
        if (!movedPosition) return;
        // Exempt movement: remember boat contact and drop the fall prediction.
        if (isExempt(player, data) || hasClimbableNearby(from) || hasClimbableNearby(to)
                || player.isClimbing() || isInBoat(player, from) || isInBoat(player, to)
                || (data.getTickCount() - data.getLastStandingOnBoatTick() < 40)) {
            // Boat contact is recorded as a tick count, which keeps every later move exempt for 40
            // ticks through the condition above and through isExempt.
            if (isInBoat(player, to) || isInBoat(player, from)) {
                data.setLastStandingOnBoatTick(data.getTickCount());
            }
            // Only the seeded flag is cleared, so the score and streaks survive an exempt stretch
            // while prediction restarts from the next real delta.
            resetSeeded(player);
            return;
        }

        double deltaY = to.getY() - from.getY();
        double deltaX = to.getX() - from.getX();
        double deltaZ = to.getZ() - from.getZ();
        double hSpeed = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        // Read once here and passed to both checks, so both see the same air-tick value for this
        // move.
        int airTicks = data.getAirTicks();

        // Honey Block resets fall tracking
        if (deltaY < 0 && (touchesHoney(from) || touchesHoney(to))) {
            // Only a descending move near honey resets; rising moves next to honey are still
            // checked.
            resetSeeded(player);
            MotionWindow m = motionWindows.get(player.getUniqueId());
            if (m != null) { m.clearSamples(); }
            return;
        }

        // Both endpoints must lack a block directly underfoot and the stored ground flag must be
        // false; for example, if either end is within 0.12 above a solid top, the move is
        // grounded.
        boolean airborne = !data.isActuallyOnGround()
                && !isOverSolidBelow(to)
                && !isOverSolidBelow(from);
        boolean nearLandingSurface = isNearLandingSurface(to) || isNearLandingSurface(from);
        // A move is groundless only when neither end is near a landing surface or a low collision
        // shape, so slabs and special surfaces never count as free fall.
        boolean groundlessLow = !nearLandingSurface
                && !hasLowCollision(to)
                && !hasLowCollision(from);

        // Adjacent solid blocks can hold a player up or slow them, so the fall model is unseeded
        // and skipped for this move instead of being scored.
        boolean nearWall = isNearWall(from) || isNearWall(to);
        if (nearWall) {
            resetSeeded(player);
        } else {
            updateFallTracker(player, airborne, deltaY, groundlessLow, airTicks, event);
        }

        // With too few air ticks the window takes no sample; three consecutive grounded moves
        // clear its samples so the next air stretch starts fresh.
        if (airTicks < MIN_AIR_TICKS) {
            MotionWindow m = motionWindows.get(player.getUniqueId());
            if (m != null) {
                if (!airborne) {
                    m.groundTicks++;
                    if (m.groundTicks >= MIN_GROUND_FRAMES) {
                        m.clearSamples();
                    }
                } else {
                    m.groundTicks = 0;
                }
                // The buffer decays by 0.6 on every short-air move, whether grounded or not.
                m.decrementBuffer(0.6);
            }
            return;
        }

        // groundTicks is cleared because this move counts as an air sample.
        MotionWindow window = motionWindows.computeIfAbsent(player.getUniqueId(), k -> new MotionWindow());
        window.groundTicks = 0;
        window.recordMotion(deltaY, hSpeed);

        // Fewer than three samples cannot show a stable pattern, and the buffer is left as it is.
        if (window.yMotions.size() < MIN_SAMPLE_COUNT) return;

        // A low-speed suspicious tick adds 1.5 and a high-speed one adds 3.0; with ALERT_STREAK at
        // 2, a slow pattern needs two ticks in a row (1.5 then 3.0) while a fast one flags at
        // once.
        if (isSuspiciousDescent(window, airTicks)) {
            window.incrementBuffer();
            double avgH = window.getAverageHSpeed();

            if (avgH > HIGH_H_SPEED) {
                window.incrementBuffer();
            }

            // Flags whenever the buffer reaches 2.0 or more.
            boolean shouldFlag = window.getBuffer() >= ALERT_STREAK;

            if (shouldFlag) {
                double avgY = window.getAverageYMotion();
                String packageName = avgH > HIGH_H_SPEED
                        ? new String(decryptString(""))
                        : new String(decryptString(""));

                plugin.sendAlert(
                        player,
                        new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                packageName, avgY, avgH, airTicks, window.yMotions.size()),
                        event
                );
                // Setting the buffer to 0.5 instead of zero lets one more suspicious tick (0.5 +
                // 1.5 = 2.0) flag again straight away.
                window.setBuffer(0.5);
                // A second alert goes out only for the high horizontal speed case, carrying both
                // the average and the threshold.
                if (avgH > HIGH_H_SPEED) {
                    plugin.sendAlert(
                            player,
                            new String(decryptString("")),
                            String.format(new String(decryptString("")), avgH, HIGH_H_SPEED),
                            event
                    );
                }
            }
        } else {
            // A non-suspicious window loses 0.4 per move, so one clean move after a single slow
            // hit (1.5) leaves 1.1.
            window.decrementBuffer(0.4);
        }
    }

    // ── Fall prediction
    private void updateFallTracker(Player player, boolean airborne, double deltaY,
                                    boolean groundless, int airTicks, PlayerMoveEvent event) {
        UUID id = player.getUniqueId();
        // Unlike the window, the tracker exists from the first non-exempt move away from walls,
        // even while grounded.
        FallTracker tracker = fallTrackers.computeIfAbsent(id, k -> new FallTracker());

        // Grounded moves count a ground streak; three in a row unseed the model, thirty clear the
        // score, and shorter stays decay it by 0.2 per move.
        if (!airborne) {
            tracker.groundStreak++;
            tracker.lastDeltaY = 0.0;
            if (tracker.groundStreak >= MIN_GROUND_STREAK) {
                tracker.seeded = false;
                tracker.extremeDeviationStreak = 0;
                tracker.suppressionStreak = 0;
            }
            // A long stay on the ground clears the score.
            if (tracker.groundStreak >= LONG_GROUND_STREAK) {
                tracker.score = 0.0D;
            } else {
                tracker.score = Math.max(0.0, tracker.score - DECAY_AMOUNT);
            }
            return;
        }

        // Airborne but near a landing surface or low shape: the model unseeds and stores the real
        // delta so a later reseed starts from actual motion.
        if (!groundless) {
            tracker.seeded = false;
            tracker.extremeDeviationStreak = 0;
            tracker.suppressionStreak = 0;
            tracker.lastDeltaY = deltaY;
            tracker.score = Math.max(0.0, tracker.score-DECAY_AMOUNT);
            return;
        }

        // A short ground bounce keeps the seeded state.
        boolean resumedWithinGrace = tracker.groundStreak > 0
                && tracker.groundStreak < MIN_GROUND_STREAK
                && deltaY < 0.2D;
        // resumedWithinGrace is computed before this reset because it needs the streak from the
        // preceding grounded moves.
        tracker.groundStreak = 0;

        // A one- or two-move ground touch followed by a delta under 0.2 keeps a seeded model
        // running even at low air ticks; anything else unseeds.
        if (airTicks < MIN_AIR_TICKS && !(resumedWithinGrace && tracker.seeded)) {
            tracker.seeded = false;
            tracker.extremeDeviationStreak = 0;
            tracker.suppressionStreak = 0;
            tracker.lastDeltaY = deltaY;
            tracker.score = Math.max(0.0, tracker.score - DECAY_AMOUNT);
            return;
        }
        // Seed the tracker only when airTicks is high enough to trust deltaY.
        if (!tracker.seeded) {
            tracker.expectedVelY = deltaY;
            tracker.lastDeltaY = deltaY;
            tracker.seeded = true;
            tracker.extremeDeviationStreak = 0;
            tracker.suppressionStreak = 0;
            return;
        }

        // The prediction is capped at -3.92 per tick; for example, an expected -0.2 gives (-0.2 -
        // 0.08) * 0.98 = -0.2744.
        double rawPredicted = Math.max((tracker.expectedVelY - GRAVITY) * DRAG, -3.92D);

        // A fall that keeps speeding up (last below -0.02 and this one at least 0.003 lower, for
        // example -0.1 then -0.2) is accepted: the model steps forward and the score decays.
        if (tracker.lastDeltaY < -FALL_START && deltaY <= tracker.lastDeltaY - 0.003D) {
            tracker.expectedVelY = rawPredicted;
            tracker.lastDeltaY = deltaY;
            tracker.extremeDeviationStreak = 0;
            tracker.suppressionStreak = 0;
            tracker.score = Math.max(0.0, tracker.score - DECAY_AMOUNT);
            return;
        }

        // Fall magnitudes are compared as positive numbers so the ratios below read plainly.
        double lastFall = -tracker.lastDeltaY;
        double currentFall = -deltaY;
        // A damped fall between 40% and 85% of a previous fall above 0.18 (for example 0.5 then
        // 0.3, inside 0.2 to 0.425) resyncs the expectation to the real delta without scoring.
        if (lastFall > 0.18D
                && currentFall > 0.10D
                && currentFall < lastFall
                && currentFall > lastFall * 0.40D
                && currentFall < lastFall * 0.85D) {
            tracker.expectedVelY = deltaY;
            tracker.lastDeltaY = deltaY;
            tracker.extremeDeviationStreak = 0;
            tracker.suppressionStreak = 0;
            tracker.score = Math.max(0.0, tracker.score - DECAY_AMOUNT);
            return;
        }

        // Near the top of an arc, where the prediction is above -0.03 (for example expected 0.1
        // gives 0.0196), no deviation is judged.
        if (rawPredicted >= -VEL_TOLERANCE) {
            tracker.expectedVelY = rawPredicted;
            tracker.lastDeltaY = deltaY;
            tracker.extremeDeviationStreak = 0;
            tracker.suppressionStreak = 0;
            tracker.score = Math.max(0.0, tracker.score - DECAY_AMOUNT);
            return;
        }

        // A rising move above 0.02 cannot be a slowed fall, so it reseeds the expectation to the
        // real delta.
        if (deltaY > FALL_START) {
            tracker.expectedVelY = deltaY;
            tracker.lastDeltaY = deltaY;
            tracker.extremeDeviationStreak = 0;
            tracker.suppressionStreak = 0;
            tracker.score = Math.max(0.0, tracker.score - DECAY_AMOUNT);
            return;
        }

        // A positive deviation means the player fell less than predicted; predicted -0.2744 and
        // actual -0.1 give 0.1744.
        double deviation = deltaY - rawPredicted;
        boolean slowerFall = deviation > SLOW_FALL_DEVIATION;

        // Only slow falls deviating by more than 0.55 build the extreme streak; any other move
        // resets it.
        if (slowerFall && deviation > EXTREME_DEVIATION) {
            tracker.extremeDeviationStreak++;
        } else {
            tracker.extremeDeviationStreak = 0;
        }

        // Two extreme ticks in a row add 1.5, which alone reaches the alert level when airTicks is
        // at least 2, and the streak then restarts from zero.
        if (tracker.extremeDeviationStreak >= ALERT_STREAK && slowerFall) {
            tracker.suppressionStreak = Math.max(tracker.suppressionStreak, MIN_SUPPRESSION);
            tracker.score += HARD_INCREMENT;
            if (tracker.score >= 1.5 && airTicks >= 2) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), deltaY, rawPredicted, deviation),
                        event);
                // The score drops to 0.525 after this alert, so another hard increment flags
                // again.
                tracker.score = 1.5 * 0.35;
            }
            tracker.expectedVelY = rawPredicted;
            tracker.lastDeltaY = deltaY;
            tracker.extremeDeviationStreak = 0;
            return;
        }

        // A slow fall is blended into the next expectation so repeated mild slowing does not
        // compound; for example 0.6 * -0.2744 + 0.4 * -0.1 = -0.20464.
        if (slowerFall && deviation <= SOFT_BLEND_LIMIT) {
            tracker.expectedVelY = rawPredicted * 0.6D
                    + deltaY * BLEND_WEIGHT_HIGH;
        } else if (slowerFall) {
            tracker.expectedVelY = rawPredicted * 0.78D
                    + deltaY * BLEND_WEIGHT_LOW;
        } else {
            tracker.expectedVelY = rawPredicted;
        }

        // A slow fall must repeat on two consecutive moves before any score is added.
        if (slowerFall && airTicks >= 2) {
            tracker.suppressionStreak = tracker.suppressionStreak+1;
            if (tracker.suppressionStreak >= SUPPRESSION_LIMIT) {
                // Severity is the deviation measured in 0.04 units, clamped to 1.0 to 2.5; a
                // deviation of 0.1744 gives 4.36, clamped to 2.5, which alerts at once.
                double severity = UNIT_INCREMENT * Math.min(2.5,
                        Math.max(1.0, deviation / SLOW_FALL_DEVIATION));
                tracker.score += severity;
                if (tracker.score >= 1.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), deltaY, rawPredicted, deviation),
                            event);
                    // After a soft alert the score drops to 0.6, so a later single hit of 1.0
                    // reaches 1.6 and alerts again.
                    tracker.score = 1.5 * 0.4;
                }
            }
        } else {
            // A move that matches the prediction breaks the slow streak and decays the score by
            // 0.2.
            tracker.suppressionStreak = 0;
            double newScore = tracker.score- DECAY_AMOUNT;
            tracker.score = Math.max(0.0, newScore);
        }

        // Stored in every branch that reaches the end, so the next move compares against this
        // delta.
        tracker.lastDeltaY = deltaY;
    }

    // ── Honey block and wall helpers
    private boolean touchesHoney(Location loc) {
        // Probes a 3 by 3 horizontal grid at four heights from the feet to 1.5 above, 36 points in
        // all, and stops at the first honey block.
        if (loc == null || loc.getWorld() == null) return false;

        final double[] xzOffsets = {-0.4, 0.0, 0.4};
        final double[] yOffsets  = {0.0, 0.5, 1.0, 1.5};

        for (double x : xzOffsets) {
            // This loop always runs its body once and then breaks, so it adds no repetition.
            while (true) {
                for (double z : xzOffsets) {
                    for (double y : yOffsets) {
                        Location candidate = loc.clone().add(x, y, z);
                        if (candidate.getBlock().getType() == Material.HONEY_BLOCK) {
                            return true;
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Probes four points 0.36 out along plus and minus x and z at three heights, and reports a
     * wall when BlockAccess gives a solid block at any of them.
     */
    private boolean isNearWall(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        final double[] heights  = {0.05, 0.75, 1.35};
        final double   reach    = 0.36;

        for (double h : heights) {
            Location up   = loc.clone().add( reach, h, 0);
            Location down = loc.clone().add(-reach, h, 0);
            Location fwd  = loc.clone().add(0, h,  reach);
            Location back = loc.clone().add(0, h, -reach);

            if (BlockAccess.getInstance().getBlock(up).isSolid()   ||
                    BlockAccess.getInstance().getBlock(down).isSolid() ||
                    BlockAccess.getInstance().getBlock(fwd).isSolid()  ||
                    BlockAccess.getInstance().getBlock(back).isSolid()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only the seeded flag changes; score and streaks stay, and a player with no tracker is
     * ignored.
     */
    private void resetSeeded(Player player) {
        FallTracker t = fallTrackers.get(player.getUniqueId());
        if (t != null) t.seeded = false;
    }

    // ── Ground probes
    private boolean isOverSolidBelow(Location loc) {
        // Samples a 3 by 3 grid at 0.25 spacing, 0.1 below the location.
        double step=0.25;
        for (double ox=-step; ox<=step; ox+=step) {
            double oz=-step;
            while (true){
                if (!(oz <= step)) break;
                Location probe = loc.clone().add(ox, -0.1, oz);
                Block block = probe.getBlock();
                if (block.getType().isSolid()) {
                    double topY = block.getBoundingBox().getMaxY();
                    double gap = loc.getY() - topY;
                    // Counts as standing when the location is no more than 0.05 below the block's
                    // top and less than 0.12 above it; for a full block with top 64.0, a Y from
                    // 63.95 up to 64.12 qualifies.
                    if (gap < CEILING_GAP&&loc.getY()>=topY-0.05) {
                        return true;
                    }
                }
                oz += step;
            }
        }
        return false;
    }

    /**
     * Same 3 by 3 grid as the solid-below probe, but only 0.05 below and with a wider band above
     * the top.
     */
    private boolean isNearLandingSurface(Location loc) {
        double step=0.25;
        for (double ox=-step; ox<=step; ox+=step){
            for (double oz=-step; oz<=step; oz+=step) {
                Block block = loc.clone().add(ox, -0.05, oz).getBlock();
                if (block.getType().isSolid()) {
                    double topY = block.getBoundingBox().getMaxY();
                    double gap = loc.getY() - topY;
                    // A gap from -0.05 to 0.30 above a solid block's top counts as about to land.
                    if (gap >= -0.05 && gap <= WALL_REACH) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans a 3 by 3 grid at 0.3 spacing, from 0.6 below the location up to about feet level in
     * 0.1 steps, for solid blocks with low or special shapes.
     */
    private boolean hasLowCollision(Location loc) {
        double step=0.3;
        double yStep=0.1;
        for (double ox=-step; ox<=step;ox+=step){for (double oz=-step; oz<=step; oz+=step){for (double oy=-0.6; oy<=0.1; oy+=yStep){
                    Location probe = loc.clone().add(ox, oy, oz);
                    Block block = probe.getBlock();
                    Material type = block.getType();
                if (type.isSolid()) {
                    if (isSpecialSurface(type)) return true;
                    // A block whose shortest collision box is under 0.95 high, such as a
                    // half-height slab, counts as low collision.
                    if (getCollisionHeight(block) < 0.95) {
                        return true;
                    }
                }
            }
        }
        }
        return false;
    }

    /**
     * Matches the material name against fixed decoded suffixes and exact names.
     */
    private boolean isSpecialSurface(Material type) {
        String name = type.name();
        return name.endsWith(new String(decryptString("")))
                || name.endsWith(new String(decryptString("")))
                || name.endsWith(new String(decryptString("")))
                || name.endsWith(new String(decryptString("")))
                || name.endsWith(new String(decryptString("")))
                || name.endsWith(new String(decryptString("")))
                || name.equals(new String(decryptString("")))
                || name.equals(new String(decryptString("")))
                || name.equals(new String(decryptString("")))
                || name.equals(new String(decryptString("")))
                || name.equals(new String(decryptString("")))
                || name.equals(new String(decryptString("")));
    }

    /**
     * Returns the height of the shortest collision box in the block's shape, which is the smallest
     * height, not the top of the shape.
     */
    private double getCollisionHeight(Block block) {
        final java.util.Collection<org.bukkit.util.BoundingBox> shapes;
        try {
            shapes = block.getCollisionShape().getBoundingBoxes();
        } catch (Exception e) {
            // A failed shape lookup returns 1.0 so the block is treated as full height and not as
            // low collision.
            return 1.0;
        }
        // An empty shape also returns 1.0, which keeps it out of the low-collision case.
        if (shapes.isEmpty()) return 1.0;
        double min = Double.MAX_VALUE;
        for (org.bukkit.util.BoundingBox box : shapes) {
            double h = box.getHeight();
            if (h < min) min = h;
        }
        return min;
    }

    // ── Shared helpers
    private boolean isExempt(Player player, PlayerData data) {
        // Any true condition exempts the whole move; the time windows are 2000 ms after teleport,
        // 2500 ms after velocity, 500 ms after environmental damage and 5000 ms after leaving a
        // vehicle.
        if (data.isLagSpiking() || data.isMobile()) return true;
        if (data.isVelocityExempt()) return true;
        if (System.currentTimeMillis() - data.getLastTeleportTime() < 2000) return true;
        if (System.currentTimeMillis() - data.getLastVelocityTime() < 2500) {
            return true;
        }
        if (System.currentTimeMillis() - data.getLastEnvironmentalDamageTime() < 500) return true;
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return true;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        if (PlayerModes.inVehicle(player)) return true;
        if ((System.currentTimeMillis() - data.getLastVehicleExitTime()) < 5000) return true;
        if (data.getTickCount() - data.getLastStandingOnBoatTick() < 40) return true;
        if (player.isClimbing()) {
            return true;
        }

        // The block probes below use the player's current location, not the event's from or to.
        Location loc = player.getLocation();
        if (hasNearbyBlockType(loc)) return true;

        if (hasClimbableNearby(loc)) return true;
        if (BlockShapes.isCobwebAt(loc)) return true;
        return false;
    }

    /**
     * Looks for nearby entities whose type name contains one of three decoded substrings and tests
     * the location against each one's enlarged box.
     */
    private boolean isInBoat(Player player, Location loc) {
        if (player == null || loc == null || loc.getWorld() == null) return false;
        try {
            // Only entities returned by EntityUtil.nearby for a 1.8, 1.5, 1.8 range are
            // considered.
            for (org.bukkit.entity.Entity entity : EntityUtil.nearby(player,1.8,1.5,1.8)) {
                var typeName = entity.getType().name();
                if (typeName.contains(new String(decryptString("")))
                        || typeName.contains(new String(decryptString("")))
                        || typeName.contains(new String(decryptString("")))) {
                    // The entity box is widened by 0.35 on x and z and 0.45 on y so standing on or
                    // beside the boat still matches.
                    var boatBox = entity.getBoundingBox().expand(0.35, 0.45, 0.35);
                    // Matches when the location, or a point 0.4 below it, is inside the box, or
                    // when a box of half-extents 0.5, 0.7, 0.5 centred 0.4 above the location
                    // overlaps it.
                    if (boatBox.contains(loc.getX(), loc.getY(), loc.getZ())
                            || boatBox.contains(loc.getX(), loc.getY() - 0.4, loc.getZ())
                            || boatBox.overlaps(org.bukkit.util.BoundingBox.of(loc.toVector().add(new org.bukkit.util.Vector(0, 0.4, 0)), 0.5, 0.7, 0.5))) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    /**
     * Probes a 3 by 3 grid at 0.3 spacing at 0.5 below, level with and 0.9 above the location,
     * matching material names against two decoded substrings.
     */
    private boolean hasNearbyBlockType(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        double[] xzOffsets = new double[3];
        xzOffsets[0] = -0.3;
        xzOffsets[1] = 0.0;
        xzOffsets[2] = 0.3;
        final double[] yOffsets = { -0.5, 0, 0.9 };
        for (double ox : xzOffsets) {
            for (double oz : xzOffsets) {
                for (double oy : yOffsets) {
                    Location check = loc.clone().add(ox, oy, oz);
                    Material type = check.getBlock().getType();
                    String name = type.name();
                    if (name.contains(new String(decryptString("")))
                            || name.contains(new String(decryptString("")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Probes a 3 by 3 grid at 0.45 spacing at heights from 0.35 below to about 1.75 above in 0.35
     * steps, covering a player's full height.
     */
    private boolean hasClimbableNearby(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double ox = -0.45; ox<=0.45;ox+=0.45) {
            for (double oy=-0.35; oy<=1.75;oy+=0.35){
                for (double oz=-0.45; oz<=0.45;oz+=0.45){
                    Location check = loc.clone().add(ox, oy, oz);
                    Material type = check.getBlock().getType();
                    if (isClimbable(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null and air are rejected first; the fixed ladder, vine and scaffolding materials match
     * directly, and any other type falls back to substring checks on its name.
     */
    private boolean isClimbable(Material type) {
        if (type == null || type.isAir()) return false;
        if (type == Material.LADDER || type == Material.VINE || type == Material.SCAFFOLDING)
            return true;
        if (type == Material.TWISTING_VINES || type == Material.TWISTING_VINES_PLANT)
            return true;
        if (type == Material.WEEPING_VINES || type == Material.WEEPING_VINES_PLANT)
            return true;
        if (type == Material.CAVE_VINES || type == Material.CAVE_VINES_PLANT)
            return true;
        String name = type.name();
        return name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")));
    }

    /**
     * Both paths need at least 3 samples, a steady downward average and a narrow spread, and then
     * differ in how shallow the average and how long the air time must be.
     */
    private boolean isSuspiciousDescent(MotionWindow window, int airTicks) {
        if (airTicks < 2) return false;
        if (window.yMotions.size() < 3) return false;
        double averageYMotion = window.getAverageYMotion();
        // Averages at or above -0.02 are treated as level flight and below -1.2 as a real fall;
        // neither is judged.
        if(averageYMotion>=-0.02||averageYMotion<-1.2){
            return false;
        }
        double maxY = window.getMaxYMotion();
        double minY = window.getMinYMotion();
        // Spread is the max minus the min of the window, so one sample outside a 0.08 band clears
        // the window.
        double variance = maxY - minY;
        if (variance > VARIANCE_LIMIT) return false;
        int stableCount = 0;
        int fallingCount = 0;
        for (double y: window.yMotions) {
            if (y < -0.02) fallingCount++;
            if (Math.abs(y - averageYMotion) <= 0.045) stableCount++;
        }

        // The floor is two samples or the window size minus two, whichever is larger; five samples
        // need three stable and three falling.
        int corroborationFloor= Math.max(2, window.yMotions.size()-2);
        boolean mostlyStable = stableCount >= corroborationFloor;
        boolean mostlyFalling = fallingCount >= corroborationFloor;
        // For example, samples -0.1, -0.1 and -0.11 average about -0.103 with spread 0.01, all
        // stable, so this case holds once airTicks reaches 3.
        boolean wurstLikeClamp = averageYMotion <= -0.04 && averageYMotion >= -0.28 && variance <= 0.05 && mostlyStable;
        if (wurstLikeClamp && airTicks >= 3) return true;
        // The fallback case needs a steeper average below -0.08 and more than 4 air ticks.
        if (mostlyStable && mostlyFalling) {
            if (averageYMotion < -0.08 && airTicks > 4) return true;
        }

        return false;
    }

    /**
     * Holds at most MAX_SAMPLES recent moves plus an alert buffer; samples and buffer are cleared
     * and decayed separately.
     */
    private static class MotionWindow {
        private final java.util.ArrayDeque<Double> yMotions = new java.util.ArrayDeque<>();
        private final java.util.ArrayDeque<Double> hSpeeds = new java.util.ArrayDeque<>();
        /**
         * Suspicion score: raised by 1.5 per increment, lowered without going below zero, and set
         * to 0.5 after an alert.
         */
        private double buffer = 0.0;
        /**
         * Consecutive grounded moves with too few air ticks; at three, the samples are cleared.
         */
        private int groundTicks = 0;
        private static final int MAX_SAMPLES = 20;

        void clearSamples() {
            yMotions.clear();
            hSpeeds.clear();
        }

        /**
         * Both queues grow in step and are trimmed from the oldest end, so the 21st sample pushes
         * out the first.
         */
        void recordMotion(double deltaY, double hSpeed) {
            yMotions.addLast(deltaY);
            hSpeeds.addLast(hSpeed);
            while (yMotions.size() > MAX_SAMPLES) { yMotions.removeFirst(); }
            while (true){
            if (!(hSpeeds.size() > MAX_SAMPLES)) break;
            hSpeeds.removeFirst();}
        }

        double getAverageYMotion() {
            return yMotions.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        }

        double getAverageHSpeed() {
            return hSpeeds.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        }

        double getMaxYMotion() {
            var od= yMotions.stream().mapToDouble(Double::doubleValue).max();
            return od.orElse(0);
        }

        double getMinYMotion() {
            return yMotions.stream().mapToDouble(Double::doubleValue).min().orElse(0);
        }

        /**
         * Adds HARD_INCREMENT, 1.5, each call.
         */
        void incrementBuffer() { buffer += HARD_INCREMENT; }
        void decrementBuffer(double amount) { buffer = Math.max(0.0, buffer - amount); }
        double getBuffer() { return buffer; }
        void setBuffer(double val) { buffer = val; }
    }

    /**
     * Fields are accessed directly by updateFallTracker and resetSeeded, and seeded decides
     * whether expectedVelY can be trusted.
     */
    private static class FallTracker {
        /**
         * Velocity predicted for the current move, stepped forward by gravity and drag or reseeded
         * from the real delta.
         */
        double expectedVelY = 0.0;
        double lastDeltaY = 0.0;
        boolean seeded = false;
        double score = 0.0;
        int groundStreak = 0;


        /**
         * Consecutive moves deviating by more than 0.55, and consecutive slow-fall moves, which
         * gate the hard and soft scoring.
         */
        int extremeDeviationStreak = 0;
        int suppressionStreak = 0;
    }

    /**
     * Decodes the Base64 input and XORs every byte with the 16-byte key, cycling through it by
     * index; the decoded array itself is returned and the callers wrap it in a String.
     */
    private static byte[] decryptString(String encrypted) {
        if (15%7-1 != 0) {}
        byte[] decoded = Base64.getDecoder().decode(encrypted);
        int len= decoded.length;
        // Placeholder key bytes.
        byte[] key = new byte[16];
        key[0] = 0; key[1] = 0; key[2] = 0; key[3] = 0;
        key[4] = 0; key[5] = 0; key[6] = 0; key[7] = 0;
        key[8] = 0; key[9] = 0;
        int _p45 = 5+4;
        if (56%5-1 != 0) {}
        key[10] = 0; key[11] = 0; key[12] = 0; key[13] = 0;
        key[14] = 0; key[15] = 0;
        int _p46 = 3+3;
        int _p47 = 3+5;
        int i=0;
        while (i<len){if (82%8-2!=0){}decoded[i]^=key[i%key.length];i++;}
        return decoded;
    }
}
