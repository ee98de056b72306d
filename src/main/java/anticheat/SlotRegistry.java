package anticheat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Buffer registry keyed by check name. Slots are created on first
 * access through the factory given to the constructor.
 */
public final class SlotRegistry {

  /**
   * Single buffer slot carrying a max-value cap, a per-tick decay
   * percentage, whether it may go negative and a lower limit.
   */
  public static final class DecayingBuffer {
    public final double maxValue;
    public final double decreasePercentPerTick;
    public final boolean canGoNegative;
    public final double minLimit;

    private volatile double v;

    public DecayingBuffer(final double maxValue,
                          final double decreasePercentPerTick,
                          final boolean canGoNegative) {
      this(maxValue, decreasePercentPerTick, canGoNegative, -20.0);
    }

    public DecayingBuffer(final double maxValue,
                          final double decreasePercentPerTick,
                          final boolean canGoNegative,
                          final double minLimit) {
      this.maxValue = maxValue;
      this.decreasePercentPerTick = decreasePercentPerTick;
      this.canGoNegative = canGoNegative;
      this.minLimit = minLimit;
    }

    /** Returns the current buffer value. */
    public double get() {
      return v;
    }

    /** Sets the value, capped at maxValue when maxValue is positive. */
    public synchronized void set(double newValue) {
      if (maxValue > 0 && newValue > maxValue) newValue = maxValue;
      this.v = newValue;
    }

    /** Synchronized increment with max-cap enforcement. */
    public synchronized void increase(double amount) {
      double newValue = v + amount;
      if (maxValue > 0 && newValue > maxValue) newValue = maxValue;
      this.v = newValue;
    }

    /**
     * Synchronized decrement; stays at or above 0 unless negative values
     * are allowed, and is then raised to {@code floor} if below it.
     */
    public synchronized void decrease(double amount, double floor) {
      double newValue = canGoNegative ? v - amount : Math.max(0, v - amount);
      if (newValue < floor) newValue = floor;
      this.v = newValue;
    }

    public synchronized void decreasePercent() {
      if (decreasePercentPerTick <= 0.0 || v <= 0.0) return;
      double newValue = v * (1.0 - decreasePercentPerTick);
      if (!canGoNegative && newValue < 0.01) newValue = 0.0;
      this.v = newValue;
    }

    public boolean hasExponentialDecay() {
      return decreasePercentPerTick > 0.0;
    }
  }

  private final Map<String, DecayingBuffer> slots = new ConcurrentHashMap<>();
  private final Function<String, DecayingBuffer> factory;

  public SlotRegistry(final Function<String, DecayingBuffer> factory) {
    this.factory = factory;
  }

  /** Resolve / create a slot. */
  public DecayingBuffer slot(final String checkName) {
    return slots.computeIfAbsent(checkName, factory);
  }

  /** Returns the slot if it exists, else null. */
  public DecayingBuffer getIfPresent(final String checkName) {
    return slots.get(checkName);
  }

  public void clear() {
    slots.clear();
  }

  public boolean isEmpty() {
    return slots.isEmpty();
  }

  public List<String> keys() {
    return new ArrayList<>(slots.keySet());
  }

  public Map<String, DecayingBuffer> asMap() {
    return slots;
  }
}
