/*
 * Advances player velocity by one tick. Horizontal speed gets drag, vertical speed gets ground
 * damping or gravity, horizontal speed is capped, and each axis then passes through
 * PhysicsMode.clampMin, with MODERN used when no mode is given.
 */
package anticheat;

public final class AirPhysics {
   private AirPhysics() {
   }

   public static double[] tick(double vx, double vy, double vz, boolean onGround, PhysicsMode physics) {
      if (physics == null) {
         physics = PhysicsMode.MODERN;
      }

      double drag = 0.91;
      double nx = vx * drag;
      double nz = vz * drag;
      double ny;
      if (onGround) {
         // On ground, any upward speed becomes 0 and downward speed keeps 60%.
         ny = Math.min(0.0, vy * 0.6);
      } else {
         double upward = vy - 0.04;
         ny = upward * 0.98;
      }

      double hs = Math.hypot(nx, nz);
      double max = 0.55;
      // Example: vx 0.7, vz 0 gives nx 0.637, which is scaled down to 0.55.
      if (hs > max && hs > 1.0E-6) {
         double s = max / hs;
         nx *= s;
         nz *= s;
      }

      double[] buf = new double[3];
      buf[0] = physics.clampMin(nx);
      buf[1] = physics.clampMin(ny);
      buf[2] = physics.clampMin(nz);
      return buf;
   }
}
