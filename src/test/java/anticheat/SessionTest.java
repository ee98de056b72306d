/*
 * Drives one player, Steve, on a freshly started server and checks the PlayerData the plugin keeps
 * for him from join to quit. Each test starts the host in its own temporary directory with Steve
 * already joined, acts on him through host commands, then reads his state back through
 * Main.getData. Death, respawn and a world change are checked for the damage time, world cache and
 * teleport grace they set, while an invalid move and a quit must both drop the state.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** A player's session from join to quit: the per-player state, and what death, respawn and a world change reset. */
class SessionTest {
    @TempDir
    Path serverDir;
    Host host;
    Main main;

    /**
     * Runs before every test; main is read only after the host has started, and Steve joins last
     * so steve() can find him.
     */
    @BeforeEach
    void start() {
        host = TestServer.start(serverDir);
        main = Main.getInstance();
        host.act("join Steve");
    }

    /**
     * JUnit runs this after every test, even a failed one, so each server is stopped.
     */
    @AfterEach
    void stop() {
        host.stop();
    }

    private PlayerData steve() {
        return main.getData(Bukkit.getPlayer("Steve"));
    }

    @Test
    void joinBuildsThePlayersStateWithItsChecks() {
        PlayerData data = steve();
        assertNotNull(data);
        assertTrue(data.checks().size() > 20, "post-prediction and packet checks registered");
        assertTrue(data.isTeleportExempt(), "join grace");
    }

    @Test
    void deathRespawnAndWorldChangeResetTheState() {
        // The same object is kept across kill, respawn and world change, so the assertions show
        // each event changing the existing state rather than a replacement.
        PlayerData data = steve();
        host.act("kill Steve");
        assertTrue(System.currentTimeMillis() - data.getLastDamageTime() < 5_000L);

        // Cleared first so the next assertion proves respawn set the grace again, not the leftover
        // join grace.
        data.setTeleportExemption(0);
        host.act("respawn Steve");
        assertTrue(data.getTeleportExemptionTicks() >= 18, "respawn grace, less the ticks of the client's answer");

        data.setTeleportExemption(0);
        host.act("world Steve nether");
        assertEquals(Bukkit.getWorld("nether").getUID(), data.getWorldCache().getWorldUid());
        assertTrue(data.getTeleportExemptionTicks() >= 18);
    }

    @Test
    void aMoveToAnEndlessPositionEndsTheSessionInsteadOfHangingTheChecks() {
        Player player = Bukkit.getPlayer("Steve");
        // A Y of Infinity must end in a kick; the Player reference is kept because
        // Bukkit.getPlayer no longer finds him afterwards.
        host.act("move Steve 0 Infinity 0");
        assertTrue(host.output().contains("[Steve] kicked: Invalid move player packet received"), String.join("\n", host.output()));
        assertNull(main.getData(player));
    }

    @Test
    void quitLogsTheViolationsKeepsAnOfflineProfileAndDropsTheState() throws Exception {
        Player player = Bukkit.getPlayer("Steve");
        host.act("give Steve DIAMOND 3");
        // One alert gives the quit a violation to write to the log.
        main.sendAlert(player, "", "", null);
        host.act("quit Steve");

        assertNull(main.getData(player));
        // Profiles are keyed by the lower-cased name, so "Steve" is stored as "steve".
        Main.OfflineProfile profile = main.offlineProfiles.get("steve");
        assertNotNull(profile);
        // Inventory slots can be null, hence the check before reading the type.
        assertTrue(java.util.Arrays.stream(profile.inventory).anyMatch(i -> i != null && i.getType() == Material.DIAMOND));
        Path log = DataPaths.logFile(main, "violations.log").toPath();
        assertTrue(Files.readString(log).contains("Steve"), Files.readString(log));
    }
}
