// Stand-in for Floodgate's org.geysermc.floodgate.api.player.FloodgatePlayer (in-memory test server).
package org.geysermc.floodgate.api.player;

import org.geysermc.floodgate.util.InputMode;

/**
 * Floodgate's FloodgatePlayer is an interface; this stub holds only the input mode.
 */
public class FloodgatePlayer {
    private final InputMode inputMode;

    public FloodgatePlayer(InputMode inputMode) {
        this.inputMode = inputMode;
    }

    public InputMode getInputMode() {
        return inputMode;
    }
}
