/*
 * Keeps one double per UUID in a ConcurrentHashMap, with an optional upper cap, an optional floor
 * at zero and an optional multiplicative decay. Read-modify-write updates go through compute, so
 * concurrent changes to one key are applied one after another. A UUID with no entry reads as 0.
 */
package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class UuidCounter {

    private final Map<UUID, Double> values = new ConcurrentHashMap<>();
    /**
     * A value of zero or less disables the cap.
     */
    private final double maxValue;
    /**
     * Applied as a fraction, not a percent: 0.05 multiplies the value by 0.95 on each
     * decreasePercent call.
     */
    private final double decreasePercentPerTick;
    private final boolean canGoNegative;

    public UuidCounter(double maxValue) {
        this(maxValue, 0.0, false);
    }

    public UuidCounter(double maxValue, double decreasePercentPerTick) {
        this(maxValue, decreasePercentPerTick, false);
    }

    public UuidCounter(double maxValue, double decreasePercentPerTick, boolean canGoNegative) {
        this.maxValue = maxValue;
        this.decreasePercentPerTick = decreasePercentPerTick;
        this.canGoNegative = canGoNegative;
    }

    public double get(UUID uuid) {
        return values.getOrDefault(uuid, 0.0);
    }

    /**
     * The cap applies but the floor does not: with a cap of 10, 8 plus 5 becomes 10, and a
     * negative amount can push the value below zero.
     */
    public void increase(UUID uuid, double amount) {
        values.compute(uuid, (k, v) -> {
            double current = v == null ? 0.0 : v;
            double newValue = current + amount;
            if (maxValue > 0 && newValue > maxValue) {
                newValue = maxValue;
            }
            return newValue;
        });
    }

    /**
     * Only the cap is applied, so a negative value is stored even when canGoNegative is false.
     */
    public void set(UUID uuid, double value) {
        double clamped = value;
        if (maxValue > 0 && clamped > maxValue) clamped = maxValue;
        values.put(uuid, clamped);
    }

    /**
     * Creates the entry when absent; without canGoNegative, 3 minus 5 gives 0.
     */
    public void decrease(UUID uuid, double amount) {
        values.compute(uuid, (k, v) -> {
            double current = v == null ? 0.0 : v;
            double newValue;
            if (canGoNegative) {
                newValue = current - amount;
            } else {
                newValue = Math.max(0.0, current - amount);
            }
            return newValue;
        });
    }

    /**
     * Only existing positive entries decay, so a negative value never moves toward zero here. At a
     * rate of 0.5, 1.0 halves on each call until 0.0078125 falls below 0.01 and is snapped to 0,
     * unless canGoNegative is set.
     */
    public void decreasePercent(UUID uuid) {
        if (decreasePercentPerTick <= 0) return;
        values.computeIfPresent(uuid, (k, v) -> {
            if (v <= 0) return v;
            double newValue = v * (1.0 - decreasePercentPerTick);
            if (!canGoNegative && newValue < 0.01) {
                newValue = 0.0;
            }
            return newValue;
        });
    }

    public boolean hasExponentialDecay() {
        return decreasePercentPerTick > 0;
    }

    public double getDecayPercentPerTick() {
        return decreasePercentPerTick;
    }

    public void reset(UUID uuid) {
        values.remove(uuid);
    }

    /**
     * The comparison is strict, so a value equal to the threshold does not exceed it.
     */
    public boolean exceeds(UUID uuid, double threshold) {
        return get(uuid) > threshold;
    }

    public void clear() {
        values.clear();
    }

    public int size() {
        return values.size();
    }

    /**
     * Returns the live map, so writes through it skip the cap and the floor.
     */
    public Map<UUID, Double> getAll() {
        return values;
    }
}
