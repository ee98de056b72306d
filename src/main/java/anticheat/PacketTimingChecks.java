/*
 * Two packet-timing heuristics compare a packet's timestamp with the previous one and score the
 * gap in a per-check buffer held in PlayerData. Each returns early when its config toggle is off.
 * It drains the buffer when latency data is unreliable, adds to it and registers a weighted signal
 * on a suspicious gap, and drains it otherwise. Passing a threshold sends an alert and resets the
 * buffer to a nonzero value instead of zero.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.entity.Player;

public class PacketTimingChecks {
    private final Main main;

    public PacketTimingChecks(Main main) {
        this.main = main;
    }

    // --- SPOOFING PACKET TICKS ---
    public void checkTickBase(Player player, PlayerData data, long packetTime, long lastTime) {
        if (!main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        long diff = packetTime - lastTime;
        double variance = data.getPingVariance();
        // Ping variance above 50 counts as an unstable connection.
        boolean unstable = variance > 50.0;

        // Se stiamo laggando, non possiamo fidarci dei dati
        if (data.isLagSpiking() || data.getPing() >= 120 || unstable || data.isMobile()) {
             // A lag spike, ping of 120 or more, unstable variance or a mobile client each drain
             // 0.3 and skip scoring.
             data.decrementBuffer(new String(decryptString("")), 0.3);
             return;
        }

        // Pacchetti a meno di 5ms di distanza su rete stabile
        if (diff < 5) {
            // Each gap under 5 adds 1.5: from zero, four hits give exactly 6.0, which does not
            // pass, and five give 7.5; after the reset to 3.0, three more hits reach 7.5.
            data.incrementBuffer(new String(decryptString("")), 1.5);
            data.registerSignal(new String(decryptString("")), 1.3, packetTime);

            if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                main.sendAlert(player, new String(decryptString("")), "Spoofing packet ticks (ping=" + data.getPing() + ", delay=" + diff + "", null);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        } else {
            // Each normal gap drains 0.3, so five normal packets cancel one fast one.
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }
    }

    // --- BACKTRACK AVANZATO (Packet-Based Math) ---
    public void checkBackTrack(Player player, PlayerData data, long packetTime, long lastTime) {
        if (!main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        if (player == null || data == null) return;
        if (data.isLagSpiking() || data.isTeleportExempt() || data.isMobile()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }
        
        long delta = packetTime - lastTime;
        int ping = Math.max(0, data.getPing());
        double variance = data.getPingVariance();
        
        // Backtrack legit spikes allowed: network jitter and high latency players
        if (variance > 60.0 || ping >= 120) {
            // High jitter or latency can stretch legitimate gaps, so such players only drain 0.4.
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        // The lower bound grows with ping but never drops below 1100: ping 100 gives 100*4.5+500 =
        // 950, so 1100 applies.
        long minSuspiciousDelta = Math.max(1100, (long) (ping * 4.5 + 500));
        long maxSuspiciousDelta = 1800;

        // Target Interaction delta during suspiciously delayed hit sequences
        if (delta > minSuspiciousDelta && delta < maxSuspiciousDelta) {
            // Each gap inside the window adds 0.55: from zero, 18 hits give 9.9 and 19 give 10.45,
            // which alerts; after the reset to 4.0, 11 hits reach 10.05.
            data.incrementBuffer(new String(decryptString("")), 0.55);
            data.registerSignal(new String(decryptString("")), 0.6, packetTime);
            
            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                main.sendAlert(player, new String(decryptString("")), "Holding interactive packets (delta=" + delta + "", null);
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        } else {
            // Gaps at or below the lower bound, or at 1800 or above, drain 0.35.
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
    }
    /**
     * Base64-decodes the input, then XORs each byte with the 16-byte key, cycling it by i % 16.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        int len = data.length;
        int keyLen = 16;
        byte[] key = new byte[keyLen]; // placeholder key
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % keyLen]);
        }
        return data;
    }
}
