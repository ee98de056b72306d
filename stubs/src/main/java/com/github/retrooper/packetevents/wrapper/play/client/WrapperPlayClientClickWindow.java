// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientClickWindow extends PacketWrapper<WrapperPlayClientClickWindow> {
    private int windowId;
    private int slot;
    private int button;
    private WindowClickType windowClickType;

    public WrapperPlayClientClickWindow(PacketReceiveEvent event) {
        super(event);
    }

    /**
     * Takes only four values, while the library's constructor also takes a state id, changed slots
     * and the carried item.
     */
    public WrapperPlayClientClickWindow(int windowId, int slot, int button, WindowClickType windowClickType) {
        super(PacketType.Play.Client.CLICK_WINDOW);
        this.windowId = windowId;
        this.slot = slot;
        this.button = button;
        this.windowClickType = windowClickType;
    }

    public int getWindowId() {
        return windowId;
    }

    public int getSlot() {
        return slot;
    }

    public int getButton() {
        return button;
    }

    public WindowClickType getWindowClickType() {
        return windowClickType;
    }

    /**
     * Holds only three of the library's click kinds.
     */
    public enum WindowClickType {
        PICKUP, QUICK_MOVE, SWAP
    }
}
