package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Exploit protection, the anti-lag limiter, alt detection, and the services started with the plugin. */
class ServicesTest {
    @TempDir
    Path serverDir;

    private static long count(List<String> out, String text) {
        return out.stream().filter(l -> l.contains(text)).count();
    }

    /** The blank hidden separator makes every command split and namespace lookup fail: the listener throws. */
    @Test
    void aTypedCommandGoesThroughTheProbeListener() {
        Host host = TestServer.start(serverDir);
        host.act("join Bob");
        host.act("command Bob pl");
        host.stop();
        List<String> out = host.output();
        assertEquals(1, count(out, "Could not pass event PlayerCommandPreprocessEvent to anticheat v1.0 "
                + "(java.lang.StringIndexOutOfBoundsException"), String.join("\n", out));
        assertEquals(0, count(out, "tried to probe"));
        assertTrue(out.contains("[Bob] <- Unknown command. Type \"/help\" for help."));
    }

    @Test
    void oversizedSignAndBookTextIsCancelled() {
        Host host = TestServer.start(serverDir);
        host.act("join Bob");
        host.act("sign Bob 1 64 1 " + "x".repeat(384));
        host.act("sign Bob 1 64 1 " + "x".repeat(385));
        host.act("hold Bob 0 WRITABLE_BOOK");
        host.act("book Bob " + "y".repeat(1025));
        BookMeta book = (BookMeta) Bukkit.getPlayer("Bob").getInventory().getItem(0).getItemMeta();
        host.stop();
        List<String> out = host.output();
        assertEquals(1, count(out, "[Bob] sign edit cancelled"), String.join("\n", out));
        assertEquals(1, count(out, "[Bob] book edit cancelled"));
        assertFalse(book.hasPages());
    }

    /** Entity counts are cached until the limiter's one-second reset, so the limit shows on the next second's spawn. */
    @Test
    void theAntiLagLimiterCancelsSpawnsPastItsPerChunkLimit() {
        Host host = TestServer.start(serverDir);
        assertEquals(50, Main.getInstance().getAntiLagProcessor().getMaxEntitiesPerChunk());
        for (int i = 0; i < 51; i++) host.act("spawn PIG 8 64 8");
        host.act("tick 20");
        host.act("spawn PIG 8 64 8");
        List<Entity> inChunk = List.of(Bukkit.getWorlds().get(0).getChunkAt(0, 0).getEntities());
        host.stop();
        assertEquals(51, inChunk.size());
    }

    /** The update address and the bridge's names are hidden (blank): no connection is tried, every plugin looks like the bridge's. */
    @Test
    void updateCheckerBridgeAndIntegrityGuardRunAtStartWithoutReachingTheNetwork() {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("join Alice op");
        host.act("tick 2000");
        host.stop();
        List<String> out = host.output();
        assertEquals(1, count(out, "Unable to check for NovaAC updates: no protocol: "), String.join("\n", out));
        assertTrue(main.getUpdateChecker().isCheckFinished());
        assertFalse(main.getUpdateChecker().isUpdateAvailable());
        assertEquals(0, count(out, "New version available"));
        assertTrue(main.getGrimBridge().isPresent());
        assertEquals("anticheat", main.getGrimBridge().getDetectedPluginName());
        assertEquals("", main.getRuntimeMode());
        assertTrue(main.isAutomaticRuntime());
        assertEquals(0, count(out, "[GrimBridge]"));
        assertEquals(1, count(out, "[NovaAC] Integrity warning: "));
    }

    /** Clicks, rotations, moves and break intervals each add to the player's behaviour session. */
    @Test
    void clicksRotationsMovesAndBreaksFeedTheBehaviourSession() {
        Host host = TestServer.start(serverDir);
        host.play("box -5 63 -5 5 63 5 STONE", "join Steve", "hold Steve 0 DIAMOND_PICKAXE");
        BehaviorMonitor.ActivitySession session = Main.getInstance().getSessionTracker()
                .getCurrentSession(Bukkit.getPlayer("Steve").getUniqueId());
        host.play("break Steve 3 63 3", "tick 12"); // the swing's click counts half a second after a break
        for (String action : List.of("swing Steve", "look Steve 30 10", "move Steve 0.5 64 1.5 ground", "break Steve 4 63 3")) {
            int before = session.getTotalSamples();
            host.act(action);
            assertTrue(session.getTotalSamples() > before, action);
        }
        host.stop();
    }

    /** A session of places alone, merged into the baseline at its quit, leaves the clicks as the session before set them. */
    @Test
    void aSessionWithoutClicksLeavesTheBaselinesClicksAsTheyWere() {
        Host host = TestServer.start(serverDir);
        host.play("join Steve", "tick 20");
        UUID steve = Bukkit.getPlayer("Steve").getUniqueId();
        for (int i = 0; i < 12; i++) host.play("swing Steve", "tick");
        host.act("quit Steve");
        BehaviorMonitor.PlayerBaseline clicked = Main.getInstance().getSessionTracker().getBaseline(steve);
        host.play("join Steve", "hold Steve 0 STONE 64");
        // he stands out the join grace, then places a block within reach every other tick, as in the alt test below
        for (int i = 0; i < 68; i++) {
            if (i >= 42 && i % 2 == 0) host.act("place Steve 2 " + (64 + (i - 42) / 6) + " " + ((i - 42) / 2 % 3 - 1) + " STONE");
            host.play("move Steve 0.5 64 0.5 ground", "tick");
        }
        host.act("quit Steve");
        BehaviorMonitor.PlayerBaseline merged = Main.getInstance().getSessionTracker().getBaseline(steve);
        host.stop();
        assertTrue(clicked.getCpsVariance() > 0 && merged.getSampleCount() > clicked.getSampleCount());
        assertEquals(clicked.getAvgCps(), merged.getAvgCps());
        assertEquals(clicked.getCpsVariance(), merged.getCpsVariance());
    }

    /** Place intervals build each account's baseline at its quit; the rejoin compares it with the other account from the same address. */
    @Test
    void twoAccountsFromOneAddressWithAlikeBaselinesReachTheAltComparison() {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        for (String name : List.of("Alice", "Bob")) {
            host.act("join " + name);
            host.act("hold " + name + " 0 STONE 64");
        }
        // Both stand until the join grace wears off and the TPS monitor's first sample (taken from the plugin's start) is
        // replaced, then place a block within reach every other tick (three columns beside them)
        for (int i = 0; i < 68; i++) {
            if (i >= 42 && i % 2 == 0) {
                int n = (i - 42) / 2;
                host.act("place Alice 2 " + (64 + n / 3) + " " + (n % 3 - 1) + " STONE");
                host.act("place Bob 7 " + (64 + n / 3) + " " + (n % 3 - 1) + " STONE");
            }
            host.play("move Alice 0.5 64 0.5 ground", "move Bob 5.5 64 0.5 ground", "tick");
        }
        for (String name : List.of("Alice", "Bob")) host.act("quit " + name);
        host.act("join Alice");
        host.act("join Bob");
        assertTrue(main.getSessionTracker().getBaseline(Bukkit.getPlayer("Alice").getUniqueId()).hasEnoughData());
        host.stop();
        List<String> out = host.output();
        assertEquals(1, count(out, "Alt suspect detected: Bob shares IP with Alice (similarity=)"), String.join("\n", out));
    }
}
