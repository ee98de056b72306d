/*
 * Expands one movement state into one candidate per forward and strafe key pair, adding each
 * pair's input acceleration to the horizontal velocity after rotating it by the player's yaw. The
 * acceleration uses the ground formula when the context or player data reports ground, and the air
 * formula otherwise. It is then scaled down for sneaking and item use. Every candidate copies the
 * source state, records its key pair and is appended to dst.
 */
package anticheat;

import java.util.List;

/**
 * Movement-key branch: one candidate per (forward, strafe) pair the player may have held, with
 * the input acceleration of that pair added to the horizontal velocity. With declared keys
 * (PLAYER_INPUT) the declared pair comes first and only its stuck variants follow; without them
 * every pair is tried.
 */
public final class InputBranch implements MoveBranch {

    private final boolean modernInput;

    public InputBranch(boolean modernInput) {
        this.modernInput = modernInput;
    }

    @Override
    public void branch(MovementContext2 ctx, MovementState src, List<MovementState> dst) {
        // With no source or no output list, no candidates are added.
        if (src == null || dst == null) return;
        PlayerData data = ctx != null ? ctx.data : null;
        boolean known = data != null && data.hasDeclaredInput();
        // Opposite keys cancel: forward held gives 1, backward gives -1, and both or neither give
        // 0.
        int clientForward = known ? (data.isLastDeclaredForward() ? 1 : 0) - (data.isLastDeclaredBackward() ? 1 : 0) : 0;
        int clientStrafe = known ? (data.isLastDeclaredLeft() ? 1 : 0) - (data.isLastDeclaredRight() ? 1 : 0) : 0;
        int[] forwards = MoveInputs.forwardsStuckAware(known, clientForward, modernInput);
        int[] strafes = MoveInputs.strafesStuckAware(known, clientStrafe, modernInput);

        PhysicsMode physics = ctx != null && ctx.physics != null ? ctx.physics : PhysicsMode.MODERN;
        boolean onGround = ctx != null && (ctx.onGround || (data != null && data.isActuallyOnGround()));
        // A missing or non-positive context speed falls back to the base movement speed.
        double speed = ctx != null && ctx.movementSpeed > 0.0 ? ctx.movementSpeed : MovementPhysics.MOVEMENT_SPEED_BASE;
        double slip = ctx != null && ctx.from != null
                ? DeviationReporter.slipperinessAt(ctx.world, ctx.from) : MovementPhysics.NORMAL_BLOCK_SLIPPERINESS;
        double accel = onGround
                ? MovementInput.groundAcceleration(speed, slip, src.sprint)
                : MovementInput.airAcceleration(physics, src.sprint);
        if (src.sneak) accel *= MovementPhysics.SNEAK_SLOWDOWN;
        if (ctx != null && ctx.usingItem) accel *= ItemUseSlowBranch.ITEM_USE_MOVE_MULTIPLIER;

        double rad = Math.toRadians(src.yaw);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        for (int forward : forwards) {
            for (int strafe : strafes) {
                double[] in = MoveInputs.normalized(forward, strafe, modernInput);
                MovementState out = new MovementState();
                out.copyFrom(src);
                out.forward = forward;
                out.strafe = strafe;
                // At yaw 0 (sin 0, cos 1), velX gains in[1]*accel and velZ gains in[0]*accel. At
                // yaw 90, velX gains -in[0]*accel and velZ gains in[1]*accel.
                out.velX = src.velX + (in[1] * cos - in[0] * sin) * accel;
                out.velZ = src.velZ + (in[0] * cos + in[1] * sin) * accel;
                // The idle pair keeps the source identifier, so only pressed-key candidates get an
                // input tag.
                if (forward != 0 || strafe != 0) {
                    out.branchIdentifier = (out.branchIdentifier != null ? out.branchIdentifier + "+" : "")
                            + "input" + forward + "," + strafe;
                }
                dst.add(out);
            }
        }
    }
}
