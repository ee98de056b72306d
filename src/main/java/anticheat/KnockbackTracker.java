/*
 * Tracks velocity impulses sent to a player and how much of each the player is still expected to
 * carry, based on acknowledged transaction ids. record queues or replaces impulses, confirm marks
 * start and end ids as acknowledged, and tickDecay, called once per tick, shrinks the confirmed
 * active impulse and retires it. There is at most one active impulse; the rest wait in a FIFO
 * deque. Unconfirmed impulses older than 2500 ms are dropped, and the expected() and applyTicks()
 * queries read only the active impulse.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.bukkit.util.Vector;

public final class KnockbackTracker {

   /**
    * One sent velocity: the untouched original, a decaying remaining copy, and the transaction ids
    * whose acknowledgement makes it count.
    */
   public static final class Impulse {
      public final Vector original;
      public final Vector remaining;
      public final boolean explosion;
      public final int startId;
      public final int endId;
      public boolean startAcked;
      public boolean endAcked;
      public int applyTicks;
      public final long sentAt;
      

      /**
       * Both vectors are cloned, so decaying remaining never alters the caller's vector or
       * original; applyTicks stays -1 until the impulse is confirmed.
       */
      Impulse(Vector vec, boolean isExplosion, int start, int end) {
         this.applyTicks = -1;
         this.sentAt = System.currentTimeMillis();
         this.original = vec.clone();
         this.remaining = vec.clone();
         this.explosion = isExplosion;
         this.startId = start;
         this.endId = end;
      }

      /**
       * A negative endId means no end acknowledgement is required, so startAcked alone confirms.
       */
      public boolean confirmed() {
         return this.startAcked && (this.endId < 0 || this.endAcked);
         

      }
   }

   private final Deque<Impulse> pendingImpulses;
   private Impulse activeImpulse;

   public KnockbackTracker() {
      this.pendingImpulses = new ArrayDeque<>();
   }

   /**
    * A null vector is ignored; otherwise the new impulse either replaces the active one, dropping
    * it, or is appended to the queue.
    */
   public void record(Vector vec, int startId, int endId, boolean isExplosion) {
      if (vec == null) {
         return;
         

      } {
      Impulse impulse = new Impulse(vec, isExplosion, startId, endId);
      // An explosion arriving while an unconfirmed explosion is active waits in the queue instead
      // of overwriting it.
      if (isExplosion && this.activeImpulse != null && this.activeImpulse.explosion && !this.activeImpulse.confirmed()) {
         this.pendingImpulses.addLast(impulse);
         return;
         

      } {
      // Any impulse replaces an empty, unconfirmed or non-explosion active slot; past this point
      // the active impulse is a confirmed explosion, which only a non-explosion impulse replaces.
      if (this.activeImpulse == null || !this.activeImpulse.confirmed() || !this.activeImpulse.explosion) {
         this.activeImpulse = impulse;
         return;
         

      } {
      if (isExplosion) {
         this.pendingImpulses.addLast(impulse);
         return;
         

      } {
      this.activeImpulse = impulse;

   } } } }
}

   /**
    * The id is checked against every tracked impulse, not only the active one, so queued impulses
    * can be confirmed early.
    */
   public void confirm(int confirmedStart) {
      if (this.activeImpulse != null) {
         this.acknowledge(this.activeImpulse, confirmedStart);
         

      }

      for (Impulse impulse : this.pendingImpulses) {
         this.acknowledge(impulse, confirmedStart);
         

      }

      this.promoteNextImpulse();
      

   }

   /**
    * Example: startId 5, endId 6; confirm(5) sets startAcked, and confirm(6) sets endAcked,
    * confirms it and starts applyTicks at 0.
    */
   private void acknowledge(Impulse impulse, int confirmedStart) {
      if (impulse.startId == confirmedStart) {
         impulse.startAcked = true;
         

      }

      if (impulse.endId == confirmedStart) {
         impulse.endAcked = true;
         

      }

      if (impulse.endId < 0 && impulse.startId == confirmedStart) {
         impulse.startAcked = true;
         impulse.endAcked = true;
         

      }

      if (impulse.confirmed() && impulse.applyTicks < 0) {
         impulse.applyTicks = 0;
         

      }
   }

   /**
    * Nothing is promoted while any active impulse exists; with an empty slot, the oldest queued
    * impulse becomes active even if still unconfirmed.
    */
   private void promoteNextImpulse() {
      if (this.activeImpulse != null && this.activeImpulse.confirmed()) {
         return;
         

      } {
      if (this.activeImpulse != null && !this.activeImpulse.confirmed()) {
         return;
         

      } {
      while (!this.pendingImpulses.isEmpty()) {
         Impulse next = this.pendingImpulses.pollFirst();
         if (next != null) {
            this.activeImpulse = next;
            if (this.activeImpulse.confirmed() && this.activeImpulse.applyTicks < 0) {
               this.activeImpulse.applyTicks = 0;
               

            }

            return;
            

         }

      }

   } }
}

   /**
    * Expiry runs first, so a timed-out active impulse is cleared before decay is considered.
    */
   public void tickDecay(double horizontalMultiplier, double verticalMultiplier) {
      this.expireStale();
      

      if (this.activeImpulse != null && this.activeImpulse.confirmed()) {
         if (this.activeImpulse.applyTicks < 0) {
            this.activeImpulse.applyTicks = 0;
            

         } else {
            this.activeImpulse.applyTicks++;
            

         }

         // x and z share the horizontal multiplier; e.g. remaining (0.4, 0.36, 0) with 0.91 and
         // 0.98 becomes (0.364, 0.3528, 0).
         this.activeImpulse.remaining.setX(this.activeImpulse.remaining.getX() * horizontalMultiplier);
         this.activeImpulse.remaining.setY(this.activeImpulse.remaining.getY() * verticalMultiplier);
         this.activeImpulse.remaining.setZ(this.activeImpulse.remaining.getZ() * horizontalMultiplier);
         

         // The threshold 1.0E-6 is a length of 0.001; since confirmation sets applyTicks to 0, the
         // impulse is retired at the latest on the 21st decay tick.
         if (this.activeImpulse.remaining.lengthSquared() < 1.0E-6
            || this.activeImpulse.applyTicks > 20) {
            this.activeImpulse = null;
            this.promoteConfirmed();
            

         }
      } else {
         this.promoteConfirmed();
         

      }
   }

   /**
    * Takes the oldest confirmed queued impulse, skipping unconfirmed ones, and makes it active,
    * overwriting whatever was active.
    */
   private void promoteConfirmed() {
      Iterator<Impulse> iterator = this.pendingImpulses.iterator();

      while (iterator.hasNext()) {
         Impulse impulse = iterator.next();
         if (impulse.confirmed()) {
            iterator.remove();
            this.activeImpulse = impulse;
            if (this.activeImpulse.applyTicks < 0) {
               this.activeImpulse.applyTicks = 0;
               

            }

            return;
            

         }
      }
   }

   /**
    * Returns a clone, so callers can't alter the decay state; null while nothing confirmed is
    * active.
    */
   public Vector expected() {
      return this.activeImpulse != null && this.activeImpulse.confirmed() ? this.activeImpulse.remaining.clone() : null;
   }

   /**
    * Returns the live active impulse, so changes to its fields affect tracking.
    */
   public Impulse current() {
      return this.activeImpulse;
   }

   public boolean hasConfirmedImpulse() {
      if (this.activeImpulse != null && this.activeImpulse.confirmed()) {
         return true;
         

      } {
      for (Impulse impulse : this.pendingImpulses) {
         if (impulse.confirmed()) {
            return true;
            

         }
      }

      return false;

   } }

   public boolean isExplosion() {
      return this.activeImpulse != null && this.activeImpulse.explosion;
      

   }

   public int applyTicks() {
      return this.activeImpulse == null ? -1 : this.activeImpulse.applyTicks;
      

   }

   /**
    * Counts the active impulse and every queued one flagged as an explosion.
    */
   public int pendingExplosions() {
      int count = 0;
      if (this.activeImpulse != null && this.activeImpulse.explosion) {
         count++;
         

      }

      for (Impulse impulse : this.pendingImpulses) {
         if (impulse.explosion) {
            count++;
            

         }
      }

      return count;
      

   }

   /**
    * Only unconfirmed impulses expire; confirmed ones leave through decay in tickDecay.
    */
   private void expireStale() {
      long now = System.currentTimeMillis();
      long timeout = 2500L;
      if (this.activeImpulse != null && now - this.activeImpulse.sentAt > timeout && !this.activeImpulse.confirmed()) {
         this.activeImpulse = null;
         

      }

      this.pendingImpulses.removeIf(impulse -> {
         if (now - impulse.sentAt > timeout && !impulse.confirmed()) {
            return true;
            

         } else {
            return false;
            

         }
      });
   }
}
