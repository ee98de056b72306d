// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPing extends PacketWrapper<WrapperPlayServerPing> {
    private int id;

    /**
     * Unlike PacketEvents, this class reads no id from the event.
     */
    public WrapperPlayServerPing(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerPing(int id) {
        super(PacketType.Play.Server.PING);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
