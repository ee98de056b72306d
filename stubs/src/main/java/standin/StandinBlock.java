// Stand-in host: a block position of an in-memory world (a live view: reads and writes go to the world's map).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.inventory.ItemStack;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x, y, z;

    StandinBlock(StandinWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public void setType(Material type) { world.setType(x, y, z, type); }
    @Override public void setType(Material type, boolean applyPhysics) { setType(type); }
    @Override public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }
    @Override public void setBlockData(BlockData data) { world.setData(x, y, z, data); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { setBlockData(data); }
    @Override public Block getRelative(int modX, int modY, int modZ) { return new StandinBlock(world, x + modX, y + modY, z + modZ); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face, 1); }
    @Override public Block getRelative(BlockFace face, int d) { return getRelative(face.getModX() * d, face.getModY() * d, face.getModZ() * d); }
    @Override public BlockFace getFace(Block block) {
        for (BlockFace f : BlockFace.values()) {
            if (x + f.getModX() == block.getX() && y + f.getModY() == block.getY() && z + f.getModZ() == block.getZ()) return f;
        }
        return null;
    }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Location getLocation(Location loc) {
        if (loc != null) { loc.setWorld(world); loc.setX(x); loc.setY(y); loc.setZ(z); loc.setYaw(0); loc.setPitch(0); }
        return loc;
    }
    @Override public Chunk getChunk() { return world.getChunkAt(this); }
    @Override public boolean isEmpty() { return getType().isAir(); }
    @Override public boolean isLiquid() { Material m = getType(); return m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN; }
    @Override public boolean isPassable() { return !getType().isSolid(); }
    @Override public boolean isSolid() { return getType().isSolid(); }
    /**
     * Always 15 here, unlike Bukkit, which returns the block's actual light level.
     */
    @Override public byte getLightLevel() { return 15; }
    /**
     * Fixed at 0.8 here, unlike Bukkit, which returns the temperature of the biome at this
     * position.
     */
    @Override public double getTemperature() { return 0.8; }

    @Override public BoundingBox getBoundingBox() {
        Material m = getType();
        if (!m.isSolid()) return new BoundingBox(x, y, z, x, y, z);
        BlockData d = world.dataAt(x, y, z);
        if (d instanceof Slab) {
            Slab.Type t = ((Slab) d).getType();
            if (t == Slab.Type.BOTTOM) return new BoundingBox(x, y, z, x + 1, y + 0.5, z + 1);
            if (t == Slab.Type.TOP) return new BoundingBox(x, y + 0.5, z, x + 1, y + 1, z + 1);
        }
        String n = m.name();
        if (n.endsWith("_CARPET")) return new BoundingBox(x, y, z, x + 1, y + 0.0625, z + 1);
        if (m == Material.SOUL_SAND || m == Material.MUD) return new BoundingBox(x, y, z, x + 1, y + 0.875, z + 1);
        if (m == Material.DIRT_PATH || m == Material.FARMLAND) return new BoundingBox(x, y, z, x + 1, y + 0.9375, z + 1);
        if (n.endsWith("_FENCE") || n.endsWith("_WALL") || n.endsWith("_FENCE_GATE")) return new BoundingBox(x, y, z, x + 1, y + 1.5, z + 1);
        return new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
    }

    @Override public VoxelShape getCollisionShape() {
        BoundingBox box = getBoundingBox();
        List<BoundingBox> boxes = new ArrayList<>();
        if (box.getVolume() > 0) {
            BlockData d = world.dataAt(x, y, z);
            if (d instanceof Stairs) {
                Stairs s = (Stairs) d;
                boolean top = s.getHalf() == Bisected.Half.TOP;
                boxes.add(top ? new BoundingBox(0, 0.5, 0, 1, 1, 1) : new BoundingBox(0, 0, 0, 1, 0.5, 1));
                double y0 = top ? 0 : 0.5, y1 = top ? 0.5 : 1;
                switch (s.getFacing()) {
                    case NORTH: boxes.add(new BoundingBox(0, y0, 0, 1, y1, 0.5)); break;
                    case SOUTH: boxes.add(new BoundingBox(0, y0, 0.5, 1, y1, 1)); break;
                    case WEST: boxes.add(new BoundingBox(0, y0, 0, 0.5, y1, 1)); break;
                    default: boxes.add(new BoundingBox(0.5, y0, 0, 1, y1, 1)); break;
                }
            } else {
                boxes.add(box.clone().shift(-x, -y, -z));
            }
        }
        return new VoxelShape() {
            @Override public Collection<BoundingBox> getBoundingBoxes() { List<BoundingBox> out = new ArrayList<>(); for (BoundingBox b : boxes) out.add(b.clone()); return out; }
            @Override public boolean overlaps(BoundingBox other) { for (BoundingBox b : boxes) if (b.overlaps(other)) return true; return false; }
        };
    }

    @Override public Collection<ItemStack> getDrops() {
        List<ItemStack> out = new ArrayList<>();
        Material m = getType();
        // Drops are just one item of the block's own material in this stub, unlike Bukkit, which
        // uses loot tables (stone gives cobblestone, for example).
        if (m.isItem() && !m.isAir() && m != Material.BEDROCK) out.add(new ItemStack(m));
        return out;
    }
    /**
     * Only sets the block to air here and spawns no items, unlike Bukkit, which drops the block's
     * items as if it were mined.
     */
    @Override public boolean breakNaturally() { if (isEmpty()) return false; setType(Material.AIR); return true; }
    @Override public BlockState getState() { return new StandinBlockState(this, world.dataAt(x, y, z).clone()); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof StandinBlock)) return false;
        StandinBlock b = (StandinBlock) o;
        return b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return (int) (StandinWorld.key(x, y, z) ^ world.hashCode()); }
    @Override public String toString() { return "CraftBlock{pos=" + x + "," + y + "," + z + ",type=" + getType() + "}"; }

    static final class StandinBlockState implements BlockState {
        private final StandinBlock block;
        private final BlockData data;
        StandinBlockState(StandinBlock block, BlockData data) { this.block = block; this.data = data; }
        @Override public Block getBlock() { return block; }
        @Override public Material getType() { return data.getMaterial(); }
        @Override public BlockData getBlockData() { return data.clone(); }
        @Override public World getWorld() { return block.getWorld(); }
        @Override public int getX() { return block.x; }
        @Override public int getY() { return block.y; }
        @Override public int getZ() { return block.z; }
        @Override public Location getLocation() { return block.getLocation(); }
    }
}
