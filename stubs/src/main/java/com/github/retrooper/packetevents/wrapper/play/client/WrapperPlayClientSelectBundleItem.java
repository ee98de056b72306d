// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientSelectBundleItem extends PacketWrapper<WrapperPlayClientSelectBundleItem> {
    private int selectedItemIndex;

    /**
     * Unlike PacketEvents, this class never assigns selectedItemIndex.
     */
    public WrapperPlayClientSelectBundleItem(PacketReceiveEvent event) {
        super(event);
    }

    public int getSelectedItemIndex() {
        return selectedItemIndex;
    }
}
