/*
 * Throttles redstone updates per world, and explosions, entity spawns and hopper transfers per
 * chunk, by counting events in maps that a repeating timer wipes, so each limit applies within the
 * window between wipes. A second timer estimates server TPS and, while the dynamic option is on,
 * scales the redstone and explosion limits down from their configured values. Settings come from a
 * YAML file on construction and on reload, and each setter updates its flag and writes it straight
 * back to that file. Event handlers only read the current limits and counters.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;

public class LagLimiter implements Listener {

    private final Main plugin;

    /**
     * Starts at the 20.0 ceiling so the limits count as healthy until the monitor's first sample
     * replaces it.
     */
    private double currentTps = 20.0;

    private boolean redstoneLimiter;
    private boolean entityLimiter;
    private boolean explosionLimiter;
    private boolean dynamicLimiter;
    private boolean autoChunkClear;
    private boolean hopperThrottling;

    /**
     * The max fields are the limits the handlers actually enforce; the redstone and explosion ones
     * can be lowered by adjustLimits.
     */
    private int maxRedstoneUpdates;
    private int maxEntitiesPerChunk;
    private int maxItemsPerChunk;
    private int maxExplosionsPerChunk;
    /**
     * Base values from the config, kept apart so adjustLimits can always scale from them rather
     * than from an already reduced limit.
     */
    private int configuredRedstoneUpdates;
    private int configuredExplosionsPerChunk;

    private final File configFile;
    private FileConfiguration config;

    private final Map<UUID, Integer> redstoneCounts = new HashMap<>();
    private final Map<Chunk, Integer> explosionCounts = new HashMap<>();
    private final Map<Chunk, Integer> hopperCounts = new HashMap<>();
    /**
     * Per chunk, holds the monitor run number when the count was taken and the entity count at
     * that time.
     */
    private final Map<Chunk, long[]> entityCache = new HashMap<>();
    /**
     * Counts monitor runs, not server ticks, and so serves as the age reference for entityCache.
     */
    private long tickCount = 0;
    
    public LagLimiter(Main plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), new String(decryptString((""))));
        // Config is loaded before the timers start, so the dynamic flag and base limits exist
        // before the first adjustLimits call.
        loadConfig();
        startTpsMonitor();
        startCacheReset();
    }

    private void loadConfig() {
        // The bundled default is copied only when no file exists; the false argument keeps an
        // existing file from being overwritten.
        if (!configFile.exists()) {
            plugin.saveResource(new String(decryptString(("")))
, false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);

        redstoneLimiter = config.getBoolean(new String(decryptString(("")))
, true);
        entityLimiter = config.getBoolean(new String(decryptString(("")))
, true);
        explosionLimiter = config.getBoolean(new String(decryptString(("")))
, true);
        dynamicLimiter = config.getBoolean(new String(decryptString(("")))
, true);
        autoChunkClear = config.getBoolean(new String(decryptString(("")))
, true);
        hopperThrottling = config.getBoolean(new String(decryptString(("")))
, true);

        // Both fields get the same value here, so a reload resets any dynamic reduction until the
        // monitor next adjusts it.
        maxRedstoneUpdates = configuredRedstoneUpdates = config.getInt(new String(decryptString(("")))
, 120);
        maxEntitiesPerChunk = config.getInt(new String(decryptString(("")))
, 50);
        maxItemsPerChunk = config.getInt(new String(decryptString(("")))
, 30);
        maxExplosionsPerChunk = configuredExplosionsPerChunk = config.getInt(new String(decryptString(("")))
, 10);
    }

    /**
     * Saves the whole config, not just one key; if the write fails the warning is logged and the
     * new value still applies in memory.
     */
    private void saveSetting(String path, Object value) {
        config.set(path, value);
        try {
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, new String(decryptString(("")))
, e);
        }
    }

    private void startTpsMonitor() {
        EntityTeleporter.runTimer(plugin, new Runnable() {
            long lastRun = System.currentTimeMillis();

            @Override
            public void run() {
                tickCount++;
                long now = System.currentTimeMillis();
                // The formula treats each run as 20 ticks: 1000 ms between runs gives 20.0, and
                // 2000 ms gives 10.0. A delta of zero is skipped to avoid dividing by zero.
                long delta = now - lastRun;
                if (delta > 0) {
                    double tps = 20000.0 / delta;
                    currentTps = Math.min(20.0, tps);
                }
                lastRun = now;

                if (dynamicLimiter) {
                    adjustLimits();
                }
            }
        }, 20L, 20L);
    }

    private void adjustLimits() {
        // With a base of 120 redstone updates and 10 explosions, TPS below 10 gives 40 and 3, and
        // TPS below 15 gives 80 and 6. Multiplying before dividing limits rounding loss, but a
        // base of 3 explosions still gives 0 below 10 TPS, so every explosion is cancelled.
        if (currentTps < 10.0) {
            maxRedstoneUpdates = configuredRedstoneUpdates / 3;
            maxExplosionsPerChunk = configuredExplosionsPerChunk * 3 / 10;
        } else if (currentTps < 15.0) {
            maxRedstoneUpdates = configuredRedstoneUpdates * 2 / 3;
            maxExplosionsPerChunk = configuredExplosionsPerChunk * 6 / 10;
        } else {
            maxRedstoneUpdates = configuredRedstoneUpdates;
            maxExplosionsPerChunk = configuredExplosionsPerChunk;
        }
    }

    private void startCacheReset() {
        // Wiping every counter on each run turns all counts into per-window rates; without it,
        // limits would build up forever and block everything.
        EntityTeleporter.runTimer(plugin, () -> {
            redstoneCounts.clear();
            explosionCounts.clear();
            hopperCounts.clear();
            entityCache.clear();
        }, 20L, 20L);
    }

    /**
     * Rereads every setting and resets the effective limits to their configured bases.
     */
    public void reload() {
        loadConfig();
    }

    public double getCurrentTPS() {
        return currentTps;
    }

    // The TPS sampled by the monitor above (one sample a second, capped at 20)
    public double getTPS() {
        return currentTps;
    }

    public boolean isRedstoneLimiter() {
        return redstoneLimiter;
    }

    public void setRedstoneLimiter(boolean enabled) {
        this.redstoneLimiter = enabled;
        saveSetting(new String(decryptString(("")))
, enabled);
    }

    public boolean isEntityLimiter() {
        return entityLimiter;
    }

    public void setEntityLimiter(boolean enabled) {
        this.entityLimiter = enabled;
        saveSetting(new String(decryptString(("")))
, enabled);
    }

    public boolean isExplosionLimiter() {
        return explosionLimiter;
    }

    public void setExplosionLimiter(boolean enabled) {
        this.explosionLimiter = enabled;
        saveSetting(new String(decryptString(("")))
, enabled);
    }

    public boolean isDynamicLimiter() {
        return dynamicLimiter;
    }

    public void setDynamicLimiter(boolean enabled) {
        this.dynamicLimiter = enabled;
        saveSetting(new String(decryptString(("")))
, enabled);
    }

    public boolean isAutoChunkClear() {
        return autoChunkClear;
    }

    public void setAutoChunkClear(boolean enabled) {
        this.autoChunkClear = enabled;
        saveSetting(new String(decryptString(("")))
, enabled);
    }

    public boolean isHopperThrottling() {
        return hopperThrottling;
    }

    public void setHopperThrottling(boolean enabled) {
        this.hopperThrottling = enabled;
        saveSetting(new String(decryptString(("")))
, enabled);
    }

    public int getMaxRedstoneUpdates() {
        return maxRedstoneUpdates;
    }

    public int getMaxEntitiesPerChunk() {
        return maxEntitiesPerChunk;
    }

    public int getMaxItemsPerChunk() {
        return maxItemsPerChunk;
    }

    public int getMaxExplosionsPerChunk() {
        return maxExplosionsPerChunk;
    }

    /**
     * Removes dropped items, primed TNT and falling blocks in every loaded world, then reports the
     * total only to operators or players with the permission checked below.
     */
    public void clearLag() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Item || entity instanceof TNTPrimed || entity instanceof FallingBlock) {
                    entity.remove();
                    removed++;
                }
            }
        }
        String msg = plugin.getGradientPrefix() + " - Removed " + removed + " lag-causing entities.";
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.isOp() || player.hasPermission(new String(decryptString(("")))
)) {
                player.sendMessage(msg);
            }
        }
    }

    @EventHandler
    public void onRedstone(BlockRedstoneEvent event) {
        if (!redstoneLimiter) return;
        UUID worldUid = event.getBlock().getWorld().getUID();
        // The count is per world, not per chunk. Once it passes the limit, for example the 121st
        // update with a limit of 120, the block's new current is forced to 0.
        int count = redstoneCounts.getOrDefault(worldUid, 0) + 1;
        redstoneCounts.put(worldUid, count);
        if (count > maxRedstoneUpdates) {
            event.setNewCurrent(0);
        }
    }

    @EventHandler
    public void onExplode(EntityExplodeEvent event) {
        if (!explosionLimiter) return;
        Chunk chunk = event.getLocation().getChunk();
        int count = explosionCounts.getOrDefault(chunk, 0) + 1;
        explosionCounts.put(chunk, count);
        // Only explosions past the limit are cancelled. The hazard sweep runs on each extra
        // explosion in the window, not just the first.
        if (count > maxExplosionsPerChunk) {
            event.setCancelled(true);
            if (autoChunkClear) {
                clearChunkHazards(chunk);
            }
        }
    }

    @EventHandler
    public void onSpawn(EntitySpawnEvent event) {
        if (!entityLimiter) return;
        // Player spawns are never limited.
        if (event.getEntity() instanceof Player) return;

        Chunk chunk = event.getLocation().getChunk();
        long[] data = entityCache.get(chunk);
        int count;
        
        // Reuse the cached entity count while it is fresh and well below the limit
        if (data == null || tickCount - data[0] >= 5 || data[1] >= maxEntitiesPerChunk - 3) {
            count = chunk.getEntities().length;
            entityCache.put(chunk, new long[]{tickCount, count});
        } else {
            count = (int) data[1];
        }
        
        // Spawning is blocked only once the count exceeds the limit, so a chunk can reach the
        // limit plus whatever spawns between recounts.
        if (count > maxEntitiesPerChunk) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onHopper(InventoryMoveItemEvent event) {
        if (!hopperThrottling) return;
        // Only transfers out of a hopper are counted. Inventories with no location cannot be
        // mapped to a chunk and pass through.
        if (event.getSource().getType() != InventoryType.HOPPER) return;
        Location loc = event.getSource().getLocation();
        if (loc == null) return;
        Chunk chunk = loc.getChunk();
        int count = hopperCounts.getOrDefault(chunk, 0) + 1;
        hopperCounts.put(chunk, count);
        // This threshold is fixed and not affected by the config or the dynamic limiter: the 21st
        // hopper move in a chunk within a window is cancelled.
        if (count > 20) {
            event.setCancelled(true);
        }
    }

    
    /**
     * Removes the same entity types as clearLag, but only in one chunk and without any message.
     */
    private void clearChunkHazards(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof TNTPrimed || entity instanceof FallingBlock || entity instanceof Item) {
                entity.remove();
            }
        }
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String ciphertext) { byte[] data = Base64.getDecoder().decode(ciphertext); byte[] key = new byte[]{/* placeholder key */ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; for(int i = 0; i < data.length; i++) { data[i] ^= key[i % key.length]; } return data; }
}
