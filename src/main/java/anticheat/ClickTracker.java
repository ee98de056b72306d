package anticheat;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Lightweight per-player hit-rate tracker. Callers invoke recordHit()
 * for each hit; read via getRecentCPS/getTimeSinceLastHit.
 */
public final class ClickTracker {
  public long lastHitTime = 0L;
  public int hitsInLastSecond = 0;
  public double recentCPS = 0.0;
  final Queue<Long> hitTimestamps = new ConcurrentLinkedQueue<>();

  public void recordHit() {
    final long now = System.currentTimeMillis();
    hitTimestamps.offer(now);
    while (hitTimestamps.size() > 20) hitTimestamps.poll();
    hitTimestamps.removeIf(t -> now - t > 1000L);
    hitsInLastSecond = hitTimestamps.size();
    recentCPS = hitsInLastSecond;
    lastHitTime = now;
  }

  /**
   * Milliseconds since the last recorded hit.
   */
  public long getTimeSinceLastHit() {
    return System.currentTimeMillis() - lastHitTime;
  }
  public long getLastHitTime() {
    return lastHitTime;
  }
  public double getRecentCPS() {
    return recentCPS;
  }
}
