package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Recordings: a flagged player's buffer saved by ReplayRecorder2, playback from the staff replays screen, and the
 * offline analysis. The replay folder's name is hidden (blank): recordings sit in the data folder itself.
 */
class ReplayTest {
    @TempDir
    Path serverDir;

    private static File recording(Main main, String prefix) {
        File[] files = main.getDataFolder().listFiles((d, n) -> n.startsWith(prefix));
        assertEquals(1, files.length);
        return files[0];
    }

    /** A player walks while recorded by ReplayRecorder (its only caller, GrimBridge's flag feed, needs Grim's API). */
    private static void record(Host host, Main main, String name, double step) {
        host.act("join " + name);
        main.getReplayManager().startRecording(Bukkit.getPlayer(name), "");
        for (int i = 0; i < 10; i++) {
            host.act("move " + name + " " + (0.5 + i * step) + " 64 0.5 ground");
            host.act("tick");
        }
        host.act("quit " + name);
        host.act("tick 3");
        for (int i = 0; i < 100 && main.getDataFolder().list((d, n) -> n.startsWith(name + "_")).length == 0; i++) {
            host.act("tick"); // saved asynchronously
        }
    }

    /**
     * Oversized sign text alerts; three alerts in four seconds make the buffer suspicious, saved when the player leaves.
     * The buffer runs from the join, so it holds the frames of the ticks before the first flag as well.
     */
    @Test
    void aFlaggedPlayersMovementIsSavedAsARecording() throws Exception {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("box -5 63 -5 5 63 5 STONE");
        host.act("join Bob");
        host.act("move Bob 1.5 64 0.5 ground");
        host.act("tick 10");
        for (int i = 0; i < 4; i++) host.act("sign Bob 1 64 1 " + "x".repeat(400));
        host.act("quit Bob");
        host.act("tick 4");
        File file = recording(main, "Bob_");
        ReplayAnalyzer.ReplayReport report = new ReplayAnalyzer().analyze(file);
        host.stop();
        assertTrue(file.getName().endsWith(".replay"));
        assertEquals("Bob", report.playerName);
        assertTrue(report.frameCount >= 5, "frames " + report.frameCount);
        assertEquals(3, report.alertActions);
    }

    /** A buffer saved while its player stays online is followed by a new one, which records the ticks before the next flags. */
    @Test
    void theBufferAfterASaveWhileOnlineHoldsTheFramesBeforeTheNextFlag() throws Exception {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("box -5 63 -5 5 63 5 STONE");
        host.act("join Bob");
        host.act("move Bob 1.5 64 0.5 ground");
        host.act("tick 10");
        for (int i = 0; i < 4; i++) host.act("sign Bob 1 64 1 " + "x".repeat(400));
        host.act("tick 70"); // the watchdog saves the buffer 3 s after the last flag
        assertEquals(1, main.getDataFolder().list((d, n) -> n.startsWith("Bob_")).length);
        host.act("tick 40");
        for (int i = 0; i < 4; i++) host.act("sign Bob 1 64 1 " + "x".repeat(400));
        host.act("quit Bob");
        host.act("tick 4");
        File[] files = main.getDataFolder().listFiles((d, n) -> n.startsWith("Bob_"));
        Arrays.sort(files);
        assertEquals(2, files.length);
        ReplayAnalyzer.ReplayReport report = new ReplayAnalyzer().analyze(files[1]);
        host.stop();
        assertTrue(report.frameCount >= 10, "frames " + report.frameCount);
    }

    /**
     * Staff open the recording from /nova, staff screen, replays screen. Every control item is named by a blank
     * hidden word, so each one toggles pause; the replay stops (restoring the viewer) when the viewer leaves.
     */
    @Test
    void staffPlayARecordingBackFromTheReplaysScreen() throws Exception {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("box -5 63 -5 5 63 5 STONE");
        record(host, main, "Bob", 0.2);
        host.act("join Alice op");
        host.act("hold Alice 3 DIAMOND");
        host.act("command Alice nova");
        host.act("click Alice 22");
        host.act("click Alice 22");
        host.act("click Alice 0");
        Player alice = Bukkit.getPlayer("Alice");
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        assertEquals(Material.BARRIER, alice.getInventory().getItem(8).getType());
        host.play("tick 5", "drop Alice", "swap Alice"); // the viewer's control items stay in hand
        host.act("use Alice");
        host.act("tick 5");
        host.act("quit Alice");
        host.stop();
        List<String> out = host.output();
        assertTrue(out.contains("[Alice] <- [AC] - Started playback for Bob"), String.join("\n", out));
        int start = out.indexOf("[Alice] actionbar Replay: Bob | 50% | Speed: 1.0");
        assertTrue(start > 0);
        assertEquals(out.get(start), out.get(start + 4));
        assertTrue(out.contains("[Alice] <- [AC] - Replay mode closed."));
        assertTrue(out.contains("[Alice] drop cancelled") && out.contains("[Alice] swap cancelled"), String.join("\n", out));
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertEquals(Material.DIAMOND, alice.getInventory().getItem(3).getType());
    }

    /**
     * Labels in the folder's labels.properties: Eve (4 blocks a tick) is caught, Carl (walking) is missed. /nova's
     * replay branch is keyed by a blank word (an empty first argument opens the main menu first), so the analysis
     * runs through ReplayAnalyzer's API.
     */
    @Test
    void theAnalysisReportsPrecisionAndRecallAndTheExportWritesTheDataSet() throws Exception {
        Host host = TestServer.start(serverDir);
        Main main = Main.getInstance();
        host.act("box -40 63 -5 40 63 5 STONE");
        record(host, main, "Bob", 0.2);
        record(host, main, "Eve", 4.0);
        record(host, main, "Carl", 0.2);
        host.act("join Alice op");
        host.act("command Alice nova replay suite");
        Files.writeString(main.getDataFolder().toPath().resolve("labels.properties"),
                recording(main, "Bob_").getName() + "=clean\n" + recording(main, "Eve_").getName() + "=suspicious\n"
                        + recording(main, "Carl_").getName() + "=suspicious\n", StandardCharsets.UTF_8);
        ReplayAnalyzer analyzer = new ReplayAnalyzer();
        ReplayAnalyzer.SuiteReport suite = analyzer.analyzeDirectory(main.getDataFolder());
        File dataset = analyzer.exportDataset(main.getDataFolder(), null);
        host.stop();
        assertTrue(host.output().stream().noneMatch(l -> l.contains("Files: ")), "/nova replay: its blank word routes to the help");
        assertEquals(3, suite.labeled);
        assertEquals(1, suite.truePositive);
        assertEquals(1, suite.trueNegative);
        assertEquals(1, suite.falseNegative);
        assertEquals(1.0, suite.precision(), 1e-9);
        assertEquals(0.5, suite.recall(), 1e-9);
        List<String> rows = Files.readAllLines(dataset.toPath());
        assertEquals(4, rows.size(), String.join("\n", rows));
        assertTrue(rows.stream().anyMatch(r -> r.startsWith(recording(main, "Eve_").getName() + ",Eve,suspicious,1,")));
    }
}
