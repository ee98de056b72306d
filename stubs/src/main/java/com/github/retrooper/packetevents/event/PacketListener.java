// Stand-in for PacketEvents' com.github.retrooper.packetevents.event.PacketListener (in-memory test server).
package com.github.retrooper.packetevents.event;

public interface PacketListener {
    default void onPacketReceive(PacketReceiveEvent event) {
    }

    default void onPacketSend(PacketSendEvent event) {
    }
}
