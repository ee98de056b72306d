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
