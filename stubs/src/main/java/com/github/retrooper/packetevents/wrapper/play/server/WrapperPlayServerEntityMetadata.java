// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;

public class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {
    private int entityId;
    private List<EntityData<?>> entityMetadata;

    /**
     * Unlike PacketEvents, this class reads no entity id or metadata from the event.
     */
    public WrapperPlayServerEntityMetadata(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerEntityMetadata(int entityId, List<EntityData<?>> entityMetadata) {
        super(PacketType.Play.Server.ENTITY_METADATA);
        this.entityId = entityId;
        this.entityMetadata = entityMetadata;
    }

    public int getEntityId() {
        return entityId;
    }

    public List<EntityData<?>> getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(List<EntityData<?>> entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
