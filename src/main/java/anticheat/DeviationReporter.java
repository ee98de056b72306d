package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Ground/air reference path: one vanilla movement tick ({@link #step}), the search over the
 * inputs a player may have pressed ({@link #predict}), and the deviation of the client's move
 * from the closest candidate.
 */
public final class DeviationReporter {

    /** Base tolerance of the ground/air path, before ping jitter and tracked uncertainty. */
    private static final double BASE_TOLERANCE = 0.03;

    private DeviationReporter() {}

    /** What {@link #step} needs from around the player: the known blocks and the physics profile. */
    public static final class Environment {
        public final WorldCache world;
        public final PhysicsMode physics;
        /** Movement speed attribute (0.1 for a walking player at default walk speed). */
        public double movementSpeed = MovementPhysics.MOVEMENT_SPEED_BASE;

        public Environment(WorldCache world, PhysicsMode physics) {
            this.world = world;
            this.physics = physics;
        }
    }

    /** One simulated tick: the move {@code dx/dy/dz} and the velocity the next tick starts with. */
    public static final class StepResult {
        public final double dx;
        public final double dy;
        public final double dz;
        public final double velX;
        public final double velY;
        public final double velZ;
        public final boolean onGround;

        StepResult(double dx, double dy, double dz, double velX, double velY, double velZ, boolean onGround) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.velX = velX;
            this.velY = velY;
            this.velZ = velZ;
            this.onGround = onGround;
        }
    }

    /** Deviation of a move from its prediction beyond the uncertainty; see {@link MotionMath2#reportDeviation}. */
    public static double reportDeviation(double predDx, double predDy, double predDz,
                                         double actualDx, double actualDy, double actualDz, double uncertainty) {
        return MotionMath2.reportDeviation(predDx, predDy, predDz, actualDx, actualDy, actualDz, uncertainty);
    }

    /**
     * One vanilla ground/air tick from the velocity the tick starts with: jump, input acceleration,
     * collision against the known blocks (when {@code env} has a world), then the end-of-tick
     * friction and gravity that give the next tick's starting velocity.
     *
     * @param forward            -1..1 forward input
     * @param strafe             -1..1 strafe input (positive = left)
     * @param slipperiness       friction of the block under the player (0.6 for most blocks)
     * @param speedAmplifier     Speed effect amplifier, -1 without the effect
     * @param usingItem          an item in use slows the input to a fifth
     * @param jumpBoostAmplifier Jump Boost amplifier, -1 without the effect
     * @param slowFalling        Slow Falling caps gravity while falling
     * @param inWeb              a cobweb scales the move and stops the velocity
     * @param env                blocks and profile; null simulates in open space with modern physics
     */
    public static StepResult step(double velX, double velY, double velZ,
                                  int forward, int strafe, float yaw,
                                  boolean jumping, boolean onGround, boolean sneaking, boolean sprinting,
                                  double slipperiness, int speedAmplifier, boolean usingItem,
                                  int jumpBoostAmplifier, boolean slowFalling, boolean inWeb,
                                  Environment env, double x, double y, double z, double height) {
        PhysicsMode physics = env != null && env.physics != null ? env.physics : PhysicsMode.MODERN;
        double slip = slipperiness > 0.0 ? slipperiness : MovementPhysics.NORMAL_BLOCK_SLIPPERINESS;
        double vx = velX;
        double vy = velY;
        double vz = velZ;

        // Jump
        if (jumping && onGround) {
            vy = jumpMotion(physics, jumpBoostAmplifier);
            if (sprinting) {
                double rad = Math.toRadians(yaw);
                vx -= Math.sin(rad) * physics.sprintJumpBoost;
                vz += Math.cos(rad) * physics.sprintJumpBoost;
            }
        }

        // Input acceleration
        if (forward != 0 || strafe != 0) {
            double speed = env != null ? env.movementSpeed : MovementPhysics.MOVEMENT_SPEED_BASE;
            if (speedAmplifier >= 0) speed *= 1.0 + 0.2 * (speedAmplifier + 1);
            double accel = onGround
                    ? MovementInput.groundAcceleration(speed, slip, sprinting)
                    : MovementInput.airAcceleration(physics, sprinting);
            double[] in = MoveInputs.normalized(forward, strafe, physics.modernInputNormalize());
            double f = in[0];
            double s = in[1];
            if (sneaking) {
                f *= MovementPhysics.SNEAK_SLOWDOWN;
                s *= MovementPhysics.SNEAK_SLOWDOWN;
            }
            if (usingItem) {
                f *= ItemUseSlowBranch.ITEM_USE_MOVE_MULTIPLIER;
                s *= ItemUseSlowBranch.ITEM_USE_MOVE_MULTIPLIER;
            }
            double rad = Math.toRadians(yaw);
            double sin = Math.sin(rad);
            double cos = Math.cos(rad);
            vx += (s * cos - f * sin) * accel;
            vz += (f * cos + s * sin) * accel;
        }

        double mx = vx;
        double my = vy;
        double mz = vz;
        if (inWeb) {
            mx *= 0.25;
            my *= 0.05;
            mz *= 0.25;
        }

        // Collision
        boolean landed = false;
        WorldCache world = env != null ? env.world : null;
        if (world != null && world.hasKnownData()) {
            CollisionUtil.MovementResult moved = CollisionUtil.resolveMovement(world, x, y, z, mx, my, mz,
                    height > 0.0 ? height : MovementPhysics.PLAYER_HEIGHT, onGround);
            double rx = moved.x - x;
            double ry = moved.y - y;
            double rz = moved.z - z;
            if (Math.abs(rx - mx) > 1.0E-7) vx = 0.0;
            if (Math.abs(rz - mz) > 1.0E-7) vz = 0.0;
            if (moved.verticalCollision || Math.abs(ry - my) > 1.0E-7) vy = 0.0;
            mx = rx;
            my = ry;
            mz = rz;
            landed = moved.onGround;
        } else if (onGround && !jumping && my < 0.0) {
            // Without blocks the ground the player stands on holds him.
            my = 0.0;
            vy = 0.0;
            landed = true;
        }

        double[] next = carry(vx, vy, vz, onGround, slip, physics, slowFalling);
        if (inWeb) {
            next[0] = next[1] = next[2] = 0.0;
        }
        return new StepResult(mx, my, mz, next[0], next[1], next[2], landed);
    }

    /**
     * The Java ground/air prediction for one move: every input the player may have held (keys,
     * jump, sprint), from the carried velocity and any confirmed server velocity, stepped against
     * the known blocks; the candidate closest to the client's move is the prediction.
     */
    public static DeviationVerdict predict(Player player, PlayerData data, Location from, Location to, PlayerState before) {
        if (data == null || from == null || to == null) {
            return DeviationVerdict.clean();
        }
        double actualDx = to.getX() - from.getX();
        double actualDy = to.getY() - from.getY();
        double actualDz = to.getZ() - from.getZ();
        if (!data.isSimValid()) {
            data.setSimVelocity(actualDx, actualDy, actualDz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(actualDx, actualDy, actualDz);
        }

        PhysicsMode physics = physicsFor(player, data);
        WorldCache world = data.getWorldCache();
        boolean worldKnown = world != null && world.hasKnownData();
        Environment env = new Environment(world, physics);
        env.movementSpeed = movementSpeed(player);

        boolean prevGround = before != null && before.initialized ? before.onGround : data.isActuallyOnGround();
        boolean onGround = prevGround || data.isActuallyOnGround();
        double slip = slipperinessAt(world, from);
        boolean slowFalling = player != null && player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
        int speedAmp = amplifier(player, PotionEffectType.SPEED);
        int jumpAmp = amplifier(player, PotionEffectType.JUMP_BOOST);
        boolean usingItem = data.isUsingItem();
        boolean inWeb = world != null && world.getBlockType(from.getBlockX(), from.getBlockY(), from.getBlockZ()) == Material.COBWEB;
        boolean sneaking = data.isLastDeclaredSneak() || (player != null && player.isSneaking());
        boolean declaredSprint = data.isLastDeclaredSprint() || (player != null && player.isSprinting());
        double height = CollisionUtil.getPlayerHeight(sneaking, data.isLastKnownSwimming());

        // Velocity the tick starts with: last tick's move after its friction and gravity,
        // or a confirmed server velocity that replaces it.
        double[] carried = carry(data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(), prevGround, slip, physics, slowFalling);
        java.util.List<double[]> starts = new java.util.ArrayList<>(3);
        starts.add(carried);
        KnockbackTracker impulse = data.velocityImpulse();
        Vector expected = impulse != null ? impulse.expected() : null;
        if (expected != null) starts.add(new double[]{expected.getX(), expected.getY(), expected.getZ()});
        VelocityTransaction queued = data.getVelocityQueue().peek();
        if (queued != null && queued.current != null && queued.startAcked) {
            starts.add(new double[]{queued.current.getX(), queued.current.getY(), queued.current.getZ()});
        }

        boolean modern = physics.modernInputNormalize();
        boolean known = data.hasDeclaredInput();
        int clientForward = (data.isLastDeclaredForward() ? 1 : 0) - (data.isLastDeclaredBackward() ? 1 : 0);
        int clientStrafe = (data.isLastDeclaredLeft() ? 1 : 0) - (data.isLastDeclaredRight() ? 1 : 0);
        int[] forwards = MoveInputs.forwardsStuckAware(known, clientForward, modern);
        int[] strafes = MoveInputs.strafesStuckAware(known, clientStrafe, modern);
        boolean[] jumps = onGround ? new boolean[]{false, true} : new boolean[]{false};
        boolean[] sprints = new boolean[]{declaredSprint, !declaredSprint};
        float yaw = to.getYaw();

        StepResult best = null;
        double bestDev = Double.MAX_VALUE;
        for (double[] start : starts) {
            for (int forward : forwards) {
                for (int strafe : strafes) {
                    for (boolean jump : jumps) {
                        for (boolean sprint : sprints) {
                            // Sprinting needs forward input.
                            if (sprint && forward <= 0) continue;
                            StepResult r = step(start[0], start[1], start[2], forward, strafe, yaw,
                                    jump, onGround, sneaking, sprint, slip, speedAmp, usingItem,
                                    jumpAmp, slowFalling, inWeb, env, from.getX(), from.getY(), from.getZ(), height);
                            double dev = MotionMath2.hypot3(actualDx - r.dx, actualDy - r.dy, actualDz - r.dz);
                            if (dev < bestDev) {
                                bestDev = dev;
                                best = r;
                            }
                        }
                    }
                }
            }
        }
        double pdx = best != null ? best.dx : actualDx;
        double pdy = best != null ? best.dy : actualDy;
        double pdz = best != null ? best.dz : actualDz;

        // A move below the client's send threshold may be skipped entirely.
        double actual = MotionMath2.hypot3(actualDx, actualDy, actualDz);
        if (actual <= physics.skipThreshold && actual < bestDev) {
            pdx = pdy = pdz = 0.0;
        }

        double tolerance = BASE_TOLERANCE + Math.min(0.1, data.getPingVariance() / 400.0);
        if (data.uncertainty() != null) {
            tolerance += Math.min(0.3, Math.max(data.uncertainty().horizontal(), data.uncertainty().vertical()));
        }

        data.setSimVelocity(inWeb ? 0.0 : pdx, inWeb ? 0.0 : pdy, inWeb ? 0.0 : pdz);
        data.incrementSimTicks();
        data.setLastSimUpdate(System.currentTimeMillis());

        double deviation = reportDeviation(pdx, pdy, pdz, actualDx, actualDy, actualDz, tolerance);
        return new DeviationVerdict(deviation, tolerance, "ground_air", tolerance, worldKnown)
                .withPredicted(pdx, pdy, pdz);
    }

    /** End-of-tick friction and gravity: the velocity the next tick starts with after a move. */
    static double[] carry(double vx, double vy, double vz, boolean onGround, double slipperiness,
                          PhysicsMode physics, boolean slowFalling) {
        PhysicsMode mode = physics != null ? physics : PhysicsMode.MODERN;
        double friction = (onGround ? slipperiness : 1.0) * mode.airDragXZ;
        double gravity = slowFalling && vy <= 0.0 ? Math.min(mode.gravity, 0.01) : mode.gravity;
        double ny = (vy - gravity) * mode.airDragY;
        ny = Math.max(ny, -MovementPhysics.TERMINAL_VELOCITY);
        return new double[]{mode.clampMin(vx * friction), mode.clampMin(ny), mode.clampMin(vz * friction)};
    }

    static double jumpMotion(PhysicsMode physics, int jumpBoostAmplifier) {
        double motion = physics.jumpMotion;
        if (jumpBoostAmplifier >= 0) motion += 0.1 * (jumpBoostAmplifier + 1);
        return motion;
    }

    /** Friction of the block under {@code loc}, from the known blocks. */
    static double slipperinessAt(WorldCache world, Location loc) {
        if (world == null || loc == null) return MovementPhysics.NORMAL_BLOCK_SLIPPERINESS;
        Material below = world.getBlockType(loc.getBlockX(), (int) Math.floor(loc.getY() - 0.5000001), loc.getBlockZ());
        if (below == null) return MovementPhysics.NORMAL_BLOCK_SLIPPERINESS;
        switch (below) {
            case BLUE_ICE:
                return MovementPhysics.BLUE_ICE_SLIPPERINESS;
            case ICE:
            case FROSTED_ICE:
                return MovementPhysics.ICE_SLIPPERINESS;
            case PACKED_ICE:
                return MovementPhysics.PACKED_ICE_SLIPPERINESS;
            case SLIME_BLOCK:
                return MovementPhysics.SLIME_SLIPPERINESS;
            default:
                return MovementPhysics.NORMAL_BLOCK_SLIPPERINESS;
        }
    }

    /** Movement speed attribute from the player's walk speed (0.2 walk speed = 0.1). */
    static double movementSpeed(Player player) {
        if (player == null) return MovementPhysics.MOVEMENT_SPEED_BASE;
        float walk = player.getWalkSpeed();
        return walk > 0.0f ? MovementPhysics.MOVEMENT_SPEED_BASE * (walk / 0.2f) : MovementPhysics.MOVEMENT_SPEED_BASE;
    }

    static int amplifier(Player player, PotionEffectType type) {
        if (player == null) return -1;
        PotionEffect effect = player.getPotionEffect(type);
        return effect == null ? -1 : effect.getAmplifier();
    }

    /** The client's physics profile from the protocol adapter; modern physics without one. */
    static PhysicsMode physicsFor(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null && profile.physics != null) return profile.physics;
        }
        return data != null && data.isBedrockPlayer() ? PhysicsMode.BEDROCK : PhysicsMode.MODERN;
    }
}
