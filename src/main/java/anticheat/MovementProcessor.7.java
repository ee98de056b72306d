package anticheat;
import java.util.List;
import org.bukkit.event.Listener;

public class MovementProcessor implements Listener {

    // Per-player tracking for ground reference and max jump height
    private static final class FlightState {
        double groundY;           // Y level where player left the ground
        double maxY;              // highest Y observed in the ascent arc
        boolean tracking;
        int lastBigJumpTick = -1000; // Tick of the last large upward jump
        double lastBigJumpY = 0.0;   // Y position at big jump
        int consecutiveZeroDeltaYTicks = 0; // Count of consecutive zero/near-zero deltaY while airborne
        int consecutiveSyntheticGlideTicks = 0; // Count of consecutive synthetic glide ticks
        int postJumpHoverTicks = 0;  // Count of ticks hovering after jump without falling
        int sustainedAscentTicks = 0; // Count of consecutive ticks with persistent upward deltaY
        double lastDeltaY = 0.0;     // Last observed deltaY
        double lastDeltaYVariance = 0.0; // Variance in recent deltaY
        int stableDeltaYRunLength = 0; // Count of consecutive stable deltaY ticks
    }

    /**
     * Returns the best reference Y for hover calculation.
     * Scans backwards through the history samples to find the most recent
     * DISTINCT Y value (i.e. a Y that differs from the current Y by more than 1e-4),
     * then falls back to the previous Y motion and the last motion's Y.
     */
    private double findReferenceY(List<Double> vec3dHistory, double positionCheckY, PlayerData data) {
        // Walk backwards through the history to find a distinct Y reference.
        if (vec3dHistory != null) {
            // The scan runs from the end of the list, so the first distinct sample found is the
            // one nearest the end.
            for (int i = vec3dHistory.size() - 1; i >= 0; i--) {
                Double sample = vec3dHistory.get(i);
                if (sample != null && Math.abs(sample - positionCheckY) > 1e-4) {
                    return sample;
                }
            }
        }
        // Fallback to last tracked Y motion value
        double prevY = data.getPrevYMotion();
        if (Math.abs(prevY - positionCheckY) > 1e-4) return prevY;
        // Last resort: the very last motion's position
        if (data.getLastMotion() != null && Math.abs(data.getLastMotion().getY() - positionCheckY) > 1e-4) {
            return data.getLastMotion().getY();
        }
        // Reached when no candidate differs from positionCheckY, so the value returned can match
        // the current Y.
        return prevY;
    }

    /**
     * Detect if player is descending after a peak.
     * Checks if the recent samples reach a moderate peak and then
     * (almost) never rise again.
     */
    private boolean isDescendingAfterPeak(List<Double> vec3dHistory, double deltaYFromVec3D) {
        if (vec3dHistory == null || vec3dHistory.size() < 3) return false;
        
        // Look at the last 6 samples (or available)
        int size = vec3dHistory.size();
        int lookback = Math.max(0, size - 6);
        
        int descendCount = 0;
        // If every sample in the window is null, maxY stays at -1.0 and the range check below
        // rejects it.
        double maxY = -1.0;
        
        for (int i = lookback; i < size; i++) {
            Double curr = vec3dHistory.get(i);
            if (curr == null) continue;
            
            maxY = Math.max(maxY, curr);
        }

        // Peak must be a noticeable but moderate rise
        if (maxY < 0.12 || maxY > 0.55) return false;
        
        int dataPoints = 0;
        
        // Pairs start one past lookback, so a 6-sample window yields at most 5 comparisons.
        for (int i = lookback + 1; i < size; i++) {
            Double prev = vec3dHistory.get(i - 1);
            Double curr = vec3dHistory.get(i);
            if (prev != null && curr != null) {
                dataPoints++;
                if (curr <= prev + 0.012) {
                    descendCount++; // Accept very small net rises as noise
                }
            }
        }
        
        if (dataPoints < 2) return false;

        // One rising step is tolerated. With 5 pairs, 4 must be non-rising.
        return descendCount >= dataPoints - 1 && deltaYFromVec3D <= maxY + 0.02;
    }

    /**
     * Counts the number of consecutive upward/level ticks at the end of the last 6 samples.
     */
    private int countSustainedAscent(List<Double> vec3dHistory) {
        if (vec3dHistory == null || vec3dHistory.size() < 2) return 0;
        
        int count = 0;
        int startIdx = Math.max(0, vec3dHistory.size() - 6);
        int i = startIdx + 1;  // Start comparison from startIdx+1
        while (i < vec3dHistory.size()) {
            Double prev = vec3dHistory.get(i - 1);
            Double curr = vec3dHistory.get(i);
            if (prev != null && curr != null) {
                // Tick rises (or stays level) and not falling fast
                boolean isSustainedAscent = curr > 0.05 && curr >= prev - 0.005;
                if (isSustainedAscent) {
                    count++;
                } else {
                    // Only the trailing run counts, so any earlier descent discards prior ascent.
                    // Pairs with a null neither add to the count nor reset it.
                    count = 0; // Reset on descent
                }
            }
            i++;
        }
        return count;
    }

    /**
     * Check if the sample pattern matches normal free-fall physics:
     * each sample should be close (within 0.07) to (previous - 0.08) * 0.98.
     */
    private boolean matchesFreeFallPattern(List<Double> vec3dHistory) {
        if (vec3dHistory == null || vec3dHistory.size() < 3) return false;
        
        // Look at the last 8 samples
        int size = vec3dHistory.size();
        int lookback = Math.max(0, size - 8);
        
        int matchCount = 0;
        int checkCount = 0;
        
        // Each successive sample should follow gravity
        for (int i = lookback + 1; i < size; i++) {
            Double prevY = vec3dHistory.get(i - 1);
            Double currY = vec3dHistory.get(i);
            
            if (prevY == null || currY == null) continue;
            
            // Pairs that are both near zero are not counted as checks at all, so they cannot
            // dilute the match ratio.
            if (Math.abs(prevY) < 0.01 && Math.abs(currY) < 0.01) continue; // Both ~zero, skip
            
            // One step of gravity and drag applied to the previous sample. For example, 0.42 gives
            // (0.42 - 0.08) * 0.98 = 0.3332.
            double expectedDelta = (prevY - 0.08) * 0.98;
            
            checkCount++;
            if (Math.abs(currY - expectedDelta) <= 0.07) {
                matchCount++;
            }
        }
        
        // Require at least two thirds (and at least 2) of the samples to match
        if (checkCount < 2) return false;
        // Integer division rounds the threshold down, so it is not always a strict two thirds: 3
        // checks need 2 matches, and 7 checks need 14 / 3 = 4 matches, which is below two thirds.
        return matchCount >= Math.max(2, (checkCount * 2) / 3);
    }
}
