// Stand-in for the Bukkit API's org.bukkit.block.BlockState (in-memory test server).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();
    Material getType();
    BlockData getBlockData();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
}
