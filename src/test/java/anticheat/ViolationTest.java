/*
 * Checks what a flag leads to: alerts delivered only to operators whose alerts are on, a kick or
 * ban once a player's violations reach the configured threshold, and the writes to the log files.
 * Flags come either from real play, with stone broken too fast for BlockBreakCheck, or from
 * Main.sendAlert called directly. Each test starts its own server in a temporary directory, and
 * the shared host field is stopped after every test.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** What a flag leads to: alerts to staff, the logs, and punishment past the configured threshold. */
class ViolationTest {
    @TempDir
    Path serverDir;
    Host host;

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Matches output lines in the host's "[name] <- message" form; for example, "[Admin] <- [AC]
     * Steve (1)" makes sent(out, "Admin", "Steve") true.
     */
    private static boolean sent(List<String> out, String to, String text) {
        return out.stream().anyMatch(l -> l.startsWith("[" + to + "] <- ") && l.contains(text));
    }

    @Test
    void alertsReachStaffWithAlertsOnOnly() {
        host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.play("join Admin op", "join Mod op", "join Steve");
        // Both operators start with alerts on; toggling Mod's turns his off, so only Admin should
        // receive the alert.
        main.getGuiManager().toggleAlerts(Bukkit.getPlayer("Mod"));
        // twelve stone blocks broken in one burst: faster than their hardness allows (BlockBreakCheck)
        for (int i = 0; i < 12; i++) host.act("break Steve " + i + " 63 2");
        List<String> out = host.output();
        assertTrue(sent(out, "Admin", "Steve"), String.join("\n", out));
        assertFalse(sent(out, "Mod", "Steve"));
    }

    @Test
    void pastTheThresholdThePlayerIsKickedOrBanned() {
        host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.play("join Steve", "join Alex");
        CheckConfigManager config = main.getConfigManager();
        // With a threshold of 2, the first alert leaves Steve online and the second kicks him, as
        // the two assertions below check.
        config.setViolationThreshold("", "", 2);
        config.setPunishmentType("", "", "kick");
        Player steve = Bukkit.getPlayer("Steve");
        main.sendAlert(steve, "", "", null);
        assertTrue(steve.isOnline());
        main.sendAlert(steve, "", "", null);
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[Steve] kicked: ")));
        assertFalse(steve.isOnline());

        // The kick setting is replaced by a ban under the same keys; Alex's own count starts
        // fresh, so his two alerts reach the threshold of 2 again.
        config.setPunishmentType("", "", "ban");
        Player alex = Bukkit.getPlayer("Alex");
        main.sendAlert(alex, "", "", null);
        main.sendAlert(alex, "", "", null);
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("Alex"));
        assertFalse(alex.isOnline());
        // Besides the server's ban list, the ban manager records the ban under bans.<uuid>.name in
        // its own config.
        assertNotNull(main.getBansConfig().get("bans." + alex.getUniqueId() + ".name"));
    }

    @Test
    void theViolationReachesTheLoggersAndTheQuitSummary() throws Exception {
        host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("join Steve");
        main.sendAlert(Bukkit.getPlayer("Steve"), "", "", null);
        // The two ticks come before the check for the failed write, giving the loggers time to
        // report it.
        host.act("tick 2");
        // the loggers' file names are hidden (blank): each write reaches the data folder itself and is refused
        assertTrue(host.output().stream().anyMatch(l -> l.contains("Failed to write to log file")));
        // Quitting writes the violation summary; violations.log is then expected to name Steve
        // even though the alert loggers' writes failed.
        host.act("quit Steve");
        assertTrue(java.nio.file.Files.readString(DataPaths.logFile(main, "violations.log").toPath()).contains("Steve"));
    }

    @Test
    void configIsWrittenOnTheFirstStartAndMigratedOnEach() {
        host = TestServer.start(serverDir);
        List<String> first = host.output();
        // The first start writes the default config, and its output reports a pruning step.
        assertTrue(first.stream().anyMatch(l -> l.contains("Pruned")));
        host.stop();
        // Reuses the same directory, so this start finds the files left by the first one.
        host = TestServer.start(serverDir);
        // the migration keeps only files whose (hidden, blank) names it knows, so config.yml is rewritten and pruned each start
        assertTrue(host.output().stream().anyMatch(l -> l.contains("Removed unused file: config.yml")));
        // After migration the config read back from disk must still hold true at this path.
        assertTrue(Main.getInstance().getConfig().getBoolean("checks...enabled"));
    }
}
