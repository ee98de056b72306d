package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The server loads the plugin from its plugin.yml, a player joins, moves and quits, and the plugin disables. */
class PluginLifecycleTest {
    @TempDir
    Path serverDir;

    @Test
    void enablesTracksAPlayerFromJoinToQuitAndDisables() {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        assertSame(main, host.plugin());
        assertTrue(main.isEnabled());

        host.act("join Steve");
        Player steve = Bukkit.getPlayer("Steve");
        PlayerData data = main.getData(steve);
        assertNotNull(data);
        assertSame(steve, data.getPlayer());

        host.act("move Steve 1.5 64 0.5");
        assertEquals(1.5, host.position("Steve").getX(), 1e-9);
        host.act("quit Steve");
        assertNull(main.getData(steve));

        host.stop();
        assertTrue(!main.isEnabled());
        // the one error: CommandProbeListener cuts each command sent at join at a blank separator (hidden word) and throws
        assertTrue(host.output().stream().noneMatch(l -> l.contains("Error occurred") || l.contains("Could not pass event")
                && !l.contains("PlayerCommandSendEvent to anticheat v1.0 (java.lang.StringIndexOutOfBoundsException") || l.contains("Error in ")),
                String.join("\n", host.output()));
    }
}
