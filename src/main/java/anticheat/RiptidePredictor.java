package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Riptide trident dash simulation.
 *
 * <p>Ticks are routed here while the player is riptiding or shortly after the
 * last riptide launch recorded in {@link PlayerData}.
 */
public final class RiptidePredictor implements Check2 {

    /** Default launch speed used when no explicit speed is given. */
    private static final double LAUNCH_SPEED_XZ = 1.5;

    /** Second candidate launch speed tried by {@link #predict}. */
    private static final double LAUNCH_SPEED_Y  = 1.2;

    /** Third candidate launch speed tried by {@link #predict}. */
    private static final double LAUNCH_SPEED_MAX = 1.8;

    /** Air-drag factor applied on non-launch ticks. */
    private static final double DRAG_AIR   = 0.98;

    /** Drag factor applied on non-launch ticks while in water or swimming. */
    private static final double DRAG_WATER = 0.90;

    /** Scale applied to the profile's gravity on non-launch ticks. */
    private static final double GRAVITY    = 0.35;

    // -----------------------------------------------------------------------
    // Check2 interface
    // -----------------------------------------------------------------------

    @Override
    public MovementDomain domain() { return MovementDomain.RIPTIDE; }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        if (player != null && player.isRiptiding()) return true;
        if (state  != null && state.riptiding)      return true;
        // Stay in this domain for 2.5 seconds after the last riptide launch.
        if (data != null) {
            long now  = System.currentTimeMillis();
            long last = data.getLastRiptideTime();
            if ((now - last) < 2500L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Core riptide prediction.
     *
     * <h3>Direction error minimisation</h3>
     * Tries the current and, when they differ noticeably, the previous pitch
     * and yaw, each with and without a launch impulse, and keeps the candidate
     * closest to the actual displacement.
     */
    @Override
    public DeviationVerdict predict(Player player, PlayerData data,
                                    Location from, Location to, PlayerState state) {
        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();

        if (!data.isSimValid()) {
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(actualX, actualY, actualZ);
        }

        PhysicsMode physics = resolvePhysics(player, data);

        long age = System.currentTimeMillis() - data.getLastRiptideTime();
        boolean launchTick = age < 250L || ((player != null) ? (player.isRiptiding() && age < 500L) : false);

        float yawA       = to.getYaw();
        float pitchA     = to.getPitch();
        float yawB       = from.getYaw();
        float pitchB     = from.getPitch();
        float[] pitches  = Math.abs(pitchA - pitchB) < 1.0f
                            ? new float[]{ pitchA }
                            : new float[]{ pitchA, pitchB };
        float[] yaws     = Math.abs(normalizeYaw(yawA - yawB)) < 2.0f
                            ? new float[]{ yawA }
                            : new float[]{ yawA, yawB };

        boolean[] modes  = launchTick ? new boolean[]{ true, false } : new boolean[]{ false, true };

        double simX = data.getSimVelX();
        double simY = data.getSimVelY();
        double simZ = data.getSimVelZ();

        double best     = Double.MAX_VALUE;
        double[] bestPred = new double[]{ actualX, actualY, actualZ };

        boolean inWater    = player != null && (player.isInWater() || player.isSwimming());
        double[] launchSpeeds = launchTick
                ? new double[]{ LAUNCH_SPEED_XZ, LAUNCH_SPEED_Y, LAUNCH_SPEED_MAX }
                : new double[]{ 0.0 };

        for (float pitch : pitches) {
            for (float yaw : yaws) {
                for (boolean isLaunch : modes) {
                    if (isLaunch) {
                        for (double speed : launchSpeeds) {
                            double[] predicted = step(simX, simY, simZ, pitch, yaw, true, physics, speed, inWater);
                            double d = vectorLength(actualX - predicted[0], actualY - predicted[1], actualZ - predicted[2]);
                            if (d < best) { best = d; bestPred = predicted; }
                        }
                    } else {
                        // Non-launch tick: drag and gravity only
                        double[] ghost  = step(simX, simY, simZ, pitch, yaw, false, physics, 0.0, inWater);
                        double   gd     = vectorLength(actualX - ghost[0], actualY - ghost[1], actualZ - ghost[2]);
                        if (gd < best) { best = gd; bestPred = ghost; }
                    }
                }
            }
        }

        // Movement below the physics skip threshold counts as standing still.
        double actualLen = vectorLength(actualX, actualY, actualZ);
        if (actualLen <= physics.skipThreshold && actualLen < best) {
            best = actualLen;
            bestPred = new double[]{ 0, 0, 0 };
        }

        double margin       = launchTick ? 0.50 : 0.24;
        if (age > 1200L) margin += 0.06;
        if (age > 2000L) margin += 0.08;
        if (data.getPingVariance() > 50.0) margin += 0.04;

        // Tighten the margin shortly after a launch when the connection is stable.
        if (!launchTick && age < 800L && data.getPingVariance() <= 35.0) {
            margin = Math.min(margin, 0.20);
        }

        data.setSimVelocity(bestPred[0], bestPred[1], bestPred[2]);
        data.incrementSimTicks();
        data.setBuffer(new String(decryptString("")), margin);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), best);

        // Reported deviation of the best candidate against the actual movement
        double vl = DeviationReporter.reportDeviation(
            bestPred[0], bestPred[1], bestPred[2],
            actualX, actualY, actualZ,
            margin);

        return new DeviationVerdict(vl, margin, new String(decryptString("")), margin, true)
                .withPredicted(bestPred[0], bestPred[1], bestPred[2]);
    }

    // -----------------------------------------------------------------------
    // Static simulation helpers
    // -----------------------------------------------------------------------

    /**
     * Steps one riptide tick. Uses the default speed {@code LAUNCH_SPEED_XZ}
     * for the launch impulse, but {@link #predict} tests multiple speeds.
     */
    public static double[] step(double prevX, double prevY, double prevZ,
                                 float pitch, float yaw,
                                 boolean launchTick, PhysicsMode physics) {
        return step(prevX, prevY, prevZ, pitch, yaw, launchTick, physics, LAUNCH_SPEED_XZ, false);
    }

    /**
     * Steps one riptide tick with an explicit launch speed and water awareness.
     *
     * @param launchSpeed the look direction is scaled by this value on a launch tick
     *                    ({@code LAUNCH_SPEED_XZ} if not positive)
     * @param inWater     if true, water drag is used instead of air drag on non-launch ticks
     */
    public static double[] step(double prevX, double prevY, double prevZ,
                                 float pitch, float yaw,
                                 boolean launchTick, PhysicsMode physics,
                                 double launchSpeed, boolean inWater) {
        if (physics == null) physics = PhysicsMode.MODERN;
        double pr = Math.toRadians(pitch);
        double yr = Math.toRadians(yaw);
        double fx = -Math.sin(yr) * Math.cos(pr);
        double fy = -Math.sin(pr);
        double fz =  Math.cos(yr) * Math.cos(pr);
        double nvx, nvy, nvz;
        if (launchTick) {
            double s = launchSpeed <= 0.0 ? LAUNCH_SPEED_XZ : launchSpeed;
            nvx = fx * s;
            nvy = fy * s;
            nvz = fz * s;
        } else {
            double drag = inWater ? DRAG_WATER : DRAG_AIR;
            nvx = prevX * drag;
            nvy = (prevY - physics.gravity * GRAVITY) * drag;
            nvz = prevZ * drag;
        }
        return new double[]{ physics.clampMin(nvx), physics.clampMin(nvy), physics.clampMin(nvz) };
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private static float normalizeYaw(float yaw) {
        yaw %= 360.0f;
        if (yaw >= 180.0f) yaw -= 360.0f;
        if (yaw < -180.0f) yaw += 360.0f;
        return yaw;
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolVersionAdapter.ProtocolProfile profile =
                    plugin.getProtocolVersionAdapter().getProfile(player, data);
            return (profile != null && profile.physics != null) ? profile.physics : PhysicsMode.MODERN;
        }
        return PhysicsMode.MODERN;
    }

    private static double vectorLength(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static byte[] decryptString(String base64) {
        byte[] data = Base64.getDecoder().decode(base64);
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
