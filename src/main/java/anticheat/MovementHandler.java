package anticheat;

import org.bukkit.Location;

/**
 * <p>The movement-validation contract.</p>
 */
public interface MovementHandler {

    /**
     * Run the movement pipeline for a single input.
     *
     * @param data    per-player state bucket
     * @param input   normalized input snapshot for the current tick
     * @return the assembled traffic context
     */
    TrafficContext run(PlayerData data, PlayerInput input);

    /**
     * Run the movement pipeline with explicit before/after locations and
     * movement context.
     */
    TrafficContext run(PlayerData data,
                       PlayerInput input,
                       Location from,
                       Location to,
                       MovementContext4 ctx);
}
