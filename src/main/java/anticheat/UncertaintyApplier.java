/*
 * Builds per-move movement tolerance in the player's uncertainty tracker. Labelled horizontal,
 * vertical or all-axis amounts are added for the movement modifiers, the movement domain, ping
 * jitter and latency, being in a vehicle, recent damage, gliding or ice, special blocks at or
 * under the start position, and an unknown world state. The total is then capped with
 * clampTotal(1.25). Finally a buffer is set to the larger of the horizontal and vertical totals.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class UncertaintyApplier {
   private UncertaintyApplier() {
   }

   public static void apply(
      PlayerData data, Player player, Location from, Location to, MovementModifiers2.Modifiers baseMods, MovementDomain domain, DeviationVerdict result
   ) {
      // Nothing is recorded without player data and its tracker. Null modifiers, a null player, a
      // null start position or a null verdict skip only their own steps.
      if (data != null && data.uncertainty() != null) {
         if (baseMods != null) {
            if (baseMods.uncertaintyH > 0.0) {
               MovementDelta tracker = data.uncertainty();
               tracker.addHorizontal(baseMods.uncertaintyH, new String(decryptString("")));
            }

            if (baseMods.uncertaintyV > 0.0) {
               data.uncertainty().addVertical(baseMods.uncertaintyV, new String(decryptString("")));
            }

            if (baseMods.stuckInBlock) {
               data.uncertainty().addAll(0.06, 0.08, 0.06, new String(decryptString("")));
            }

            if (baseMods.inFluid) {
               MovementDelta tracker = data.uncertainty();
               tracker.addAll(0.03, 0.04, 0.03, new String(decryptString("")));
            }
         }

         // Only one domain amount applies per move, and riptide gets the largest.
         if (domain == MovementDomain.RIPTIDE) {
            data.uncertainty().addAll(0.15, 0.2, 0.15, new String(decryptString("")));
         } else if (domain == MovementDomain.VEHICLE) {
            data.uncertainty().addAll(0.05, 0.06, 0.05, new String(decryptString("")));
         } else if (domain == MovementDomain.ELYTRA) {
            data.uncertainty().addAll(0.04, 0.05, 0.04, new String(decryptString("")));
         } else if (domain == MovementDomain.WATER || domain == MovementDomain.LAVA) {
            data.uncertainty().addAll(0.025, 0.03, 0.025, new String(decryptString("")));
         }

         // Ping variance above 70 also passes this test, so it receives both additions.
         if (data.getPingVariance() > 45.0) {
            data.uncertainty().addHorizontal(0.015, new String(decryptString("")));
         }

         if (data.getPingVariance() > 70.0) {
            MovementDelta tracker = data.uncertainty();
            tracker.addAll(0.02, 0.025, 0.02, new String(decryptString("")));
         }

         // Example: a ping of 280 adds 0.05. A ping of 340 or more adds the 0.08 maximum.
         if (data.getTransactionPing() > 180) {
            data.uncertainty()
               .addHorizontal(Math.min(0.08, (data.getTransactionPing() - 180) / 2000.0), new String(decryptString("")));
         }

         if (player != null && player.isInsideVehicle()) {
            data.uncertainty().addAll(0.04, 0.05, 0.04, new String(decryptString("")));
         }

         long now = System.currentTimeMillis();
         long sinceDamage = now - data.getLastDamageTime();
         if (data.getLastDamageTime() > 0L) {
            if (sinceDamage < 2800L) {
               // The tolerance fades from 0.04 to a 0.01 floor over 2800 ms. Example: at 1400 ms
               // it is 0.02, and from 2100 ms on it is 0.01.
               double decay = Math.max(0.01, 0.04 * (1.0 - sinceDamage / 2800.0));
               data.uncertainty().add(new String(decryptString("")), decay, new String(decryptString("")));
            }
         }

         long sinceGlide = now - data.getLastGlideTime();
         long lastGlideTime = data.getLastGlideTime();
         if (lastGlideTime > 0L && sinceGlide < 3000L) {
            // This follows the damage pattern: 0.035 fading over 3000 ms.
            double decay = Math.max(0.01, 0.035 * (1.0 - sinceGlide / 3000.0));
            data.uncertainty().add(new String(decryptString("")), decay, new String(decryptString("")));
         }

         long sinceIce = now - data.getLastIceTime();
         if (data.getLastIceTime() > 0L && sinceIce < 4000L) {
            // Example: 2000 ms after ice gives max(0.01, 0.015) = 0.015.
            double decay = Math.max(0.01, 0.03 * (1.0 - sinceIce / 4000.0));
            data.uncertainty().add(new String(decryptString("")), decay, new String(decryptString("")));
         }

         if (from != null && data.getWorldCache() != null) {
            // Blocks are read from the start position's cached world, at the feet and one block
            // below.
            Material feet = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY(), from.getBlockZ());
            Material belowType = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ());
            if (isSpecialBlock(feet) || isSpecialBlock(belowType)) {
               data.uncertainty().addAll(0.03, 0.04, 0.03, new String(decryptString("")));
            }
         }

         if (result != null) {
            // When the verdict says the world state is not known, 0.5 is added on every axis. This
            // is the largest single amount here.
            if (!result.worldKnown()) {
               data.uncertainty().addAll(0.5, 0.5, 0.5, new String(decryptString("")));
            }
         }

         if (data.uncertainty().horizontal() < 0.03) {
            data.uncertainty().addHorizontal(0.0, new String(decryptString("")));
         }

         // The cap must come after every addition, and the buffer is set after the cap so that it
         // reflects the capped totals.
         data.uncertainty().clampTotal(1.25);
         data.setBuffer(new String(decryptString("")), Math.max(data.uncertainty().horizontal(), data.uncertainty().vertical()));
      }
   }

   /**
    * A material counts as special when its enum name contains any of the listed substrings. A null
    * material is never special.
    */
   private static boolean isSpecialBlock(Material m) {
      if (m == null) {
         return false;
      } else {
         String n = m.name();
         boolean special;
         if (n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) {
            special = true;
         } else if (n.contains(new String(decryptString("")))) {
            special = true;
         } else if (n.contains(new String(decryptString("")))) {
            special = true;
         } else if (n.contains(new String(decryptString("")))) {
            special = true;
         } else if (n.contains(new String(decryptString("")))) {
            special = true;
         } else if (n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) {
            special = true;
         } else if (n.contains(new String(decryptString("")))) {
            special = true;
         } else {
            special = false;
         }

         return special;
      }
   }

   // XORs the Base64-decoded bytes with a repeating 16-byte key.
   private static byte[] decryptString(String s) {
      // The decoded array is XORed in place and returned, so each call works on the fresh array
      // the decoder produced.
      byte[] encoded = Base64.getDecoder().decode(s);
      if (19 % 8 - 3 != 0) {
         ;
      }

      byte[] work = encoded;
      int length = encoded.length;
      // Key bytes are placeholders.
      byte[] key = new byte[16];
      key[0] = 0;
      if (41 % 9 - 5 != 0) {
         ;
      }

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
      key[11] = 0;
      key[12] = 0;
      key[13] = 0;
      key[14] = 0;
      key[15] = 0;
      int offset = 0;

      for (int i = 0; i < length; i++) {
         work[i] = (byte)(work[i] ^ key[i % 16]);
      }

      return work;
   }
}
