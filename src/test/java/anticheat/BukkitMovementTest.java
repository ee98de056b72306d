package anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Movement checks on Bukkit events (PlayerMoveEvent listeners and the legacy movement processor). */
class BukkitMovementTest {
    @TempDir
    Path serverDir;

    /** One client tick: a move, a server tick, and the 50 ms a tick takes (the checks time moves by the clock). */
    private static void tick(Host host, String move) throws InterruptedException {
        host.act(move);
        host.act("tick");
        Thread.sleep(50);
    }

    @Test
    void normalWalkingWithoutPacketsRaisesNothingOnceTheJoinExemptionWearsOff() throws Exception {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        main.disablePacketEventsFallback("packet path off: the Bukkit-event checks carry on alone");
        host.act("join Admin op");
        host.act("join Bob");
        for (int i = 0; i < 70; i++) tick(host, "move Bob 0.5 64 0.5 ground");
        for (int i = 1; i <= 40; i++) tick(host, String.format(Locale.ROOT, "move Bob %.3f 64 0.5 ground", 0.5 + i * 0.2));

        PlayerData bob = main.getData(Bukkit.getPlayer("Bob"));
        assertFalse(bob.isMovementExempt(), "the join's teleport exemption must age out with Bukkit moves");
        host.stop();
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[Admin]") && l.contains("Bob")), String.join("\n", host.output()));
    }
}
