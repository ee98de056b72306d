// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.entity.data.EntityData (in-memory test server).
package com.github.retrooper.packetevents.protocol.entity.data;

/** One metadata entry of an entity: slot index, value type and value. */
public class EntityData<T> {
    private final int index;
    private final EntityDataType<T> type;
    private final T value;

    public EntityData(int index, EntityDataType<T> type, T value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public EntityDataType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }
}
