// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryMoveItemEvent (in-memory test server).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    protected final Inventory sourceInventory;
    protected ItemStack itemStack;
    protected final Inventory destinationInventory;
    private final boolean didSourceInitiate;

    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory, boolean didSourceInitiate) {
        super(false);
        this.sourceInventory = sourceInventory;
        this.itemStack = itemStack;
        this.destinationInventory = destinationInventory;
        this.didSourceInitiate = didSourceInitiate;
    }


    public Inventory getSource() { return sourceInventory; }
    /**
     * This stub returns and stores the stack as given and takes null, unlike Bukkit, which clones
     * it on get and set and rejects a null stack.
     */
    public ItemStack getItem() { return itemStack; }
    public void setItem(ItemStack itemStack) { this.itemStack = itemStack; }
    public Inventory getDestination() { return destinationInventory; }
    public Inventory getInitiator() { return didSourceInitiate ? sourceInventory : destinationInventory; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
