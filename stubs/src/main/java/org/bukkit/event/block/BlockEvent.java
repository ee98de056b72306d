// Stand-in for the Bukkit API's org.bukkit.event.block.BlockEvent (in-memory test server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    protected final Block block;

    public BlockEvent(Block theBlock) {
        super(false);
        this.block = theBlock;
    }

    public Block getBlock() { return block; }
}
