package anticheat;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * One player's recent client packets in arrival order (movement, swings, attacks, placements,
 * digging, item use, window clicks), so checks can ask what else the client sent around a packet.
 * Times are the packet timestamps the listener passes as {@code now}.
 */
public final class PacketCorrelationTimeline {

    public enum CorrelationType {
        MOVE, ANIMATION, ATTACK, PLACE, DIG, USE_ITEM, WINDOW_CLICK
    }

    private static final int CAPACITY = 512;
    private static final long MAX_AGE_MS = 10_000L;
    /** A swing belongs to an attack when it arrives within one tick (plus slack) of it. */
    private static final long SWING_PAIR_MS = 60L;
    /** Movement packets closer than this are a burst: more than one client tick sent at once. */
    private static final long SHORT_MOVE_INTERVAL_MS = 15L;
    /** Movement packets further apart than this left out at least two client ticks. */
    private static final long LONG_MOVE_INTERVAL_MS = 150L;

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();

    public synchronized void record(CorrelationType type, long now, long wallMs, int entityId) {
        if (type == null) return;
        entries.addLast(new Entry(type, now, wallMs, entityId));
        while (entries.size() > CAPACITY) entries.pollFirst();
        while (!entries.isEmpty() && now - entries.peekFirst().time > MAX_AGE_MS) entries.pollFirst();
    }

    /** True when a packet of {@code type} arrived within {@code windowMs} before {@code now}. */
    public synchronized boolean hasRecent(CorrelationType type, long now, long windowMs) {
        Iterator<Entry> it = entries.descendingIterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (now - e.time > windowMs) return false;
            if (e.type == type && e.time <= now) return true;
        }
        return false;
    }

    /** Counts over the packets of the last {@code windowMs} before {@code now}. */
    public synchronized Snapshot snapshot(long now, long windowMs) {
        long from = now - windowMs;
        int attacks = 0;
        int attacksWithoutAnimation = 0;
        int moves = 0;
        int shortIntervals = 0;
        int longIntervals = 0;
        long lastMove = Long.MIN_VALUE;
        Entry[] list = entries.toArray(new Entry[0]);
        for (int i = 0; i < list.length; i++) {
            Entry e = list[i];
            if (e.time < from || e.time > now) continue;
            if (e.type == CorrelationType.MOVE) {
                if (lastMove != Long.MIN_VALUE) {
                    long gap = e.time - lastMove;
                    if (gap < SHORT_MOVE_INTERVAL_MS) shortIntervals++;
                    else if (gap > LONG_MOVE_INTERVAL_MS) longIntervals++;
                }
                lastMove = e.time;
                moves++;
            } else if (e.type == CorrelationType.ATTACK) {
                attacks++;
                // An attack too recent for its swing to have arrived yet is not judged.
                if (now - e.time >= SWING_PAIR_MS && !hasSwingNear(list, i)) attacksWithoutAnimation++;
            }
        }
        return new Snapshot(attacks, attacksWithoutAnimation, moves, shortIntervals, longIntervals, lastMove);
    }

    private static boolean hasSwingNear(Entry[] list, int attackIndex) {
        long t = list[attackIndex].time;
        for (int j = attackIndex - 1; j >= 0 && t - list[j].time <= SWING_PAIR_MS; j--) {
            if (list[j].type == CorrelationType.ANIMATION) return true;
        }
        for (int j = attackIndex + 1; j < list.length && list[j].time - t <= SWING_PAIR_MS; j++) {
            if (list[j].type == CorrelationType.ANIMATION) return true;
        }
        return false;
    }

    public record Snapshot(int attackCount, int attacksWithoutAnimation, int movementCount,
                           int shortMovementIntervals, int longMovementIntervals, long lastMovementTime) {

        /** True when the window held a movement packet no more than {@code windowMs} before {@code now}. */
        public boolean hasRecentMovement(long now, long windowMs) {
            return lastMovementTime != Long.MIN_VALUE && now - lastMovementTime <= windowMs;
        }
    }

    private record Entry(CorrelationType type, long time, long wallMs, int entityId) {
    }
}
