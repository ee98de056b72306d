/*
 * Builds the staff inventory menus and keeps a few per-staff settings. Most open methods create an
 * inventory with no holder, fill it with gray panes, redraw its edge in cyan through fillBorder,
 * and place icons from createItem, createCommandItem or buildCheckItem, built from state read at
 * open time. They then open it for the player. Alert and spy toggles live in concurrent maps keyed
 * by lower-cased name. Staff prefs load synchronously from a YAML file sectioned by UUID and save
 * on an async task from values captured first. Only the main GUI gets a repeating task, which
 * redraws its header while an update is available and stops once that GUI closes.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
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
/**
 * Staff GUI menus — inventory-based menus for staff tools, plus persisted
 * staff preferences and spy toggles.
 */
public class GuiMenus {

    /**
     * Owning plugin. Every menu reads its player data, config manager, runtime flags and scheduler
     * hooks through this reference, and it is the namespace for every NamespacedKey written into
     * item data here.
     */
    private final Main plugin;
    /**
     * YAML file holding one top-level boolean per lower-cased player name. Only loadSpyToggles
     * reads it and only saveSpyToggles writes it, so in-memory toggles reach disk only when that
     * save is called.
     */
    private final File spyTogglesFile;
    /**
     * Entries are grouped under the player's UUID string, one section per staff member, so a save
     * has to load the whole file first to keep the other sections.
     */
    private final File staffPrefsFile;  // persists all staff prefs across restarts

    /**
     * Only resolves the two file locations and reads no file. loadSpyToggles and loadStaffPrefs
     * must be called before the maps and player data reflect what is on disk.
     */
    public GuiMenus(Main plugin) {
        this.plugin = plugin;
        // Both file names come from decryptString and are turned into text with the platform
        // default charset, then resolved against the plugin's data location by DataPaths.dataFile.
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
        // With no prefs file at all, the method returns before any default is applied. The sound
        // mode default and the threshold of 5 set further down are only written when the file
        // exists and can be read.
        if (!staffPrefsFile.exists()) return;
        try {
            // A fresh configuration is parsed from the whole file on every call, so loading one
            // staff member rereads every staff member's section to extract a single one.
            org.bukkit.configuration.file.YamlConfiguration cfg = new org.bukkit.configuration.file.YamlConfiguration();
            cfg.load(staffPrefsFile);
            String uuid = player.getUniqueId().toString();
            // Keys are dotted YAML paths of the form uuid.field, addressing the per-UUID section
            // written by saveStaffPrefs. The contains guard keeps an absent field from overwriting
            // the current PlayerData value.
            if (cfg.contains(uuid + ".alertDisplayMode")) {
                try {
                    // An unknown or renamed enum constant makes valueOf throw. The empty catch
                    // swallows it, so only the display mode is left unchanged and the remaining
                    // fields still load.
                    plugin.getData(player).setAlertDisplayMode(
                        PlayerData.AlertDisplayMode.valueOf(cfg.getString(uuid + ".alertDisplayMode")));
                } catch (Exception e) {  }
            }
            // Present sound fields overwrite PlayerData and absent ones leave its current value,
            // except the sound mode handled just below.
            if (cfg.contains(uuid + ".soundAlertsEnabled"))
                plugin.getData(player).setSoundAlertsEnabled(cfg.getBoolean(uuid + ".soundAlertsEnabled"));
            if (cfg.contains(uuid + ".alertSound"))
                plugin.getData(player).setAlertSound(cfg.getString(uuid + ".alertSound"));
            // Unlike the other sound fields, an absent sound mode is not left alone but reset to a
            // fixed default, so a section written without this field still ends with a defined
            // mode.
            if (cfg.contains(uuid + ".alertSoundMode"))
                plugin.getData(player).setAlertSoundMode(cfg.getString(uuid + ".alertSoundMode"));
            else
                plugin.getData(player).setAlertSoundMode(new String(decryptString("")));
            // Alert sound threshold — per-staff alert level filter for sound notifications.
            if (cfg.contains(uuid + ".alertSoundThreshold")) {
                // getInt falls back to 5 when the stored value is not a number. Trace: stored 1
                // with no custom flag becomes 5; stored 1 with the flag true stays 1; stored 3
                // stays 3 whatever the flag says.
                int savedThreshold = cfg.getInt(uuid + ".alertSoundThreshold", 5);
                // A stored threshold of 1 counts only if the staff member set it explicitly (flag is present)
                boolean explicitlySet = cfg.getBoolean(uuid + ".alertSoundThresholdCustom", false);
                // Only the value 1 is second-guessed this way; any other stored number is applied
                // exactly as written.
                if (savedThreshold == 1 && !explicitlySet) savedThreshold = 5;
                plugin.getData(player).setAlertSoundThreshold(savedThreshold);
            } else {
                // A section with no stored threshold also yields 5, so every loaded staff member
                // ends with a threshold even if they never opened the sound menu.
                plugin.getData(player).setAlertSoundThreshold(5); // default threshold
            }
            // The alerts toggle goes into the in-memory alertPrefs map under the lower-cased name,
            // not into PlayerData, because that map is where toggleAlerts and hasAlertsEnabled
            // look for it.
            if (cfg.contains(uuid + ".alertsToggled"))
                alertPrefs.put(player.getName().toLowerCase(), cfg.getBoolean(uuid + ".alertsToggled"));
        } catch (Exception e) {
            // Any read or parse failure lands here after whatever fields were already applied, so
            // a staff member can end up with a partly loaded set of preferences. The warning
            // carries only the exception message.
            plugin.getLogger().warning("Failed to load staff prefs for " + player.getName() + ": " + e.getMessage());
        }
    }

    /** Saves alert display mode, sound settings, and alerts toggled state to disk. */
    public void saveStaffPrefs(Player player) {
        // UUID and name are taken on the calling thread because the writer task below works only
        // from captured values and never touches the Player object.
        final UUID uuid = player.getUniqueId();
        final String nameKey = player.getName().toLowerCase();
        PlayerData data = plugin.getData(player);
        // Without player data there is nothing to persist, and the file is left untouched.
        if (data == null) return;
        // capture all values before handing off to the async writer.
        final String mode = data.getAlertDisplayMode().name();
        final boolean soundEnabled = data.isSoundAlertsEnabled();
        final String sound = data.getAlertSound();
        final String soundMode = data.getAlertSoundMode();
        final int soundThreshold = data.getAlertSoundThreshold();
        // A staff member who never toggled has no entry. true is used, the same default
        // hasAlertsEnabled reports, so saving does not flip their state.
        final boolean alertsToggled = alertPrefs.getOrDefault(nameKey, true);
        final java.io.File prefsFile = staffPrefsFile;
        // The file work runs off the calling thread through EntityTeleporter.runAsync.
        // saveStaffPrefs returns before the data reaches disk, and any error is only logged.
        EntityTeleporter.runAsync(plugin, () -> {
            try {
                org.bukkit.configuration.file.YamlConfiguration cfg = new org.bukkit.configuration.file.YamlConfiguration();
                // Loading the existing file first preserves the other staff members' sections.
                // Saving a fresh configuration instead would leave only this player's section in
                // the file.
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
                // Logged by UUID rather than name because only the UUID was captured for the task.
                plugin.getLogger().warning("Failed to save staff prefs for " + uuid + ": " + e.getMessage());
            }
        });
    }

    /** Loads spy toggle states from disk. */
    public void loadSpyToggles() {
        // A missing file leaves spyToggles as it is, which on a fresh start means every player
        // reads as spy off.
        if (!spyTogglesFile.exists()) return;
        try {
            org.bukkit.configuration.file.YamlConfiguration cfg = new org.bukkit.configuration.file.YamlConfiguration();
            cfg.load(spyTogglesFile);
            // getKeys(false) lists only top-level keys, one per player name. Keys are lower-cased
            // so a name written with capitals in the file still matches the lower-cased lookups,
            // and a non-boolean value loads as false.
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
        // The copy fixes the set of entries for this save. The write itself happens on the calling
        // thread, unlike saveStaffPrefs.
        final Map<String, Boolean> snapshot = new HashMap<>(spyToggles);
        final File file = spyTogglesFile;
        try {
            // The configuration starts empty and replaces the file wholesale, so the file mirrors
            // the map exactly, including players toggled back to false.
            org.bukkit.configuration.file.YamlConfiguration cfg = new org.bukkit.configuration.file.YamlConfiguration();
            for (Map.Entry<String, Boolean> entry : snapshot.entrySet()) {
                cfg.set(entry.getKey(), entry.getValue());
            }
            // Written synchronously; any failure is only logged and the in-memory toggles stay as
            // they are.
            cfg.save(file);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save spy_toggles.yml: " + e.getMessage());
        }
    }

    /**
     * Toggles spy mode for a player and notifies them.
     */
    public void toggleSpy(Player player) {
        // Keyed by lower-cased name, so two accounts whose names differ only in case share one
        // toggle, and a player who changes name starts without one.
        String key = player.getName().toLowerCase();
        // Absent entries count as off, so the first call for a player turns spy on.
        boolean current = spyToggles.getOrDefault(key, false);
        // The map changes only in memory and nothing here writes the file. The new state survives
        // a restart only if saveSpyToggles runs afterwards.
        spyToggles.put(key, !current);
        // The message is picked from the new state, which is the negation of the value read before
        // the put.
        player.sendMessage(plugin.getGradientPrefix() +
            "" + (!current ? new String(decryptString("")) : new String(decryptString("")))
            + "");
    }

    /**
     * Returns whether a player has spy mode enabled.
     */
    public boolean hasSpyEnabled(Player player) {
        // Players with no entry report false, matching the default toggleSpy starts from.
        return spyToggles.getOrDefault(player.getName().toLowerCase(), false);
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Fills the border of an inventory with a glass pane.
     */
    private void fillBorder(Inventory inv, int size, Material paneType) {
        // size must be a multiple of 9. Trace for 27: rows is 3, the top row fills slots 0 to 8,
        // the bottom row 18 to 26, and the side loop runs once, filling slots 9 and 17. For 54 the
        // side loop covers rows 1 to 4: slots 9, 17, 18, 26, 27, 35, 36 and 44.
        int rows = size / 9;
        // Each slot gets its own new ItemStack from createItem rather than one shared instance.
        for (int i = 0; i < 9; i++) inv.setItem(i, createItem(paneType, 0, new String(decryptString(""))));
        for (int i = size - 9; i < size; i++) inv.setItem(i, createItem(paneType, 0, new String(decryptString(""))));
        // Only the rows between the first and last get side panes. For a 9-slot inventory rows is
        // 1, this loop is skipped, and the top and bottom loops write the same single row.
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
        // The inventory has no holder, so once it is open only its 54-slot size and its title tell
        // it apart.
        Inventory inv = Bukkit.createInventory(null, 54,
                new String(decryptString("")));

        // Fill empty slots
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));

        // Cyan border
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        // Version header
        inv.setItem(4, createItem(Material.NETHER_STAR, 0, "" + Main.VERSION));

        // The five buttons sit in slots 20 to 24, the middle of row 2 counted from 0, inside the
        // border drawn above. Their names and lore are fixed text.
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

        // Opening replaces whatever inventory the player already had open.
        player.openInventory(inv);
    }

    // ─── Combat Menu ─────────────────────────────────────────────────────────

    /**
     * Opens the Combat detection settings menu.
     */
    public void openCombatMenu(Player player) {
        // Same frame as the main menu: gray fill, cyan border, and a header icon at slot 4. Three
        // check entries follow at 20, 22 and 24.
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

        // Each check entry reads its enabled state through describeCheckStatus and its threshold
        // from the config manager while the menu is built. The lore is a snapshot and does not
        // change while the menu stays open.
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

        // Slot 53 is the bottom-right corner, so this arrow replaces the border pane there.
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    // ─── Movement Menu ────────────────────────────────────────────────────────

    /**
     * Opens the Movement detection settings menu.
     */
    public void openMovementMenu(Player player) {
        // Movement menu built like the combat menu; only the icons and the category and check keys
        // passed to the lookups differ.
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

        // Middle entry; like its neighbours, it asks describeCheckStatus and getViolationThreshold
        // with its own category and key pair.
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

        // Right-hand entry at slot 24, two slots from the middle one, leaving gray filler at 21
        // and 23.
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

        // Corner back arrow at 53, replacing the border pane there.
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    // ─── Blocks Menu ─────────────────────────────────────────────────────────

    /**
     * Opens the Blocks detection settings menu.
     */
    public void openBlockMenu(Player player) {
        // Blocks menu with the combat-menu layout: three check entries at slots 20, 22 and 24 and
        // a back arrow in the corner.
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

        // Bottom-right arrow, replacing the border corner like the other settings menus.
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    // ─── Settings Menu ───────────────────────────────────────────────────────

    /**
     * Opens the Plugin Settings menu — shows read-only current config values.
     */
    public void openSettingsMenu(Player player) {
        // Read-only settings view. Nothing here changes configuration; the items only show values
        // read while the menu is built.
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));

        // Fill background
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        // Drawn after the gray fill so the cyan panes replace the edge slots.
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

        // Corner back arrow at 53, as in the other 54-slot menus.
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    /** Per-player repeating refresh task for the main GUI. */
    private final Map<UUID, Object> guiRefreshTasks = new ConcurrentHashMap<>();

    // ══════════════════════════════════════════════════════════════════════════════
    // PLAYER INSPECT MENU
    // ══════════════════════════════════════════════════════════════════════════════
    public void openPlayerInspect(CommandSender sender, Player target) {
        // Uses a pattern binding, so player is only in scope for a Player sender. The console and
        // other senders get the message and no inventory.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getGradientPrefix() + " §8» §cThis command can only be used by players.");
            return;
        }

        // The title is built from the target's current name, so each inspected player gets a
        // distinct title. Unlike most menus here, no background fill is applied, and slots without
        // an item stay empty.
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

        // The inventory opens for the sender bound above, not for the target being inspected.
        player.openInventory(inv);
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // HELPER METHODS
    // ══════════════════════════════════════════════════════════════════════════════

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Whole values go through the fixed format pattern, including infinities, because Math.floor
     * leaves them equal to themselves. Fractional values such as 0.25 fall back to String.valueOf
     * and print as 0.25. NaN never equals itself, so it takes the second path and prints NaN.
     */
    private static String formatNumber(double n) {
        if (n == Math.floor(n)) {
            return String.format(Locale.ROOT, new String(decryptString("")), n);
        }
        return String.valueOf(n);
    }

    /**
     * Builds a display item: name first, then lore only if at least one lore argument was given.
     * The name is concatenated onto an empty literal, so a null name shows as the text null
     * instead of throwing.
     */
    public ItemStack createItem(Material material, int data, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta returns null for materials with no meta, such as air. The item is then
        // returned bare, without name or lore.
        if (meta != null) {
            meta.setDisplayName("" + name);
            // With no lore arguments setLore is never called, so the item keeps the material's
            // default lore rather than an explicitly empty list.
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    // Each lore line must be non-null because isEmpty is called on it. Any empty
                    // line is swapped for a fixed filler string before the list is set on the
                    // meta.
                    loreList.add(line.isEmpty() ? new String(decryptString("")) : line); // Empty lines are replaced
                }
                meta.setLore(loreList);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * List-based twin of createItem, used for lore assembled at runtime, such as the main header
     * and the info book. A null or empty list leaves the lore unset.
     */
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

    /**
     * Looks the check up by category and key in the config manager and returns one of two fixed
     * labels. The result is the text shown after Status: in the category menus.
     */
    private String describeCheckStatus(String category, String checkKey) {
        boolean enabled = plugin.getConfigManager().isCheckEnabled(category, checkKey);
        return enabled ? new String(decryptString("")) : new String(decryptString(""));
    }

    /**
     * Counts come from the target's PlayerData map keyed by check name; a check that has never
     * flagged reads 0.
     */
    private int getViolationCount(Player player, String checkName) {
        Map<String, Integer> violations = plugin.getData(player).getCheckViolationCounts();
        return violations.getOrDefault(checkName, 0);
    }

    /**
     * Returns an empty list unless an update checker exists, has finished, and reports an update.
     * Only then are the six update lines added, with the latest release and the running version.
     */
    private List<String> buildUpdateLore() {
        List<String> lore = new ArrayList<>();
        UpdateChecker uc = plugin.getUpdateChecker();

        // While the check is still running the lore stays empty, so the header shows no update
        // notice until a later rebuild, such as the one the refresh task performs.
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

    /**
     * Flips the lower-cased name's entry, starting from true, so the first call turns alerts off.
     * Unlike toggleSpy, the change goes to saveStaffPrefs at once and reaches disk without a
     * separate save.
     */
    public void toggleAlerts(Player player) {
        String key = player.getName().toLowerCase();
        boolean current = alertPrefs.getOrDefault(key, true);
        alertPrefs.put(key, !current);
        saveStaffPrefs(player);
        // status picks its label from the new state, the negation of current.
        String status = !current
                ? new String(decryptString(""))
                : new String(decryptString(""));
        player.sendMessage(plugin.getGradientPrefix() + "" + status + "");
    }

    /**
     * A staff member with no stored entry counts as having alerts on.
     */
    public boolean hasAlertsEnabled(Player player) {
        return alertPrefs.getOrDefault(player.getName().toLowerCase(), true);
    }

    /**
     * Fourteen fixed help lines, appended to the info book in openLinksGUI after its version
     * lines.
     */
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
        // Unauthorized players get nothing: no message and no inventory.
        if (!plugin.isAuthorized(player)) return;
        // 45 slots, 5 rows. The refresh task recognizes this menu by exactly this size together
        // with a marker in the title.
        Inventory inv = Bukkit.createInventory(null, 45,
                new String(decryptString("")));

        // Gray filler first, border second, buttons last; each later step replaces slots the
        // earlier one set.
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

        // Slot 40 is in the bottom border. This cyan pane replaces the border pane there with one
        // carrying its own name.
        inv.setItem(40, createItem(Material.CYAN_STAINED_GLASS_PANE, 0,
                new String(decryptString(""))));

        // Slot 33 completes the second button row beside slots 29 and 31.
        inv.setItem(33, createItem(Material.NAME_TAG, 0,
                new String(decryptString("")), new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));

        // The refresh task starts after the inventory is open. Its first run comes 10 ticks later
        // and checks that this menu is still what the player has open.
        player.openInventory(inv);
        startMainGuiRefresh(player);
    }

    /**
     * Header lore is two fixed lines followed by the update lines from buildUpdateLore, so it
     * grows from 2 to 8 lines once an update is found.
     */
    private List<String> buildHeaderLore() {
        List<String> headerLore = new ArrayList<>();
        headerLore.add(new String(decryptString("")));
        headerLore.add(new String(decryptString("")));
        headerLore.addAll(buildUpdateLore());
        return headerLore;
    }

    /**
     * At most one refresh task exists per player. Any earlier task is removed from the map and
     * cancelled before a new one starts, so reopening the main menu does not stack timers.
     */
    private void startMainGuiRefresh(Player player) {
        UUID id = player.getUniqueId();
        Object old = guiRefreshTasks.remove(id);
        if (old != null) EntityTeleporter.cancel(old);

        // One-element arrays let the lambda read its own task handle and keep the glow state
        // between runs, since captured locals must be effectively final.
        Object[] handle = new Object[1];
        boolean[] glowAlt = new boolean[1];

        // Scheduled against the player entity with a 10-tick delay and a 10-tick period, about
        // every half second at 20 ticks per second.
        handle[0] = EntityTeleporter.runForEntityTimer(plugin, player, () -> {
            boolean open = false;
            Inventory open_inv = null;
            try {
                // An offline player leaves open false, so the task cancels itself on that run.
                if (player.isOnline()) {
                    open_inv = player.getOpenInventory().getTopInventory();
                    String title = player.getOpenInventory().getTitle();
                    // The main GUI counts as open only when the top inventory has 45 slots and the
                    // title contains a fixed marker. Any other view, or an exception while reading
                    // it, counts as closed.
                    open = open_inv != null
                            && open_inv.getSize() == 45
                            && title != null
                            && title.contains(new String(decryptString("")));
                }
            } catch (Throwable ignored) { }

            // Stop refreshing once the main GUI is no longer open
            if (!open) {
                // The two-argument remove only drops the entry if it still maps to this task, so a
                // newer task registered by a later openMainGUI is kept.
                EntityTeleporter.cancel(handle[0]);
                guiRefreshTasks.remove(id, handle[0]);
                return;
            }

            UpdateChecker uc = plugin.getUpdateChecker();
            // With no checker, or before its check has finished, the run does nothing, but the
            // task stays scheduled and tries again next period.
            if (uc == null || !uc.isCheckFinished()) return;

            // Alternate the header icon while an update is available
            if (uc.isUpdateAvailable()) {
                // glowAlt starts false, so the first run shows REDSTONE_BLOCK, the next
                // NETHER_STAR, and so on, swapping the header icon every period. The header lore
                // is rebuilt each time.
                glowAlt[0] = !glowAlt[0];
                Material icon = glowAlt[0] ? Material.REDSTONE_BLOCK : Material.NETHER_STAR;
                open_inv.setItem(4, createItemWithLoreList(icon, 0,
                        "" + Main.VERSION, buildHeaderLore()));
            }
        }, 10L, 10L);

        // Registered only when the scheduler returned a handle. A null handle leaves nothing in
        // guiRefreshTasks for the next open to cancel.
        if (handle[0] != null) guiRefreshTasks.put(id, handle[0]);
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // STAFF COMMANDS GUI
    // ══════════════════════════════════════════════════════════════════════════════
    public void openStaffCommandsGUI(Player player) {
        // Staff commands menu: a header at slot 4, then one command item per slot in slots 10 to
        // 16, 19 to 25, 28 and 29.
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
        // Each command item stores its command in the item's data container, so the stored text,
        // not the displayed name, identifies the command.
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
        // Row 3 holds only two commands, slots 28 and 29; the rest of that row keeps the gray
        // filler.
        inv.setItem(28, createCommandItem(Material.MAP,
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(29, createCommandItem(Material.REPEATER,
                new String(decryptString("")),
                new String(decryptString(""))));

        // Back arrow in slot 40, the bottom-centre of the 45-slot border.
        inv.setItem(40, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    // Item lenh: lenh duoc luu vao PersistentDataContainer cua item
    private ItemStack createCommandItem(Material material, String command, String description) {
        // The display name is the command itself. The lore is the description, then a fixed
        // separator, then one of two fixed hints.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("" + command);
            List<String> lore = new ArrayList<>();
            lore.add("" + description);
            lore.add(new String(decryptString("")));
            // The hint depends on whether the raw command text contains a fixed substring.
            lore.add(command.contains(new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString("")));
            meta.setLore(lore);
            // Bukkit only accepts lower-case letters, digits, dots, underscores, hyphens and
            // slashes in a NamespacedKey key and throws otherwise. The stored value is the raw
            // command string.
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, new String(decryptString(""))),
                    PersistentDataType.STRING, command);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Hub menu of 27 slots, three rows: a header at slot 4, entry icons at slots 11 and 15, and an
     * arrow at slot 22 in the bottom border.
     */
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

    /**
     * Settings view whose slot 14 icon, name and lore depend on the plugin's runtime mode; every
     * other item is fixed.
     */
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
        // The fixed mode name is the receiver of equals, so a null runtime mode makes all three
        // flags false instead of throwing.
        boolean bedrockOnly = new String(decryptString("")).equals(runtimeMode);
        boolean bedrockCombat = new String(decryptString("")).equals(runtimeMode);
        boolean automatic = new String(decryptString("")).equals(runtimeMode);

        // Icon priority follows the flag order: BEDROCK, then DIAMOND_SWORD, then COMPARATOR, and
        // NETHERITE_BLOCK for any other value, null included.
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
            // Starts with a fixed fallback line, replaced only when a bridge exists and reports
            // itself present.
            String grimLine = new String(decryptString(""));
            // Loi khi doc Grim bridge bi bo qua, giu dong mac dinh
            try {
                if (plugin.getGrimBridge() != null && plugin.getGrimBridge().isPresent()) {
                    // The line reads Grim: followed by the detected plugin name and then, with
                    // nothing between them, the detected version.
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
            // Fallback for any mode that matched none of the three names, including a null mode.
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
        // Movement-mode sub menu: six fixed option icons around an arrow at slot 22. No current
        // value is read, so it looks the same whatever mode is active.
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
        // Bedrock checks menu of 45 slots, each check item built by buildCheckItem from current
        // config.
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

        // Seventeen interior slots: 10 to 16, 19 to 25, and 28 to 30. The placing loop indexes
        // this array by the item count; if the item array held more entries than this, the loop
        // would run past it and throw.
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

        // Item i goes to slot bedrockInnerSlots[i]; the seventeenth item lands in slot 30.
        for (int i = 0; i < bedrockChecks.length; i++) {
            inv.setItem(bedrockInnerSlots[i], bedrockChecks[i]);
        }

        // Back arrow at slot 40, the bottom-centre border slot.
        inv.setItem(40, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    /**
     * Staff sub menu with fixed icons at slots 19, 21, 22, 23 and 28; no value is read from the
     * plugin.
     */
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
        // Lists replay files newest first, 45 per page in slots 0 to 44, with navigation in the
        // bottom row.
        if (!plugin.isAuthorized(player)) return;
        // Replays live in a fixed subfolder of the plugin's data folder.
        File replayFolder = new File(plugin.getDataFolder(), new String(decryptString("")));
        // A file is kept when its name ends with either of two fixed suffixes; a missing folder
        // yields an empty array.
        File[] files = replayFolder.exists() ? replayFolder.listFiles((dir, name) -> name.endsWith(new String(decryptString(""))) || name.endsWith(new String(decryptString("")))) : new File[0];
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) files = new File[0]; // listFiles may return null
        // Comparing f2 before f1 sorts by modification time descending, newest first.
        Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));

        int itemsPerPage = 45;
        // Trace: 0 files give 0 pages, raised to 1 below; 45 files give 1; 46 files give
        // ceil(1.02) = 2.
        int maxPage = (int) Math.ceil((double) files.length / itemsPerPage);
        if (maxPage == 0)
            maxPage = 1;
        // Out-of-range pages are clamped, not rejected: page 0 becomes 1, and page 9 with 2 pages
        // becomes 2.
        if (page < 1) {
            page = 1;
        }
        if (page > maxPage) {
            page = maxPage;
        }

        // The clamped page number is part of the title, so each page opens as a separately titled
        // inventory.
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §fSaved Replays | Pg " + page);

        // All 54 slots get a gray pane with a name and one lore line before file items replace the
        // first ones.
        int fillSlot = 0;
        while (true) {
            if (fillSlot >= 54)
                break;
            Material material = Material.GRAY_STAINED_GLASS_PANE;
            inv.setItem(fillSlot,
                    createItem(material, 0, new String(decryptString("")), new String(decryptString(""))));
            fillSlot++;
        }

        int slot = 0;
        // Trace for page 2 with 60 files: startIndex is 45 and the loop stops at min(90, 60), so
        // files 45 to 59 fill slots 0 to 14.
        int startIndex = (page - 1) * itemsPerPage;
        int fileIndex = startIndex;
        while (true) {
            if (fileIndex >= Math.min(startIndex + itemsPerPage, files.length))
                break;
            File f = files[fileIndex];
            // The type label depends on whether the name ends with the first suffix; any other
            // name gets the second label.
            String type = f.getName().endsWith(new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString(""));
            // A fixed name prefix marks a replay as saved; other files get the other status label.
            boolean saved = f.getName().startsWith(new String(decryptString("")));
            // slot starts at 0 for every page and advances once per file, so each page fills from
            // the top-left corner.
            int itemSlot = slot++;
            Material material = Material.PAPER;
            String title = "" + f.getName();
            String[] lore = new String[9];
            lore[0] = "Type: " + type;
            lore[1] = "Status: " + (saved ? new String(decryptString(""))
                    : new String(decryptString("")));
            // Size in whole kilobytes by integer division, never below 1: 500 bytes gives 0 and is
            // shown as 1, 2048 bytes gives 2.
            lore[2] = "Size: " + Math.max(1L, f.length() / 1024L) + "";
            // A new formatter per file, using the fixed pattern and the server's default time
            // zone.
            lore[3] = "Saved: "
                    + new SimpleDateFormat(new String(decryptString(""))).format(new Date(f.lastModified()));
            lore[4] = new String(decryptString(""));
            lore[5] = new String(decryptString(""));
            lore[6] = new String(decryptString(""));
            lore[7] = new String(decryptString(""));
            lore[8] = new String(decryptString(""));
            // Nine lore lines: four computed ones followed by five fixed lines.
            inv.setItem(itemSlot, createItem(material, 0, title, lore));
            fileIndex++;
        }

        // The previous arrow only appears past page 1 and the next arrow only before the last
        // page; the barrier at 49 is placed on every page.
        if (page > 1) {
            Material material = Material.ARROW;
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
        // Shows three on or off switches, each icon and label chosen from its current value when
        // the menu is built.
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 27, new String(decryptString("")));

        int i = 0;
        while (true) {
            if (i >= 27)
                break;
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
            i++;
        }
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        Material material = Material.BOOK;
        String name = new String(decryptString(""));
        inv.setItem(4, createItem(material, 0, name, new String(decryptString("")),
                new String(decryptString(""))));

        // Setback state comes from isRollbackEnabled: EMERALD_BLOCK when on, REDSTONE_BLOCK when
        // off, and the same value chooses both the name suffix and the status line.
        boolean setbackOn = plugin.isRollbackEnabled();
        Material setbackMaterial = setbackOn ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK;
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

        // The chestplate material signals this switch: DIAMOND when blocking is on, LEATHER when
        // off.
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

        // Read from the punishment settings under a fixed key, defaulting to off when it is
        // missing; IRON_AXE shows on and WOODEN_AXE off.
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
        // Back arrow at slot 22, the bottom-centre border slot of a 27-slot menu.
        inv.setItem(22, createItem(backMaterial, 0, backName));

        player.openInventory(inv);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Combat checks (22 check items placed into the inner slots)
    // ──────────────────────────────────────────────────────────────────────────

    public void openCombatGUI(Player player) {
        // First combat page: twenty-two check items placed in order into contentSlots, with a
        // command block, a page item and a back arrow in the bottom row.
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));

        for (int i = 0; i < 54; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4,
                createItem(Material.DIAMOND_SWORD, 0, new String(decryptString("")),
                        new String(decryptString(""))));

        // Items are built eagerly, each reading its enabled state, threshold and setback flag from
        // the plugin now.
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
        // Placed row by row into contentSlots: items 0 to 6 in slots 10 to 16, 7 to 13 in 19 to
        // 25, 14 to 20 in 28 to 34, and item 21 in slot 37. Past 28 items the guard drops the rest
        // instead of throwing.
        for (int index = 0; index < stacks.length; index++) {
            if (index >= contentSlots.length)
                break;
            inv.setItem(contentSlots[index], stacks[index]);
        }

        // Slots 48, 50 and 53 sit in the bottom border and replace its panes.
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

    // Inner slots of a 54-slot inventory, inside the border
    private static final int[] contentSlots = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Second combat page in the same frame. Its fourteen items fill exactly rows 1 and 2 of
     * contentSlots, slots 10 to 16 and 19 to 25.
     */
    public void openCombatGUI2(Player player) {

        if (!plugin.isAuthorized(player)) return;

        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));

        for (int i = 0; i < 54; i++) {
            Material material = Material.GRAY_STAINED_GLASS_PANE;
            inv.setItem(i, createItem(material, 0, new String(decryptString(""))));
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
            if (i >= contentSlots.length) break;
            int slot = contentSlots[i];
            inv.setItem(slot, page2[i]);
        }

        Material material = Material.PAPER;
        // The page item here sits at slot 47, not at 50 as on the first page.
        inv.setItem(47, createItem(material, 0, new String(decryptString(""))));

        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    /**
     * First movement page. Rows are set by four helpers that each write their own fixed slots, so
     * the order they are called in does not change the result.
     */
    public void openMovementGUI(Player player) {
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

        inv.setItem(4, createItem(
                Material.DIAMOND_BOOTS,
                0,
                new String(decryptString("")),
                new String(decryptString(""))
        ));

        setMovementRow1(inv);
        setMovementRow2(inv);
        setMovementRow4(inv);
        setMovementRow3(inv);

        // Bottom row: command block at 47, page item at 50, back arrow at 53.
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

    /**
     * Row 1 interior, slots 10 to 16.
     */
    private void setMovementRow1(Inventory inv) {
        inv.setItem(10, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.FEATHER));
        inv.setItem(11, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SUGAR));
        inv.setItem(12, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.COBWEB));
        inv.setItem(13, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.WATER_BUCKET));
        inv.setItem(14, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.STONE_SLAB));
        inv.setItem(15, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.ENDER_EYE));
        inv.setItem(16, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LADDER));
    }

    private void setMovementRow2(Inventory inv) {
        inv.setItem(19, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.CLOCK));
        inv.setItem(20, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.FEATHER));
        inv.setItem(21, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.RABBIT_FOOT));
        inv.setItem(22, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SLIME_BALL));
        inv.setItem(23, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SOUL_SAND));
        inv.setItem(24, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LEATHER_BOOTS));
        inv.setItem(25, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.END_PORTAL_FRAME));
    }

    /**
     * Writes eight items in slots 28 to 35. Slot 35 is the right-hand column of row 3, where
     * fillBorder put a cyan pane, so that pane is replaced.
     */
    private void setMovementRow3(Inventory inv) {
        inv.setItem(28, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.FIREWORK_ROCKET));
        inv.setItem(29, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.PHANTOM_MEMBRANE));
        inv.setItem(30, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.OAK_BOAT));
        inv.setItem(31, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SPRUCE_BOAT));
        inv.setItem(32, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LEATHER_HORSE_ARMOR));
        inv.setItem(33, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.MINECART));
        inv.setItem(34, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SHULKER_SHELL));
        inv.setItem(35, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.GHAST_TEAR));
    }

    /**
     * Row 4 interior, slots 37 to 43.
     */
    private void setMovementRow4(Inventory inv) {
        inv.setItem(37, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.ANVIL));
        inv.setItem(38, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.GLOWSTONE_DUST));
        inv.setItem(39, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.BARRIER));
        inv.setItem(40, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.IRON_HELMET));
        inv.setItem(41, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.DIAMOND_ORE));
        inv.setItem(42, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LEATHER_CHESTPLATE));
        inv.setItem(43, buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SCAFFOLDING));
    }

    /**
     * Block checks menu: fourteen items for the fourteen slots listed below, then a back arrow.
     */
    public void openBlockChecksGUI(Player player) {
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
        inv.setItem(4, createItem(
                Material.BRICKS,
                0,
                new String(decryptString("")),
                new String(decryptString(""))
        ));
        // Rows 1 and 2 of the interior. The loop indexes this array by the item count, so both
        // arrays must stay the same length.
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
            // The loop ends only through this branch, which places the arrow and opens the
            // inventory once every item is set.
            if (i >= blockChecks.length) {
                inv.setItem(53, createItem(
                        Material.ARROW,
                        0,
                        new String(decryptString(""))
                ));
                player.openInventory(inv);
                return;
            }
            inv.setItem(slots[i], blockChecks[i]);
            i++;
        }
    }

    /**
     * Detailed inspect view. A target with no player data still gets a menu, with zeros and fixed
     * fallback text.
     */
    public void openPlayerInspectGUI(Player opener, Player target) {
        if (!plugin.isAuthorized(opener)) return;
        try {
            // Brand sync runs before the data is read so the client line below can reflect it; any
            // failure is swallowed and the existing data is shown.
            if (plugin.getGrimBridge() != null) plugin.getGrimBridge().syncClientBrand(target);
        } catch (Throwable t) { /* brand sync failures are ignored */ }

        PlayerData data = plugin.getData(target);
        // The unicode escapes are the section sign that starts Minecraft color codes.
        Inventory inv = Bukkit.createInventory(null, 54, "\u00a7b\u00a7lNovaAC \u00a7fInspect: \u00a7f" + target.getName());

        // Fill
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        // Info Head
        String clientLine = data != null ? data.formatClientWithSource() : new String(decryptString(""));
        // The brand source label depends on whether the brand came from Grim; with no data the
        // second label is used.
        String brandSource = data != null && data.isClientBrandFromGrim()
                ? new String(decryptString(""))
                : new String(decryptString(""));
        inv.setItem(4, createItem(Material.PLAYER_HEAD, 0, target.getName(),
                "Ping: " + (data != null ? data.getPing() : 0) + "",
                "Client: " + clientLine,
                brandSource,
                "Session VL: " + (data != null ? data.getViolationCount() : 0)));

        // An immutable empty list is used when there is no data, so the code below only needs
        // isEmpty.
        List<String> grimPunish = data != null ? data.getRecentGrimPunishments() : List.of();
        // With entries, at most the first six become lore lines; with none, two fixed lines are
        // shown.
        inv.setItem(20, createItem(Material.IRON_SWORD, 0, new String(decryptString("")),
                grimPunish.isEmpty()
                        ? new String[]{new String(decryptString("")), new String(decryptString(""))}
                        : grimPunish.stream().limit(6).toArray(String[]::new)));

        // Up to four entries also get their own paper items in slots 21 to 24. The book is set
        // into slot 22 afterwards, so with two or more entries it replaces the paper there. Trace:
        // three entries fill 21, 22 and 23, then 22 becomes the book.
        if (!grimPunish.isEmpty()) {
            int slot = 21;
            for (String line : grimPunish) {
                if (slot > 24) break;
                inv.setItem(slot++, createItem(Material.PAPER, 0, new String(decryptString("")), line));
            }
        }

        // Summary book: total violations, trust score through a fixed format, and the last Grim
        // combat check, or a fixed fallback when that is empty.
        inv.setItem(22, createItem(Material.BOOK, 0, new String(decryptString("")),
                "Violations: " + (data != null ? data.getViolationCount() : 0),
                "Trust: " + (data != null ? String.format(new String(decryptString("")), data.getTrustScore()) : new String(decryptString(""))),
                "Last Grim combat: " + (data != null && !data.getLastGrimCombatCheck().isEmpty()
                        ? data.getLastGrimCombatCheck() : new String(decryptString("")))));
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));
        // Opened for the opener; the target sees nothing.
        opener.openInventory(inv);
    }

    // --- Player List GUI ---
    public void openPlayerListGUI(Player player) {
        // Lists online players as heads in slots 0 to 44. No border is drawn, only the gray fill.
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString("")), new String(decryptString(""))));

        int slot = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Stops at 45 players; anyone beyond that has no head in this menu.
            if (slot >= 45) break;
            PlayerData d = plugin.getData(p);
            String client = d != null ? d.formatClientWithSource() : new String(decryptString(""));
            int sessionVL = d != null ? d.getViolationCount() : 0;
            // History total is the sum of all per-check counts in the player's check history;
            // without data both counts are 0.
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
            // The skull path also sets the owning player so the head shows that player. If the
            // meta is not a SkullMeta, a plain named head is built instead.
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
        // Barrier at slot 49, bottom-centre of the 54-slot menu.
        inv.setItem(49, createItem(Material.BARRIER, 0, new String(decryptString("")), new String(decryptString(""))));
        player.openInventory(inv);
    }

    /**
     * Pages through the command log newest first, 45 entries per page.
     */
    public void openCommandLogsGUI(Player player, int page) {
        List<String> logs = plugin.getCommandLogs();
        if (page < 1) page = 1;
        // Trace: 100 logs give ceil(2.22) = 3 pages; an empty log gives 0, raised to 1.
        int maxPage = (int) Math.ceil(logs.size() / 45.0);
        if (maxPage == 0) maxPage = 1;
        if (page > maxPage) page = maxPage;

        Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - Command Logs | Pg " + page);
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString("")), new String(decryptString(""))));

        int slot = 0;
        // startIndex counts back from the newest entry. Trace with 100 logs: page 1 starts at 99,
        // page 3 at 9.
        int startIndex = logs.size() - 1 - ((page - 1) * 45);
        // Walks downward while i stays within the page's 45 entries and inside the list; page 3 of
        // 100 lists indexes 9 down to 0. On an empty log startIndex is -1 and the loop never runs.
        for (int i = startIndex; i >= Math.max(0, startIndex - 44) && i < logs.size(); i--) {
            if (slot >= 45) break;
            inv.setItem(slot++, createItem(Material.PAPER, 0, new String(decryptString("")), logs.get(i), new String(decryptString(""))));
        }

        // Previous and next items only appear when such a page exists; the barrier at 49 is placed
        // on every page.
        if (page > 1) inv.setItem(48, createItem(Material.PAPER, 0, new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(49, createItem(Material.BARRIER, 0, new String(decryptString("")), new String(decryptString(""))));
        if (page < maxPage) inv.setItem(50, createItem(Material.PAPER, 0, new String(decryptString("")), new String(decryptString(""))));

        player.openInventory(inv);
    }

    /**
     * Shows a copy of an online player's ender chest in the top 27 slots, then records the opener
     * as inspecting the target.
     */
    public void openPlayerECGUI(Player opener, Player target) {
        if (!plugin.isAuthorized(opener)) return;
        Inventory ec = target.getEnderChest();
        // The title names the target; the offline variant appends (Offline).
        Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - Player Inspect - EC: " + target.getName());

        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString("")), new String(decryptString(""))));

        // At most 27 slots are copied; empty and air slots keep their gray pane.
        for (int i = 0; i < Math.min(27, ec.getSize()); i++) {
            // Clones are placed, so the menu's items are separate objects from the real ender
            // chest contents.
            if (ec.getItem(i) != null && ec.getItem(i).getType() != Material.AIR) inv.setItem(i, ec.getItem(i).clone());
        }

        inv.setItem(49, createItem(Material.BARRIER, 0, new String(decryptString("")), new String(decryptString(""))));
        // Recorded after the copy and before opening, so the inspection state is in place when the
        // inventory opens.
        plugin.setInspectingTarget(opener, target, true);
        opener.openInventory(inv);
    }

    /**
     * Offline variant: contents come from the stored offline profile instead of a live inventory.
     */
    public void openPlayerECGUI(Player opener, OfflinePlayer offlineTarget) {
        if (!plugin.isAuthorized(opener)) return;
        Inventory inv = Bukkit.createInventory(null, 54, "NovaAC - Player Inspect - EC: " + offlineTarget.getName() + " (Offline)");
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString("")), new String(decryptString(""))));

        // Without a stored profile this is 27 null entries, leaving every slot a gray pane; a
        // stored array is copied up to its first 27 entries.
        ItemStack[] ecContents = getEnderChestContents(offlineTarget);
        for (int i = 0; i < Math.min(27, ecContents.length); i++) {
            if (ecContents[i] != null && ecContents[i].getType() != Material.AIR) inv.setItem(i, ecContents[i].clone());
        }

        inv.setItem(49, createItem(Material.BARRIER, 0, new String(decryptString("")), new String(decryptString(""))));
        plugin.setInspectingTarget(opener, offlineTarget, true);
        opener.openInventory(inv);
    }

    // The ender chest the player left behind on quit (kept under the lower-cased name), or 27 empty slots.
    private ItemStack[] getEnderChestContents(OfflinePlayer offlinePlayer) {
        // Profiles are keyed by lower-cased name, so this lookup depends on the name the offline
        // player reports.
        Main.OfflineProfile profile = plugin.offlineProfiles.get(offlinePlayer.getName().toLowerCase());
        return profile != null && profile.enderChest != null ? profile.enderChest : new ItemStack[27];
    }

    /**
     * Snapshot of server health at open time: TPS, JVM memory, packet mode and online count.
     */
    public void openSystemStatsGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, new String(decryptString("")));
        for (int i = 0; i < 27; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        // Without a TPS monitor the menu shows 20.0.
        double tps = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;
        Runtime r = Runtime.getRuntime();
        // Used heap is total minus free, in mebibytes via division by 1048576: 536870912 bytes
        // used shows as 512.
        long mem = (r.totalMemory() - r.freeMemory()) / 1048576L;
        long maxMem = r.maxMemory() / 1048576L;
        boolean pe = plugin.isUsingPacketEvents();

        int online = Bukkit.getOnlinePlayers().size();
        inv.setItem(4, createItem(Material.CLOCK, 0, new String(decryptString(""))));
        // TPS of 19 or more picks the first color label, 17 up to 19 the second, anything lower
        // the third; 18.5 gets the second.
        inv.setItem(10, createItem(Material.CLOCK, 0, new String(decryptString("")), "Current: " + (tps >= 19 ? new String(decryptString("")) : tps >= 17 ? new String(decryptString("")) : new String(decryptString(""))) + String.format(new String(decryptString("")), tps), new String(decryptString(""))));
        inv.setItem(12, createItem(Material.IRON_INGOT, 0, new String(decryptString("")), "Used: " + mem + "", "Max: " + maxMem + ""));
        // Icon and both lines follow isUsingPacketEvents: ENDER_EYE when it is on, BARRIER when
        // off.
        inv.setItem(14, createItem(pe ? Material.ENDER_EYE : Material.BARRIER, 0, new String(decryptString("")), "PacketEvents: " + (pe ? new String(decryptString("")) : new String(decryptString(""))), "Mode: " + (pe ? new String(decryptString("")) : new String(decryptString("")))));
        inv.setItem(16, createItem(Material.PLAYER_HEAD, 0, new String(decryptString("")), "Online: " + online, new String(decryptString(""))));
        inv.setItem(22, createItem(Material.ARROW, 0, new String(decryptString(""))));
        player.openInventory(inv);
    }

    /**
     * Engine info view; only slot 15 varies, by whether PacketEvents is in use.
     */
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

    /**
     * Second movement page: twenty-six check items, collected in order into a list and placed into
     * the 28 interior slots.
     */
    public void openMovementGUI2(Player player) {
        if (!plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));

        for (int i = 0; i < 54; i++) {
            Material m = Material.GRAY_STAINED_GLASS_PANE;
            inv.setItem(i, createItem(m, 0, new String(decryptString(""))));
        }

        fillBorder(inv, 54, Material.CYAN_STAINED_GLASS_PANE);

        Material headMat = Material.DIAMOND_BOOTS;
        String headName = new String(decryptString(""));
        String[] headLore = new String[] {
            new String(decryptString(""))
        };
        inv.setItem(4, createItem(headMat, 0, headName, headLore));

        // Inner 7x4 area of the 54-slot inventory, inside the border
        int[] slots = new int[] {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
        };

        // Placement follows insertion order: item 0 lands in slot 10 and item 25 in slot 41,
        // leaving slots 42 and 43 gray.
        List<ItemStack> checksPage2 = new ArrayList<>();
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.DIRT));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.ENDER_PEARL));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.CHEST));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.CHEST_MINECART));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.GOLDEN_BOOTS));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.PAPER));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.BARRIER));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.BLUE_ICE));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.FILLED_MAP));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LEATHER_LEGGINGS));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.RABBIT_FOOT));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.RED_BED));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.MAP));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.COMPASS));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.BARRIER));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.IRON_BARS));

        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.COBWEB));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LEATHER_BOOTS));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.ELYTRA));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SLIME_BALL));
        // These three labels are passed in the same order as the inline arguments elsewhere:
        // category, id, then display name.
        String label = new String(decryptString(""));
        String label1 = new String(decryptString(""));
        String label2 = new String(decryptString(""));
        checksPage2.add(buildCheckItem(label, label1, label2, Material.SADDLE));
        String label3 = new String(decryptString(""));
        String label4 = new String(decryptString(""));
        String label5 = new String(decryptString(""));
        checksPage2.add(buildCheckItem(label3, label4, label5, Material.LEATHER_BOOTS));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.SLIME_BLOCK));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.OBSERVER));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.LIGHT_BLUE_DYE));
        checksPage2.add(buildCheckItem(new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), Material.MAGMA_CREAM));

        // Bounded by both sizes, so items beyond the 28 slots are dropped instead of throwing.
        for (int i = 0; i < checksPage2.size() && i < slots.length; i++) {
            inv.setItem(slots[i], checksPage2.get(i));
        }

        Material previous = Material.PAPER;
        // Page item at 47 and another at 50, with the back arrow at 53.
        inv.setItem(47, createItem(previous, 0, new String(decryptString(""))));

        inv.setItem(50, createItem(Material.PAPER, 0, new String(decryptString(""))));
        inv.setItem(53, createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    /**
     * Third movement page: six check items at fixed slots 20, 22, 24, 29, 31 and 33.
     */
    public void openMovementGUI3(Player player) {
        if (!plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 54, new String(decryptString("")));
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

    /**
     * Advanced combat settings; only slot 20 reads config, with defaults of off and 15 when the
     * keys are missing.
     */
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
        inv.setItem(25, createItem(Material.ARROW, 0, new String(decryptString("")), new String(decryptString(""))));

        player.openInventory(inv);
    }

    /**
     * Attack rate limiter view. Every value is read from config with a default: off, smart on, 15,
     * 1250, 3000 and 20.0.
     */
    public void openAttackRateLimiterGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        final Inventory inv = Bukkit.createInventory(null, 27, new String(decryptString("")));
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        this.fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);
        inv.setItem(4, this.createItem(Material.CLOCK, 0, new String(decryptString(""))));
        boolean enabled = this.plugin.getConfig().getBoolean(new String(decryptString("")), false);
        boolean smart = this.plugin.getConfig().getBoolean(new String(decryptString("")), true);
        int maxRate = this.plugin.getConfig().getInt(new String(decryptString("")), 15);
        long sustainMs = this.plugin.getConfig().getLong(new String(decryptString("")), 1250L);
        long recoveryMs = this.plugin.getConfig().getLong(new String(decryptString("")), 3000L);
        double atkEveryHalf = this.plugin.getConfig().getDouble(new String(decryptString("")), 20.0);
        // Icon color follows the enabled flag: LIME_DYE when on, GRAY_DYE when off.
        inv.setItem(10, this.createItem(enabled ? Material.LIME_DYE : Material.GRAY_DYE, 0, new String(decryptString("")), new String[]{"Status: " + (enabled ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(11, this.createItem(Material.CLOCK, 0, new String(decryptString("")), new String[]{"Current: " + maxRate, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(12, this.createItem(Material.REPEATER, 0, new String(decryptString("")), new String[]{"Current: " + sustainMs + "", new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(13, this.createItem(Material.COMPARATOR, 0, new String(decryptString("")), new String[]{"Status: " + (smart ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        // The percentage is formatted with a fixed pattern and followed by the literal text %
        // every 0.5s.
        inv.setItem(14, this.createItem(Material.IRON_SWORD, 0, new String(decryptString("")), new String[]{"Current: " + String.format(new String(decryptString("")), atkEveryHalf) + "% every 0.5s", new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(15, this.createItem(Material.HONEY_BOTTLE, 0, new String(decryptString("")), new String[]{"Current: " + recoveryMs + "", new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(16, this.createItem(Material.BARRIER, 0, new String(decryptString("")), new String[]{new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(22, this.createItem(Material.ARROW, 0, new String(decryptString("")), new String(decryptString(""))));
        player.openInventory(inv);
    }

    /**
     * Advanced movement settings: sensitivity through capitalize, lag compensation as one of two
     * labels, and buffer decay through formatNumber.
     */
    public void openAdvancedMovementSettingsGUI(Player player) {
        if (!this.plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 27, new String(decryptString("")));
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        this.fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);
        inv.setItem(4, this.createItem(Material.DIAMOND_BOOTS, 0, new String(decryptString(""))));
        inv.setItem(11, this.createItem(Material.REPEATER, 0, new String(decryptString("")), new String[]{"Current: " + GuiMenus.capitalize(this.plugin.getPredictionSensitivity()), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(13, this.createItem(Material.IRON_BARS, 0, new String(decryptString("")), new String[]{"Current: " + (this.plugin.isLagCompensation() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString(""))}));
        // Trace: a decay of 1.0 takes the whole-number format path; 0.75 prints as 0.75.
        inv.setItem(15, this.createItem(Material.SLIME_BLOCK, 0, new String(decryptString("")), new String[]{"Current: " + GuiMenus.formatNumber(this.plugin.getBufferDecaySpeed()) + "", new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(22, this.createItem(Material.ARROW, 0, new String(decryptString(""))));
        player.openInventory(inv);
    }

    /**
     * Server sub menu: fixed entries plus a setback item whose icon and text follow
     * isRollbackEnabled.
     */
    public void openServerSubGUI(Player player) {
        if (!this.plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 45, new String(decryptString("")));
        for (int i = 0; i < 45; ++i) {
            inv.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        this.fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);
        inv.setItem(4, this.createItem(Material.BEACON, 0, new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(19, this.createItem(Material.LAVA_BUCKET, 0, new String(decryptString("")), new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(21, this.createItem(Material.CLOCK, 0, new String(decryptString("")), new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(22, this.createItem(Material.BOOK, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));
        boolean isSetbackEnabled = this.plugin.isRollbackEnabled();
        inv.setItem(23, this.createItem(isSetbackEnabled ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK, 0, "Setback: " + (isSetbackEnabled ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), "Status: " + (isSetbackEnabled ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(25, this.createItem(Material.CLOCK, 0, new String(decryptString("")), new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(40, this.createItem(Material.ARROW, 0, new String(decryptString(""))));
        player.openInventory(inv);
    }

    /**
     * Anti-lag view: six status lines, each asking the anti-lag processor for one limiter's
     * current state while the menu is built.
     */
    public void openAntiLagGUI(Player player) {
        if (!this.plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 45, new String(decryptString("")));
        for (int i = 0; i < 45; i++) {
            inv.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        this.fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);
        inv.setItem(4, this.createItem(Material.LAVA_BUCKET, 0, new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(11, this.createItem(Material.REPEATER, 0, new String(decryptString("")), new String[]{"Status: " + (this.plugin.getAntiLagProcessor().isDynamicLimiter() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(13, this.createItem(Material.WATER_BUCKET, 0, new String(decryptString("")), new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(15, this.createItem(Material.FIRE_CHARGE, 0, new String(decryptString("")), new String[]{"Status: " + (this.plugin.getAntiLagProcessor().isAutoChunkClear() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(20, this.createItem(Material.REDSTONE, 0, new String(decryptString("")), new String[]{"Status: " + (this.plugin.getAntiLagProcessor().isRedstoneLimiter() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(22, this.createItem(Material.EGG, 0, new String(decryptString("")), "Status: " + (this.plugin.getAntiLagProcessor().isEntityLimiter() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(24, this.createItem(Material.TNT, 0, new String(decryptString("")), new String[]{"Status: " + (this.plugin.getAntiLagProcessor().isExplosionLimiter() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(31, this.createItem(Material.HOPPER, 0, new String(decryptString("")), new String[]{"Status: " + (this.plugin.getAntiLagProcessor().isHopperThrottling() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(40, this.createItem(Material.ARROW, 0, new String(decryptString(""))));
        player.openInventory(inv);
    }

    /*
     * Opens the warn log detail menu for a player.
     */
    public void openWarnLogDetailGUI(Player player, PlayerData targetPd) {
        // Shows warn log entries from the given PlayerData, one paper item per entry built from
        // the entry's fields.
        if (!plugin.isAuthorized(player)) return;

        Inventory inv = Bukkit.createInventory(null, 54,
                new String(decryptString("")));

        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(
                Material.GRAY_STAINED_GLASS_PANE, 0,
                new String(decryptString("")),
                new String(decryptString(""))));

        // With no live player attached, a fixed fallback name is used.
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
        // Entries are placed in the order getWarnLog returns them, one per slot from 0; the
        // forty-sixth and later entries are not shown.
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

        // Barrier at 49, bottom-centre of the 54-slot menu.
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
        // Reads the enabled state through the plugin rather than the config manager. The alert
        // management menu builds this item on each open and places it at slot 23.
        boolean on = GuiMenus.this.plugin.isCheckEnabled(
            new String(decryptString("")), 
            new String(decryptString("")));
        // ENDER_CHEST always has item meta, so m is used without the null check createItem
        // performs.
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
        // Three lookups by the same category and id feed the three status lines. The values are
        // read once, so the item does not update while shown.
        boolean on  = GuiMenus.this.plugin.isCheckEnabled(cat, id);
        String  vls = GuiMenus.this.plugin.getCheckThreshold(cat, id);
        boolean lb  = GuiMenus.this.plugin.isCheckLagbackEnabled(cat, id);

        ItemStack item = new ItemStack(mat);
        ItemMeta  meta = item.getItemMeta();

        String catColor;
        // Category color is chosen by a case-insensitive match against four fixed names, checked
        // in order, with a fifth color for any other category.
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

        // The shown name is the category color code followed by the display name.
        meta.setDisplayName(catColor + name);

        List<String> lore = new ArrayList<>();
        lore.add("§r§7Status: " + (on
            ? new String(decryptString(""))
                : new String(decryptString(""))));
        // The threshold is shown exactly as the text the plugin returns.
        lore.add("§r§7Threshold: §e" + vls);
        lore.add("§r§7Setback: " + (lb
            ? new String(decryptString(""))
                : new String(decryptString(""))));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString("")));
        lore.add(new String(decryptString(""))); 
        meta.setLore(lore);

        // Category and id are stored under two plugin-namespaced keys in the item's data
        // container, so the item identifies its check without parsing its colored name.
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
        // Punishment settings: three type buttons, an auto toggle, the trigger value and a
        // cooldown, all read at open time.
        if (!plugin.isAuthorized(player)) return;

        Inventory inv = Bukkit.createInventory(null, 45,
                new String(decryptString("")));

        for (int i = 0; i < 45; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0,
                new String(decryptString(""))));
        fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);

        inv.setItem(4, createItem(Material.IRON_AXE, 0,
            new String(decryptString(""))));

        // The current type is read once, with a fixed default. Each of the three buttons compares
        // it to its own fixed value to pick a selected or unselected label.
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

        // Auto-punishment defaults to off; EMERALD shows on and REDSTONE off.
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

        // The trigger value defaults to 5 when the key is missing.
        int vl = plugin.punishmentInt(
            new String(decryptString(""))
                , 5);
        inv.setItem(24, createItem(Material.NAME_TAG, 0,
            "Trigger VL: " + vl,
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));

        // Cooldown defaults to 600 and is shown at slot 22, between the toggle at 20 and the
        // trigger at 24.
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
        // Links and info view, with only the gray fill and no border.
        Inventory inv = Bukkit.createInventory(null, 27,
                new String(decryptString("")));

        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(
                Material.GRAY_STAINED_GLASS_PANE, 0,
                new String(decryptString("")),
                new String(decryptString(""))));

        // Each link is a fixed string shown as the last lore line of its item.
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

        // Info lore: a version line, two fixed lines, then the fourteen help lines from
        // buildHelpLore.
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
        // Exploit checks: seven check items in interior slots 10 to 16.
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
        // Misc checks: seven check items in slots 10 to 16, in the same frame as the exploit menu.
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

    /**
     * Auto-clicker blocker view; only the gray fill is drawn, with no border.
     */
    public void openAutoClickerBlockerGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        
        String guiTitle = new String(decryptString(""));
        Inventory inv = Bukkit.createInventory(null, 27, guiTitle);
        
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        
        // Config defaults when keys are missing: enabled, 20, and 3.
        boolean enabled = plugin.getConfig().getBoolean(new String(decryptString("")), true);
        int maxCPS = plugin.getConfig().getInt(new String(decryptString("")), 20);
        int sustainTime = plugin.getConfig().getInt(new String(decryptString("")), 3);
        // Paused reads false when no blocker exists, so the second lore line then shows the
        // not-paused text.
        boolean pausedDueToLowTps = plugin.getAutoClickerBlocker() != null && plugin.getAutoClickerBlocker().isPausedDueToLowTps();
        
        inv.setItem(
            11,
            createItem(
                enabled ? Material.EMERALD : Material.REDSTONE,
                0,
                new String(decryptString("")),
                "§7Status: " + (enabled ? new String(decryptString("")) : new String(decryptString(""))),
                pausedDueToLowTps
                    ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(
            13,
            createItem(
                Material.IRON_SWORD,
                0,
                new String(decryptString("")),
                "§7Current: §e" + maxCPS + "",
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(
            15,
            createItem(
                Material.COMPARATOR,
                0,
                new String(decryptString("")),
                "§7Current: §e" + sustainTime + "",
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(22, createItem(Material.ARROW, 0, new String(decryptString(""))));
        
        player.openInventory(inv);
    }

    /**
     * Alert management hub: fixed entries plus a punishment cooldown, a config cooldown and the
     * status item from buildStatusItem.
     */
    public void openAlertManagementGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        
        String guiTitle = new String(decryptString(""));
        Inventory inv = Bukkit.createInventory(null, 45, guiTitle);
        
        for (int i = 0; i < 45; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        
        fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);
        
        inv.setItem(4, createItem(Material.BELL, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));
        
        inv.setItem(
            20,
            createItem(
                Material.KNOWLEDGE_BOOK,
                0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        // Read from punishment settings with a default of 600 and shown with the word seconds.
        inv.setItem(21, createItem(Material.REDSTONE, 0, new String(decryptString("")), 
            "Current: " + plugin.punishmentInt(new String(decryptString("")), 600) + " seconds", 
            new String(decryptString("")), 
            new String(decryptString("")), 
            new String(decryptString(""))));
        // Read from the main config with a default of 5 and shown with the word checks.
        inv.setItem(22, createItem(Material.COMPARATOR, 0, new String(decryptString("")),
            "Cooldown: " + plugin.getConfig().getInt(new String(decryptString("")), 5) + " checks",
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));
        inv.setItem(23, buildStatusItem());
        inv.setItem(24, createItem(Material.NOTE_BLOCK, 0, new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));
        inv.setItem(
            31,
            createItem(
                Material.BARRIER,
                0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(40, createItem(Material.ARROW, 0, new String(decryptString(""))));
        
        player.openInventory(inv);
    }

    /**
     * Three display mode options. Each compares the staff member's current mode to its own
     * constant to choose a selected or unselected line.
     */
    public void openAlertDisplayModeGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;

        String guiTitle = new String(decryptString(""));
        Inventory inv = Bukkit.createInventory(null, 27, guiTitle);

        for (int i = 0; i < 27; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        // The viewing staff member's own PlayerData must exist; its current mode decides which
        // option shows as selected.
        PlayerData.AlertDisplayMode mode = plugin.getData(player).getAlertDisplayMode();
        inv.setItem(11,
            createItem(Material.PAPER, 0, new String(decryptString("")),
                mode == PlayerData.AlertDisplayMode.COMPACT ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(13,
            createItem(Material.BOOK, 0, new String(decryptString("")), mode == PlayerData.AlertDisplayMode.STANDARD ? new String(decryptString(""))
                : new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));
        inv.setItem(15,
            createItem(Material.COMPARATOR, 0, new String(decryptString("")),
                mode == PlayerData.AlertDisplayMode.DEBUG ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(22,
            createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    /**
     * Alert sound settings for the viewing staff member, read from their PlayerData at open time,
     * in a 36-slot, four-row menu.
     */
    public void openAlertSoundsGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        
        String guiTitle = new String(decryptString(""));
        Inventory inv = Bukkit.createInventory(null, 36, guiTitle);
        
        for (int i = 0; i < 36; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        
        // For 36 slots, fillBorder draws rows 0 and 3 fully and the side slots 9, 17, 18 and 26.
        fillBorder(inv, 36, Material.CYAN_STAINED_GLASS_PANE);
        
        // Requires the viewer's PlayerData. These four values drive the status, selected sound,
        // mode and threshold items.
        PlayerData data = plugin.getData(player);
        boolean soundsEnabled = data.isSoundAlertsEnabled();
        String currentSound = data.getAlertSound();
        String soundMode = data.getAlertSoundMode();
        int threshold = data.getAlertSoundThreshold();
        
        inv.setItem(4, createItem(Material.NOTE_BLOCK, 0, new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));
        
        inv.setItem(10, 
            createItem(soundsEnabled ? Material.EMERALD : Material.REDSTONE, 0,
                new String(decryptString("")),
                "Status: " + (soundsEnabled ? new String(decryptString("")) : new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));
        
        Material noteMaterial = Material.NOTE_BLOCK;
        // Each sound button compares the current sound to its own fixed name, so only a matching
        // button shows the selected label.
        inv.setItem(12, createItem(noteMaterial, 0, new String(decryptString("")),
            currentSound.equals(new String(decryptString("")))
                ? new String(decryptString(""))
                : new String(decryptString("")),
            new String(decryptString(""))));
        
        inv.setItem(
            13,
            createItem(
                Material.BELL,
                0,
                new String(decryptString("")),
                currentSound.equals(new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(14, createItem(Material.ANVIL, 0, new String(decryptString("")),
            currentSound.equals(new String(decryptString("")))
                ? new String(decryptString(""))
                : new String(decryptString("")),
            new String(decryptString(""))));
        inv.setItem(
            15,
            createItem(
                Material.EXPERIENCE_BOTTLE,
                0,
                new String(decryptString("")),
                currentSound.equals(new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(
            16,
            createItem(
                Material.SKELETON_SKULL,
                0,
                new String(decryptString("")),
                currentSound.equals(new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        String modeDescription;
        // Two known sound modes get their own description; any other value, null included, gets
        // the third.
        if (new String(decryptString("")).equals(soundMode)) {
            modeDescription = new String(decryptString(""));
        } else if (new String(decryptString("")).equals(soundMode)) {
            modeDescription = new String(decryptString(""));
        } else {
            modeDescription = new String(decryptString(""));
        }
        // The raw mode string is shown in the item name; a null mode appears as the text null.
        inv.setItem(
            20,
            createItem(
                Material.COMPARATOR,
                0,
                "Sound Mode: " + soundMode,
                modeDescription,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        // The same threshold appears at slots 21, 22 and 23, around the paper item that names it.
        inv.setItem(21, 
            createItem(Material.REDSTONE, 0, new String(decryptString("")),
                "Current: " + threshold,
                new String(decryptString(""))));
        
        inv.setItem(
            22,
            createItem(
                Material.PAPER,
                0,
                "Flag Threshold: " + threshold,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        inv.setItem(23, 
            createItem(Material.EMERALD, 0, new String(decryptString("")),
                "Current: " + threshold,
                new String(decryptString(""))));
        
        // Back arrow at 31, bottom-centre of the four-row menu.
        inv.setItem(31, createItem(Material.ARROW, 0, new String(decryptString(""))));
        
        player.openInventory(inv);
    }

    /**
     * Base64-decodes the argument, then XORs each byte with a 16-byte key, wrapping the key index
     * with i % 16, and returns the bytes. Callers wrap the result in new String, which uses the
     * platform default charset. Invalid Base64 makes the decoder throw IllegalArgumentException.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] decoded = Base64.getDecoder().decode(encrypted);
        int length = decoded.length;
        // XOR key (placeholder values)
        byte[] key = new byte[16];
        key[0] = 0; key[1] = 0; key[2] = 0; key[3] = 0;
        key[4] = 0; key[5] = 0; key[6] = 0; key[7] = 0;
        key[8] = 0; key[9] = 0; key[10] = 0; key[11] = 0;
        key[12] = 0; key[13] = 0; key[14] = 0; key[15] = 0;
        // The decoded array is changed in place. Trace: byte 16 uses key[0] and byte 17 uses
        // key[1].
        for (int i = 0; i < length; i++) {
            decoded[i] = (byte) (decoded[i] ^ key[i % 16]);
        }
        return decoded;
    }
}
