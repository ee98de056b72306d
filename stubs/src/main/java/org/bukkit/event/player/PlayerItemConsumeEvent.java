// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerItemConsumeEvent (in-memory test server).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    protected ItemStack item;
    protected final EquipmentSlot hand;

    public PlayerItemConsumeEvent(Player player, ItemStack item, EquipmentSlot hand) {
        super(player);
        this.item = item;
        this.hand = hand;
    }

    /**
     * Returns the stored stack, not a copy, and setItem keeps null; Bukkit returns a clone and
     * turns null into air.
     */
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
    public EquipmentSlot getHand() { return hand; }
    private ItemStack replacement;
    public ItemStack getReplacement() { return replacement; }
    public void setReplacement(ItemStack r) { replacement = r; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
