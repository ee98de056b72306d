package anticheat;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Per-player state. One instance per online player, created on join and dropped on quit.
 */
public final class PlayerData {
    private final Player player;
    private final UUID uuid;

    public PlayerData(Player player) {
        this.player = player;
        this.uuid = player != null ? player.getUniqueId() : null;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getUuid() {
        return uuid;
    }
}
