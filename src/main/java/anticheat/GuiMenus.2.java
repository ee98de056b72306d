package anticheat;

import com.alpha.novaac.Main;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GuiMenus {

    private final Main plugin;

    // ── Alert preferences ─────────────────────────────────────────────────────
    private final Map<String, Boolean> alertPrefs = new ConcurrentHashMap<>();

    /** Per-player repeating refresh task for the main GUI. */
    private final Map<UUID, Object> guiRefreshTasks = new ConcurrentHashMap<>();

    // ══════════════════════════════════════════════════════════════════════════════
    // PLAYER INSPECT MENU
    // ══════════════════════════════════════════════════════════════════════════════
    public void openPlayerInspect(CommandSender sender, Player target) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getGradientPrefix() + " §8» §cThis command can only be used by players.");
            return;
        }

        Inventory inv = Bukkit.createInventory(null, 54,
                "§b§lNovaAC §fInspect: §7" + target.getName());

        // Player head with info
        inv.setItem(4, createItem(Material.PLAYER_HEAD, 0, "" + target.getName(),
                "" + plugin.getData(target).getPing() + "",
                "" + String.format(new String(decryptString("")), (plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0)),
                new String(decryptString(""))));

        // Combat violations
        inv.setItem(11, createItem(Material.IRON_SWORD, 0, new String(decryptString("")),
                "§7Reach: §f" + getViolationCount(target, new String(decryptString(""))),
                "" + getViolationCount(target, new String(decryptString(""))),
                "§7AutoClicker: §f" + getViolationCount(target, new String(decryptString("")))));

        // Movement violations
        inv.setItem(13, createItem(Material.FEATHER, 0, new String(decryptString("")),
                "" + getViolationCount(target, new String(decryptString(""))),
                "§7Speed: §f" + getViolationCount(target, new String(decryptString(""))),
                "" + getViolationCount(target, new String(decryptString("")))));

        // Other violations
        inv.setItem(15, createItem(Material.GRASS_BLOCK, 0, new String(decryptString("")),
                "§7Nuker: §f" + getViolationCount(target, new String(decryptString(""))),
                "§7GhostHand: §f" + getViolationCount(target, new String(decryptString(""))),
                "§7ChestStealer: §f" + getViolationCount(target, new String(decryptString("")))));

        player.openInventory(inv);
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // HELPER METHODS
    // ══════════════════════════════════════════════════════════════════════════════

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    private static String formatNumber(double n) {
        if (n == Math.floor(n)) {
            return String.format(Locale.ROOT, new String(decryptString("")), n);
        }
        return String.valueOf(n);
    }

    private ItemStack createItem(Material material, int data, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("" + name);
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(line.isEmpty() ? new String(decryptString("")) : line); // Empty lines are replaced
                }
                meta.setLore(loreList);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createItemWithLoreList(Material material, int data,
                                             String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("" + name);
            if (lore != null && !lore.isEmpty()) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(line.isEmpty() ? new String(decryptString("")) : line);
                }
                meta.setLore(loreList);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private String describeCheckStatus(String category, String checkKey) {
        boolean enabled = plugin.getConfigManager().isCheckEnabled(category, checkKey);
        return enabled ? new String(decryptString("")) : new String(decryptString(""));
    }

    private int getViolationCount(Player player, String checkName) {
        Map<String, Integer> violations = plugin.getData(player).getCheckViolationCounts();
        return violations.getOrDefault(checkName, 0);
    }

    private List<String> buildUpdateLore() {
        List<String> lore = new ArrayList<>();
        UpdateChecker uc = plugin.getUpdateChecker();

        if (uc != null && uc.isCheckFinished()) {
            if (uc.isUpdateAvailable()) {
                lore.add(new String(decryptString("")));
                lore.add(new String(decryptString("")));
                lore.add("§7Latest release: §a" + uc.getLatestVersion());
                lore.add("§7You are running: §c" + Main.VERSION);
                lore.add(new String(decryptString("")));
                lore.add(new String(decryptString("")));
            }
        }

        return lore;
    }

    public void toggleAlerts(Player player) {
        String key = player.getName().toLowerCase();
        boolean current = alertPrefs.getOrDefault(key, true);
        alertPrefs.put(key, !current);
        saveStaffPrefs(player);
        String status = !current
                ? new String(decryptString(""))
                : new String(decryptString(""));
        player.sendMessage(plugin.getGradientPrefix() + "" + status + "");
    }

    public boolean hasAlertsEnabled(Player player) {
        return alertPrefs.getOrDefault(player.getName().toLowerCase(), true);
    }

    private List<String> buildHelpLore() {
        List<String> lore = new ArrayList<>();
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        return lore;
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // MAIN GUI
    // ══════════════════════════════════════════════════════════════════════════════
    public void openMainGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 45,
                new String(decryptString("")));

        for (int i = 0; i < 45; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0,
                    new String(decryptString("")))); // Filler
        }
        fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);

        // Header
        inv.setItem(4, createItemWithLoreList(Material.NETHER_STAR, 0,
                "" + Main.VERSION, buildHeaderLore()));

        // Main Menu Buttons
        inv.setItem(20, createItem(Material.NETHERITE_SWORD, 0,
                new String(decryptString("")), new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(22, createItem(Material.SHIELD, 0,
                new String(decryptString("")), new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(24, createItem(Material.BEACON, 0,
                new String(decryptString("")), new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(29, createItem(Material.PAPER, 0,
                new String(decryptString("")), new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(31, createItem(Material.BELL, 0,
                new String(decryptString("")), new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(40, createItem(Material.CYAN_STAINED_GLASS_PANE, 0,
                new String(decryptString(""))));

        inv.setItem(33, createItem(Material.NAME_TAG, 0,
                new String(decryptString("")), new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        player.openInventory(inv);
        startMainGuiRefresh(player);
    }

    private List<String> buildHeaderLore() {
        List<String> headerLore = new ArrayList<>();
        headerLore.add(new String(decryptString("")));
        headerLore.add(new String(decryptString("")));
        headerLore.addAll(buildUpdateLore());
        return headerLore;
    }

    private void startMainGuiRefresh(Player player) {
        UUID id = player.getUniqueId();
        Object old = guiRefreshTasks.remove(id);
        if (old != null) FoliaScheduler.cancel(old);

        Object[] handle = new Object[1];
        boolean[] glowAlt = new boolean[1];

        handle[0] = FoliaScheduler.runForEntityTimer(plugin, player, () -> {
            boolean open = false;
            Inventory open_inv = null;
            try {
                if (player.isOnline()) {
                    open_inv = player.getOpenInventory().getTopInventory();
                    String title = player.getOpenInventory().getTitle();
                    open = open_inv != null
                            && open_inv.getSize() == 45
                            && title != null
                            && title.contains(new String(decryptString("")));
                }
            } catch (Throwable ignored) { }

            // Stop refreshing once the main GUI is no longer open
            if (!open) {
                FoliaScheduler.cancel(handle[0]);
                guiRefreshTasks.remove(id, handle[0]);
                return;
            }

            UpdateChecker uc = plugin.getUpdateChecker();
            if (uc == null || !uc.isCheckFinished()) return;

            // Alternate the header icon while an update is available
            if (uc.isUpdateAvailable()) {
                glowAlt[0] = !glowAlt[0];
                Material icon = glowAlt[0] ? Material.REDSTONE_BLOCK : Material.NETHER_STAR;
                open_inv.setItem(4, createItemWithLoreList(icon, 0,
                        "" + Main.VERSION, buildHeaderLore()));
            }
        }, 10L, 10L);

        if (handle[0] != null) guiRefreshTasks.put(id, handle[0]);
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // STAFF COMMANDS GUI
    // ══════════════════════════════════════════════════════════════════════════════
    public void openStaffCommandsGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 45,
                new String(decryptString("")));

        for (int i = 0; i < 45; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0,
                    new String(decryptString("")))); // Filler
        }
        fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.NAME_TAG, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        // Row 2
        inv.setItem(10, createCommandItem(Material.COMMAND_BLOCK,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(11, createCommandItem(Material.NOTE_BLOCK,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(12, createCommandItem(Material.BOOK,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(13, createCommandItem(Material.ENDER_EYE,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(14, createCommandItem(Material.ENDER_PEARL,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(15, createCommandItem(Material.TNT,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(16, createCommandItem(Material.PLAYER_HEAD,
                new String(decryptString("")),
                new String(decryptString(""))));

        // Row 3
        inv.setItem(19, createCommandItem(Material.IRON_AXE,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(20, createCommandItem(Material.GOLDEN_AXE,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(21, createCommandItem(Material.ENDER_EYE,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(22, createCommandItem(Material.ENDER_PEARL,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(23, createCommandItem(Material.CHEST,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(24, createCommandItem(Material.ENDER_CHEST,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(25, createCommandItem(Material.SPYGLASS,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(28, createCommandItem(Material.MAP,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(29, createCommandItem(Material.REPEATER,
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(40, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }
}
