// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.entity.data.EntityDataType (in-memory test server).
package com.github.retrooper.packetevents.protocol.entity.data;

/**
 * Holds only a name, without the library's value reader and writer.
 */
public class EntityDataType<T> {
    private final String name;

    EntityDataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
