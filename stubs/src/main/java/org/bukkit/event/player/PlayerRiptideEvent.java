// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerRiptideEvent (in-memory test server).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class PlayerRiptideEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    protected final ItemStack item;
    protected final Vector velocity;

    public PlayerRiptideEvent(Player who, ItemStack item, Vector velocity) {
        super(who);
        this.item = item;
        this.velocity = velocity;
    }

    public ItemStack getItem() { return item; }
    public Vector getVelocity() { return velocity; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
