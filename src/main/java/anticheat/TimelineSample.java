/*
 * Numbered movement record with location and time, plus transaction id, ping, horizontal collision
 * and sneak/swim state.
 */
package anticheat;

import org.bukkit.Location;

public record TimelineSample(
        long sequence,
        Location location,
        long timestamp,
        int transactionId,
        int ping,
        boolean horizontalCollision,
        boolean sneaking,
        boolean swimming) {
}
