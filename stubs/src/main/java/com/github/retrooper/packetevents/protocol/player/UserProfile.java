// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.player.UserProfile (in-memory test server).
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

public class UserProfile {
    private final UUID uuid;
    /**
     * The name is stored but, unlike the library's profile, has no getter.
     */
    private final String name;

    public UserProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }
}
