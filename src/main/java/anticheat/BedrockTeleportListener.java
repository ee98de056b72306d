/*
 * Runs on every player move. For a Bedrock player whose combat session is in teleport grace, it
 * makes six decrementBuffer calls on the player's data, each with 0.25. It gives up early, in this
 * order, when the check is disabled, the player has the exempting permission, the data is missing
 * or not Bedrock, the session tracker is absent, or there is no session in grace. Because it runs
 * on each move, the reductions repeat for as long as grace lasts.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class BedrockTeleportListener implements Listener {
   private static final double teleportPenalty = 0.25;
   private final Main plugin;

   public BedrockTeleportListener(Main plugin) {
      this.plugin = plugin;
   }

   @EventHandler
   public void onMove(PlayerMoveEvent event) {
      if (this.plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
         Player player = event.getPlayer();
         // Players with this permission are exempt before any data lookup.
         if (player.hasPermission(new String(decryptString("")))) {
            return;
         }

         PlayerData data = this.plugin.getData(player);
         if (data == null || !data.isBedrockPlayer()) {
            return;
         }

         if (this.plugin.getBedrockSessionTracker() == null) {
            return;
         }

         BedrockSessionTracker.CombatSession session = this.plugin.getBedrockSessionTracker().get(player);
         // Grace is tested against the current wall-clock time at the moment of the event.
         if (session == null || !session.isTeleportGrace(System.currentTimeMillis())) {
            return;
         }

         // Each call lowers the named buffer by 0.25. A buffer named in several calls drops by
         // 0.25 for each of them.
         data.decrementBuffer(new String(decryptString("")), 0.25);
         data.decrementBuffer(new String(decryptString("")), 0.25);
         data.decrementBuffer(new String(decryptString("")), 0.25);
         data.decrementBuffer(new String(decryptString("")), 0.25);
         data.decrementBuffer(new String(decryptString("")), 0.25);

         data.decrementBuffer(new String(decryptString("")), 0.25);
      }
   }

   // XORs the Base64-decoded bytes with a repeating 16-byte key.
   private static byte[] decryptString(String s) {
      // The decoded array is changed in place and returned. The caller builds a String from it
      // with the platform default charset.
      byte[] encoded = Base64.getDecoder().decode(s);
      int length = encoded.length;
      // Key bytes are placeholders.
      byte[] key = new byte[16];
      key[0] = 0;
      key[1] = 0;
      key[2] = 0;
      int pad = 2 + 6;
      pad = 7 + 9;
      key[3] = 0;
      key[4] = 0;
      pad = 8 + 7;
      key[5] = 0;
      key[6] = 0;
      pad = 0 + 8;
      key[7] = 0;
      key[8] = 0;
      pad = 9 + 0;
      key[9] = 0;
      pad = 3 + 8;
      key[10] = 0;
      key[11] = 0;
      key[12] = 0;
      key[13] = 0;
      pad = 3 + 5;
      pad = 29 % 6;
      pad = 7 + 7;
      key[14] = 0;
      key[15] = 0;
      int offset = 0;

      for (int i = 0; i < length; i++) {
         byte value = encoded[i];
         byte keyByte = key[i % 16];
         int loopPad = 0 + 9;
         encoded[i] = (byte)(value ^ keyByte);
      }

      return encoded;
   }
}
