/*
 * Claims ground and air movement ticks that are not riptide, vehicle or elytra, and hands the
 * whole prediction to DeviationReporter.predict.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Dispatches to the shared ground/air reference path.
 */
public final class GroundAirPredictor implements Check2 {

    public GroundAirPredictor() {}

    public GroundAirPredictor(SimulationEngine ignored) {}

    @Override public MovementDomain domain() { return MovementDomain.GROUND_AIR; }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        return GroundAirEligibility.isEligible(player, state);
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data, Location from, Location to, PlayerState before) {
        return DeviationReporter.predict(player, data, from, to, before);
    }

    private static final class GroundAirEligibility {

        /**
         * The live player flags are checked first, then the captured state. A null state leaves a
         * player that passed the first check eligible, and a null player and a null state together
         * are also eligible.
         */
        private static boolean isEligible(Player player, PlayerState state) {
            if (player != null && (player.isRiptiding() || PlayerModes.inVehicle(player) || player.isGliding())) {
                return false;
            }
            return state == null || (!state.riptiding && !state.inVehicle && !state.gliding);
        }
    }
}
