/*
 * Advances boat velocity by one tick. Drag and vertical damping are chosen by surface, with ice
 * checked first, then water, ground and air. Water applies vertical limits and buoyancy.
 * Horizontal speed is capped, and clampMin from the PhysicsMode is applied per axis, defaulting to
 * MODERN.
 */
package anticheat;

public final class BoatPhysics {
   private BoatPhysics() {
   }

   public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean inWater, boolean onIce, PhysicsMode physics) {
      return tick(vx, vy, vz, onGround, inWater, onIce, physics, 0);
   }

   public static double[] tick(
      double vx, double vy, double vz, boolean onGround, boolean inWater, boolean onIce, PhysicsMode physics, int depthStriderLevel
   ) {
      if (physics == null) {
         physics = PhysicsMode.MODERN;
      }

      // Depth Strider is clamped to 0..3, so negative or excessive levels cannot push water drag
      // or the speed cap out of range.
      int ds = Math.max(0, Math.min(3, depthStriderLevel));
      double drag;
      double gravity;
      double yDrag;
      if (onIce) {
         drag = 0.987 * physics.boatInertia;
         yDrag = 0.95;
         gravity = 0.04;
      } else if (inWater) {
         // Example: level 3 gives (0.9 + 0.075) × boatInertia.
         drag = (0.9 + 0.025 * ds) * physics.boatInertia;
         yDrag = 0.8;
         gravity = 0.04;
      } else if (onGround) {
         drag = 0.9 * physics.boatInertia;
         yDrag = 0.6;
         gravity = 0.04;
      } else {
         drag = 0.99 * physics.boatInertia;
         yDrag = 0.95;
         gravity = 0.04;
      }

      double nx = vx * drag;
      double nz = vz * drag;
      double ny = (vy - gravity) * yDrag;
      if (inWater) {
         if (ny < -0.4) {
            ny = -0.4;
         }

         if (ny > 0.4) {
            ny = 0.4;
         }

         // The ±0.4 clamp can be exceeded here. Example: vy 0.08 gives ny 0.032, which is below
         // 0.04, so it is raised to 0.044 and becomes 0.054 after buoyancy. Likewise, vy 1 lifts
         // the clamped 0.4 to 0.55.
         if (vy > 0.05 && ny < vy * 0.5) {
            ny = Math.max(ny, vy * 0.55);
         }

         if (vy < -0.02) {
            if (ny < -0.05) {
               ny = Math.max(ny, -0.05);
            }
         }

         ny += 0.01;
      } else if (onGround) {
         // The ground clamp applies only out of water, even when onIce chose the drag.
         ny = Math.min(0.0, ny);
      }

      double hs = Math.hypot(nx, nz);
      // Example: in water at level 3 the cap is 0.42 + 0.18 = 0.6.
      double max = inWater ? 0.42 + 0.06 * ds : (onIce ? 0.68 : 0.52);
      if (hs > max && hs > 1.0E-6) {
         double s = max / hs;
         nx *= s;
         nz *= s;
      }

      double[] out = new double[3];
      out[0] = physics.clampMin(nx);
      out[1] = physics.clampMin(ny);
      out[2] = physics.clampMin(nz);
      return out;
   }
}
