package anticheat;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;

/**
 * One player's transaction clock. Each ping the server sends gets the next id and a send time; the
 * client answers pings in the order it received them, so confirming one id also confirms every id
 * sent before it. Ids only grow (MutationTracker treats a lower id as older).
 */
public final class MessageKind {

    /** What a tagged ping brackets: the server packet whose arrival the client's answer proves. */
    public enum BlockKind {
        BLOCK, CHUNK, ATTRIBUTE, EXPLOSION, KEEP_ALIVE, POTION, TELEPORT, VELOCITY
    }

    private static final int MAX_PENDING = 4096;

    /** The player this clock belongs to. */
    private final UUID owner;
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private int nextId = 1;
    private int lastConfirmed;
    private double smoothedRtt = -1.0;

    public MessageKind(UUID owner) {
        this.owner = owner;
    }

    /** Reserves the next id for a ping of the given kind and starts its round-trip timer. */
    public synchronized int send(BlockKind kind) {
        int id = nextId;
        nextId = id == Integer.MAX_VALUE ? 1 : id + 1;
        pending.addLast(new Pending(id, kind == null ? BlockKind.KEEP_ALIVE : kind, System.nanoTime()));
        while (pending.size() > MAX_PENDING) pending.pollFirst();
        return id;
    }

    /**
     * The client answered {@code id}. Returns false when the id is not pending (already confirmed,
     * cancelled or never sent by this clock); otherwise it and every earlier ping are settled and
     * the round trip of {@code id} is measured.
     */
    public synchronized boolean confirm(int id) {
        Pending match = null;
        for (Pending p : pending) {
            if (p.id == id) {
                match = p;
                break;
            }
        }
        if (match == null) return false;
        while (!pending.isEmpty()) {
            Pending head = pending.pollFirst();
            if (head == match) break;
        }
        int rtt = (int) Math.max(0L, (System.nanoTime() - match.sentNanos) / 1_000_000L);
        smoothedRtt = smoothedRtt < 0.0 ? rtt : smoothedRtt * 0.75 + rtt * 0.25;
        lastConfirmed = id;
        return true;
    }

    /** Forgets a reserved id whose packet was never sent; it is neither confirmed nor timed. */
    public synchronized void cancel(int id) {
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            if (it.next().id == id) {
                it.remove();
                return;
            }
        }
    }

    /** Smoothed round trip in ms (0 before the first answer). */
    public synchronized int rttMillis() {
        return smoothedRtt < 0.0 ? 0 : (int) Math.round(smoothedRtt);
    }

    /** The newest id the client has answered; 0 before the first answer. */
    public synchronized int lastConfirmed() {
        return lastConfirmed;
    }

    public synchronized int pendingCount() {
        return pending.size();
    }

    /** How long the oldest unanswered ping has been waiting, in ms; 0 when nothing is pending. */
    public synchronized int oldestPendingAgeMillis() {
        Pending oldest = pending.peekFirst();
        if (oldest == null) return 0;
        long ms = (System.nanoTime() - oldest.sentNanos) / 1_000_000L;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, ms));
    }

    public synchronized void clear() {
        pending.clear();
    }

    private record Pending(int id, BlockKind kind, long sentNanos) {
    }
}
