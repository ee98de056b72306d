// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerEditBookEvent (in-memory test server).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    protected final int slot;
    protected final BookMeta previousBookMeta;
    protected BookMeta newBookMeta;
    protected boolean isSigning;

    public PlayerEditBookEvent(Player who, int slot, BookMeta previousBookMeta, BookMeta newBookMeta, boolean isSigning) {
        super(who);
        this.slot = slot;
        this.previousBookMeta = previousBookMeta;
        this.newBookMeta = newBookMeta;
        this.isSigning = isSigning;
    }

    public int getSlot() { return slot; }
    /**
     * This stub returns and stores both metas as given, unlike Bukkit, which clones them on get
     * and set and rejects a null new meta.
     */
    public BookMeta getPreviousBookMeta() { return previousBookMeta; }
    public BookMeta getNewBookMeta() { return newBookMeta; }
    public void setNewBookMeta(BookMeta newBookMeta) { this.newBookMeta = newBookMeta; }
    public boolean isSigning() { return isSigning; }
    public void setSigning(boolean isSigning) { this.isSigning = isSigning; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
