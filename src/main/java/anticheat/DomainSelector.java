package anticheat;

import org.bukkit.entity.Player;

/**
 * Picks the movement regime of a tick, most specific first: vehicle, riptide, elytra, lava,
 * water, then plain ground/air. The Java predictors' own {@code accepts} decide each regime;
 * the blocks at the player's body tell lava from water.
 */
public final class DomainSelector {

    private static final Check2 RIPTIDE = new RiptidePredictor();
    private static final Check2 ELYTRA = new ElytraPredictor2();
    private static final Check2 LIQUID = new LiquidPrediction(false);

    private DomainSelector() {}

    public static MovementDomain select(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        boolean inVehicle = player != null ? (player.isInsideVehicle() || PlayerModes.inVehicle(player))
                : state != null && state.inVehicle;
        if (inVehicle) return MovementDomain.VEHICLE;
        if (RIPTIDE.accepts(player, data, input, state)) return MovementDomain.RIPTIDE;
        if (ELYTRA.accepts(player, data, input, state)) return MovementDomain.ELYTRA;

        WorldCache world = data != null ? data.getWorldCache() : null;
        boolean inLava = false;
        boolean inWater = false;
        if (world != null && input != null && input.hasPos()) {
            int x = (int) Math.floor(input.x());
            int y = (int) Math.floor(input.y());
            int z = (int) Math.floor(input.z());
            inLava = world.isFluid(x, y, z, true) || world.isFluid(x, y + 1, z, true);
            inWater = world.isFluid(x, y, z, false) || world.isFluid(x, y + 1, z, false);
        }
        if (inLava) return MovementDomain.LAVA;
        if (inWater || LIQUID.accepts(player, data, input, state)) return MovementDomain.WATER;
        return MovementDomain.GROUND_AIR;
    }
}
