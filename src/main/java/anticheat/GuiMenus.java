package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Staff GUI menus — inventory-based menus for staff tools, plus persisted
 * staff preferences and spy toggles.
 */
public class GuiMenus {

    private final Main plugin;
    private final File spyTogglesFile;
    private final File staffPrefsFile;  // persists all staff prefs across restarts

    public GuiMenus(Main plugin) {
        this.plugin = plugin;
        this.spyTogglesFile = DataPaths.dataFile(plugin, new String(decryptString("")));
        this.staffPrefsFile = DataPaths.dataFile(plugin, new String(decryptString("")));
    }

    /** Alerts-toggled state, keyed by lowercase player name. */
    private final Map<String, Boolean> alertPrefs = new ConcurrentHashMap<>();

    /** Per-player refresh tasks. */
    private final Map<UUID, Object> refreshTasks = new ConcurrentHashMap<>();

    /** Persistent state for spy toggle, keyed by lowercase player name. */
    private final Map<String, Boolean> spyToggles = new ConcurrentHashMap<>();

    // ─── Persistence ─────────────────────────────────────────────────────────

    /** Loads alert display mode, sound settings, alerts toggled state, and threshold from disk. */
    public void loadStaffPrefs(Player player) {
        if (!staffPrefsFile.exists()) return;
        try {
            org.bukkit.configuration.file.YamlConfiguration cfg = new org.bukkit.configuration.file.YamlConfiguration();
            cfg.load(staffPrefsFile);
            String uuid = player.getUniqueId().toString();
            if (cfg.contains(uuid + ".alertDisplayMode")) {
                try {
                    plugin.getData(player).setAlertDisplayMode(
                        PlayerData.AlertDisplayMode.valueOf(cfg.getString(uuid + ".alertDisplayMode")));
                } catch (Exception e) {  }
            }
            if (cfg.contains(uuid + ".soundAlertsEnabled"))
                plugin.getData(player).setSoundAlertsEnabled(cfg.getBoolean(uuid + ".soundAlertsEnabled"));
            if (cfg.contains(uuid + ".alertSound"))
                plugin.getData(player).setAlertSound(cfg.getString(uuid + ".alertSound"));
            if (cfg.contains(uuid + ".alertSoundMode"))
                plugin.getData(player).setAlertSoundMode(cfg.getString(uuid + ".alertSoundMode"));
            else
                plugin.getData(player).setAlertSoundMode(new String(decryptString("")));
            // Alert sound threshold — per-staff alert level filter for sound notifications.
            if (cfg.contains(uuid + ".alertSoundThreshold")) {
                int savedThreshold = cfg.getInt(uuid + ".alertSoundThreshold", 5);
                // A stored threshold of 1 counts only if the staff member set it explicitly (flag is present)
                boolean explicitlySet = cfg.getBoolean(uuid + ".alertSoundThresholdCustom", false);
                if (savedThreshold == 1 && !explicitlySet) savedThreshold = 5;
                plugin.getData(player).setAlertSoundThreshold(savedThreshold);
            } else {
                plugin.getData(player).setAlertSoundThreshold(5); // default threshold
            }
            if (cfg.contains(uuid + ".alertsToggled"))
                alertPrefs.put(player.getName().toLowerCase(), cfg.getBoolean(uuid + ".alertsToggled"));
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load staff prefs for " + player.getName() + ": " + e.getMessage());
        }
    }

    /** Saves alert display mode, sound settings, and alerts toggled state to disk. */
    public void saveStaffPrefs(Player player) {
        final UUID uuid = player.getUniqueId();
        final String nameKey = player.getName().toLowerCase();
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        // capture all values before handing off to the async writer.
        final String mode = data.getAlertDisplayMode().name();
        final boolean soundEnabled = data.isSoundAlertsEnabled();
        final String sound = data.getAlertSound();
        final String soundMode = data.getAlertSoundMode();
        final int soundThreshold = data.getAlertSoundThreshold();
        final boolean alertsToggled = alertPrefs.getOrDefault(nameKey, true);
        final java.io.File prefsFile = staffPrefsFile;
        EntityTeleporter.runAsync(plugin, () -> {
            try {
                org.bukkit.configuration.file.YamlConfiguration cfg = new org.bukkit.configuration.file.YamlConfiguration();
                if (prefsFile.exists()) cfg.load(prefsFile);
                final String u = uuid.toString();
                cfg.set(u + ".alertDisplayMode",           mode);
                cfg.set(u + ".soundAlertsEnabled",         soundEnabled);
                cfg.set(u + ".alertSound",                 sound);
                cfg.set(u + ".alertSoundMode",             soundMode);
                cfg.set(u + ".alertSoundThreshold",        soundThreshold);
                // Marks the threshold as explicitly chosen, not a legacy default.
                cfg.set(u + ".alertSoundThresholdCustom",  true);
                cfg.set(u + ".alertsToggled",              alertsToggled);
                cfg.save(prefsFile);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to save staff prefs for " + uuid + ": " + e.getMessage());
            }
        });
    }

    /** Loads spy toggle states from disk. */
    public void loadSpyToggles() {
        if (!spyTogglesFile.exists()) return;
        try {
            org.bukkit.configuration.file.YamlConfiguration cfg = new org.bukkit.configuration.file.YamlConfiguration();
            cfg.load(spyTogglesFile);
            for (String key : cfg.getKeys(false)) {
                spyToggles.put(key.toLowerCase(), cfg.getBoolean(key, false));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load spy_toggles.yml: " + e.getMessage());
        }
    }

    /**
     * Saves spy toggle states to disk.
     */
    public void saveSpyToggles() {
        final Map<String, Boolean> snapshot = new HashMap<>(spyToggles);
        final File file = spyTogglesFile;
        try {
            org.bukkit.configuration.file.YamlConfiguration cfg = new org.bukkit.configuration.file.YamlConfiguration();
            for (Map.Entry<String, Boolean> entry : snapshot.entrySet()) {
                cfg.set(entry.getKey(), entry.getValue());
            }
            cfg.save(file);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save spy_toggles.yml: " + e.getMessage());
        }
    }

    /**
     * Toggles spy mode for a player and notifies them.
     */
    public void toggleSpy(Player player) {
        String key = player.getName().toLowerCase();
        boolean current = spyToggles.getOrDefault(key, false);
        spyToggles.put(key, !current);
        player.sendMessage(plugin.getGradientPrefix() +
            "" + (!current ? new String(decryptString("")) : new String(decryptString("")))
            + "");
    }

    /**
     * Returns whether a player has spy mode enabled.
     */
    public boolean hasSpyEnabled(Player player) {
        return spyToggles.getOrDefault(player.getName().toLowerCase(), false);
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Fills the border of an inventory with a glass pane.
     */
    private void fillBorder(Inventory inv, int size, Material paneType) {
        int rows = size / 9;
        for (int i = 0; i < 9; i++) inv.setItem(i, createItem(paneType, 0, new String(decryptString(""))));
        for (int i = size - 9; i < size; i++) inv.setItem(i, createItem(paneType, 0, new String(decryptString(""))));
        for (int i = 1; i < rows - 1; i++) {
            inv.setItem(i * 9, createItem(paneType, 0, new String(decryptString(""))));
            inv.setItem(i * 9 + 8, createItem(paneType, 0, new String(decryptString("")) ));
        }
    }

    // ─── Main Menu ───────────────────────────────────────────────────────────

    /**
     * Opens the main staff GUI menu.
     */
    public void openMainMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54,
                new String(decryptString("")));

        // Fill empty slots
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));

        // Cyan border
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        // Version header
        inv.setItem(4, createItem(Material.NETHER_STAR, 0, "" + Main.VERSION));

        inv.setItem(20, createItem(Material.NETHERITE_SWORD, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(21, createItem(Material.FEATHER, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(22, createItem(Material.GRASS_BLOCK, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(23, createItem(Material.CHEST, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(24, createItem(Material.COMMAND_BLOCK, 0,
                new String(decryptString("")),
                new String(decryptString("")), new String(decryptString(""))));

        player.openInventory(inv);
    }

    // ─── Combat Menu ─────────────────────────────────────────────────────────

    /**
     * Opens the Combat detection settings menu.
     */
    public void openCombatMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54,
                new String(decryptString("")));

        // Fill
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));

        // Cyan border
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        // Header item
        inv.setItem(4, createItem(Material.IRON_SWORD, 0, new String(decryptString(""))));

        // Check entries: status and violation threshold
        inv.setItem(20, createItem(Material.IRON_SWORD, 0,
                new String(decryptString("")),
                "Status: "
                        + describeCheckStatus(new String(decryptString("")),
                                new String(decryptString(""))),
                "Threshold: "
                        + plugin.getConfigManager().getViolationThreshold(new String(decryptString("")),
                                new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(22, createItem(Material.BOW, 0,
                new String(decryptString("")),
                "Status: " + describeCheckStatus(new String(decryptString("")),
                        new String(decryptString(""))),
                "Threshold: "
                        + plugin.getConfigManager().getViolationThreshold(new String(decryptString("")),
                                new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(24, createItem(Material.CLOCK, 0,
                new String(decryptString("")),
                "Status: "
                        + describeCheckStatus(new String(decryptString("")),
                                new String(decryptString(""))),
                "Threshold: "
                        + plugin.getConfigManager().getViolationThreshold(new String(decryptString("")),
                                new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    // ─── Movement Menu ────────────────────────────────────────────────────────

    /**
     * Opens the Movement detection settings menu.
     */
    public void openMovementMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54,
                new String(decryptString("")));

        // Fill
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));

        // Cyan border
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        // Header item
        inv.setItem(4, createItem(Material.FEATHER, 0, new String(decryptString(""))));

        // Check entries: status and violation threshold
        inv.setItem(20, createItem(Material.FEATHER, 0,
                new String(decryptString("")),
                "Status: "
                        + describeCheckStatus(new String(decryptString("")),
                                new String(decryptString(""))),
                "Threshold: "
                        + plugin.getConfigManager().getViolationThreshold(new String(decryptString("")),
                                new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(22, createItem(Material.DIAMOND_BOOTS, 0,
                new String(decryptString("")),
                "Status: "
                        + describeCheckStatus(new String(decryptString("")),
                                new String(decryptString(""))),
                "Threshold: "
                        + plugin.getConfigManager().getViolationThreshold(new String(decryptString("")),
                                new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(24, createItem(Material.SAND, 0,
                new String(decryptString("")),
                "Status: "
                        + describeCheckStatus(new String(decryptString("")),
                                new String(decryptString(""))),
                "Threshold: "
                        + plugin.getConfigManager().getViolationThreshold(new String(decryptString("")),
                                new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    // ─── Blocks Menu ─────────────────────────────────────────────────────────

    /**
     * Opens the Blocks detection settings menu.
     */
    public void openBlockMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54,
                new String(decryptString("")));

        // Fill
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));

        // Cyan border
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        // Header
        inv.setItem(4, createItem(Material.DIAMOND_PICKAXE, 0, new String(decryptString(""))));

        // Check entries: status and violation threshold
        inv.setItem(20, createItem(Material.DIAMOND_PICKAXE, 0,
                new String(decryptString("")),
                "Status: "
                        + describeCheckStatus(new String(decryptString("")),
                                new String(decryptString(""))),
                "Threshold: "
                        + plugin.getConfigManager().getViolationThreshold(new String(decryptString("")),
                                new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(22, createItem(Material.STICK, 0,
                new String(decryptString("")),
                "Status: "
                        + describeCheckStatus(new String(decryptString("")),
                                new String(decryptString(""))),
                "Threshold: "
                        + plugin.getConfigManager().getViolationThreshold(new String(decryptString("")),
                                new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(24, createItem(Material.CHEST, 0,
                new String(decryptString("")),
                "Status: "
                        + describeCheckStatus(new String(decryptString("")),
                                new String(decryptString(""))),
                "Threshold: "
                        + plugin.getConfigManager().getViolationThreshold(new String(decryptString("")),
                                new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    // ─── Settings Menu ───────────────────────────────────────────────────────

    /**
     * Opens the Plugin Settings menu — shows read-only current config values.
     */
    public void openSettingsMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));

        // Fill background
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        // Header
        inv.setItem(4, createItem(Material.BELL, 0, new String(decryptString(""))));

        // Sound settings — read-only, shows current values
        inv.setItem(20, createItem(Material.BELL, 0,
                new String(decryptString("")),
                "Sound: " + (plugin.getConfigManager().isSoundEnabled()
                        ? new String(decryptString("")) : new String(decryptString(""))),
                "Max alerts/sec: " + plugin.getConfigManager().getMaxAlertsPerSecond(),
                new String(decryptString("")),
                new String(decryptString(""))));

        // Read-only info item
        inv.setItem(22, createItem(Material.BOOK, 0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        // Debug mode status
        inv.setItem(24, createItem(Material.REDSTONE, 0,
                new String(decryptString("")),
                "Status: " + (plugin.getConfigManager().isDebugMode()
                        ? new String(decryptString("")) : new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));

        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }
}
