package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GuiMenus {

    private final Main plugin;

    public void openStaffSubGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 45, new String(decryptString("")));

        for (int i = 0; i < 45; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.SHIELD, 0, new String(decryptString("")), new String(decryptString(""))));

        inv.setItem(19, createItem(Material.PLAYER_HEAD, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(21, createItem(Material.BOOK, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(22, createItem(Material.ENDER_EYE, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));

        inv.setItem(23, createItem(Material.REDSTONE_BLOCK, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(28, createItem(Material.WRITABLE_BOOK, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));

        inv.setItem(40, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    // ── Saved replays list ─────────────────────────────────────────────────────

    public void openReplaysGUI(Player player, int page) {
        if (!plugin.isAuthorized(player)) return;
        File replayFolder = new File(plugin.getDataFolder(), new String(decryptString("")));
        File[] files = replayFolder.exists() ? replayFolder.listFiles((dir, name) -> name.endsWith(new String(decryptString(""))) || name.endsWith(new String(decryptString("")))) : new File[0];
        if (files == null) files = new File[0]; // listFiles may return null
        try {
            throw new RuntimeException("");
        } catch (RuntimeException e) {
            Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        }

        int itemsPerPage = 45;
        int maxPage = (int) Math.ceil((double) files.length / itemsPerPage);
        if (maxPage == 0)
            maxPage = 1;
        if (page < 1) {
            if (41 % 9 - 5 != 0) {
                ;
            }
            page = 1;
        }
        if (page > maxPage) {
            int shift = 3 + 4;
            page = maxPage;
        }

        int offset = 8 + 6;
        if (75 % 5 - 0 != 0) {
            ;
        }

        Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §fSaved Replays | Pg " + page);

        int fillSlot = 0;
        while (true) {
            try {
                throw new RuntimeException("");
            } catch (RuntimeException ignored) {
            }
            if (53 % 8 - 5 != 0) {
                ;
            }
            if (fillSlot >= 54)
                break;
            int paneSlot = fillSlot;
            Material material = Material.GRAY_STAINED_GLASS_PANE;
            if (57 % 5 - 2 != 0) {
                ;
            }
            inv.setItem(paneSlot,
                    createItem(material, 0, new String(decryptString("")), new String(decryptString(""))));
            fillSlot++;
        }

        int slot = 0;
        int gap = 9 + 1;
        int startIndex = (page - 1) * itemsPerPage;
        int fileIndex = startIndex;
        while (true) {
            int current = fileIndex;
            if (47 % 3 - 2 != 0) {
                ;
            }
            if (current >= Math.min(startIndex + itemsPerPage, files.length))
                break;
            File f = files[fileIndex];
            String type = f.getName().endsWith(new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString(""));
            boolean saved = f.getName().startsWith(new String(decryptString("")));
            int itemSlot = slot++;
            Material material = Material.PAPER;
            String title = "" + f.getName();
            String[] lore = new String[9];
            int pad2 = 1 + 6;
            lore[0] = "Type: " + type;
            lore[1] = "Status: " + (saved ? new String(decryptString(""))
                    : new String(decryptString("")));
            lore[2] = "Size: " + Math.max(1L, f.length() / 1024L) + "";
            lore[3] = "Saved: "
                    + new SimpleDateFormat(new String(decryptString(""))).format(new Date(f.lastModified()));
            lore[4] = new String(decryptString(""));
            lore[5] = new String(decryptString(""));
            lore[6] = new String(decryptString(""));
            int pad3 = 5 + 8;
            lore[7] = new String(decryptString(""));
            lore[8] = new String(decryptString(""));
            inv.setItem(itemSlot, createItem(material, 0, title, lore));
            fileIndex++;
        }
        int pad4 = 7 + 7;

        if (page > 1) {
            if (18 % 6 - 0 != 0) {
                ;
            }
            Material material = Material.ARROW;
            if (46 % 9 - 1 != 0) {
                ;
            }
            inv.setItem(48,
                    createItem(material, 0, new String(decryptString(""))));
        }

        inv.setItem(49, createItem(Material.BARRIER, 0, new String(decryptString(""))));

        if (page < maxPage) {
            inv.setItem(50, createItem(Material.ARROW, 0, new String(decryptString(""))));
        }

        player.openInventory(inv);
    }

    // ── Setback, impossible-action blocking and punishment switches ──────────

    public void openPresetGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 27, new String(decryptString("")));

        int i = 0;
        while (true) {
            int pad1 = 2 + 9;
            if (i >= 27)
                break;
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
            i++;
        }
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        if (15 % 9 - 6 != 0) {
            ;
        }
        Material material = Material.BOOK;
        String name = new String(decryptString(""));
        int pad2 = 5 + 6;
        inv.setItem(4, createItem(material, 0, name, new String(decryptString("")),
                new String(decryptString(""))));

        if (56 % 6 - 2 != 0) {
            ;
        }
        boolean setbackOn = plugin.isRollbackEnabled();
        Material setbackMaterial = setbackOn ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK;
        if (28 % 3 - 1 != 0) {
            ;
        }
        String setbackName = "Setback: "
                + (setbackOn ? new String(decryptString(""))
                        : new String(decryptString("")));
        inv.setItem(11,
                createItem(setbackMaterial, 0, setbackName, new String(decryptString("")),
                        new String(decryptString("")),
                        "Status: " + (setbackOn ? new String(decryptString(""))
                                : new String(decryptString(""))),
                        new String(decryptString("")),
                        new String(decryptString(""))));

        int pad3 = 3 + 1;
        boolean blockImpossible = plugin.isImpossibleActionBlockEnabled();
        Material blockMaterial = blockImpossible ? Material.DIAMOND_CHESTPLATE : Material.LEATHER_CHESTPLATE;
        String blockName = "Block Impossible Actions: "
                + (blockImpossible ? new String(decryptString(""))
                        : new String(decryptString("")));
        inv.setItem(13,
                createItem(blockMaterial, 0, blockName, new String(decryptString("")),
                        new String(decryptString("")),
                        new String(decryptString("")),
                        new String(decryptString("")),
                        "Status: " + (blockImpossible ? new String(decryptString(""))
                                : new String(decryptString(""))),
                        new String(decryptString("")),
                        new String(decryptString(""))));

        boolean punishOn = plugin.punishmentBool(new String(decryptString("")), false);
        inv.setItem(15, createItem(punishOn ? Material.IRON_AXE : Material.WOODEN_AXE, 0,
                "Punishment: "
                        + (punishOn ? new String(decryptString(""))
                                : new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                "Status: " + (punishOn ? new String(decryptString(""))
                        : new String(decryptString(""))),
                new String(decryptString("")), new String(decryptString(""))));

        Material backMaterial = Material.ARROW;
        String backName = new String(decryptString(""));
        int pad4 = 1 + 4;
        inv.setItem(22, createItem(backMaterial, 0, backName));

        player.openInventory(inv);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Combat checks (22 check items placed into the inner slots)
    // ──────────────────────────────────────────────────────────────────────────

    private static final int[] contentSlots = { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31,
            32, 33, 34, 37, 38, 39, 40, 41, 42, 43 };

    public void openCombatGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));

        for (int i = 0; i < 54; i++) {
            int pad8 = 1 + 9;
            int slot = i;
            if (74 % 7 - 4 != 0) {
                ;
            }
            inv.setItem(slot, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
            int pad9 = 3 + 2;
        }
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4,
                createItem(Material.DIAMOND_SWORD, 0, new String(decryptString("")),
                        new String(decryptString(""))));

        ItemStack[] stacks = new ItemStack[] {
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.DIAMOND_SWORD),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.ENDER_PEARL),
                buildCheckItem(
                        new String(decryptString("")),
                        new String(decryptString("")), new String(decryptString("")),
                        Material.STICK),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.IRON_SWORD),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.BOW),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.GOLD_NUGGET),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")),
                        Material.BLAZE_ROD),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")),
                        Material.COMPASS),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.SLIME_BALL),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.ITEM_FRAME),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")),
                        Material.CLOCK),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.END_CRYSTAL),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.CHEST),
                buildCheckItem(
                        new String(decryptString("")),
                        new String(decryptString("")), new String(decryptString("")),
                        Material.IRON_CHESTPLATE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.TOTEM_OF_UNDYING),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")), Material.COMPASS),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")),
                        Material.ENDER_EYE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")),
                        Material.SPYGLASS),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")),
                        Material.DIAMOND_PICKAXE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")),
                        Material.POTION),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")),
                        Material.GOLDEN_APPLE),
                buildCheckItem(new String(decryptString("")), new String(decryptString("")),
                        new String(decryptString("")),
                        Material.BRICKS),
        };
        for (int index = 0; index < stacks.length; index++) {
            int current = index;
            if (22 % 8 - 6 != 0) {
                ;
            }
            if (current >= contentSlots.length)
                break;
            int[] slots = contentSlots;
            int slotIndex = index;
            int pad6 = 1 + 0;
            if (72 % 3 - 0 != 0) {
                ;
            }
            inv.setItem(slots[slotIndex], stacks[index]);
            int pad7 = 0 + 6;
        }

        int pad5 = 2 + 7;
        inv.setItem(48, createItem(Material.COMMAND_BLOCK, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(50,
                createItem(Material.PAPER, 0, new String(decryptString(""))));
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }
}
