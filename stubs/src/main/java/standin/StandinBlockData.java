// Stand-in host: block data of the in-memory server (material plus named states, printed as "minecraft:name[k=v,...]").
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

public class StandinBlockData implements BlockData {
    protected final Material material;
    protected TreeMap<String, String> states = new TreeMap<>();

    protected StandinBlockData(Material material) { this.material = material; }

    /**
     * Only slabs, stairs, water and lava get states in this stub; every other material gets plain
     * data with no states, unlike Bukkit, which gives each material its own states.
     */
    public static BlockData create(Material material) {
        String n = material.name();
        if (n.endsWith("_SLAB")) return new SlabData(material);
        if (n.endsWith("_STAIRS")) return new StairsData(material);
        if (material == Material.WATER || material == Material.LAVA) return new LevelledData(material);
        return new StandinBlockData(material);
    }

    @Override public Material getMaterial() { return material; }
    @Override public String getAsString() { return getAsString(false); }
    /**
     * hideUnspecified is ignored here and every state is printed, unlike Bukkit, where true hides
     * states that were not explicitly set.
     */
    @Override public String getAsString(boolean hideUnspecified) {
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        if (!states.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<String, String> e : states.entrySet()) {
                if (!first) sb.append(',');
                sb.append(e.getKey()).append('=').append(e.getValue());
                first = false;
            }
            sb.append(']');
        }
        return sb.toString();
    }
    @Override public StandinBlockData clone() {
        try {
            StandinBlockData c = (StandinBlockData) super.clone();
            c.states = new TreeMap<>(states);
            return c;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean matches(BlockData data) {
        if (data == null || data.getMaterial() != material) return false;
        if (!(data instanceof StandinBlockData)) return true;
        StandinBlockData o = (StandinBlockData) data;
        for (Map.Entry<String, String> e : o.states.entrySet()) if (!e.getValue().equals(states.get(e.getKey()))) return false;
        return true;
    }
    @Override public boolean equals(Object o) { return o instanceof StandinBlockData && ((StandinBlockData) o).material == material && ((StandinBlockData) o).states.equals(states); }
    @Override public int hashCode() { return material.hashCode() * 31 + states.hashCode(); }
    @Override public String toString() { return "CraftBlockData{" + getAsString() + "}"; }

    static String lower(Enum<?> e) { return e.name().toLowerCase(Locale.ROOT); }

    static final class SlabData extends StandinBlockData implements Slab {
        SlabData(Material m) { super(m); states.put("type", "bottom"); states.put("waterlogged", "false"); }
        @Override public Type getType() { return Type.valueOf(states.get("type").toUpperCase(Locale.ROOT)); }
        @Override public void setType(Type type) { states.put("type", lower(type)); }
        @Override public boolean isWaterlogged() { return Boolean.parseBoolean(states.get("waterlogged")); }
        @Override public void setWaterlogged(boolean w) { states.put("waterlogged", String.valueOf(w)); }
        @Override public SlabData clone() { return (SlabData) super.clone(); }
    }

    static final class StairsData extends StandinBlockData implements Stairs {
        StairsData(Material m) {
            super(m);
            states.put("facing", "north"); states.put("half", "bottom"); states.put("shape", "straight"); states.put("waterlogged", "false");
        }
        @Override public Shape getShape() { return Shape.valueOf(states.get("shape").toUpperCase(Locale.ROOT)); }
        @Override public void setShape(Shape shape) { states.put("shape", lower(shape)); }
        @Override public Half getHalf() { return Half.valueOf(states.get("half").toUpperCase(Locale.ROOT)); }
        @Override public void setHalf(Half half) { states.put("half", lower(half)); }
        @Override public BlockFace getFacing() { return BlockFace.valueOf(states.get("facing").toUpperCase(Locale.ROOT)); }
        @Override public void setFacing(BlockFace facing) {
            if (!facing.isCartesian() || facing == BlockFace.UP || facing == BlockFace.DOWN) throw new IllegalArgumentException("Invalid face " + facing);
            states.put("facing", lower(facing));
        }
        @Override public boolean isWaterlogged() { return Boolean.parseBoolean(states.get("waterlogged")); }
        @Override public void setWaterlogged(boolean w) { states.put("waterlogged", String.valueOf(w)); }
        @Override public StairsData clone() { return (StairsData) super.clone(); }
    }

    static final class LevelledData extends StandinBlockData implements Levelled {
        LevelledData(Material m) { super(m); states.put("level", "0"); }
        @Override public int getLevel() { return Integer.parseInt(states.get("level")); }
        @Override public void setLevel(int level) {
            if (level < 0 || level > getMaximumLevel()) throw new IllegalArgumentException("level out of range " + level);
            states.put("level", String.valueOf(level));
        }
        @Override public int getMaximumLevel() { return 15; }
        @Override public LevelledData clone() { return (LevelledData) super.clone(); }
    }
}
