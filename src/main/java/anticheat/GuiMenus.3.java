package anticheat;

import com.alpha.novaac.Main;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * == GuiMenus ==
 * Xu ly giao dien hop tho (GUI) cua plugin:
 * - Hub anti-cheat
 * - Menu cai dat voi thong tin moi truong runtime (Grim)
 * - Menu con che do di chuyen
 * - Menu Bedrock Checks voi 17 kiem tra
 *
 * @see Main
 */
public class GuiMenus {

    private final Main plugin;

    // Item lenh: lenh duoc luu vao PersistentDataContainer cua item
    private ItemStack createCommandItem(Material material, String command, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("" + command);
            List<String> lore = new ArrayList<>();
            lore.add("" + description);
            lore.add(new String(decryptString("")));
            lore.add(command.contains(new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString("")));
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, new String(decryptString(""))),
                    PersistentDataType.STRING, command);
            item.setItemMeta(meta);
        }
        return item;
    }

    public void openAntiCheatHubGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;

        Inventory inv = Bukkit.createInventory(null, 27,
                new String(decryptString("")));

        // ===== NEN KINH =====
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));

        // ===== BORDER =====
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(
                Material.NETHERITE_SWORD, 0,
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(11, createItem(Material.DIAMOND_SWORD, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(15, createItem(Material.COMPARATOR, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        // ===== NUT (slot 22) =====
        inv.setItem(22, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    public void openAntiCheatSettingsGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;

        Inventory inv = Bukkit.createInventory(null, 27,
                new String(decryptString("")));

        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));

        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.COMPARATOR, 0, new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(10, createItem(Material.BOOK, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(12, createItem(Material.BELL, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        // ===== CHE DO RUNTIME (slot 14) =====
        String runtimeMode = plugin.getRuntimeMode();
        boolean bedrockOnly = new String(decryptString("")).equals(runtimeMode);
        boolean bedrockCombat = new String(decryptString("")).equals(runtimeMode);
        boolean automatic = new String(decryptString("")).equals(runtimeMode);

        Material runtimeMat = bedrockOnly ? Material.BEDROCK
                : bedrockCombat ? Material.DIAMOND_SWORD
                        : automatic ? Material.COMPARATOR : Material.NETHERITE_BLOCK;
        if (bedrockOnly) {
            String modeText = new String(decryptString(""));
            inv.setItem(14, createItem(runtimeMat, 0, modeText,
                    new String(decryptString("")),
                    new String(decryptString("")),
                    new String(decryptString("")),
                    new String(decryptString("")),
                    new String(decryptString(""))));
        } else if (bedrockCombat) {
            String modeText = new String(decryptString(""));
            inv.setItem(14, createItem(runtimeMat, 0, modeText,
                    new String(decryptString("")),
                    new String(decryptString("")),
                    new String(decryptString("")),
                    new String(decryptString(""))));
        } else if (automatic) {
            String grimLine = new String(decryptString(""));
            // Loi khi doc Grim bridge bi bo qua, giu dong mac dinh
            try {
                if (plugin.getGrimBridge() != null && plugin.getGrimBridge().isPresent()) {
                    grimLine = "Grim: " + plugin.getGrimBridge().getDetectedPluginName() + ""
                            + plugin.getGrimBridge().getDetectedVersion();
                }
            } catch (Throwable t) {
            }
            String modeText = new String(decryptString(""));
            inv.setItem(14, createItem(runtimeMat, 0, modeText,
                    grimLine,
                    new String(decryptString("")),
                    new String(decryptString("")),
                    new String(decryptString("")),
                    new String(decryptString(""))));
        } else {
            String modeText = new String(decryptString(""));
            inv.setItem(14, createItem(runtimeMat, 0, modeText,
                    new String(decryptString("")),
                    new String(decryptString("")),
                    new String(decryptString("")),
                    new String(decryptString(""))));
        }

        // ===== NUT (slot 22) =====
        inv.setItem(22, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    // ============================================================
    // GUI CON: CHE DO DI CHUYEN
    // ============================================================
    public void openAntiCheatSubGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;

        Inventory inv = Bukkit.createInventory(null, 27,
                new String(decryptString("")));

        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));

        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        // Slot 4: title
        inv.setItem(4, createItem(Material.NETHERITE_SWORD, 0, new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(10, createItem(Material.DIAMOND_SWORD, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(12, createItem(Material.DIAMOND_BOOTS, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(14, createItem(Material.BRICKS, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(16, createItem(Material.BEDROCK, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(19, createItem(Material.COMPARATOR, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(25, createItem(Material.LEVER, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(22, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    // ============================================================
    // GUI CON: BEDROCK CHECKS
    // ============================================================
    public void openBedrockChecksGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;

        Inventory inv = Bukkit.createInventory(null, 45,
                new String(decryptString("")));

        for (int i = 0; i < 45; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));

        fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.BEDROCK, 0,
                new String(decryptString("")),
                new String(decryptString(""))));

        int[] bedrockInnerSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30};
        ItemStack[] bedrockChecks = {
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.DIAMOND_BOOTS),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.IRON_SWORD),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.FEATHER),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.IRON_HELMET),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.ELYTRA),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.SOUL_SAND),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.STONE_SLAB),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.ITEM_FRAME),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.REPEATER),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.DIAMOND_SWORD),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.BRICKS),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.GOLDEN_SWORD),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.CHEST),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.COMPASS),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.CLOCK),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.REDSTONE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.SHIELD)
        };

        for (int i = 0; i < bedrockChecks.length; i++) {
            inv.setItem(bedrockInnerSlots[i], bedrockChecks[i]);
        }

        inv.setItem(40, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

}
