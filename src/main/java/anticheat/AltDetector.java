/*
 * Records, for each player UUID, every IP address the player joined from with the time it was last
 * seen, and keeps those records in a YAML data file. On each join it looks for other recorded
 * players who used the same IP within the last 30 days. For each such pair, both players'
 * BehaviorMonitor baselines are scaled into vectors and compared. A small enough distance logs a
 * suspect line and feeds a PlayerData buffer that sends an alert once it passes 5. Join, quit and
 * cleanup share the in-memory map and the loaded config, and every save writes into the config
 * object that loading creates.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class AltDetector {
    private final Main plugin;
    private final BehaviorMonitor sessionTracker;
    /**
     * A ConcurrentHashMap, so checkAlts can iterate it while entries are added or removed without
     * a ConcurrentModificationException.
     */
    private final Map<UUID, IpHistory> histories;
    private final File dataFile;
    /**
     * Holds the whole data file; each save sets one player's section in it and then writes the
     * full file back.
     */
    private FileConfiguration config;

    /**
     * Only IP sightings within this many days count, both when pruning on load and when matching
     * on join.
     */
    private static final long RETENTION_DAYS = 30;
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Distances below this count as alt-like; the logged similarity is 1 minus the distance, so a
     * match always reports a similarity above 0.65.
     */
    private static final double ALT_SIMILARITY_THRESHOLD = 0.35;

    public AltDetector(Main plugin, BehaviorMonitor sessionTracker) {
        this.plugin = plugin;
        this.sessionTracker = sessionTracker;
        this.histories = new ConcurrentHashMap<>();
        this.dataFile = DataPaths.dataFile(plugin, new String(decryptString("")));
        // Fills histories from disk, dropping sightings older than the retention window.
        loadHistories();
    }

    public void onPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        InetAddress addr = player.getAddress().getAddress();
        String ip = addr.getHostAddress();
        long now = System.currentTimeMillis();

        // Stores the join IP with the current time, overwriting any earlier timestamp for that IP,
        // and writes the player's entries to disk before comparing.
        IpHistory history = histories.computeIfAbsent(uuid, k -> new IpHistory());
        history.addIp(ip, now);
        saveHistory(uuid, history);

        // Runs after the history is stored; checkAlts skips the player's own UUID, so the fresh
        // entry never matches itself.
        checkAlts(player, ip, now);
    }

    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        IpHistory history = histories.get(uuid);
        // Only persists; the entry stays in memory, so players who join later are still compared
        // against this one.
        if (history != null) saveHistory(uuid, history);
    }

    /**
     * A candidate must have used the same IP within the last 30 days, and both players need
     * baselines that report enough data.
     */
    private void checkAlts(Player player, String currentIp, long now) {
        UUID currentUuid = player.getUniqueId();
        BehaviorMonitor.PlayerBaseline currentBaseline = sessionTracker.getBaseline(currentUuid);
        // Without a usable baseline for the joining player nothing can be compared, so the whole
        // scan is skipped.
        if (currentBaseline == null || !currentBaseline.hasEnoughData()) return;

        for (Map.Entry<UUID, IpHistory> entry : histories.entrySet()) {
            UUID otherUuid = entry.getKey();
            if (otherUuid.equals(currentUuid)) continue;

            IpHistory otherHistory = entry.getValue();
            // The cutoff is now minus 30 days, and only the other player's latest timestamp for
            // this exact IP string is checked.
            if (!otherHistory.hasSharedIp(currentIp, now - RETENTION_DAYS * ONE_DAY_MILLIS)) continue;

            BehaviorMonitor.PlayerBaseline otherBaseline = sessionTracker.getBaseline(otherUuid);
            if (otherBaseline == null || !otherBaseline.hasEnoughData()) continue;

            double distance = baselineDistance(currentBaseline, otherBaseline);
            if (distance < ALT_SIMILARITY_THRESHOLD) {
                String otherName = plugin.getServer().getOfflinePlayer(otherUuid).getName();
                // Falls back to the first 8 characters of the UUID when the server has no name for
                // that player.
                if (otherName == null) otherName = otherUuid.toString().substring(0, 8);

                plugin.getLogger().info("Alt suspect detected: " + player.getName() +
                        " shares IP with " + otherName + " (similarity=" + String.format(new String(decryptString("")), 1.0 - distance) + ")");

                PlayerData data = plugin.getData(player);
                if (data != null) {
                    // Each match adds 2 to a named buffer; once the buffer read back exceeds 5, an
                    // alert is sent and the buffer is set to 2.
                    data.incrementBuffer(new String(decryptString("")), 2.0);
                    if (data.getBuffer(new String(decryptString(""))) > 5) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), otherName, 1.0 - distance), null);
                        data.setBuffer(new String(decryptString("")), 2.0);
                    }
                }
            }
        }
    }

    /**
     * Scales five averages into 0..1 over fixed ranges (cps 0–20, rotation 0–50, accuracy 0–1,
     * place interval 50–500, break delta 100–1000). It returns the root-mean-square difference, so
     * the result also lies in 0..1.
     */
    private double baselineDistance(BehaviorMonitor.PlayerBaseline b1, BehaviorMonitor.PlayerBaseline b2) {
        double[] v1 = new double[]{
                normalize(b1.getAvgCps(), 0, 20),
                normalize(b1.getAvgRotation(), 0, 50),
                normalize(b1.getAvgAccuracy(), 0, 1),
                normalize(b1.getAvgPlaceInterval(), 50, 500),
                normalize(b1.getAvgBreakDelta(), 100, 1000)
        };
        double[] v2 = new double[]{
                normalize(b2.getAvgCps(), 0, 20),
                normalize(b2.getAvgRotation(), 0, 50),
                normalize(b2.getAvgAccuracy(), 0, 1),
                normalize(b2.getAvgPlaceInterval(), 50, 500),
                normalize(b2.getAvgBreakDelta(), 100, 1000)
        };

        double sum = 0.0;
        for (int i = 0; i < v1.length; i++) {
            double diff = v1[i] - v2[i];
            sum += diff * diff;
        }
        // Example: vectors that differ by 0.5 in cps and 0.5 in rotation give sqrt(0.5/5) ≈ 0.316,
        // which is a match. One axis differing by 0.8 gives sqrt(0.64/5) ≈ 0.358, which is not.
        return Math.sqrt(sum / v1.length);
    }

    /**
     * Values outside the range are clamped to its ends; for example, cps 25 on 0..20 gives 1.0,
     * and place interval 275 on 50..500 gives 0.5.
     */
    private double normalize(double value, double min, double max) {
        double normalized = (value - min) / (max - min);
        return Math.max(0.0, Math.min(1.0, normalized));
    }

    private void loadHistories() {
        // Creates an empty file on first run; if that fails, the method returns before config is
        // loaded.
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning(new String(decryptString("")));
                return;
            }
        }

        config = YamlConfiguration.loadConfiguration(dataFile);
        long now = System.currentTimeMillis();
        long cutoff = now - RETENTION_DAYS * ONE_DAY_MILLIS;

        // Top-level keys are player UUIDs; a key that is not a UUID, or whose section fails to
        // load, throws and is skipped.
        for (String key : config.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                IpHistory history = IpHistory.fromConfig(config, key);
                // Prunes stale sightings, so they neither match nor get written back the next time
                // this player is saved.
                history.lastSeen.entrySet().removeIf(e -> e.getValue() < cutoff);
                histories.put(uuid, history);
            } catch (Exception ignored) {
            }
        }
    }

    private void saveHistory(UUID uuid, IpHistory history) {
        String path = uuid.toString();
        // Replaces the player's section with a copy of the IP-to-time map, so pruned sightings
        // also leave the file.
        config.set(path + "", history.getIpEntries());
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning(new String(decryptString("")));
        }
    }

    /**
     * Latest join time per IP string for one player.
     */
    public static class IpHistory {
        private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();

        public void addIp(String ip, long timestamp) {
            lastSeen.put(ip, timestamp);
        }

        public boolean hasSharedIp(String ip, long since) {
            Long ts = lastSeen.get(ip);
            return ts != null && ts >= since;
        }

        public Map<String, Long> getIpEntries() {
            // Returns a copy, so serializing it is not affected by concurrent updates to lastSeen.
            return new HashMap<>(lastSeen);
        }

        /**
         * Rebuilds a history from the player's section. YAML may load numbers as Integer or Long,
         * so both are accepted and any other value type is ignored.
         */
        public static IpHistory fromConfig(FileConfiguration config, String path) {
            IpHistory history = new IpHistory();
            ConfigurationSection section = config.getConfigurationSection(path + "");
            // A missing section yields an empty history.
            if (section == null) return history;
            Map<String, Object> entries = section.getValues(false);
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                if (e.getValue() instanceof Long) {
                    history.lastSeen.put(e.getKey(), (Long) e.getValue());
                } else if (e.getValue() instanceof Integer) {
                    history.lastSeen.put(e.getKey(), ((Integer) e.getValue()).longValue());
                }
            }
            return history;
        }
    }

    /**
     * Unlike quit, this removes the player from memory after saving, so they stop being a
     * candidate in later scans until the file is reloaded.
     */
    public void cleanup(UUID uuid) {
        IpHistory history = histories.remove(uuid);
        if (history != null) saveHistory(uuid, history);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String encrypted) {
        byte[] decoded = Base64.getDecoder().decode(encrypted);
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
        byte[] result = new byte[decoded.length];
        for (int i = 0; i < decoded.length; i++) result[i] = (byte) (decoded[i] ^ key[i % key.length]);
        return result;
    }
}
