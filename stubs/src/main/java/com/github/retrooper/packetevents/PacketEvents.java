// Stand-in for PacketEvents' com.github.retrooper.packetevents.PacketEvents (in-memory test server).
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static final PacketEventsAPI API = new PacketEventsAPI();

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return API;
    }
}
