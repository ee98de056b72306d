package anticheat;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;

public final class TransactionQueue {
  private final Deque<PendingTransaction> pending = new ConcurrentLinkedDeque<>();

  public Deque<PendingTransaction> queue() {
    return pending;
  }

  /**
   * Queues a copy of {@code location} under {@code transactionId}, keeping
   * at most the 8 newest entries. Null locations are ignored.
   */
  public void add(Location location, int transactionId) {
    if (location == null) return;
    pending.add(new PendingTransaction(location.clone(), transactionId));
    while (pending.size() > 8) {
      pending.removeFirst();
    }
  }

  public void confirm(int transactionId) {
    pending.removeIf(t -> t.transactionId == transactionId);
  }

  public void cleanup(long now, long timeout) {
    pending.removeIf(t -> now - t.timestamp > timeout);
  }

  public void clear() {
    pending.clear();
  }

  public boolean hasPending() {
    return !pending.isEmpty();
  }
}
