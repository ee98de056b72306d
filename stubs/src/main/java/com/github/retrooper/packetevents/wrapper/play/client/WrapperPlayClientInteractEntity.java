// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    private int entityId;
    private InteractAction action;

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientInteractEntity(int entityId, InteractAction action) {
        super(PacketType.Play.Client.INTERACT_ENTITY);
        this.entityId = entityId;
        this.action = action;
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractAction getAction() {
        return action;
    }

    /**
     * Only the attack action exists; the library also has plain interact and interact-at.
     */
    public enum InteractAction {
        ATTACK
    }
}
