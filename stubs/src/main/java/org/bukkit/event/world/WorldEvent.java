// Stand-in for the Bukkit API's org.bukkit.event.world.WorldEvent (in-memory test server).
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class WorldEvent extends Event {
    protected final World world;

    public WorldEvent(World world) {
        super(false);
        this.world = world;
    }

    public World getWorld() { return world; }
}
