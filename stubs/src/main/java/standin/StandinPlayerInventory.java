// Stand-in host: a player's inventory on the in-memory server (0-8 hotbar, 9-35 storage, 36-39 boots..helmet, 40 off hand).
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Maps equipment slots and the armour, hand and storage views onto plain slot indexes of a 41-slot
 * inventory; the main hand follows the held slot, and hand getters give air for an empty slot.
 */
public final class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    private static final int[] ORDER = new int[36];
    static { for (int i = 0; i < 36; i++) ORDER[i] = i; }
    private final HumanEntity owner;
    private int held;

    StandinPlayerInventory(HumanEntity owner) { super(owner, InventoryType.PLAYER, 41, "Player"); this.owner = owner; }

    private static ItemStack orAir(ItemStack s) { return empty(s) ? new ItemStack(Material.AIR) : s; }

    @Override protected int[] storageOrder() { return ORDER; }
    @Override public ItemStack[] getStorageContents() { ItemStack[] c = new ItemStack[36]; for (int i = 0; i < 36; i++) c[i] = getItem(i); return c; }
    @Override public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }
    @Override public ItemStack[] getExtraContents() { return new ItemStack[] {getItem(40)}; }
    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public void setArmorContents(ItemStack[] a) {
        if (a == null) a = new ItemStack[0]; // null clears the armour, as on a server
        if (a.length > 4) throw new IllegalArgumentException("Invalid inventory size (" + a.length + "); expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(36 + i, i < a.length ? a[i] : null);
    }
    @Override public void setHelmet(ItemStack s) { setItem(39, s); }
    @Override public void setChestplate(ItemStack s) { setItem(38, s); }
    @Override public void setLeggings(ItemStack s) { setItem(37, s); }
    @Override public void setBoots(ItemStack s) { setItem(36, s); }
    @Override public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    @Override public void setItemInMainHand(ItemStack s) { setItem(held, s); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    @Override public void setItemInOffHand(ItemStack s) { setItem(40, s); }
    @Override public ItemStack getItem(EquipmentSlot slot) { return orAir(getItem(index(slot))); }
    @Override public void setItem(EquipmentSlot slot, ItemStack s) { setItem(index(slot), s); }
    private int index(EquipmentSlot slot) {
        switch (slot) {
            case HAND: return held;
            case OFF_HAND: return 40;
            case FEET: return 36;
            case LEGS: return 37;
            case CHEST: return 38;
            case HEAD: return 39;
            default: throw new IllegalArgumentException("Not implemented: " + slot);
        }
    }
    @Override public int getHeldItemSlot() { return held; }
    /**
     * Only stores the slot, where a server also tells the client.
     */
    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
    @Override public HumanEntity getHolder() { return owner; }
}
