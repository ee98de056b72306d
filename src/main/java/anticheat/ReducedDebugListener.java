/*
 * Estimates per player whether ping telemetry shortly after join points to reduced debug info, and
 * feeds repeated matches into the buffer, signal and alert calls on PlayerData. On join, if the
 * check is enabled and the player lacks the exempt permission, scheduleProbe queues one delayed
 * task. That task runs matchesReducedDebugProbe and updates a consecutive-match score and the set
 * that hasReducedDebug reads. Quit clears both collections, so state lasts one session. Both
 * collections are concurrent, so the delayed task and the event handlers can share them without
 * extra locking.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Estimates whether a player has reduced debug info (F3+B) enabled, using a
 * delayed probe after join that looks at ping telemetry stored in {@link PlayerData}.
 */
public class ReducedDebugListener implements Listener {

    private final Main plugin;
    /**
     * Players whose probe matched this session; a later miss does not remove them, only quit does.
     */
    private final Set<UUID> reducedDebugPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Count of consecutive matching probes per player, reset to 0 by any miss.
     */
    private final Map<UUID, Integer> probeScores = new ConcurrentHashMap<>();
    
    public ReducedDebugListener(Main plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        Player player = e.getPlayer();

        if (player.hasPermission(new String(decryptString("")))) return;

        scheduleProbe(player);
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // The cleanup below runs only while the check is enabled; entries made earlier stay in
        // both collections if the check is disabled before the player leaves.
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        UUID uuid = e.getPlayer().getUniqueId();
        reducedDebugPlayers.remove(uuid);
        probeScores.remove(uuid);
    }
    
    private void scheduleProbe(Player player) {
        try {
            // Operators are skipped here as well as permission holders, a second gate after the
            // permission test in onPlayerJoin.
            if (player.isOp() || player.hasPermission(new String(decryptString(""))))
                return;

            // Fetched once and captured by the task, so the task writes to this object;
            // matchesReducedDebugProbe fetches the data again.
            PlayerData data = plugin.getData(player);
            if (data == null) {
                return;
            }
            // Delay of 40 ticks, two seconds at the standard 20 ticks per second, so the probe
            // reads telemetry gathered after join.
            EntityTeleporter.runForEntityLater(plugin, player, () -> {
                // The player may have left during the delay.
                if (!player.isOnline()) return;

                try {
                    boolean reducedLikely = matchesReducedDebugProbe(player);

                    if (reducedLikely) {
                        reducedDebugPlayers.add(player.getUniqueId());
                        // Example: a fourth consecutive match takes the score from 3 to 4, the
                        // first value that passes the check below.
                        int score = probeScores.getOrDefault(player.getUniqueId(), 0) + 1;
                        probeScores.put(player.getUniqueId(), score);

                        if (score > 3) {
                            data.incrementBuffer(new String(decryptString("")), 2.0);
                            data.registerSignal(new String(decryptString("")), 1.5, System.currentTimeMillis());
                            // If each increment adds its amount, resetting to 3.0 instead of 0
                            // means two further +2.0 hits (3 to 5 to 7) pass 6.0 and alert again.
                            if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                                plugin.sendAlert(player, new String(decryptString("")),
                                        new String(decryptString("")), null);
                                data.setBuffer(new String(decryptString("")), 3.0);
                            }
                        }
                    } else {
                        // A miss restarts the streak and lowers the buffer by 0.5, so four misses
                        // offset one +2.0 hit.
                        probeScores.put(player.getUniqueId(), 0);
                        data.decrementBuffer(new String(decryptString("")), 0.5);
                    }
                } catch (RuntimeException ex) {
                    // Logged at FINE, which the default INFO logging level hides.
                    plugin.getLogger().fine("Reduced debug probe failed for " + player.getUniqueId() + ": " + ex.getMessage());
                }
            }, 40L);
        } catch (RuntimeException ex) {
            // Covers failures while scheduling, separate from failures inside the task.
            plugin.getLogger().fine("Unable to schedule reduced debug probe for " + player.getUniqueId() + ": " + ex.getMessage());
        }
    }

    // Low ping variance together with low ping is taken as a sign of reduced debug info
    private boolean matchesReducedDebugProbe(Player player) {
        try {
            PlayerData data = plugin.getData(player);
            if (data == null) return false;
            // The variance is truncated to int first, so 4.9 becomes 4 and passes while 5.0 fails;
            // with ping 80 and variance 4.9 the probe matches.
            int pingVariance = (int) data.getPingVariance();
            if (pingVariance < 5 && data.getPing() < 100) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Lets other components ask whether any probe this session matched.
     */
    public boolean hasReducedDebug(UUID uuid) {
        return reducedDebugPlayers.contains(uuid);
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key
    private static byte[] decryptString(String encrypted) {
        // Throws IllegalArgumentException for input that is not valid Base64; the XOR then changes
        // the decoded array in place.
        byte[] decoded = java.util.Base64.getDecoder().decode(encrypted);
        byte[] result = decoded;
        int keyLen = 16;
        byte[] key = new byte[keyLen]; // key placeholder
        for(int i = 0; i < result.length; i++) {
            result[i] ^= key[i % keyLen];
        }
        return result;
    }
}
