// Stand-in for the Bukkit API's org.bukkit.block.Block (in-memory test server).
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/**
 * Declares only part of Bukkit's Block methods and, unlike Bukkit's Block, extends no interface
 * such as Metadatable.
 */
public interface Block {
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    Block getRelative(int modX, int modY, int modZ);
    Block getRelative(BlockFace face);
    Block getRelative(BlockFace face, int distance);
    BlockFace getFace(Block block);
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Location getLocation(Location loc);
    Chunk getChunk();
    boolean isEmpty();
    boolean isLiquid();
    boolean isPassable();
    boolean isSolid();
    byte getLightLevel();
    double getTemperature();
    BoundingBox getBoundingBox();
    org.bukkit.util.VoxelShape getCollisionShape();
    Collection<ItemStack> getDrops();
    boolean breakNaturally();
    BlockState getState();
}
