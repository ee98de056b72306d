// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    private int[] entityIds;

    /**
     * Unlike PacketEvents, this reads nothing from the event and has no getEntityIds.
     */
    public WrapperPlayServerDestroyEntities(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        super(PacketType.Play.Server.DESTROY_ENTITIES);
        this.entityIds = entityIds;
    }
}
