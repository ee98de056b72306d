/*
 * Reports plugin usage to bStats. The constructor registers a Metrics instance and a set of charts
 * whose value callbacks read server, JVM and config properties or the counters held here. Other
 * code feeds those counters through addFlag, addPunishment, addKick and addBan. Charts read the
 * counters only when Metrics requests values, so counts accumulate from construction for the life
 * of the object. The counters are atomics and the per-check map is concurrent because flags may be
 * added while a chart callback is copying them.
 */
package anticheat;

import com.alpha.novaac.Main;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.DrilldownPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;

public class ViolationMetrics implements Listener {
    private final Main plugin;
    private final Metrics metrics;
    /**
     * Flag count per check name, keyed exactly as passed to addFlag; the category charts lowercase
     * the keys only when reading them.
     */
    private final Map<String, AtomicInteger> flagCounts = new ConcurrentHashMap<>();
    /**
     * Sum of all addFlag calls; it matches the sum of the flagCounts values whenever no addFlag is
     * in progress.
     */
    private final AtomicInteger totalFlags = new AtomicInteger(0);
    private final AtomicInteger punishments = new AtomicInteger(0);
    private final AtomicInteger kicks = new AtomicInteger(0);
    private final AtomicInteger bans = new AtomicInteger(0);

    public ViolationMetrics(Main plugin) {
        this.plugin = plugin;
        // The bStats id this plugin reports under.
        int pluginId = 31002;
        this.metrics = new Metrics(plugin, pluginId);
        this.metrics.addCustomChart(new SimplePie(new String(decryptString("")), () -> Main.VERSION));
        // Keeps only the part of Bukkit.getVersion() before the first match of the split argument,
        // which split treats as a regular expression.
        this.metrics.addCustomChart(new SimplePie(new String(decryptString("")), () -> Bukkit.getVersion().split(new String(decryptString(""))) [0]));
        // The checks run in order and the first match returns; a version matching none falls
        // through to the last label.
        this.metrics.addCustomChart(new SimplePie(new String(decryptString("")), () -> {
            String version = Bukkit.getVersion();
            if (version.contains(new String(decryptString("")))) return new String(decryptString(""));
            if (version.contains(new String(decryptString("")))) return new String(decryptString(""));
            if (version.contains(new String(decryptString("")))) return new String(decryptString(""));
            return new String(decryptString(""));
        }));
        this.metrics.addCustomChart(new SimplePie(new String(decryptString("")), () -> {
            // Reads a system property and keeps the text before the first match of the split
            // argument.
            String javaVersion = System.getProperty(new String(decryptString("")));
            return javaVersion.split(new String(decryptString("")))[0];
        }));
        this.metrics.addCustomChart(new SimplePie(new String(decryptString("")), () -> {
            // The OS name is lowercased before the ordered contains checks; the first match wins,
            // otherwise the final label is returned.
            String os = System.getProperty(new String(decryptString(""))).toLowerCase();
            if (os.contains(new String(decryptString("")))) return new String(decryptString(""));
            if (os.contains(new String(decryptString("")))) return new String(decryptString(""));
            if (os.contains(new String(decryptString("")))) return new String(decryptString(""));
            return new String(decryptString(""));
        }));
        this.metrics.addCustomChart(new SimplePie(new String(decryptString("")), () -> {
            // Only whether the named plugin is enabled matters here.
            boolean hasFloodgate = Bukkit.getPluginManager().isPluginEnabled(new String(decryptString("")));
            return hasFloodgate ? new String(decryptString("")) : new String(decryptString(""));
        }));
        this.metrics.addCustomChart(new SimplePie(new String(decryptString("")), () -> {
            // Two flags give four outcomes: both, PacketEvents only, ProtocolLib only, neither.
            // They are tested in that order so the both case is not shadowed by either single
            // case.
            boolean hasPacketEvents = plugin.isUsingPacketEvents();
            boolean hasProtocolLib = Bukkit.getPluginManager().isPluginEnabled(new String(decryptString("")));
            
            if (hasPacketEvents && hasProtocolLib) return new String(decryptString(""));
            if (hasPacketEvents) return new String(decryptString(""));
            if (hasProtocolLib) return new String(decryptString(""));
            return new String(decryptString("")); 
        }));
        this.metrics.addCustomChart(new AdvancedPie(new String(decryptString("")), () -> {
            // Copies each counter into a plain map at collection time, giving the chart a
            // snapshot; a flag added during the loop may or may not be included.
            Map<String, Integer> valueMap = new HashMap<>();
            for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
                valueMap.put(entry.getKey(), entry.getValue().get());
            }
            return valueMap;
        }));
        // These four line charts report running totals since construction; nothing in this class
        // resets them.
        this.metrics.addCustomChart(new SingleLineChart(new String(decryptString("")), () -> totalFlags.get()));
        this.metrics.addCustomChart(new SingleLineChart(new String(decryptString("")), () -> punishments.get()));
        this.metrics.addCustomChart(new SingleLineChart(new String(decryptString("")), () -> kicks.get()));
        this.metrics.addCustomChart(new SingleLineChart(new String(decryptString("")), () -> bans.get()));
        this.metrics.addCustomChart(new DrilldownPie(new String(decryptString("")), () -> {
            Map<String, Map<String, Integer>> map = new HashMap<>();
            // Buckets the online count as 0, 1 to 10, 11 to 25, 26 to 50, 51 to 100, or above 100;
            // for example, 30 players fall into the 26 to 50 bucket.
            int playerCount = Bukkit.getOnlinePlayers().size();
            String range;
            if (playerCount == 0) {
                range = new String(decryptString(""));
            } else if (playerCount <= 10) {
                range = new String(decryptString(""));
            } else if (playerCount <= 25) {
                range = new String(decryptString(""));
            } else if (playerCount <= 50) {
                range = new String(decryptString(""));
            } else if (playerCount <= 100) {
                range = new String(decryptString(""));
            } else {
                range = new String(decryptString(""));
            }
            // The drilldown holds a single inner entry under the chosen bucket: the exact player
            // count with weight 1.
            Map<String, Integer> entry = new HashMap<>();
            entry.put(String.valueOf(playerCount), 1);
            map.put(range, entry);
            return map;
        }));
        this.metrics.addCustomChart(new SimplePie(new String(decryptString("")), () -> {
            // Sums flag counts into three groups by substrings of the lowercased check name. A
            // name matching several groups counts only toward the first one tested, and names
            // matching none are left out of this chart.
            int movementFlags = 0;
            int combatFlags = 0;
            int blockFlags = 0;
            for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
                String checkName = entry.getKey().toLowerCase();
                int count = entry.getValue().get();
                if (checkName.contains(new String(decryptString(""))) || checkName.contains(new String(decryptString(""))) || 
                    checkName.contains(new String(decryptString(""))) || checkName.contains(new String(decryptString("")))) {
                    movementFlags += count;
                } else if (checkName.contains(new String(decryptString(""))) || checkName.contains(new String(decryptString(""))) || 
                          checkName.contains(new String(decryptString("")))) {
                    combatFlags += count;
                } else if (checkName.contains(new String(decryptString(""))) || checkName.contains(new String(decryptString("")))) {
                    blockFlags += count;
                }
            }
            
            // A group's label is returned only if its count is strictly greater than both others;
            // any tie for the top, including all zeros, gets the fallback label. Example: movement
            // 5, combat 5, block 2 is a tie and falls through.
            if (movementFlags > combatFlags && movementFlags > blockFlags) return new String(decryptString(""));
            if (combatFlags > movementFlags && combatFlags > blockFlags) return new String(decryptString(""));
            if (blockFlags > movementFlags && blockFlags > combatFlags) return new String(decryptString(""));
            return new String(decryptString("")); 
        }));
        this.metrics.addCustomChart(new AdvancedPie(new String(decryptString("")), () -> {
            Map<String, Integer> categoryMap = new HashMap<>();
            // Uses the same matching order as the chart above, but unmatched names go to the other
            // bucket, so every flag is counted exactly once.
            int movement = 0, combat = 0, world = 0, other = 0;
            for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
                String checkName = entry.getKey().toLowerCase();
                int count = entry.getValue().get();
                if (checkName.contains(new String(decryptString(""))) || checkName.contains(new String(decryptString(""))) || 
                    checkName.contains(new String(decryptString(""))) || checkName.contains(new String(decryptString("")))) {
                    movement += count;
                } else if (checkName.contains(new String(decryptString(""))) || checkName.contains(new String(decryptString(""))) || 
                          checkName.contains(new String(decryptString("")))) {
                    combat += count;
                } else if (checkName.contains(new String(decryptString(""))) || checkName.contains(new String(decryptString("")))) {
                    world += count;
                } else {
                    other += count;
                }
            }
            // All four categories are put even when their count is zero.
            categoryMap.put(new String(decryptString("")), movement);
            categoryMap.put(new String(decryptString("")), combat);
            categoryMap.put(new String(decryptString("")), world);
            categoryMap.put(new String(decryptString("")), other);
            return categoryMap;
        }));
        this.metrics.addCustomChart(new SingleLineChart(new String(decryptString("")), () -> Bukkit.getOnlinePlayers().size()));
        // Reports one of two labels from a boolean config entry, treating an absent key as false.
        this.metrics.addCustomChart(new SimplePie(new String(decryptString("")), () -> plugin.getConfig().getBoolean(new String(decryptString("")), false) ? new String(decryptString("")) : new String(decryptString("")) ));
        this.metrics.addCustomChart(new SimplePie(new String(decryptString("")), () -> {
            // Maps a numeric config preset, defaulting to 1 when absent, to a label; values
            // outside 0 to 3 take the default label.
            int preset = plugin.getConfig().getInt(new String(decryptString("")), 1);
            switch (preset) {
                case 0: return new String(decryptString(""));
                case 1: return new String(decryptString(""));
                case 2: return new String(decryptString(""));
                case 3: return new String(decryptString(""));
                default: return new String(decryptString(""));
            }
        }));
    }

    /**
     * Increments the total first, then the per-check counter, creating it at zero on first use;
     * computeIfAbsent on the concurrent map stops two first flags for the same check from each
     * creating a separate counter.
     */
    public void addFlag(String checkName) {
        totalFlags.incrementAndGet();
        this.flagCounts.computeIfAbsent(checkName, k -> new AtomicInteger(0)).incrementAndGet();
    }

    public void addPunishment() {
        punishments.incrementAndGet();
    }

    public void addKick() {
        kicks.incrementAndGet();
    }

    public void addBan() {
        bans.incrementAndGet();
    }

    // Base64-decodes the input and XORs it with a fixed 16-byte key.
    private static byte[] decryptString(String encryptedData) {
        byte[] data = Base64.getDecoder().decode(encryptedData);
        byte[] key = new byte[]{
            0x3E, (byte)0x8C, (byte)0xC1, 0x0E, 0x6C, (byte)0x8A, 0x38, (byte)0x85,
            (byte)0xB0, 0x1A, 0x40, (byte)0xC6, 0x39, 0x44, (byte)0x83, (byte)0xD6
        };
        // Index i uses key[i % 16], so the key repeats every 16 bytes; byte 16 is XORed with
        // key[0].
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
