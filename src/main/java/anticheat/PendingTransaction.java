/*
 * Holds one queued transaction's location and id, stamped with its creation time in milliseconds
 * for timeout cleanup.
 */
package anticheat;

import org.bukkit.Location;

public final class PendingTransaction {
  public final Location location;
  public final int transactionId;
  /**
   * Compared against the caller's current time when expired entries are removed.
   */
  public long timestamp;

  public PendingTransaction(Location location, int transactionId) {
    this.location = location;
    this.transactionId = transactionId;
    this.timestamp = System.currentTimeMillis();
  }
}
