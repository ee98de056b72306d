// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.player.ClientVersion (in-memory test server).
package com.github.retrooper.packetevents.protocol.player;

public enum ClientVersion {
    /**
     * Only one client version exists here, unlike the library's full list.
     */
    V_1_21_4(769);

    private final int protocolVersion;

    ClientVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }
}
