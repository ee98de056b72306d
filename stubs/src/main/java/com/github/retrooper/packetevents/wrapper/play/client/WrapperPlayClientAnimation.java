// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientAnimation extends PacketWrapper<WrapperPlayClientAnimation> {
    /**
     * Has no getter here, unlike the library's getHand.
     */
    private InteractionHand hand;

    public WrapperPlayClientAnimation(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientAnimation(InteractionHand hand) {
        super(PacketType.Play.Client.ANIMATION);
        this.hand = hand;
    }
}
