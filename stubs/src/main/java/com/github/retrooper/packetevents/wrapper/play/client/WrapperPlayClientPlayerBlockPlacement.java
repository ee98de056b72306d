// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper<WrapperPlayClientPlayerBlockPlacement> {
    private InteractionHand hand;
    private Vector3i blockPosition;
    private BlockFace face;
    private Vector3f cursorPosition;

    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) {
        super(event);
    }

    /**
     * Takes four values; the library's constructor also takes the held item, an inside-block flag
     * and a sequence number.
     */
    public WrapperPlayClientPlayerBlockPlacement(InteractionHand hand, Vector3i blockPosition, BlockFace face, Vector3f cursorPosition) {
        super(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT);
        this.hand = hand;
        this.blockPosition = blockPosition;
        this.face = face;
        this.cursorPosition = cursorPosition;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public BlockFace getFace() {
        return face;
    }

    public Vector3f getCursorPosition() {
        return cursorPosition;
    }
}
