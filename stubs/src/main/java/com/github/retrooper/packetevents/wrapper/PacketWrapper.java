// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.PacketWrapper (in-memory test server).
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A packet as plain field values. Built from values it holds them; built from an event it copies the
 * fields of the packet the event carries and becomes that event's packet (so setters reach the client).
 * Subclass fields carry no initialisers, so the values copied here survive the subclass constructor.
 */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;

    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    protected PacketWrapper(ProtocolPacketEvent event) {
        this.packetType = event.getPacketType();
        PacketWrapper<?> source = event.getLastUsedWrapper();
        if (source != null && source != this && source.getClass() == getClass()) {
            copyFields(source);
        }
        event.setLastUsedWrapper(this);
    }

    private void copyFields(PacketWrapper<?> source) {
        for (Class<?> c = getClass(); c != PacketWrapper.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    f.set(this, f.get(source));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot copy packet field " + f, e);
                }
            }
        }
    }

    public PacketTypeCommon getPacketTypeData() {
        return packetType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + packetType + "]";
    }
}
