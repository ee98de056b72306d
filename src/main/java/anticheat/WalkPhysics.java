/*
 * Advances walking velocity by one tick. Ground drag is heavy and air drag is light, a jump sets a
 * fixed upward speed, and the horizontal cap differs on ground and in the air. Each axis then
 * passes through PhysicsMode.clampMin, with MODERN used when none is given.
 */
package anticheat;

public final class WalkPhysics {
   private WalkPhysics() {
   }

   public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean jumping, PhysicsMode physics) {
      if (physics == null) {
         physics = PhysicsMode.MODERN;
      }

      // Example: vx 1 on the ground gives 0.546, which is under the 0.58 ground cap.
      double drag = onGround ? 0.546 : 0.91;
      double nx = vx * drag;
      double nz = vz * drag;
      double ny;
      if (jumping && onGround) {
         ny = 0.52;
      } else if (onGround) {
         ny = Math.min(0.0, vy * 0.55);
      } else {
         // In the air: vy 0 gives (0 - 0.05) × 0.98 = -0.049.
         ny = (vy - 0.05) * 0.98;
      }

      double hs = Math.hypot(nx, nz);
      double max = onGround ? 0.58 : 0.72;
      if (hs > max && hs > 1.0E-6) {
         double s = max / hs;
         nx *= s;
         nz *= s;
      }

      double[] out = new double[3];
      out[0] = physics.clampMin(nx);
      out[1] = physics.clampMin(ny);
      double clampedZ = physics.clampMin(nz);
      out[2] = clampedZ;
      return out;
   }
}
