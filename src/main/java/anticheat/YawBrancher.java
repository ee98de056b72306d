package anticheat;

import java.util.List;

/**
 * Produces candidate states with different yaw values. The base
 * yaw ({@code ctx.baseYaw}, or the previous yaw without a context)
 * is always a candidate; when more than one yaw candidate is
 * allowed and the observed yaw at tick entry differs from the base
 * by at least half a degree, the observed yaw is added as a second
 * candidate. Pitch is not branched.
 */
public final class YawBrancher implements MoveBranch {

    @Override
    public void branch(MovementContext2 ctx, MovementState previous, List<MovementState> out) {
        if (previous == null || out == null) {
            return;
        }
        float baseYaw = ctx != null ? ctx.baseYaw : previous.yaw;
        int maxCandidates = ctx != null ? Math.max(1, ctx.maxYawCandidates) : 2;

        // Secondary candidate: client's observed yaw at tick entry.
        if (ctx != null && ctx.from != null && maxCandidates > 1) {
            float observed = ctx.from.getYaw();
            if (!(Math.abs(normalizeYawDelta(observed - baseYaw)) < 0.5F)) {
                MovementState baseClone = new MovementState();
                baseClone.copyFrom(previous);
                baseClone.yaw = baseYaw;
                out.add(baseClone);
                MovementState obs = new MovementState();
                obs.copyFrom(previous);
                obs.yaw = observed;
                out.add(obs);
                return;
            }
        }

        // Only the base yaw.
        MovementState side = new MovementState();
        side.copyFrom(previous);
        side.yaw = baseYaw;
        out.add(side);
    }

    private static float normalizeYawDelta(float delta) {
        delta %= 360F;
        if (delta >= 180F) delta -= 360F;
        if (delta < -180F) delta += 360F;
        return delta;
    }
}
