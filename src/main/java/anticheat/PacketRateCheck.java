/*
 * Watches incoming movement packets per player and flags sustained rates above a ping-adjusted
 * cap. handlePacket receives the player, their data and the packetevents receive event; it skips
 * disabled, bypassed, Bedrock, mobile, lagging, teleporting and low-TPS cases, and on degraded TPS
 * or high ping it only decays the buffer. Movement packets are stamped into a PacketHistory held
 * in a concurrent map by UUID, counted over a one-second and a 250 ms window, and turned into
 * buffer increments. An alert needs both a buffer above 28 and at least two spaced rate hits
 * within three seconds.
 */
package anticheat;

import com.alpha.novaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class PacketRateCheck {

    private final Main plugin;

    // Packet rate tracking
    private final Map<UUID, PacketHistory> packetHistories;

    // Thresholds (packets per second)
    private static final int rateCapBase = 75;       // Base max packets per second
    private static final int burstCapBase = 40;      // Base max packets per 250ms burst
    private static final long rateWindowMs = 1000;   // 1 second window
    private static final long burstWindowMs = 250;   // 250ms window

    public PacketRateCheck(Main plugin) {
        this.plugin = plugin;
        this.packetHistories = new ConcurrentHashMap<>();
    }

    public void handlePacket(Player player, PlayerData data, PacketReceiveEvent event) {
        // Check if enabled
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }

        // Permission bypass
        if (player.hasPermission(new String(decryptString("")))) {
            return;
        }

        if (data == null || data.isBedrockPlayer()) {
            return;
        }

        // Skip exempted players
        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt() ||
                data.isConstantTpbackActive() || data.getTimeSinceTeleport() < 2500) {
            return;
        }
        // Skip while a teleport is still settling
        if (data.isTeleportSettling()) {
            return;
        }

        // Global exempt conditions (e.g., low TPS)
        if (plugin.isLowTps()) {
            return;
        }
        try {
            // A missing monitor counts as a full 20 TPS; anything thrown while reading TPS is
            // swallowed and evaluation continues.
            double tpsForRate = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;
            // Even slight degradation below 19.5 stops evaluation, and this runs for every packet
            // type, not only movement packets.
            if (tpsForRate < 19.5) {
                // Slightly cool down existing buffers on degraded TPS and skip
                data.decrementBuffer(new String(decryptString("")), 0.8);
                return;
            }
        } catch (Throwable ignored) {}

        // High ping leniency: if unusually high ping, avoid reacting to spikes
        int ping = 0;
        // If getPing throws, ping stays 0, which gives no leniency and the base caps.
        try { ping = player.getPing(); } catch (Throwable ignored) {}
        // Because pings above 250 return here, the rate bonus below never exceeds 250 / 8 = 31 and
        // the burst bonus never exceeds 250 / 15 = 16.
        if (ping > 250) {
            // Decay buffers and skip aggressive evaluation
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        UUID playerId = player.getUniqueId();

        // Get or create packet history
        PacketHistory history = packetHistories.computeIfAbsent(playerId, k -> new PacketHistory());

        PacketTypeCommon packetType = event.getPacketType();
        long currentTime = System.currentTimeMillis();

        // Count movement packets
        if (isMovementPacket(packetType)) {
            // Other packet types never enter the history, and each movement type is counted
            // separately from the other three.
            history.addPacket(packetType, currentTime);

            // Calculate recent rates (movement packets only)
            int recentCount = history.getRecentCount(packetType, currentTime, rateWindowMs);
            // Both windows count only stamps strictly younger than the window, so a packet exactly
            // 1000 ms old is excluded.
            int burstCount = history.getRecentCount(packetType, currentTime, burstWindowMs);

            // Thresholds relaxed by measured ping: higher ping => higher thresholds
            int effectiveRateCap = rateCapBase + Math.min(40, ping / 8); // ~+25 at 200ms
            // With integer division, 120 ms gives caps of 75 + 15 = 90 per second and 40 + 8 = 48
            // per 250 ms.
            int effectiveBurstCap = burstCapBase + Math.min(20, ping / 15); // ~+13 at 200ms

            // Check rate violation
            double vl = 0.0;
            int countForLog = 0;
            boolean shouldFlag = false;
            // The one-second test wins when both caps are exceeded, and only it records a rate
            // hit; a burst-only flag raises the buffer but cannot by itself satisfy the
            // confirmation below.
            if (recentCount > effectiveRateCap) {
                shouldFlag = true;
                vl = 0.55;
                countForLog = recentCount;
                history.noteRateHit(currentTime);
            } else if (burstCount > effectiveBurstCap) {
                shouldFlag = true;
                vl = 0.2;
                countForLog = burstCount;
            }

            if (shouldFlag) {
                // Every flagged packet adds its weight, so 51 rate-flagged packets are needed to
                // lift the buffer from 0 past 28 (51 × 0.55 = 28.05).
                data.incrementBuffer(new String(decryptString("")), vl);
                data.registerSignal(new String(decryptString("")), vl, currentTime);

                // Detect across time: require repeated hits in a 3s span
                boolean confirm = history.getRateHitCount(currentTime, 3000) >= 2;
                // Because noteRateHit keeps only hits at least 400 ms apart, two counted hits mean
                // the cap was exceeded at moments at least 400 ms apart within the last three
                // seconds.
                if (confirm) {
                    double bufferNow = data.getBuffer(new String(decryptString("")));
                    if (bufferNow > 28) {
                        plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), packetType, countForLog), null);
                        data.setBuffer(new String(decryptString("")), 10); // Reset after alert
                        // Clearing the hits demands two fresh, spaced rate hits before the next
                        // alert, even though the buffer restarts at 10.
                        history.clearRateHits();
                    }
                }
            } else {
                // Decay
                data.decrementBuffer(new String(decryptString("")), 0.85);
            }
        }
    }

    /**
     * Only these four client position and rotation packet types reach the rate logic; other
     * packets stop after the shared exemption checks.
     */
    private boolean isMovementPacket(PacketTypeCommon packetType) {
        return packetType.equals(PacketType.Play.Client.PLAYER_FLYING) ||
                packetType.equals(PacketType.Play.Client.PLAYER_POSITION) ||
                packetType.equals(PacketType.Play.Client.PLAYER_ROTATION) ||
                packetType.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION);
    }

    /**
     * Tracks packet history for rate calculation.
     */
    private static class PacketHistory {
        /**
         * Stamps for all four movement types share this deque, oldest first, capped at 120.
         */
        private final Deque<PacketStamp> packets;
        /**
         * Times of kept rate hits, at least 400 ms apart, with at most 12 retained.
         */
        private final Deque<Long> rateHits;
        private static final int maxPackets = 120;

        public PacketHistory() {
            this.packets = new ArrayDeque<>();
            this.rateHits = new ArrayDeque<>();
        }

        public void addPacket(PacketTypeCommon type, long timestamp) {
            PacketStamp last = packets.peekLast();
            // Back-to-back packets of the same type in the same millisecond are stored once, so
            // counts can fall below the raw packet number.
            if (last != null && last.type.equals(type) && last.timestamp == timestamp) {
                return; // avoid duplicates
            }
            packets.addLast(new PacketStamp(type, timestamp));
            // Keep only recent packets
            while (packets.size() > maxPackets) {
                packets.removeFirst();
            }
        }

        /**
         * Scans the whole deque on each call; the 120-stamp cap bounds both the cost and any
         * count.
         */
        public int getRecentCount(PacketTypeCommon type, long currentTime, long windowMs) {
            int count = 0;
            for (PacketStamp stamp : packets) {
                if (stamp.type.equals(type) && (currentTime - stamp.timestamp) < windowMs) {
                    count++;
                }
            }
            return count;
        }

        public void noteRateHit(long time) {
            // Cluster within 400ms window
            Long prev = rateHits.peekLast();
            // A hit within 400 ms of the last kept one is dropped rather than merged: hits at 0,
            // 150 and 450 ms keep 0 and 450.
            if (prev == null || time - prev >= 400) {
                rateHits.addLast(time);
                // keep only a few recent events
                while (rateHits.size() > 12) rateHits.removeFirst();
            }
        }

        public int getRateHitCount(long time, long windowMs) {
            int n = 0;
            for (Long t : rateHits) if (time - t < windowMs) n++;
            return n;
        }

        public void clearRateHits() { rateHits.clear(); }
    }

    private static class PacketStamp {
        private final PacketTypeCommon type;
        private final long timestamp;

        public PacketStamp(PacketTypeCommon type, long timestamp) {
            this.type = type;
            this.timestamp = timestamp;
        }
    }

    /**
     * Null IDs are ignored; otherwise the player's next packet starts an empty history.
     */
    public void cleanup(UUID playerId) {
        if (playerId != null) {
            packetHistories.remove(playerId);
        }
    }

    /**
     * Base64-decodes the argument and XORs each decoded byte in place with the 16-byte key,
     * repeating the key every 16 bytes; the decoded array itself is returned.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        // XOR key (placeholder)
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
