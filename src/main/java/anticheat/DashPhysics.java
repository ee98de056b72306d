/*
 * Advances walking velocity by one tick, with an optional dash. A dash raises drag, adds a fixed
 * ground push along the current heading, lowers jump height and widens the horizontal cap. The
 * shorter overload passes dashing as false. Each axis is passed through PhysicsMode.clampMin, with
 * MODERN as the default.
 */
package anticheat;

public final class DashPhysics {
   private DashPhysics() {
   }

   public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean jumping, PhysicsMode physics) {
      return tick(vx, vy, vz, onGround, jumping, false, physics);
   }

   public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean jumping, boolean dashing, PhysicsMode physics) {
      if (physics == null) {
         physics = PhysicsMode.MODERN;
      }

      double drag;
      if (onGround) {
         drag = 0.91;
      } else {
         drag = 0.91;
      }

      if (dashing) {
         // Both ground and air start at 0.91, so a dash gives 0.96, below the 0.98 limit.
         drag = Math.min(0.98, drag + 0.05);
      }

      double nx = vx * drag;
      double nz = vz * drag;
      if (dashing && onGround) {
         double hs = Math.hypot(nx, nz);
         // Near-zero speed has no usable heading, so the push is aimed along +x at 0.05. This also
         // avoids dividing by zero.
         if (hs < 0.05) {
            hs = 0.05;
            nx = 0.05;
            nz = 0.0;
         }

         double boost = 0.12;
         // Example: vx 0.5, vz 0 gives nx 0.455, then 0.575 after the 0.12 push, which is under
         // the 0.85 dash cap.
         nx += nx / hs * boost;
         nz += nz / hs * boost;
      }

      double ny;
      if (jumping && onGround) {
         // A dash jump starts lower, at 0.42 instead of 0.52.
         ny = dashing ? 0.42 : 0.52;
      } else if (onGround) {
         double upward = Math.min(0.0, vy * 0.55);
         ny = upward;
      } else {
         ny = (vy - 0.05) * 0.98;
      }

      double hs = Math.hypot(nx, nz);
      double max;
      if (dashing) {
         max = 0.85;
      } else {
         max = onGround ? 0.52 : 0.68;
      }

      if (hs > max && hs > 1.0E-6) {
         double s = max / hs;
         nx *= s;
         double scaledZ = nz * s;
         nz = scaledZ;
      }

      double[] out = new double[3];
      out[0] = physics.clampMin(nx);
      out[1] = physics.clampMin(ny);
      out[2] = physics.clampMin(nz);
      return out;
   }
}
