// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Built from a PacketSendEvent, windowId, actionId and accepted keep their defaults (0, 0, false)
 * in this stub. PacketEvents decodes them from the packet.
 */
public class WrapperPlayServerWindowConfirmation extends PacketWrapper<WrapperPlayServerWindowConfirmation> {
    private int windowId;
    private short actionId;
    private boolean accepted;

    public WrapperPlayServerWindowConfirmation(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerWindowConfirmation(int windowId, short actionId, boolean accepted) {
        super(PacketType.Play.Server.WINDOW_CONFIRMATION);
        this.windowId = windowId;
        this.actionId = actionId;
        this.accepted = accepted;
    }

    public int getWindowId() {
        return windowId;
    }

    public short getActionId() {
        return actionId;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
