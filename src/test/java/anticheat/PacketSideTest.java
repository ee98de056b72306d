package anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alpha.novaac.Main;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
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

    /** Moves in place a tick at a time for {@code ticks} ticks (32 end the join grace). */
    private void standOutTheGrace(int ticks) {
        Location at = host.position("Steve");
        for (int i = 0; i < ticks; i++) host.play("move Steve " + at.getX() + " " + at.getY() + " " + at.getZ(), "tick");
    }

    private List<String> alertsAbout(String name, int from) {
        List<String> out = host.output();
        return out.subList(from, out.size()).stream().filter(l -> l.startsWith("[Admin] <- ") && l.contains(name)).toList();
    }

    /**
     * Hidden word: PacketRateCheck adds its flag to the shared blank buffer, and on the same flying packet the
     * elytra/inventory-move check (checkElytraMovement) takes about 2 off it, so a flood never alerts (the rate check
     * itself also stands down while the wall-clock TPS reads below 19.5).
     */
    @Test
    void aMovementFloodNeverFillsTheSharedBuffer() {
        host = TestServer.start(serverDir);
        host.play("join Admin op", "join Steve");
        PlayerData data = Main.getInstance().getData(Bukkit.getPlayer("Steve"));
        standOutTheGrace(52);
        assertTrue(data.getTimeSinceTeleport() >= 2_500 && !data.isTeleportExempt() && !data.isLagSpiking());
        int from = host.output().size();
        Location at = host.position("Steve");
        for (int i = 0; i < 110; i++) host.act("move Steve " + at.getX() + " " + at.getY() + " " + at.getZ());
        assertEquals(0.0, data.getBuffer(""));
        assertEquals(List.of(), alertsAbout("Steve", from));
    }

    /**
     * Hidden word: TimerCheck2 returns on {@code getConfig().getBoolean("", true)}, and the AutoClickerListener's
     * {@code set("", false)} at start makes that false, so a client sending moves every 20 ms is never timed.
     */
    @Test
    void aFastClockIsNeverTimed() {
        host = TestServer.start(serverDir);
        host.play("join Admin op", "join Steve");
        PlayerData data = Main.getInstance().getData(Bukkit.getPlayer("Steve"));
        standOutTheGrace(32);
        Location at = host.position("Steve");
        for (int i = 0; i < 16; i++) {
            for (int m = 0; m < 2 + i % 2; m++) host.act("move Steve " + at.getX() + " " + at.getY() + " " + at.getZ());
            host.act("tick");
        }
        assertFalse(Main.getInstance().getConfig().getBoolean("", true));
        assertEquals(List.of(), data.getTimerSamples());
    }

    /** Past the join grace, a flying packet 8 blocks above the last one is an impossible jump: staff are alerted. */
    @Test
    void anExtremeTeleportInOnePacketIsAlerted() {
        host = TestServer.start(serverDir);
        host.play("join Admin op", "join Steve");
        standOutTheGrace(32);
        int from = host.output().size();
        Location at = host.position("Steve");
        host.act("move Steve " + at.getX() + " " + (at.getY() + 8) + " " + at.getZ() + " air");
        assertEquals(1, alertsAbout("Steve", from).size(), String.join("\n", host.output()));
    }

    /**
     * Hidden word: a minecraft:brand message is taken by the always-true PLAYER_INPUT branch (it reads as
     * declared input) and never reaches the plugin-message branch, so the brand never becomes the client type.
     */
    @Test
    void aBrandMessageIsReadAsInputNotAsTheClientType() {
        host = TestServer.start(serverDir);
        host.act("join Steve");
        PlayerData data = Main.getInstance().getData(Bukkit.getPlayer("Steve"));
        String before = data.getClientType();
        assertFalse(data.hasDeclaredInput());
        host.act("brand Steve fabric");
        assertTrue(data.hasDeclaredInput());
        assertEquals(before, data.getClientType());
    }

    /** The registry's place, break and rotation lists (empty by default) and its packet checks hear the player. */
    @Test
    void placesBreaksRotationsAndHitsReachTheRegistrysChecks() {
        host = TestServer.start(serverDir);
        host.play("join Steve", "join Bob");
        PlayerData data = Main.getInstance().getData(Bukkit.getPlayer("Steve"));
        List<String> heard = new ArrayList<>();
        data.checks().register(new Check(data) {
            public String name() { return ""; }
            public String category() { return ""; }
            public Evidence evidence() { return Evidence.SOFT; }
            public void onRotation(TrafficContext ctx) { heard.add("rotation"); }
            public void onBlockPlace(TrafficContext ctx, Object wrapper) { heard.add("place"); }
            public void onBlockBreak(TrafficContext ctx, Object wrapper) { heard.add("break"); }
            public void onPacket(TrafficContext ctx, PacketKind kind, Object wrapper) {
                if (wrapper instanceof EntityDamageByEntityEvent) heard.add("hit");
            }
        });
        host.play("look Steve 90 10", "place Steve 2 64 2 STONE", "break Steve 2 64 2", "attack Steve Bob");
        // the dig's start and finish packets are both breaks
        assertEquals(List.of("rotation", "place", "break", "break", "hit"), heard);
    }

    /** A rotation packet with a huge (finite) yaw is wrapped to an angle, not stepped down 360 at a time. */
    @Test
    void aHugeYawInALookPacketIsHandledAtOnce() {
        host = TestServer.start(serverDir);
        host.play("join Steve", "move Steve 0.5 64 1.0");
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> host.play("look Steve 1e20 0", "tick"));
        assertEquals(1e20f, Bukkit.getPlayer("Steve").getLocation().getYaw());
    }

    /** An attack packet has ClientDetector time it against the last move packet, which classifies the client. */
    @Test
    void anAttackRightAfterAMoveClassifiesTheClient() {
        host = TestServer.start(serverDir);
        host.play("join Steve", "join Bob");
        PlayerData data = Main.getInstance().getData(Bukkit.getPlayer("Steve"));
        assertEquals(" (0%)", data.formatClientWithConfidence());
        host.play("move Steve 0.5 64 0.5 ground", "attack Steve Bob");
        assertEquals(" (99%)", data.formatClientWithConfidence());
    }
}
