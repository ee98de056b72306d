// Stand-in for the Bukkit API's org.bukkit.World (in-memory test server).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Declares only part of Bukkit's World methods and, unlike Bukkit's World, extends no other
 * interface such as Metadatable.
 */
public interface World {
    /**
     * Bukkit's Environment constants also carry numeric ids read through getId; these carry none.
     */
    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    String getName();
    UUID getUID();
    Environment getEnvironment();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Block getHighestBlockAt(int x, int z);
    Block getHighestBlockAt(Location location);
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(Location location);
    Chunk getChunkAt(int x, int z);
    Chunk getChunkAt(Location location);
    Chunk getChunkAt(Block block);
    boolean isChunkLoaded(int x, int z);
    boolean isChunkLoaded(Chunk chunk);
    Chunk[] getLoadedChunks();
    List<Entity> getEntities();
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);
    Collection<Entity> getNearbyEntities(BoundingBox box);
    Entity spawnEntity(Location location, EntityType type);
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    int getMinHeight();
    int getMaxHeight();
    long getTime();
    void setTime(long time);
    long getFullTime();
    WorldBorder getWorldBorder();
    <T> T getGameRuleValue(GameRule<T> rule);
    @Deprecated String getGameRuleValue(String rule);
    <T> boolean setGameRule(GameRule<T> rule, T value);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassable);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
