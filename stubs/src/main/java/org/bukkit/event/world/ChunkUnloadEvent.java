// Stand-in for the Bukkit API's org.bukkit.event.world.ChunkUnloadEvent (in-memory test server).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent {
    private static final HandlerList handlers = new HandlerList();
    protected boolean save;

    public ChunkUnloadEvent(Chunk chunk, boolean save) {
        super(chunk);
        this.save = save;
    }

    public boolean isSaveChunk() { return save; }
    public void setSaveChunk(boolean save) { this.save = save; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
