// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityHeadLook extends PacketWrapper<WrapperPlayServerEntityHeadLook> {
    private int entityId;
    private float headYaw;

    /**
     * Unlike PacketEvents, this reads nothing from the event and has no getters.
     */
    public WrapperPlayServerEntityHeadLook(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerEntityHeadLook(int entityId, float headYaw) {
        super(PacketType.Play.Server.ENTITY_HEAD_LOOK);
        this.entityId = entityId;
        this.headYaw = headYaw;
    }
}
