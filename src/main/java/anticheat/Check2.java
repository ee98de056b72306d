package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Per-domain movement predictor: says which movement regime it covers, whether it takes this tick,
 * and the deviation between the client's move and the predicted one.
 */
public interface Check2 {

    MovementDomain domain();

    boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state);

    DeviationVerdict predict(Player player, PlayerData data, Location from, Location to, PlayerState before);
}
