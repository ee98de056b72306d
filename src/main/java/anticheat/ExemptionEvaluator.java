package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Decides whether a move is outside what the movement checks model: checks off, flying or
 * creative/spectator players, gliding, riptide, vehicles, levitation, teleports and world
 * changes, dead players and moves marked exempt on the player's data.
 */
public final class ExemptionEvaluator {

    private final Main plugin;

    public ExemptionEvaluator(Main plugin) {
        this.plugin = plugin;
    }

    /** Whether the move is exempt from the movement checks. */
    public record ExemptionResult(boolean exempt) {
    }

    public ExemptionResult evaluate(Player player, PlayerData data, Location from, Location to) {
        if (plugin != null && !plugin.isAnticheatEnabled()) return new ExemptionResult(true);
        if (player == null || data == null || from == null || to == null) return new ExemptionResult(true);
        if (from.getWorld() != null && to.getWorld() != null && !from.getWorld().equals(to.getWorld())) {
            return new ExemptionResult(true);
        }
        boolean exempt = PlayerModes.isCreativeOrSpectator(player)
                || player.isFlying() || player.getAllowFlight()
                || player.isDead()
                || player.isGliding() || player.isRiptiding()
                || player.isInsideVehicle() || PlayerModes.inVehicle(player)
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || data.isMovementExempt()
                || data.isTeleportExempt() || data.isTeleportSettling();
        return new ExemptionResult(exempt);
    }
}
