/*
 * Watches right clicks on blocks and scores two kinds of suspicious click, alerting through the
 * plugin once a per-check buffer passes its threshold. onInteract filters by check toggle, action,
 * hand, permission and player state. It then measures reach to interactable or air blocks. For
 * solid opaque blocks clicked without a listed item, it also tests whether the space above is both
 * unsupported and out of line of sight. Buffers and signals live in the plugin's PlayerData, while
 * this class keeps only a per-UUID record of the last click, which onPlayerQuit drops through
 * cleanup.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public class InteractListener implements Listener {
   private final Main plugin;
   /**
    * One record per player UUID, created lazily in onInteract and removed in cleanup.
    */
   private final Map<UUID, InteractListener.InteractData> interactData;

   public InteractListener(Main plugin) {
      this.plugin = plugin;
      this.interactData = new ConcurrentHashMap<>();
   }

   @EventHandler
   public void onInteract(PlayerInteractEvent event) {
      if (!this.plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
         return;
      } else if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() == EquipmentSlot.OFF_HAND) {
         return;
      } else {
         Player player = event.getPlayer();
         if (player.hasPermission(new String(decryptString("")))) {
            return;
         } else {
            final PlayerData data = this.plugin.getData(player);
            if (data == null) {
               return;
            } else if (!data.isMobile() && !data.isLagSpiking() && !data.isTeleportExempt()) {
               UUID uuid = player.getUniqueId();
               final InteractListener.InteractData ghdata = this.interactData.computeIfAbsent(uuid, k -> new InteractListener.InteractData());
               Location blockLoc = event.getClickedBlock() != null ? event.getClickedBlock().getLocation() : null;
               Location playerLoc = player.getLocation();
               if (blockLoc == null) {
                  return;
               } else {
                  Material blockType = event.getClickedBlock().getType();
                  Material handItem = player.getInventory().getItemInMainHand().getType();
                  if (this.isInteractableBlock(blockType) || blockType == Material.AIR) {
                     if (!LocationUtil.sameWorld(playerLoc, blockLoc)) {
                        return;
                     }

                     // Measured from the player's feet position to the block's minimum corner, not
                     // from the eyes to the clicked face.
                     double distance = playerLoc.distance(blockLoc);
                     // Each far click adds 2.5 and the alert needs more than 4.5: from zero, two
                     // far clicks reach 5.0 and alert, then the reset to 2.0 means the next one
                     // reaches exactly 4.5 and does not, but the one after does, if nothing else
                     // changes the buffer.
                     if (distance > 5.5) {
                        data.incrementBuffer(new String(decryptString("")), 2.5);
                        data.registerSignal(new String(decryptString("")), 2.5, System.currentTimeMillis());
                        if (data.getBuffer(new String(decryptString(""))) > 4.5) {
                           this.plugin
                              .sendAlert(
                                 player,
                                 new String(decryptString("")),
                                 String.format(new String(decryptString("")), distance, blockType.name()),
                                 event
                              );
                           data.setBuffer(new String(decryptString("")), 2.0);
                        }
                     }
                  }

                  if (this.isSolidOpaque(blockType) && !this.isSpecialItem(handItem)) {
                     // The spot directly above the clicked block.
                     Location targetLoc = blockLoc.clone().add(0.0, 1.0, 0.0);
                     // Flags only when nothing solid lies under that spot and no straight path
                     // from the player reaches it.
                     if (!this.isSupported(targetLoc) && !this.hasClearLine(playerLoc, targetLoc)) {
                        data.incrementBuffer(new String(decryptString("")), 2.2);
                        // At 2.2 per hit, two hits give 4.4, above 3.5, and alert; after the reset
                        // to 1.5 a single further hit gives 3.7 and alerts again.
                        if (data.getBuffer(new String(decryptString(""))) > 3.5) {
                           this.plugin
                              .sendAlert(
                                 player,
                                 new String(decryptString("")),
                                 String.format(new String(decryptString("")), blockType.name()),
                                 event
                              );
                           data.setBuffer(new String(decryptString("")), 1.5);
                        }
                     }
                  }

                  // Recorded for every click that gets this far, whether or not either check added
                  // to a buffer.
                  ghdata.setLastInteractTime(System.currentTimeMillis());
                  ghdata.setLastBlockType(blockType);
               }
            }
         }
      }
   }

   private boolean isInteractableBlock(Material type) {
      String name = type.name();
      return name.contains(new String(decryptString(""))) || name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")));
   }

   private boolean isSolidOpaque(Material type) {
      // Needs the material to be both solid and light-occluding, then rejects names containing any
      // of the listed substrings.
      return type.isSolid()
         && type.isOccluding()
         && !type.name().contains(new String(decryptString("")))
         && !type.name().contains(new String(decryptString("")))
         && !type.name().contains(new String(decryptString("")))
         && !type.name().contains(new String(decryptString("")))
         && !type.name().contains(new String(decryptString("")));
   }

   private boolean isSpecialItem(Material item) {
      String name = item.name();
      // True if the held item's name contains any of the listed substrings, which exempts the
      // click from the support and line check.
      return name.contains(new String(decryptString("")))
         || name.contains(new String(decryptString("")))
         || name.contains(new String(decryptString("")))
         || name.contains(new String(decryptString("")))
         || name.contains(new String(decryptString("")))
         || name.contains(new String(decryptString("")))
         || name.contains(new String(decryptString("")));
   }

   private boolean isSupported(Location loc) {
      if (loc == null) {
         return false;
      } else if (loc.getWorld() == null) {
         return false;
      } else {
         // Samples a 3 by 3 grid of points 0.3 apart centred on loc and 0.1 below it; the first
         // solid block found counts as support.
         for(double x = -0.3; x <= 0.3; x += 0.3) {
            for(double z = -0.3; z <= 0.3; z += 0.3) {
               Location check = loc.clone().add(x, -0.1, z);
               Material type = BlockAccess.getInstance().getBlock(check);
               if (type.isSolid()) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   private boolean hasClearLine(Location from, Location to) {
      if (!LocationUtil.sameWorld(from, to)) {
         return false;
      }
      double distance = from.distance(to);
      // Five samples per block of distance: at a distance of 2.0, steps is 10, giving 11 points
      // from t = 0 to t = 1, so both ends are tested too.
      int steps = (int)(distance * 5.0);

      for(int i = 0; i <= steps; ++i) {
         double t = (double)i / (double)steps;
         double x = from.getX() + (to.getX() - from.getX()) * t;
         double y = from.getY() + (to.getY() - from.getY()) * t;
         double z = from.getZ() + (to.getZ() - from.getZ()) * t;
         Location check = new Location(from.getWorld(), x, y, z);
         Material type = BlockAccess.getInstance().getBlock(check);
         // Any solid block on the path blocks the line, unless its name contains the listed
         // substring.
         if (type.isSolid() && !type.name().contains(new String(decryptString("")))) {
            return false;
         }
      }

      return true;
   }

   private static class InteractData {
      private long lastInteractTime;
      private Material lastBlockType;

      public InteractData() {
         this.lastInteractTime = 0L;
         this.lastBlockType = Material.AIR;
      }

      public long getLastInteractTime() {
         return this.lastInteractTime;
      }

      public void setLastInteractTime(long time) {
         this.lastInteractTime = time;
      }

      public Material getLastBlockType() {
         return this.lastBlockType;
      }

      public void setLastBlockType(Material type) {
         this.lastBlockType = type;
      }
   }

   /**
    * A null UUID is ignored; otherwise the player's record is dropped so the map does not keep
    * entries for players who have left.
    */
   public void cleanup(UUID uuid) {
      if (uuid == null) {
         return;
      }

      this.interactData.remove(uuid);
   }

   @EventHandler
   public void onPlayerQuit(PlayerQuitEvent event) {
      cleanup(event.getPlayer().getUniqueId());
   }

   // Decodes a Base64 string and XORs it with a 16-byte key.
   private static byte[] decryptString(String s) {
      byte[] bs = Base64.getDecoder().decode(s);
      int length = bs.length;
      byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // The XOR is applied in place to the decoded array, which is then returned.
      for (int i = 0; i < length; i++) {
         bs[i] = (byte)(bs[i] ^ key[i % 16]);
      }
      return bs;
   }
}
