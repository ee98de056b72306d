/*
 * Predicts one Bedrock move per call and scores the client's move against it. predict reads the
 * simulated velocity stored on PlayerData, picks the ground, glide or liquid step by mode, and
 * writes that step's prediction back as the velocity the next call starts from, so calls must
 * arrive in tick order for each player. Ground and liquid steps carry the velocity, then clamp the
 * client's horizontal move to what an input limit allows through fit. The glide step instead picks
 * the closest of several elytra steps. The tolerance grows with ping variance, mode and the
 * player's stored uncertainty.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Prediction for Bedrock clients. Bedrock input is analog (touch, stick), so the input is not
 * one of eight key directions: the predictor carries the velocity through the physics of the
 * mode and then fits the input acceleration the player may have applied, up to its limit.
 * Whatever the client moved beyond that is the deviation.
 */
public final class GlidePredictor {

    /** Movement regime a Bedrock move is predicted under. */
    public enum GlideMode {
        GROUND,
        GLIDE,
        WATER,
        LAVA
    }

    /** Extra tolerance for Bedrock's float positions and analog input. */
    private static final double BEDROCK_TOLERANCE = 0.05;

    private GlidePredictor() {}

    public static DeviationVerdict predict(Player player, PlayerData data, Location from, Location to,
                                           PlayerState before, GlideMode mode) {
        // Missing data or locations give a clean verdict and leave the stored simulation
        // untouched.
        if (data == null || from == null || to == null) {
            return DeviationVerdict.clean();
        }
        double ax = to.getX() - from.getX();
        double ay = to.getY() - from.getY();
        double az = to.getZ() - from.getZ();
        // With no valid simulation, the client's own move seeds the velocity and is reported as
        // predicted, so this tick is never judged.
        if (!data.isSimValid()) {
            data.setSimVelocity(ax, ay, az);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(ax, ay, az);
        }
        GlideMode glide = mode != null ? mode : GlideMode.GROUND;
        PhysicsMode physics = DeviationReporter.physicsFor(player, data);
        WorldCache world = data.getWorldCache();
        boolean worldKnown = world != null && world.hasKnownData();
        double vx = data.getSimVelX();
        double vy = data.getSimVelY();
        double vz = data.getSimVelZ();

        double[] predicted;
        // Ping variance adds up to 0.1: a variance of 20 gives 0.05 + 0.05 = 0.10, and any
        // variance of 40 or more hits the cap.
        double tolerance = BEDROCK_TOLERANCE + Math.min(0.1, data.getPingVariance() / 400.0);
        switch (glide) {
            case GLIDE:
                predicted = glide(data, from, to, vx, vy, vz, ax, ay, az, physics);
                tolerance += 0.04;
                break;
            case WATER:
            case LAVA:
                predicted = liquid(player, data, from, vx, vy, vz, ax, ay, az, physics, glide == GlideMode.LAVA);
                tolerance += 0.03;
                break;
            case GROUND:
            default:
                predicted = ground(player, data, from, before, vx, vy, vz, ax, ay, az, physics);
                break;
        }
        // The larger of the horizontal and vertical uncertainty is added, capped at 0.3.
        if (data.uncertainty() != null) {
            tolerance += Math.min(0.3, Math.max(data.uncertainty().horizontal(), data.uncertainty().vertical()));
        }

        // The prediction, not the raw client move, becomes the next tick's starting velocity.
        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();
        data.setLastSimUpdate(System.currentTimeMillis());
        double deviation = DeviationReporter.reportDeviation(predicted[0], predicted[1], predicted[2], ax, ay, az, tolerance);
        return new DeviationVerdict(deviation, tolerance, "bedrock_" + glide.name().toLowerCase(java.util.Locale.ROOT),
                tolerance, worldKnown).withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static double[] ground(Player player, PlayerData data, Location from, PlayerState before,
                                   double vx, double vy, double vz, double ax, double ay, double az, PhysicsMode physics) {
        WorldCache world = data.getWorldCache();
        // The earlier ground state comes from the before snapshot when it is initialized. The
        // current ground state also counts the player's ground flag.
        boolean prevGround = before != null && before.initialized ? before.onGround : data.isActuallyOnGround();
        boolean onGround = prevGround || data.isActuallyOnGround();
        double slip = DeviationReporter.slipperinessAt(world, from);
        boolean slowFalling = player != null && player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
        double[] start = DeviationReporter.carry(vx, vy, vz, prevGround, slip, physics, slowFalling);
        double sx = start[0];
        double sy = start[1];
        double sz = start[2];

        double speed = DeviationReporter.movementSpeed(player);
        int speedAmp = DeviationReporter.amplifier(player, PotionEffectType.SPEED);
        // A Speed amplifier of 0 scales speed by 1.2, and an amplifier of 1 by 1.4.
        if (speedAmp >= 0) speed *= 1.0 + 0.2 * (speedAmp + 1);
        double maxAccel = onGround
                ? MovementInput.groundAcceleration(speed, slip, true)
                : MovementInput.airAcceleration(physics, true);
        // Any upward move that starts on the ground is treated as a jump. Its vertical part is
        // replaced by the jump motion, and the sprint-jump push is added to the horizontal limit.
        if (onGround && ay > 0.0) {
            // A jump: vertical launch plus the sprint-jump push in any direction.
            sy = DeviationReporter.jumpMotion(physics, DeviationReporter.amplifier(player, PotionEffectType.JUMP_BOOST));
            maxAccel += physics.sprintJumpBoost;
        }
        double[] h = fit(sx, sz, ax, az, maxAccel);
        double px = h[0];
        double py = sy;
        double pz = h[1];
        // With known world data the fitted move is run through collision. Without it, only a
        // downward move on the ground is zeroed.
        if (world != null && world.hasKnownData()) {
            boolean sneaking = data.isLastDeclaredSneak() || (player != null && player.isSneaking());
            CollisionUtil.MovementResult moved = CollisionUtil.resolveMovement(world, from.getX(), from.getY(), from.getZ(),
                    px, py, pz, CollisionUtil.getPlayerHeight(sneaking, false), onGround);
            px = moved.x - from.getX();
            py = moved.y - from.getY();
            pz = moved.z - from.getZ();
        } else if (onGround && py < 0.0) {
            py = 0.0;
        }
        return new double[]{px, py, pz};
    }

    private static double[] glide(PlayerData data, Location from, Location to, double vx, double vy, double vz,
                                  double ax, double ay, double az, PhysicsMode physics) {
        long sinceRocket = System.currentTimeMillis() - data.getLastRealFireworkBoost();
        double rocket = MovementModifiers.fireworkBoostFactor(sinceRocket);
        // A recent rocket adds a boosted candidate beside the unboosted one. With two pitches,
        // that gives up to four elytra steps, and the step nearest the client's move wins.
        double[] rockets = rocket > 0.0 ? new double[]{rocket, 0.0} : new double[]{0.0};
        float[] pitches = {to.getPitch(), from.getPitch()};
        double[] best = null;
        double bestDev = Double.MAX_VALUE;
        for (double boost : rockets) {
            for (float pitch : pitches) {
                double[] c = ElytraPredictor2.step(vx, vy, vz, pitch, to.getYaw(), boost, physics);
                double dev = MotionMath2.hypot3(ax - c[0], ay - c[1], az - c[2]);
                if (dev < bestDev) {
                    bestDev = dev;
                    best = c;
                }
            }
        }
        return best;
    }

    private static double[] liquid(Player player, PlayerData data, Location from, double vx, double vy, double vz,
                                   double ax, double ay, double az, PhysicsMode physics, boolean lava) {
        boolean swimming = data.isLastKnownSwimming() || (player != null && player.isSwimming());
        boolean sprinting = data.isLastDeclaredSprint() || (player != null && player.isSprinting());
        double[] flow = FluidFlowEstimator.estimate(data.getWorldCache(), from.getBlockX(), from.getBlockY(), from.getBlockZ(),
                lava, physics);
        double[] base = LiquidPrediction.step(vx, vy, vz, swimming, sprinting, lava, physics.swimmingMechanic, flow, physics, 0);
        // Input acceleration is 0.02 in lava and in water, and 0.026 only when swimming and
        // sprinting together.
        double accel = lava ? 0.02 : (swimming && sprinting ? 0.026 : 0.02);
        double[] h = fit(base[0], base[2], ax, az, accel);
        // Swimming up or sinking on purpose moves up to 0.04 a tick against the drift.
        double py = base[1] + Math.max(-0.04, Math.min(0.04, ay - base[1]));
        return new double[]{h[0], py, h[1]};
    }

    /**
     * The horizontal move reachable from ({@code sx}, {@code sz}) with an analog input of at most
     * {@code maxAccel} that comes closest to the client's move.
     */
    private static double[] fit(double sx, double sz, double ax, double az, double maxAccel) {
        double ex = ax - sx;
        double ez = az - sz;
        double len = Math.hypot(ex, ez);
        // A move within reach is returned as is, leaving no horizontal deviation. The near-zero
        // test skips the division below when the move equals the carried velocity.
        if (len <= maxAccel || len < 1.0E-9) {
            return new double[]{ax, az};
        }
        // The move is clamped to maxAccel along the line from the carried velocity. From (0, 0), a
        // client move of (0.3, 0.4) and a limit of 0.1 give len 0.5 and scale 0.2, so the fitted
        // move is (0.06, 0.08).
        double scale = maxAccel / len;
        return new double[]{sx + ex * scale, sz + ez * scale};
    }
}
