package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** /nova and its menus, the ban list, staff preferences across a restart, and the CPS monitor, from the server's start. */
class StaffCommandTest {
    @TempDir
    Path serverDir;
    private Host host;

    @AfterEach
    void stopServer() {
        host.stop();
    }

    /** The last screen the stand-in server showed the player (its "inventory" output line). */
    private static String lastScreen(Host host, String name) {
        List<String> out = host.output();
        for (int i = out.size() - 1; i >= 0; i--) {
            if (out.get(i).startsWith("[" + name + "] inventory ")) return out.get(i);
        }
        return "";
    }

    @Test
    void novaOpensTheMainMenuAndItsButtonsOpenTheSubScreensAndBack() {
        host = TestServer.start(serverDir);
        host.act("join Admin op");
        host.act("command Admin nova");
        String main = lastScreen(host, "Admin");
        assertTrue(main.contains(" 45: ") && main.contains("20=NETHERITE_SWORD") && main.contains("33=NAME_TAG"), main);

        // button slot -> an item only its screen has, and the screen's back arrow
        Object[][] buttons = {
                {20, "11=DIAMOND_SWORD", 22}, {22, "23=REDSTONE_BLOCK", 40}, {24, "19=LAVA_BUCKET", 40},
                {29, "13=GOLD_INGOT", 22}, {31, "20=KNOWLEDGE_BOOK", 40}, {33, "10=COMMAND_BLOCK", 40}};
        for (Object[] b : buttons) {
            host.act("click Admin " + b[0]);
            assertTrue(lastScreen(host, "Admin").contains((String) b[1]), b[0] + ": " + lastScreen(host, "Admin"));
            assertEquals(Material.AIR, Bukkit.getPlayer("Admin").getItemOnCursor().getType());
            host.act("click Admin " + b[2]);
            assertEquals(main, lastScreen(host, "Admin"));
        }
    }

    @Test
    void aCheckItemALimiterAndTheRuntimeItemTakeEffect() {
        host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.play("join Admin op", "join Steve", "command Admin nova", "click Admin 20", "click Admin 11", "click Admin 10");
        // every check item stands for the blank check (its tags are hidden): off, it no longer alerts; its status text is blank
        host.play("click Admin 10", "click Admin 10 RIGHT");
        assertFalse(main.isCheckEnabled("", ""));
        String lore = Bukkit.getPlayer("Admin").getOpenInventory().getTopInventory().getItem(10).getItemMeta().getLore().toString();
        assertTrue(lore.contains("Threshold: §e6"), lore);
        for (int i = 0; i < 12; i++) host.act("break Steve " + i + " 63 2");
        assertFalse(host.output().stream().anyMatch(l -> l.startsWith("[Admin] <- ") && l.contains("Steve")));

        // the anti-lag screen's egg: the entity limiter off, a chunk recounted (each second) takes more than 50 entities
        host.play("close Admin", "command Admin nova", "click Admin 24", "click Admin 19", "click Admin 22");
        for (int i = 0; i < 51; i++) host.act("spawn COW 100 64 100");
        host.play("tick 20", "spawn COW 100 64 100");
        assertEquals(52, Bukkit.getWorlds().get(0).getEntities().stream().filter(e -> e.getType() == EntityType.COW).count());
        // the runtime item: the next mode (a hidden word, blank) is kept against Grim's automatic switch
        host.play("close Admin", "command Admin nova", "click Admin 20", "click Admin 15", "click Admin 14");
        assertTrue(main.getConfigManager().isRuntimeManualOverride());
    }

    @Test
    void theScreensNothingOpenedOpenFromTheirButtonsAndGoBack() {
        host = TestServer.start(serverDir);
        host.play("join Admin op", "join Steve", "command Admin nova");
        String main = "33=NAME_TAG", oldMain = "23=CHEST", hub = "15=COMPARATOR", preset = "13=DIAMOND_CHESTPLATE";
        String combat = "48=COMMAND_BLOCK", combatSettings = "13=GOLDEN_SWORD", stats = "12=IRON_INGOT", engine = "11=BLAZE_POWDER";
        String inspect = "\"NovaAC Inspect: Steve\"";
        Object[][] steps = {
                {4, oldMain}, {20, "22=BOW"}, {53, oldMain}, {21, "24=SAND"}, {53, oldMain}, {22, "22=STICK"}, {53, oldMain},
                {24, "24=REDSTONE"}, {53, oldMain}, {4, main},
                {20, hub}, {15, "14=BEDROCK"}, {10, preset}, {15, "24=NAME_TAG"}, {40, preset}, {22, "14=BEDROCK"}, {22, hub},
                {11, "25=LEVER"},
                {10, combat}, {48, combatSettings}, {20, "15=HONEY_BOTTLE"}, {22, combatSettings}, {25, combat},
                {53, "25=LEVER"}, {22, hub}, {22, main},
                {24, "19=LAVA_BUCKET"}, {21, stats}, {14, engine}, {13, "13=IRON_SWORD"}, {22, engine}, {22, stats},
                {22, "19=LAVA_BUCKET"}, {40, main},
                {22, "28=WRITABLE_BOOK"}, {19, "1=PLAYER_HEAD \"Steve\""}, {1, inspect}, {4, "EC: Steve"}, {49, inspect},
                {20, "13=FEATHER"}, {4, inspect}, {22, "4=PLAYER_HEAD \"Steve\" [Total Violations: 0 | ] 5=GRAY"}, {49, inspect}};
        for (Object[] step : steps) {
            host.act("click Admin " + step[0]);
            assertTrue(lastScreen(host, "Admin").contains((String) step[1]), step[0] + ": " + lastScreen(host, "Admin"));
        }
    }

    @Test
    void aCapitalisedPlayerWhoLeftShowsHisEnderChestAndEffectsFromThePlayerListAndLeadsBack() {
        host = TestServer.start(serverDir);
        host.play("join Admin op", "join Steve", "effect Steve SPEED 600", "block 3 64 3 ENDER_CHEST", "give Steve DIAMOND",
                "open Steve 3 64 3", "click Steve 54 SHIFT_LEFT", "close Steve", "command Admin nova", "click Admin 22", "click Admin 19");
        host.play("quit Steve", "click Admin 1");
        assertTrue(lastScreen(host, "Admin").contains("45=ENDER_CHEST \"Steve\"")
                && lastScreen(host, "Admin").contains("47=POTION \"Steve\" [SPEED 1 30s]"), lastScreen(host, "Admin"));
        host.act("click Admin 45");
        assertTrue(lastScreen(host, "Admin").contains("EC: Steve (Offline)\" 54: 0=DIAMOND"), lastScreen(host, "Admin"));
        host.play("click Admin 49", "click Admin 53");
        assertTrue(lastScreen(host, "Admin").contains("0=PLAYER_HEAD \"Admin\""), lastScreen(host, "Admin"));
    }

    @Test
    void aStaffMembersFlagThresholdHoldsBackHisAlertSound() {
        host = TestServer.start(serverDir);
        // alert sounds on: their switch is the shared blank key, which the attack-rate screen's status item switches
        host.play("join Admin op", "join Mod op", "join Steve", "command Admin nova", "click Admin 20", "click Admin 11",
                "click Admin 10", "click Admin 48", "click Admin 20", "click Admin 10", "close Admin", "command Admin nova",
                "click Admin 31", "click Admin 24", "click Admin 23", "click Admin 23", "click Admin 23");
        assertTrue(lastScreen(host, "Admin").contains("\"Flag Threshold: 3\""), lastScreen(host, "Admin"));
        host.play("close Admin", "tick 25"); // his clicks flag him: wait out the alerts-a-second limit
        int from = host.output().size();
        // stone blocks broken in bursts of twelve, faster than their hardness allows (BlockBreakCheck), till the third alert
        for (int row = 2; row <= 9 && !host.output().subList(from, host.output().size()).contains("[Admin] <- [AC] Steve  (3)"); row++) {
            for (int i = 0; i < 12; i++) host.act("break Steve " + i + " 63 " + row);
        }
        List<String> sent = host.output().subList(from, host.output().size());
        for (int vl = 1; vl <= 3; vl++) {
            int at = sent.indexOf("[Admin] <- [AC] Steve  (" + vl + ")");
            assertTrue(at >= 0, vl + ": " + sent);
            // each alert's line, then its sound: Admin's from his threshold on, Mod's at every VL
            assertEquals(vl == 3, sent.get(at + 1).equals("[Admin] sound BLOCK_NOTE_BLOCK_PLING"), vl + ": " + sent);
            assertTrue(sent.subList(at, at + 4).contains("[Mod] sound BLOCK_NOTE_BLOCK_PLING"), vl + ": " + sent);
        }
    }

    @Test
    void thePunishmentScreensCooldownAndTriggerVlChangeOnClick() {
        host = TestServer.start(serverDir);
        host.play("join Admin op", "command Admin nova", "click Admin 20", "click Admin 15", "click Admin 10", "click Admin 15");
        assertTrue(lastScreen(host, "Admin").contains("22=CLOCK [Current: 600 ") && lastScreen(host, "Admin").contains("\"Trigger VL: 5\""));
        host.play("click Admin 24", "click Admin 22", "click Admin 22", "click Admin 22 RIGHT", "click Admin 40", "click Admin 15");
        // their keys are hidden (blank), one key: the trigger VL's step from 5 is the cooldown's too
        assertTrue(lastScreen(host, "Admin").contains("22=CLOCK [Current: 7 ") && lastScreen(host, "Admin").contains("\"Trigger VL: 7\""),
                lastScreen(host, "Admin"));
        for (int i = 0; i < 8; i++) host.act("click Admin 24 RIGHT");
        // right clicks stop at 1: no trigger VL or cooldown of 0 or below
        assertTrue(lastScreen(host, "Admin").contains("\"Trigger VL: 1\""), lastScreen(host, "Admin"));
    }

    @Test
    void aNonOpIsRefused() {
        host = TestServer.start(serverDir);
        host.act("join Steve");
        int before = host.output().size();
        host.act("command Steve nova");
        List<String> sent = host.output().subList(before, host.output().size()).stream()
                .filter(l -> l.startsWith("[Steve]")).toList();
        // the refusal message is a hidden word (blank): what is left of it is the prefix put in its blank placeholder
        assertEquals(List.of("[Steve] <- [AC]"), sent);
    }

    @Test
    void theBanListShowsAnEntryAndAClickUnbansIt() {
        host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("join Admin op");
        host.act("join Steve");
        Player steve = Bukkit.getPlayer("Steve");
        UUID id = steve.getUniqueId();
        main.getBanManager().executeOnlineBan(steve, "", "", 1);
        host.act("tick");
        // the list reads its entries from the section named by a hidden word (blank), the details from "bans.<uuid>"
        main.getBansConfig().set("." + id, steve.getName());
        host.act("quit Steve");
        assertTrue(main.getBanManager().isPlayerBanned(id));

        host.act("command Admin nova");
        host.act("click Admin 22");
        host.act("click Admin 23");
        // its type is blank, which the list draws as a barrier
        assertTrue(lastScreen(host, "Admin").contains(" 0=BARRIER \"Steve\""), lastScreen(host, "Admin"));
        host.act("click Admin 0");
        assertFalse(main.getBanManager().isPlayerBanned(id));
        assertFalse(Bukkit.getBanList(BanList.Type.NAME).isBanned("Steve"));
    }

    @Test
    void aRecordedBanExpiresWhenTheServersBanDoes() {
        host = TestServer.start(serverDir);
        host.act("join Steve");
        Player steve = Bukkit.getPlayer("Steve");
        Main.getInstance().getBanManager().executeOnlineBan(steve, "", "", 2);
        long expires = Bukkit.getBanList(BanList.Type.NAME).getBanEntry("Steve").getExpiration().getTime();
        assertEquals(expires, Main.getInstance().getBanManager().getBanExpiration(steve.getUniqueId()));
    }

    @Test
    void spyAndAlertPreferencesDoNotSurviveARestartUnderTheirBlankFileNames() {
        host = TestServer.start(serverDir);
        host.act("join Admin op");
        Player admin = Bukkit.getPlayer("Admin");
        GuiMenus gui = Main.getInstance().getGuiManager();
        gui.toggleSpy(admin); // what "/nova spy" calls; its word is hidden
        host.act("command Admin nova");
        host.play("click Admin 31", "click Admin 31", "click Admin 20", "click Admin 15");
        assertTrue(gui.hasSpyEnabled(admin));
        assertFalse(gui.hasAlertsEnabled(admin));
        assertEquals(PlayerData.AlertDisplayMode.DEBUG, Main.getInstance().getData(admin).getAlertDisplayMode());
        for (int i = 0; i < 20 && !String.join("\n", host.output()).contains("Failed to save staff prefs for "); i++) host.act("tick"); // saved asynchronously
        assertTrue(String.join("\n", host.output()).contains("Failed to save staff prefs for " + admin.getUniqueId()));
        host.stop();

        host = TestServer.start(serverDir);
        host.act("join Admin op");
        admin = Bukkit.getPlayer("Admin");
        gui = Main.getInstance().getGuiManager();
        // both files are named by hidden words: each resolves to the plugin's data folder, which no YAML loads from or saves to
        assertFalse(gui.hasSpyEnabled(admin));
        assertTrue(gui.hasAlertsEnabled(admin));
        assertEquals(PlayerData.AlertDisplayMode.STANDARD, Main.getInstance().getData(admin).getAlertDisplayMode());
        String log = String.join("\n", host.output());
        assertTrue(log.contains("Failed to load spy_toggles.yml") && log.contains("Failed to load staff prefs for Admin"), log);
    }

    @Test
    void theCpsMonitorShowsATargetsClicks() {
        host = TestServer.start(serverDir);
        host.act("join Admin op");
        host.act("join Steve");
        // "/nova cps <player>" is routed by a hidden word; the monitor Main started is driven directly
        Main.getInstance().getCpsMonitor().toggle(Bukkit.getPlayer("Admin"), Bukkit.getPlayer("Steve"));
        for (int i = 0; i < 6; i++) host.act("swing Steve");
        host.act("tick 5");
        String log = String.join("\n", host.output());
        // the live count is of the last real second (past by now); the peak holds the six clicks
        assertTrue(log.contains("[Admin] actionbar [Nova] Steve » CPS: ") && log.contains("| Peak: 6 |"), log);
    }
}
