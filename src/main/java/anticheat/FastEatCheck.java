/*
 * Flags players who finish consuming food or drink faster than a per-item minimum time. Switching
 * the held slot to a consumable stamps a start time in the player's PlayerData. The consume event
 * measures from that stamp, or from the last item switch when none is set, against a minimum that
 * Haste shortens. Short durations add to a buffer and a signal; once the buffer passes 4 an alert
 * fires and the buffer resets to 2. Normal durations decay the buffer by 0.5, and every timed
 * consume clears the stamp.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public class FastEatCheck implements Listener {

   private final Main plugin;
   /**
    * Item types the check times; both handlers ignore anything else.
    */
   private final Set<Material> consumableMaterials;
   /**
    * Minimum consume times in ms: 1400 for food, 1200 for potion-like items.
    */
   private static final long DEFAULT_EAT_MS = 1400L;
   private static final long POTION_EAT_MS = 1200L;

   public FastEatCheck(Main plugin) {
      this.plugin = plugin;
      this.consumableMaterials = new HashSet<>();
      this.initConsumables();
   }

   private void initConsumables() {
      this.consumableMaterials.add(Material.APPLE);
      this.consumableMaterials.add(Material.BREAD);
      this.consumableMaterials.add(Material.COOKED_PORKCHOP);
      this.consumableMaterials.add(Material.PORKCHOP);
      this.consumableMaterials.add(Material.COOKED_BEEF);
      this.consumableMaterials.add(Material.BEEF);
      this.consumableMaterials.add(Material.COOKED_CHICKEN);
      this.consumableMaterials.add(Material.CHICKEN);
      this.consumableMaterials.add(Material.COOKED_MUTTON);
      this.consumableMaterials.add(Material.MUTTON);
      this.consumableMaterials.add(Material.COOKED_RABBIT);
      this.consumableMaterials.add(Material.RABBIT);
      this.consumableMaterials.add(Material.COOKED_COD);
      this.consumableMaterials.add(Material.COD);
      this.consumableMaterials.add(Material.COOKED_SALMON);
      this.consumableMaterials.add(Material.SALMON);
      this.consumableMaterials.add(Material.TROPICAL_FISH);
      this.consumableMaterials.add(Material.PUFFERFISH);
      this.consumableMaterials.add(Material.MUSHROOM_STEW);
      this.consumableMaterials.add(Material.RABBIT_STEW);
      this.consumableMaterials.add(Material.BEETROOT_SOUP);
      this.consumableMaterials.add(Material.SUSPICIOUS_STEW);
      this.consumableMaterials.add(Material.CAKE);
      this.consumableMaterials.add(Material.PUMPKIN_PIE);
      this.consumableMaterials.add(Material.ROTTEN_FLESH);
      this.consumableMaterials.add(Material.SPIDER_EYE);
      this.consumableMaterials.add(Material.POISONOUS_POTATO);
      this.consumableMaterials.add(Material.CHORUS_FRUIT);
      this.consumableMaterials.add(Material.DRIED_KELP);
      this.consumableMaterials.add(Material.SWEET_BERRIES);
      this.consumableMaterials.add(Material.GLOW_BERRIES);
      this.consumableMaterials.add(Material.HONEY_BOTTLE);
      this.consumableMaterials.add(Material.OMINOUS_BOTTLE);
      this.consumableMaterials.add(Material.POTION);
      this.consumableMaterials.add(Material.MILK_BUCKET);
      this.consumableMaterials.add(Material.GOLDEN_APPLE);
      this.consumableMaterials.add(Material.ENCHANTED_GOLDEN_APPLE);
      this.consumableMaterials.add(Material.GOLDEN_CARROT);
      this.consumableMaterials.add(Material.CARROT);
      this.consumableMaterials.add(Material.POTATO);
      this.consumableMaterials.add(Material.BAKED_POTATO);
      this.consumableMaterials.add(Material.BEETROOT);
      this.consumableMaterials.add(Material.MELON_SLICE);
      this.consumableMaterials.add(Material.COOKIE);
   }

   @EventHandler
   public void onItemHeld(PlayerItemHeldEvent event) {
      Player player = event.getPlayer();
      PlayerData data = this.plugin.getData(player);
      if (data == null) return;

      // Only the slot being switched to matters. The stamp is set on selection, not when eating
      // begins, so holding the item first only lengthens the measured duration.
      ItemStack item = player.getInventory().getItem(event.getNewSlot());
      if (item != null && this.isConsumable(item.getType())) {
         data.setEatStartTime(System.currentTimeMillis());
      }
   }

   @EventHandler
   public void onItemConsume(PlayerItemConsumeEvent event) {
      // Exits early unless the check, named by two decoded strings, is enabled in the plugin.
      if (!this.plugin.isCheckEnabled(new String(decryptString("ZQ9CtPcO")), new String(decryptString("YAFcovMb7g==")))) {
         return;
      }

      Player player = event.getPlayer();
      PlayerData data = this.plugin.getData(player);
      if (data == null) return;

      Material type = event.getItem().getType();
      // Unlisted items leave both the buffer and the stamp untouched.
      if (!this.isConsumable(type)) return;

      long now = System.currentTimeMillis();
      long eatStart = data.getEatStartTime();
      // Zero means no stamp since the last consume, so the last item-switch time is used instead.
      // If that is also 0, the duration equals the current epoch time and counts as normal.
      if (eatStart == 0) {
         eatStart = data.getLastItemSwitch();
      }

      long duration = now - eatStart;
      long minDuration;

      // Potions, milk and any type whose name contains a decoded substring use the 1200 ms limit.
      if (type == Material.POTION || type == Material.MILK_BUCKET || type.name().contains(new String(decryptString("RC97gto/")))) {
         minDuration = POTION_EAT_MS;
      } else if (type == Material.DRIED_KELP) {
         // Dried kelp is eaten in half the usual food time.
         minDuration = DEFAULT_EAT_MS / 2;
      } else {
         minDuration = DEFAULT_EAT_MS;
      }

      // Haste divides the minimum by 1 + 0.2 per level, truncated back to long: amplifier 0 gives
      // 1400 / 1.2 = 1166 ms, and amplifier 1 gives 1000 ms.
      if (player.hasPotionEffect(PotionEffectType.HASTE)) {
         int amp = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier();
         minDuration /= (1.0 + (amp + 1) * 0.2);
      }

      // duration > 0 excludes a stamp at or after now. Consumes under half the minimum add 2,
      // other short ones add 1: 600 ms against 1400 is a ratio of 0.43 and adds 2.
      if (duration < minDuration && duration > 0) {
         double ratio = (double) duration / minDuration;
         double increment = ratio < 0.5 ? 2.0 : 1.0;

         data.incrementBuffer(new String(decryptString("QAFcotMb7g==")), increment);
         data.registerSignal(new String(decryptString("YAFcorsf+68=")), increment, now);

         // After the alert the buffer drops to 2, so at least two more fast consumes are needed
         // before it passes 4 again.
         if (data.getBuffer(new String(decryptString("QAFcotMb7g=="))) > 4.0) {
            this.plugin.sendAlert(player, new String(decryptString("QAFcotMb7g==")), String.format(
                    new String(decryptString("ZQ9BpeMX//ug5kq1TLT05CZICrL7Cbrn9KxB+Fn5p/lyBULrswmz")),
                    duration, minDuration, type.name()
            ), null);
            data.setBuffer(new String(decryptString("QAFcotMb7g==")), 2.0);
         }
         // Clearing the stamp makes the next consume fall back to the last item switch unless a
         // consumable is selected again first.
         data.setEatStartTime(0);
      } else {
         data.decrementBuffer(new String(decryptString("QAFcotMb7g==")), 0.5);
         data.setEatStartTime(0);
      }
   }

   private boolean isConsumable(Material type) {
      return this.consumableMaterials.contains(type);
   }

   // Base64-decodes the text and XORs it with a repeating 16-byte key.
   private static byte[] decryptString(String s) {
      // Returns raw bytes, which callers wrap with new String in the platform default charset.
      byte[] bytes = Base64.getDecoder().decode(s);
      byte[] key = new byte[16];
      for (int i = 0; i < bytes.length; i++) {
         bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
      }
      return bytes;
   }
}
