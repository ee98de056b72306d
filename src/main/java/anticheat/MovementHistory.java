/*
 * Keeps a player's recent movement in three bounded buffers that recordMove fills. The snapshots
 * hold the last 8 from/to pairs oldest first; the combat and timeline deques hold the last 24 and
 * 60 samples newest first. Snapshot and timeline entries each get their own increasing sequence
 * number. The getters return the live collections, while the list methods return copies in the
 * same order.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Location;

public final class MovementHistory {

    private final ConcurrentLinkedQueue<MoveSnapshot> snapshots = new ConcurrentLinkedQueue<>();
    private final Deque<CombatSample> combat = new ConcurrentLinkedDeque<>();
    private final Deque<TimelineSample> timeline = new ConcurrentLinkedDeque<>();
    private long snapshotSequence;
    private long timelineSequence;

    public ConcurrentLinkedQueue<MoveSnapshot> movementSnapshots() {
        return snapshots;
    }

    public Deque<CombatSample> combatHistory() {
        return combat;
    }

    public Deque<TimelineSample> movementTimeline() {
        return timeline;
    }

    /**
     * Records a movement event into multiple buffers: movement snapshots, combat samples, and timeline.
     */
    public void recordMove(Location from, Location to, long timestamp, boolean sneaking, boolean swimming,
                           int transactionId, int ping, boolean horizontalCollision) {
        // Snapshots need both ends; a move with a null from still feeds the combat and timeline
        // buffers when to is present.
        if (from != null && to != null) {
            // Locations are cloned so that later changes to the caller's Location objects do not
            // alter the stored history.
            snapshots.add(new MoveSnapshot(++snapshotSequence, from.clone(), to.clone(), timestamp));
            // Polls the oldest snapshots until 8 remain; size() on ConcurrentLinkedQueue walks the
            // whole queue, which is cheap at this bound.
            while (snapshots.size() > 8) {
                snapshots.poll();
            }
        }
        if (to != null) {
            // Adding at the front keeps iteration newest to oldest, so removeLast drops the oldest
            // sample beyond 24.
            combat.addFirst(new CombatSample(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch(), timestamp, sneaking, swimming));
            while (combat.size() > 24) {
                combat.removeLast();
            }
            timeline.addFirst(new TimelineSample(++timelineSequence, to.clone(), timestamp, transactionId, ping, horizontalCollision, sneaking, swimming));
            while (timeline.size() > 60) {
                timeline.removeLast();
            }
        }
    }

    public void clearMovementSnapshots() {
        snapshots.clear();
    }

    public void clearCombatHistory() {
        combat.clear();
    }

    /**
     * Copies the deque into an indexable list, newest sample first.
     */
    public List<CombatSample> combatHistoryList() {
        List<CombatSample> out = new ArrayList<>();
        for (CombatSample sample : combat) {
            out.add(sample);
        }
        return out;
    }

    public List<TimelineSample> timelineList() {
        List<TimelineSample> out = new ArrayList<>();
        for (TimelineSample sample : timeline) {
            out.add(sample);
        }
        return out;
    }
}
