/*
 * Keeps a short per-player list of attacked entity ids with their timestamps, then drains it and
 * runs each recent target through the combat processor's killaura check. queueAttack fills the
 * list and processQueuedAttacks empties it, so a player's attacks are checked only if queueing
 * happens before processing. The map of lists is concurrent, and each list is guarded by locking
 * on itself, so a batch is copied and cleared in one step while the checks run outside the lock.
 * cleanup drops a player's whole list.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Queues entity attacks per player and later replays the recent ones through the combat processor's killaura check.
 */
public final class AttackQueue {

    /**
     * When a list is full the oldest attack is dropped, so at most five attacks wait per player.
     */
    private static final int MAX_QUEUE_SIZE = 5;
    /**
     * Attacks older than now minus 500 ms are skipped when processed; with now = 10000, an attack
     * at 9400 is skipped and one at 9600 is checked.
     */
    private static final long ATTACK_WINDOW_MS = 500L;

    private final Main main;
    private final ConcurrentHashMap<UUID, Deque<QueuedAttack>> attackQueues = new ConcurrentHashMap<>();

    private static final class QueuedAttack {
        final int entityId;
        final long timestamp;

        QueuedAttack(final int entityId, final long timestamp) {
            this.entityId = entityId;
            this.timestamp = timestamp;
        }
    }

    public AttackQueue(final Main main) {
        this.main = main;
    }

    public void queueAttack(final Player player, final PlayerData data, final int entityId, final long now) {
        if (player == null || data == null) return;
        final UUID uuid = player.getUniqueId();
        // computeIfAbsent creates the list atomically, but ArrayDeque itself has no locking, hence
        // the synchronized block around every access.
        final Deque<QueuedAttack> q = this.attackQueues.computeIfAbsent(uuid, k -> new java.util.ArrayDeque<>());
        synchronized (q) {
            // Trims to four entries before adding, so the list never exceeds the cap.
            while (q.size() >= MAX_QUEUE_SIZE) {
                q.pollFirst();
            }
            q.addLast(new QueuedAttack(entityId, now));
        }
    }

    public void processQueuedAttacks(final Player player, final PlayerData data, final long now) {
        if (player == null || data == null) return;
        final UUID uuid = player.getUniqueId();
        final Deque<QueuedAttack> q = this.attackQueues.get(uuid);
        if (q == null || q.isEmpty()) return;

        final ArrayDeque<QueuedAttack> snapshot;
        synchronized (q) {
            // Checked again under the lock because another thread may have drained the list after
            // the unlocked check.
            if (q.isEmpty()) return;
            snapshot = new ArrayDeque<>(q);
            // Clearing here discards every queued attack, including stale ones or ones whose
            // target is gone, so each is seen at most once.
            q.clear();
        }

        final CombatProcessor combatProcessor = this.main.getCombatProcessor();
        // With no processor the batch is already cleared and is lost.
        if (combatProcessor == null) return;

        final long horizon = now - ATTACK_WINDOW_MS;
        for (QueuedAttack attack : snapshot) {
            if (attack.timestamp < horizon) continue;
            final Entity victim = Main.entityIdCache.get(attack.entityId);
            if (victim == null || !victim.isValid()) continue;
            // Errors from one check are swallowed so the remaining attacks in the batch are still
            // checked.
            try {
                combatProcessor.checkKillauraPacket(player, victim, victim.getLocation(), player.getLocation().clone());
            } catch (Throwable ignored) {
            }
        }
    }

    public void cleanup(final UUID uuid) {
        if (uuid != null) {
            // A later queueAttack for the same player creates a fresh list.
            this.attackQueues.remove(uuid);
        }
    }
}
