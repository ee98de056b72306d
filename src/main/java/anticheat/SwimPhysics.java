/*
 * Advances swimming velocity by one tick. In water there is lighter gravity, stronger vertical
 * damping and a sink-speed floor. Out of water, the air or ground rules apply. Horizontal speed is
 * capped per medium, and clampMin is applied per axis.
 */
package anticheat;

public final class SwimPhysics {
   private SwimPhysics() {
   }

   public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean inWater, PhysicsMode physics) {
      if (physics == null) {
         physics = PhysicsMode.MODERN;
      }

      double dragXZ = inWater ? 0.9 : 0.91;
      double nx = vx * dragXZ;
      double nz = vz * dragXZ;
      double ny;
      if (inWater) {
         ny = (vy - 0.02) * 0.8;
         // Example: vy -1 in water gives (-1.02) × 0.8 = -0.816, which is floored at -0.5.
         if (ny < -0.5) {
            ny = -0.5;
         }
      } else {
         if (onGround) {
            ny = Math.min(0.0, vy * 0.6);
         } else {
            ny = (vy - 0.04) * 0.98;
         }
      }

      double hs = Math.hypot(nx, nz);
      double maxHoriz;
      if (inWater) {
         maxHoriz = 0.45;
      } else {
         // The cap out of water, 0.35, is lower than the cap in water, 0.45.
         maxHoriz = 0.35;
      }

      if (hs > maxHoriz && hs > 1.0E-6) {
         double s = maxHoriz / hs;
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
