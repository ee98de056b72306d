package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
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

    private static int violations() {
        return Main.getInstance().getData(Bukkit.getPlayer("Steve")).getCheckViolationCounts()
                .values().stream().mapToInt(Integer::intValue).sum();
    }

    @Test
    void placingAndBreakingAtAHumanPaceRaisesNothing() throws InterruptedException {
        Host host = start();
        host.act("hold Steve 0 STONE 64");
        for (int i = 0; i < 5; i++) {
            host.act("place Steve 2 64 " + i + " STONE");
            Thread.sleep(300);
        }
        for (int i = 0; i < 5; i++) {
            host.act("break Steve 2 64 " + i);
            Thread.sleep(300);
        }
        assertEquals(Material.AIR, Bukkit.getWorlds().get(0).getBlockAt(2, 64, 4).getType());
        assertEquals(0, alerts(host), String.join("\n", host.output()));
        assertEquals(0, violations());
        host.stop();
    }

    @Test
    void scaffoldingBackwardsFasterThanAPlayerRaisesAnAlert() throws InterruptedException {
        Host host = start();
        host.act("block 0 69 0 STONE");
        host.act("move Steve 0.5 70 0.5 0 80 ground");
        host.act("hold Steve 0 STONE 64");
        // Facing south (+z), looking down, stepping north (-z) and placing the block under each new step.
        for (int i = 1; i <= 14; i++) {
            host.act("move Steve 0.5 70 " + (0.5 - i) + " 0 80 ground");
            host.act("place Steve 0 69 " + (-i) + " STONE");
            Thread.sleep(15);
        }
        assertTrue(alerts(host) > 0, String.join("\n", host.output()));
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
    void miningStraightToHiddenOresRaisesAnAlert() throws InterruptedException {
        Host host = start();
        // Diamond ores sealed in stone, twelve blocks apart; each is broken without any opening around it.
        for (int i = 0; i < 8; i++) host.act("block " + (i * 12) + " 20 5 DIAMOND_ORE");
        for (int i = 0; i < 8; i++) {
            host.act("move Steve " + (i * 12 + 0.5) + " 21 3.5 0 30 ground");
            host.act("break Steve " + (i * 12) + " 20 5");
            Thread.sleep(300);
        }
        assertTrue(alerts(host) > 0, String.join("\n", host.output()));
        host.stop();
    }

    @Test
    void emptyingAChestFasterThanAHandCanClickRaisesAnAlert() throws InterruptedException {
        Host host = start();
        Player steve = Bukkit.getPlayer("Steve");
        Inventory chest = Bukkit.createInventory(null, InventoryType.CHEST);
        for (int i = 0; i < 27; i++) chest.setItem(i, new ItemStack(Material.DIAMOND));
        steve.openInventory(chest);
        for (int i = 0; i < 12; i++) {
            host.act("click Steve " + i + " SHIFT_LEFT");
            Thread.sleep(10);
        }
        assertTrue(alerts(host) > 0, String.join("\n", host.output()));
        host.stop();
    }
}
