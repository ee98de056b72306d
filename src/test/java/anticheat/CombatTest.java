package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Alice hits Bob while staff (Admin) watches the alerts; both clients send a movement packet every 50 ms, as clients do. */
class CombatTest {
    @TempDir
    Path serverDir;
    Host host;

    @BeforeEach
    void start() throws InterruptedException {
        host = TestServer.start(serverDir);
        host.play("join Admin op", "join Alice", "join Bob", "box -20 63 -20 20 63 20 STONE", "hold Alice 0 DIAMOND_SWORD");
        for (int i = 0; i < 40; i++) tick("64 0.5 ground", false);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** One client tick: Alice at (0.5, y, z) as given, Bob three blocks in front of her, then Alice's attack if any. */
    private void tick(String alice, boolean attack) throws InterruptedException {
        String[] a = alice.split(" ");
        host.play("move Alice 0.5 " + a[0] + " " + a[1] + " 0 0 " + a[2], "move Bob 0.5 64 3.5 180 0 ground");
        if (attack) host.act("attack Alice Bob");
        host.act("tick");
        Thread.sleep(50);
    }

    private long alertsSince(int from) {
        List<String> out = host.output();
        return out.subList(from, out.size()).stream().filter(l -> l.startsWith("[Admin] <- ") && l.contains("Alice")).count();
    }

    @Test
    void hitsFromNormalRangeRaiseNothing() throws InterruptedException {
        int from = host.output().size();
        for (int i = 0; i < 60; i++) tick("64 0.5 ground", i % 10 == 9);
        assertEquals(0, alertsSince(from), String.join("\n", host.output()));
        assertTrue(host.server().getPlayerExact("Bob").getHealth() < 20.0);
    }

    @Test
    void aCriticalHitWhileOnTheGroundRaisesAnAlert() throws InterruptedException {
        // the client fakes a tiny hop (0.1 block, far short of a jump) right before the attack, standing on stone
        tick("64.1 0.5 air", false);
        int from = host.output().size();
        tick("64.02 0.5 air", true);
        assertEquals(1, alertsSince(from), String.join("\n", host.output()));
    }
}
