/*
 * Predicts a player's per-tick elytra glide velocity and scores how far the actual move strays
 * from it. predict reads the previous simulated velocity from PlayerData and runs step on every
 * mix of a few pitch, yaw and firework-strength candidates. It keeps the candidate closest to the
 * actual displacement and writes it back as the next simulated velocity, so each call builds on
 * the state the previous one left. When no valid simulation exists yet, it seeds that state from
 * the actual move and returns a clean verdict. The boolean step overloads feed into the full
 * physics tick, and the factor-based overload adds a scaled firework push on top of it.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Elytra glide predictor.
 *
 * <p>Tries pitch, yaw and firework boost candidates for one glide tick and
 * keeps the one closest to the actual move.
 */
public final class ElytraPredictor2 implements Check2 {

    @Override
    public MovementDomain domain() {
        return MovementDomain.ELYTRA;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        // The check also accepts when the player is null, as long as the captured state reports
        // gliding.
        return (player != null && player.isGliding())
            || (state != null && state.gliding);
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data, Location from, Location to, PlayerState before) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        // With no prior velocity to advance, the actual move becomes the baseline; the predicted
        // value equals the actual one, so the deviation is zero.
        if (!data.isSimValid()) {
            data.setSimVelocity(dx, dy, dz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(dx, dy, dz);
        }

        PhysicsMode phys = resolvePhysics(player, data);
        float pitch = to.getPitch();
        float yaw = to.getYaw();
        float fromPitch = from.getPitch();
        double simX = data.getSimVelX();
        double simY = data.getSimVelY();
        double simZ = data.getSimVelZ();
        // fireworkBoostFactor turns the milliseconds since the last real boost into a strength; a
        // factor of 0 is treated below as no active boost.
        long rocketBoostMs = System.currentTimeMillis() - data.getLastRealFireworkBoost();
        double rocketFactor = MovementModifiers.fireworkBoostFactor(rocketBoostMs);

        // There are 1 or 3 pitch candidates, 1 or 2 yaws and 3 or 2 rocket strengths, so one tick
        // runs at most 3*2*3 = 18 step calls.
        float[] pitches = pitchCandidates(pitch, fromPitch);
        float[] yaws = yawCandidates(yaw, from.getYaw());
        // With an active boost it tries the full, 60% and zero strength, since the boost may have
        // just ended; without one it tries zero or a small 0.15 residual. For example, factor 1.0
        // gives {1.0, 0.6, 0.0}.
        double[] rockets = rocketFactor > 0
            ? new double[] { rocketFactor, rocketFactor * 0.6, 0.0 }
            : new double[] { 0.0, 0.15 };
        double[] predicted = new double[] { dx, dy, dz };
        double bestDeviation = Double.MAX_VALUE;
        for (float p : pitches) {
            for (float y : yaws) {
                for (double rocket : rockets) {
                    double[] candidate = step(simX, simY, simZ, p, y, rocket, phys);
                    // The strict < keeps the earliest candidate on ties, so array order breaks
                    // ties: new pitch and yaw first, strongest rocket first.
                    double deviation = magnitude3(dx - candidate[0], dy - candidate[1], dz - candidate[2]);
                    if (deviation < bestDeviation) {
                        bestDeviation = deviation;
                        predicted = candidate;
                    }
                }
            }
        }

        // A tiny actual move may also be explained by a skipped (zero) movement.
        double actual = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // If the actual move is at most the profile's skipThreshold and shorter than every
        // candidate's miss, a zero move wins. For example, actual 0.02 against a best deviation of
        // 0.05 gives predicted (0,0,0) and deviation 0.02, and the next tick then starts from zero
        // velocity.
        if (actual <= phys.skipThreshold && actual < bestDeviation) {
            predicted = new double[] { 0.0, 0.0, 0.0 };
            bestDeviation = actual;
        }

        // The rocket counts as recent for 2500 ms after the last boost, even once the factor has
        // dropped to zero.
        boolean recentRocket = rocketFactor > 0 || rocketBoostMs < 2500L;
        double confidence = recentRocket ? 0.48 : 0.14;
        // The two ping steps stack. For example, with no rocket and variance 90: 0.14 + 0.04 +
        // 0.05 = 0.23.
        if (data.getPingVariance() > 50) confidence += 0.04;
        if (data.getPingVariance() > 80) confidence += 0.05;
        // Quiet-ping ticks with no rocket are capped at 0.12, which lies below the 0.14 base.
        if (!recentRocket && data.getPingVariance() <= 35) {
            confidence = Math.min(confidence, 0.12);
        }

        // The chosen prediction, not the actual move, seeds the next tick.
        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();
        // Four buffer entries are written, each under a key from decryptString: confidence, 0.0,
        // 1.0 and the best deviation.
        data.setBuffer(new String(decryptString("")), confidence);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 1.0);
        data.setBuffer(new String(decryptString("")), bestDeviation);
        // reportDeviation compares the prediction with the actual move, using confidence as its
        // tolerance.
        return new DeviationVerdict(
                DeviationReporter.reportDeviation(
                        predicted[0], predicted[1], predicted[2], dx, dy, dz, confidence),
                confidence,
                new String(decryptString("")), confidence, true).withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    /** Pitch candidates: the new pitch alone if it barely changed, else new, old and their midpoint. */
    private static float[] pitchCandidates(float toPitch, float fromPitch) {
        // For example, pitch 10 to 10.5 gives one candidate, and 10 to 20 gives {20, 10, 15}.
        if (Math.abs(toPitch - fromPitch) < 0.8f) {
            return new float[] { toPitch };
        }
        return new float[] { toPitch, fromPitch, (toPitch + fromPitch) * 0.5f };
    }

    /** Yaw candidates: the new yaw alone if it barely changed, else new and old. */
    private static float[] yawCandidates(float toYaw, float fromYaw) {
        // Normalizing handles wrap-around. For example, yaw 359.5 to 0.5 gives a difference of
        // -359, normalized to 1, which is below 1.5, so one candidate is used.
        if (Math.abs(normalizeYaw(toYaw - fromYaw)) < 1.5f) {
            return new float[] { toYaw };
        }
        return new float[] { toYaw, fromYaw };
    }

    private static float normalizeYaw(float v) {
        // Java's % keeps the dividend's sign, so v lies in (-360, 360) here; the two shifts bring
        // it into [-180, 180). For example, 270 becomes -90 and -270 becomes 90.
        v %= 360.0f;
        if (v >= 180.0f) v -= 360.0f;
        if (v < -180.0f) v += 360.0f;
        return v;
    }

    /** Single elytra glide physics tick. */
    public static double[] step(double velX, double velY, double velZ,
                                float pitch, boolean rocketBoostApplied) {
        return step(velX, velY, velZ, pitch, rocketBoostApplied, PhysicsMode.MODERN);
    }

    /** Single elytra glide physics tick with zero yaw and an explicit physics profile. */
    public static double[] step(double velX, double velY, double velZ,
                                float pitch, boolean rocketBoostApplied,
                                PhysicsMode phys) {
        // Yaw 0 points the horizontal part of the look vector along +Z.
        return step(velX, velY, velZ, pitch, 0.0F, rocketBoostApplied, phys);
    }

    /** Single elytra glide physics tick with explicit yaw and physics profile. */
    public static double[] step(double velX, double velY, double velZ,
                                float pitch, float yaw, boolean rocketBoostApplied,
                                PhysicsMode phys) {
        if (phys == null) phys = PhysicsMode.MODERN;
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(yaw);
        double pitchCos = Math.cos(pitchRad);
        double pitchSin = Math.sin(pitchRad);
        // This is the unit look vector: pitch 0 and yaw 0 give (0,0,1), and positive pitch
        // (looking down) makes lookY negative.
        double lookX = -Math.sin(yawRad) * pitchCos;
        double lookY = -pitchSin;
        double lookZ = Math.cos(yawRad) * pitchCos;
        double lookMag = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        // The horizontal length of the look vector equals |cos pitch|. It is 0 when looking
        // straight up or down, and the blocks below that divide by it are then skipped.
        double pitchCosH = Math.sqrt(lookX * lookX + lookZ * lookZ);
        double hSpeed = Math.sqrt(velX * velX + velZ * velZ);

        boolean legacyFormula = phys.family == null
                || phys.family.startsWith(new String(decryptString("")))
                || phys.family.startsWith(new String(decryptString("")))
                || phys.family.startsWith(new String(decryptString("")))
                || phys.family.startsWith(new String(decryptString("")))
                || phys.family.contains(new String(decryptString("")));
        double pitchCorr = legacyFormula ? Math.cos(pitchRad) : pitchCos;
        // lookMag is the length of a unit vector, about 1, so the min term is 1 and pitchCorr is
        // cos² of the pitch.
        pitchCorr = pitchCorr * pitchCorr * Math.min(1.0, lookMag / 0.4);
        // Gravity is scaled by -1 when looking straight down (pitchCorr 0) and by -0.25 at level
        // flight (pitchCorr 1).
        velY += phys.gravity * (-1.0 + pitchCorr * 0.75);
        if (velY < 0.0 && pitchCosH > 0.0) {
            // While falling, 10% of the downward speed, times pitchCorr, turns into forward speed
            // along the look direction. For example, velY -0.5 with pitchCorr 1 gives a transfer
            // of 0.05.
            double transfer = velY * -0.1 * pitchCorr;
            velX += transfer * lookX / pitchCosH;
            velY += transfer;
            velZ += transfer * lookZ / pitchCosH;
        }
        if (pitchRad < 0.0 && pitchCosH > 0.0) {
            // Looking up trades horizontal speed for lift. For example, hSpeed 1 at pitch -30
            // gives climb 0.02 and raises velY by 0.064.
            double climb = hSpeed * -Math.sin(pitchRad) * 0.04;
            velX += -lookX * climb / pitchCosH;
            velY += climb * 3.2;
            velZ += -lookZ * climb / pitchCosH;
        }
        if (pitchCosH > 0.0) {
            // Horizontal velocity is steered 10% toward the look direction, at the hSpeed measured
            // before this tick's changes.
            velX += (lookX / pitchCosH * hSpeed - velX) * 0.1;
            velZ += (lookZ / pitchCosH * hSpeed - velZ) * 0.1;
        }
        // A non-positive profile drag falls back to 0.99, applied to all three axes.
        double elytraDrag = phys.elytraDrag > 0.0 ? phys.elytraDrag : 0.99;
        velX *= elytraDrag;
        velY *= elytraDrag;
        velZ *= elytraDrag;
        if (rocketBoostApplied) {
            // A fixed push of 0.075 along the look vector.
            double boost = 0.1 * 0.75;
            velX += lookX * boost;
            velY += lookY * boost;
            velZ += lookZ * boost;
        }
        // Each component passes through the profile's clampMin.
        return new double[] { phys.clampMin(velX), phys.clampMin(velY), phys.clampMin(velZ) };
    }

    /**
     * Single elytra glide physics tick plus a firework boost along the look
     * vector, scaled by {@code rocketBoostFactor}.
     */
    public static double[] step(double velX, double velY, double velZ,
                                 float pitch, float yaw, double rocketBoostFactor,
                                 PhysicsMode phys) {
        if (phys == null) phys = PhysicsMode.MODERN;
        double[] base = step(velX, velY, velZ, pitch, yaw, false, phys);
        // Factors up to 1e-6 return the plain glide, so the 0.0 rocket candidate is an unboosted
        // tick.
        if (rocketBoostFactor <= 1e-6) return base;
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(yaw);
        double pitchCos = Math.cos(pitchRad);
        double lookX = -Math.sin(yawRad) * pitchCos;
        double lookY = -Math.sin(pitchRad);
        double lookZ = Math.cos(yawRad) * pitchCos;
        // For example, factor 1 while looking level along +Z adds 0.05 to velZ; the 0.15 residual
        // adds 0.0075.
        double rocketAccel = 0.05 * rocketBoostFactor;
        base[0] = phys.clampMin(base[0] + lookX * rocketAccel);
        base[1] = phys.clampMin(base[1] + lookY * rocketAccel);
        base[2] = phys.clampMin(base[2] + lookZ * rocketAccel);
        return base;
    }

    private static double magnitude3(double dx, double dy, double dz) {
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Falls back to MODERN when there is no plugin instance, adapter or profile; a profile whose
     * physics is null is passed on, and step then treats it as MODERN.
     */
    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return PhysicsMode.MODERN;
        }
        ProtocolVersionAdapter.ProtocolProfile profile =
                plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null ? profile.physics : PhysicsMode.MODERN;
    }

    /**
     * Base64-decodes the input and XORs each byte with a 16-byte key that repeats every 16 bytes.
     */
    private static byte[] decryptString(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        int len = b.length;
        byte[] k = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 // placeholder key
        };
        for (int i = 0; i < len; i++) b[i] = (byte) (b[i] ^ k[i % 16]);
        return b;
    }

}
