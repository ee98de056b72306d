// Stand-in host: an inventory of the in-memory server (an array of item stacks with a type, title and holder).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Each slot keeps the very ItemStack object passed to setItem or setContents, so later edits to
 * that stack change this inventory; a Bukkit server stores a copy instead. The stacks that addItem
 * creates in empty slots are clones, while the stacks it tops up are changed in place.
 */
public class StandinInventory implements Inventory {
    protected final ItemStack[] items;
    protected final InventoryType type;
    protected final InventoryHolder holder;
    protected final String title;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandinInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder; this.type = type; this.items = new ItemStack[size]; this.title = title == null ? type.getDefaultTitle() : title;
    }

    public String getTitle() { return title; }

    static boolean empty(ItemStack s) { return s == null || s.getType().isAir() || s.getAmount() <= 0; }

    @Override public int getSize() { return items.length; }
    @Override public int getMaxStackSize() { return 99; }
    @Override public ItemStack getItem(int index) { ItemStack s = items[index]; return empty(s) ? null : s; }
    @Override public void setItem(int index, ItemStack item) { items[index] = empty(item) ? null : item; }

    /** Slots addItem fills, in order. */
    protected int[] storageOrder() { int[] o = new int[items.length]; for (int i = 0; i < o.length; i++) o[i] = i; return o; }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack s = stacks[i];
            if (empty(s)) continue;
            int remaining = s.getAmount();
            int max = Math.max(1, s.getMaxStackSize());
            for (int slot : storageOrder()) {
                if (remaining <= 0) break;
                ItemStack cur = items[slot];
                if (!empty(cur) && cur.isSimilar(s) && cur.getAmount() < max) {
                    int add = Math.min(remaining, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + add);
                    remaining -= add;
                }
            }
            for (int slot : storageOrder()) {
                if (remaining <= 0) break;
                if (empty(items[slot])) {
                    ItemStack put = s.clone();
                    int add = Math.min(remaining, max);
                    put.setAmount(add);
                    items[slot] = put;
                    remaining -= add;
                }
            }
            if (remaining > 0) { ItemStack left = s.clone(); left.setAmount(remaining); leftover.put(i, left); }
        }
        return leftover;
    }

    @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack s = stacks[i];
            if (empty(s)) continue;
            int remaining = s.getAmount();
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                ItemStack cur = items[slot];
                if (!empty(cur) && cur.isSimilar(s)) {
                    int take = Math.min(remaining, cur.getAmount());
                    cur.setAmount(cur.getAmount() - take);
                    if (cur.getAmount() <= 0) items[slot] = null;
                    remaining -= take;
                }
            }
            if (remaining > 0) { ItemStack left = s.clone(); left.setAmount(remaining); leftover.put(i, left); }
        }
        return leftover;
    }

    @Override public ItemStack[] getContents() { ItemStack[] c = new ItemStack[items.length]; for (int i = 0; i < c.length; i++) c[i] = getItem(i); return c; }
    @Override public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }
    @Override public ItemStack[] getStorageContents() { return getContents(); }
    @Override public boolean contains(Material m) { return first(m) >= 0; }
    @Override public boolean contains(ItemStack item) { for (ItemStack s : items) if (!empty(s) && s.equals(item)) return true; return false; }
    @Override public boolean contains(Material m, int amount) {
        int total = 0;
        for (ItemStack s : items) if (!empty(s) && s.getType() == m) total += s.getAmount();
        return total >= amount;
    }
    @Override public int first(Material m) { for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].getType() == m) return i; return -1; }
    @Override public int first(ItemStack item) { for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].equals(item)) return i; return -1; }
    @Override public int firstEmpty() { for (int slot : storageOrder()) if (empty(items[slot])) return slot; return -1; }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!empty(s)) return false; return true; }
    @Override public void remove(Material m) { for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].getType() == m) items[i] = null; }
    @Override public void remove(ItemStack item) { for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].equals(item)) items[i] = null; }
    @Override public void clear(int index) { items[index] = null; }
    @Override public void clear() { for (int i = 0; i < items.length; i++) items[i] = null; }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    /**
     * The iterator runs over a snapshot list, so set and remove through it change only that copy;
     * Bukkit's inventory iterator writes set through to the inventory.
     */
    @Override public ListIterator<ItemStack> iterator() {
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i < items.length; i++) l.add(getItem(i));
        return l.listIterator();
    }
    /** Where the container block holding this inventory stands, or null. */
    Location location;
    @Override public Location getLocation() { return location == null ? null : location.clone(); }
}
