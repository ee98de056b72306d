/*
 * Keeps per-player packet timing statistics keyed by UUID, updated by recordPacketArrival and read
 * by two methods that turn them into movement tolerances. Each arrival folds the gap since the
 * previous packet into exponential averages of the gap and of its distance from 50 ms.
 * getPacketJitterFactor maps the smoothed deviation to a small allowance, and getMovementTickScale
 * maps the latest gap to a multiplier. Each state is locked on itself while read or written;
 * cleanup discards it.
 */
package anticheat;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PacketTimingTracker {

    private static final ConcurrentHashMap<UUID, PacketState> statesByUuid = new ConcurrentHashMap<>();

    public static class PacketState {
        public long lastPacketTimestamp = System.currentTimeMillis();
        public long packetDeltaMs = 50;
        public long lastPacketDeltaMs = 50;
        public double jitterVariance = 0.0;
        public int bufferedPackets = 0;
    }

    public static void recordPacketArrival(PlayerData data) {
        recordPacketArrival(data, System.currentTimeMillis());
    }

    public static void recordPacketArrival(PlayerData data, long timestamp) {
        if (data == null) return;
        UUID uuid = data.getUuid();
        if (uuid == null) return;

        PacketState state = statesByUuid.computeIfAbsent(uuid, k -> new PacketState());
        
        synchronized (state) {
            // A non-positive timestamp falls back to the wall clock.
            long now = timestamp > 0 ? timestamp : System.currentTimeMillis();
            long delta = now - state.lastPacketTimestamp;
            state.lastPacketTimestamp = now;

            // Gaps that are zero, negative or a second or longer leave the averages unchanged, but
            // the timestamp still advances.
            if (delta > 0 && delta < 1000L) {
                state.lastPacketDeltaMs = delta;
                state.packetDeltaMs = (long) (state.packetDeltaMs * 0.8 + delta * 0.2);
                

                double jitterMs = Math.abs(delta - 50.0);
                state.jitterVariance = state.jitterVariance * 0.9 + jitterMs * 0.1;
            }
            state.bufferedPackets++;
        }
    }

    public static double getPacketJitterFactor(PlayerData data) {
        if (data == null || data.getUuid() == null) return 0.0;
        PacketState state = statesByUuid.get(data.getUuid());
        if (state == null) return 0.0;

        synchronized (state) {

            if (state.jitterVariance > 40.0) {
                // Ramps linearly above 40 and caps at 0.15, e.g. variance 70 gives (70 − 40) / 200
                // = 0.15.
                return Math.min(0.15, (state.jitterVariance - 40.0) / 200.0);
            }
            return 0.0;
        }
    }

    public static double getMovementTickScale(PlayerData data) {

        if (data == null || data.getUuid() == null) return 1.0;
        PacketState state = statesByUuid.get(data.getUuid());
        if (state == null) return 1.0;

        synchronized (state) {

            if (state.lastPacketDeltaMs > 65) {
                // Example: a 120 ms gap gives 2.4; the ratio is clamped to [1, 3].
                return Math.min(3.0, Math.max(1.0, state.lastPacketDeltaMs / 50.0));
            }
            return 1.0;
        }
    }

    public static void cleanup(UUID uuid) {
        statesByUuid.remove(uuid);
    }
}
