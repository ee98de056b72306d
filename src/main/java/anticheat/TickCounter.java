package anticheat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tick and packet counters, a monotonic time source and the tick of the
 * last teleport invalidation.
 */
public final class TickCounter {
  private final AtomicLong tickCounter = new AtomicLong(0L);
  private final AtomicLong packetCounter = new AtomicLong(0L);
  private volatile long lastTeleportId = 0L;
  private volatile long invalidatedAtTick = -1L;

  public long nextTick() {
    return tickCounter.incrementAndGet();
  }

  public long nextPacket() {
    return packetCounter.incrementAndGet();
  }

  public long currentTick() {
    return tickCounter.get();
  }

  public long currentPacket() {
    return packetCounter.get();
  }

  /**
   * Monotonic clock in nanoseconds, from {@link System#nanoTime()}.
   */
  public long monotonicNow() {
    return System.nanoTime();
  }

  /**
   * Records the teleport id and the current tick as the invalidation point.
   */
  public void invalidateOnTeleport(final long teleportId) {
    this.lastTeleportId = teleportId;
    this.invalidatedAtTick = tickCounter.get();
  }

  /**
   * @return true if {@code packetTickId} is strictly greater than the
   *         invalidation tick (i.e. state was created AFTER the last
   *         teleport).
   */
  public boolean isValidSinceInvalidation(final long packetTickId) {
    return packetTickId > invalidatedAtTick;
  }

  public long lastTeleportId() {
    return lastTeleportId;
  }
}
