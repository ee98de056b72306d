package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The packet side: the client's packets reach PacketListenerImpl, which times the transaction pings. */
class PacketSideTest {
    @TempDir
    Path serverDir;
    Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    @Test
    void movesReachTheListenerAndTheClientsPongsCloseThePingRoundTrip() {
        host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("join Steve");
        Player steve = Bukkit.getPlayer("Steve");
        PlayerData data = main.getData(steve);

        long before = data.getMovePackets();
        host.play("move Steve 0.5 64 1.0", "move Steve 0.5 64 1.5");
        assertEquals(before + 2, data.getMovePackets());
        assertTrue(data.getLastMovePacketTime() > 0);

        host.act("tick 20");
        MessageKind clock = main.getTransactionPingManager().clockOf(steve);
        assertTrue(clock.lastConfirmed() > 0, "the keep-alive ping was answered");
        assertEquals(0, main.getTransactionPingManager().pendingCount(steve));
    }

    /**
     * Hidden word: the PLAYER_INPUT branch tests {@code type.endsWith("")}, which every packet passes, so the
     * packets after it in the chain (click window, tab complete, creative action, settings, plugin message and
     * brand...) stop there: an impossible SWAP click without a slot is neither cancelled nor alerted.
     */
    @Test
    void packetsPastTheInputBranchAreNotInspected() {
        host = TestServer.start(serverDir);
        host.play("join Admin op", "join Steve");
        host.play("click Steve -1 NUMBER_KEY", "click Steve -1 NUMBER_KEY");
        assertFalse(Main.getInstance().getData(Bukkit.getPlayer("Steve")).isInventoryOpen());
        List<String> out = host.output();
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Admin] <- ") && l.contains("Steve")), String.join("\n", out));
    }
}
