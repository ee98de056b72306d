/*
 * Keeps a bounded queue of pending server velocities per player and forwards each add, confirm and
 * tick to an optional impulse tracker. Entries move through acknowledgement by transaction id in
 * confirm. After that, tick decays their current vector and counts ackTicks, and cleanup drops
 * entries that have settled, grown stale or stayed too long after acknowledgement. The deque is
 * concurrent, so iteration and removal can overlap with adds from other threads.
 */
package anticheat;

import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.util.Vector;

public final class VelocityTracker {
    private final Deque<VelocityTransaction> entries = new ConcurrentLinkedDeque<>();
    /**
     * May be null; every method checks it before forwarding.
     */
    private final KnockbackTracker impulseTracker;

    public VelocityTracker(KnockbackTracker impulse) {
        this.impulseTracker = impulse;
    }

    /**
     * Returns the live deque itself, so callers such as VelocityPredictor see and can change the
     * tracker's entries.
     */
    public Deque<VelocityTransaction> queue() {
        return entries;
    }

    /**
     * Single-id form; the impulse tracker receives -1 as the end id. The velocity is cloned so
     * later changes by the caller don't reach the entry. Adding a ninth entry evicts the oldest,
     * keeping at most 8.
     */
    public void add(Vector velocity, int transactionId, boolean explosion) {
        if (impulseTracker != null) {
            impulseTracker.record(velocity, transactionId, -1, explosion);
        }
        entries.add(new VelocityTransaction(velocity.clone(), transactionId, explosion));
        while (entries.size() > 8) {
            entries.removeFirst();
        }
    }

    public void add(Vector velocity, int startId, int endId, boolean explosion) {
        if (impulseTracker != null) {
            impulseTracker.record(velocity, startId, endId, explosion);
        }
        entries.add(new VelocityTransaction(velocity.clone(), startId, endId, explosion));
        while (entries.size() > 8) {
            entries.removeFirst();
        }
    }

    public boolean hasExplosion() {
        for (VelocityTransaction entry : entries) {
            if (entry.explosion) return true;
        }
        return false;
    }

    /**
     * One id can match several roles. Matching transactionId or endId marks the entry acknowledged
     * at the end, while matching startId marks only the start. ackTicks is set to 0 only while
     * still negative, so confirming again does not restart the count.
     */
    public void confirm(int tid) {
        if (impulseTracker != null) {
            impulseTracker.confirm(tid);
        }
        Iterator<VelocityTransaction> iterator = entries.iterator();
        while (iterator.hasNext()) {
            VelocityTransaction entry = iterator.next();
            if (entry.transactionId == tid) {
                entry.startAcked = true;
                entry.endAcked = true;
                if (entry.ackTicks < 0) {
                    entry.ackTicks = 0;
                }
            }
            if (entry.startId == tid) {
                entry.startAcked = true;
            }
            if (entry.endId == tid) {
                entry.endAcked = true;
                if (entry.ackTicks < 0) {
                    entry.ackTicks = 0;
                }
            }
        }
    }

    public void tick(double horizontalFriction, double verticalFriction) {
        if (impulseTracker != null) {
            impulseTracker.tickDecay(horizontalFriction, verticalFriction);
        }
        for (VelocityTransaction entry : entries) {
            // Unacknowledged entries keep their full velocity and tick count until confirmed.
            if (!entry.isAcked()) continue;
            if (entry.ackTicks < 0) {
                entry.ackTicks = 0;
            } else {
                entry.ackTicks++;
            }
            entry.current.setX(entry.current.getX() * horizontalFriction);
            entry.current.setY(entry.current.getY() * verticalFriction);
            entry.current.setZ(entry.current.getZ() * horizontalFriction);
            // Tiny components snap to exactly zero so cleanup's length test eventually removes the
            // entry instead of it decaying forever.
            if (Math.abs(entry.current.getX()) < 0.0001) entry.current.setX(0.0);
            if (Math.abs(entry.current.getY()) < 0.0001) entry.current.setY(0.0);
            if (Math.abs(entry.current.getZ()) < 0.0001) entry.current.setZ(0.0);
        }
    }

    /**
     * now, timeout and the fixed 9000 and 12000 limits use the same unit as each entry's
     * timestamp. An entry goes once it has settled, stayed unacknowledged beyond timeout, lasted
     * over 25 acknowledged ticks, aged past 9000 as an explosion, or aged past 12000 in any case.
     */
    public void cleanup(long now, long timeout) {
        entries.removeIf(v -> v.current.lengthSquared() < 1.0E-5
                || (!v.isAcked() && now - v.timestamp > timeout)
                || v.isAcked() && v.ackTicks > 25
                || (v.explosion && now - v.timestamp > 9000L)
                || now - v.timestamp > 12000L);
    }
}
