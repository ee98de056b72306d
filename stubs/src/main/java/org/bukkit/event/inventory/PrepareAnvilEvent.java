// Stand-in for the Bukkit API's org.bukkit.event.inventory.PrepareAnvilEvent (in-memory test server).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

/**
 * getInventory stays unnarrowed here; Bukkit narrows it to AnvilInventory.
 */
public class PrepareAnvilEvent extends PrepareInventoryResultEvent {
    private static final HandlerList handlers = new HandlerList();

    public PrepareAnvilEvent(AnvilView inventory, ItemStack result) {
        super(inventory, result);
    }

    @Override public AnvilView getView() { return (AnvilView) super.getView(); }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
