// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientClientStatus extends PacketWrapper<WrapperPlayClientClientStatus> {
    private Action action;

    public WrapperPlayClientClientStatus(PacketReceiveEvent event) {
        super(event);
    }

    public Action getAction() {
        return action;
    }

    /**
     * Only one of the library's status actions exists here.
     */
    public enum Action {
        OPEN_INVENTORY_ACHIEVEMENT
    }
}
