package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Block, world and inventory checks, from the server loading the plugin: staff (Admin, op) are told of
 * each alert as "[Admin] <- ... Steve ..." (check names are hidden words, so alerts carry a blank name).
 */
class BlockInventoryTest {
    @TempDir
    Path serverDir;

    private Host start() {
        Host host = TestServer.start(serverDir);
        host.act("join Admin op");
        host.act("join Steve");
        return host;
    }

    private static long alerts(Host host) {
        List<String> out = host.output();
        return out.stream().filter(l -> l.startsWith("[Admin] <- ") && l.contains("Steve")).count();
    }

    /** Moves in place a tick at a time until the join grace (aged by movement packets) has ended, with no lag spike. */
    private static void settle(Host host, String at) {
        for (int i = 0; i < 32; i++) host.play("move Steve " + at + " ground", "tick");
        assertFalse(data().isTeleportExempt());
    }

    private static PlayerData data() {
        return Main.getInstance().getData(Bukkit.getPlayer("Steve"));
    }

    private static int violations() {
        return Main.getInstance().getData(Bukkit.getPlayer("Steve")).getCheckViolationCounts()
                .values().stream().mapToInt(Integer::intValue).sum();
    }

    @Test
    void placingAndBreakingAtAHumanPaceRaisesNothing() {
        Host host = start();
        host.act("hold Steve 0 STONE 64");
        settle(host, "0.5 64 0.5 -90 20");
        // Past the grace the fast-place and scaffold checks run on every place: a block every 300 ms, moving meanwhile
        // (three within 500 ms would already count for the bed-rush check, whose blank bed name matches every block)
        for (int i = 0; i < 3; i++) {
            host.act("place Steve 2 64 " + i + " STONE");
            for (int t = 0; t < 6; t++) { host.play("move Steve 0.5 64 0.5 -90 20 ground", "tick"); }
        }
        for (int i = 0; i < 3; i++) {
            host.act("break Steve 2 64 " + i);
            for (int t = 0; t < 4; t++) { host.play("move Steve 0.5 64 0.5 -90 20 ground", "tick"); }
        }
        assertEquals(Material.AIR, Bukkit.getWorlds().get(0).getBlockAt(2, 64, 2).getType());
        assertEquals(2, data().getPlaceIntervals().size());
        assertTrue(data().getPlaceIntervals().stream().allMatch(ms -> ms >= 200), "" + data().getPlaceIntervals());
        assertFalse(data().isLagSpiking());
        assertEquals(0, alerts(host), String.join("\n", host.output()));
        assertEquals(0, violations());
        host.stop();
    }

    @Test
    void placingThreeBlocksWithinHalfASecondAtABuildersPaceRaisesNothing() {
        Host host = start();
        host.act("hold Steve 0 STONE 64");
        settle(host, "0.5 64 0.5 -90 20");
        // a block every 200 ms: three within the bed-rush check's 500 ms, whose blank bed name matches every block
        for (int i = 0; i < 3; i++) {
            host.act("place Steve 2 64 " + i + " STONE");
            for (int t = 0; t < 4; t++) { host.play("move Steve 0.5 64 0.5 -90 20 ground", "tick"); }
        }
        assertEquals(Material.STONE, Bukkit.getWorlds().get(0).getBlockAt(2, 64, 2).getType());
        assertEquals(0, violations());
        host.stop();
    }

    @Test
    void scaffoldingBackwardsFasterThanAPlayerRaisesAnAlert() {
        Host host = start();
        host.act("block 0 69 0 STONE");
        host.act("hold Steve 0 STONE 64");
        settle(host, "0.5 70 0.5 0 10");
        // Facing south (+z) and looking ahead, stepping north (-z) in the air, a block under each step every tick.
        // BlockCheckListener's scaffold place-angle check flags (a block placed below while looking away); its alerts
        // carry the place event, so none sets him back to the ground, and the bed-rush check, whose blank bed name
        // matches every block, finds no bed's sides covered and stays under its score. The fast-place counter,
        // FastBuildCheck and the scaffold patterns share the blank buffer key with the place checks after them, which
        // drain it each place; the patterns also need a horizontal speed, which stays 0 while the packet pipeline takes
        // the moves (ScaffoldCheck runs after the Java prediction, skipped in the hidden runtime mode).
        for (int i = 1; i <= 12; i++) {
            host.act("move Steve 0.5 70 " + (0.5 - i) + " 0 10 air");
            host.act("place Steve 0 69 " + (-i) + " STONE");
            host.act("tick");
        }
        assertTrue(alerts(host) > 0, String.join("\n", host.output()));
        assertFalse(host.output().contains("[Steve] teleport 0.5 64 0.5"), String.join("\n", host.output()));
        host.stop();
    }

    @Test
    void breakingHardBlocksFasterThanTheirHardnessAllowsRaisesAnAlert() {
        Host host = start();
        for (int i = 0; i < 12; i++) host.act("break Steve " + i + " 63 2");
        assertTrue(alerts(host) > 0, String.join("\n", host.output()));
        host.stop();
    }

    @Test
    void miningStraightToHiddenOresRaisesAnAlert() {
        Host host = start();
        // Diamond ores sealed in stone, twelve blocks apart; each is broken without any opening around it.
        for (int i = 0; i < 8; i++) host.act("block " + (i * 12) + " 20 5 DIAMOND_ORE");
        for (int i = 0; i < 8; i++) {
            host.act("move Steve " + (i * 12 + 0.5) + " 21 3.5 0 30 ground");
            host.act("break Steve " + (i * 12) + " 20 5");
            host.act("tick 6");
        }
        assertTrue(alerts(host) > 0, String.join("\n", host.output()));
        host.stop();
    }

    @Test
    void miningOresAlongATunnelAboveTheirLayerIsNoDepthMatch() {
        Host host = start();
        host.act("box -2 40 0 20 41 0 AIR");
        settle(host, "0.5 40 0.5 -90 30");
        // Four diamonds and four iron ores in the tunnel's wall at y=40, each dug for half a second: every one lies
        // outside the layer that OreXrayCheck's depth test expects (its blank ore names all read as the first, y 8 to 22)
        for (int i = 0; i < 8; i++) {
            host.act("block " + (i * 2) + " 40 1 " + (i < 4 ? "DIAMOND_ORE" : "IRON_ORE"));
            host.act("move Steve " + (i * 2 + 0.5) + " 40 0.5 0 30 ground");
            host.act("dig Steve " + (i * 2) + " 40 1");
            host.act("tick 10");
            host.act("break Steve " + (i * 2) + " 40 1");
        }
        // no ratio of depth matches is scored on the (shared blank) buffer
        assertEquals(0.0, data().getBuffer(""));
        assertEquals(0, alerts(host), String.join("\n", host.output()));
        host.stop();
    }

    @Test
    void replacingARespawnAnchorASecondAfterTheOtherRaisesNothing() {
        Host host = start();
        settle(host, "0.5 64 0.5 -90 20");
        host.act("hold Steve 0 RESPAWN_ANCHOR 64");
        host.act("place Steve 2 64 0 RESPAWN_ANCHOR");
        host.act("hold Steve 1 GLOWSTONE 64");
        host.play("interact Steve 2 64 0", "interact Steve 2 64 0", "hold Steve 0");
        host.act("tick 20");
        host.act("place Steve 2 64 1 RESPAWN_ANCHOR");
        // the first anchor broken and placed again, a second apart each time: a re-placed anchor is the newest one
        for (int i = 0; i < 3; i++) {
            host.act("tick 20");
            host.act("break Steve 2 64 0");
            host.act("tick 20");
            host.act("place Steve 2 64 0 RESPAWN_ANCHOR");
        }
        assertEquals(0, violations());
        assertEquals(0, alerts(host), String.join("\n", host.output()));
        host.stop();
    }

    @Test
    void emptyingAChestFasterThanAHandCanClickRaisesAnAlert() {
        Host host = start();
        host.act("block 2 64 0 CHEST");
        Inventory chest = ((standin.StandinWorld) Bukkit.getWorlds().get(0)).containerAt(2, 64, 0);
        for (int i = 0; i < 27; i++) chest.setItem(i, new ItemStack(Material.DIAMOND));
        host.act("open Steve 2 64 0");
        assertEquals(InventoryType.CHEST, data().getPlayer().getOpenInventory().getTopInventory().getType());
        for (int i = 0; i < 12; i++) host.act("click Steve " + i + " SHIFT_LEFT");
        assertTrue(alerts(host) > 0, String.join("\n", host.output()));
        // The alerts are InventoryClickCheck's click rate: FastLootCheck's packet path is cut by a blank-word branch
        // in PacketListenerImpl, so its quick-move tracker never judged a run
        assertEquals(0.0, data().getContainerClickTracker().lastMedian());
        host.stop();
    }

    @Test
    void breakingABlockThroughAWallRaisesNothing() {
        Host host = start();
        host.act("box 2 64 -1 2 66 2 STONE");
        settle(host, "0.5 64 0.5 -90 10");
        // Blocks behind the wall, broken from the top face the dig names: BlockInteractCheck's line of sight skips
        // every material its blank names call passable, so the wall never blocks it and no ghost or ray flag follows.
        for (int z = 0; z < 2; z++) {
            host.act("break Steve 3 64 " + z);
            for (int t = 0; t < 4; t++) { host.play("move Steve 0.5 64 0.5 -90 10 ground", "tick"); }
        }
        assertEquals(Material.AIR, Bukkit.getWorlds().get(0).getBlockAt(3, 64, 1).getType());
        assertEquals(Material.STONE, Bukkit.getWorlds().get(0).getBlockAt(2, 65, 0).getType());
        assertEquals(0, alerts(host), String.join("\n", host.output()));
        host.stop();
    }

    /** After a burst of five crystal uses in one tick, uses four ticks apart are timed on themselves, not on the burst. */
    @Test
    void crystalUsesAfterABurstAreNotScoredInhuman() {
        Host host = start();
        host.act("hold Steve 0 END_CRYSTAL 64");
        for (int i = 0; i < 5; i++) host.act("use Steve");
        for (int i = 0; i < 5; i++) host.play("tick 4", "use Steve");
        assertTrue(host.output().stream().noneMatch(l -> l.contains("inhuman crystal speed")), String.join("\n", host.output()));
        host.stop();
    }

    @Test
    void rightClickingBlocksFarBeyondReachRaisesAnAlert() {
        Host host = start();
        settle(host, "0.5 64 0.5 0 0");
        for (int i = 0; i < 3; i++) host.act("interact Steve 0 63 10");
        assertTrue(alerts(host) > 0, String.join("\n", host.output()));
        host.stop();
    }

    @Test
    void aClickBeyondReachAfterARejoinIsCountedAfresh() {
        Host host = start();
        settle(host, "0.5 64 0.5 0 0");
        for (int i = 0; i < 5; i++) host.play("interact Steve 0 63 6", "tick 5");
        host.play("quit Steve", "join Steve");
        settle(host, "0.5 64 0.5 0 0");
        long before = alerts(host);
        // one long click in the new session is no sixth of BlockInteractCheck's reach count
        host.play("interact Steve 0 63 6", "tick 5");
        assertEquals(before, alerts(host), String.join("\n", host.output()));
        host.stop();
    }

    @Test
    void eatingFasterThanEatingTakesRaisesAnAlert() {
        Host host = start();
        settle(host, "0.5 64 0.5 0 0");
        host.act("hold Steve 1 COOKED_BEEF 16");
        for (int i = 0; i < 4; i++) {
            host.act("eat Steve");
        }
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[Admin] <- ") && l.contains("rapid consume chain (")),
                String.join("\n", host.output()));
        // FastEatCheck's names are not blank, so the bedrock-only mode keeps it off: the eat start that the slot
        // switch set is never cleared by it
        assertTrue(data().getEatStartTime() > 0);
        host.stop();
    }
}
