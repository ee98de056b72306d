// Stand-in for PacketEvents' com.github.retrooper.packetevents.event.PacketSendEvent (in-memory test server).
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketSendEvent extends ProtocolPacketEvent {
    /**
     * Built from a filled wrapper rather than from raw outgoing bytes.
     */
    public PacketSendEvent(Object player, User user, PacketWrapper<?> wrapper) {
        super(player, user, wrapper);
    }
}
