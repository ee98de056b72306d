// Stand-in for PacketEvents' com.github.retrooper.packetevents.manager.player.PlayerManager (in-memory test server).
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import standin.packets.PacketHost;

/**
 * Both methods go to the in-memory host for the player object, not to a network channel.
 */
public final class PlayerManager {
    public User getUser(Object player) {
        return PacketHost.user(player);
    }

    public void sendPacket(Object player, PacketWrapper<?> wrapper) {
        PacketHost.send(player, wrapper);
    }
}
