// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.ConnectionState (in-memory test server).
package com.github.retrooper.packetevents.protocol;

public enum ConnectionState {
    PLAY
}
