// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientHeldItemChange extends PacketWrapper<WrapperPlayClientHeldItemChange> {
    /**
     * Stored with no getter, unlike the library's getSlot.
     */
    private int slot;

    public WrapperPlayClientHeldItemChange(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientHeldItemChange(int slot) {
        super(PacketType.Play.Client.HELD_ITEM_CHANGE);
        this.slot = slot;
    }
}
