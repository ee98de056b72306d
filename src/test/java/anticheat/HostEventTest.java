/*
 * Drives a started test server through scripted player actions and checks that the plugin's
 * listeners react to them. The events covered are the command list sent at join, lag limits on
 * explosions, redstone and hoppers, boat riding, totem pops, anvil renames, client keys and
 * riptides, and tool switches while digging. Each test gets a fresh server, started before it and
 * stopped after it, with Admin and Steve already online. Assertions read either the host's output
 * lines or the plugin-side data for Steve, which can only be looked up while Steve is online.
 */
package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The host events the plugin's listeners wait for, as the runner's actions fire them: Steve plays, Admin (op) watches. */
class HostEventTest {
    /**
     * JUnit gives each test method a new empty directory, so server files written by one test
     * never reach the next.
     */
    @TempDir
    Path serverDir;
    Host host;

    @BeforeEach
    void start() {
        host = TestServer.start(serverDir);
        // Admin joins first, so Admin's command-list line comes before Steve's in the output.
        host.play("join Admin op", "join Steve");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Looks the data up again on each call rather than caching it, so every assertion reads the
     * current record.
     */
    private PlayerData steve() {
        return Main.getInstance().getData(Bukkit.getPlayer("Steve"));
    }

    /**
     * Counts every output line that contains the text anywhere in it, so a short text can match
     * more lines than intended.
     */
    private long lines(String text) {
        return host.output().stream().filter(l -> l.contains(text)).count();
    }

    /** Stands in place a tick at a time until the join grace has worn off. */
    private void settle() {
        for (int i = 0; i < 32; i++) host.play("move Steve 0.5 64 0.5 ground", "tick");
    }

    @Test
    void theCommandListSentAtTheJoinReachesTheProbeListenerWhichThrowsOnItsBlankSeparator() {
        // staff are let be; for anyone else the listener cuts each command at a blank separator (hidden word) and throws,
        // so the list goes out as the server made it
        assertEquals(List.of("[Admin] commands: nova anticheat:nova", "[Steve] commands: nova anticheat:nova"),
                host.output().stream().filter(l -> l.contains("] commands:")).toList());
        assertEquals(1, lines("Could not pass event PlayerCommandSendEvent to anticheat v1.0 (java.lang.StringIndexOutOfBoundsException"));
    }

    @Test
    void lagLimiterCancelsExplosionsRedstoneAndHopperMovesPastTheirLimits() {
        // Eleven explosions at x 0 to 10: only the last, at x 10, is cancelled, so ten pass before
        // the limit.
        for (int i = 0; i < 11; i++) host.act("explode " + i + " 40 8");
        assertEquals(11, lines("[explode] "));
        assertEquals(List.of("[explode] 10 40 8: cancelled"), host.output().stream().filter(l -> l.endsWith("cancelled")).toList());
        // Of 121 pulses at one spot, the first 120 keep current 15 and the 121st is set to 0.
        for (int i = 0; i < 121; i++) host.act("redstone 0 63 0 0 15");
        assertEquals(120, lines("[redstone] 0 63 0: current 15"));
        assertEquals(1, lines("[redstone] 0 63 0: current 0"));
        host.play("block 8 65 8 HOPPER", "block 8 64 8 CHEST", "hold Steve 3 DIAMOND 30", "open Steve 8 65 8", "click Steve 35 SHIFT_LEFT", "close Steve");
        // Twenty-one transfer attempts: twenty move a diamond and the twenty-first is cancelled.
        for (int i = 0; i < 21; i++) host.act("hopper 8 65 8");
        assertEquals(20, lines("[hopper] 8 65 8: moved DIAMOND"));
        assertEquals(1, lines("[hopper] 8 65 8: cancelled"));
    }

    @Test
    void mountingRidingAndLeavingABoatReachTheVehicleListeners() {
        settle();
        host.act("spawn BOAT 2 64 0.5");
        // Reads the entity id from the spawn line, which must be the newest output line.
        int boat = Integer.parseInt(host.output().get(host.output().size() - 1).replace("[spawn] BOAT ", ""));
        host.act("mount Steve " + boat);
        // Five rides 0.3 blocks apart, from x 2.3 to 3.5, with one tick between them.
        for (int i = 1; i <= 5; i++) host.play("ride Steve " + (2 + i * 0.3) + " 64 0.5", "tick");
        assertTrue(steve().isRidingVehicle(), "VehicleMoveCheck hands each vehicle move to the vehicle processor");
        host.act("dismount Steve");
        assertFalse(steve().isRidingVehicle());
        // The exit time is measured against the wall clock, so it must fall within the last five
        // seconds.
        assertTrue(System.currentTimeMillis() - steve().getLastVehicleExitTime() < 5_000L);
    }

    @Test
    void aTotemPopReachesTheDispatcherWhoseTotemCheckIsOffUnderItsHiddenName() {
        host.play("hold Steve 0 TOTEM_OF_UNDYING", "damage Steve 30");
        assertEquals(1, lines("[Steve] totem of undying used"));
        // Health left at 1.0 after 30 damage shows the totem saved the player.
        assertEquals(1.0, Bukkit.getPlayer("Steve").getHealth());
        // TotemRefillCheck's category and name are hidden words no setting enables, so the dispatcher passes it by
        TotemRefillCheck totem = new TotemRefillCheck(Main.getInstance());
        assertFalse(Main.getInstance().isCheckEnabled(totem.getCategory(), totem.getCheckName()));
        assertEquals(0L, steve().getLastTotemPopTime());
    }

    @Test
    void anOversizedAnvilRenameLeavesNoResult() {
        host.play("block 5 64 5 ANVIL", "hold Steve 0 NAME_TAG", "open Steve 5 64 5", "click Steve 30 SHIFT_LEFT");
        host.act("anvil Steve short");
        assertEquals(1, lines("[Steve] anvil result: NAME_TAG \"short\""));
        host.act("anvil Steve " + "x".repeat(300));
        assertEquals(1, lines("[Steve] anvil result: none"));
    }

    @Test
    void theClientsKeysAndARiptideReachTheMovementListeners() {
        host.act("input Steve forward sprint");
        assertTrue(steve().hasDeclaredInput() && steve().isLastDeclaredForward());
        host.play("hold Steve 0 TRIDENT", "riptide Steve");
        assertTrue(System.currentTimeMillis() - steve().getLastRiptideTime() < 5_000L);
    }

    @Test
    void aToolSwitchWhileDiggingIsWeighedByTheToolSwitchListener() {
        settle();
        host.play("hold Steve 1 DIAMOND_PICKAXE", "dig Steve 1 63 1");
        assertTrue(steve().isDigging());
        // Reads the count before the switch so that only the one signal added by the switch is
        // compared.
        long before = steve().countRecentSignals("", System.currentTimeMillis(), 60_000L);
        host.play("hold Steve 0", "hold Steve 1"); // back to the pickaxe within 50 ms
        assertEquals(before + 1, steve().countRecentSignals("", System.currentTimeMillis(), 60_000L));
        host.act("break Steve 1 63 1");
        // The block is air, so the signal from the switch did not stop the dig.
        assertEquals(Material.AIR, Bukkit.getWorlds().get(0).getBlockAt(1, 63, 1).getType());
    }
}
