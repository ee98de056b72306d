// Stand-in host: one world of the in-memory server; a flat world (bedrock at the bottom, stone up to y=63, air above)
// whose blocks can be overwritten one by one.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class StandinWorld implements World {
    public static final int SURFACE_Y = 63;

    private final StandinServer server;
    private final String name;
    private final UUID uid;
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    private final List<StandinEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final StandinWorldBorder border = new StandinWorldBorder(this);
    private Location spawn;
    private long time = 1000;

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        // The id is fixed by the world name here, whereas a server generates a random id for a new
        // world and keeps it with the world's files.
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0.5, SURFACE_Y + 1, 0.5);
    }

    static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    /** The material of an unset position (the flat generator). */
    Material generated(int y) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        if (y == getMinHeight()) return Material.BEDROCK;
        return y <= SURFACE_Y ? Material.STONE : Material.AIR;
    }

    public Material typeAt(int x, int y, int z) { BlockData d = blocks.get(key(x, y, z)); return d != null ? d.getMaterial() : generated(y); }
    private static final Map<Material, BlockData> GENERATED = new ConcurrentHashMap<>();
    /** The stored data (shared: callers clone before handing it out). */
    public BlockData dataAt(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        return d != null ? d : GENERATED.computeIfAbsent(generated(y), Material::createBlockData);
    }
    public void setData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        BlockData old = blocks.put(key(x, y, z), data.clone());
        if (old == null || old.getMaterial() != data.getMaterial()) containers.remove(key(x, y, z));
        markChanged(x, y, z);
    }

    /** The inventories of the container blocks opened or used so far, by position. */
    private final Map<Long, StandinInventory> containers = new ConcurrentHashMap<>();
    private static final Map<Material, InventoryType> CONTAINER_TYPES = Map.of(Material.CHEST, InventoryType.CHEST,
            Material.TRAPPED_CHEST, InventoryType.CHEST, Material.BARREL, InventoryType.BARREL, Material.SHULKER_BOX, InventoryType.SHULKER_BOX,
            Material.HOPPER, InventoryType.HOPPER, Material.ANVIL, InventoryType.ANVIL);

    /** The inventory of the container block at a position, or null if the block holds none. */
    public StandinInventory containerAt(int x, int y, int z) {
        InventoryType type = CONTAINER_TYPES.get(typeAt(x, y, z));
        if (type == null) return null;
        return containers.computeIfAbsent(key(x, y, z), k -> {
            StandinInventory inv = new StandinInventory(null, type, type.getDefaultSize(), null);
            inv.location = new Location(this, x, y, z);
            return inv;
        });
    }

    /** Positions changed since the last broadcast, whose blocks the clients in this world are told of. */
    private final Map<Long, int[]> changed = new java.util.LinkedHashMap<>();
    public void markChanged(int x, int y, int z) { synchronized (changed) { changed.put(key(x, y, z), new int[] {x, y, z}); } }

    /** As a server ends its tick: each chunk section's changes to the players in this world, one block-change packet or one multi-block-change. */
    void broadcastChanges() {
        Map<Long, List<int[]>> sections = new java.util.LinkedHashMap<>();
        synchronized (changed) {
            for (int[] p : changed.values()) sections.computeIfAbsent(key(p[0] >> 4, p[1] >> 4, p[2] >> 4), k -> new ArrayList<>()).add(p);
            changed.clear();
        }
        for (List<int[]> section : sections.values()) {
            com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange.EncodedBlock[] encoded =
                    new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange.EncodedBlock[section.size()];
            for (int i = 0; i < encoded.length; i++) {
                int[] p = section.get(i);
                BlockData d = dataAt(p[0], p[1], p[2]);
                int id = standin.packets.PacketHost.blockStateId(d.getMaterial().getKey().toString(), d.getAsString());
                encoded[i] = new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange.EncodedBlock(id, p[0], p[1], p[2]);
            }
            Object packet = encoded.length == 1
                    ? new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange(
                            new com.github.retrooper.packetevents.util.Vector3i(encoded[0].getX(), encoded[0].getY(), encoded[0].getZ()), encoded[0].getBlockId())
                    : new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange(encoded);
            for (Player p : getPlayers()) standin.packets.PacketHost.send(p, packet);
        }
    }
    public void setType(int x, int y, int z, Material type) { setData(x, y, z, type.createBlockData()); }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    /**
     * Always NORMAL here, whatever the world, unlike a server world, which reports its own
     * environment.
     */
    @Override public Environment getEnvironment() { return Environment.NORMAL; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    @Override public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            Material m = typeAt(x, y, z);
            if (!m.isAir()) return y;
        }
        return getMinHeight();
    }
    @Override public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }
    @Override public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }
    @Override public Block getHighestBlockAt(Location l) { return getHighestBlockAt(l.getBlockX(), l.getBlockZ()); }
    @Override public Chunk getChunkAt(int x, int z) { return new StandinChunk(this, x, z); }
    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    @Override public Chunk getChunkAt(Block b) { return getChunkAt(b.getX() >> 4, b.getZ() >> 4); }
    /**
     * Every chunk counts as loaded here, whereas a server answers by whether the chunk is actually
     * loaded.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }
    @Override public boolean isChunkLoaded(Chunk chunk) { return true; }
    /**
     * Gives one chunk per player in this world (the same chunk again for players who share one),
     * whereas a server lists each loaded chunk once.
     */
    @Override public Chunk[] getLoadedChunks() {
        List<Chunk> out = new ArrayList<>();
        for (Player p : getPlayers()) out.add(getChunkAt(p.getLocation()));
        return out.toArray(new Chunk[0]);
    }

    @Override public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        for (StandinEntity e : entities) if (!e.isDead()) out.add(e);
        return out;
    }
    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }
    @Override public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) { return getNearbyEntities(l, x, y, z, null); }
    @Override public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z, Predicate<? super Entity> filter) {
        BoundingBox box = new BoundingBox(l.getX() - x, l.getY() - y, l.getZ() - z, l.getX() + x, l.getY() + y, l.getZ() + z);
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) if (e.getBoundingBox().overlaps(box) && (filter == null || filter.test(e))) out.add(e);
        return out;
    }
    @Override public Collection<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) if (e.getBoundingBox().overlaps(box)) out.add(e);
        return out;
    }

    void removeEntity(StandinEntity e) { entities.remove(e); }

    @Override public Entity spawnEntity(Location location, EntityType type) { return addEntity(StandinEntity.create(server, type, location.clone())); }

    /** Adds an entity made elsewhere (EntitySpawnEvent; removed again if cancelled). */
    StandinEntity addEntity(StandinEntity e) {
        e.getLocation().setWorld(this);
        entities.add(e);
        EntitySpawnEvent ev = new EntitySpawnEvent(e);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) e.remove();
        return e;
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public boolean setSpawnLocation(Location location) { spawn = location.clone(); spawn.setWorld(this); return true; }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public long getTime() { return time % 24000; }
    @Override public void setTime(long t) { time = t; }
    @Override public long getFullTime() { return time; }
    /**
     * Full time advances every tick here whatever the doDaylightCycle game rule says, whereas on a
     * server that rule stops the day time that getTime and getFullTime report.
     */
    void tick() { time++; }
    @Override public WorldBorder getWorldBorder() { return border; }

    @SuppressWarnings("unchecked")
    @Override public <T> T getGameRuleValue(GameRule<T> rule) { Object v = gameRules.get(rule); return v != null ? (T) v : rule.getDefault(); }
    @Override public String getGameRuleValue(String rule) {
        GameRule<?> r = rule == null ? null : GameRule.getByName(rule);
        return r == null ? null : String.valueOf(getGameRuleValue(r));
    }
    @Override public <T> boolean setGameRule(GameRule<T> rule, T value) { gameRules.put(rule, value); return true; }

    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) { return rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, false); }
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode) { return rayTraceBlocks(start, direction, maxDistance, mode, false); }
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassable) {
        if (maxDistance <= 0 || direction.lengthSquared() == 0) return null;
        Vector origin = start.toVector();
        Vector dir = direction.clone().normalize();
        BlockIterator it = new BlockIterator(this, origin, dir, 0, (int) Math.ceil(maxDistance) + 1);
        while (it.hasNext()) {
            StandinBlock b = (StandinBlock) it.next();
            Material m = b.getType();
            boolean fluid = m == Material.WATER || m == Material.LAVA;
            BoundingBox box;
            // Fluids count as full cubes in this trace, whereas a server traces against the
            // fluid's height.
            if (fluid) {
                if (mode == FluidCollisionMode.NEVER) continue;
                if (mode == FluidCollisionMode.SOURCE_ONLY && b.getBlockData() instanceof org.bukkit.block.data.Levelled
                        && ((org.bukkit.block.data.Levelled) b.getBlockData()).getLevel() != 0) continue;
                box = new BoundingBox(b.getX(), b.getY(), b.getZ(), b.getX() + 1, b.getY() + 1, b.getZ() + 1);
            } else {
                if (m.isAir()) continue;
                if (ignorePassable && b.isPassable()) continue;
                box = b.getBoundingBox();
                if (box.getVolume() <= 0) {
                    if (ignorePassable) continue;
                    box = new BoundingBox(b.getX(), b.getY(), b.getZ(), b.getX() + 1, b.getY() + 1, b.getZ() + 1);
                }
            }
            RayTraceResult hit = box.rayTrace(origin, dir, maxDistance);
            if (hit != null) return new RayTraceResult(hit.getHitPosition(), b, hit.getHitBlockFace());
        }
        return null;
    }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Every player in this world hears the sound here, whatever the distance, whereas a server
        // sends it only to players within range of the location.
        for (Player p : getPlayers()) p.playSound(location, sound, volume, pitch);
    }

    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
