/*
 * Flags players who keep a high clicks-per-second rate across a time window while landing hits.
 * onEntityDamage reads the CPS from PlayerData and records timestamps of high-CPS hits in a
 * per-player CpsData. Only when those records span the configured window does it consult the
 * click-pattern buffers and the CPS margin, then alerts staff at most once per 10 seconds. A
 * repeating task started in the constructor pauses the check when server TPS drops and resumes it
 * on recovery. loadConfig reads thresholds at construction and again on reload.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class AutoClickerListener implements Listener {

    private final Main plugin;
    private final Map<UUID, CpsData> cpsData;

    
    private boolean enabled;
    private int highCpsThreshold;
    /**
     * Window length in milliseconds; the config value is in seconds, so the default 3 becomes
     * 3000.
     */
    private int windowMs;
    private boolean staffWarnEnabled;
    
    /**
     * Pausing happens below tpsPauseThreshold and resuming only at or above tpsResumeThreshold;
     * the gap between the defaults, 10.0 and 11.0, keeps the state from flipping on readings near
     * one value.
     */
    private double tpsPauseThreshold;   
    private double tpsResumeThreshold;  

    /**
     * Written by the timer task and read by the damage handler, hence volatile.
     */
    private volatile boolean pausedDueToLowTps = false;

    public AutoClickerListener(Main plugin) {
        this.plugin = plugin;
        this.cpsData = new ConcurrentHashMap<>();
        loadConfig();
        // Runs updateTpsPause repeatedly, passing 20L as both delay and period.
        EntityTeleporter.runTimer(plugin, this::updateTpsPause, 20L, 20L);
    }

    
    private void loadConfig() {
        enabled = plugin.getConfig().getBoolean(new String(decryptString("")), true);
        highCpsThreshold = plugin.getConfig().getInt(new String(decryptString("")), 20);
        windowMs = plugin.getConfig().getInt(new String(decryptString("")), 3) * 1000;
        staffWarnEnabled = plugin.getConfig().getBoolean(new String(decryptString("")), true);
        tpsPauseThreshold = plugin.getConfig().getDouble(new String(decryptString("")), 10.0);
        tpsResumeThreshold = plugin.getConfig().getDouble(new String(decryptString("")), 11.0);
        // These two keys are set to false in the in-memory config after reading; nothing here
        // saves the file.
        plugin.getConfig().set(new String(decryptString("")), false);
        plugin.getConfig().set(new String(decryptString("")), false);
    }

    
    public void reload() {
        loadConfig();
    }

    public boolean isPausedDueToLowTps() {
        return pausedDueToLowTps;
    }

    
    /**
     * Does nothing while the check is disabled or no TPS monitor exists, leaving the paused flag
     * as it was.
     */
    private void updateTpsPause() {
        if (!enabled || plugin.getTpsMonitor() == null) return;
        double tps = plugin.getTpsMonitor().getTPS();
        if (!pausedDueToLowTps && tps < tpsPauseThreshold) {
            pausedDueToLowTps = true;
            plugin.getLogger().info("[NovaAC] AutoClicker alert paused due to server TPS ("
                    + String.format(new String(decryptString("")), tps) + ")");
        } else if (pausedDueToLowTps && tps >= tpsResumeThreshold) {
            pausedDueToLowTps = false;
            plugin.getLogger().info("[NovaAC] AutoClicker alert resumed due to server TPS ("
                    + String.format(new String(decryptString("")), tps) + ")");
        }
    }

    /**
     * Handle entity damage events to track high CPS periods
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // MONITOR priority with ignoreCancelled means this runs after other handlers and only for
        // hits that were not cancelled.
        if (!enabled || pausedDueToLowTps) return;

        if (!(event.getDamager() instanceof Player)) return;

        Player player = (Player) event.getDamager();
        PlayerData playerData = plugin.getData(player);
        if (playerData == null) return;

        
        int currentCPS = playerData.getCPS();

        UUID playerUuid = player.getUniqueId();
        CpsData cpsData = this.cpsData.computeIfAbsent(playerUuid, k -> new CpsData());
        long now = System.currentTimeMillis();

        
        // High-CPS hits add a timestamp. Any other hit trims records older than windowMs, capping
        // the span at windowMs so a sustained run has to rebuild.
        if (currentCPS > highCpsThreshold) {
            cpsData.addHighCPSRecord(now);
        } else {
            
            cpsData.removeOldRecords(now - windowMs);
        }

        
        // Example with a 3000 ms window: records at 0, 1000 and 3200 give a span of 3200 at now =
        // 3200, so checking continues; only records from the last 15 seconds count.
        if (cpsData.getHighCPSDuration(now, 15000) < windowMs) {
            return;
        }

        
        
        boolean isRobotic = playerData.getBuffer(new String(decryptString(""))) >= 6.0
                || playerData.getBuffer(new String(decryptString(""))) >= 8.0;

        // Either pattern buffer at its limit, or a CPS at least 4 over the threshold (24 with the
        // default 20), qualifies.
        if ((isRobotic || currentCPS >= (highCpsThreshold + 4))) {
            
            // lastStaffWarning starts at 0, so the first qualifying hit warns and later ones wait
            // 10 seconds. The alert is sent with a null event.
            if (staffWarnEnabled && !cpsData.hasWarnedStaffRecently(now, 10000)) {
                String pattern = isRobotic ? new String(decryptString("")) : new String(decryptString(""));
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), pattern, currentCPS, highCpsThreshold),
                        null);
                cpsData.setLastStaffWarning(now);
            }
        }
    }

    
    /**
     * Drops one player's window and warning time, so that player's next hit starts fresh.
     */
    public void resetPlayerData(UUID playerUuid) {
        cpsData.remove(playerUuid);
    }

    
    public void resetAllData() {
        cpsData.clear();
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String encrypted) 
    {
        byte[] data = Base64.getDecoder().decode(encrypted);
        // placeholder key
        byte[] key = new byte[] {
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
        };
        
        for (int i = 0; i < data.length; i++) 
        {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        
        return data;
    }

    private static class CpsData {
        private final List<Long> highCpsRecords;
        private long lastStaffWarning;

        CpsData() {
            this.highCpsRecords = new ArrayList<>();
            this.lastStaffWarning = 0;
        }

        /**
         * Each add also prunes records older than 15 seconds before the new timestamp, keeping the
         * list to that span.
         */
        void addHighCPSRecord(long timestamp) {
            highCpsRecords.add(timestamp);
            
            removeOldRecords(timestamp - 15000);
        }
        void removeOldRecords(long cutoffTime) {
            highCpsRecords.removeIf(record -> record < cutoffTime);
        }
        /**
         * Records are appended in time order, so the first entry is the oldest and now minus it is
         * the span; an empty list gives 0.
         */
        long getHighCPSDuration(long now, int windowMs) {
            removeOldRecords(now - windowMs);
            if (highCpsRecords.isEmpty()) {
                return 0;
            }
            return now - highCpsRecords.get(0);
        }
        boolean hasWarnedStaffRecently(long now, long cooldownMs) {
            return (now - lastStaffWarning) < cooldownMs;
        }
        void setLastStaffWarning(long timestamp) {
            this.lastStaffWarning = timestamp;
        }
    }
}
