/*
 * Records timed location and size samples per entity UUID, and finds the sample closest to a given
 * time to measure a lag-compensated distance from an eye position. record appends to the tail of
 * each entity's deque, so samples run oldest to newest, then trims them by count and by age.
 * nearestByPing turns a ping into a target time and defers to nearest, and compensatedDistance
 * builds on that.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Keeps a short, time-bounded history of entity locations and sizes.
 */
public final class EntityPositionHistory {

   /**
    * Bounds applied in record: at most 40 samples, and none older than 2.5 seconds at the time of
    * the latest record.
    */
   private static final int MAX_SAMPLES = 40;
   private static final long MAX_AGE_MS = 2500L;

   /**
    * Per-entity deques, oldest first, created on an entity's first record.
    */
   private final Map<UUID, Deque<PositionSample>> samplesByEntity = new ConcurrentHashMap<>();

   public record PositionSample(long timeMs, double x, double y, double z, double width, double height) {

      public Vector toVector() {
         return new Vector(this.x, this.y, this.z);
      }

      public Location toLocation(World world) {
         return new Location(world, this.x, this.y, this.z);
      }
   }

   public void record(Entity entity) {
      if (entity == null || !entity.isValid()) {
         return;
      }

      Location loc = entity.getLocation();
      Deque<PositionSample> deque = this.samplesByEntity.computeIfAbsent(entity.getUniqueId(), k -> new ArrayDeque<>());
      long now = System.currentTimeMillis();

      deque.addLast(new PositionSample(
         now,
         loc.getX(),
         loc.getY(),
         loc.getZ(),
         entity.getWidth(),
         entity.getHeight()
      ));

      // Trims by count first, then by age from the head. The new sample has age 0, so it always
      // survives and the deque is never left empty.
      while (deque.size() > MAX_SAMPLES) {
         deque.pollFirst();
      }
      while (!deque.isEmpty() && now - deque.peekFirst().timeMs() > MAX_AGE_MS) {
         deque.pollFirst();
      }
   }

   public PositionSample nearest(UUID entityId, long clientTimeMs) {
      Deque<PositionSample> deque = this.samplesByEntity.get(entityId);
      if (deque == null || deque.isEmpty()) {
         return null;
      }

      // Linear scan for the smallest absolute time difference. On a tie the older sample wins,
      // since only a strictly smaller delta replaces best.
      PositionSample best = null;
      long bestDelta = Long.MAX_VALUE;
      for (PositionSample sample : deque) {
         long delta = Math.abs(sample.timeMs() - clientTimeMs);
         if (delta < bestDelta) {
            bestDelta = delta;
            best = sample;
         }
      }
      return best;
   }

   public PositionSample nearestByPing(UUID entityId, int pingMs) {
      // Ping is clamped to 0..2000 ms and subtracted from now, so ping 150 looks for the sample
      // nearest to 150 ms ago.
      long target = System.currentTimeMillis() - Math.max(0, Math.min(pingMs, 2000));
      return this.nearest(entityId, target);
   }

   public double compensatedDistance(Location eye, UUID targetId, int pingMs) {
      PositionSample sample = this.nearestByPing(targetId, pingMs);
      if (sample == null || eye == null || eye.getWorld() == null) {
         // With no sample, eye or world, MAX_VALUE makes the result farther than any real distance
         // in a reach comparison.
         return Double.MAX_VALUE;
      }

      double dx = eye.getX() - sample.x();
      // measured to the vertical middle of the entity
      double dy = eye.getY() - (sample.y() + sample.height() * 0.5D);
      double dz = eye.getZ() - sample.z();
      return Math.sqrt(dx * dx + dy * dy + dz * dz);
   }

   public void clear(UUID entityId) {
      // Later record calls for this entity start a fresh deque.
      this.samplesByEntity.remove(entityId);
   }

   public void clearAll() {
      this.samplesByEntity.clear();
   }
}
