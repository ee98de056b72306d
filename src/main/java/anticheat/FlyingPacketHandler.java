package anticheat;

import com.alpha.novaac.Main;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.entity.Player;

/**
 * Brackets each client tick with the client's tick-end packet (clients from 1.21.2 on send one at
 * the end of every tick) and counts the movement packets sent since the last one. A vanilla client
 * sends one movement packet per tick after its actions, plus one answer to each teleport, so two
 * or more movement packets before an attack in the same tick cannot come from it.
 */
public final class FlyingPacketHandler {

    /** First protocol with the client tick-end packet (1.21.2). */
    private static final int TICK_END_PROTOCOL = 768;

    /** Keyed weakly by the player object, so a state goes away with the session that made it. */
    private static final Map<Player, TickState> states = Collections.synchronizedMap(new WeakHashMap<>());

    private FlyingPacketHandler() {
    }

    public static void onFlyingPacket(Main main, Player player, PlayerData data, int protocol, boolean bedrock, long now) {
        if (player == null) return;
        TickState state = states.computeIfAbsent(player, k -> new TickState());
        synchronized (state) {
            state.bracketed = !bedrock && protocol >= TICK_END_PROTOCOL && state.tickEndSeen;
            if (state.teleportAnswers > 0) {
                // The position answer to a teleport is sent outside the tick.
                state.teleportAnswers--;
                return;
            }
            state.flyingSinceTickEnd++;
        }
    }

    public static void onTickEndPacket(Main main, Player player, PlayerData data, int protocol, boolean bedrock, long now) {
        if (player == null) return;
        TickState state = states.computeIfAbsent(player, k -> new TickState());
        synchronized (state) {
            state.tickEndSeen = true;
            state.bracketed = !bedrock && protocol >= TICK_END_PROTOCOL;
            state.flyingSinceTickEnd = 0;
            state.teleportAnswers = 0;
        }
    }

    /** The client confirmed a teleport: its next movement packet answers it and is not counted. */
    public static void noteTeleportAck(Player player) {
        if (player == null) return;
        TickState state = states.computeIfAbsent(player, k -> new TickState());
        synchronized (state) {
            state.teleportAnswers++;
        }
    }

    /**
     * Movement packets counted since the client's last tick end; 0 for clients without tick-end
     * packets and during a grace period.
     */
    public static int flyingSinceTickEnd(Player player) {
        if (player == null) return 0;
        TickState state = states.get(player);
        if (state == null) return 0;
        synchronized (state) {
            if (!state.bracketed || System.currentTimeMillis() < state.graceUntil) return 0;
            return state.flyingSinceTickEnd;
        }
    }

    /**
     * After a respawn or world change the client re-sends its position outside the normal tick
     * order; the count is not trusted for {@code millis}.
     */
    public static void grace(Player player, long millis) {
        if (player == null) return;
        TickState state = states.computeIfAbsent(player, k -> new TickState());
        synchronized (state) {
            state.graceUntil = Math.max(state.graceUntil, System.currentTimeMillis() + Math.max(0L, millis));
            state.flyingSinceTickEnd = 0;
            state.teleportAnswers = 0;
        }
    }

    private static final class TickState {
        boolean tickEndSeen;
        boolean bracketed;
        int flyingSinceTickEnd;
        int teleportAnswers;
        long graceUntil;
    }
}
