// Stand-in for PacketEvents' com.github.retrooper.packetevents.event.PacketListenerCommon (in-memory test server).
package com.github.retrooper.packetevents.event;

/** A registered listener: the event manager keeps these per priority. */
public abstract class PacketListenerCommon {
    PacketListenerPriority priority = PacketListenerPriority.NORMAL;

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
