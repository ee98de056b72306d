/*
 * Advances falling velocity by one tick. The 0.95 drag is applied to every axis, including
 * vertical, after a small gravity step. Total 3D speed, not just horizontal speed, is capped.
 */
package anticheat;

public final class FallPhysics {
   private FallPhysics() {
   }

   public static double[] tick(double vx, double vy, double vz, boolean onGround, PhysicsMode physics) {
      if (physics == null) {
         physics = PhysicsMode.MODERN;
      }

      double drag = 0.95;
      double nx = vx * drag;
      double nz = vz * drag;
      double ny = (vy - 0.01) * drag;
      if (onGround) {
         ny = Math.min(0.0, ny);
      }

      double speed = Math.sqrt(nx * nx + ny * ny + nz * nz);
      double max = 1.4;
      // Example: vy -2 gives -1.9095, and all three axes are scaled so the total speed is 1.4.
      if (speed > max && speed > 1.0E-6) {
         double s = max / speed;
         nx *= s;
         ny *= s;
         nz *= s;
      }

      return new double[]{physics.clampMin(nx), physics.clampMin(ny), physics.clampMin(nz)};
   }
}
