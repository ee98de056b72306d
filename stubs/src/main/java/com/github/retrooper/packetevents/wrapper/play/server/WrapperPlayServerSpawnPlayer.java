// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import java.util.UUID;

/**
 * There are no getters here, and an instance built from a PacketSendEvent keeps default field
 * values. PacketEvents' wrapper decodes the packet and exposes these fields.
 */
public class WrapperPlayServerSpawnPlayer extends PacketWrapper<WrapperPlayServerSpawnPlayer> {
    private int entityId;
    private UUID uuid;
    private Vector3d position;
    private float yaw;
    private float pitch;
    private List<EntityData<?>> entityMetadata;

    public WrapperPlayServerSpawnPlayer(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerSpawnPlayer(int entityId, UUID uuid, Vector3d position, float yaw, float pitch, List<EntityData<?>> entityMetadata) {
        super(PacketType.Play.Server.SPAWN_PLAYER);
        this.entityId = entityId;
        this.uuid = uuid;
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.entityMetadata = entityMetadata;
    }
}
