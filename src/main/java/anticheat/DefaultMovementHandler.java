/*
 * Turns one player input into a traffic context: the two-argument run builds a target location
 * from the input's coordinates and angles in the player's world, a source location from the last
 * client position and a movement context, then passes them to the five-argument run, which hands
 * everything to the MovementTickProcessor created in the constructor.
 */
package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * <p>Default {@link MovementHandler}: builds the locations and movement
 * context for an input and delegates to {@link MovementTickProcessor}.</p>
 */
public final class DefaultMovementHandler implements MovementHandler {

    private final Main plugin;
    private final MovementTickProcessor processor;

    public DefaultMovementHandler(Main plugin) {
        this.plugin = plugin;
        this.processor = new MovementTickProcessor(plugin);
    }

    @Override
    public TrafficContext run(PlayerData data, PlayerInput input) {
        // Null data or input yields an empty built context and never reaches the processor.
        if (data == null || input == null) {
            return TrafficContext.builder().build();
        }
        Player bukkitPlayer = data.getPlayer();
        Location toLoc = bukkitPlayer != null && bukkitPlayer.getWorld() != null
                ? new Location(bukkitPlayer.getWorld(),
                input.x(), input.y(), input.z(),
                input.yaw(), input.pitch())
                : null;
        // Until a client position has been recorded, or when no target location exists, from and
        // to are the same location.
        Location fromLoc = toLoc;
        if (data.lastClient().initialized && toLoc != null) {
            fromLoc = new Location(toLoc.getWorld(),
                    data.lastClient().x, data.lastClient().y, data.lastClient().z,
                    data.lastClient().yaw, data.lastClient().pitch);
        }
        // Without a Bukkit player, ctx is null and both locations are null too, and the processor
        // receives all three as null.
        MovementContext4 ctx = bukkitPlayer != null
                ? MovementContext4.create(bukkitPlayer, data,
                input.timestampPacket(), false, false, false)
                : null;
        return run(data, input, fromLoc, toLoc, ctx);
    }

    @Override
    public TrafficContext run(PlayerData data,
                              PlayerInput input,
                              Location from,
                              Location to,
                              MovementContext4 ctx) {
        return processor.process(data, input, from, to, ctx);
    }

    /** Delegates to {@link MovementTickProcessor#assemble}. */
    public static TrafficContext assemble(
            PlayerInput input,
            PlayerState before,
            double clientDx, double clientDy, double clientDz,
            DeviationVerdict result,
            boolean sneaking,
            boolean sprinting,
            boolean swimming,
            MovementDelta uncertainty) {
        return MovementTickProcessor.assemble(
                input, before, clientDx, clientDy, clientDz,
                result, sneaking, sprinting, swimming, uncertainty);
    }
}
