/*
 * Turns a player's per-check violation counts and a packet-timing snapshot into trust penalties,
 * buffer increments and named signals whenever several automation indicators appear together.
 * correlate is called with the check that just fired. It sums entries from the PlayerData
 * violation map into auto-click, reach and killaura totals and applies tiered penalties. It then
 * adds smaller signals keyed to the check name and the packet snapshot. automationSuspicion later
 * counts how many of the signal keys have recent registrations and turns that count into a
 * multiplier. The two methods share state only through the PlayerData passed in.
 */
package anticheat;

import java.util.Base64;
import java.util.Map;

/**
 * Correlates violation counts and packet timing across auto-click, reach, killaura and packet checks.
 */
public final class AutomationCorrelator {

    /**
     * Window passed to countRecentSignals by automationSuspicion; a key only counts toward the
     * multiplier if it has signals within this span.
     */
    private static final long WINDOW_MS = 2500L;

    private AutomationCorrelator() {}

    public static void correlate(PlayerData data, String normalizedCheck, long now) {
        // The snapshot is taken with a 1200 ms span, shorter than WINDOW_MS, and is reused by
        // every timing-based branch below.
        PacketCorrelationTimeline.Snapshot packet = data.getPacketCorrelationTimeline().snapshot(now, 1200L);
        Map<String, Integer> vmap = data.getCheckViolationCounts();

        // Each total adds several map entries; a key missing from the map contributes zero, so a
        // check that never fired cannot throw here.
        int autoClickVl = vmap.getOrDefault(new String(decryptString("")), 0)
                + vmap.getOrDefault(new String(decryptString("")), 0)
                + vmap.getOrDefault(new String(decryptString("")), 0);
        int reachVl = vmap.getOrDefault(new String(decryptString("")), 0)
                + vmap.getOrDefault(new String(decryptString("")), 0);
        int killauraVl = vmap.getOrDefault(new String(decryptString("")), 0)
                + vmap.getOrDefault(new String(decryptString("")), 0)
                + vmap.getOrDefault(new String(decryptString("")), 0)
                + vmap.getOrDefault(new String(decryptString("")), 0);

        // The two tiers stack: with auto-click 3, reach 3 and a killaura count of 1, both blocks
        // run, taking 0.18 + 0.28 = 0.46 trust in a single call.
        if (autoClickVl >= 2 && reachVl >= 2) {
            data.decrementTrust(0.18);
            data.incrementBuffer(new String(decryptString("")), 2.5);
            data.incrementBuffer(new String(decryptString("")), 1.2);
        }

        if (autoClickVl >= 3 && reachVl >= 3 && (killauraVl >= 1 || normalizedCheck.contains(new String(decryptString(""))))) {
            data.decrementTrust(0.28);
            data.incrementBuffer(new String(decryptString("")), 4.0);
            data.incrementBuffer(new String(decryptString("")), 2.0);
            data.registerSignal(new String(decryptString("")), 2.0, now);
        }

        if (normalizedCheck.equals(new String(decryptString(""))) || normalizedCheck.equals(new String(decryptString(""))) || normalizedCheck.equals(new String(decryptString(""))) ||
                normalizedCheck.equals(new String(decryptString(""))) || normalizedCheck.equals(new String(decryptString("")))) {
            // Requires both movement within the last 400 ms and at least four movement packets in
            // the snapshot.
            if (packet.hasRecentMovement(now, 400L) && packet.movementCount() >= 4) {
                data.registerSignal(new String(decryptString("")), 0.18, now);
            }
        }

        // Any nonzero count of short or long movement intervals is enough; larger counts add
        // nothing more.
        if ((normalizedCheck.contains(new String(decryptString("")))
                || normalizedCheck.contains(new String(decryptString(""))))
                && (packet.shortMovementIntervals() > 0 || packet.longMovementIntervals() > 0)) {
            data.registerSignal(new String(decryptString("")), 0.35, now);
        }

        if (normalizedCheck.contains(new String(decryptString("")))
                || normalizedCheck.contains(new String(decryptString("")))
                || normalizedCheck.equals(new String(decryptString("")))) {
            // At least two attacks, with at least one sent without its animation, adds combat
            // correlation as well as a signal.
            if (packet.attackCount() >= 2 && packet.attacksWithoutAnimation() > 0) {
                data.addCombatCorrelation(0.35);
                data.registerSignal(new String(decryptString("")), 0.35, now);
            }
        }

        // Only checks whose name contains this key compare auto-click against the bad-packet
        // total.
        if (normalizedCheck.contains(new String(decryptString("")))) {
            int badPacketsVl = vmap.getOrDefault(new String(decryptString("")), 0)
                    + vmap.getOrDefault(new String(decryptString("")), 0);
            if (autoClickVl >= 2 && badPacketsVl >= 2) {
                data.decrementTrust(0.15);
                data.incrementBuffer(new String(decryptString("")), 1.5);
                data.registerSignal(new String(decryptString("")), 1.5, now);
            }
        }
    }

    /**
     * Returns 1.0 for zero or one distinct recent signal, otherwise 1.0 + 0.4 per signal beyond
     * the first, capped at 1.8; for example, 2 signals give 1.4, and 3 or more give 1.8.
     */
    public static double automationSuspicion(PlayerData data, long now) {
        int distinctSignals = 0;
        for (String key : signalKeys) {
            if (data.countRecentSignals(key, now, WINDOW_MS) > 0) {
                distinctSignals++;
            }
        }
        if (distinctSignals < 2) {
            return 1.0;
        }
        return Math.min(1.8, 1.0 + (distinctSignals - 1) * 0.4);
    }

    /**
     * Static initializers run at class load, so this array is filled before either method can run,
     * even though it is declared below them.
     */
    private static final String[] signalKeys = { new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")) };
    /**
     * Base64-decodes the argument, then XORs byte i with key[i % 16], so the key repeats every 16
     * bytes; the decoded array is changed in place and returned.
     */
    private static byte[] decryptString(String str) {
        byte[] data = Base64.getDecoder().decode(str);
        byte[] key = new byte[] { (byte) 0xda, (byte) 0xBD, (byte) 0xfc, (byte) 0x81, (byte) 0xb3, (byte) 0xCB, 0x56, 0x06, (byte) 0xC2, (byte) 0x8A, 0x15, 0x62, 0x1d, 0x5A, (byte) 0xCE, (byte) 0xE5 };
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }

}
