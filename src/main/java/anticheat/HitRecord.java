package anticheat;

import org.bukkit.entity.Entity;

/**
 * Record of one entity attack: time, target and damage.
 */
public final class HitRecord {
  public final long timestamp;
  public final Entity target;
  public final double damage;

  public HitRecord(final long timestamp, final Entity target, final double damage) {
    this.timestamp = timestamp;
    this.target = target;
    this.damage = damage;
  }
}
