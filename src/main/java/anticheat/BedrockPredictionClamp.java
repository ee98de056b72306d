/*
 * Wraps another Check2 and post-processes its verdict for Bedrock players. predict runs the
 * delegate, or starts from a clean verdict when no delegate is given, then passes the result to
 * apply. apply rounds the predicted deltas to a 1/8000 grid. When player data exists, apply also
 * uses the input mode, the rounding error and the change in horizontal speed since the previous
 * tick to compute horizontal and vertical tolerances. Those tolerances are written only to buffers
 * and the uncertainty tracker, and the returned verdict differs from the input only in its
 * quantized predicted deltas.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class BedrockPredictionClamp implements Check2 {

    /**
     * Grid used by quantize, giving steps of 1/8000 = 0.000125 blocks.
     */
    private static final double STEP = 8000.0D;

    private final Check2 delegate;

    public BedrockPredictionClamp(Check2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public MovementDomain domain() {
        // Without a delegate the domain defaults to GROUND_AIR, and accepts only requires a
        // Bedrock player.
        return delegate == null ? MovementDomain.GROUND_AIR : delegate.domain();
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        return data != null && data.isBedrockPlayer()
                && (delegate == null || delegate.accepts(player, data, input, state));
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data, Location from, Location to,
            PlayerState before) {
        DeviationVerdict verdict = delegate == null
                ? DeviationVerdict.clean()
                : delegate.predict(player, data, from, to, before);
        return apply(verdict, data);
    }

    public static DeviationVerdict apply(DeviationVerdict verdict, PlayerData data) {
        if (verdict == null || verdict.isUnprotected()) {
            return verdict;
        }
        double rawX = verdict.predictedDx();
        double rawY = verdict.predictedDy();
        double rawZ = verdict.predictedDz();
        double safeX = quantize(rawX);
        double safeY = quantize(rawY);
        double safeZ = quantize(rawZ);
        // quantError sums the change in vector length and the per-axis rounding. For example, raw
        // (0.10003, 0, 0) rounds to 0.1 for an error of 0.00003 + 0.00003 = 0.00006, which is
        // below the 0.00025 anomaly threshold.
        double rawLength = Math.sqrt(rawX * rawX + rawY * rawY + rawZ * rawZ);
        double safeLength = Math.sqrt(safeX * safeX + safeY * safeY + safeZ * safeZ);
        double quantError = Math.abs(rawLength - safeLength) + Math.abs(rawX - safeX)
                + Math.abs(rawY - safeY) + Math.abs(rawZ - safeZ);
        if (data != null) {
            InputMode mode = data.getBedrockInputMode();
            double horizontalLimit = horizontalLimit(mode);
            double verticalLimit = verticalLimit(mode);
            double accelLimit = accelLimit(mode);
            double decelLimit = decelLimit(mode);
            double horizontal = Math.hypot(safeX, safeZ);
            // Reads the previous horizontal speed before it is overwritten further down. A
            // non-finite or negative value is replaced by the current speed, so the delta is zero
            // and no accel or decel excess is charged.
            double previousHorizontal = data.getBuffer(new String(decryptString("")));
            if (!Double.isFinite(previousHorizontal) || previousHorizontal < 0.0D) {
                previousHorizontal = horizontal;
            }
            double horizontalDelta = horizontal - previousHorizontal;
            double horizontalOver = Math.max(0.0D, horizontal - horizontalLimit);
            double verticalOver = Math.max(0.0D, Math.abs(safeY) - verticalLimit);
            // Only the part of the speed change beyond the mode's limit counts. With keyboard and
            // mouse, going from 0.10 to 0.25 gives a delta of 0.15 and an accelOver of 0.15 - 0.12
            // = 0.03.
            double accelOver = horizontalDelta > 0.0D ? Math.max(0.0D, horizontalDelta - accelLimit) : 0.0D;
            double decelOver = horizontalDelta < 0.0D ? Math.max(0.0D, -horizontalDelta - decelLimit) : 0.0D;
            double decimalAnomaly = 0.0D;
            // A rounding error of 0.01 adds min(1, 0.4) = 0.4, and a quantized-looking input
            // pattern adds a further 0.35.
            if (quantError > 0.00025D) {
                decimalAnomaly += Math.min(1.0D, quantError * 40.0D);
            }
            if (isQuantizedInput(safeX, safeZ, mode)) {
                decimalAnomaly += 0.35D;
            }
            // Stores this tick's rounding error, a score formed by scaling a buffer value by 0.82
            // and adding this tick's anomaly (capped at 4), and the current horizontal speed that
            // the next call reads as the previous one.
            data.setBuffer(new String(decryptString("")), quantError);
            data.setBuffer(new String(decryptString("")),
                    Math.min(4.0D, data.getBuffer(new String(decryptString(""))) * 0.82D + decimalAnomaly));
            data.setBuffer(new String(decryptString("")), horizontal);
            boolean confirmedImpulse = data.velocityImpulse() != null && data.velocityImpulse().hasConfirmedImpulse();
            // A confirmed velocity impulse starts from tighter base tolerances before the
            // mode-specific jitter is added.
            double horizontalTolerance = confirmedImpulse ? 0.012D : 0.032D;
            double verticalTolerance = confirmedImpulse ? 0.009D : 0.022D;
            horizontalTolerance += horizontalJitter(mode);
            verticalTolerance += verticalJitter(mode);
            // Excess motion widens the horizontal tolerance by a weighted sum. For example,
            // horizontalOver 0.04 and accelOver 0.03 give 0.02 + 0.0105 = 0.0305, which is under
            // the 0.040 cap.
            double motionExcess = horizontalOver * 0.50D + accelOver * 0.35D + decelOver * 0.25D;
            horizontalTolerance += Math.min(0.040D, motionExcess);
            verticalTolerance += Math.min(0.030D, verticalOver * 0.45D);
            double rollingDragTolerance = Math.min(0.025D, data.getBuffer(new String(decryptString(""))) * 0.010D);
            horizontalTolerance += rollingDragTolerance;
            // Only a finite, positive residual counts; it adds up to 0.060 horizontally and 70% of
            // itself, up to 0.040, vertically.
            double residual = data.getBuffer(new String(decryptString("")));
            if (Double.isFinite(residual) && residual > 0.0D) {
                horizontalTolerance += Math.min(0.060D, residual);
                verticalTolerance += Math.min(0.040D, residual * 0.70D);
            }
            if (data.uncertainty() != null) {
                data.uncertainty().add(new String(decryptString("")), horizontalTolerance, new String(decryptString("")));
                data.uncertainty().add(new String(decryptString("")), verticalTolerance, new String(decryptString("")));
            }
            // The buffer only rises here, to at most 1.2. A horizontal tolerance of 0.05 proposes
            // 0.6.
            data.setBuffer(new String(decryptString("")),
                    Math.max(data.getBuffer(new String(decryptString(""))), Math.min(1.2D, horizontalTolerance * 12.0D)));
        }
        return verdict.withPredicted(safeX, safeY, safeZ);
    }

    /**
     * Math.rint rounds halves to even. For example, 0.10003 * 8000 = 800.24 rounds to 800, which
     * gives 0.1.
     */
    public static double quantize(double value) {
        return Math.rint(value * STEP) / STEP;
    }

    /**
     * Per-mode caps on horizontal speed; a null or unlisted mode falls through to the final
     * default. The following limit and jitter helpers follow the same pattern.
     */
    private static double horizontalLimit(InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.42;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.38;
        }
        return mode == InputMode.KEYBOARD_MOUSE ? 0.36 : 0.40;
    }

    private static double verticalLimit(InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.55;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.52;
        }
        return 0.50;
    }

    private static double accelLimit(InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.18;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.14;
        }
        if (mode == InputMode.KEYBOARD_MOUSE) {
            return 0.12;
        }
        return 0.16;
    }

    private static double decelLimit(InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.22;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.18;
        }
        return 0.16;
    }

    private static double horizontalJitter(InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.010D;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.006D;
        }
        if (mode == InputMode.KEYBOARD_MOUSE) {
            return 0.003D;
        }
        return 0.008D;
    }

    private static double verticalJitter(InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.008D;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.005D;
        }
        return 0.003D;
    }

    /**
     * Returns true only for horizontal speeds of 0.020 to 0.280. It first checks whether either
     * axis lies off the 0.000125 grid by more than 1e-9 grid units. Otherwise, for keyboard and
     * mouse at speeds between 0.080 and 0.220, it checks for near-diagonal movement. For example,
     * dx 0.1 and dz 0.095 give a ratio of 0.95, which returns true. The speed floor of 0.080
     * guarantees that maxAxis is non-zero before the division.
     */
    private static boolean isQuantizedInput(double dx, double dz, InputMode mode) {
        double horizontal = Math.hypot(dx, dz);
        if (horizontal < 0.020D || horizontal > 0.280D) {
            return false;
        }
        double tiny = 0.000125D;
        double xError = Math.abs(dx / tiny - Math.rint(dx / tiny));
        double zError = Math.abs(dz / tiny - Math.rint(dz / tiny));
        if (xError > 0.000000001D || zError > 0.000000001D) {
            return true;
        }
        // Near-diagonal keyboard movement
        if (mode == InputMode.KEYBOARD_MOUSE && horizontal > 0.080D) {
            if (horizontal < 0.220D) {
                double minAxis = Math.min(Math.abs(dx), Math.abs(dz));
                double maxAxis = Math.max(Math.abs(dx), Math.abs(dz));
                double ratio = minAxis / maxAxis;
                return ratio > 0.920D && ratio < 0.999D;
            }
        }
        return false;
    }

    /**
     * Same Base64 decode and repeating 16-byte XOR as in the ground predictor, modifying the
     * decoded array in place.
     */
    private static byte[] decryptString(String base64) {
        byte[] data = Base64.getDecoder().decode(base64);
        // XOR key placeholder
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % 16]);
        }
        return data;
    }
}
