package anticheat;

import java.util.List;

import org.bukkit.util.Vector;

/**
 * Server-velocity branch: the state as it is, plus - while a server velocity (knockback,
 * explosion) has been confirmed by the client and not yet used up - a state whose velocity is
 * replaced by it, since the client may have applied it this tick.
 */
public final class VelocityImpulseBranch implements MoveBranch {

    @Override
    public void branch(MovementContext2 ctx, MovementState src, List<MovementState> dst) {
        if (src == null || dst == null) return;
        MovementState same = new MovementState();
        same.copyFrom(src);
        dst.add(same);

        PlayerData data = ctx != null ? ctx.data : null;
        if (data == null) return;
        Vector impulse = data.velocityImpulse() != null ? data.velocityImpulse().expected() : null;
        if (impulse == null) {
            VelocityTransaction queued = data.getVelocityQueue().peek();
            if (queued != null && queued.startAcked && queued.current != null) {
                impulse = queued.current;
            }
        }
        if (impulse == null) return;

        MovementState pushed = new MovementState();
        pushed.copyFrom(src);
        pushed.velX = impulse.getX();
        pushed.velY = impulse.getY();
        pushed.velZ = impulse.getZ();
        pushed.branchIdentifier = pushed.branchIdentifier != null ? pushed.branchIdentifier + "+velocity" : "velocity";
        dst.add(pushed);
    }
}
