// Stand-in host: a living entity of the in-memory server (health, potion effects, attributes, equipment, poses).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Unless a subclass overrides the size, every living entity here is 1.8 high and 0.6 wide, with
 * its eyes at 85% of that height, where a server sizes each entity type on its own.
 */
public class StandinLiving extends StandinEntity implements LivingEntity {
    protected double health = 20;
    protected double lastDamage;
    protected int noDamageTicks;
    protected int remainingAir = 300;
    protected boolean gliding, swimming, riptiding, sleeping, invisible;
    protected final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected final Map<Attribute, StandinAttribute> attributes = new EnumMap<>(Attribute.class);
    private final Map<EquipmentSlot, ItemStack> mobEquipment = new EnumMap<>(EquipmentSlot.class);

    protected StandinLiving(StandinServer server, EntityType type, Location location, UUID uuid) {
        super(server, type, location, uuid);
        // Each entity gets an instance of every attribute, built from playerDefault, so
        // getAttribute returns one for any non-null attribute. A server instead returns null for
        // attributes the entity type does not have.
        for (Attribute a : Attribute.values()) attributes.put(a, new StandinAttribute(a, a.playerDefault()));
    }

    @Override public double getEyeHeight() { return getHeight() * 0.85; }
    @Override public double getEyeHeight(boolean ignorePose) { return getEyeHeight(); }
    @Override public Location getEyeLocation() { Location l = getLocation(); l.add(0, getEyeHeight(), 0); return l; }
    @Override public Block getTargetBlockExact(int maxDistance) { RayTraceResult r = rayTraceBlocks(maxDistance); return r == null ? null : r.getHitBlock(); }
    @Override public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        return getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance);
    }
    @Override public int getRemainingAir() { return remainingAir; }
    @Override public int getMaximumAir() { return 300; }
    @Override public int getNoDamageTicks() { return noDamageTicks; }
    @Override public void setNoDamageTicks(int t) { noDamageTicks = t; }
    @Override public int getMaximumNoDamageTicks() { return 20; }
    @Override public double getHealth() { return health; }
    @Override public void setHealth(double h) {
        if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + h + ")");
        health = h;
        if (health <= 0) die();
    }
    @Override public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }
    @Override public void damage(double amount) { damage(amount, null); }
    @Override public void damage(double amount, Entity source) {
        EntityDamageEvent ev = source != null ? new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount)
                : new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount);
        Bukkit.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) applyDamage(ev.getFinalDamage());
    }
    /** Takes health off without any event; dies at zero. */
    public void applyDamage(double amount) {
        // applyDamage sets noDamageTicks but never checks it, and damage applies no armour, so
        // every hit lands in full. A server would ignore or reduce a hit that comes inside the
        // invulnerability window.
        if (dead || amount <= 0) return;
        lastDamage = amount;
        noDamageTicks = getMaximumNoDamageTicks();
        health = Math.max(0, health - amount);
        if (health <= 0 && !resurrect()) die();
    }

    /**
     * What a server does before a death from damage: EntityResurrectEvent, cancelled unless a totem is held in either
     * hand; if it stands, the totem is used up and the entity lives on with one health, regeneration and fire resistance.
     */
    private boolean resurrect() {
        EquipmentSlot hand = handItem(EquipmentSlot.HAND).getType() == Material.TOTEM_OF_UNDYING ? EquipmentSlot.HAND
                : handItem(EquipmentSlot.OFF_HAND).getType() == Material.TOTEM_OF_UNDYING ? EquipmentSlot.OFF_HAND : null;
        org.bukkit.event.entity.EntityResurrectEvent ev = new org.bukkit.event.entity.EntityResurrectEvent(this, hand);
        ev.setCancelled(hand == null);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        if (hand != null) {
            ItemStack totem = handItem(hand);
            totem.setAmount(totem.getAmount() - 1);
            setHandItem(hand, totem.getAmount() > 0 ? totem : null);
        }
        if (this instanceof StandinPlayer) ((StandinPlayer) this).out("totem of undying used"); // the entity event that shows the totem to its holder
        health = 1;
        effects.clear();
        addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
        addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0));
        return true;
    }

    protected ItemStack handItem(EquipmentSlot hand) { return getEquipment().getItem(hand); }
    protected void setHandItem(EquipmentSlot hand, ItemStack item) { getEquipment().setItem(hand, item); }
    protected void die() { health = 0; remove(); }
    @Override public double getLastDamage() { return lastDamage; }

    /**
     * The effect always replaces any effect of the same type, the call returns true and no
     * EntityPotionEffectEvent is fired. In tick, effects only count down and never act on health
     * or movement.
     */
    @Override public boolean addPotionEffect(PotionEffect e) { effects.put(e.getType(), e); return true; }
    @Override public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    @Override public PotionEffect getPotionEffect(PotionEffectType t) { return t == null ? null : effects.get(t); }
    @Override public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    @Override public boolean hasLineOfSight(Entity other) {
        Location eye = getEyeLocation();
        Location target = other instanceof LivingEntity ? ((LivingEntity) other).getEyeLocation() : other.getLocation();
        if (target.getWorld() != eye.getWorld()) return false;
        Vector dir = target.toVector().subtract(eye.toVector());
        double dist = dir.length();
        if (dist == 0) return true;
        return getWorld().rayTraceBlocks(eye, dir, dist) == null;
    }
    @Override public boolean isGliding() { return gliding; }
    @Override public void setGliding(boolean g) { gliding = g; }
    @Override public boolean isSwimming() { return swimming; }
    @Override public void setSwimming(boolean s) { swimming = s; }
    @Override public boolean isRiptiding() { return riptiding; }
    @Override public boolean isSleeping() { return sleeping; }
    @Override public boolean isClimbing() {
        Material m = location.getBlock().getType();
        String n = m.name();
        return m == Material.LADDER || m == Material.VINE || m == Material.SCAFFOLDING || n.endsWith("_VINES") || n.endsWith("_VINES_PLANT");
    }
    protected boolean collidable = true, canPickupItems = true;
    @Override public boolean isCollidable() { return collidable; }
    @Override public void setCollidable(boolean c) { collidable = c; }
    @Override public boolean getCanPickupItems() { return canPickupItems; }
    @Override public void setCanPickupItems(boolean p) { canPickupItems = p; }
    @Override public boolean isInvisible() { return invisible; }

    @Override public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
            @Override public void setItemInMainHand(ItemStack i) { setItem(EquipmentSlot.HAND, i); }
            @Override public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
            @Override public void setItemInOffHand(ItemStack i) { setItem(EquipmentSlot.OFF_HAND, i); }
            @Override public ItemStack getItem(EquipmentSlot s) { ItemStack i = mobEquipment.get(s); return i == null ? new ItemStack(Material.AIR) : i; }
            // The given stack object itself is stored and returned later, so edits to it show on
            // the entity; a server's equipment stores a copy.
            @Override public void setItem(EquipmentSlot s, ItemStack i) { mobEquipment.put(s, i); }
            @Override public ItemStack[] getArmorContents() { return new ItemStack[] {getBoots(), getLeggings(), getChestplate(), getHelmet()}; }
            @Override public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
            @Override public ItemStack getChestplate() { return getItem(EquipmentSlot.CHEST); }
            @Override public ItemStack getLeggings() { return getItem(EquipmentSlot.LEGS); }
            @Override public ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }
            @Override public void setArmorContents(ItemStack[] a) {
                EquipmentSlot[] order = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
                for (int i = 0; i < 4; i++) setItem(order[i], i < a.length ? a[i] : null);
            }
            @Override public void setHelmet(ItemStack i) { setItem(EquipmentSlot.HEAD, i); }
            @Override public void setChestplate(ItemStack i) { setItem(EquipmentSlot.CHEST, i); }
            @Override public void setLeggings(ItemStack i) { setItem(EquipmentSlot.LEGS, i); }
            @Override public void setBoots(ItemStack i) { setItem(EquipmentSlot.FEET, i); }
            @Override public Entity getHolder() { return StandinLiving.this; }
        };
    }

    @Override public AttributeInstance getAttribute(Attribute a) { return a == null ? null : attributes.get(a); }

    @Override void tick() {
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.isInfinite()) continue;
            if (e.getDuration() <= 1) effects.remove(e.getType());
            else effects.put(e.getType(), e.withDuration(e.getDuration() - 1));
        }
    }

    @Override public double getHeight() { return 1.8; }
    @Override public double getWidth() { return 0.6; }
}
