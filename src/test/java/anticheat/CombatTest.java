package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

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
    void start() {
        host = TestServer.start(serverDir);
        host.play("join Admin op", "join Alice", "join Bob", "box -20 63 -20 20 63 20 STONE", "hold Alice 0 DIAMOND_SWORD");
        for (int i = 0; i < 40; i++) tick("64 0.5 ground", false);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** One client tick: Alice's attack if any (a client sends its actions first), then Alice at (0.5, y, z) [facing yaw] as given and Bob three blocks in front of her. */
    private void tick(String alice, boolean attack) {
        String[] a = alice.split(" ");
        if (attack) host.act("attack Alice Bob");
        host.play("move Alice 0.5 " + a[0] + " " + a[1] + " " + (a.length > 3 ? a[2] : "0") + " 0 " + a[a.length - 1], "move Bob 0.5 64 3.5 180 0 ground", "tick");
    }

    private long alertsSince(int from) {
        return alertsSince(from, "Alice");
    }

    private long alertsSince(int from, String name) {
        List<String> out = host.output();
        return out.subList(from, out.size()).stream().filter(l -> l.startsWith("[Admin] <- ") && l.contains(name)).count();
    }

    private PlayerData data(String name) {
        return Main.getInstance().getData(host.server().getPlayerExact(name));
    }

    @Test
    void hitsFromNormalRangeRaiseNothing() {
        int from = host.output().size();
        for (int i = 0; i < 60; i++) tick("64 0.5 ground", i % 10 == 9);
        assertEquals(0, alertsSince(from), String.join("\n", host.output()));
        assertTrue(host.server().getPlayerExact("Bob").getHealth() < 20.0);
    }

    @Test
    void aCriticalHitWhileOnTheGroundRaisesAnAlert() {
        // the client fakes a tiny hop (0.1 block, far short of a jump) right before the attack, standing on stone
        tick("64.1 0.5 air", false);
        int from = host.output().size();
        tick("64.02 0.5 air", true);
        assertEquals(1, alertsSince(from), String.join("\n", host.output()));
    }

    @Test
    void twoMovementPacketsBeforeAnAttackInOneClientTickAreAnImpossibleCrit() {
        int from = host.output().size();
        // the client's tick-end packets bracket its ticks: this one sends two positions, then the attack
        host.play("move Alice 0.5 64.1 0.5 0 0 air", "move Alice 0.5 64 0.5 0 0 ground", "attack Alice Bob", "tick");
        assertTrue(host.output().subList(from, host.output().size()).stream().anyMatch(l -> l.startsWith("[Admin] <- ")
                && l.contains("impossible packet-crit (2 movement packets before attack in one tick)")), String.join("\n", host.output()));
    }

    @Test
    void hitsFromFarBeyondReachLandWithoutAReachJudgement() {
        int from = host.output().size();
        for (int i = 0; i < 20; i++) {
            if (i % 10 == 9) host.act("attack Alice Bob");
            host.play("move Alice 0.5 64 0.5 0 0 ground", "move Bob 0.5 64 9.5 180 0 ground", "tick");
        }
        assertTrue(host.server().getPlayerExact("Bob").getHealth() < 20.0);
        assertEquals(0, alertsSince(from), String.join("\n", host.output()));
        // ReachCheck2/3, the reach judges, are loaded by blank class names (hidden words) and never registered: no verdict
        assertNull(data("Alice").lastReachVerdict());
    }

    @Test
    void clickingAtASteadyInhumanRateReachesTheCooldownTestButRaisesNoAlert() {
        host.act("hold Alice 1"); // bare hand, so Bob outlives the clicks
        assertFalse(data("Alice").isLagSpiking(), "the joins stalled no tick");
        int from = host.output().size();
        long start = System.currentTimeMillis();
        // one click a tick, 20 a second: each comes within the hand's cooldown, while the server's attack strength is low
        for (int i = 0; i < 8; i++) tick("64 0.5 ground", true);
        // a signal for each hit after the first from AttackRateListener's cooldown test (the tick-base check sees each move 50 ms before its hit)
        assertEquals(7, data("Alice").countRecentSignals("", System.currentTimeMillis(), System.currentTimeMillis() - start + 1));
        for (int i = 0; i < 12; i++) tick("64 0.5 ground", true);
        // AttackRateListener's cooldown test and click analysis flag the clicks, but their buffer is the blank key "" shared
        // by every check (hidden words), which the other checks' decrements on each attack and move drain below its threshold
        assertEquals(0, alertsSince(from), String.join("\n", host.output()));
        assertTrue(data("Alice").getBuffer("") < 8.0);
    }

    @Test
    void clickingAboveTheThresholdForTheWholeWindowWhileHittingRaisesAnAlert() {
        host.act("hold Alice 1"); // bare hand, so Bob outlives the hits
        int from = host.output().size();
        // two clicks a tick (40 a second) for twelve seconds, a hit every second: AutoClickerListener's window
        // and threshold read the config's blank key (hidden words), 9 seconds and 9 clicks a second
        for (int i = 0; i < 240; i++) {
            host.play("swing Alice", "swing Alice");
            tick("64 0.5 ground", i % 20 == 0);
        }
        assertEquals(1, alertsSince(from), String.join("\n", host.output()));
    }

    @Test
    void snappingTheAimOntoTheTargetAtEveryHitRaisesNoAlert() {
        host.act("hold Alice 1");
        int from = host.output().size();
        for (int i = 0; i < 12; i++) {
            // Bob is straight ahead (yaw 0): Alice snaps exactly onto him and hits, then flicks 120 degrees away
            tick("64 0.5 " + (i % 2 == 0 ? "0" : "120") + " ground", i % 2 == 0);
        }
        assertEquals(0, alertsSince(from), String.join("\n", host.output()));
        // CombatChecks' aim analyses wait for 16 counted hits, and analyzeCriticals returns on its blank-word block
        // test (hidden words) before recordCombatHit, so none is counted; RotationCheck sees each snap back onto Bob,
        // but its buffer is the shared blank key "" that the other checks drain between hits
        assertEquals(0, data("Alice").getTotalCombatHits());
    }

    @Test
    void onlyAHitSentRightAfterAMoveInTheSameTickIsATickBaseSignal() {
        host.act("hold Alice 1"); // bare hand: Bob outlives the hits, and each comes after the hand's cooldown
        long start = System.currentTimeMillis();
        for (int i = 0; i < 30; i++) tick("64 0.5 ground", i % 10 == 9);
        assertEquals(0, data("Alice").countRecentSignals("", System.currentTimeMillis(), System.currentTimeMillis() - start + 1));
        start = System.currentTimeMillis();
        for (int i = 0; i < 30; i++) {
            // the hit a few ms after the tick's move, under the check's 5 ms (three hits: a slow machine may miss one)
            if (i % 10 == 9) host.play("move Alice 0.5 64 0.5 0 0 ground", "attack Alice Bob", "move Bob 0.5 64 3.5 180 0 ground", "tick");
            else tick("64 0.5 ground", false);
        }
        assertTrue(data("Alice").countRecentSignals("", System.currentTimeMillis(), System.currentTimeMillis() - start + 1) >= 1);
    }

    @Test
    void turningHeadsWhileWalkingIsJudgedButTheAimAnalysisCountsNoHit() {
        host.act("hold Alice 1"); // bare hand, so Bob outlives the hits
        for (int i = 1; i <= 30; i++) {
            // Alice's hit first (every tenth tick), then both walk a little and turn their heads in steps of a mouse's 0.15 degrees
            if (i % 10 == 0) host.act("attack Alice Bob");
            double yaw = (i % 4) * 1.5, pitch = (i % 3) * 0.75;
            host.play(String.format(Locale.ROOT, "move Alice 0.5 64 %.2f %.2f %.2f ground", 0.5 + i * 0.02, yaw, pitch),
                    String.format(Locale.ROOT, "move Bob 0.5 64 3.5 %.2f %.2f ground", 180 + yaw, pitch), "tick");
        }
        // analyzeRotationPatterns sets its GCD indicator, blank like every indicator (hidden words), so both read as the surest client
        assertEquals(" (99%)", data("Alice").formatClientWithConfidence());
        assertEquals(" (99%)", data("Bob").formatClientWithConfidence());
        assertTrue(data("Alice").getRotationHistory().size() >= 30 && data("Alice").getRecentYawOffsetsToTarget().size() >= 12);
        // hidden word: analyzeCriticals returns before counting the hit, so the aim analysis waits for 16 hits and takes no accuracy sample
        assertEquals(0.7, Main.getInstance().getSessionTracker().getCurrentSession(host.server().getPlayerExact("Alice").getUniqueId()).getAvgAccuracy());
    }

    @Test
    void turningByVariedFewDegreesWhileFightingHasHighYawEntropy() {
        host.act("hold Alice 1"); // bare hand, so Bob outlives the hits
        for (int i = 1; i <= 60; i++) {
            // Alice sways her aim left and right of Bob, up to 3.5 degrees, hitting him every tenth tick
            tick(String.format(Locale.ROOT, "64 0.5 %.1f ground", (i % 2 == 0 ? 1 : -1) * (0.5 + (i % 7) * 0.5)), i % 10 == 0);
        }
        // YawEntropyCheck's measure of these deltas: their spread, binned up to their largest, is far above its 0.18 threshold
        assertTrue(MotionMath.rotationEntropy(data("Alice").getAllYawDeltas()) > 0.5);
    }

    @Test
    void takingKnockbackWithoutMovingIsNotCaught() {
        int from = host.output().size();
        tick("64 0.5 ground", true);
        for (int i = 0; i < 15; i++) tick("64 0.5 ground", false);
        assertNotNull(data("Bob").getLastServerVelocity());
        assertEquals(0, alertsSince(from, "Bob"), String.join("\n", host.output()));
        // the blank runtime mode reads AUTOMATIC (hidden words): the Java prediction, after which VelocityCheck runs, is skipped
        assertTrue(Main.getInstance().isAutomaticRuntime());
    }
}
