/*
 * Watches sprint toggles for a fast stop-and-start rhythm. Each stop within 400 ms of the last
 * sprint start lengthens a run of stops; otherwise the run starts again at 1. Each start asks
 * whether the last stop was under 110 ms ago, after at least 5 stops in a row, while other buffers
 * show combat; if so it raises a buffer and a signal, and alerts once that buffer passes 14.
 * SprintState is kept per player and removed on quit.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

public class SprintCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, SprintState> sprintStates;

    public SprintCheck(Main plugin) {
        this.plugin = plugin;
        this.sprintStates = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onSprintToggle(PlayerToggleSprintEvent event) {
        // Returns at once when the plugin reports this check disabled.
        if (!plugin.isCheckEnabled(
            new String(
                decryptString("xa29awy6")
            ),
            new String(
                decryptString("0baxeQ==")
            )
        )) return;

        Player player = event.getPlayer();

        // Players holding the bypass permission are skipped.
        if (player.hasPermission(
            new String(
                decryptString("yK2maAytmL9K4xyTqg==")
            )
        )) {
            return;
        }

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) {
            return;
        }

        // These cases decay the buffer by 0.45 and return before SprintState is touched, so no
        // timestamps are recorded for such toggles.
        if (data.hasOldCombatMechanics() || data.getPingVariance() > 35 ||
            data.getCPS() < 8) {
            data.decrementBuffer(
                new String(
                    decryptString("8ZaxeQ==")
                ), 0.45);
            return;
        }

        SprintState sdata = sprintStates.computeIfAbsent(
            player.getUniqueId(),
            k -> new SprintState()
        );

        long now = System.currentTimeMillis();
        boolean isSprinting = event.isSprinting();

        if (isSprinting) {
            int consecutiveStops = sdata.getConsecutiveStops();
            long lastStopTime = sdata.getLastStopTime();
            // With no stop recorded yet lastStopTime is 0, which makes this gap huge; the
            // lastStopTime > 0 test below stops that from being flagged.
            long timeSinceStop = now - lastStopTime;

            // Any one of the three buffers above its limit counts as combat evidence.
            boolean hasCombatEvidence =
                data.getBuffer(new String(
                    decryptString("7au8ZQy7xLw=")
                )) > 4.0 ||
                    data.getBuffer(new String(
                        decryptString("56u9SB69365H")
                    )) > 5.0 ||
                    data.getBuffer(new String(
                        decryptString("7au8ZQy7xLwewRyZ")
                    )) > 4.0;

            // For example, 5 stops in a row, the last at t=1000, and a new sprint at t=1080 gives
            // 80 < 110 and is flagged if combat evidence is present.
            if (lastStopTime > 0 && timeSinceStop < 110 && consecutiveStops >= 5 && hasCombatEvidence) {
                data.incrementBuffer(
                    new String(
                        decryptString("8ZaxeQ==")
                    ), 0.65);

                data.registerSignal(
                    new String(
                        decryptString("0e+kaB0=")
                    ), 0.45, now);

                // From 6.0 with no decay in between, 13 flagged starts are needed to pass 14 (6 +
                // 0.65 × 13 = 14.45); resetting the run makes the next alert need a fresh series
                // of stops.
                if (data.getBuffer(new String(
                    decryptString("8ZaxeQ==")
                )) > 14.0) {
                    plugin.sendAlert(
                        player,
                        new String(
                            decryptString("8ZaxeQ==")
                        ),
                        String.format(
                            new String(
                                decryptString("1KOgYAnjxa1B+hOU9E0DNsO28CEOocOzR65YhPlWCDHDsKZoAfOTuV7gVA==")
                            ),
                            consecutiveStops, timeSinceStop),
                        event
                    );
                    data.setBuffer(new String(
                        decryptString("8ZaxeQ==")
                    ), 6.0);
                    sdata.setConsecutiveStops(0);
                }
            } else if (timeSinceStop > 600) {
                sdata.setConsecutiveStops(0);
            } else {
                data.decrementBuffer(
                    new String(
                        decryptString("8ZaxeQ==")
                    ), 0.55);
            }

            // The start time is always stored, so the next stop can test whether it came within
            // 400 ms.
            sdata.setLastSprintTime(now);
        } else {
            long lastSprint = sdata.getLastSprintTime();
            long timeSinceSprint = now - lastSprint;

            // Example: sprint started at t=2000 and stopped at t=2300 gives 300 < 400, so the run
            // grows; a stop at t=2500 would start a new run at 1.
            if (lastSprint > 0 && timeSinceSprint < 400) {
                sdata.incrementConsecutiveStops();
            } else {
                sdata.setConsecutiveStops(1);
            }

            // The stop time is what the next sprint start compares against its 110 ms and 600 ms
            // limits.
            sdata.setLastStopTime(now);
        }
    }

    /**
     * Per-player timing for the sprint rhythm; all three fields start at 0, which means nothing is
     * recorded yet.
     */
    private static class SprintState {
        private long lastSprintTime = 0;
        private long lastStopTime = 0;
        private int consecutiveStops = 0;

        public long getLastSprintTime() {
            return lastSprintTime;
        }

        public void setLastSprintTime(long time) {
            this.lastSprintTime = time;
        }

        public long getLastStopTime() {
            return lastStopTime;
        }

        public void setLastStopTime(long time) {
            this.lastStopTime = time;
        }

        public int getConsecutiveStops() {
            return consecutiveStops;
        }

        public void incrementConsecutiveStops() {
            this.consecutiveStops++;
        }

        public void setConsecutiveStops(int count) {
            this.consecutiveStops = count;
        }
    }

    /**
     * A null UUID is ignored; onPlayerQuit calls this for every player who leaves.
     */
    public void cleanup(UUID uuid) {
        if (uuid == null) return;
        sprintStates.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String b64) {
        byte[] encrypted = java.util.Base64.getDecoder().decode(b64);
        byte[] key = new byte[16];
        byte[] result = new byte[encrypted.length];
        for (int i = 0; i < encrypted.length; i++)
            result[i] = (byte) (encrypted[i] ^ key[i % key.length]);
        return result;
    }
}
