// Stand-in for the Bukkit API's org.bukkit.util.BlockIterator (in-memory test server).
package org.bukkit.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;

/** Walks the blocks a ray passes through (3D DDA), in order. */
public class BlockIterator implements Iterator<Block> {
    /**
     * Every block is gathered in the constructor, whereas Bukkit's iterator works out the next
     * blocks lazily as iteration goes on.
     */
    private final List<Block> blocks = new ArrayList<>();
    private int index;

    public BlockIterator(World world, Vector start, Vector direction, double yOffset, int maxDistance) {
        Vector s = start.clone().add(new Vector(0, yOffset, 0));
        Vector d = direction.clone();
        if (d.lengthSquared() == 0) d = new Vector(0, 0, 1);
        d.normalize();
        // A maxDistance of zero or less becomes 100 blocks here; Bukkit treats zero as no limit.
        double max = maxDistance <= 0 ? 100 : maxDistance;
        int x = s.getBlockX(), y = s.getBlockY(), z = s.getBlockZ();
        int stepX = (int) Math.signum(d.getX()), stepY = (int) Math.signum(d.getY()), stepZ = (int) Math.signum(d.getZ());
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getX());
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getY());
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getZ());
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : ((stepX > 0 ? (x + 1 - s.getX()) : (s.getX() - x)) * tDeltaX);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : ((stepY > 0 ? (y + 1 - s.getY()) : (s.getY() - y)) * tDeltaY);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : ((stepZ > 0 ? (z + 1 - s.getZ()) : (s.getZ() - z)) * tDeltaZ);
        blocks.add(world.getBlockAt(x, y, z));
        while (true) {
            double t;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) { x += stepX; t = tMaxX; tMaxX += tDeltaX; }
            else if (tMaxY < tMaxZ) { y += stepY; t = tMaxY; tMaxY += tDeltaY; }
            else { z += stepZ; t = tMaxZ; tMaxZ += tDeltaZ; }
            if (t > max) break;
            blocks.add(world.getBlockAt(x, y, z));
        }
    }
    public BlockIterator(Location loc, double yOffset, int maxDistance) { this(loc.getWorld(), loc.toVector(), loc.getDirection(), yOffset, maxDistance); }
    public BlockIterator(Location loc, double yOffset) { this(loc, yOffset, 0); }
    public BlockIterator(Location loc) { this(loc, 0, 0); }
    public BlockIterator(LivingEntity entity, int maxDistance) { this(entity.getEyeLocation(), 0, maxDistance); }
    public BlockIterator(LivingEntity entity) { this(entity, 0); }

    @Override public boolean hasNext() { return index < blocks.size(); }
    @Override public Block next() { if (!hasNext()) throw new NoSuchElementException(); return blocks.get(index++); }
}
