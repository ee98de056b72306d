// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.player.InteractionHand (in-memory test server).
package com.github.retrooper.packetevents.protocol.player;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
