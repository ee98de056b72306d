/*
 * Tracks entity positions by integer id for hit validation. Each update call refreshes one mutable
 * current record per entity and pushes a copy onto that entity's history deque, newest first,
 * capped at maxHistory entries. The readers predict, velocity and compensatedLocations work only
 * on list snapshots taken through history(), never on the live deque. compensatedLocations
 * combines recent history samples with a linear extrapolation from predict. cleanup runs after
 * every update but prunes entries older than 30 seconds only once either map grows past
 * maxEntities.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Server-side entity position tracking for hit validation.
 *
 * Keeps the latest position of each entity plus a short history of samples,
 * newest first, used for compensation and simple extrapolation.
 */
public class CombatTrackingEngine {

   /**
    * Current record per entity id; later updates mutate it in place, so it is not itself stored in
    * the history.
    */
   private final Map<Integer, TrackedPosition> positions = new ConcurrentHashMap<>();
   private final Map<Integer, Deque<TrackedPosition>> histories = new ConcurrentHashMap<>();
   private final int maxHistory;
   private final int maxEntities;

   public CombatTrackingEngine() {
      this(12, 80);
   }

   public CombatTrackingEngine(int maxHistory, int maxEntities) {
      // Floors of 2 and 8: new CombatTrackingEngine(0, 0) keeps 2 history samples and starts
      // pruning after 8 entities.
      this.maxHistory = Math.max(2, maxHistory);
      this.maxEntities = Math.max(8, maxEntities);
   }

   /**
    * The first sighting creates the record and later ones mutate it; either way a snapshot goes to
    * history and cleanup gets a chance to run.
    */
   public void update(int entityId, double x, double y, double z, float yaw, float pitch) {
      TrackedPosition data = this.positions.get(entityId);
      if (data == null) {
         data = new TrackedPosition(entityId, x, y, z, yaw, pitch);
         this.positions.put(entityId, data);
      } else {
         data.updatePositionAndRotation(x, y, z, yaw, pitch);
      }
      this.addHistory(entityId, data);
      this.cleanup(System.currentTimeMillis());
   }

   /**
    * Position-only variant; an entity first seen here starts with yaw and pitch 0.
    */
   public void update(int entityId, double x, double y, double z) {
      TrackedPosition data = this.positions.get(entityId);
      if (data == null) {
         data = new TrackedPosition(entityId, x, y, z, 0.0F, 0.0F);
         this.positions.put(entityId, data);
      } else {
         data.updatePosition(x, y, z);
      }
      this.addHistory(entityId, data);
      this.cleanup(System.currentTimeMillis());
   }

   public void addHistory(int entityId, TrackedPosition posData) {
      // Two racing first updates both read back whichever deque won the putIfAbsent insert.
      this.histories.putIfAbsent(entityId, new ConcurrentLinkedDeque<>());
      Deque<TrackedPosition> history = this.histories.get(entityId);
      // Stores posData.copy() because update passes in the live record, which the next update
      // mutates in place.
      history.addFirst(posData.copy());
      // Evicts from the tail, the oldest end: with maxHistory 12, a 13th sample drops the oldest
      // one.
      while (history.size() > this.maxHistory) {
         history.removeLast();
      }
   }

   public List<TrackedPosition> history(int entityId) {
      Deque<TrackedPosition> history = this.histories.get(entityId);
      if (history == null) {
         return new ArrayList<>();
      }
      // Fresh list in newest-first order; an unknown id gives an empty list rather than null.
      return new ArrayList<>(history);
   }

   public TrackedPosition latest(int entityId) {
      return this.positions.get(entityId);
   }

   /**
    * False for unknown ids; otherwise an inclusive age check on the live record's timestamp.
    */
   public boolean hasRecent(int entityId, long now, long maxAgeMs) {
      TrackedPosition data = this.positions.get(entityId);
      return data != null && now - data.getTimestamp() <= maxAgeMs;
   }

   public List<Location> compensatedLocations(int entityId, World world, int ping, long now) {
      List<Location> locations = new ArrayList<>();
      // The age window grows with ping: ping 50 gives 120 + 100 = 220 ms, and ping 200 gives 520,
      // capped to 500; a negative ping counts as 0.
      long maxAge = Math.min(500L, 120L + Math.max(0, ping) * 2L);

      for (TrackedPosition pos : this.history(entityId)) {
         if (now - pos.getTimestamp() <= maxAge) {
            locations.add(pos.toLocation(world));
         }
      }

      // Looks half the ping ahead, clamped to 50..160 ms: ping 100 gives 50 ms and ping 400 gives
      // 160 ms. The prediction's timestamp lies ahead of the newest sample, so its age check
      // allows an extra 160 ms.
      TrackedPosition predicted = this.predict(entityId, Math.min(160L, Math.max(50L, ping / 2L)));
      if (predicted != null && now - predicted.getTimestamp() <= maxAge + 160L) {
         locations.add(predicted.toLocation(world));
      }
      return locations;
   }

   public TrackedPosition predict(int entityId, long aheadMs) {
      List<TrackedPosition> history = this.history(entityId);
      // One sample returns a copy of it unmoved; none returns null.
      if (history.size() < 2) {
         return history.isEmpty() ? null : history.get(0).copy();
      }

      TrackedPosition current = history.get(0);
      TrackedPosition previous = history.get(1);
      // dt is floored at 50 ms and scale is clamped to 0..3. With samples 50 ms apart and aheadMs
      // 100, scale is 2, so the last step's displacement is added twice more.
      long dt = Math.max(50L, current.getTimestamp() - previous.getTimestamp());
      double scale = Math.max(0.0, Math.min(3.0, aheadMs / (double) dt));

      double x = current.getX() + (current.getX() - previous.getX()) * scale;
      double y = current.getY() + (current.getY() - previous.getY()) * scale;
      double z = current.getZ() + (current.getZ() - previous.getZ()) * scale;

      TrackedPosition predicted = new TrackedPosition(entityId, x, y, z, current.getYaw(), current.getPitch());
      // Pushing the timestamp forward by aheadMs lets compensatedLocations age-check the
      // prediction; a negative aheadMs leaves it at the newest sample's time.
      predicted.setTimestamp(current.getTimestamp() + Math.max(0L, aheadMs));
      return predicted;
   }

   public Vector velocity(int entityId) {
      List<TrackedPosition> history = this.history(entityId);
      if (history.size() < 2) {
         return new Vector();
      }
      TrackedPosition current = history.get(0);
      TrackedPosition previous = history.get(1);
      long dt = Math.max(50L, current.getTimestamp() - previous.getTimestamp());
      // Scales the last displacement to a 50 ms interval: samples 100 ms apart give factor 0.5.
      // Because dt is at least 50, the factor is at most 1.
      double factor = Math.min(10.0, 50.0 / dt);
      return new Vector(
         (current.getX() - previous.getX()) * factor,
         (current.getY() - previous.getY()) * factor,
         (current.getZ() - previous.getZ()) * factor
      );
   }

   public void cleanup(long now) {
      // Nothing is pruned while both maps hold at most maxEntities entries, so stale entries can
      // stay indefinitely below the limit.
      if (this.positions.size() <= this.maxEntities && this.histories.size() <= this.maxEntities) {
         return;
      }
      this.positions.entrySet().removeIf(e -> now - e.getValue().getTimestamp() > 30000L);
      this.histories.entrySet().removeIf(e -> {
         Deque<TrackedPosition> history = e.getValue();
         // Drops stale samples inside each deque first, then the whole entry once it is empty. The
         // two maps are pruned independently, so an id may remain in only one of them.
         history.removeIf(pos -> now - pos.getTimestamp() > 30000L);
         return history.isEmpty();
      });
   }
}
