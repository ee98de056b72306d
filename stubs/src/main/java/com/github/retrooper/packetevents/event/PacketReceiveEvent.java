// Stand-in for PacketEvents' com.github.retrooper.packetevents.event.PacketReceiveEvent (in-memory test server).
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketReceiveEvent extends ProtocolPacketEvent {
    /**
     * Takes an already filled wrapper, not raw packet bytes as the library does.
     */
    public PacketReceiveEvent(Object player, User user, PacketWrapper<?> wrapper) {
        super(player, user, wrapper);
    }
}
