/*
 * Predicts how a server-sent velocity should have decayed by now and measures how far the player's
 * measured velocity strays from it. analyze takes the oldest queued velocity transaction, or falls
 * back to the confirmed impulse, then decays it with predictDecay over the ticks since the
 * velocity. It scores the gap with computeDeviation and attaches a confidence from the player's
 * recent state. The resulting Prediction drives the anomaly and blatant checks and
 * getUncertaintyMultiplier, while isLikelyVelocityFlight is a separate check on the raw velocity.
 */
package anticheat;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class VelocityPredictor {

    private static final double MAX_SAMPLE_SPEED = 4.0;
    /** Vertical component above which a velocity is treated as explosion-consistent. */
    private static final double VERTICAL_THRESHOLD = 2.0;
    /**
     * Per-tick horizontal multipliers: 0.91 while airborne and 0.6 on the ground.
     */
    private static final double AIR_DRAG = 0.91;
    private static final double GROUND_DRAG = 0.6;
    /**
     * Once the simulated vector's length falls below this, it is treated as fully settled and
     * zeroed.
     */
    private static final double SETTLE_THRESHOLD = 0.003;

    /**
     * Result of prediction analysis.
     */
    public static class Prediction {
        /**
         * Holds the decayed prediction returned by predictDecay, not the raw server velocity.
         */
        public final Vector expectedVelocity;
        public final Vector actualVelocity;
        public final double deviation;
        public final boolean isExplosionSource;
        public final boolean isKnockbackSource;
        public final double confidence; // 0-1, how confident we are in the prediction

        public Prediction(Vector expectedVelocity, Vector actualVelocity, double deviation,
                         boolean isExplosionSource, boolean isKnockbackSource, double confidence) {
            this.expectedVelocity = expectedVelocity;
            this.actualVelocity = actualVelocity;
            this.deviation = deviation;
            this.isExplosionSource = isExplosionSource;
            this.isKnockbackSource = isKnockbackSource;
            this.confidence = confidence;
        }

        /**
         * Check if this prediction indicates anti-knockback.
         */
        public boolean isAnomaly() {
            // Confidence only reaches values from 0.4 to 0.9, so passing > 0.6 needs at least one
            // +0.2 bonus with no ground/air penalty, or both bonuses.
            return deviation > 0.15 && confidence > 0.6;
        }

        /**
         * Check if this prediction indicates blatant cheating.
         */
        public boolean isBlatant() {
            // Needing > 0.8 in practice requires both confidence bonuses and no penalty; a
            // penalised 0.8 does not pass.
            return deviation > 0.40 && confidence > 0.8;
        }
    }

    /**
     * Predict velocity decay for given initial velocity and ticks.
     */
    public static Vector predictDecay(Vector initialVelocity, int ticksToSimulate, boolean onGround) {
        // Zero or negative ticks give a zero vector rather than the initial velocity.
        if (initialVelocity == null || ticksToSimulate <= 0) {
            return new Vector(0, 0, 0);
        }

        // Works on a clone so the caller's vector is not decayed.
        Vector current = initialVelocity.clone();
        double drag = onGround ? GROUND_DRAG : AIR_DRAG;

        for (int i = 0; i < ticksToSimulate; i++) {
            current.setX(current.getX() * drag);
            current.setZ(current.getZ() * drag);
            // Airborne Y subtracts gravity 0.08 and then applies 0.98 drag; for example, 0.42
            // becomes (0.42 - 0.08) * 0.98 = 0.3332. On the ground, Y is forced to 0 every tick.
            current.setY(onGround ? 0.0 : (current.getY() - 0.08) * 0.98);

            if (current.length() < SETTLE_THRESHOLD) {
                current.multiply(0);
                break;
            }
        }

        return current;
    }

    /**
     * Analyze player data with current measured velocity.
     */
    public static Prediction analyze(Player player, PlayerData data, Vector currentVelocity, boolean onGround) {
        // Null input yields a zero-confidence, zero-deviation prediction, which can never be an
        // anomaly.
        if (player == null || data == null || currentVelocity == null) {
            return new Prediction(new Vector(0, 0, 0), new Vector(0, 0, 0), 0.0, false, false, 0.0);
        }

        Vector expectedVelocity = null;
        int ticksSinceVelocity = data.getTicksSinceVelocity();

        // Use the velocity transaction at the head of the queue
        if (!data.getVelocityQueue().isEmpty()) {
            // peek reads the head, which is the oldest queued transaction, without removing it.
            VelocityTransaction vt = data.getVelocityQueue().peek();
            if (vt != null && vt.velocity != null) {
                expectedVelocity = vt.velocity.clone();
            }
        }

        // Fall back to velocity impulse tracker
        if (expectedVelocity == null && data.velocityImpulse() != null
                && data.velocityImpulse().hasConfirmedImpulse()) {
            expectedVelocity = data.velocityImpulse().expected().clone();
        }

        // With no expected velocity, zero confidence keeps isAnomaly and isBlatant false.
        if (expectedVelocity == null) {
            return new Prediction(new Vector(0, 0, 0), currentVelocity, 0.0, false, false, 0.0);
        }

        Vector predicted = predictDecay(expectedVelocity, ticksSinceVelocity, onGround);
        double deviation = computeDeviation(predicted, currentVelocity);

        // Source classification uses the undecayed server velocity, not the prediction.
        boolean isExplosionSource = looksLikeExplosion(expectedVelocity);
        boolean isKnockbackSource = looksLikeKnockback(expectedVelocity);

        double confidence = computeConfidence(data, expectedVelocity, currentVelocity);

        return new Prediction(
                predicted,
                currentVelocity,
                deviation,
                isExplosionSource,
                isKnockbackSource,
                confidence
        );
    }

    /**
     * A near-zero prediction makes deviation equal the actual speed. Otherwise the result is 70%
     * relative magnitude error plus 30% angular error (1 - cosine, range 0 to 2). For example,
     * predicted (1,0,0) against actual (0.5,0,0) gives 0.5 * 0.7 = 0.35, and against (0,0,1) it
     * gives 1 * 0.3 = 0.3.
     */
    private static double computeDeviation(Vector predicted, Vector actual) {
        if (predicted.length() < 0.001) {
            return actual.length();
        }

        double predictedMag = predicted.length();
        double actualMag = actual.length();
        double magnitudeError = Math.abs(predictedMag - actualMag) / predictedMag;

        double directionError = 0.0;
        // Direction is ignored when either vector is nearly zero, since its angle is meaningless
        // there.
        if (predictedMag > 0.01 && actualMag > 0.01) {
            double dot = predicted.dot(actual) / (predictedMag * actualMag);
            directionError = 1.0 - Math.max(-1.0, Math.min(1.0, dot));
        }

        return magnitudeError * 0.7 + directionError * 0.3;
    }

    private static boolean looksLikeExplosion(Vector velocity) {
        double vertical = Math.abs(velocity.getY());
        double horizontal = Math.hypot(velocity.getX(), velocity.getZ());
        // The cosine is clamped to [-1, 1] because floating-point error can push it slightly out
        // of range.
        return vertical > VERTICAL_THRESHOLD && horizontal < 3.0;
    }

    /**
     * Both classifications can hold at once; for example, Y 2.5 with horizontal 2.0 counts as both
     * explosion and knockback.
     */
    private static boolean looksLikeKnockback(Vector velocity) {
        double vertical = Math.abs(velocity.getY());
        double horizontal = Math.hypot(velocity.getX(), velocity.getZ());
        return horizontal > 1.4 && vertical < 3.2;
    }

    /**
     * Starts at 0.5, adds 0.2 for a fresh velocity (under 5 ticks) and 0.2 for a confirmed
     * impulse, and subtracts 0.1 right after a ground/air change. This gives a range of 0.4 to 0.9
     * inside the 0.2 to 1.0 clamp.
     */
    private static double computeConfidence(PlayerData data, Vector expected, Vector actual) {
        double confidence = 0.5;
        int ticksSince = data.getTicksSinceVelocity();
        if (ticksSince < 5) confidence += 0.2;
        if (data.velocityImpulse() != null && data.velocityImpulse().hasConfirmedImpulse()) {
            confidence += 0.2;
        }
        if (data.getAirTicks() < 2 || data.getGroundTicks() < 2) {
            confidence -= 0.1;
        }
        return Math.max(0.2, Math.min(1.0, confidence));
    }

    /**
     * Get uncertainty multiplier based on prediction.
     */
    public static double getUncertaintyMultiplier(Prediction prediction) {
        // Non-anomalies leave tolerance unchanged. Otherwise tolerance grows with deviation, most
        // for explosions since they are checked first; deviation 0.2 gives 1.5 for an explosion,
        // 1.3 for knockback and 1.2 otherwise.
        if (!prediction.isAnomaly()) return 1.0;

        if (prediction.isExplosionSource) {
            return 1.0 + prediction.deviation * 2.5;
        }
        if (prediction.isKnockbackSource) {
            return 1.0 + prediction.deviation * 1.5;
        }
        return 1.0 + prediction.deviation * 1.0;
    }

    public static boolean shouldFlagBlatant(Prediction prediction) {
        if (!prediction.isBlatant()) return false;

        // Compares against the decayed prediction: a blatant result also needs Y over 2.0 above it
        // or horizontal speed over 1.5 above it.
        if (prediction.actualVelocity.getY() > prediction.expectedVelocity.getY() + VERTICAL_THRESHOLD) {
            return true;
        }

        double actualHorizontal = Math.hypot(prediction.actualVelocity.getX(), prediction.actualVelocity.getZ());
        double expectedHorizontal = Math.hypot(prediction.expectedVelocity.getX(), prediction.expectedVelocity.getZ());
        if (actualHorizontal > expectedHorizontal + 1.5) {
            return true;
        }
        return false;
    }

    /**
     * Check if player is likely using velocity-based flight.
     */
    public static boolean isLikelyVelocityFlight(PlayerData data, Vector currentVelocity) {
        if (data == null || currentVelocity == null) return false;
        // Only considers the first 8 ticks after a velocity; past that it always answers false.
        if (data.getTicksSinceVelocity() > 8) return false;

        double speed = currentVelocity.length();
        if (speed < 0.8) return false;

        double vertical = Math.abs(currentVelocity.getY());
        if (vertical < 0.4) return false;

        double horizontal = Math.hypot(currentVelocity.getX(), currentVelocity.getZ());
        // Flags fast movement (length at least 0.8) with a real vertical part (at least 0.4) but
        // horizontal speed no more than 1.5.
        return horizontal <= 1.5;
    }
}
