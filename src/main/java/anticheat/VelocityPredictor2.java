/*
 * Predicts motion some ticks after a velocity was applied, starting from the transaction's
 * velocity or a fallback, applying friction, gravity and collision clamps, and returning it with
 * its horizontal and vertical parts and the transaction's explosion flag; a null base returns
 * null.
 */
package anticheat;

import org.bukkit.util.Vector;

public final class VelocityPredictor2 {

    private VelocityPredictor2() {}

    public static Prediction predict(VelocityTransaction entry, Vector fallback, int ticks,
                                     double friction, boolean collidedHorizontally, boolean collidedVertically) {
        Vector base = entry != null ? entry.velocity : fallback;
        if (base == null) {
            return null;
        }
        // Ticks 0 or 1 leave base unchanged; ticks 3 with friction 0.91 scale x and z by 0.91² ≈
        // 0.828.
        int elapsed = Math.max(0, ticks - 1);
        double drag = Math.pow(friction, elapsed);
        double x = base.getX() * drag;
        double z = base.getZ() * drag;
        double y = base.getY();
        // Apply gravity and vertical drag per elapsed tick
        for (int i = 0; i < elapsed; i++) {
            // Each tick subtracts 0.08 then multiplies by 0.98; e.g. y 0.42 becomes 0.34 × 0.98 ≈
            // 0.333.
            y = (y - 0.08) * 0.98f;
        }
        if (collidedHorizontally) {
            x = 0.0;
            z = 0.0;
        }
        // A vertical collision clamps upward motion to 0 but keeps downward motion.
        if (collidedVertically) {
            y = Math.min(0.0, y);
        }
        Vector predicted = new Vector(x, y, z);
        return new Prediction(predicted, Math.hypot(x, z), y, entry != null && entry.explosion);
    }

    public record Prediction(Vector motion, double horizontal, double vertical, boolean explosion) {
    }
}
