package anticheat;

import com.alpha.novaac.Main;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

/**
 * Holds the client variant each player joined with (Bedrock, legacy or modern Java, as
 * ProtocolVersionAdapter profiles it) and the movement tolerance multiplier that variant allows.
 */
public class VariantManager {

    private final Map<UUID, Double> multipliers = new ConcurrentHashMap<>();

    public void assignVariant(Player player) {
        if (player == null) {
            return;
        }
        Main plugin = Main.getInstance();
        ProtocolVersionAdapter adapter = plugin != null ? plugin.getProtocolVersionAdapter() : null;
        if (adapter == null) {
            multipliers.remove(player.getUniqueId());
            return;
        }
        ProtocolVersionAdapter.ProtocolProfile profile = adapter.getProfile(player, plugin.getData(player));
        double multiplier = profile != null && Double.isFinite(profile.movementTolerance)
                ? Math.max(1.0, profile.movementTolerance) : 1.0;
        multipliers.put(player.getUniqueId(), multiplier);
    }

    // 1.0 for a player without a variant
    public double getMultiplier(Player player) {
        if (player == null) {
            return 1.0;
        }
        return multipliers.getOrDefault(player.getUniqueId(), 1.0);
    }

    public void removePlayer(Player player) {
        if (player != null) {
            multipliers.remove(player.getUniqueId());
        }
    }
}
