package anticheat;

import java.util.List;

/**
 * Emits sprint-state candidates.
 *
 * The resolved sprint state is true when the context flag, the
 * server-snapshot declared sprint ({@code data.isLastDeclaredSprint()})
 * or the live player state says the player is sprinting.
 *
 * Moving backwards always yields a single non-sprinting candidate.
 * On the ground, with active directional input the candidates are
 * the resolved state and no sprint; without input both sprint
 * states are tried. In the air only the resolved state is emitted.
 */
public final class SprintBrancher implements MoveBranch {

    @Override
    public void branch(MovementContext2 ctx, MovementState previous, List<MovementState> out) {
        if (previous == null || out == null) {
            return;
        }
        if (previous.forward < 0) {
            MovementState noSprint = new MovementState();
            noSprint.copyFrom(previous);
            noSprint.sprint = false;
            out.add(noSprint);
            return;
        }

        // Resolve the sprint state for this tick from the context
        // flag, the data snapshot or the live player state.
        boolean bukkitSprinting = ctx != null
                && (ctx.sprinting
                || (ctx.data != null && ctx.data.isLastDeclaredSprint())
                || (ctx.player != null && ctx.player.isSprinting()));
        boolean onGround = ctx != null && (ctx.onGround
                || (ctx.data != null && ctx.data.isActuallyOnGround()));

        boolean[] sprintCandidates;
        if (onGround) {
            // With directional input: declared sprint tries sprinting
            // first, otherwise the resolved state; no-sprint is always
            // the second candidate. Without input both states are tried.
            boolean hasInput = ctx != null && ctx.data != null && ctx.data.hasActiveDirectionalInput();
            if (hasInput && ctx.data.isLastDeclaredSprint()) {
                sprintCandidates = new boolean[] {true, false};
            } else if (hasInput) {
                sprintCandidates = new boolean[] {bukkitSprinting, false};
            } else {
                sprintCandidates = new boolean[] {false, true};
            }
        } else {
            // Airborne: one candidate matching the resolved state.
            sprintCandidates = new boolean[] {bukkitSprinting};
        }

        for (boolean sprinted : sprintCandidates) {
            MovementState clone = new MovementState();
            clone.copyFrom(previous);
            clone.sprint = sprinted;
            out.add(clone);
        }
    }
}
