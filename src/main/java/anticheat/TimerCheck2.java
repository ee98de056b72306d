/*
 * Feeds flying-packet intervals to TimerCheck.processTimer. For each flying packet from a
 * non-creative player, it takes the packet's timestamp, subtracts the last recorded move-packet
 * time and passes the difference along with ping and ping variance. Disabling the check zeroes the
 * accumulator and resets the packet window, while the second config flag only pauses processing
 * and keeps that state.
 */
package anticheat;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * Packet-rate timer using flying packet inter-arrival times; delegates to {@link anticheat.TimerCheck}.
 */
public final class TimerCheck2 extends Check {

    public TimerCheck2(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString(""));
    }

    @Override
    public String category() {
        return new String(decryptString(""));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPacket(TrafficContext ctx, PacketKind kind, Object wrapper) {
        if (kind != PacketKind.FLYING || data == null || plugin() == null) {
            return;
        }
        // A disabled check clears the packet timer state.
        if (!plugin().isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            data.setPacketTimerAccumulator(0.0f);
            data.resetTimerPacketWindow();
            return;
        }
        if (!plugin().getConfig().getBoolean(new String(decryptString("")), true)) {
            return;
        }
        Player player = player();
        if (player == null) {
            return;
        }
        try {
            // Any exception while reading the game mode skips this packet.
            if (Objects.equals(PlayerModes.gameMode(player), GameMode.CREATIVE)) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }
        long lastFly = data.getLastMovePacketTime();
        // Zero means no earlier move packet is recorded, so there is no interval to measure.
        if (lastFly == 0L) {
            return;
        }
        long now = packetTimestamp(wrapper);
        long delta = now - lastFly;
        TimerCheck.processTimer(player, data, delta, data.getPing(), data.getPingVariance(), plugin());
    }

    /**
     * Reflectively calls a no-argument method, whose name is a decoded string, on the wrapper and
     * uses the result when it is a positive Long. Any other result or a reflection failure falls
     * back to the current wall-clock time in milliseconds.
     */
    private static long packetTimestamp(Object wrapper) {
        if (wrapper != null) {
            try {
                Class<?> c = wrapper.getClass();
                Method m = c.getMethod(new String(decryptString("")));
                Object v = m.invoke(wrapper);
                if (v instanceof Long && (Long) v > 0) {
                    return (Long) v;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return System.currentTimeMillis();
    }

    private static byte[] decryptString(String s) {
        byte[] bs = Base64.getDecoder().decode(s);
        // Repeating 16-byte XOR key.
        byte[] key = new byte[16];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) (bs[i] ^ key[i % 16]);
        }
        return bs;
    }
}
