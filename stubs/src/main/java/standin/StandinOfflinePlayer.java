// Stand-in host: a player known by name or id who is not online on the in-memory server.
package standin;

import java.util.UUID;
import org.bukkit.BanList;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Offline player backed by the server's ban, op and join records; unlike a real server, never
 * whitelisted, with both play times 0.
 */
final class StandinOfflinePlayer implements OfflinePlayer {
    private final StandinServer server;
    private final String name;
    private final UUID uuid;

    StandinOfflinePlayer(StandinServer server, String name, UUID uuid) { this.server = server; this.name = name; this.uuid = uuid; }

    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isBanned() { return name != null && server.getBanList(BanList.Type.NAME).isBanned(name); }
    @Override public boolean isOp() { return server.isOpName(name); }
    @Override public void setOp(boolean value) { server.setOpName(name, value); }
    @Override public boolean isWhitelisted() { return false; }
    @Override public Player getPlayer() { return server.getPlayer(uuid); }
    @Override public long getFirstPlayed() { return 0; }
    @Override public long getLastPlayed() { return 0; }
    @Override public boolean hasPlayedBefore() { return server.hasPlayed(uuid); }
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer && uuid.equals(((OfflinePlayer) o).getUniqueId()); }
    @Override public int hashCode() { return uuid.hashCode(); }
}
