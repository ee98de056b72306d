// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryClickEvent (in-memory test server).
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    protected final InventoryType.SlotType type;
    protected final int rawSlot;
    protected final ClickType click;
    protected InventoryAction action;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.type = type;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public InventoryType.SlotType getSlotType() { return type; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public void setAction(InventoryAction action) { this.action = action; }
    private int hotbarKey = -1;
    private ItemStack current;
    private boolean currentSet;
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, InventoryAction action, int key) {
        this(view, type, rawSlot, click, action);
        this.hotbarKey = key;
    }
    public int getSlot() { return rawSlot < 0 ? rawSlot : getView().convertSlot(rawSlot); }
    public int getHotbarButton() { return hotbarKey; }
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : getView().getInventory(rawSlot); }
    /**
     * Once setCurrentItem has run, this stub keeps returning that cached stack even for slots
     * inside the view, unlike Bukkit, which reads the view's slot again on each call.
     */
    public ItemStack getCurrentItem() {
        if (currentSet) return current;
        if (type == InventoryType.SlotType.OUTSIDE || rawSlot < 0) return null;
        return getView().getItem(rawSlot);
    }
    public void setCurrentItem(ItemStack stack) {
        currentSet = true; current = stack;
        if (type != InventoryType.SlotType.OUTSIDE && rawSlot >= 0) getView().setItem(rawSlot, stack);
    }
    public ItemStack getCursor() { return getView().getCursor(); }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public Inventory getInventory() { return getView().getTopInventory(); }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
