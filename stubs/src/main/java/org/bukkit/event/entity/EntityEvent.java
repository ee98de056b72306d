// Stand-in for the Bukkit API's org.bukkit.event.entity.EntityEvent (in-memory test server).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
    protected final Entity entity;

    public EntityEvent(Entity what) {
        super(false);
        this.entity = what;
    }

    public Entity getEntity() { return entity; }
    public EntityType getEntityType() { return entity.getType(); }
}
