// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes (in-memory test server).
package com.github.retrooper.packetevents.protocol.entity.data;

/**
 * Only two types are defined; the library has many more.
 */
public final class EntityDataTypes {
    public static final EntityDataType<Byte> BYTE = new EntityDataType<>("byte");
    public static final EntityDataType<Float> FLOAT = new EntityDataType<>("float");

    private EntityDataTypes() {
    }
}
