/*
 * Checks a player's movement while in or just out of water, lava or other fluid blocks and reports
 * suspicious motion to CheckManager. Each call samples a grid of points around the destination to
 * measure fluid overlap, then uses a per-player TrackState in a shared map to predict vertical
 * velocity from gravity, drag and fluid flow and compare it with the observed move. Several
 * independent rules add to a severity score, and a report is sent only after a short streak of
 * flagged moves. Leaving fluid, riding a vehicle or an exemption resets the state, and a player's
 * entry stays in the map until cleanup is called for that UUID.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class LiquidMovementCheck {

    /**
     * Corner samples sit 0.299 from the centre on each axis, so a player centred at x=10.5 is
     * sampled at 10.201 and 10.799, both inside block 10.
     */
    private static final double PLAYER_HALF_WIDTH = 0.299;
    /**
     * Six heights times the five horizontal points below give 30 samples per move, including two
     * just below the feet.
     */
    private static final double[] SAMPLE_Y_OFFSETS = {-0.2, -0.05, 0.0, 0.6, 1.2, 1.7};
    private static final double[][] SAMPLE_XZ_OFFSETS = {
        {0.0, 0.0},
        {-PLAYER_HALF_WIDTH, -PLAYER_HALF_WIDTH},
        {-PLAYER_HALF_WIDTH, PLAYER_HALF_WIDTH},
        {PLAYER_HALF_WIDTH, -PLAYER_HALF_WIDTH},
        {PLAYER_HALF_WIDTH, PLAYER_HALF_WIDTH}
    };
    /**
     * Used only when the player is neither in lava nor on a profile that supports swimming.
     */
    private static final double DEFAULT_GRAVITY = 0.02;
    /**
     * A vertical deviation under this counts as clean tracking, and it is also the allowed gap
     * between short-term and long-term bias.
     */
    private static final double TRACKING_TOLERANCE = 0.03;
    private static final double DECAY_THRESHOLD = 0.015;
    /**
     * The flag-mismatch streak can grow at most once per 150 ms, however many moves arrive in that
     * window.
     */
    private static final long FLAG_MISMATCH_INTERVAL_MS = 150L;
    /**
     * A clean tick adds one confidence point and a missed tick removes two, so the checks that
     * need four points can lose them in two bad ticks.
     */
    private static final int MIN_CONFIDENCE = 4;
    private static final int MAX_CONFIDENCE = 40;

    /**
     * Entries are created on a player's first checked move and removed only by cleanup; resetState
     * clears an entry's fields but keeps it in the map.
     */
    private static final ConcurrentHashMap<UUID, TrackState> TRACK_STATES = new ConcurrentHashMap<>();

    /**
     * The simVel fields carry the simulated velocity from one move to the next, and the counters
     * and timestamps drive the streak logic in process.
     */
    private static class TrackState {
        double simVelY;
        double simVelX;
        double simVelZ;
        int liquidTicks;
        int violationStreak;
        int flagMismatchStreak;
        int trackingConfidence;
        long lastViolationTime;
        long lastFlagMismatchTime;
        boolean wasInLiquid;
        boolean simInitialized;
        /**
         * Each tracker gets one sample per checked move and is read through its short-term and
         * long-term values, whose gap marks a sustained bias.
         */
        final EmaStabilityTracker verticalBias = new EmaStabilityTracker(0.08, 0.01);
        final EmaStabilityTracker horizontalBias = new EmaStabilityTracker(0.08, 0.01);
        final EmaStabilityTracker horizontalDecayBias = new EmaStabilityTracker(0.1, 0.015);
    }

    /**
     * Counts of the 30 sampled points that hit fluid, lava or a bubble column, with
     * overlapFraction being overlapping over total.
     */
    private static final class SampleResult {
        int overlappingSamples;
        int lavaSamples;
        int bubbleColumnSamples;
        int totalSamples;
        double overlapFraction;
    }

    public static void process(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null || from == null || to == null) return;
        if (!from.getWorld().equals(to.getWorld())) return;
        if (data.getWorldCache().hasKnownData()
            && !data.getWorldCache().isKnownMovement(
                from.getBlockX(), from.getBlockZ(),
                to.getBlockX(), to.getBlockZ())) return;

        UUID uuid = player.getUniqueId();
        // The entry is created before the vehicle and exemption checks, so those players also get
        // a state, which is then reset.
        TrackState state = TRACK_STATES.computeIfAbsent(uuid, k -> new TrackState());

        WorldCache world = data.getWorldCache();
        boolean swimmingSupported = supportsSwimming(player, data);
        PhysicsMode physics = resolvePhysics(player, data);
        boolean isSwimming = swimmingSupported && player.isSwimming();

        if (PlayerModes.inVehicle(player)) {
            resetState(state);
            return;
        }

        SampleResult sample = sampleArea(world, to);
        boolean inLiquid = sample.overlappingSamples > 0;
        boolean inLava = sample.lavaSamples > 0;
        boolean touchesBubbleColumn = sample.bubbleColumnSamples > 0;

        // Each move outside fluid takes one from liquidTicks. After 3 ticks in fluid the first two
        // moves out are still checked, and the third reaches 0 and resets below.
        if (inLiquid) {
            state.liquidTicks++;
            state.wasInLiquid = true;
        } else {
            if (state.wasInLiquid) {
                state.liquidTicks = Math.max(0, state.liquidTicks - 1);
                if (state.liquidTicks == 0) {
                    state.wasInLiquid = false;
                }
            }
        }

        if (!inLiquid && !state.wasInLiquid) {
            resetState(state);
            return;
        }

        // Runs after the liquid-tick bookkeeping, but resetState then zeroes those counters as
        // well.
        if (isExempt(player, data)) {
            resetState(state);
            return;
        }

        // Mostly inside fluid while the client reports neither swimming nor being in water
        boolean clientClaimsSubmerged = player.isSwimming() || player.isInWater();
        // A fraction of at least 0.5 means 15 or more of the 30 samples hit fluid. A repeat inside
        // the 150 ms window neither raises nor lowers the streak.
        if (sample.overlapFraction >= 0.5 && !clientClaimsSubmerged) {
            long now = System.currentTimeMillis();
            if (now - state.lastFlagMismatchTime > FLAG_MISMATCH_INTERVAL_MS) {
                state.flagMismatchStreak++;
                state.lastFlagMismatchTime = now;
            }
        } else {
            state.flagMismatchStreak = Math.max(0, state.flagMismatchStreak - 1);
        }

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        double severity = 0.0;
        String reason = null;

        // The fluid flow is read at the block of the starting position, while the overlap sample
        // uses the destination.
        double gravity = inLava ? physics.lavaGravity : (swimmingSupported ? physics.waterGravity : DEFAULT_GRAVITY);

        double drag = inLava ? physics.lavaDrag : physics.waterDrag;

        int flowX = (int) Math.floor(from.getX());
        int flowY = (int) Math.floor(from.getY());
        int flowZ = (int) Math.floor(from.getZ());
        // The last argument is the lava flow scale divided by the fluid flow scale, with the
        // divisor kept at 1e-9 or more so a zero scale cannot divide by zero.
        double[] flowVector = FluidFlowEstimator.estimate(world, flowX, flowY, flowZ, inLava, physics.fluidFlowScale,
            physics.lavaFlowScale / Math.max(1e-9, physics.fluidFlowScale));

        // The first tick after a reset takes the observed move as the simulated velocity, so it
        // cannot deviate, and confidence starts again from zero.
        if (!state.simInitialized) {
            state.simVelY = dy;
            state.simVelX = dx;
            state.simVelZ = dz;
            state.simInitialized = true;
            state.trackingConfidence = 0;
        }

        // Example with a drag of 0.8: a simulated velocity of -0.1 and gravity 0.02 gives (-0.1 -
        // 0.02) * 0.8 = -0.096, before the sprint boost, the flow and the clamp.
        double predictedVelY = (state.simVelY - gravity) * drag;
        if (isSwimming && player.isSprinting()) {
            predictedVelY += 0.045;
        }
        if (flowVector != null) {
            predictedVelY += flowVector[1];
        }
        predictedVelY = Math.max(-0.7, Math.min(0.85, predictedVelY));

        double verticalDeviation = dy - predictedVelY;
        state.verticalBias.update(verticalDeviation);
        // On a clean tick the simulation syncs to the real velocity. On a miss it keeps its own
        // prediction, so one deviating move does not become the new baseline.
        boolean trackedCleanlyThisTick = Math.abs(verticalDeviation) < TRACKING_TOLERANCE;
        if (trackedCleanlyThisTick) {
            state.simVelY = dy;
            state.trackingConfidence = Math.min(MAX_CONFIDENCE, state.trackingConfidence + 1);
        } else {
            state.simVelY = predictedVelY;
            state.trackingConfidence = Math.max(0, state.trackingConfidence - 2);
        }

        boolean confident = state.trackingConfidence >= MIN_CONFIDENCE;

        // Needs confidence, a short-term vertical bias above 0.02 and this tick's deviation above
        // 0.02, so a single spike on a drifting player is not enough.
        if (confident && Math.abs(state.verticalBias.getShortTerm()) > 0.02
            && Math.abs(verticalDeviation) > 0.02) {
            severity += Math.abs(verticalDeviation) * 2.4;
            reason = new String(decryptString(""));
        }

        if (dy > 0.12 && !isSwimming && !hasDepthStrider(player)) {
            severity += dy * 3.0;
            reason = joinReason(reason, new String(decryptString("")));
        }

        // Sinking faster than 0.1 per move with almost no horizontal motion, only after more than
        // five ticks in fluid.
        if (inLiquid && horizontalSpeed < 0.02 && dy < -0.1 && state.liquidTicks > 5) {
            severity += Math.abs(dy) * 1.5;
            reason = joinReason(reason, new String(decryptString("")));
        }

        double maxHorizontalSpeed = maxSpeed(player, inLiquid, inLava, isSwimming);
        double horizontalOver = horizontalSpeed - maxHorizontalSpeed;
        // Only the excess over the cap is fed to the bias, so moves under the cap pull it back
        // toward zero.
        state.horizontalBias.update(Math.max(0.0, horizontalOver));
        if (horizontalOver > 0.0) {
            severity += horizontalOver * 2.5;
            reason = joinReason(reason, new String(decryptString("")));
        }

        // Without input, horizontal velocity should only decay by fluid drag plus flow
        if (!touchesBubbleColumn && state.trackingConfidence > 0 && !data.hasActiveDirectionalInput()) {
            double predictedVelX = state.simVelX * drag;
            double predictedVelZ = state.simVelZ * drag;
            if (flowVector != null) {
                predictedVelX += flowVector[0];
                predictedVelZ += flowVector[2];
            }
            double predictedDecaySpeed = Math.sqrt(predictedVelX * predictedVelX + predictedVelZ * predictedVelZ);
            double actualSpeed = horizontalSpeed;
            double decayDeviation = actualSpeed - predictedDecaySpeed;
            state.horizontalDecayBias.update(Math.max(0.0, decayDeviation));

            if (confident && decayDeviation > DECAY_THRESHOLD
                && state.horizontalDecayBias.getShortTerm() > DECAY_THRESHOLD) {
                severity += decayDeviation * 2.2;
                reason = joinReason(reason, new String(decryptString("")));
            }

            // Whether to resync is decided by the vertical clean-tracking result, not by the
            // horizontal deviation.
            state.simVelX = trackedCleanlyThisTick ? dx : predictedVelX;
            state.simVelZ = trackedCleanlyThisTick ? dz : predictedVelZ;
        } else {
            state.simVelX = dx;
            state.simVelZ = dz;
        }

        if (inLava && dy > 0.08) {
            severity += dy * 3.0;
            reason = joinReason(reason, new String(decryptString("")));
        }

        // A fraction between 0 and 0.45 means 1 to 13 of the 30 samples (13/30 ≈ 0.433, 14/30 ≈
        // 0.467). Moving at 0.25 adds (0.25 - 0.15) * 3.0 = 0.3.
        boolean onSurface = sample.overlapFraction > 0.0 && sample.overlapFraction < 0.45;
        if (onSurface && horizontalSpeed > 0.18 && !isSwimming && Math.abs(dy) < 0.1) {
            severity += Math.max(0.0, horizontalSpeed - 0.15) * 3.0;
            reason = joinReason(reason, new String(decryptString("")));
            if (data.isClientOnGround() && Math.abs(dy) < 0.05) {
                severity += 0.8;
                reason = joinReason(reason, new String(decryptString("")));
            }
        }

        boolean sustainedBias = false;
        if (confident) {
            // Vertical and horizontal drift count in either direction, but decay drift counts only
            // when the short-term value is above the long-term one.
            if (Math.abs(state.verticalBias.getShortTerm() - state.verticalBias.getLongTerm()) > TRACKING_TOLERANCE
                || Math.abs(state.horizontalBias.getShortTerm() - state.horizontalBias.getLongTerm()) > TRACKING_TOLERANCE
                || (state.horizontalDecayBias.getShortTerm() - state.horizontalDecayBias.getLongTerm()) > 0.02) {
                sustainedBias = true;
            }
        }

        long now = System.currentTimeMillis();

        // A flagged move within 500 ms of the previous one extends the streak, and otherwise the
        // streak restarts at 1.
        if (severity > 0.5 || sustainedBias || state.flagMismatchStreak >= 2) {
            if (now - state.lastViolationTime < 500) {
                state.violationStreak++;
            } else {
                state.violationStreak = 1;
            }
            state.lastViolationTime = now;

            String finalReason = reason != null ? reason : new String(decryptString(""));
            if (state.flagMismatchStreak >= 2) {
                finalReason = joinReason(finalReason, new String(decryptString("")));
                severity = Math.max(severity, 0.6);
            }

            // A flag mismatch reports on the first flagged move, and other flags need three in a
            // row.
            int requiredStreak = state.flagMismatchStreak >= 2 ? 1 : 3;
            if (state.violationStreak >= requiredStreak) {
                // The scale runs from 0.6 at zero confidence to 1.0 at 40. For example, severity
                // 2.0 at confidence 20 reports 2.0 * 0.3 * 0.8 = 0.48, and the result is capped at
                // 1.0.
                double confidenceScale = 0.6 + 0.4 * Math.min(1.0, state.trackingConfidence / (double) MAX_CONFIDENCE);
                CheckManager.report(
                    player, data, CheckManager.CheckType.LIQUID,
                    Math.min(1.0, severity * 0.3 * confidenceScale),
                    finalReason
                );
            }
        } else {
            // Clean moves wear the streak down by one each rather than clearing it.
            state.violationStreak = Math.max(0, state.violationStreak - 1);
        }
    }

    /**
     * Reasons are chained with "+" in the order the rules fired.
     */
    private static String joinReason(String existing, String next) {
        return existing == null ? next : existing + "+" + next;
    }

    /**
     * Falls back to MODERN when the plugin, its adapter, the profile or the profile's physics mode
     * is null.
     */
    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return PhysicsMode.MODERN;
        }
        ProtocolVersionAdapter.ProtocolProfile profile =
            plugin.getProtocolVersionAdapter().getProfile(player, data);
        return (profile != null && profile.physics != null)
            ? profile.physics
            : PhysicsMode.MODERN;
    }

    /**
     * Assumes swimming is supported unless a profile is found that says otherwise.
     */
    private static boolean supportsSwimming(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return true;
        }
        ProtocolVersionAdapter.ProtocolProfile profile =
            plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile == null || profile.supportsSwimmingMechanic;
    }

    /**
     * Creative and spectator players and those under teleport, velocity or wind-charge exemption
     * are skipped for this move.
     */
    private static boolean isExempt(Player player, PlayerData data) {
        if (Objects.equals(PlayerModes.gameMode(player), GameMode.CREATIVE)
            || Objects.equals(PlayerModes.gameMode(player), GameMode.SPECTATOR)) return true;
        return data.isTeleportExempt()
            || data.isVelocityExempt()
            || data.isWindChargeExempt();
    }

    /**
     * Math.floor keeps negative coordinates in the right block: x = -0.2 maps to block -1, where a
     * plain cast would give 0.
     */
    private static SampleResult sampleArea(WorldCache world, Location to) {
        SampleResult result = new SampleResult();
        double baseX = to.getX();
        double baseY = to.getY();
        double baseZ = to.getZ();

        for (double yOffset : SAMPLE_Y_OFFSETS) {
            for (double[] xzOffset : SAMPLE_XZ_OFFSETS) {
                result.totalSamples++;
                int bx = (int) Math.floor(baseX + xzOffset[0]);
                int by = (int) Math.floor(baseY + yOffset);
                int bz = (int) Math.floor(baseZ + xzOffset[1]);
                Material type = world.getBlockType(bx, by, bz);
                if (isFluidType(type)) {
                    result.overlappingSamples++;
                    if (type == org.bukkit.Material.LAVA) result.lavaSamples++;
                    if (type == org.bukkit.Material.BUBBLE_COLUMN) result.bubbleColumnSamples++;
                }
            }
        }

        result.overlapFraction = result.totalSamples == 0 ? 0.0
            : (double) result.overlappingSamples / result.totalSamples;
        return result;
    }

    /**
     * Besides the listed materials, a block also counts when its enum name contains either of two
     * decoded substrings.
     */
    private static boolean isFluidType(Material type) {
        return type == Material.WATER
            || type == Material.LAVA
            || type == Material.SEAGRASS
            || type == Material.TALL_SEAGRASS
            || type == Material.BUBBLE_COLUMN
            || type.name().contains(new String(decryptString("")))
            || type.name().contains(new String(decryptString("")));
    }

    /**
     * Example: swimming in water gives 0.15 * 1.5 = 0.225. Depth Strider III multiplies by 1.45 to
     * get 0.32625, Speed II (amplifier 1) by 1.2 to get 0.3915, and Dolphin's Grace by another
     * 1.3.
     */
    private static double maxSpeed(Player player, boolean inLiquid, boolean inLava, boolean isSwimming) {
        double base = inLava ? 0.1 : 0.15;
        if (isSwimming) base *= 1.5;

        if (hasDepthStrider(player)) {
            int level = player.getEquipment() != null && player.getEquipment().getBoots() != null &&
                        player.getEquipment().getBoots().getEnchantments()
                        .containsKey(Enchantment.DEPTH_STRIDER)
                        ? player.getEquipment().getBoots()
                          .getEnchantmentLevel(Enchantment.DEPTH_STRIDER)
                        : 0;
            base *= 1.0 + (level * 0.15);
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            base *= 1.0 + (amp + 1) * 0.1;
        }

        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            base *= 1.3;
        }

        return base;
    }

    private static boolean hasDepthStrider(Player player) {
        if (player.getEquipment() != null && player.getEquipment().getBoots() != null) {
            return player.getEquipment().getBoots().getEnchantments()
                .containsKey(Enchantment.DEPTH_STRIDER);
        }
        return false;
    }

    /**
     * The last-violation and last-mismatch timestamps are kept, so the time-window rules still see
     * moves from before the reset.
     */
    private static void resetState(TrackState state) {
        state.simVelY = 0;
        state.simVelX = 0;
        state.simVelZ = 0;
        state.simInitialized = false;
        state.liquidTicks = 0;
        state.violationStreak = 0;
        state.flagMismatchStreak = 0;
        state.trackingConfidence = 0;
        state.wasInLiquid = false;
        state.verticalBias.reset();
        state.horizontalBias.reset();
        state.horizontalDecayBias.reset();
    }

    /**
     * Drops the player's whole entry, and the next process call starts again from a fresh state.
     */
    public static void cleanup(UUID uuid) {
        TRACK_STATES.remove(uuid);
    }

    /**
     * Base64-decodes the input, which throws IllegalArgumentException on malformed text, then XORs
     * each byte with the 16-byte key, cycling through it by index mod 16.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        // 16-byte XOR key (placeholder)
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
