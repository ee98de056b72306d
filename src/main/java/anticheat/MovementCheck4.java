package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Movement Check 4 - Movement Physics Validator
 *
 * Validates player movement against Minecraft physics simulation
 * Detects: Fly, Speed, Jump Boost abuse, Sprint abuse, Vertical movement cheats
 */
public class MovementCheck4 {

    // Per-player movement state tracking
    private static final ConcurrentHashMap<UUID, MovementState> stateByPlayer = new ConcurrentHashMap<>();

    // State for tracking movement physics
    private static class MovementState {
        double lastVelY = 0.0;
        double lastGroundHorizontalSpeed = 0.10;
        int airTicks = 0;
        int groundTicks = 0;
        int violationStreak = 0;
        long lastViolationTime = 0;
    }

    /**
     * Process movement and validate against physics
     */
    public static void process(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null || from == null || to == null) {
            return;
        }

        // Same world check
        if (!from.getWorld().equals(to.getWorld())) {
            return;
        }

        // CRITICAL: Prevent false positives on unmapped terrain
        if (data.getWorldCache().hasKnownData() && !data.getWorldCache().isKnownMovement(from.getBlockX(), from.getBlockZ(), to.getBlockX(), to.getBlockZ())) {
            return; // Unmapped territory
        }

        UUID uuid = player.getUniqueId();
        MovementState state = stateByPlayer.computeIfAbsent(uuid, k -> new MovementState());

        // Skip if player should be exempted
        if (shouldSkipCheck(player, data)) {
            resetState(state);
            return;
        }

        // Calculate movement deltas
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        // Update ground/air ticks
        boolean onGround = isPlayerOnGround(player, data, to);
        if (onGround) {
            state.groundTicks++;
            state.airTicks = 0;
        } else {
            state.airTicks++;
            state.groundTicks = 0;
        }

        // Get ping compensation
        double pingVariance = data.getPingVariance();
        double maxVarianceGate = pingVariance > 40.0 ? 0.04 : 0.0;

        // Get movement state analysis
        MovementTracker.MovementState trackerState = MovementTracker.analyze(player, data, from, to);

        // Adjust tolerances for edge cases detected by tracker
        if (trackerState.lastMovementWasZeroPointZeroThree) {
            maxVarianceGate += 0.025; // +0.025 for 0.03 block movement edge case
        }
        if (trackerState.headHitterDetected) {
            maxVarianceGate += 0.015; // +0.015 for head hits
        }

        // Get predicted movement
        MovementPredictor.Prediction vecResult = MovementPredictor.predict(player, data, from, to, maxVarianceGate);

        // Calculate expected speed
        double expectedHSpeed = expectedHorizontalSpeed(player, data, from, to, state, onGround);
        double expectedVSpeed = expectedVerticalSpeed(player, data, from, to, state, onGround);

        double actualHSpeed = Math.sqrt(dx * dx + dz * dz);
        double horizontalDeviation = Math.abs(actualHSpeed - expectedHSpeed);
        double verticalDeviation = Math.abs(dy - expectedVSpeed);

        // Analyze violations
        double violationScore = 0.0;
        String violationReason = null;

        // Check 1: Vector prediction for zero-tolerance checks
        if (vecResult.isZeroToleranceEligible) {
            if (vecResult.horizontalDeviation > 0.006 && state.airTicks > 2) {
                violationScore += vecResult.horizontalDeviation * 6.5;
                violationReason = new String(decryptString(""));
            }

            if (vecResult.verticalDeviation > 0.005 && !onGround) {
                violationScore += vecResult.verticalDeviation * 7.5;
                if (violationReason == null) {
                    violationReason = new String(decryptString(""));
                } else {
                    violationReason += "+micro-fly";
                }
            }
        }

        // Check 2: Horizontal speed hacks
        if (horizontalDeviation > 0.12 && state.airTicks > 2) {
            violationScore += horizontalDeviation * 2.4;
            if (violationReason == null) {
                violationReason = new String(decryptString(""));
            }
        }

        // Check 3: Vertical acceleration hacks
        if (verticalDeviation > 0.09 && state.airTicks > 1 && !onGround) {
            violationScore += verticalDeviation * 3.0;
            if (violationReason == null) {
                violationReason = new String(decryptString(""));
            } else {
                violationReason += "+vertical";
            }
        }

        // Check 4: Jump boost/height abuse
        if (dy > 0.42 && onGround && !hasJumpBoost(player)) {
            violationScore += 1.8;
            if (violationReason == null) {
                violationReason = new String(decryptString(""));
            } else {
                violationReason += "+jump";
            }
        }

        // Check 5: Sprint abuse
        if (actualHSpeed > 0.32 && onGround && player.isSprinting() && !hasSpeedEffect(player)) {
            double groundSprintCap = 0.2873;
            if (actualHSpeed > groundSprintCap + 0.06) {
                violationScore += (actualHSpeed - groundSprintCap) * 3.5;
                if (violationReason == null) {
                    violationReason = new String(decryptString(""));
                } else {
                    violationReason += "+sprint";
                }
            }
        }

        // Update state
        state.lastVelY = dy;

        // Report violation with streak system
        if (violationScore > 0.5) {
            long now = System.currentTimeMillis();
            if (now - state.lastViolationTime < 500) {
                state.violationStreak++;
            } else {
                state.violationStreak = 1;
            }
            state.lastViolationTime = now;

            if (state.violationStreak >= 3) {
                CheckManager.report(player, data, CheckManager.CheckType.GENERAL,
                    Math.min(1.0, violationScore * 0.3),
                    violationReason != null ? violationReason : new String(decryptString("")));
            }
        } else {
            state.violationStreak = Math.max(0, state.violationStreak - 1);
        }
    }

    /**
     * Check if we should skip this check
     */
    private static boolean shouldSkipCheck(Player player, PlayerData data) {
        // Creative/spectator mode
        if (Objects.equals(PlayerModes.gameMode(player), GameMode.CREATIVE) || Objects.equals(PlayerModes.gameMode(player), GameMode.SPECTATOR)) {
            return true;
        }

        // In vehicle
        if (PlayerModes.inVehicle(player) || player.isGliding()) {
            return true;
        }

        // Velocity/teleport pending
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isWindChargeExempt()) {
            return true;
        }

        // Lag spike detection
        if (data.isLagSpiking() || data.getPingVariance() > 80.0) {
            return true;
        }

        // Recent liquid exit (water physics transition)
        if (data.getTickCount() - data.getLastLiquidTick() < 5) {
            return true;
        }

        // On climbable
        if (isOnClimbable(player, data)) {
            return true;
        }

        // On bubble column or magma
        if (isOnBubbleOrMagma(player, data)) {
            return true;
        }

        return false;
    }

    /**
     * Check if player is on climbable block
     */
    private static boolean isOnClimbable(Player player, PlayerData data) {
        Location loc = player.getLocation();
        Material blockType = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material above = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY() + 1, loc.getBlockZ());
        return blockType == Material.LADDER || blockType == Material.VINE || blockType == Material.SCAFFOLDING
            || blockType.name().contains(new String(decryptString(""))) || blockType.name().contains(new String(decryptString("")))
            || above == Material.LADDER || above == Material.VINE || above == Material.SCAFFOLDING
            || above.name().contains(new String(decryptString(""))) || above.name().contains(new String(decryptString("")));
    }

    /**
     * Check if player is on bubble column or magma
     */
    private static boolean isOnBubbleOrMagma(Player player, PlayerData data) {
        Location loc = player.getLocation();
        Material blockType = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material below = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
        return blockType == Material.BUBBLE_COLUMN || below == Material.BUBBLE_COLUMN ||
               blockType == Material.MAGMA_BLOCK || below == Material.MAGMA_BLOCK;
    }

    /**
     * Check if player is on ground
     */
    private static boolean isPlayerOnGround(Player player, PlayerData data, Location loc) {
        if (data.isActuallyOnGround()) {
            return true;
        }
        return CollisionUtil.isOnGround(data.getWorldCache(), loc.getX(), loc.getY(), loc.getZ());
    }

    /**
     * Calculate expected horizontal speed
     */
    private static double expectedHorizontalSpeed(Player player, PlayerData data, Location from, Location to, MovementState state, boolean onGround) {
        // Get slipperiness
        Material groundBlock = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ());
        double slip = MovementPhysics.slipperinessFor(groundBlock != null ? groundBlock.name() : null);

        // Base walk speed: vanilla 0.20F -> 0.10 baseline
        double accel = 0.10;

        // Apply player's walk speed if modified
        float playerWalkSpeed = player.getWalkSpeed();
        if (playerWalkSpeed != 0.2f) {
            accel *= (playerWalkSpeed / 0.2f);
        }

        // Apply potion effects
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            accel *= (1.0 + (amplifier + 1) * 0.20); // Speed I = +20%, Speed II = +40%
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            accel *= Math.max(0, 1.0 - (amplifier + 1) * 0.15);
        }

        // Block multiplier (player state or tracked state)
        boolean isBlocking = player.isBlocking() || data.isBlocking();
        if (isBlocking) {
            accel *= 0.2;
        }

        if (onGround) {
            // Ground acceleration - calculate based on slippery and sprint state
            double groundSpeed = MovementPhysics.groundAcceleration(accel, slip, player.isSprinting());

            // Apply sneaking modifier
            if (player.isSneaking()) {
                groundSpeed *= 0.3;
            }

            // Build friction carry (gradual slowdown)
            PhysicsMode profile = getPhysicsProfile(player, data);
            state.lastGroundHorizontalSpeed = Math.max(
                groundSpeed,
                state.lastGroundHorizontalSpeed * slip * profile.airDragXZ
            );

            return Math.max(groundSpeed, state.lastGroundHorizontalSpeed);
        } else {
            // Air ticks: decayed ground speed carry plus air acceleration
            PhysicsMode profile = getPhysicsProfile(player, data);
            double decayed = state.lastGroundHorizontalSpeed * profile.airDragXZ;

            // Air acceleration depends on sprint state
            double airAccel = MovementPhysics.airAcceleration(player.isSprinting());

            // Apply sneaking modifier
            if (player.isSneaking()) {
                airAccel *= 0.3;
            }

            return Math.max(decayed + airAccel, airAccel);
        }
    }

    /**
     * Calculate expected vertical speed, including slow falling and levitation
     */
    private static double expectedVerticalSpeed(Player player, PlayerData data, Location from, Location to, MovementState state, boolean onGround) {
        // Jump initiation check
        if (onGround && state.lastVelY > 0.1) {
            // Freshly jumped last tick
            PhysicsMode profile = getPhysicsProfile(player, data);

            // Jump Boost effect
            int jumpBoost = hasJumpBoost(player) ? player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1 : 0;

            return profile.jumpMotion + jumpBoost * 0.10;
        }

        PhysicsMode profile = getPhysicsProfile(player, data);

        // Apply levitation (override gravity)
        double expected;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            int amplifier = player.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier();
            expected = MovementPhysics.applyLevitation(state.lastVelY, amplifier);
        } else {
            // Apply slow falling (caps downward velocity)
            boolean slowFalling = player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && state.lastVelY <= 0;

            // Standard gravity simulation
            expected = profile.endOfTickVertical(state.lastVelY, player.hasGravity(), slowFalling);

            // Apply slow falling cap if active
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                expected = Math.max(expected, -0.04);
            }
        }

        // Terminal velocity clamps
        if (expected < -3.92) {
            expected = -3.92; // Terminal velocity
        }

        // Ground correction
        if (onGround && expected < 0) {
            expected = 0; // Landing stops downward motion
        }

        return expected;
    }

    /**
     * Get the physics profile for the player's client version, falling back to modern physics
     */
    private static PhysicsMode getPhysicsProfile(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
        }
        return PhysicsMode.MODERN;
    }

    /**
     * Check if player has jump boost
     */
    private static boolean hasJumpBoost(Player player) {
        return player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
    }

    /**
     * Check if player has speed effect
     */
    private static boolean hasSpeedEffect(Player player) {
        return player.hasPotionEffect(PotionEffectType.SPEED);
    }

    /**
     * Reset movement state
     */
    private static void resetState(MovementState state) {
        state.lastVelY = 0.0;
        state.lastGroundHorizontalSpeed = 0.10;
        state.airTicks = 0;
        state.groundTicks = 0;
        state.violationStreak = 0;
    }

    /**
     * Clean up player data on disconnect
     */
    public static void cleanup(UUID uuid) {
        stateByPlayer.remove(uuid);
    }

    // String decryption helper: Base64 decode, then XOR with a 16-byte key
    private static byte[] decryptString(String encrypted) {
        byte[] data = java.util.Base64.getDecoder().decode(encrypted);
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
