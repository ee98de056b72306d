package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Movement checks on Bukkit events (PlayerMoveEvent listeners and the legacy movement processor). */
class BukkitMovementTest {
    @TempDir
    Path serverDir;

    /** One client tick: a move, then the server tick (20 a second). */
    private static void tick(Host host, String move) {
        host.act(move);
        host.act("tick");
    }

    @Test
    void normalWalkingWithoutPacketsRaisesNothingOnceTheJoinExemptionWearsOff() throws Exception {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        main.disablePacketEventsFallback("packet path off: the Bukkit-event checks carry on alone");
        host.act("join Admin op");
        host.act("join Bob");
        for (int i = 0; i < 60; i++) tick(host, "move Bob 0.5 64 0.5 ground");
        for (int i = 1; i <= 40; i++) tick(host, String.format(Locale.ROOT, "move Bob %.3f 64 0.5 ground", 0.5 + i * 0.2));

        PlayerData bob = main.getData(Bukkit.getPlayer("Bob"));
        assertFalse(bob.isMovementExempt(), "the join's teleport exemption must age out with Bukkit moves");
        host.stop();
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[Admin]") && l.contains("Bob")), String.join("\n", host.output()));
    }

    /** Alerts the staff member saw about Bob so far. */
    private static long alerts(Host host) {
        return host.output().stream().filter(l -> l.startsWith("[Admin] <- ") && l.contains("Bob")).count();
    }

    /** Default start (packets on): Admin and Bob join, Bob stands at (x, y, 0.5) until the join's grace has aged out. */
    private static PlayerData joinAndWait(Host host, double x, double y) {
        host.act("join Admin op");
        host.act("join Bob");
        for (int i = 0; i < 40; i++) tick(host, String.format(Locale.ROOT, "move Bob %.3f %.3f 0.5 ground", x, y));
        return Main.getInstance().getData(Bukkit.getPlayer("Bob"));
    }

    @Test
    void hoveringOverAirRaisesTheFloatAlertFromTheFlyingPackets() throws Exception {
        Host host = TestServer.start(serverDir);
        joinAndWait(host, 0.5, 64);
        // Three seconds: on a busy machine a pause over 200 ms between moves reads as a lag spike and restarts the count
        for (int i = 1; i <= 60; i++) tick(host, String.format(Locale.ROOT, "move Bob %.3f 66 0.5 air", 0.5 + i * 0.2));
        host.stop();
        assertTrue(alerts(host) >= 1, String.join("\n", host.output()));
    }

    @Test
    void walkingOnAFloorBuiltAfterTheJoinRaisesNothing() {
        Host host = TestServer.start(serverDir);
        joinAndWait(host, 0.5, 64);
        // the server tells the clients of the new blocks, so the packet side's mirror of the world holds the floor too
        host.act("box -5 70 -5 15 70 5 STONE");
        for (int i = 0; i <= 40; i++) tick(host, String.format(Locale.ROOT, "move Bob %.3f 71 0.5 ground", 0.5 + i * 0.2));
        host.stop();
        assertEquals(0, alerts(host), String.join("\n", host.output()));
    }

    @Test
    void moveOfMoreThanTwentyBlocksAlongTheGroundIsAnImpossibleMoveOnTheThirdTime() throws Exception {
        Host host = TestServer.start(serverDir);
        joinAndWait(host, 0.5, 64);
        long[] after = new long[4];
        after[0] = alerts(host);
        for (int i = 1; i <= 3; i++) {
            tick(host, String.format(Locale.ROOT, "move Bob %.3f 64 0.5 ground", 0.5 + i * 25));
            after[i] = alerts(host);
        }
        host.stop();
        // each move > 10 blocks is one packet-side alert; MovementCheck's own alert comes with the third move > 20 blocks
        assertEquals(List.of(1L, 1L, 2L), List.of(after[1] - after[0], after[2] - after[1], after[3] - after[2]), String.join("\n", host.output()));
    }

    @Test
    void fallWithoutFallDamageRaisesNothingWhileTheServerFallDistanceStaysZero() throws Exception {
        Host host = TestServer.start(serverDir);
        host.act("box 5 64 0 5 69 0 STONE");
        PlayerData bob = joinAndWait(host, 5.5, 70);
        double y = 70, vy = 0, fallDuringDrop = 0;
        tick(host, "move Bob 6.9 70 0.5 air");
        while (y > 64) {
            vy = (vy - 0.08) * 0.98;
            y = Math.max(64, y + vy);
            tick(host, String.format(Locale.ROOT, "move Bob 6.9 %.4f 0.5 %s", y, y <= 64 ? "ground" : "air"));
            if (y > 64) fallDuringDrop = Math.max(fallDuringDrop, bob.getServerFallDistance());
        }
        for (int i = 0; i < 5; i++) tick(host, "move Bob 6.9 64 0.5 ground");
        host.stop();
        // AUTOMATIC runtime (hidden word) skips the Java simulation that feeds updateMotion: no server fall distance, so NoFallListener never arms
        assertEquals(0.0, fallDuringDrop);
        assertEquals(0, alerts(host), String.join("\n", host.output()));
    }

    @Test
    void walkingOnWaterRaisesNothingBecauseTheListenerHandsOverToThePacketPath() throws Exception {
        Host host = TestServer.start(serverDir);
        host.act("box -3 63 -3 12 63 3 WATER");
        PlayerData bob = joinAndWait(host, 0.5, 64);
        for (int i = 1; i <= 20; i++) tick(host, String.format(Locale.ROOT, "move Bob %.3f 64 0.5 ground", 0.5 + i * 0.2));
        host.stop();
        // the blank check name is registered, so MovementListener's surface-spoof test stands down (its packet twin runs after the skipped prediction)
        assertTrue(bob.checks().has(""));
        assertEquals(0, alerts(host), String.join("\n", host.output()));
    }

    @Test
    void walkingThroughSolidStoneFindsNoCollisionAndSetsNobodyBack() throws Exception {
        Host host = TestServer.start(serverDir);
        host.act("box 3 64 -2 8 66 2 STONE");
        PlayerData bob = joinAndWait(host, 0.5, 64);
        for (int i = 1; i <= 40; i++) tick(host, String.format(Locale.ROOT, "move Bob %.3f 64 0.5 ground", 0.5 + i * 0.2));
        host.stop();
        // NoClipCheck excludes blocks whose name contains a hidden (blank) word: every block, so no overlap is ever counted
        assertEquals(0, bob.getPhaseCounter());
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[Bob] teleport")), String.join("\n", host.output()));
        assertEquals(0, alerts(host), String.join("\n", host.output()));
    }

    @Test
    void scriptedStraightConstantSpeedPathIsJudgedAutomatedButTheSharedBufferNeverClimbs() throws Exception {
        Host host = TestServer.start(serverDir);
        PlayerData bob = joinAndWait(host, 0.5, 64);
        host.act("sprint Bob on");
        long start = System.currentTimeMillis();
        // the flying packets fill the position history MovementPatternCheck2 reads; past 12 blocks of its 48 poses it judges
        for (int i = 1; i <= 80; i++) tick(host, String.format(Locale.ROOT, "move Bob 0.5 64 %.3f %.2f 0 ground", 0.5 + i * 0.28, i * 0.5));
        assertEquals(48, bob.getPositionHistory().size());
        assertTrue(bob.countRecentSignals("", System.currentTimeMillis(), System.currentTimeMillis() - start + 1) > 0);
        host.stop();
        // each such move reads as automated, but all checks share the blank buffer key, so the others drain its +0.7 before it passes 10
        assertTrue(bob.getBuffer("") < 10.0);
        assertEquals(0, alerts(host), String.join("\n", host.output()));
    }

    @Test
    void withTheLagbackVlAtOneAPlayerRisingTwentyBlocksIsSetBackButAWalkerIsNot() throws Exception {
        // the owner's config.yml (rollback and lag-back are on by default): lag-back from the first violation
        Files.createDirectories(serverDir.resolve("plugins/anticheat"));
        Files.writeString(serverDir.resolve("plugins/anticheat/config.yml"), "checks:\n  '':\n    '':\n      lagback:\n        vl: 1\n");
        Host host = TestServer.start(serverDir);
        host.play("join Admin op", "join Bob", "join Carl");
        for (int i = 0; i <= 60; i++) {
            host.play(String.format(Locale.ROOT, "move Carl %.3f 64 4.5 ground", 0.5 + Math.max(0, i - 40) * 0.2),
                    i > 40 ? "move Bob 0.5 84 0.5 air" : "move Bob 0.5 64 0.5 ground", "tick");
        }
        for (int i = 0; i < 20; i++) host.play("move Bob 0.5 64 0.5 ground", "tick");
        // the setback's settle ticks run out, so the checks that wait for them judge Bob again
        assertFalse(Main.getInstance().getData(Bukkit.getPlayer("Bob")).isTeleportSettling());
        host.stop();
        // the packet side's alert carries no move event: the player is teleported to safe ground
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[Bob] teleport 0.5 64")), String.join("\n", host.output()));
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[Carl] teleport")));
    }

    @Test
    void movesWithHugeYawsWithoutPacketsAreHandledAtOnce() {
        Host host = TestServer.start(serverDir);
        Main.getInstance().disablePacketEventsFallback("packet path off: the Bukkit-event checks carry on alone");
        host.act("join Bob");
        for (int i = 0; i < 30; i++) tick(host, "move Bob 0.5 64 0.5 ground");
        // a yaw of 1e20 is finite, but subtracting 360 from it changes nothing; the scaffold check compares the yaws
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 1; i <= 35; i++) {
                tick(host, String.format(Locale.ROOT, "move Bob %.3f 64 0.5 %s 0 ground", 0.5 + i * 0.3, i % 2 == 0 ? "1e20" : "-1e20"));
                if (i % 10 == 0) host.act("place Bob " + (int) (0.5 + i * 0.3) + " 63 1 STONE");
            }
        });
        host.stop();
    }
}
