/*
 * Tracks each player's ping round trips: server ping packets carry ids issued by a per-player
 * MessageKind clock, and matching client pongs confirm those ids to produce a round-trip time. The
 * constructor starts two repeating tasks that send pings. One pings every online player. The other
 * pings only players whose buffers, air ticks or ping variance cross set limits, at most once per
 * 100 ms each. Every send goes through sendTagged, which also records the id in the player's
 * PlayerData; handleTransaction later records the ack and passes the rtt to PlayerData and the
 * backtrack latency guard. Both maps are concurrent because the scheduled tasks and packet
 * handlers share them, and cleanup drops a player's state here and in the shared trackers.
 */
package anticheat;

import com.alpha.novaac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PingManager {
    private final Main main;
    /**
     * One clock per player UUID, created lazily by clockOf and removed only by cleanup.
     */
    private final ConcurrentHashMap<UUID, MessageKind> clocks = new ConcurrentHashMap<>();
    private static final int highFrequencyTicks = 3;
    private static final int lowFrequencyTicks = 20;
    /**
     * Epoch milliseconds of the last throttled ping per player; only the selective task reads and
     * writes it, and cleanup removes it.
     */
    private final ConcurrentHashMap<UUID, Long> lastHighFrequencyPing = new ConcurrentHashMap<>();

    public PingManager(Main main) {
        this.main = main;
        // Extra pings for players whose state needs tighter latency tracking, at most one per 100 ms.
        EntityTeleporter.runTimer(main, () -> {
            // now is read once per run, before the per-player work is scheduled, so every player
            // in a run is compared against the same instant.
            long now = System.currentTimeMillis();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player == null || !player.isOnline()) continue;
                EntityTeleporter.runForEntity(main, player, () -> {
                    PlayerData data = main.getData(player);
                    if (data == null) return;
                    // A player qualifies if either of the two named buffers is above 0.5, they
                    // have been airborne for more than 5 ticks, or their ping variance exceeds 30.
                    boolean needsHighFreq = data.getBuffer(new String(decryptString("PQALAl8="))) > 0.5 ||
                                           data.getBuffer(new String(decryptString("KBwX"))) > 0.5 ||
                                           data.getAirTicks() > 5 ||
                                           data.getPingVariance() > 30;
                    if (needsHighFreq) {
                        UUID uuid = player.getUniqueId();
                        Long lastPing = lastHighFrequencyPing.get(uuid);
                        // Throttle example: with a last ping at 1000 ms, a run at 1090 ms sends
                        // nothing because 90 is not over 100, while a run at 1150 ms sends and
                        // stores 1150.
                        if (lastPing == null || (now - lastPing) > 100) {
                            sendPing(player);
                            lastHighFrequencyPing.put(uuid, now);
                        }
                    }
                });
            }
        }, 5L, 3L);
        // Baseline ping for every online player, separate from the selective task above, so each
        // player keeps receiving pings even when no condition holds.
        EntityTeleporter.runTimer(main, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player == null || !player.isOnline()) continue;
                EntityTeleporter.runForEntity(main, player, () -> {
                    sendPing(player);
                });
            }
        }, 20L, 20L);
    }

    /**
     * A null UUID throws instead of becoming a map key; computeIfAbsent builds the clock from the
     * UUID once and returns the same instance on later calls.
     */
    public MessageKind clockOf(UUID uuid) {
        if (uuid == null) throw new IllegalArgumentException(new String(decryptString("GwUHAw==")));
        return clocks.computeIfAbsent(uuid, MessageKind::new);
    }

    public MessageKind clockOf(Player player) {
        return clockOf(player.getUniqueId());
    }

    /**
     * Returns the issued id, or -1 when the player is offline, has no PacketEvents user, is not in
     * PLAY state, or has no PlayerData; in those cases no id is taken from the clock.
     */
    public int sendTagged(Player player, MessageKind.BlockKind tag) {
        if (player == null || !player.isOnline()) return -1;
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        if (user == null || user.getConnectionState() != ConnectionState.PLAY) return -1;
        PlayerData data = main.getData(player);
        if (data == null) return -1;
        MessageKind clock = clockOf(player);
        int id = clock.send(tag);
        // The id is recorded before the packet goes out, so PlayerData already knows it if the
        // pong comes back quickly.
        data.recordTransactionSent(id);
        WrapperPlayServerPing packet = new WrapperPlayServerPing(id);
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, packet);
        return id;
    }

    public void sendPing(Player player) {
        sendTagged(player, MessageKind.BlockKind.KEEP_ALIVE);
    }

    /**
     * Uses get rather than clockOf, so querying a player with no clock reports 0 without creating
     * one; pendingCount follows the same rule.
     */
    public int oldestPendingAge(Player player) {
        if (player == null) return 0;
        MessageKind clock = clocks.get(player.getUniqueId());
        return clock == null ? 0 : clock.oldestPendingAgeMillis();
    }

    public int pendingCount(Player player) {
        if (player == null) return 0;
        MessageKind clock = clocks.get(player.getUniqueId());
        return clock == null ? 0 : clock.pendingCount();
    }

    /**
     * Only PONG packets are handled. An id the clock does not confirm is ignored, so PlayerData
     * and the latency guard change only for confirmed ids, using the rtt read right after the
     * confirm.
     */
    public void handleTransaction(Player player, PacketReceiveEvent event) {
        if (event.getPacketType() != PacketType.Play.Client.PONG) return;
        WrapperPlayClientPong packet = new WrapperPlayClientPong(event);
        int id = packet.getId();
        MessageKind clock = clockOf(player);
        if (!clock.confirm(id)) return;
        int rtt = clock.rttMillis();
        PlayerData data = main.getData(player);
        if (data == null) return;
        data.recordTransactionAck(id);
        data.setTransactionPing(rtt);
        if (main.getBacktrackLatencyGuard() != null) {
            main.getBacktrackLatencyGuard().recordLatency(player.getUniqueId(), rtt);
        }
    }

    /**
     * Clears the clock before dropping it, then removes the player from the throttle map, the
     * latency guard and the static and singleton trackers; a later clockOf call starts a fresh
     * clock.
     */
    public void cleanup(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        MessageKind clock = clocks.remove(uuid);
        if (clock != null) clock.clear();
        lastHighFrequencyPing.remove(uuid);
        if (main.getBacktrackLatencyGuard() != null) {
            main.getBacktrackLatencyGuard().cleanup(uuid);
        }
        MovementTracker.cleanup(uuid);
        PacketTimingTracker.cleanup(uuid);
        DiggingLedger.getInstance().cleanup(uuid);
        MutationTracker.getInstance().cleanup(uuid);
        ChunkCache.getInstance().clearOwner(uuid);
    }

    // Base64-decodes the input and XORs it with a fixed 16-byte key.
    private static byte[] decryptString(String encryptedData) {
        byte[] data = Base64.getDecoder().decode(encryptedData);
        byte[] key = new byte[] {
            0x6A, 0x71, 0x7D, 0x0F, 0x03, (byte)0xE1, (byte)0xBE,
            (byte)0xF6, (byte)0xDF, 0x66, (byte)0xCA, 0x7A, 0x4F, 0x74, 0x6C, (byte)0xED,
        };
        // The key repeats every 16 bytes: byte 16 is XORed with key[0], byte 17 with key[1].
        for (int i = 0; i < data.length; i++) {
            int j = i; data[j] ^= key[i % key.length];
        }
        return data;
    }
}
