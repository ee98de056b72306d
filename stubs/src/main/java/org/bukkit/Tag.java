// Stand-in for the Bukkit API's org.bukkit.Tag (in-memory test server); tag membership follows material names.
package org.bukkit;

import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> LEAVES = new standin.StandinTag("leaves", m -> m.name().endsWith("_LEAVES"));
    Tag<Material> WOOL = new standin.StandinTag("wool", m -> m.name().endsWith("_WOOL"));
    Tag<Material> MINEABLE_AXE = new standin.StandinTag("mineable/axe", m -> {
        String n = m.name();
        // && binds tighter than ||, so each IRON or NETHER exclusion applies only to the suffix
        // just before it. The slab, stairs, button, pressure plate and sign group also needs one
        // of the listed wood names: OAK_SLAB is tagged, STONE_SLAB is not.
        return m.isBlock() && (n.endsWith("_PLANKS") || n.endsWith("_LOG") || n.endsWith("_STEM") || n.endsWith("_DOOR") && !n.startsWith("IRON")
                || n.endsWith("_TRAPDOOR") && !n.startsWith("IRON") || n.endsWith("_FENCE") && !n.startsWith("NETHER") || n.endsWith("_FENCE_GATE")
                || (n.endsWith("_SLAB") || n.endsWith("_STAIRS") || n.endsWith("_BUTTON") || n.endsWith("_PRESSURE_PLATE") || n.endsWith("_SIGN"))
                && (n.contains("OAK") || n.contains("SPRUCE") || n.contains("BIRCH") || n.contains("JUNGLE") || n.contains("ACACIA")
                || n.contains("MANGROVE") || n.contains("CHERRY") || n.contains("CRIMSON") || n.contains("WARPED") || n.contains("BAMBOO"))
                || n.equals("CHEST") || n.equals("TRAPPED_CHEST") || n.equals("BARREL") || n.equals("CRAFTING_TABLE") || n.equals("BOOKSHELF")
                || n.equals("NOTE_BLOCK") || n.equals("LADDER") || n.equals("LECTERN") || n.equals("PUMPKIN") || n.equals("MELON")
                || n.equals("CARVED_PUMPKIN") || n.equals("JACK_O_LANTERN") || n.equals("COMPOSTER") || n.equals("BEEHIVE") || n.equals("BEE_NEST"));
    });
    Tag<Material> MINEABLE_SHOVEL = new standin.StandinTag("mineable/shovel", m -> {
        String n = m.name();
        return m.isBlock() && (n.contains("DIRT") || n.contains("SAND") && !n.contains("SANDSTONE") || n.equals("GRAVEL") || n.equals("GRASS_BLOCK")
                || n.equals("CLAY") || n.equals("FARMLAND") || n.equals("MUD") || n.equals("MYCELIUM") || n.equals("PODZOL") || n.startsWith("SNOW")
                || n.equals("SOUL_SOIL") || n.endsWith("_CONCRETE_POWDER") || n.equals("POWDER_SNOW"));
    });
    Tag<Material> MINEABLE_HOE = new standin.StandinTag("mineable/hoe", m -> {
        String n = m.name();
        return m.isBlock() && (n.endsWith("_LEAVES") || n.equals("HAY_BLOCK") || n.contains("SPONGE") || n.equals("TARGET") || n.equals("SCULK")
                || n.equals("SHROOMLIGHT") || n.equals("MOSS_BLOCK") || n.equals("MOSS_CARPET") || n.endsWith("WART_BLOCK") || n.equals("DRIED_KELP"));
    });
    /**
     * Pickaxe membership is derived rather than listed: a solid block with hardness above 0.3 that
     * the axe, shovel, hoe and wool tags do not take. The result can therefore differ from the
     * game's own tag.
     */
    Tag<Material> MINEABLE_PICKAXE = new standin.StandinTag("mineable/pickaxe", m -> m.isBlock() && m.isSolid()
            && !MINEABLE_AXE.isTagged(m) && !MINEABLE_SHOVEL.isTagged(m) && !MINEABLE_HOE.isTagged(m) && !WOOL.isTagged(m)
            && m.getHardness() > 0.3f);

    boolean isTagged(T item);
    Set<T> getValues();
}
