package anticheat;

import org.bukkit.entity.Player;

/**
 * Base of the global (one instance for all players) checks: each names itself and its category,
 * and handles the event or context it is handed for one player.
 */
public abstract class AbstractCheck {

    protected AbstractCheck() {}

    public abstract String getCheckName();

    public abstract String getCategory();

    public abstract void handleCheck(Player player, PlayerData data, Object event);
}
