// Stand-in host hook: the in-memory registry of players who joined through the Bedrock proxy (read by the Floodgate stand-in).
package standin.packets;

import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.floodgate.util.InputMode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BedrockHost {
    private static final Map<UUID, FloodgatePlayer> PLAYERS = new ConcurrentHashMap<>();

    private BedrockHost() {
    }

    /** name is the Bedrock player's name (kept by the real proxy, unused here); inputMode: 0 unknown, 1 keyboard/mouse, 2 touch, 3 controller, 4 VR (org.geysermc.floodgate.util.InputMode order). */
    public static void join(UUID uuid, String name, int inputMode) {
        PLAYERS.put(uuid, new FloodgatePlayer(InputMode.values()[inputMode]));
    }

    /** The proxy's id for a Bedrock player: zero high bits, the low bits from the player's Xbox id (here made from the name). */
    public static UUID uuidFor(String name) {
        return new UUID(0L, 0x0009_0000_0000_0000L | Integer.toUnsignedLong(name.toLowerCase(java.util.Locale.ROOT).hashCode()));
    }

    public static void leave(UUID uuid) {
        PLAYERS.remove(uuid);
    }

    public static FloodgatePlayer player(UUID uuid) {
        return uuid == null ? null : PLAYERS.get(uuid);
    }
}
