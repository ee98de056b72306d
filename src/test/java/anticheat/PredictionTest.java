package anticheat;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Movement prediction of position packets. The runtime mode is a hidden word, so it always reads as the
 * automatic (coexistence) mode and PacketListenerImpl skips the prediction.
 */
class PredictionTest {
    @TempDir
    Path serverDir;

    @Test
    void packetMovesSkipThePredictionWhileTheRuntimeModeReadsAutomatic() {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("join Steve");
        PlayerData data = main.getData(Bukkit.getPlayer("Steve"));
        for (int i = 1; i <= 10; i++) host.act("move Steve 0.5 64 " + (0.5 + 1.5 * i) + " ground");
        assertTrue(main.isAutomaticRuntime());
        assertNull(data.lastTickContext());
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[Steve] teleport")), String.join("\n", host.output()));
        host.stop();
    }
}
