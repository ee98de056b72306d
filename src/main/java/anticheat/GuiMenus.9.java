package anticheat;

import com.alpha.novaac.Main;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class GuiMenus {
    private final Main plugin;

    /*
     * Opens the warn log detail menu for a player.
     */
    public void openWarnLogDetailGUI(Player player, PlayerData targetPd) {
        if (!plugin.isAuthorized(player)) return;

        Inventory inv = Bukkit.createInventory(null, 54,
                new String(decryptString("")));

        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(
                Material.GRAY_STAINED_GLASS_PANE, 0,
                new String(decryptString("")),
                new String(decryptString(""))));

        String playerName = (
            targetPd.getPlayer() != null
            ? targetPd.getPlayer().getName()
            : new String(decryptString(""))) + "";
        inv.setItem(4, createItem(
            Material.PLAYER_HEAD, 0,
            playerName,
            "Total Violations: " + targetPd.getViolationCount(),
            new String(decryptString(""))));

        // At most 45 entries fit above the bottom row
        int slot = 0;
        for (WarnLogEntry entry : targetPd.getWarnLog()) {
            if (slot >= 45) break;
            inv.setItem(slot++, createItem(
                Material.PAPER, 0,
                new String(decryptString("")),
                "Player: " + entry.playerName,
                "Check: " + entry.check,
                "" + entry.vl,
                "When: " + new SimpleDateFormat(
                    new String(decryptString(""))).format(
                    new Date(entry.timestamp)),
                "Info: " + entry.info,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));
        }

        inv.setItem(49, createItem(
            Material.BARRIER, 0,
            new String(decryptString("")),
            new String(decryptString(""))));
        player.openInventory(inv);
    }

    /*
     * Builds the ender chest item showing whether its check is enabled.
     */
    private ItemStack buildStatusItem() {
        boolean on = GuiMenus.this.plugin.isCheckEnabled(
            new String(decryptString("")), 
            new String(decryptString("")));
        ItemStack item = new ItemStack(Material.ENDER_CHEST);
        ItemMeta m = item.getItemMeta();
        m.setDisplayName(
            new String(decryptString("")));
        List<String> lore = new ArrayList<>();
        lore.add("§r§7Status: " + (on
            ? new String(decryptString(""))
                : new String(decryptString(""))));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        m.setLore(lore);
        item.setItemMeta(m);
        return item;
    }

    /*
     * Builds a check's menu item with its status, threshold and setback,
     * tagged with the check's category and id.
     */
    private ItemStack buildCheckItem(
        String cat, String id, String name, Material mat
    ) {
        boolean on  = GuiMenus.this.plugin.isCheckEnabled(cat, id);
        String  vls = GuiMenus.this.plugin.getCheckThreshold(cat, id);
        boolean lb  = GuiMenus.this.plugin.isCheckLagbackEnabled(cat, id);

        ItemStack item = new ItemStack(mat);
        ItemMeta  meta = item.getItemMeta();

        String catColor;
        if (cat.equalsIgnoreCase(
                new String(decryptString(""))))
            catColor = new String(decryptString(""));
        else if (cat.equalsIgnoreCase(
                new String(decryptString(""))))
            catColor = new String(decryptString(""));
        else if (cat.equalsIgnoreCase(
                new String(decryptString(""))))
            catColor = new String(decryptString(""));
        else if (cat.equalsIgnoreCase(
                new String(decryptString(""))))
            catColor = new String(decryptString(""));
        else
            catColor = new String(decryptString(""));

        meta.setDisplayName(catColor + name);

        List<String> lore = new ArrayList<>();
        lore.add("§r§7Status: " + (on
            ? new String(decryptString(""))
                : new String(decryptString(""))));
        lore.add("§r§7Threshold: §e" + vls);
        lore.add("§r§7Setback: " + (lb
            ? new String(decryptString(""))
                : new String(decryptString(""))));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString(""))); 
        meta.setLore(lore);

        meta.getPersistentDataContainer().set(new NamespacedKey(
            GuiMenus.this.plugin,
            new String(decryptString(""))),
            PersistentDataType.STRING, cat);
        meta.getPersistentDataContainer().set(new NamespacedKey(
            GuiMenus.this.plugin,
            new String(decryptString(""))),
            PersistentDataType.STRING, id);

        item.setItemMeta(meta);
        return item;
    }

    /*
     * Opens the punishment settings menu for a player.
     */
    public void openPunishmentGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;

        Inventory inv = Bukkit.createInventory(null, 45,
                new String(decryptString("")));

        for (int i = 0; i < 45; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0,
                new String(decryptString(""))));
        fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.IRON_AXE, 0,
            new String(decryptString(""))));

        String curType = plugin.punishmentString(
            new String(decryptString("")), 
            new String(decryptString("")));
        inv.setItem(11, createItem(Material.IRON_BOOTS, 0,
            new String(decryptString("")),
            "Current: " + (curType.equals(
                new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString(""))),
            new String(decryptString(""))));
        inv.setItem(13, createItem(Material.IRON_AXE, 0,
            new String(decryptString("")),
            "Current: " + (curType.equals(
                new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString(""))),
            new String(decryptString(""))));
        inv.setItem(15, createItem(Material.COMMAND_BLOCK, 0,
            new String(decryptString("")),
            "Current: " + (curType.equals(
                new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString(""))),
            new String(decryptString(""))));

        boolean on = plugin.punishmentBool(
            new String(decryptString(""))
                , false);
        inv.setItem(20, createItem((on
            ? Material.EMERALD : Material.REDSTONE), 0,
            "Auto-Punishment: " + (on
                ? new String(decryptString(""))
                    : new String(decryptString(""))),
            new String(decryptString("")),
            (on ? new String(decryptString(""))
                : new String(decryptString(""))),
            new String(decryptString(""))));

        int vl = plugin.punishmentInt(
            new String(decryptString(""))
                , 5);
        inv.setItem(24, createItem(Material.NAME_TAG, 0,
            "Trigger VL: " + vl,
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));

        int cd = plugin.punishmentInt(
            new String(decryptString(""))
                , 600);
        inv.setItem(22, createItem(Material.CLOCK, 0,
            new String(decryptString("")),
            "Current: " + cd + "",
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));
        inv.setItem(40, createItem(Material.ARROW, 0, 
            new String(decryptString(""))));
        player.openInventory(inv);
    }

    /*
     * Opens the links and info menu for a player.
     */
    public void openLinksGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27,
                new String(decryptString("")));

        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(
                Material.GRAY_STAINED_GLASS_PANE, 0,
                new String(decryptString("")),
                new String(decryptString(""))));

        String discordLink = new String(decryptString(""));
        String kofiLink    = new String(decryptString(""));

        inv.setItem(11, createItem(
            Material.PAPER, 0, 
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString("")), 
            new String(decryptString("")),
            discordLink));  

        inv.setItem(13, createItem(
            Material.GOLD_INGOT, 0, 
            new String(decryptString("")), 
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString("")),
            kofiLink));

        List<String> infoLore = new ArrayList<>();
        infoLore.add("NovaAC Anticheat v"
            + Main.VERSION);
        infoLore.add(new String(decryptString("")));
        infoLore.add(new String(decryptString("")));
        infoLore.addAll(buildHelpLore());
        inv.setItem(15, createItemWithLoreList(
            Material.BOOK, 0, 
            new String(decryptString("")),
            infoLore));

        inv.setItem(22, createItem(
            Material.ARROW, 0, 
            new String(decryptString("")),
            new String(decryptString(""))));
        player.openInventory(inv);
    }

    /*
     * Opens the exploit checks menu for a player.
     */
    public void openExploitChecksGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 27,
                new String(decryptString("")));
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0,
                new String(decryptString(""))));
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.COMPARATOR, 0,
            new String(decryptString(""))));

        inv.setItem(10, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.CLOCK));
        inv.setItem(11, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.ENDER_PEARL));
        inv.setItem(12, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.PAPER));
        inv.setItem(13, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.COMPARATOR));
        inv.setItem(14, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.KNOWLEDGE_BOOK));
        inv.setItem(15, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.REPEATER));
        inv.setItem(16, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.CLOCK));

        inv.setItem(22, createItem(Material.ARROW, 0,
            new String(decryptString(""))));
        player.openInventory(inv);
    }

    /*
     * Opens the misc checks menu for a player.
     */
    public void openMiscChecksGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 27,
                new String(decryptString("")));
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0,
                new String(decryptString(""))));
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.LEVER, 0,
            new String(decryptString(""))));

        inv.setItem(10, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.BOOK));
        inv.setItem(11, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.CHEST));
        inv.setItem(12, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.COMPASS));
        inv.setItem(13, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.SPYGLASS));
        inv.setItem(14, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.REDSTONE));
        inv.setItem(15, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.REPEATER));
        inv.setItem(16, buildCheckItem(
            new String(decryptString(""))
                , new String(decryptString(""))
                , new String(decryptString(""))
                , Material.LEVER));
        inv.setItem(22, createItem(Material.ARROW, 0,
            new String(decryptString(""))));
        player.openInventory(inv);
    }

}
