// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.UUID;

public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
    private UUID[] profileIds;

    /**
     * Unlike PacketEvents, this reads nothing from the event and has no getters.
     */
    public WrapperPlayServerPlayerInfoRemove(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerPlayerInfoRemove(UUID... profileIds) {
        super(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        this.profileIds = profileIds;
    }
}
