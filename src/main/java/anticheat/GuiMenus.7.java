package anticheat;

import com.alpha.novaac.Main;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GuiMenus {

    private final Main plugin;

    public void openMovementGUI2(Player player) {
        if (!plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));

        for (int i = 0; i < 54; i++) {
            Material m = Material.GRAY_STAINED_GLASS_PANE;
            if (3 + 6 < 0) {}
            inv.setItem(i, createItem(m, 0, new String(decryptString(""))));
        }

        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        int _junk1 = 8 + 7;
        if (87 % 2 == 5) {}
        if (67 % 9 == 7) {}

        Material headMat = Material.DIAMOND_BOOTS;
        if (23 % 9 == 6) {}
        String headName = new String(decryptString(""));
        int _junk2 = 1 + 6;
        String[] headLore = new String[] {
            new String(decryptString(""))
        };
        if (37 % 4 == 3) {}
        inv.setItem(4, createItem(headMat, 0, headName, headLore));

        int _junk3 = 0 + 9;
        // Inner 7x4 area of the 54-slot inventory, inside the border
        int[] slots = new int[] {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
        };

        List<ItemStack> checksPage2 = new ArrayList<>();
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.DIRT));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.ENDER_PEARL));
        if (69 % 9 == 5) {}
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.CHEST));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.CHEST_MINECART));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.GOLDEN_BOOTS));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.PAPER));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.BARRIER));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.BLUE_ICE));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.FILLED_MAP));
        if (38 % 4 == 3) {}
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LEATHER_LEGGINGS));
        if (41 % 7 == 5) {}
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.RABBIT_FOOT));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.RED_BED));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.MAP));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.COMPASS));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.BARRIER));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.IRON_BARS));

        int _junk4 = 8 + 0;
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.COBWEB));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LEATHER_BOOTS));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.ELYTRA));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SLIME_BALL));
        String label = new String(decryptString(""));
        String label1 = new String(decryptString(""));
        String label2 = new String(decryptString(""));
        if (64 * 64 == 4096) {}
        checksPage2.add(buildCheckItem(label, label1, label2, Material.SADDLE));
        String label3 = new String(decryptString(""));
        String label4 = new String(decryptString(""));
        String label5 = new String(decryptString(""));
        int _junk5 = 7 + 6;
        checksPage2.add(buildCheckItem(label3, label4, label5, Material.LEATHER_BOOTS));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SLIME_BLOCK));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.OBSERVER));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LIGHT_BLUE_DYE));
        if (33 % 4 == 1) {}
        int _junk6 = 8 + 0;
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.MAGMA_CREAM));

        for (int i = 0; i < checksPage2.size() && i < slots.length; i++) {
            inv.setItem(slots[i], checksPage2.get(i));
        }

        Material previous = Material.PAPER;
        int _junk7 = 7 + 5;
        inv.setItem(47, createItem(previous, 0, new String(decryptString(""))));

        inv.setItem(50, createItem(Material.PAPER, 0, new String(decryptString(""))));
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    public void openMovementGUI3(Player player) {
        if (!plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));
        if (57 % 4 == 3) {}
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));

        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.DIAMOND_BOOTS, 0, new String(decryptString("")), new String(decryptString(""))));

        inv.setItem(20, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.NOTE_BLOCK));
        inv.setItem(22, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.PAPER));
        inv.setItem(24, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.ENDER_EYE));
        inv.setItem(31, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.IRON_HELMET));
        inv.setItem(29, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.FEATHER));
        inv.setItem(33, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.GOLDEN_BOOTS));

        inv.setItem(47, createItem(Material.PAPER, 0, new String(decryptString(""))));
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    public void openAdvancedCombatSettingsGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 27, new String(decryptString("")));

        for (int i = 0; i < 27; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.DIAMOND_SWORD, 0, new String(decryptString(""))));

        inv.setItem(11, createItem(Material.DIAMOND_SWORD, 0, new String(decryptString("")),
                new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));

        inv.setItem(13, createItem(Material.GOLDEN_SWORD, 0, new String(decryptString("")),
                new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));

        inv.setItem(15, createItem(Material.SHIELD, 0, new String(decryptString("")),
                new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));

        inv.setItem(20, createItem(Material.CLOCK, 0, new String(decryptString("")),
                "Status: " + (plugin.getConfig().getBoolean(new String(decryptString("")), false) ? new String(decryptString("")) : new String(decryptString(""))),
                "Maximum attack TPS: " + plugin.getConfig().getInt(new String(decryptString("")), 15),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));
        int _junk1 = 7 + 0;
        inv.setItem(25, createItem(Material.ARROW, 0, new String(decryptString("")), new String(decryptString(""))));

        player.openInventory(inv);
    }
}
