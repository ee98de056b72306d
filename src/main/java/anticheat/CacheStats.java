/*
 * Holds an immutable snapshot of seven non-negative long counters: hits, misses, load successes
 * and failures, total load time, evictions and eviction weight. Instances come only from of(),
 * which hands its arguments to the private constructor that rejects any negative value, or from
 * empty(), which returns one shared all-zero instance. Equality, hashing and the text form each
 * cover all seven counters, so two snapshots holding the same values are interchangeable.
 */
package anticheat;

import com.google.errorprone.annotations.Immutable;

import java.util.Objects;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.Nullable;

@Immutable
public final class CacheStats {
   private final long hitCount;
   private final long missCount;
   private final long loadSuccessCount;
   private final long loadFailureCount;
   private final long totalLoadTime;
   private final long evictionCount;
   private final long evictionWeight;
   /**
    * Built once at class initialization through of(), so empty() returns the same object each
    * time; equals still treats any other all-zero snapshot as equal to it.
    */
   private static final CacheStats EMPTY_STATS = of(0L, 0L, 0L, 0L, 0L, 0L, 0L);

   private CacheStats(
      @NonNegative long hitCount,
      @NonNegative long missCount,
      @NonNegative long loadSuccessCount,
      @NonNegative long loadFailureCount,
      @NonNegative long totalLoadTime,
      @NonNegative long evictionCount,
      @NonNegative long evictionWeight
   ) {
      // All seven values must be zero or more. A single negative, such as missCount -1, sends
      // control to the else branch, which throws IllegalArgumentException with no message, so no
      // partly built instance can escape.
      if (hitCount >= 0L
         && missCount >= 0L
         && loadSuccessCount >= 0L
         && loadFailureCount >= 0L
         && totalLoadTime >= 0L
         && evictionCount >= 0L
         && evictionWeight >= 0L) {
         this.hitCount = hitCount;
         this.missCount = missCount;
         this.loadSuccessCount = loadSuccessCount;
         this.loadFailureCount = loadFailureCount;
         this.totalLoadTime = totalLoadTime;
         this.evictionCount = evictionCount;
         this.evictionWeight = evictionWeight;
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Passes its arguments to the constructor in the same order, so it throws on the same negative
    * input.
    */
   public static CacheStats of(
      @NonNegative long hitCount,
      @NonNegative long missCount,
      @NonNegative long loadSuccessCount,
      @NonNegative long loadFailureCount,
      @NonNegative long totalLoadTime,
      @NonNegative long evictionCount,
      @NonNegative long evictionWeight
   ) {
      return new CacheStats(hitCount, missCount, loadSuccessCount, loadFailureCount, totalLoadTime, evictionCount, evictionWeight);
   }

   public static CacheStats empty() {
      return EMPTY_STATS;
   }

   @Override
   public int hashCode() {
      // Objects.hash boxes the seven longs into an array. Snapshots that equals accepts match on
      // every field, so they always hash alike.
      return Objects.hash(
         this.hitCount, this.missCount, this.loadSuccessCount, this.loadFailureCount, this.totalLoadTime, this.evictionCount, this.evictionWeight
      );
   }

   @Override
   public boolean equals(@Nullable Object o) {
      if (o == this) {
         return true;
      } else if (!(o instanceof CacheStats)) {
         return false;
      } else {
         CacheStats other = (CacheStats)o;
         return this.hitCount == other.hitCount
            && this.missCount == other.missCount
            && this.loadSuccessCount == other.loadSuccessCount
            && this.loadFailureCount == other.loadFailureCount
            && this.totalLoadTime == other.totalLoadTime
            && this.evictionCount == other.evictionCount
            && this.evictionWeight == other.evictionWeight;
      }
   }

   @Override
   public String toString() {
      // getSimpleName uses the runtime class, which for this final class is always CacheStats,
      // followed by each counter as name=value.
      return this.getClass().getSimpleName()
         + "{hitCount="
         + this.hitCount
         + ", missCount="
         + this.missCount
         + ", loadSuccessCount="
         + this.loadSuccessCount
         + ", loadFailureCount="
         + this.loadFailureCount
         + ", totalLoadTime="
         + this.totalLoadTime
         + ", evictionCount="
         + this.evictionCount
         + ", evictionWeight="
         + this.evictionWeight
         + "}";
   }
}
