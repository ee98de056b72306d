/*
 * Holds one velocity sent to a player: the original vector, a separate current copy for later
 * changes, and either a single transaction id or a start and end id pair. It also keeps
 * acknowledgement flags, a tick counter and a creation time.
 */
package anticheat;

import org.bukkit.util.Vector;

public final class VelocityTransaction {
   public final Vector velocity;
   public final Vector current;
   public final int transactionId;
   public boolean explosion;
   public int startId;
   public int endId;
   public boolean startAcked;
   public boolean endAcked;
   public int ackTicks;
   public long timestamp;

   public VelocityTransaction(Vector velocity, int transactionId) {
      this(velocity, transactionId, false);
   }

   /**
    * Single-id form: both start and end ids are -1 and the explosion flag defaults to false in the
    * two-argument constructor.
    */
   public VelocityTransaction(Vector velocity, int transactionId, boolean explosion) {
      this.velocity = velocity.clone();
      this.current = velocity.clone();
      this.transactionId = transactionId;
      this.explosion = explosion;
      this.startId = -1;
      this.endId = -1;
      this.startAcked = false;
      this.endAcked = false;
      this.ackTicks = -1;
      this.timestamp = System.currentTimeMillis();
   }

   /**
    * Pair form: transactionId is set to -1, and ackTicks starts at -1.
    */
   public VelocityTransaction(Vector velocity, int startId, int endId, boolean explosion) {
      this.velocity = velocity.clone();
      this.current = velocity.clone();
      this.transactionId = -1;
      this.explosion = explosion;
      this.startId = startId;
      this.endId = endId;
      this.startAcked = false;
      this.endAcked = false;
      this.ackTicks = -1;
      this.timestamp = System.currentTimeMillis();
   }

   /**
    * Both flags must be set, even when endId is negative.
    */
   public boolean isAcked() {
      return this.startAcked && this.endAcked;
   }
}
