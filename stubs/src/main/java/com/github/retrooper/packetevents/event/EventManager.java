// Stand-in for PacketEvents' com.github.retrooper.packetevents.event.EventManager (in-memory test server).
package com.github.retrooper.packetevents.event;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {
    private final Map<PacketListenerPriority, List<PacketListenerCommon>> listeners =
            new EnumMap<>(PacketListenerPriority.class);

    public EventManager() {
        for (PacketListenerPriority p : PacketListenerPriority.values()) {
            listeners.put(p, new CopyOnWriteArrayList<>());
        }
    }

    /** Registers a plain listener at a priority; the returned handle unregisters it. */
    public PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        PacketListenerCommon handle = new PacketListenerCommon() {
            @Override
            public void onPacketReceive(PacketReceiveEvent event) {
                listener.onPacketReceive(event);
            }

            @Override
            public void onPacketSend(PacketSendEvent event) {
                listener.onPacketSend(event);
            }
        };
        // A null priority is filed under NORMAL.
        handle.priority = priority == null ? PacketListenerPriority.NORMAL : priority;
        listeners.get(handle.priority).add(handle);
        return handle;
    }

    public void unregisterListener(PacketListenerCommon listener) {
        if (listener == null) return;
        for (List<PacketListenerCommon> list : listeners.values()) {
            list.remove(listener);
        }
    }

    /** Fires to every listener, LOWEST first, MONITOR last (host side). */
    public void callEvent(ProtocolPacketEvent event) {
        for (PacketListenerPriority p : PacketListenerPriority.values()) {
            for (PacketListenerCommon l : listeners.get(p)) {
                try {
                    if (event instanceof PacketReceiveEvent r) l.onPacketReceive(r);
                    else if (event instanceof PacketSendEvent s) l.onPacketSend(s);
                } catch (RuntimeException e) {
                    // A listener's runtime exception is printed to standard error and dispatch
                    // goes on to the next listener; other throwables are not caught.
                    System.err.println("[packets] listener failed on " + event.getPacketType() + ": " + e);
                }
            }
        }
    }
}
