// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.entity.type.EntityType (in-memory test server).
package com.github.retrooper.packetevents.protocol.entity.type;

public interface EntityType {
}
