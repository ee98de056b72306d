// Stand-in for PacketEvents' com.github.retrooper.packetevents.event.ProtocolPacketEvent (in-memory test server).
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A packet passing through: it carries the wrapper the host built (or the last one a listener read). */
public abstract class ProtocolPacketEvent {
    private final Object player;
    private final User user;
    private final PacketTypeCommon packetType;
    private final long timestamp = System.currentTimeMillis();
    private PacketWrapper<?> lastUsedWrapper;
    private boolean cancelled;

    /**
     * The packet type is read from the wrapper here, where the library decodes it from the packet
     * id in the bytes.
     */
    protected ProtocolPacketEvent(Object player, User user, PacketWrapper<?> wrapper) {
        this.player = player;
        this.user = user;
        this.packetType = wrapper.getPacketTypeData();
        this.lastUsedWrapper = wrapper;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    public User getUser() {
        return user;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public PacketWrapper<?> getLastUsedWrapper() {
        return lastUsedWrapper;
    }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) {
        this.lastUsedWrapper = wrapper;
    }
}
