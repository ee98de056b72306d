/*
 * Captures an immutable copy of a player's vehicle state: whether the player is riding, the
 * vehicle's velocity, its ground flag and its entity type name. capture handles three cases the
 * same way: a null player, a player not in a vehicle, and a player whose vehicle cannot be found.
 * Each gets riding false, zero velocity and on ground true.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class VehicleSnapshot {
   /**
    * The fields are final and set only by the private constructor, so instances come only from
    * capture.
    */
   public final boolean riding;
   public final double vehX;
   public final double vehY;
   public final double vehZ;
   public final boolean vehOnGround;
   public final String typeName;

   private VehicleSnapshot(boolean riding, double vehX, double vehY, double vehZ, boolean vehOnGround, String typeName) {
      this.riding = riding;
      this.vehX = vehX;
      this.vehY = vehY;
      this.vehZ = vehZ;
      this.vehOnGround = vehOnGround;
      this.typeName = typeName;
   }

   public static VehicleSnapshot capture(Player player) {
      if (player != null) {
         if (PlayerModes.inVehicle(player)) {
            Entity vehicle = PlayerModes.vehicle(player);
            if (vehicle == null) {
               // Mode data can say the player is in a vehicle while no vehicle entity is returned.
               // The same fallback is used in that case.
               return new VehicleSnapshot(false, 0.0, 0.0, 0.0, true, new String(decryptString("")));
            } else {
               Vector v = vehicle.getVelocity();
               // The velocity components are copied out of the Vector, so later changes to the
               // vehicle do not affect this snapshot.
               return new VehicleSnapshot(true, v.getX(), v.getY(), v.getZ(), vehicle.isOnGround(), vehicle.getType().name());
            }
         } else {
            return new VehicleSnapshot(false, 0.0, 0.0, 0.0, true, new String(decryptString("")));
         }
      } else {
         return new VehicleSnapshot(false, 0.0, 0.0, 0.0, true, new String(decryptString("")));
      }
   }

   // XORs the Base64-decoded bytes with a repeating 16-byte key.
   private static byte[] decryptString(String s) {
      // The decoded array is changed in place and returned for conversion to a String with the
      // platform default charset.
      byte[] encoded = Base64.getDecoder().decode(s);
      int length = encoded.length;
      // Key bytes are placeholders.
      byte[] key = new byte[16];
      key[0] = 0;
      key[1] = 0;
      key[2] = 0;
      key[3] = 0;
      key[4] = 0;
      key[5] = 0;
      key[6] = 0;
      key[7] = 0;
      key[8] = 0;
      key[9] = 0;
      key[10] = 0;
      if (36 % 2 - 0 != 0) {
         ;
      }

      key[11] = 0;
      key[12] = 0;
      key[13] = 0;
      key[14] = 0;
      int pad = 3 + 5;
      key[15] = 0;
      pad = 69 % 9;
      pad = 2 + 9;
      int offset = 0;

      for (int i = 0; i < length; i++) {
         byte value = encoded[i];
         if (59 % 2 - 1 != 0) {
            ;
         }

         encoded[i] = (byte)(value ^ key[i % 16]);
      }

      return encoded;
   }
}
