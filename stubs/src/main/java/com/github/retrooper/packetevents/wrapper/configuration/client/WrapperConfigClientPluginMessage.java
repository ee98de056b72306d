// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage (in-memory test server).
package com.github.retrooper.packetevents.wrapper.configuration.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperConfigClientPluginMessage extends PacketWrapper<WrapperConfigClientPluginMessage> {
    private String channelName;
    private byte[] data;

    /**
     * Its fields are only ever filled by copying a same-class wrapper carried by the event.
     */
    public WrapperConfigClientPluginMessage(PacketReceiveEvent event) {
        super(event);
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }
}
