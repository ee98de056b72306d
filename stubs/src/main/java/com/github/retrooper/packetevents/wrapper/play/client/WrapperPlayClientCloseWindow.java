// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCloseWindow (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientCloseWindow extends PacketWrapper<WrapperPlayClientCloseWindow> {
    /**
     * Has no getter, unlike the library's getWindowId.
     */
    private int windowId;

    public WrapperPlayClientCloseWindow(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientCloseWindow(int windowId) {
        super(PacketType.Play.Client.CLOSE_WINDOW);
        this.windowId = windowId;
    }
}
