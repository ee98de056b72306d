// Stand-in for PacketEvents' com.github.retrooper.packetevents.PacketEventsAPI (in-memory test server).
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;

/**
 * Concrete here; PacketEvents' own API class is abstract, implemented per platform.
 */
public final class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager = new PlayerManager();

    PacketEventsAPI() {
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
