// Stand-in for Floodgate's org.geysermc.floodgate.api.FloodgateApi (in-memory test server).
package org.geysermc.floodgate.api;

import org.geysermc.floodgate.api.player.FloodgatePlayer;
import standin.packets.BedrockHost;

import java.util.UUID;

/**
 * Floodgate's FloodgateApi is an interface; this stub is a final class.
 */
public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return BedrockHost.player(uuid) != null;
    }

    public FloodgatePlayer getPlayer(UUID uuid) {
        return BedrockHost.player(uuid);
    }
}
