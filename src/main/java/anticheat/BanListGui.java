/*
 * Builds and opens a 54-slot inventory that lists entries from the bans section of the bans
 * config, one item per stored UUID key. Every slot is first filled with gray glass panes. Up to 45
 * entries then overwrite slots 0–44 in key order, and slot 49 gets an arrow item. Each entry item
 * carries its UUID string in its persistent data container, and head items also get their owning
 * player set from that UUID.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public class BanListGui {
    private final Main plugin;


    public BanListGui(Main plugin) {
        this.plugin = plugin;
    }

    public void openBansGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, plugin.getBansTitle());

        // Filling all 54 slots first makes unused positions show as panes instead of air; later
        // setItem calls replace them.
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, plugin.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString("")), new String(decryptString(""))));
        }

        int slot = 0;
        if (plugin.getBansConfig().contains(new String(decryptString("")))) {
            for (String uuidStr : plugin.getBansConfig().getConfigurationSection(new String(decryptString(""))).getKeys(false)) {
                // Slots 0–44 are the five upper rows, so with 60 stored keys only the first 45
                // returned by getKeys are shown.
                if (slot >= 45) break; // Display up to 5 rows
                
                String name = plugin.getBansConfig().getString("bans." + uuidStr + ".name", new String(decryptString("")));
                // A missing time falls back to 0, which new Date renders as the epoch instant.
                long time = plugin.getBansConfig().getLong("bans." + uuidStr + ".time", 0);
                String reason = plugin.getBansConfig().getString("bans." + uuidStr + ".checks", new String(decryptString("")));
                String type = plugin.getBansConfig().getString("bans." + uuidStr + ".type", new String(decryptString("")));
                int punishments = plugin.getBansConfig().getInt("bans." + uuidStr + ".punishments", 1);

                // A player head is the default; the two type matches swap in a barrier or command
                // block icon and a different colour prefix.
                Material icon = Material.PLAYER_HEAD;
                String colorTpl = new String(decryptString(""));
                if (type.equals(new String(decryptString("")))) {
                    icon = Material.BARRIER;
                    colorTpl = new String(decryptString(""));
                } else if (type.equals(new String(decryptString("")))) {
                    icon = Material.COMMAND_BLOCK;
                    colorTpl = new String(decryptString(""));
                }

                ItemStack head = plugin.createItem(icon, 0, colorTpl + name, 
                    "\u00a77Type: " + colorTpl + type,
                    "" + new Date(time).toString(),
                    "" + reason,
                    "\u00a77Attempts: \u00a7f" + punishments);
                
                tagUnbanItem(head, uuidStr);
                inv.setItem(slot++, head);
            }
        }

        // Slot 49 is the centre of the bottom row and replaces the pane placed there.
        inv.setItem(49, plugin.createItem(Material.ARROW, 0, new String(decryptString("")), new String(decryptString(""))));
        player.openInventory(inv);
    }

    /**
     * Item meta is a copy, so the skull owner and tag are written to it and then stored back with
     * setItemMeta; without that last step the item stays untouched.
     */
    private void tagUnbanItem(ItemStack item, String uuidStr) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return;
            }
            // Only player-head items have SkullMeta, so barrier and command block entries get the
            // tag but no owner.
            if (meta instanceof SkullMeta skull) {
                try {
                    skull.setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(uuidStr)));
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().fine("Invalid unban UUID " + uuidStr + ": " + ex.getMessage());
                }
            }
            meta.getPersistentDataContainer().set(
                new NamespacedKey(plugin, new String(decryptString(""))),
                PersistentDataType.STRING,
                uuidStr
            );
            item.setItemMeta(meta);
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Unable to create unban item for " + uuidStr + ": " + ex.getMessage());
        }
    }
    /**
     * Base64-decodes the input, then XORs each byte in place with the 16-byte key, cycling through
     * it by i % 16; malformed Base64 throws IllegalArgumentException.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        int len = data.length;
        int keyLen = 16;
        byte[] key = new byte[keyLen]; // placeholder key
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % keyLen]);
        }
        return data;
    }
}
