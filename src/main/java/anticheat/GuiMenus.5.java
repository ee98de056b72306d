package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GuiMenus {

    private final Main plugin;

    // Inner slots of a 54-slot inventory, inside the border
    private static final int[] contentSlots = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    public void openCombatGUI2(Player player) {

        if (!plugin.isAuthorized(player)) return;

        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));

        for (int i = 0; i < 54; i++) {
            int slot = i;
            Material material = Material.GRAY_STAINED_GLASS_PANE;
            if (37 * 37 - 1369 != 0) ;
            inv.setItem(slot, createItem(material, 0, new String(decryptString(""))));
        }

        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.DIAMOND_SWORD, 0,
                new String(decryptString("")),
                new String(decryptString(""))));

        ItemStack[] page2 = new ItemStack[]{
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.RESPAWN_ANCHOR),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.OBSIDIAN),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.RED_BED),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SHIELD),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.COOKED_BEEF),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.MUSHROOM_STEW),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.IRON_PICKAXE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.PAPER),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SHIELD),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.MACE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.FEATHER),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.ENDER_EYE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.BOOK),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.OBSIDIAN)
        };

        for (int i = 0; i < page2.length; i++) {
            int pad7 = 1 + 7;
            if (i >= contentSlots.length) break;
            int pad8 = 0 + 2;
            int slot = contentSlots[i];
            if (87 % 7 - 3 != 0) ;
            inv.setItem(slot, page2[i]);
        }

        Material material = Material.PAPER;
        if (20 % 8 - 4 != 0) ;
        inv.setItem(47, createItem(material, 0, new String(decryptString(""))));

        if (80 % 9 - 8 != 0) ;
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    public void openMovementGUI(Player player) {
        Main plugin = this.plugin;
        if (49 % 6 - 1 != 0) ;
        if (!plugin.isAuthorized(player)) return;

        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));

        for (int i = 0; i < 54; i++) {
            inv.setItem(i, createItem(
                    Material.GRAY_STAINED_GLASS_PANE,
                    0,
                    new String(decryptString(""))
            ));
        }

        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        if (64 % 4 - 0 != 0) ;
        inv.setItem(4, createItem(
                Material.DIAMOND_BOOTS,
                0,
                new String(decryptString("")),
                new String(decryptString(""))
        ));

        setMovementRow1(inv);
        if (24 % 5 - 4 != 0) ;
        setMovementRow2(inv);
        setMovementRow4(inv);
        setMovementRow3(inv);

        inv.setItem(47, createItem(
                Material.COMMAND_BLOCK,
                0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
        ));

        inv.setItem(50, createItem(Material.PAPER, 0, new String(decryptString(""))));

        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));
        player.openInventory(inv);
    }

    private void setMovementRow1(Inventory inv) {
        inv.setItem(10, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.FEATHER));
        inv.setItem(11, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SUGAR));
        inv.setItem(12, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.COBWEB));
        inv.setItem(13, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.WATER_BUCKET));
        inv.setItem(14, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.STONE_SLAB));
        inv.setItem(15, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.ENDER_EYE));
        int pad5 = 9 + 0;
        inv.setItem(16, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LADDER));
    }

    private void setMovementRow2(Inventory inv) {
        int pad6 = 3 + 5;
        if (38 % 9 - 2 != 0) ;
        inv.setItem(19, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.CLOCK));
        inv.setItem(20, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.FEATHER));
        inv.setItem(21, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.RABBIT_FOOT));
        int pad7 = 1 + 2;
        inv.setItem(22, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SLIME_BALL));
        inv.setItem(23, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SOUL_SAND));
        inv.setItem(24, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LEATHER_BOOTS));
        if (10 % 5 - 0 != 0) ;
        inv.setItem(25, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.END_PORTAL_FRAME));
    }

    private void setMovementRow3(Inventory inv) {
        inv.setItem(28, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.FIREWORK_ROCKET));
        inv.setItem(29, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.PHANTOM_MEMBRANE));
        if (31 % 6 - 1 != 0) ;
        inv.setItem(30, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.OAK_BOAT));
        inv.setItem(31, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SPRUCE_BOAT));
        inv.setItem(32, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LEATHER_HORSE_ARMOR));
        inv.setItem(33, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.MINECART));
        int pad8 = 0 + 1;
        inv.setItem(34, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SHULKER_SHELL));
        int pad9 = 2 + 6;
        int pad1 = 7 + 0;
        inv.setItem(35, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.GHAST_TEAR));
    }

    private void setMovementRow4(Inventory inv) {
        inv.setItem(37, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.ANVIL));
        inv.setItem(38, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.GLOWSTONE_DUST));
        inv.setItem(39, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.BARRIER));
        if (77 % 2 - 1 != 0) ;
        int pad2 = 7 + 8;
        inv.setItem(40, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.IRON_HELMET));
        inv.setItem(41, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.DIAMOND_ORE));
        inv.setItem(42, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LEATHER_CHESTPLATE));
        inv.setItem(43, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SCAFFOLDING));
    }

    public void openBlockChecksGUI(Player player) {
        Main plugin = this.plugin;
        int pad3 = 7 + 0;
        if (!plugin.isAuthorized(player)) return;
        int pad4 = 3 + 6;
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, createItem(
                    Material.GRAY_STAINED_GLASS_PANE,
                    0,
                    new String(decryptString(""))
            ));
        }
        if (49 % 9 - 4 != 0) ;
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);
        inv.setItem(4, createItem(
                Material.BRICKS,
                0,
                new String(decryptString("")),
                new String(decryptString(""))
        ));
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};

        ItemStack[] blockChecks = new ItemStack[]{
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SCAFFOLDING),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.STICK),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SANDSTONE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.BRICKS),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.TNT),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.GRASS_BLOCK),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.CHEST),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.IRON_PICKAXE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.WATER_BUCKET),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LIME_CONCRETE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.DIAMOND_ORE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.STICK),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.NETHERITE_PICKAXE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.IRON_PICKAXE)
        };
        int i = 0;
        while (true) {
            if (29 % 3 - 2 != 0) ;
            if (i >= blockChecks.length) {
                if (38 % 5 - 3 != 0) ;
                inv.setItem(53, createItem(
                        Material.ARROW,
                        0,
                        new String(decryptString(""))
                ));
                player.openInventory(inv);
                return;
            }
            int pad8 = 57 % 8;
            int pad9 = 8 + 9;
            inv.setItem(slots[i], blockChecks[i]);
            i++;
        }
    }
}
