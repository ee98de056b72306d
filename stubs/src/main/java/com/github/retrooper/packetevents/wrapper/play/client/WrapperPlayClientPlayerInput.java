// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerInput extends PacketWrapper<WrapperPlayClientPlayerInput> {
    private boolean forward;
    private boolean backward;
    private boolean left;
    private boolean right;
    private boolean shift;
    private boolean sprint;

    /**
     * Unlike PacketEvents, which reads the flags from the packet here, this class sets its fields
     * only in the other constructor.
     */
    public WrapperPlayClientPlayerInput(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientPlayerInput(boolean forward, boolean backward, boolean left, boolean right, boolean shift, boolean sprint) {
        super(com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Client.PLAYER_INPUT);
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
        this.shift = shift;
        this.sprint = sprint;
    }

    public boolean isForward() {
        return forward;
    }

    public boolean isBackward() {
        return backward;
    }

    public boolean isLeft() {
        return left;
    }

    public boolean isRight() {
        return right;
    }

    public boolean isShift() {
        return shift;
    }

    public boolean isSprint() {
        return sprint;
    }
}
