package anticheat;

import java.util.ArrayList;
import java.util.List;

/**
 * The {forward, strafe} input pairs to simulate.
 *
 * <p>When the client input is unknown every axis fans out over {@code -1..1}, giving
 * {@code 3*3 = 9} combinations, <b>including (0,0)</b>. When it is known the set is reduced to
 * the preferred value plus zero.
 *
 * <p>All functions take primitives only.
 */
public final class MoveInputs {

    /** A candidate {forward, strafe} input pair with values in {-1,0,1}. */
    public record MoveVector(int forward, int strafe) {}

    /**
     * Iteration order of full() follows this array: forward is the outer loop and strafe the inner
     * one, so pair (f, s) sits at index (f+1)*3 + (s+1), and (0,0) is at index 4.
     */
    private static final int[] AXIS_STEPS = {-1, 0, 1};

    /**
     * Not instantiable; every member is static.
     */
    private MoveInputs() {}

    /**
     * The complete nine-combination fan-out: the full product of {-1,0,1}^2, including (0,0).
     */
    public static List<MoveVector> full() {
        // Sized for exactly 3*3 = 9 entries.
        List<MoveVector> out = new ArrayList<>(9);
        for (int forwardStep : AXIS_STEPS) {
            for (int strafeStep : AXIS_STEPS) {
                out.add(new MoveVector(forwardStep, strafeStep));
            }
        }
        return out;
    }

    /**
     * Builds the input set from the key states.
     *
     * @param w the W key state, {@code a}/{@code s}/{@code d} likewise.
     * @param allowStuck if true, also include the variants with one or both components zeroed
     *        (or, with no keys held, each single-axis direction); otherwise only the literal
     *        keys-derived intent.
     *
     * <p>The literal intent (sign of w - s, sign of d - a) is always the first entry.
     */
    public static List<MoveVector> fromHints(boolean w, boolean a, boolean s, boolean d, boolean allowStuck) {
        // W counts +1 and S counts -1, so holding both cancels to 0.
        int forward = 0;
        if (w) {
            forward++;
        }
        if (s) {
            forward--;
        }
        // D counts +1 and A counts -1, so holding both cancels to 0.
        int strafe = 0;
        if (d) {
            strafe++;
        }
        if (a) {
            strafe--;
        }

        // At most five entries are ever added: the literal intent plus four single-axis
        // directions when no key is held.
        List<MoveVector> out = new ArrayList<>(6);
        out.add(new MoveVector(forward, strafe));
        if (allowStuck) {
            // Each variant zeroes an axis that is non-zero, so it never repeats the literal
            // entry. For example, W+D gives (1,1), (0,1), (1,0), (0,0).
            if (forward != 0) {
                out.add(new MoveVector(0, strafe));
            }
            if (strafe != 0) {
                out.add(new MoveVector(forward, 0));
            }
            if (forward != 0 && strafe != 0) {
                out.add(new MoveVector(0, 0));
            }
            if (forward == 0 && strafe == 0) {
                // No keys held: try each single-axis direction.
                out.add(new MoveVector(1, 0));
                out.add(new MoveVector(-1, 0));
                out.add(new MoveVector(0, 1));
                out.add(new MoveVector(0, -1));
            }
        }
        return out;
    }

    /**
     * Forward values to iterate: the full fan-out, or the known value followed by zero.
     *
     * @param known whether the client's forward input is known (else fan out).
     * @param clientForward the client's forward input in {-1,0,1}, only used when known.
     */
    public static int[] forwards(boolean known, int clientForward) {
        // A known zero yields only {0}. A known non-zero value v yields {v, 0}, so index 0 is
        // always the client's value.
        if (known) {
            if (clientForward == 0) {
                return new int[]{0};
            }
            int[] steps = new int[2];
            steps[0] = clientForward;
            steps[1] = 0;
            return steps;
        }
        // When the input is unknown, clientForward is ignored and the order matches AXIS_STEPS.
        int[] steps = new int[3];
        steps[0] = -1;
        steps[1] = 0;
        steps[2] = 1;
        return steps;
    }

    /** See {@link #forwards(boolean, int)}; same contract on the {@code strafe} axis. */
    public static int[] strafes(boolean known, int clientStrafe) {
        if (known) {
            if (clientStrafe == 0) {
                return new int[]{0};
            }
            int[] steps = new int[2];
            steps[0] = clientStrafe;
            steps[1] = 0;
            return steps;
        }
        int[] steps = new int[3];
        steps[0] = -1;
        steps[1] = 0;
        steps[2] = 1;
        return steps;
    }

    /**
     * Forward fan-out that, with {@code modernInput}, also tries the remaining values after the
     * known one: {@code {0, 1, -1}} for a zero input, {@code {v, 0, -v}} otherwise. Without
     * {@code modernInput} it behaves like {@link #forwards(boolean, int)}.
     */
    public static int[] forwardsStuckAware(boolean known, int clientForward, boolean modernInput) {
        // When the input is unknown, the result is {-1, 0, 1} whether or not modernInput is set.
        if (!known) {
            int[] steps;
            if (modernInput) {
                steps = new int[]{-1, 0, 1};
            } else {
                steps = new int[3];
                steps[0] = -1;
                steps[1] = 0;
                steps[2] = 1;
            }
            return steps;
        }
        // The known value stays first. In the modern case the other two values follow, giving {0,
        // 1, -1}.
        if (clientForward == 0) {
            int[] steps;
            if (modernInput) {
                steps = new int[3];
                steps[0] = 0;
                steps[1] = 1;
                steps[2] = -1;
            } else {
                steps = new int[]{0};
            }
            return steps;
        }
        int[] steps;
        if (modernInput) {
            steps = new int[3];
            steps[0] = clientForward;
            steps[1] = 0;
            // For v = 1 this gives {1, 0, -1}. Values outside {-1,0,1} are not checked and pass
            // through as given.
            steps[2] = -clientForward;
        } else {
            steps = new int[]{clientForward, 0};
        }
        return steps;
    }

    /** See {@link #forwardsStuckAware(boolean, int, boolean)}; same contract on the strafe axis. */
    public static int[] strafesStuckAware(boolean known, int clientStrafe, boolean modernInput) {
        if (!known) {
            int[] steps = new int[3];
            steps[0] = -1;
            steps[1] = 0;
            steps[2] = 1;
            return steps;
        }
        if (clientStrafe == 0) {
            // Same ordering as the forward axis: the known value first, then the remaining values
            // only with modernInput.
            return modernInput ? new int[]{0, 1, -1} : new int[]{0};
        }
        int[] steps;
        if (modernInput) {
            steps = new int[3];
            steps[0] = clientStrafe;
            steps[1] = 0;
            steps[2] = -clientStrafe;
        } else {
            steps = new int[]{clientStrafe, 0};
        }
        return steps;
    }

    /**
     * The complete fan-out for the modern move-vector path: all 9 combinations, as
     * {@link #full()}.
     */
    public static List<MoveVector> modernFull() {
        // full() builds a new list on every call, so the caller may modify the result.
        List<MoveVector> out = full();
        if (out.size() < 9) {
            out = full();
        }
        return out;
    }

    /**
     * Returns the {forward, strafe} input capped to unit length; with {@code modernSpeed} a
     * non-zero input is further scaled by 0.98.
     */
    public static double[] normalized(int forward, int strafe, boolean modernSpeed) {
        double fd = forward;
        double sd = strafe;
        // With unit inputs only diagonals exceed 1. For example, (1,1) has lenSq 2 and is scaled
        // by 1/sqrt(2), about 0.7071 per axis.
        double lenSq = fd * fd + sd * sd;
        if (lenSq > 1.0) {
            double inv = 1.0 / Math.sqrt(lenSq);
            fd *= inv;
            sd *= inv;
        }
        // The test uses the original ints, so (0,0) always returns {0,0}. (1,0) becomes {0.98, 0},
        // and (1,1) becomes about 0.6930 per axis.
        if (modernSpeed && (forward != 0 || strafe != 0)) {
            fd *= 0.98;
            sd *= 0.98;
        }
        return new double[]{fd, sd};
    }
}
