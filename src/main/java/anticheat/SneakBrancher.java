package anticheat;

import java.util.List;

/**
 * Produces sneak-state prediction candidates. The declared sneak
 * state (context flag, server snapshot or live player state) is
 * always emitted.
 *
 * The opposite candidate is only produced when something could have
 * toggled sneak - either an entity use or attack in the last 1200ms,
 * or the live player state disagreeing with the server snapshot.
 */
public final class SneakBrancher implements MoveBranch {

    @Override
    public void branch(MovementContext2 ctx, MovementState previous, List<MovementState> out) {
        if (previous == null || out == null) {
            return;
        }
        boolean declaredSneak = ctx != null
                && (ctx.sneaking
                || (ctx.data != null && ctx.data.isLastDeclaredSneak())
                || (ctx.player != null && ctx.player.isSneaking()));

        MovementState declared = new MovementState();
        declared.copyFrom(previous);
        declared.sneak = declaredSneak;
        out.add(declared);

        if (ctx == null || ctx.data == null) {
            return;
        }

        long now = System.currentTimeMillis();
        long interactAgeMs = now - Math.max(ctx.data.getLastUseEntityTime(),
                ctx.data.getLastAttackTime());

        // No recent interaction and the live player state agrees with
        // the snapshot: skip the opposite candidate.
        if (interactAgeMs >= 1200L) {
            boolean snapshotSneak = ctx.data.isLastDeclaredSneak();
            boolean livePlayerSneaking = ctx.player != null && ctx.player.isSneaking();
            if (snapshotSneak == livePlayerSneaking) {
                return;
            }
        }

        MovementState clone = new MovementState();
        clone.copyFrom(previous);
        clone.sneak = !declaredSneak;
        out.add(clone);
    }
}
