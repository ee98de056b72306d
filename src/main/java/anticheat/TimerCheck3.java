/*
 * Estimates a player's client tick rate from recent tick durations and compares it with the
 * server's measured TPS. analyze averages the plausible durations, derives the rate, and scores
 * confidence from the sample count and spread via computeConsistency. getUncertaintyMultiplier
 * turns a result into a scale factor, and shouldFlagBlatant applies stricter thresholds to the
 * same result.
 */
package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;

public class TimerCheck3 {

   private static final double LOW_DURATION_BOUND = 40.0;
   private static final double HIGH_DURATION_BOUND = 60.0;

   private static final double JITTER_TOLERANCE = 0.15;

   private static final double SLOW_RATIO = 0.60;

   private static final double FAST_RATIO = 1.40;

   private static final int EXPECTED_TPS = 20;

   private static final int MIN_SAMPLES = 5;

   /**
    * Immutable outcome of one analysis; rates are in ticks per second.
    */
   public static class TimerResult {
      public final double actualTickRate;
      public final double expectedTickRate;
      public final double deviation;
      public final boolean isSlowTimer;
      public final boolean isFastTimer;
      public final double confidence;

      public TimerResult(double actualTickRate, double expectedTickRate,
                        double deviation, boolean isSlowTimer, boolean isFastTimer,
                        double confidence) {
         this.actualTickRate = actualTickRate;
         this.expectedTickRate = expectedTickRate;
         this.deviation = deviation;
         this.isSlowTimer = isSlowTimer;
         this.isFastTimer = isFastTimer;
         this.confidence = confidence;
      }

      /**
       * Confidence must exceed 0.6, which with perfect consistency needs at least 13 valid
       * samples, because 13/20 is 0.65.
       */
      public boolean isAnomaly() {
         return (isSlowTimer || isFastTimer) && confidence > 0.6;
      }
   }

   /**
    * Missing inputs and too few samples all yield a neutral result with rates 1.0 and confidence
    * 0.
    */
   public static TimerResult analyze(Player player, PlayerData data, Main plugin) {
      if (player == null || data == null) {
         return new TimerResult(1.0, 1.0, 0.0, false, false, 0.0);
      }

      double[] tickDurations = data.getTickDurationHistory();

      if (tickDurations == null || tickDurations.length < MIN_SAMPLES) {
         return new TimerResult(1.0, 1.0, 0.0, false, false, 0.0);
      }

      double avgDuration = 0.0;
      int count = 0;

      for (double duration : tickDurations) {
         // Only durations strictly between 0 and 200 ms are counted, so the check below can fail
         // even when the array itself is long enough.
         if (duration > 0 && duration < 200) {
            avgDuration += duration;
            count++;
         }
      }

      if (count < MIN_SAMPLES) {
         return new TimerResult(1.0, 1.0, 0.0, false, false, 0.0);
      }

      avgDuration = avgDuration / count;

      // An average of 50 ms gives 1000 / 50 = 20 ticks per second.
      double actualTickRate = 1000.0 / avgDuration;
      double expectedTickRate = EXPECTED_TPS;

      if (plugin != null && plugin.getTpsMonitor() != null) {
         double serverTps = plugin.getTpsMonitor().getTPS();
         // A server TPS outside 0 to 21 leaves the expectation at 20.
         if (serverTps > 0 && serverTps < 21) {
            expectedTickRate = serverTps;
         }
      }

      double deviation = Math.abs(actualTickRate - expectedTickRate) / expectedTickRate;

      // At an expected 20 TPS, below 12 is slow and above 28 is fast.
      boolean isSlowTimer = actualTickRate < expectedTickRate * SLOW_RATIO;
      boolean isFastTimer = actualTickRate > expectedTickRate * FAST_RATIO;

      double consistency = computeConsistency(tickDurations, avgDuration);

      // Ten valid samples with consistency 1.0 give confidence 0.5; twenty or more reach the cap
      // of 1.0.
      double baseConfidence = (double) count / 20;
      double confidence = Math.min(1.0, baseConfidence * consistency);

      return new TimerResult(
         actualTickRate,
         expectedTickRate,
         deviation,
         isSlowTimer,
         isFastTimer,
         confidence
      );
   }

   /**
    * Uses the same 0 to 200 ms filter as analyze, so the variance covers exactly the averaged
    * samples.
    */
   private static double computeConsistency(double[] durations, double avg) {
      if (durations.length < 2) {
         return 0.5;
      }

      double variance = 0.0;
      int count = 0;

      for (double duration : durations) {
         if (duration > 0 && duration < 200) {
            variance += Math.pow(duration - avg, 2);
            count++;
         }
      }

      if (count < 2) {
         return 0.5;
      }

      variance = variance / count;
      double stdDev = Math.sqrt(variance);

      double maxExpectedVariance = 100.0;
      // A spread of 5 ms gives variance 25 and consistency 0.75; 100 or more would give 0, but the
      // result never drops below 0.3.
      double consistency = 1.0 - (Math.min(1.0, variance / maxExpectedVariance));

      return Math.max(0.3, consistency);
   }

   /**
    * Slow clients are weighted more: 10 of 20 expected TPS gives 1 + 0.5 × 2 = 2.0, while 30 of 20
    * gives 1 + 0.5 × 1.5 = 1.75.
    */
   public static double getUncertaintyMultiplier(TimerResult result) {
      if (!result.isAnomaly()) {
         return 1.0;
      }

      if (result.isSlowTimer) {
         double severity = 1.0 - (result.actualTickRate / result.expectedTickRate);
         return 1.0 + (severity * 2.0);
      }

      if (result.isFastTimer) {
         double severity = (result.actualTickRate / result.expectedTickRate) - 1.0;
         return 1.0 + (severity * 1.5);
      }

      return 1.0;
   }

   /**
    * Confidence 0.8 needs at least 16 valid samples; at 20 expected TPS, blatant means below 6 or
    * above 60.
    */
   public static boolean shouldFlagBlatant(TimerResult result) {
      if (!result.isAnomaly() || result.confidence < 0.8) {
         return false;
      }

      if (result.isSlowTimer && result.actualTickRate < result.expectedTickRate * 0.30) {
         return true;
      }

      return result.isFastTimer && result.actualTickRate > result.expectedTickRate * 3.0;
   }
}
