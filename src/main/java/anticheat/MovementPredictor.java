/*
 * Predicts each player's per-move velocity from the previous move and compares it with the real
 * displacement between two locations, returning how far the two differ. State for each player
 * lives in a shared concurrent map keyed by UUID: predict reads the previous tick's velocity and
 * ground flag from it, computes this tick's prediction through predictVelocity, and only then
 * overwrites that state with this tick's values, so calls must arrive in move order.
 * Version-specific constants come from a PhysicsMode chosen per player, and cleanup must be called
 * to drop a player's entry.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MovementPredictor {

    /**
     * One entry per player, created on first predict and kept until cleanup removes it; entries
     * are never removed here otherwise.
     */
    private static final ConcurrentHashMap<UUID, PlayerState> states = new ConcurrentHashMap<>();

    public static class PlayerState {
        public Vector lastVelocity = new Vector(0, 0, 0);
        public boolean wasOnGround = true;
        public int airTicks = 0;
        public int groundTicks = 0;
        public long lastUpdateTime = System.currentTimeMillis();
        public double lastJumpY = 0;
        /**
         * Counts consecutive airborne moves whose vertical deviation exceeded 0.08; reset only
         * when the player is on ground.
         */
        public int consecutiveAirMismatch = 0;
    }

    public static class Prediction {
        public final Vector expectedVelocity;
        public final double vectorDeviation;
        public final double horizontalDeviation;
        public final double verticalDeviation;
        /**
         * True only when the move passes every check in predict's zero-tolerance block.
         */
        public final boolean isZeroToleranceEligible;

        public Prediction(Vector expected, double vector, double horizontal, double vertical, boolean zeroTolerance) {
            this.expectedVelocity = expected;
            this.vectorDeviation = vector;
            this.horizontalDeviation = horizontal;
            this.verticalDeviation = vertical;
            this.isZeroToleranceEligible = zeroTolerance;
        }
    }

    public static Prediction predict(Player player, PlayerData data, Location from, Location to, double predictionUncertainty) {
        // ── Defensive null checks ────────────────────────────────────────────
        if (player == null || data == null || from == null || to == null) {
            // Returns an all-zero, non-eligible result without creating or changing any player
            // state.
            return new Prediction(new Vector(0, 0, 0), 0.0, 0.0, 0.0, false);
        }
        UUID uuid = player.getUniqueId();
        PlayerState state = states.computeIfAbsent(uuid, k -> new PlayerState());

        Vector actualVelocity = new Vector(
            to.getX() - from.getX(),
            to.getY() - from.getY(),
            to.getZ() - from.getZ()
        );

        // Either the collision test at the destination or the data's own ground flag is enough to
        // count as grounded.
        boolean onGround = CollisionUtil.isOnGround(data.getWorldCache(), to.getX(), to.getY(), to.getZ()) || data.isActuallyOnGround();
        boolean onLadder = isInClimbable(data, from) || isInClimbable(data, to);

        if (onGround) {
            state.groundTicks++;
            state.airTicks = 0;
            state.consecutiveAirMismatch = 0;
        } else {
            state.airTicks++;
            state.groundTicks = 0;
        }

        // Uses the previous tick's ground flag and the block under the start location, because
        // friction from the surface left is what scales this move.
        double slipperiness = slipperinessBelow(data, from, state.wasOnGround);
        Vector predictedVelocity = predictVelocity(player, data, state, actualVelocity, slipperiness, onGround, onLadder);

        Vector delta = actualVelocity.clone().subtract(predictedVelocity);
        double dX = delta.getX();
        double dZ = delta.getZ();
        double dY = Math.abs(delta.getY());
        double rawVector = delta.length();
        double rawHorizontal = Math.sqrt(dX * dX + dZ * dZ);
        double rawVertical = dY;

        // Climbable blocks get a small tolerance on the measured deltas.
        if (onLadder) {
            // Ladder tolerance: a horizontal error of 0.05 becomes 0.03 and a vertical error of
            // 0.02 becomes 0, and the vector deviation is then rebuilt from these two reduced
            // parts rather than from the raw delta.
            rawHorizontal = Math.max(0.0, rawHorizontal - 0.02);
            rawVertical = Math.max(0.0, rawVertical - 0.03);
            rawVector = Math.sqrt((rawHorizontal * rawHorizontal) + (rawVertical * rawVertical));
        }

        boolean eligibleForZeroTolerance = false;
        // While airborne with a small vertical error the counter is neither raised nor reset, so
        // two mismatches separated by quiet air ticks still add up.
        boolean possibleHiddenInput = !onGround && rawVertical > 0.08 && state.airTicks > 2 && !onLadder;
        if (possibleHiddenInput) {
            state.consecutiveAirMismatch++;
        } else if (onGround) {
            state.consecutiveAirMismatch = 0;
        }

        // Needs a low uncertainty, more than two air ticks and at least two mismatches in a row;
        // the second check then excludes knockback or teleport exemptions, gliding, vehicles and
        // climbables.
        if (predictionUncertainty <= 0.008 && state.airTicks > 2 && state.consecutiveAirMismatch >= 2) {
            if (!data.isVelocityExempt() && !data.isTeleportExempt() && !player.isGliding() && !PlayerModes.inVehicle(player) && !onLadder) {
                eligibleForZeroTolerance = true;
            }
        }

        // State is written last because predictVelocity has already read the previous values;
        // moving this earlier would compare the move against itself.
        state.lastVelocity = actualVelocity.clone();
        state.wasOnGround = onGround;
        state.lastUpdateTime = System.currentTimeMillis();
        // Only clearly upward moves above 0.3 replace the stored jump height; smaller ones leave
        // the last value in place.
        if (actualVelocity.getY() > 0.3) {
            state.lastJumpY = actualVelocity.getY();
        }

        return new Prediction(
            predictedVelocity,
            rawVector,
            rawHorizontal,
            rawVertical,
            eligibleForZeroTolerance
        );
    }

    private static Vector predictVelocity(Player player, PlayerData data, PlayerState state,
                                           Vector actualVelocity, double slipperiness, boolean onGround, boolean onLadder) {
        Vector predicted = new Vector(0, 0, 0);

        // The drag, jump, clamp and elytra constants below all come from this mode.
        PhysicsMode physics = resolvePhysics(player, data);
        double dx = state.lastVelocity.getX();
        double dy = state.lastVelocity.getY();
        double dz = state.lastVelocity.getZ();

        // Drag step
        if (state.wasOnGround) {
            // Grounded drag combines block slipperiness with the mode's horizontal drag; airborne
            // drag uses the horizontal drag alone.
            double friction = slipperiness * physics.airDragXZ;
            dx *= friction;
            dz *= friction;
        } else {
            dx *= physics.airDragXZ;
            dz *= physics.airDragXZ;
        }

        // Acceleration step
        double moveSpeed = 0.1;
        
        float walkSpeed = player.getWalkSpeed();
        if (walkSpeed != 0.2f) {
            // Scales by the ratio to the default walk speed, so a walk speed of 0.4 gives 0.1 × 2
            // = 0.2.
            moveSpeed *= (walkSpeed / 0.2f);
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            // Amplifier 0 is level one: Speed II (amplifier 1) multiplies by 1 + 0.2 × 2 = 1.4,
            // giving 0.14.
            moveSpeed *= (1.0 + 0.2 * (amp + 1));
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            // Each level removes 15 percent; from amplifier 6 on the product would be negative, so
            // it is held at 0.
            moveSpeed *= Math.max(0.0, 1.0 - 0.15 * (amp + 1));
        }

        boolean sprinting = player.isSprinting();
        double baseAccel = state.wasOnGround
                ? MovementPhysics.groundAcceleration(moveSpeed, slipperiness, sprinting)
                : MovementPhysics.airAcceleration(sprinting);
        if (player.isSneaking()) baseAccel *= 0.3;

        double horizLen = Math.sqrt(actualVelocity.getX() * actualVelocity.getX() + actualVelocity.getZ() * actualVelocity.getZ());
        // The acceleration is applied along the player's actual horizontal direction, capped at
        // the observed horizontal distance plus 1e-4, so the prediction cannot add more push than
        // the move showed; near-zero moves get none.
        if (horizLen > 1e-4) {
            double travelFactor = 1.0 / horizLen;
            double forwardX = actualVelocity.getX() * travelFactor;
            double forwardZ = actualVelocity.getZ() * travelFactor;
            double accelApplied = Math.min(baseAccel, horizLen + 1e-4);
            dx += forwardX * accelApplied;
            dz += forwardZ * accelApplied;
        }

        if (onGround) {
            if (dy < 0) dy = 0;
            // A rise above 0.35 while grounded is treated as a jump, and the vertical prediction
            // is replaced with the jump motion.
            if (actualVelocity.getY() > 0.35) {
                double jumpMotion = physics.jumpMotion;
                if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                    int amp = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
                    // Jump Boost adds 0.1 per level, e.g. amplifier 1 adds 0.2.
                    jumpMotion += 0.1 * (amp + 1);
                }
                dy = jumpMotion;
                if (sprinting) {
                    // Converts yaw degrees to radians; the sin and cos signs push the sprint-jump
                    // boost toward the facing direction.
                    float yaw = player.getLocation().getYaw() * 0.017453292f;
                    dx -= Math.sin(yaw) * physics.sprintJumpBoost;
                    dz += Math.cos(yaw) * physics.sprintJumpBoost;
                }
            }
        } else {
            // Gravity and Levitation
            boolean hasGravity = player.hasGravity();
            if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                int amp = player.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier();
                dy = MovementPhysics.applyLevitation(dy, amp);
            } else {
                boolean slowFalling = player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                        && dy <= 0.0;
                dy = physics.endOfTickVertical(dy, hasGravity, slowFalling);
                if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                    dy = Math.max(dy, -0.04);
                }
            }
            
            // Caps downward speed at 3.92 per tick.
            if (dy < -3.92) dy = -3.92;
        }

        if (onLadder) {
            dx = clampValue(dx, -physics.climbHorizontalClamp, physics.climbHorizontalClamp);
            dz = clampValue(dz, -physics.climbHorizontalClamp, physics.climbHorizontalClamp);
            if (dy < -physics.climbVerticalClamp) dy = -physics.climbVerticalClamp;
            // Sneaking on a climbable holds the player in place instead of sliding down.
            if (player.isSneaking() && dy < 0) dy = 0;
        }

        if (player.isGliding()) {
            // Simple elytra glide approximation
            float pitch = player.getLocation().getPitch();
            // Bukkit pitch is negative when looking up, so pitch −90 gives +0.5 and adds 0.05 to
            // the vertical velocity before drag.
            double looking = -Math.sin(Math.toRadians(pitch)) * 0.5;
            dx *= physics.elytraDrag;
            dz *= physics.elytraDrag;
            dy += looking * 0.1;
            dy *= physics.airDragY;
        }

        // Each axis passes through the mode's minimum clamp last, after every other adjustment.
        dx = physics.clampMin(dx);
        dy = physics.clampMin(dy);
        dz = physics.clampMin(dz);

        predicted.setX(dx);
        predicted.setY(dy);
        predicted.setZ(dz);

        return predicted;
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            // Falls back to modern physics when the plugin, its adapter, the profile or the
            // profile's physics is unavailable.
            return PhysicsMode.MODERN;
        }
        ProtocolVersionAdapter.ProtocolProfile profile =
            plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
    }

    private static double slipperinessBelow(PlayerData data, Location loc, boolean wasOnGround) {
        if (!wasOnGround) {
            // Airborne or unknown blocks use the default 0.6; otherwise the value is looked up by
            // the material name of the block one below the start location.
            return 0.6;
        }
        Material below = data.getWorldCache().getBlockType(
            loc.getBlockX(),
            loc.getBlockY() - 1,
            loc.getBlockZ()
        );
        if (below == null) {
            return 0.6;
        }
        return MovementPhysics.slipperinessFor(below.name());
    }

    private static boolean isInClimbable(PlayerData data, Location loc) {
        WorldCache cache = data.getWorldCache();
        Material feet = cache.getBlockType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        // A climbable at either feet or head level counts, so a player partly inside a ladder
        // column is covered.
        Material head = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY() + 1, loc.getBlockZ());
        return isClimbableMaterial(feet) || isClimbableMaterial(head);
    }

    private static boolean isClimbableMaterial(Material mat) {
        if (mat == null) return false;
        // Ladders, vines and scaffolding match directly; other materials are matched by substrings
        // of their name.
        if (mat == Material.LADDER || mat == Material.VINE || mat == Material.SCAFFOLDING) return true;
        String name = mat.name();
        return name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")));
    }

    private static double clampValue(double val, double min, double max) {
        // Returns min when val is below it and max when above it.
        return Math.max(min, Math.min(max, val));
    }

    public static void cleanup(UUID uuid) {
        // Dropping the entry means the next predict for this UUID starts from a fresh state with
        // zero velocity and grounded.
        states.remove(uuid);
    }

    /**
     * Base64-decodes the input and XORs each byte in place with the key byte at index modulo 16,
     * returning the decoded array itself.
     */
    private static byte[] decryptString(String base64) {
        byte[] data = Base64.getDecoder().decode(base64);
        // XOR key placeholder
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
