// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityRelativeMove extends PacketWrapper<WrapperPlayServerEntityRelativeMove> {
    private int entityId;
    private double deltaX;
    private double deltaY;
    private double deltaZ;
    private boolean onGround;

    /**
     * Unlike PacketEvents, this reads nothing from the event, and onGround is stored without an
     * isOnGround getter.
     */
    public WrapperPlayServerEntityRelativeMove(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerEntityRelativeMove(int entityId, double deltaX, double deltaY, double deltaZ, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE);
        this.entityId = entityId;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.onGround = onGround;
    }

    public int getEntityId() {
        return entityId;
    }

    public double getDeltaX() {
        return deltaX;
    }

    public double getDeltaY() {
        return deltaY;
    }

    public double getDeltaZ() {
        return deltaZ;
    }
}
