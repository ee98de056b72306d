// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSettings (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientSettings extends PacketWrapper<WrapperPlayClientSettings> {
    private int viewDistance;

    /**
     * Unlike PacketEvents, this class never assigns viewDistance.
     */
    public WrapperPlayClientSettings(PacketReceiveEvent event) {
        super(event);
    }

    public int getViewDistance() {
        return viewDistance;
    }
}
