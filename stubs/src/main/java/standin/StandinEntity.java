// Stand-in host: an entity of the in-memory server (position, motion, passengers, metadata), and the plain entity kinds.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class StandinEntity implements Entity {
    protected final StandinServer server;
    protected final int entityId;
    protected final UUID uuid;
    protected final EntityType type;
    protected Location location;
    protected Vector velocity = new Vector();
    protected boolean onGround;
    protected float fallDistance;
    protected int fireTicks;
    protected int ticksLived;
    protected boolean dead;
    protected boolean gravity = true;
    protected String customName;
    protected boolean customNameVisible, invulnerable;
    protected Entity vehicle;
    protected final List<Entity> passengers = new ArrayList<>();
    protected final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    protected final StandinPDC pdc = new StandinPDC();

    protected StandinEntity(StandinServer server, EntityType type, Location location, UUID uuid) {
        this.server = server; this.type = type; this.location = location; this.entityId = server.nextEntityId();
        // The UUID is derived from the entity id here, so it repeats across runs, unlike Bukkit,
        // where new entities get random UUIDs.
        this.uuid = uuid != null ? uuid : UUID.nameUUIDFromBytes(("Entity:" + entityId).getBytes(StandardCharsets.UTF_8));
    }

    static StandinEntity create(StandinServer server, EntityType type, Location loc) {
        switch (type) {
            case ARMOR_STAND: return new StandinArmorStand(server, loc);
            case BOAT: return new StandinBoat(server, loc);
            case ITEM: return new StandinItem(server, loc, new ItemStack(Material.STONE));
            case FALLING_BLOCK: return new StandinFallingBlock(server, loc, Material.SAND.createBlockData());
            case TNT: return new StandinTNT(server, loc);
            case FIREWORK_ROCKET: return new StandinFirework(server, loc);
            default:
                if (type.isAlive()) return new StandinLiving(server, type, loc, null);
                return new StandinEntity(server, type, loc, null);
        }
    }

    // --- CommandSender (entities other than players drop messages) ---
    @Override public void sendMessage(String message) { }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public void sendMessage(UUID sender, String message) { sendMessage(message); }
    @Override public Server getServer() { return server; }
    @Override public String getName() { return customName != null ? customName : type.getName(); }
    @Override public boolean isPermissionSet(String name) { return false; }
    @Override public boolean hasPermission(String name) { return isOp(); }
    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change op value for an entity"); }
    @Override public Entity.Spigot spigot() { return new Entity.Spigot(); }

    // --- Entity ---
    @Override public Location getLocation() { return location.clone(); }
    @Override public Location getLocation(Location loc) {
        if (loc != null) { loc.setWorld(location.getWorld()); loc.setX(location.getX()); loc.setY(location.getY()); loc.setZ(location.getZ()); loc.setYaw(location.getYaw()); loc.setPitch(location.getPitch()); }
        return loc;
    }
    /** Moves the entity without any event. */
    public void setLocationRaw(Location l) { location = l.clone(); }
    @Override public void setVelocity(Vector v) { v.checkFinite(); velocity = v.clone(); }
    @Override public Vector getVelocity() { return velocity.clone(); }
    /**
     * Every entity kind without an override is 0.5 by 0.5 here, unlike Bukkit, which uses the
     * dimensions of the entity's type.
     */
    @Override public double getHeight() { return 0.5; }
    @Override public double getWidth() { return 0.5; }
    @Override public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w, location.getX() + w, location.getY() + getHeight(), location.getZ() + w);
    }
    @Override public boolean isOnGround() { return onGround; }
    public void setOnGroundRaw(boolean g) { onGround = g; }
    /**
     * Only the block type at the feet is checked here, so a waterlogged block does not count,
     * unlike Bukkit, which checks the fluid.
     */
    @Override public boolean isInWater() {
        Material m = location.getBlock().getType();
        return m == Material.WATER || m == Material.BUBBLE_COLUMN;
    }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public void setRotation(float yaw, float pitch) { location.setYaw(Location.normalizeYaw(yaw)); location.setPitch(Location.normalizePitch(pitch)); }
    @Override public boolean teleport(Location l) { return teleport(l, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    @Override public boolean teleport(Location l, PlayerTeleportEvent.TeleportCause cause) {
        if (dead || !passengers.isEmpty()) return false;
        if (vehicle != null) leaveVehicle();
        location = l.clone();
        if (location.getWorld() == null) location.setWorld(getWorld());
        return true;
    }
    @Override public boolean teleport(Entity destination) { return teleport(destination.getLocation()); }
    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }
    @Override public int getEntityId() { return entityId; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int t) { fireTicks = t; }
    /**
     * Always 0 here, unlike Bukkit, which returns the entity's current freeze ticks.
     */
    @Override public int getFreezeTicks() { return 0; }
    @Override public void remove() { dead = true; if (getWorld() instanceof StandinWorld) ((StandinWorld) getWorld()).removeEntity(this); }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead; }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    @Override public boolean addPassenger(Entity p) {
        if (p == this || passengers.contains(p)) return false;
        if (p instanceof StandinEntity) { StandinEntity se = (StandinEntity) p; if (se.vehicle != null) se.leaveVehicle(); se.vehicle = this; }
        passengers.add(p);
        return true;
    }
    @Override public boolean removePassenger(Entity p) {
        if (!passengers.remove(p)) return false;
        if (p instanceof StandinEntity) ((StandinEntity) p).vehicle = null;
        return true;
    }
    @Override public boolean isEmpty() { return passengers.isEmpty(); }
    @Override public boolean eject() { if (passengers.isEmpty()) return false; for (Entity p : new ArrayList<>(passengers)) removePassenger(p); return true; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float d) { fallDistance = d; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getTicksLived() { return ticksLived; }
    @Override public EntityType getType() { return type; }
    @Override public boolean isInsideVehicle() { return vehicle != null; }
    @Override public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }
    @Override public Entity getVehicle() { return vehicle; }
    @Override public boolean hasGravity() { return gravity; }
    @Override public void setGravity(boolean g) { gravity = g; }
    @Override public BlockFace getFacing() {
        float yaw = (location.getYaw() % 360 + 360) % 360;
        if (yaw >= 315 || yaw < 45) return BlockFace.SOUTH;
        if (yaw < 135) return BlockFace.WEST;
        if (yaw < 225) return BlockFace.NORTH;
        return BlockFace.EAST;
    }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public boolean isCustomNameVisible() { return customNameVisible; }
    @Override public void setCustomNameVisible(boolean f) { customNameVisible = f; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean f) { invulnerable = f; }

    // --- Metadatable / PersistentDataHolder ---
    @Override public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> l = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        l.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        l.add(value);
    }
    @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    @Override public boolean hasMetadata(String key) { return metadata.containsKey(key) && !metadata.get(key).isEmpty(); }
    @Override public void removeMetadata(String key, Plugin owner) { List<MetadataValue> l = metadata.get(key); if (l != null) l.removeIf(v -> v.getOwningPlugin() == owner); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /**
     * Only the lived-tick counter and the fire countdown advance; no movement, gravity or damage
     * is simulated here.
     */
    void tick() { ticksLived++; if (fireTicks > 0) fireTicks--; }

    @Override public boolean equals(Object o) { return o instanceof Entity && ((Entity) o).getEntityId() == entityId; }
    @Override public int hashCode() { return entityId; }
    @Override public String toString() { return "Craft" + type.name() + "{id=" + entityId + "}"; }

    // --- plain kinds ---
    static final class StandinArmorStand extends StandinLiving implements ArmorStand {
        private boolean visible = true, basePlate = true, arms;
        StandinArmorStand(StandinServer s, Location l) { super(s, EntityType.ARMOR_STAND, l, null); }
        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean v) { visible = v; }
        @Override public boolean hasBasePlate() { return basePlate; }
        @Override public void setBasePlate(boolean b) { basePlate = b; }
        @Override public boolean hasArms() { return arms; }
        @Override public void setArms(boolean a) { arms = a; }
        @Override public double getHeight() { return 1.975; }
    }

    static final class StandinBoat extends StandinEntity implements Boat {
        StandinBoat(StandinServer s, Location l) { super(s, EntityType.BOAT, l, null); }
        @Override public double getHeight() { return 0.5625; }
        @Override public double getWidth() { return 1.375; }
    }

    static final class StandinItem extends StandinEntity implements Item {
        private ItemStack stack;
        StandinItem(StandinServer s, Location l, ItemStack stack) { super(s, EntityType.ITEM, l, null); this.stack = stack; }
        public ItemStack getItemStack() { return stack.clone(); }
        public void setItemStack(ItemStack st) { stack = st.clone(); }
        @Override public double getHeight() { return 0.25; }
        @Override public double getWidth() { return 0.25; }
    }

    static final class StandinFallingBlock extends StandinEntity implements FallingBlock {
        private final BlockData data;
        StandinFallingBlock(StandinServer s, Location l, BlockData data) { super(s, EntityType.FALLING_BLOCK, l, null); this.data = data; }
        public BlockData getBlockData() { return data.clone(); }
        public Material getMaterial() { return data.getMaterial(); }
        @Override public double getHeight() { return 0.98; }
        @Override public double getWidth() { return 0.98; }
    }

    static final class StandinTNT extends StandinEntity implements TNTPrimed {
        private int fuse = 80;
        StandinTNT(StandinServer s, Location l) { super(s, EntityType.TNT, l, null); }
        public int getFuseTicks() { return fuse; }
        public void setFuseTicks(int t) { fuse = t; }
        @Override public double getHeight() { return 0.98; }
        @Override public double getWidth() { return 0.98; }
    }

    static final class StandinFirework extends StandinEntity implements Firework {
        private FireworkMeta meta = (FireworkMeta) StandinItemMeta.forMaterial(Material.FIREWORK_ROCKET);
        private LivingEntity attachedTo;
        StandinFirework(StandinServer s, Location l) { super(s, EntityType.FIREWORK_ROCKET, l, null); }
        @Override public FireworkMeta getFireworkMeta() { return meta.clone(); }
        @Override public void setFireworkMeta(FireworkMeta m) { meta = m.clone(); }
        @Override public LivingEntity getAttachedTo() { return attachedTo; }
        @Override public void setAttachedTo(LivingEntity e) { attachedTo = e; }
        @Override public double getHeight() { return 0.25; }
        @Override public double getWidth() { return 0.25; }
    }
}
