// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientTabComplete extends PacketWrapper<WrapperPlayClientTabComplete> {
    private String text;

    /**
     * Unlike PacketEvents, this class never assigns text.
     */
    public WrapperPlayClientTabComplete(PacketReceiveEvent event) {
        super(event);
    }

    public String getText() {
        return text;
    }
}
