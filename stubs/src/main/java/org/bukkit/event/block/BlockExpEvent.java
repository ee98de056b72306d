// Stand-in for the Bukkit API's org.bukkit.event.block.BlockExpEvent (in-memory test server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockExpEvent extends BlockEvent {
    private static final HandlerList handlers = new HandlerList();
    protected int exp;

    public BlockExpEvent(Block block, int exp) {
        super(block);
        this.exp = exp;
    }

    public int getExpToDrop() { return exp; }
    public void setExpToDrop(int exp) { this.exp = exp; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
