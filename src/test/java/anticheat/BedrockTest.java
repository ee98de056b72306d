package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Bedrock players joining through Floodgate: recognised with their input mode, tracked, and their clicking judged by the Bedrock checks. */
class BedrockTest {
    @TempDir
    Path serverDir;

    @Test
    void bedrockPlayerIsRecognisedWithFloodgateInputModeAndTracked() {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("join Steve bedrock touch");
        host.act("join Alex");
        Player steve = Bukkit.getPlayer("Steve");
        PlayerData bedrock = main.getData(steve);
        PlayerData java = main.getData(Bukkit.getPlayer("Alex"));

        assertTrue(bedrock.isBedrockPlayer());
        assertEquals(InputMode.TOUCH, bedrock.getBedrockInputMode());
        assertFalse(java.isBedrockPlayer());
        assertEquals(InputMode.KEYBOARD_MOUSE, java.getBedrockInputMode());

        host.act("move Steve 0.5 64 1.5");
        assertNotNull(main.getBedrockSessionTracker().get(steve));
        host.stop();
    }

    @Test
    void bedrockAutoClickerPatternIsScoredByTheBedrockCheck() {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("join Steve bedrock touch");
        host.act("join Alex");
        PlayerData bedrock = main.getData(Bukkit.getPlayer("Steve"));
        PlayerData java = main.getData(Bukkit.getPlayer("Alex"));

        // About 30 clicks a second (one or two a tick), both players alike, with a move each tick (the checks run on moves)
        for (int i = 0; i < 47; i++) {
            for (int c = 0; c < 1 + i % 2; c++) host.play("swing Steve", "swing Alex");
            host.play("move Steve 0.5 64 " + (0.5 + i * 0.01), "move Alex 3.5 64 " + (0.5 + i * 0.01), "tick");
        }
        long now = System.currentTimeMillis();
        assertTrue(bedrock.countRecentSignals("BedrockFlags.", now, 60_000L) > 0);
        assertEquals(0, java.countRecentSignals("BedrockFlags.", now, 60_000L));
        // No alert: the check buffers share the blank key "", which the other checks' decrements drain on every move
        assertEquals(0, bedrock.getViolationCount());
        host.stop();
    }

    /**
     * The Bedrock clamps run only in the Java prediction, which the automatic runtime mode (a hidden word) skips;
     * the packet-side step check is the movement check that judges Bedrock players apart from Java players.
     */
    @Test
    void aGroundedRiseThatFlagsAJavaPlayerDoesNotFlagABedrockPlayer() {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("join Steve bedrock touch");
        host.act("join Alex");
        PlayerData bedrock = main.getData(Bukkit.getPlayer("Steve"));
        PlayerData java = main.getData(Bukkit.getPlayer("Alex"));
        // Stand until the join grace ages out, then climb a full block a tick, claiming ground each time
        for (int i = 0; i < 40; i++) {
            double y = 64 + Math.max(0, i - 35);
            host.act("move Steve 0.5 " + y + " 0.5 ground");
            host.act("move Alex 3.5 " + y + " 0.5 ground");
            host.act("tick");
        }
        assertFalse(bedrock.isTeleportExempt());
        assertEquals(0, bedrock.getViolationCount());
        assertEquals(1, java.getViolationCount());
        host.stop();
    }
}
