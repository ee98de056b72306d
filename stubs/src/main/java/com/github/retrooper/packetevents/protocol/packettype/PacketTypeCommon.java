// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon (in-memory test server).
package com.github.retrooper.packetevents.protocol.packettype;

/** Any packet type constant (PacketType.Play.Client.*, PacketType.Play.Server.*, ...). */
public interface PacketTypeCommon {
}
