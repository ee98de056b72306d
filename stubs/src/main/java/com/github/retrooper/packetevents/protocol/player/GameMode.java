// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.player.GameMode (in-memory test server).
package com.github.retrooper.packetevents.protocol.player;

public enum GameMode {
    SURVIVAL
}
