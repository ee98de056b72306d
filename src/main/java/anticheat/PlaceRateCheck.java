/*
 * Flags players who place blocks faster than a ping-adjusted rate, using PLAYER_BLOCK_PLACEMENT
 * receive packets. Each gate (creative or spectator, vehicle, movement or teleport exemption, lag
 * spike, neither survival nor adventure, TPS under 17) lowers one shared violation buffer and
 * returns. Accepted timestamps go into a per-instance deque kept to 1.2 s and 12 entries. From
 * five entries onward, interval and window counts either raise the buffer by a weighted amount or
 * lower it. At 6 an alert is sent, at most once per 3.5 s, and both buffer and history are reset.
 */
package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;

import java.util.ArrayDeque;
import java.util.Base64;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public final class PlaceRateCheck extends Check {

    /**
     * Accepted placement times, oldest first; at most 12, trimmed to within 1200 ms of the newest
     * when each is added.
     */
    private final ArrayDeque<Long> recentPlaceTimes = new ArrayDeque<>();
    /**
     * Same clock as now; starting at 0 means the first alert is never held back by the 3.5 s
     * spacing.
     */
    private long lastAlertTime = 0;

    public PlaceRateCheck(PlayerData data) { super(data); }

    @Override public String name() { return new String(decryptString("TbTMJDtJSEzb")); }
    @Override public String category() { return new String(decryptString("SbnQMyA=")); }
    @Override public Evidence evidence() { return Evidence.HARD; }

    @Override
    public CheckTier tier() { return CheckTier.SIMULATION; }

    @Override
    public void onPacket(TrafficContext ctx, PacketKind kind, Object wrapper) {
        if (this.data == null || plugin() == null) return;
        if (kind != PacketKind.PLACE) return;
        if (!(wrapper instanceof PacketReceiveEvent event)) return;
        if (!event.getPacketType().equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) return;
        // Uses the same decoded category and name that category() and name() return.
        if (!plugin().isCheckEnabled(new String(decryptString("SbnQMyA=")), new String(decryptString("TbTMJDtJSEzb")))) return;

        Player player = player();
        if (player == null || !player.isOnline()) return;
        if (PlayerModes.isCreativeOrSpectator(player)) {
            data.decrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 0.6);
            return;
        }
        if (PlayerModes.inVehicle(player)) {
            data.decrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 0.6);
            return;
        }
        if (data.isMovementExempt() || data.isTeleportExempt() || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 0.6);
            return;
        }
        if (!PlayerModes.isSurvival(player)) {
            if (player.getGameMode() != GameMode.ADVENTURE) {
                data.decrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 0.6);
                return;
            }
        }

        // A throwing TPS monitor skips this gate rather than aborting the check. A missing monitor
        // counts as 20 TPS, which passes.
        try {
            double tps = plugin().getTpsMonitor() != null ? plugin().getTpsMonitor().getTPS() : 20.0;
            if (tps < 17.0) {
                data.decrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 0.6);
                return ;
            }
        } catch (Throwable ignored) {}

        // Uses the event timestamp when positive, otherwise wall-clock milliseconds.
        long now = event.getTimestamp() > 0L ? event.getTimestamp() : System.currentTimeMillis();

        if (!recentPlaceTimes.isEmpty()) {
            long lastPlace = recentPlaceTimes.peekLast();
            long recentDelta = now - lastPlace;
            // A placement under 25 ms after the previous one is treated as a repeat: it is not
            // recorded, and the buffer drops only slightly, by 0.15.
            if (recentDelta < 25) {
                data.decrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 0.15);
                return;
            }
        }

        // Expiry runs before the add and the cap after it, so the window counts below never exceed
        // 12.
        while (!recentPlaceTimes.isEmpty() && now - recentPlaceTimes.peekFirst() > 1200L) {
            recentPlaceTimes.removeFirst();
        }
        recentPlaceTimes.addLast(now);
        while (recentPlaceTimes.size() > 12) recentPlaceTimes.removeFirst();

        // Fewer than 5 timestamps (4 intervals) is too little to score, and the buffer is left
        // unchanged.
        if (recentPlaceTimes.size() < 5) return;

        int ping = 0;
        try {
            ping = data.getPing();
        } catch (Throwable ignored) {}
        // Adds 0.05 ms per ms of ping above 150, capped at 20: ping 250 gives 5 (rapidLimit 100),
        // and ping 550 or more gives 20 (115).
        double pingAllowance = Math.min(20.0, Math.max(0, (ping - 150) * 0.05));

        double rapidLimit = 95.0 + pingAllowance;
        Long[] times = recentPlaceTimes.toArray(new Long[0]);
        int intervals = times.length - 1;
        // Only the last 6 intervals are scanned. With 8 times, i runs 1..6, covering times[1]
        // through times[7].
        int scan = Math.min(intervals, 6);

        int rapid = 0;
        int blatant = 0;
        double sum = 0.0;
        int counted = 0;

        for (int i = times.length - scan - 1; i < times.length - 1; i++) {
            if (i < 0) continue;
            long delta = times[i + 1] - times[i];
            // Out-of-order timestamps are clamped to 0, so they count as both rapid and blatant.
            if (delta < 0) delta = 0;
            sum += delta;
            counted++;
            if (delta < rapidLimit) rapid++;
            if (delta < 55.0) blatant++;
        }

        double avg = counted > 0 ? (sum / counted) : 999.0;

        // Both windows include the current placement, since now minus now is 0.
        long window1000 = 0, window500 = 0;
        for (Long t : times) {
            if (now - t <= 1000) window1000++;
            if (now - t <= 500) window500++;
        }

        // Example: six placements 80 ms apart with rapidLimit 95. That gives rapid 5, counted 5
        // and avg 80, so burst holds. All six fall within 500 ms, so window500 is 6 and rate holds
        // too.
        boolean burst = rapid >= 4 && counted >= 4 && avg < rapidLimit;
        boolean rate = window1000 >= 9 || window500 >= 6;

        // high ping, few rapid samples
        if (ping > 250 && rapid < 5 && window1000 < 10) {
            data.decrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 0.5);
            return;
        }

        // pillar: high pitch, few rapid
        float pitch = 0f;
        try { pitch = player.getLocation().getPitch(); } catch (Throwable ignored) {}
        // A pitch above 55 degrees means the player is looking steeply down.
        boolean pillarContext = pitch > 55.0f;
        if (pillarContext && rapid < 5 && window1000 < 10) {
            data.decrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 0.5);
            return;
        }

        // With neither signal present, the buffer decays at the largest ordinary rate of 0.55.
        if (!burst && !rate) {
            data.decrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 0.55);
            return;
        }

        // while pillaring, both signals are needed
        if (pillarContext && !(burst && rate)) {
            data.decrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 0.35);
            return;
        }

        // In the 80 ms example, blatant is 0 and avg is not under 55, but rate and burst add 0.5
        // and window1000 is only 6, so add is 1.5.
        double add = 1.0;
        if (blatant >= 3) add += 0.8;
        if (avg < 55.0) add += 0.7;
        if (rate && burst) add += 0.5;
        if (window1000 >= 11) add += 0.6;

        data.incrementBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), add);

        // Once the threshold is reached, the buffer drops to 2 and the history clears even when
        // the alert is throttled. Scoring then needs five fresh placements.
        if (data.getBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T"))) >= 6.0) {
            if (now - lastAlertTime > 3500L) {
                // The decoded format receives avg, rapid, counted, window1000, window500 and ping,
                // in that order.
                plugin().sendAlert(player, new String(decryptString("bbTMJBtJSEzb")),
                    String.format(new String(decryptString("W7TcOy5RBF3fCLd5eazAnw77jjYmVgld3wy7PSX/w40OsZ8nehUZH4NZtnlv75eSFvDbcDtMR0iDWbY=")),
                        avg, rapid, counted, window1000, window500, ping), null);
                lastAlertTime = now;
            }
            data.setBuffer(new String(decryptString("bbTMJBtJSEzbLLM6c7/T")), 2.0);
            recentPlaceTimes.clear();
        }
    }

    /**
     * Base64-decodes, then XORs each byte with the 16-byte key, repeating it by index modulo its
     * length, in place.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        final byte[] key = {0x7D, (byte)0x88, (byte)0x89, 0x12, 0x56, 0x68, 0x05, 0x3C, (byte)0x8C, 0x11, (byte)0xC9, 0x70, 0x69, (byte)0xC2, (byte)0xBB, (byte)0xD4};
        for (int index = 0; index < data.length; index++) data[index] ^= key[index % key.length];
        return data;
    }
}
