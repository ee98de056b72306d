// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.player.User (in-memory test server).
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import standin.packets.PacketHost;

import java.util.UUID;

/** One connection; made by the host when a player joins. */
public class User {
    private final Object player;
    private final UserProfile profile;
    private final int entityId;
    private final ClientVersion clientVersion;
    /**
     * The state and entity id are fixed at construction; the library's user updates them as the
     * connection proceeds.
     */
    private final ConnectionState connectionState;

    public User(Object player, UserProfile profile, int entityId, ClientVersion clientVersion,
            ConnectionState connectionState) {
        this.player = player;
        this.profile = profile;
        this.entityId = entityId;
        this.clientVersion = clientVersion;
        this.connectionState = connectionState;
    }

    public UUID getUUID() {
        return profile.getUUID();
    }

    public int getEntityId() {
        return entityId;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void sendPacket(PacketWrapper<?> wrapper) {
        PacketHost.send(player, wrapper);
    }
}
