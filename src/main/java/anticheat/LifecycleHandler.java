/*
 * Stoppable component that also drops per-player state; shutdown defaults to stop.
 */
package anticheat;

import java.util.UUID;

public interface LifecycleHandler {
    void stop();

    void cleanupPlayer(UUID player);

    default void shutdown() {
        stop();
    }
}
