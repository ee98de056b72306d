package anticheat;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import org.bukkit.entity.Player;

/**
 * Packet-native teleports (PacketEvents). Sends absolute coords, followed by a
 * ping carrying the same id.
 */
public final class TeleportSender {
    // Relative yaw (0x08) + pitch (0x10)
    private static final byte PRESERVE_LOOK_FLAGS = 24;

    private TeleportSender() {
    }

    public static boolean send(Player p, double x, double y, double z, float yaw, float pitch, int teleportId) {
        return send(p, x, y, z, yaw, pitch, teleportId, true);
    }

    /**
     * @param preserveLook true keeps the client's current yaw/pitch;
     *                     false sends the given yaw/pitch as absolute values.
     */
    public static boolean send(Player p, double x, double y, double z, float yaw, float pitch, int teleportId,
            boolean preserveLook) {
        if (p == null || !p.isOnline())
            return false;
        try {
            User user = PacketEvents.getAPI().getPlayerManager().getUser(p);
            if (user == null || user.getConnectionState() != ConnectionState.PLAY) {
                return false;
            }

            final byte relativeFlags;
            float sendYaw = yaw;
            float sendPitch = pitch;
            if (preserveLook) {
                // Relative yaw/pitch with zero deltas leaves the client's look unchanged.
                relativeFlags = PRESERVE_LOOK_FLAGS;
                sendYaw = 0f;
                sendPitch = 0f;
            } else {
                relativeFlags = 0x00;
            }

            WrapperPlayServerPlayerPositionAndLook teleport = new WrapperPlayServerPlayerPositionAndLook(
                    x, y, z, sendYaw, sendPitch,
                    relativeFlags, teleportId, false
            );
            PacketEvents.getAPI().getPlayerManager().sendPacket(p, teleport);
            PacketEvents.getAPI().getPlayerManager().sendPacket(p, new WrapperPlayServerPing(teleportId));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
