/*
 * Predicts a player's per-tick movement in water or lava and measures how far the actual move
 * strays from that prediction. predict seeds the tracked velocity from the first move. After that
 * it runs every swim, sprint and jump combination through step, which applies drag, gravity, swim
 * strokes, depth strider and the local flow plus surface buoyancy. The closest branch is stored in
 * PlayerData as the starting velocity for the next tick. A tolerance built from fluid type,
 * Dolphin's Grace, flow strength and ping variance goes with that deviation into the verdict, and
 * a counter of idle surface-floating ticks is kept in PlayerData alongside.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Physics-prediction check for the {@link MovementDomain#WATER} and
 * {@link MovementDomain#LAVA} domains.
 *
 * <p>Every swim / sprint / jump branch is advanced from the tracked velocity
 * with liquid drag, gravity, swimming strokes, depth strider and fluid flow.
 * The branch closest to the actual move becomes the new tracked velocity and
 * its deviation is reported against a liquid-specific tolerance.</p>
 */
public final class LiquidPrediction implements Check2 {

    /**
     * Gravity for the legacy water branch, used only when the physics mode's own water gravity is
     * 0.05 or more.
     */
    private static final double WATER_GRAVITY_IDLE = 0.02;

    /**
     * Bounds on vertical velocity per tick, applied in step after flow is added, so a strong
     * current cannot push the prediction past them.
     */
    private static final double MIN_VERTICAL_TICK = -0.7;
    private static final double MAX_VERTICAL_TICK = 0.85;

    /**
     * Selects the reported domain and forces lava physics in predict, even when the cell under the
     * player is water.
     */
    private final boolean lava;

    public LiquidPrediction(boolean lava) {
        this.lava = lava;
    }

    @Override
    public MovementDomain domain() {
        return lava ? MovementDomain.LAVA : MovementDomain.WATER;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        // Vehicle, elytra and riptide movement is rejected before any liquid test, even if the
        // player is standing in liquid.
        if (player != null && (PlayerModes.inVehicle(player) || player.isGliding() || player.isRiptiding())) {
            return false;
        }
        if (data == null) return false;
        // Accepts a recent liquid contact: a difference under 5 means liquid was seen within the
        // last four ticks, so with lastLiquidTick 100, tick 104 passes and tick 105 does not.
        return data.isLastKnownSwimming()
            || data.getTickCount() - data.getLastLiquidTick() < 5
            || (state != null && state.swimming);
    }

    @Override
    public DeviationVerdict predict(Player player,
                                    PlayerData data,
                                    Location from,
                                    Location to,
                                    PlayerState state) {
        double actualDX = to.getX() - from.getX();
        double actualDY = to.getY() - from.getY();
        double actualDZ = to.getZ() - from.getZ();

        // A water instance still switches to lava physics when lava sits at the destination's feet
        // or head block.
        boolean lavaCell = lava || isLavaAt(data, to);
        // With no valid simulation, the actual move is adopted as the tracked velocity and echoed
        // as the prediction, so this tick reports zero deviation.
        if (!data.isSimValid()) {
            data.setSimVelocity(actualDX, actualDY, actualDZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean()
                .withPredicted(actualDX, actualDY, actualDZ);
        }

        ProtocolVersionAdapter.ProtocolProfile profile = profileFor(player, data);
        // Without a protocol profile, modern physics is used and swimming is treated as supported.
        PhysicsMode physics = profile != null ? profile.physics : PhysicsMode.MODERN;
        boolean supportsSwimming = profile == null || profile.supportsSwimmingMechanic;

        // Clients without the swimming mechanic never get the swim stroke, whatever the server
        // reports.
        boolean swimPressed = supportsSwimming
            ? ((player != null && player.isSwimming()) || data.isLastKnownSwimming())
            : false;
        boolean sprintPressed = data.isLastDeclaredSprint()
            || (player != null && player.isSprinting());

        int depthStrider = depthStriderLevel(player);

        double[] current = FluidFlowEstimator.estimate(data.getWorldCache(),
            (int) Math.floor(from.getX()),
            (int) Math.floor(from.getY()),
            (int) Math.floor(from.getZ()),
            lavaCell,
            physics);
        double buoyancy = FluidFlow.surfaceBuoyancy(data.getWorldCache(),
            (int) Math.floor(from.getX()),
            (int) Math.floor(from.getY()),
            (int) Math.floor(from.getZ()),
            lavaCell,
            physics);
        // Buoyancy is folded into the vertical flow only when a flow vector exists; if current is
        // null, the buoyancy is dropped.
        if (current != null && current.length >= 3 && Math.abs(buoyancy) > 1.0E-6) {
            current = new double[] { current[0], current[1] + buoyancy, current[2] };
        }

        // Both values of each input are tried so a stale swim or sprint flag still finds its
        // branch: 8 branches with swimming support, 4 without.
        boolean[] swimBranches = supportsSwimming
            ? new boolean[] { swimPressed, !swimPressed }
            : new boolean[] { false };
        boolean[] sprintBranches = new boolean[] {
            sprintPressed,
            !sprintPressed
        };
        boolean[] jumpBranches = new boolean[] { false, true };

        double bestDeviation = Double.MAX_VALUE;
        double bestPredX = actualDX;
        double bestPredY = actualDY;
        double bestPredZ = actualDZ;
        // All branches start from the same tracked velocity; only the jump branch alters the
        // vertical part.
        double velocityX = data.getSimVelX();
        double velocityY = data.getSimVelY();
        double velocityZ = data.getSimVelZ();

        for (boolean swimOnBranch : swimBranches) {
            for (boolean sprintOnBranch : sprintBranches) {
                for (boolean jumpOnBranch : jumpBranches) {
                    double branchVelY = velocityY;
                    if (jumpOnBranch) {
                        // Jump branch adds an upward impulse to the tracked velocity.
                        branchVelY += 0.04D;
                    }
                    double[] predicted = step(velocityX, branchVelY, velocityZ,
                        swimOnBranch, sprintOnBranch, lavaCell, supportsSwimming, current,
                        physics, depthStrider);
                    double dx = actualDX - predicted[0];
                    double dy = actualDY - predicted[1];
                    double dz = actualDZ - predicted[2];
                    double span = magnitude3(dx, dy, dz);
                    // Strict comparison keeps the earliest branch on ties, and branches whose
                    // inputs match the reported flags come first.
                    if (span < bestDeviation) {
                        bestDeviation = span;
                        bestPredX = predicted[0];
                        bestPredY = predicted[1];
                        bestPredZ = predicted[2];
                    }
                }
            }
        }

        double observedSpeed = Math.sqrt(actualDX * actualDX
            + actualDY * actualDY
            + actualDZ * actualDZ);
        // A near-still move can beat every branch. For example, actual (0.01, 0.02, 0) has speed
        // of about 0.0224, which becomes the deviation when smaller, and the tracked velocity
        // resets to zero.
        if (observedSpeed <= 0.03D && observedSpeed < bestDeviation) {
            bestDeviation = observedSpeed;
            bestPredX = 0.0D;
            bestPredY = 0.0D;
            bestPredZ = 0.0D;
        }

        // Example: water with flow magnitude 0.02 adds min(0.04, 0.03) = 0.03, and ping variance
        // 60 adds 0.025, giving 0.125. A ping variance between 35 and 50 adds nothing and skips
        // the calm-water cap.
        double buffer = lavaCell ? 0.11D : 0.07D;
        if (player != null && player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            buffer += 0.05D;
        }
        double flowMagnitude = FluidFlowEstimator.magnitude(current);
        if (flowMagnitude > 1.0E-4D) {
            // The flow allowance reaches its 0.04 cap at a magnitude of about 0.0267.
            buffer += Math.min(0.04D, flowMagnitude * 1.5D);
        }
        if (data.getPingVariance() > 50.0D) {
            buffer += 0.025D;
        }
        // Example: calm water at ping variance 20 turns the base 0.07 into 0.055.
        if (data.getPingVariance() <= 35.0D && flowMagnitude < 1.0E-4D && !lavaCell) {
            // Calm water with a stable ping gets a tighter tolerance; Dolphin's Grace keeps its extra 0.05.
            buffer = Math.min(buffer, player != null && player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)
                ? 0.105D : 0.055D);
        }

        // The chosen prediction, not the actual move, becomes the next tick's starting velocity;
        // in the still case that is all zeros.
        data.setSimVelocity(bestPredX, bestPredY, bestPredZ);
        data.incrementSimTicks();
        // Records the tolerance, a zero and the best deviation under decoded buffer names, in that
        // order.
        data.setBuffer(new String(decryptString("")), buffer);

        data.setBuffer(new String(decryptString("")), 0.0D);
        data.setBuffer(new String(decryptString("")), bestDeviation);

        boolean feetInLiquid = false;
        boolean bodyInLiquid = false;
        if (data.getWorldCache() != null && from != null) {
            int blockX = (int) Math.floor(from.getX());
            int blockY = (int) Math.floor(from.getY());
            int blockZ = (int) Math.floor(from.getZ());
            Material feet = data.getWorldCache().getBlockType(blockX, blockY, blockZ);
            Material head = data.getWorldCache().getBlockType(blockX, blockY + 1, blockZ);
            feetInLiquid = isLiquidMaterial(feet, lavaCell);
            bodyInLiquid = isLiquidMaterial(head, lavaCell);
        }
        // Floating means the feet block holds the liquid and the block above does not, sampled at
        // the start position.
        boolean floatingOnSurface = feetInLiquid && !bodyInLiquid;

        boolean swimmingOrSprintingInLiquid = (player != null && player.isSwimming()) || swimPressed;
        // Support counts if the player was last on ground; only otherwise is the block below
        // probed.
        boolean locallySupported = data.wasLastOnGround();
        if (!locallySupported && data.getWorldCache() != null && from != null) {
            locallySupported = BlockSupport.hasSupportBelow(data.getWorldCache(),
                from.getX(), from.getY(), from.getZ());
        }
        // The vertical threshold follows the tolerance: with buffer 0.055 it is max(0.03, 0.04675)
        // = 0.04675.
        boolean nearZeroVy = Math.abs(actualDY) < Math.max(0.03, buffer * 0.85);
        // The surface-float counter grows only in water, while not swimming, unsupported and
        // nearly still vertically; any other tick resets it to zero.
        if (floatingOnSurface
            && !swimmingOrSprintingInLiquid
            && !locallySupported
            && nearZeroVy
            && !lavaCell) {
            data.incrementConsecutiveSurfaceFloatTicks();
        } else {
            data.resetConsecutiveSurfaceFloatTicks();
        }

        // The reporter compares the best prediction with the actual move and returns the value
        // used as the verdict's first field.
        double worldMaxPredictedDy = DeviationReporter.reportDeviation(
            bestPredX, bestPredY, bestPredZ,
            actualDX, actualDY, actualDZ,
            buffer);
        // The verdict carries the tolerance in two fields and a label chosen by lavaCell, plus the
        // best prediction.
        return new DeviationVerdict(worldMaxPredictedDy,
                buffer,
                lavaCell
                ? new String(decryptString(""))
                : new String(decryptString("")),
                buffer,
                true)
            .withPredicted(bestPredX, bestPredY, bestPredZ);
    }

    /**
     * Matches the exact liquid material or any material whose name contains a decoded fragment;
     * null is never liquid.
     */
    private static boolean isLiquidMaterial(Material material, boolean lava) {
        if (material == null) return false;
        if (lava) {
            return material == Material.LAVA || material.name().contains(new String(decryptString("")));
        }
        return material == Material.WATER
            || material == Material.BUBBLE_COLUMN
            || material.name().contains(new String(decryptString("")));
    }

    /** Single movement-packet advance for the given fluid state.
     *
     * @param vx, vy, vz Entity velocity in blocks/tick at the start of this tick.
     * @param swimming Swimming active (horizontal boost; with sprinting also adds 0.0675 vertical).
     * @param sprinting Player is sprinting (only meaningful while swimming).
     * @param lava Liquid cell is lava rather than water.
     * @param swimmingSupported Whether the client supports the swimming mechanic;
     *                          false uses the legacy water branch.
     * @return A three-element array {@code [vx, vy, vz]} for the next tracked tick. */
    public static double[] step(double vx, double vy, double vz,
                                boolean swimming, boolean sprinting, boolean lava) {
        // The overload chain fills defaults: swimming supported, no flow, modern physics and no
        // depth strider.
        return step(vx, vy, vz, swimming, sprinting, lava, true, null);
    }

    public static double[] step(double vx, double vy, double vz,
                                boolean swimming, boolean sprinting, boolean lava,
                                boolean swimmingSupported) {
        return step(vx, vy, vz, swimming, sprinting, lava, swimmingSupported, null);
    }

    public static double[] step(double vx, double vy, double vz,
                                boolean swimming, boolean sprinting, boolean lava,
                                boolean swimmingSupported, double[] flowMotion) {
        return step(vx, vy, vz, swimming, sprinting, lava, swimmingSupported,
            flowMotion, PhysicsMode.MODERN);
    }

    /** Full physics advance with an optional pre-computed flow vector. */
    public static double[] step(double vx, double vy, double vz,
                                boolean swimming, boolean sprinting, boolean lava,
                                boolean swimmingSupported, double[] flowMotion,
                                PhysicsMode physics) {
        return step(vx, vy, vz, swimming, sprinting, lava, swimmingSupported,
            flowMotion, physics, 0);
    }

    public static double[] step(double vx, double vy, double vz,
                                boolean swimming, boolean sprinting, boolean lava,
                                boolean swimmingSupported, double[] flowMotion,
                                PhysicsMode physics, int depthStrider,
                                double forward, double strafe, float yaw,
                                boolean onGround) {
        // The base step already clamps; input acceleration is added to its result and clamped
        // again, while the vertical bound is not reapplied.
        double[] base = step(vx, vy, vz, swimming, sprinting, lava, swimmingSupported,
            flowMotion, physics, depthStrider);
        physics = physics == null ? PhysicsMode.MODERN : physics;
        // Without movement input the base result is returned untouched.
        if (Math.abs(forward) < 1.0E-9D && Math.abs(strafe) < 1.0E-9D) return base;
        double radians = Math.toRadians(yaw);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        // Rotates the input by yaw: at yaw 0, forward 1 gives (0, 1); at yaw 90 it gives about
        // (-1, 0).
        double moveX = strafe * cos - forward * sin;
        double moveZ = forward * cos + strafe * sin;
        double len = Math.hypot(moveX, moveZ);
        // Only the direction is kept, so forward 0.5 pushes as hard as forward 1, and a diagonal
        // does not exceed unit length.
        if (len > 1.0E-9D) {
            moveX /= len;
            moveZ /= len;
        }
        double acceleration;
        if (swimming && !lava) {
            // A sprint swim gives 0.02 × 1.3 = 0.026 per tick.
            acceleration = 0.02D * (sprinting ? 1.3D : 1.0D);
        } else {
            acceleration = onGround ? 0.10D : 0.02D;
        }
        if (!lava && depthStrider > 0) {
            // Level 3 multiplies by 1.45, on top of the depth strider scale the base step already
            // applied.
            acceleration *= 1.0D + 0.15D * depthStrider;
        }
        base[0] += moveX * acceleration;
        base[2] += moveZ * acceleration;
        return new double[] {
            physics.clampMin(base[0]),
            physics.clampMin(base[1]),
            physics.clampMin(base[2])
        };
    }

    public static double[] step(double vx, double vy, double vz,
                                boolean swimming, boolean sprinting, boolean lava,
                                boolean swimmingSupported, double[] flowMotion,
                                PhysicsMode physics, int depthStrider) {
        // Drag, gravity and clamping all come from the physics mode, so a null mode is replaced
        // before any of them is read.
        physics = physics == null ? PhysicsMode.MODERN : physics;
        // Drag is a per-tick multiplier applied to the current velocity.
        double drag = lava ? physics.lavaDrag : physics.waterDrag;
        double gravity;
        if (lava) {
            gravity = physics.lavaGravity;
        } else if (swimmingSupported) {
            gravity = physics.waterGravity;
        } else {
            // Legacy clients keep the mode's water gravity only below 0.05, otherwise 0.02.
            gravity = physics.waterGravity < 0.05 ? physics.waterGravity : WATER_GRAVITY_IDLE;
        }

        double nextVx = vx * drag;
        // Gravity is subtracted before drag, so a resting vy of 0 becomes -gravity × drag.
        double nextVy = (vy - gravity) * drag;
        double nextVz = vz * drag;

        if (swimming && !lava) {
            // Swimming strokes: sprinting adds a vertical kick and a stronger horizontal boost.
            if (sprinting) {
                // The sprint stroke adds its upward kick after drag, so the kick itself is not
                // damped this tick.
                nextVy += 0.0675;
                nextVx *= 1.0325;
                nextVz *= 1.0325;
            } else {
                nextVx *= 1.006;
                nextVz *= 1.006;
            }
        } else if (!lava && !swimmingSupported) {
            // Legacy water branch: vertical velocity uses a fixed 0.8 multiplier.
            nextVy = (vy - gravity) * 0.8;
        }

        if (!lava && depthStrider > 0) {
            double scale = MovementModifiers.depthStriderHorizontalScale(depthStrider, swimming, physics);
            nextVx *= scale;
            nextVz *= scale;
        }

        if (flowMotion != null && flowMotion.length >= 3) {
            // Flow is added after drag and the stroke boosts, so neither of them scales it this
            // tick.
            nextVx += flowMotion[0];
            nextVy += flowMotion[1];
            nextVz += flowMotion[2];
        }

        // Only the vertical axis is bounded here; 0.9 becomes 0.85 and -1.0 becomes -0.7.
        double clampedVy = Math.max(MIN_VERTICAL_TICK, Math.min(MAX_VERTICAL_TICK, nextVy));
        return new double[] {
            physics.clampMin(nextVx),
            physics.clampMin(clampedVy),
            physics.clampMin(nextVz)
        };
    }

    private static int depthStriderLevel(Player player) {
        return MovementModifiers.depthStrider(player);
    }

    /**
     * Returns null when the plugin instance or its adapter is absent, which predict treats as
     * modern physics with swimming.
     */
    private static ProtocolVersionAdapter.ProtocolProfile profileFor(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return null;
        return plugin.getProtocolVersionAdapter().getProfile(player, data);
    }

    /**
     * Checks the destination's feet block, then the one above, by block coordinates; any missing
     * input means no lava.
     */
    private static boolean isLavaAt(PlayerData data, Location to) {
        if (data == null || data.getWorldCache() == null || to == null) return false;
        Material feet = data.getWorldCache().getBlockType(to.getBlockX(), to.getBlockY(), to.getBlockZ());
        if (feet == Material.LAVA) return true;
        Material head = data.getWorldCache().getBlockType(to.getBlockX(), to.getBlockY() + 1, to.getBlockZ());
        return head == Material.LAVA;
    }

    private static double magnitude3(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Base64-decodes the argument, then XORs each byte with the key byte at the same index modulo
     * 16, cycling through the key.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        // 16-byte XOR key placeholder
        byte[] keyBytes = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] ^= keyBytes[i % keyBytes.length];
        }
        return data;
    }
}
