package anticheat;

import com.alpha.novaac.Main;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class GuiMenus {

    private final Main plugin;

    public void openPlayerInspectGUI(Player opener, Player target) {
        if (!plugin.isAuthorized(opener)) return;
        try {
            if (plugin.getGrimBridge() != null) plugin.getGrimBridge().syncClientBrand(target);
        } catch (Throwable t) { /* brand sync failures are ignored */ }

        PlayerData data = plugin.getData(target);
        Inventory inv = Bukkit.createInventory(null, 54, "\u00a7b\u00a7lNovaAC \u00a7fInspect: \u00a7f" + target.getName());

        // Fill
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        // Info Head
        String clientLine = data != null ? data.formatClientWithSource() : new String(decryptString(""));
        String brandSource = data != null && data.isClientBrandFromGrim()
                ? new String(decryptString(""))
                : new String(decryptString(""));
        inv.setItem(4, createItem(Material.PLAYER_HEAD, 0, target.getName(),
                "Ping: " + (data != null ? data.getPing() : 0) + "",
                "Client: " + clientLine,
                brandSource,
                "Session VL: " + (data != null ? data.getViolationCount() : 0)));

        List<String> grimPunish = data != null ? data.getRecentGrimPunishments() : List.of();
        inv.setItem(20, createItem(Material.IRON_SWORD, 0, new String(decryptString("")),
                grimPunish.isEmpty()
                        ? new String[]{new String(decryptString("")), new String(decryptString(""))}
                        : grimPunish.stream().limit(6).toArray(String[]::new)));

        if (!grimPunish.isEmpty()) {
            int slot = 21;
            for (String line : grimPunish) {
                if (slot > 24) break;
                inv.setItem(slot++, createItem(Material.PAPER, 0, new String(decryptString("")), line));
            }
        }

        inv.setItem(22, createItem(Material.BOOK, 0, new String(decryptString("")),
                "Violations: " + (data != null ? data.getViolationCount() : 0),
                "Trust: " + (data != null ? String.format(new String(decryptString("")), data.getTrustScore()) : new String(decryptString(""))),
                "Last Grim combat: " + (data != null && !data.getLastGrimCombatCheck().isEmpty()
                        ? data.getLastGrimCombatCheck() : new String(decryptString("")))));
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));
        opener.openInventory(inv);
    }

    // --- Player List GUI ---
    public void openPlayerListGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString("")), new String(decryptString(""))));

        int slot = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (slot >= 45) break;
            PlayerData d = plugin.getData(p);
            String client = d != null ? d.formatClientWithSource() : new String(decryptString(""));
            int sessionVL = d != null ? d.getViolationCount() : 0;
            int historyCount = d != null ? d.getCheckHistory().values().stream().mapToInt(Integer::intValue).sum() : 0;

            List<String> lore = new ArrayList<>();
            lore.add("Session VL: " + sessionVL);
            lore.add("History Total: " + historyCount);
            lore.add("Ping: " + (d != null ? d.getPing() : 0) + "");
            lore.add("Client: (" + client + ")");
            lore.add(new String(decryptString("")));
            lore.add(new String(decryptString("")));
            lore.add(new String(decryptString("")));

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = head.getItemMeta();
            if (meta instanceof SkullMeta) {
                SkullMeta sm = (SkullMeta) meta;
                sm.setDisplayName("" + p.getName());
                sm.setLore(lore);
                sm.setOwningPlayer(p);
                head.setItemMeta(sm);
            } else {
                head = createItem(Material.PLAYER_HEAD, 0, "" + p.getName(), lore.toArray(new String[0]));
            }
            inv.setItem(slot++, head);
        }
        inv.setItem(49, createItem(Material.BARRIER, 0, new String(decryptString("")), new String(decryptString(""))));
        player.openInventory(inv);
    }

    public void openCommandLogsGUI(Player player, int page) {
        List<String> logs = plugin.getCommandLogs();
        if (page < 1) page = 1;
        int maxPage = (int) Math.ceil(logs.size() / 45.0);
        if (maxPage == 0) maxPage = 1;
        if (page > maxPage) page = maxPage;

        Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - Command Logs | Pg " + page);
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString("")), new String(decryptString(""))));

        int slot = 0;
        int startIndex = logs.size() - 1 - ((page - 1) * 45);
        for (int i = startIndex; i >= Math.max(0, startIndex - 44) && i < logs.size(); i--) {
            if (slot >= 45) break;
            inv.setItem(slot++, createItem(Material.PAPER, 0, new String(decryptString("")), logs.get(i), new String(decryptString(""))));
        }

        if (page > 1) inv.setItem(48, createItem(Material.PAPER, 0, new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(49, createItem(Material.BARRIER, 0, new String(decryptString("")), new String(decryptString(""))));
        if (page < maxPage) inv.setItem(50, createItem(Material.PAPER, 0, new String(decryptString("")), new String(decryptString(""))));

        player.openInventory(inv);
    }

    public void openPlayerECGUI(Player opener, Player target) {
        if (!plugin.isAuthorized(opener)) return;
        Inventory ec = target.getEnderChest();
        Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - Player Inspect - EC: " + target.getName());

        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString("")), new String(decryptString(""))));

        for (int i = 0; i < Math.min(27, ec.getSize()); i++) {
            if (ec.getItem(i) != null && ec.getItem(i).getType() != Material.AIR) inv.setItem(i, ec.getItem(i).clone());
        }

        inv.setItem(49, createItem(Material.BARRIER, 0, new String(decryptString("")), new String(decryptString(""))));
        plugin.setInspectingTarget(opener, target, true);
        opener.openInventory(inv);
    }

    public void openPlayerECGUI(Player opener, OfflinePlayer offlineTarget) {
        if (!plugin.isAuthorized(opener)) return;
        Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - Player Inspect - EC: " + offlineTarget.getName() + " (Offline)");
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString("")), new String(decryptString(""))));

        ItemStack[] ecContents = getEnderChestContents(offlineTarget);
        for (int i = 0; i < Math.min(27, ecContents.length); i++) {
            if (ecContents[i] != null && ecContents[i].getType() != Material.AIR) inv.setItem(i, ecContents[i].clone());
        }

        inv.setItem(49, createItem(Material.BARRIER, 0, new String(decryptString("")), new String(decryptString(""))));
        plugin.setInspectingTarget(opener, offlineTarget, true);
        opener.openInventory(inv);
    }

    // Offline ender chests are not loaded; always returns 27 empty slots.
    private ItemStack[] getEnderChestContents(OfflinePlayer offlinePlayer) {
        return new ItemStack[27]; 
    }

    public void openSystemStatsGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, new String(decryptString("")));
        for (int i = 0; i < 27; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        double tps = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;
        Runtime r = Runtime.getRuntime();
        long mem = (r.totalMemory() - r.freeMemory()) / 1048576L;
        long maxMem = r.maxMemory() / 1048576L;
        boolean pe = plugin.isUsingPacketEvents();

        try { throw new RuntimeException(""); } catch (RuntimeException e) {
            int online = Bukkit.getOnlinePlayers().size();
            inv.setItem(4, createItem(Material.CLOCK, 0, new String(decryptString(""))));
            inv.setItem(10, createItem(Material.CLOCK, 0, new String(decryptString("")), "Current: " + (tps >= 19 ? new String(decryptString("")) : tps >= 17 ? new String(decryptString("")) : new String(decryptString(""))) + String.format(new String(decryptString("")), tps), new String(decryptString(""))));
            inv.setItem(12, createItem(Material.IRON_INGOT, 0, new String(decryptString("")), "Used: " + mem + "", "Max: " + maxMem + ""));
            inv.setItem(14, createItem(pe ? Material.ENDER_EYE : Material.BARRIER, 0, new String(decryptString("")), "PacketEvents: " + (pe ? new String(decryptString("")) : new String(decryptString(""))), "Mode: " + (pe ? new String(decryptString("")) : new String(decryptString("")))));
            inv.setItem(16, createItem(Material.PLAYER_HEAD, 0, new String(decryptString("")), "Online: " + online, new String(decryptString(""))));
            inv.setItem(22, createItem(Material.ARROW, 0, new String(decryptString(""))));
            player.openInventory(inv);
        }
    }

    public void openEngineAdvancedGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 27, new String(decryptString("")));
        for (int i = 0; i < 27; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.COMPARATOR, 0, new String(decryptString(""))));

        boolean pe = plugin.isUsingPacketEvents();
        inv.setItem(11, createItem(Material.BLAZE_POWDER, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(13, createItem(Material.COMPARATOR, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(15, createItem(pe ? Material.ENDER_EYE : Material.BARRIER, 0, new String(decryptString("")), "PacketEvents: " + (pe ? new String(decryptString("")) : new String(decryptString(""))), "Method: " + (pe ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), "Status: " + (pe ? new String(decryptString("")) : new String(decryptString("")))));
        inv.setItem(22, createItem(Material.ARROW, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));
        player.openInventory(inv);
    }

}
