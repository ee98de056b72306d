package anticheat;

import com.alpha.novaac.Main;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Clicks in the staff menus (GuiMenus, BanListGui, the offline inspect view): the screens are display only, a
 * button opens the screen it leads to, arrows go back, the logs page, the alert screens switch alerts, display
 * mode and sound and set the sound, its mode and flag threshold (saved as staff preferences), a ban list entry
 * unbans, a command item runs its command, and a setting (a check item, a limiter, the runtime mode, the
 * punishment's numbers...) changes and the screen redraws. The menus' titles are
 * hidden, so the screen a staff member has open is remembered here when this listener opens it (with the player
 * it shows, for the inspect screens); the main menu, opened by /nova, is known by its buttons.
 */
public class GuiClickListener implements Listener {

    private enum Screen {
        MAIN, HUB, AC_SUB, AC_SETTINGS, PRESET, COMBAT, COMBAT2, COMBAT_SETTINGS, MOVEMENT, MOVEMENT2, MOVEMENT3,
        MOVEMENT_SETTINGS, BLOCKS, BEDROCK, EXPLOIT, MISC, STAFF_SUB, PLAYER_LIST, INSPECT, OFFLINE_INSPECT,
        COMMAND_LOGS, BANS, SERVER_SUB, ANTI_LAG, SYSTEM_STATS, LINKS, ALERTS, DISPLAY_MODE, SOUNDS, STAFF_COMMANDS, REPLAYS,
        PUNISHMENT, ATTACK_RATE, ENGINE, AUTO_CLICKER, OLD_MAIN, OLD_COMBAT, OLD_MOVEMENT, OLD_BLOCKS, OLD_SETTINGS,
        PLAYER_EC, WARN_LOG, OLD_INSPECT
    }

    private record Open(Screen screen, Inventory inventory, int page, String target) {}

    /** The screens whose items with a threshold in their lore are checks. */
    private static final Set<Screen> CHECK_SCREENS = EnumSet.of(Screen.COMBAT, Screen.COMBAT2, Screen.MOVEMENT,
            Screen.MOVEMENT2, Screen.MOVEMENT3, Screen.BLOCKS, Screen.BEDROCK, Screen.EXPLOIT, Screen.MISC,
            Screen.OLD_COMBAT, Screen.OLD_MOVEMENT, Screen.OLD_BLOCKS);

    private final Main plugin;
    /** The key the menus tag their items under (a hidden word, blank). */
    private final NamespacedKey tagKey;
    private final Map<UUID, Open> open = new ConcurrentHashMap<>();

    public GuiClickListener(Main plugin) {
        this.plugin = plugin;
        this.tagKey = new NamespacedKey(plugin, "");
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onMenuClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        Open current = open.get(player.getUniqueId());
        if (current == null || current.inventory() != top) {
            current = isMainMenu(top) ? new Open(Screen.MAIN, top, 1, null) : null;
        }
        if (current == null) return;
        event.setCancelled(true);
        int slot = event.getRawSlot();
        ItemStack item = event.getCurrentItem();
        if (slot < 0 || slot >= top.getSize() || item == null || !plugin.isAuthorized(player)) return;

        Screen s = current.screen();
        if (s == Screen.BANS && slot < 45 && tag(item) != null) {
            unban(player, tag(item));
        } else if (s == Screen.PLAYER_LIST && slot < 45 && item.getType() == Material.PLAYER_HEAD) {
            inspect(player, item.getItemMeta().getDisplayName());
        } else if (s == Screen.STAFF_COMMANDS && tag(item) != null) {
            player.closeInventory();
            player.performCommand(tag(item));
        } else if (s == Screen.ALERTS && slot == 31) {
            plugin.getGuiManager().toggleAlerts(player);
        } else if (s == Screen.DISPLAY_MODE && (slot == 11 || slot == 13 || slot == 15)) {
            plugin.getData(player).setAlertDisplayMode(slot == 11 ? PlayerData.AlertDisplayMode.COMPACT
                    : slot == 13 ? PlayerData.AlertDisplayMode.STANDARD : PlayerData.AlertDisplayMode.DEBUG);
            plugin.getGuiManager().saveStaffPrefs(player);
            open(player, Screen.DISPLAY_MODE, 1);
        } else if (s == Screen.SOUNDS && (slot == 10 || slot >= 12 && slot <= 16 || slot == 20 || slot == 21 || slot == 23)) {
            PlayerData data = plugin.getData(player);
            if (slot == 10) data.setSoundAlertsEnabled(!data.isSoundAlertsEnabled());
            else if (slot == 20) data.setAlertSoundMode(""); // the next mode's word is hidden (blank)
            else if (slot == 21 || slot == 23) data.setAlertSoundThreshold(Math.max(0, data.getAlertSoundThreshold() + (slot == 21 ? -1 : 1)));
            else data.setAlertSound(""); // each sound's word is hidden (blank)
            plugin.getGuiManager().saveStaffPrefs(player);
            open(player, Screen.SOUNDS, 1);
        } else if (s == Screen.COMMAND_LOGS && (slot == 48 || slot == 50) && item.getType() == Material.PAPER) {
            open(player, Screen.COMMAND_LOGS, current.page() + (slot == 48 ? -1 : 1));
        } else if (s == Screen.REPLAYS && slot < 45 && item.getType() == Material.PAPER) {
            player.closeInventory();
            plugin.getReplayPlayer().startReplay(player, new java.io.File(plugin.getDataFolder(), item.getItemMeta().getDisplayName()));
        } else if (s == Screen.REPLAYS && (slot == 48 || slot == 50) && item.getType() == Material.ARROW) {
            open(player, Screen.REPLAYS, current.page() + (slot == 48 ? -1 : 1));
        } else if (CHECK_SCREENS.contains(s) && lore(item, "Threshold: ") != null) {
            checkItem(event.getClick(), tag(item) != null ? tag(item) : "");
            open(player, s, 1);
        } else if (s == Screen.PUNISHMENT && (slot == 11 || slot == 13 || slot == 15)) {
            // each choice's word is hidden (blank), as are the category and name of the check it is set for
            plugin.getConfigManager().setPunishmentType("", "", "");
            open(player, s, 1);
        } else if (s == Screen.PUNISHMENT && (slot == 22 || slot == 24)) {
            // the cooldown's and the trigger VL's keys are hidden (blank): one key; a right click steps down
            plugin.setPunishment("", Math.max(1, plugin.punishmentInt("", slot == 22 ? 600 : 5) + (event.isRightClick() ? -1 : 1)));
            open(player, s, 1);
        } else if (s == Screen.PUNISHMENT && slot == 20) {
            plugin.setPunishment("", !plugin.punishmentBool("", false)); // the auto-punishment key is hidden (blank)
            open(player, s, 1);
        } else if (s == Screen.ANTI_LAG && (lore(item, "Status: ") != null || item.getType() == Material.WATER_BUCKET)) {
            antiLag(item.getType());
            open(player, s, 1);
        } else if (s == Screen.AC_SETTINGS && slot == 14) {
            // the mode after the one shown: its word, as each mode's, is hidden (blank); kept against Grim's automatic switch
            plugin.getConfigManager().setRuntimeMode("");
            plugin.getConfigManager().setRuntimeManualOverride(true);
            open(player, s, 1);
        } else if (s == Screen.PRESET && (slot == 11 || slot == 13) || s == Screen.SERVER_SUB && slot == 23) {
            if (slot == 13) plugin.setImpossibleActionBlockEnabled(!plugin.isImpossibleActionBlockEnabled());
            else plugin.setRollbackEnabled(!plugin.isRollbackEnabled());
            open(player, s, 1);
        } else if ((s == Screen.AUTO_CLICKER || s == Screen.ATTACK_RATE)
                && (lore(item, "Status: ") != null || number(lore(item, "Current: ")) != null)) {
            configSetting(item, event.isRightClick());
            if (s == Screen.AUTO_CLICKER) {
                plugin.getAutoClickerBlocker().reload();
                plugin.getAutoClickerBlocker().resetAllData();
            }
            open(player, s, 1);
        } else if (current.target() != null && targetOf(s, slot, item.getType()) != null) {
            Screen target = targetOf(s, slot, item.getType());
            if (target == Screen.INSPECT) inspect(player, current.target());
            else openFor(player, target, current.target());
        } else {
            Screen target = target(s, slot);
            if (target != null) open(player, target, 1);
        }
    }

    /** The screen a button leads to: judged from the button's slot and material and the screens' header items. */
    private static Screen target(Screen s, int slot) {
        switch (s) {
            case MAIN:
                return slot == 4 ? Screen.OLD_MAIN : slot == 20 ? Screen.HUB : slot == 22 ? Screen.STAFF_SUB
                        : slot == 24 ? Screen.SERVER_SUB : slot == 29 ? Screen.LINKS : slot == 31 ? Screen.ALERTS : slot == 33 ? Screen.STAFF_COMMANDS : null;
            case HUB:
                return slot == 11 ? Screen.AC_SUB : slot == 15 ? Screen.AC_SETTINGS : slot == 22 ? Screen.MAIN : null;
            case AC_SUB:
                return slot == 10 ? Screen.COMBAT : slot == 12 ? Screen.MOVEMENT : slot == 14 ? Screen.BLOCKS
                        : slot == 16 ? Screen.BEDROCK : slot == 19 ? Screen.EXPLOIT : slot == 25 ? Screen.MISC
                        : slot == 22 ? Screen.HUB : null;
            case AC_SETTINGS:
                return slot == 10 ? Screen.PRESET : slot == 22 ? Screen.HUB : null;
            case PRESET:
                return slot == 15 ? Screen.PUNISHMENT : slot == 22 ? Screen.AC_SETTINGS : null;
            case PUNISHMENT:
                return slot == 40 ? Screen.PRESET : null;
            case COMBAT:
                return slot == 48 ? Screen.COMBAT_SETTINGS : slot == 50 ? Screen.COMBAT2 : slot == 53 ? Screen.AC_SUB : null;
            case COMBAT2:
                return slot == 47 ? Screen.COMBAT : slot == 53 ? Screen.AC_SUB : null;
            case COMBAT_SETTINGS:
                return slot == 20 ? Screen.ATTACK_RATE : slot == 25 ? Screen.COMBAT : null;
            case ATTACK_RATE:
                return slot == 22 ? Screen.COMBAT_SETTINGS : null;
            case MOVEMENT:
                return slot == 47 ? Screen.MOVEMENT_SETTINGS : slot == 50 ? Screen.MOVEMENT2 : slot == 53 ? Screen.AC_SUB : null;
            case MOVEMENT2:
                return slot == 47 ? Screen.MOVEMENT : slot == 50 ? Screen.MOVEMENT3 : slot == 53 ? Screen.AC_SUB : null;
            case MOVEMENT3:
                return slot == 47 ? Screen.MOVEMENT2 : slot == 53 ? Screen.AC_SUB : null;
            case MOVEMENT_SETTINGS:
                return slot == 22 ? Screen.MOVEMENT : null;
            case BLOCKS:
                return slot == 53 ? Screen.AC_SUB : null;
            case BEDROCK:
                return slot == 40 ? Screen.AC_SUB : null;
            case EXPLOIT: case MISC:
                return slot == 22 ? Screen.AC_SUB : null;
            case STAFF_SUB:
                return slot == 19 ? Screen.PLAYER_LIST : slot == 21 ? Screen.COMMAND_LOGS : slot == 23 ? Screen.BANS
                        : slot == 22 ? Screen.REPLAYS : slot == 40 ? Screen.MAIN : null;
            case PLAYER_LIST: case COMMAND_LOGS:
                return slot == 49 ? Screen.STAFF_SUB : null;
            case BANS: case REPLAYS:
                return slot == 49 ? Screen.STAFF_SUB : null;
            case INSPECT: case OFFLINE_INSPECT:
                return slot == 53 ? Screen.PLAYER_LIST : null;
            case SERVER_SUB:
                return slot == 19 ? Screen.ANTI_LAG : slot == 21 ? Screen.SYSTEM_STATS : slot == 40 ? Screen.MAIN : null;
            case ANTI_LAG:
                return slot == 40 ? Screen.SERVER_SUB : null;
            case SYSTEM_STATS:
                return slot == 14 ? Screen.ENGINE : slot == 22 ? Screen.SERVER_SUB : null;
            case ENGINE:
                return slot == 13 ? Screen.AUTO_CLICKER : slot == 22 ? Screen.SYSTEM_STATS : null;
            case AUTO_CLICKER:
                return slot == 22 ? Screen.ENGINE : null;
            case OLD_MAIN:
                return slot == 4 ? Screen.MAIN : slot == 20 ? Screen.OLD_COMBAT : slot == 21 ? Screen.OLD_MOVEMENT
                        : slot == 22 ? Screen.OLD_BLOCKS : slot == 24 ? Screen.OLD_SETTINGS : null;
            case OLD_COMBAT: case OLD_MOVEMENT: case OLD_BLOCKS: case OLD_SETTINGS:
                return slot == 53 ? Screen.OLD_MAIN : null;
            case LINKS:
                return slot == 22 ? Screen.MAIN : null;
            case ALERTS:
                return slot == 20 ? Screen.DISPLAY_MODE : slot == 24 ? Screen.SOUNDS : slot == 40 ? Screen.MAIN : null;
            case DISPLAY_MODE:
                return slot == 22 ? Screen.ALERTS : null;
            case SOUNDS:
                return slot == 31 ? Screen.ALERTS : null;
            case STAFF_COMMANDS:
                return slot == 40 ? Screen.MAIN : null;
            default:
                return null;
        }
    }

    private void open(Player player, Screen screen, int page) {
        GuiMenus gui = plugin.getGuiManager();
        Inventory before = player.getOpenInventory().getTopInventory();
        switch (screen) {
            case MAIN: gui.openMainGUI(player); break;
            case HUB: gui.openAntiCheatHubGUI(player); break;
            case AC_SUB: gui.openAntiCheatSubGUI(player); break;
            case AC_SETTINGS: gui.openAntiCheatSettingsGUI(player); break;
            case PRESET: gui.openPresetGUI(player); break;
            case COMBAT: gui.openCombatGUI(player); break;
            case COMBAT2: gui.openCombatGUI2(player); break;
            case COMBAT_SETTINGS: gui.openAdvancedCombatSettingsGUI(player); break;
            case MOVEMENT: gui.openMovementGUI(player); break;
            case MOVEMENT2: gui.openMovementGUI2(player); break;
            case MOVEMENT3: gui.openMovementGUI3(player); break;
            case MOVEMENT_SETTINGS: gui.openAdvancedMovementSettingsGUI(player); break;
            case BLOCKS: gui.openBlockChecksGUI(player); break;
            case BEDROCK: gui.openBedrockChecksGUI(player); break;
            case EXPLOIT: gui.openExploitChecksGUI(player); break;
            case MISC: gui.openMiscChecksGUI(player); break;
            case STAFF_SUB: gui.openStaffSubGUI(player); break;
            case PLAYER_LIST: gui.openPlayerListGUI(player); break;
            case COMMAND_LOGS:
                page = Math.max(1, Math.min(page, (plugin.getCommandLogs().size() + 44) / 45));
                gui.openCommandLogsGUI(player, page);
                break;
            case BANS: plugin.openBansGUI(player); break;
            case REPLAYS: gui.openReplaysGUI(player, page); break;
            case SERVER_SUB: gui.openServerSubGUI(player); break;
            case ANTI_LAG: gui.openAntiLagGUI(player); break;
            case SYSTEM_STATS: gui.openSystemStatsGUI(player); break;
            case LINKS: gui.openLinksGUI(player); break;
            case ALERTS: gui.openAlertManagementGUI(player); break;
            case DISPLAY_MODE: gui.openAlertDisplayModeGUI(player); break;
            case SOUNDS: gui.openAlertSoundsGUI(player); break;
            case STAFF_COMMANDS: gui.openStaffCommandsGUI(player); break;
            case PUNISHMENT: gui.openPunishmentGUI(player); break;
            case ATTACK_RATE: gui.openAttackRateLimiterGUI(player); break;
            case ENGINE: gui.openEngineAdvancedGUI(player); break;
            case AUTO_CLICKER: gui.openAutoClickerBlockerGUI(player); break;
            case OLD_MAIN: gui.openMainMenu(player); break;
            case OLD_COMBAT: gui.openCombatMenu(player); break;
            case OLD_MOVEMENT: gui.openMovementMenu(player); break;
            case OLD_BLOCKS: gui.openBlockMenu(player); break;
            case OLD_SETTINGS: gui.openSettingsMenu(player); break;
            default: return;
        }
        remember(player, before, screen, page, null);
    }

    /**
     * The buttons of the screens that show a player, judged by slot and material: the inspect screen's head (their
     * ender chest), sword (violations by check) and book (warn log), the offline view's ender chest; the barrier, or
     * the head of the screen without one, goes back to the inspect screen.
     */
    private static Screen targetOf(Screen s, int slot, Material m) {
        if (s == Screen.INSPECT) {
            return slot == 4 && m == Material.PLAYER_HEAD ? Screen.PLAYER_EC : slot == 20 && m == Material.IRON_SWORD
                    ? Screen.OLD_INSPECT : slot == 22 && m == Material.BOOK ? Screen.WARN_LOG : null;
        }
        if (s == Screen.OFFLINE_INSPECT) return slot == 45 && m == Material.ENDER_CHEST ? Screen.PLAYER_EC : null;
        return (s == Screen.PLAYER_EC || s == Screen.WARN_LOG) && slot == 49 || s == Screen.OLD_INSPECT && slot == 4
                ? Screen.INSPECT : null;
    }

    /** A screen about the player {@code name}: online, or (the ender chest only) as they left. */
    private void openFor(Player player, Screen screen, String name) {
        GuiMenus gui = plugin.getGuiManager();
        Inventory before = player.getOpenInventory().getTopInventory();
        Player target = Bukkit.getPlayerExact(name);
        if (screen == Screen.PLAYER_EC && target == null) gui.openPlayerECGUI(player, Bukkit.getOfflinePlayer(name));
        else if (target == null) return;
        else if (screen == Screen.PLAYER_EC) gui.openPlayerECGUI(player, target);
        else if (screen == Screen.WARN_LOG) gui.openWarnLogDetailGUI(player, plugin.getData(target));
        else gui.openPlayerInspect(player, target);
        remember(player, before, screen, 1, name);
    }

    /**
     * A check item: a left click switches the check, a shift-left click its setback, a right click raises its
     * violation threshold and a shift-right click lowers it. The items tag their category and name under two hidden
     * (blank) keys, so the one tag holds the name for both; the older menus name their checks by hidden words (blank).
     */
    private void checkItem(ClickType click, String check) {
        CheckConfigManager config = plugin.getConfigManager();
        if (click == ClickType.SHIFT_LEFT) {
            config.setLagbackEnabled(check, check, !config.isLagbackStoredEnabled(check, check));
        } else if (click.isRightClick()) {
            int threshold = config.getViolationThreshold(check, check) + (click.isShiftClick() ? -1 : 1);
            config.setViolationThreshold(check, check, Math.max(1, threshold));
        } else {
            config.setCheckEnabled(check, check, !plugin.isCheckEnabled(check, check));
        }
    }

    /** The anti-lag screen's limiters, told apart by their material, and its clear-lag button. */
    private void antiLag(Material button) {
        LagLimiter lag = plugin.getAntiLagProcessor();
        switch (button) {
            case REPEATER: lag.setDynamicLimiter(!lag.isDynamicLimiter()); break;
            case FIRE_CHARGE: lag.setAutoChunkClear(!lag.isAutoChunkClear()); break;
            case REDSTONE: lag.setRedstoneLimiter(!lag.isRedstoneLimiter()); break;
            case EGG: lag.setEntityLimiter(!lag.isEntityLimiter()); break;
            case TNT: lag.setExplosionLimiter(!lag.isExplosionLimiter()); break;
            case HOPPER: lag.setHopperThrottling(!lag.isHopperThrottling()); break;
            case WATER_BUCKET: lag.clearLag(); break;
            default: break;
        }
    }

    /**
     * A setting of the auto-clicker blocker or attack-rate limiter screen, which read them from the config under
     * hidden (blank) keys: the same key takes the new value. A "Current:" number steps up, or down on a right click;
     * a "Status:" switches, from the state its material shows (the smart mode's item shows none: read as the screen does).
     */
    private void configSetting(ItemStack item, boolean down) {
        Long n = number(lore(item, "Current: "));
        Material m = item.getType();
        boolean on = m == Material.EMERALD || m == Material.LIME_DYE
                || m == Material.COMPARATOR && plugin.getConfig().getBoolean("", true);
        plugin.getConfig().set("", n != null ? (Object) (n + (down ? -1 : 1)) : !on);
        plugin.saveConfig();
    }

    /** A player list head: the online player's inspect screen, or what an offline one left behind. */
    private void inspect(Player player, String name) {
        Inventory before = player.getOpenInventory().getTopInventory();
        Player target = Bukkit.getPlayerExact(name);
        if (target != null) {
            plugin.getGuiManager().openPlayerInspectGUI(player, target);
            remember(player, before, Screen.INSPECT, 1, name);
        } else if (plugin.offlineProfiles.containsKey(name.toLowerCase())) { // kept under the lower-cased name
            plugin.openOfflineInspectGUI(player, name, plugin.offlineProfiles.get(name.toLowerCase()));
            remember(player, before, Screen.OFFLINE_INSPECT, 1, name);
        }
    }

    /** A ban list entry carries the banned player's UUID: lift the plugin's ban and the server's, then redraw. */
    private void unban(Player player, String uuidStr) {
        UUID uuid;
        try {
            uuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            return;
        }
        String name = plugin.getBansConfig().getString("bans." + uuidStr + ".name");
        plugin.getBanManager().pardonPlayer(uuid);
        if (name != null) Bukkit.getBanList(BanList.Type.NAME).pardon(name);
        open(player, Screen.BANS, 1);
    }

    private void remember(Player player, Inventory before, Screen screen, int page, String target) {
        Inventory now = player.getOpenInventory().getTopInventory();
        if (now != before) open.put(player.getUniqueId(), new Open(screen, now, page, target));
    }

    /** The text after {@code label} ("Status: ", "Current: "...) on a line of the item's lore, or null. */
    private static String lore(ItemStack item, String label) {
        List<String> lore = item.getItemMeta() == null ? null : item.getItemMeta().getLore();
        if (lore == null) return null;
        for (String line : lore) {
            int at = line.indexOf(label);
            if (at >= 0) return line.substring(at + label.length());
        }
        return null;
    }

    /** The whole number a lore value starts with (colour codes aside), or null. */
    private static Long number(String value) {
        if (value == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^-?\\d+").matcher(value.replaceAll("§.", ""));
        return m.find() ? Long.valueOf(m.group()) : null;
    }

    private String tag(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(tagKey, PersistentDataType.STRING);
    }

    /** GuiMenus.openMainGUI's screen: 45 slots, the version star (or its update blink) and its six buttons. */
    private static boolean isMainMenu(Inventory inv) {
        if (inv.getHolder() != null || inv.getSize() != 45) return false;
        ItemStack header = inv.getItem(4);
        return header != null && (header.getType() == Material.NETHER_STAR || header.getType() == Material.REDSTONE_BLOCK)
                && is(inv, 20, Material.NETHERITE_SWORD) && is(inv, 22, Material.SHIELD) && is(inv, 24, Material.BEACON)
                && is(inv, 29, Material.PAPER) && is(inv, 31, Material.BELL) && is(inv, 33, Material.NAME_TAG);
    }

    private static boolean is(Inventory inv, int slot, Material material) {
        ItemStack item = inv.getItem(slot);
        return item != null && item.getType() == material;
    }
}
