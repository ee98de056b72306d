// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client's movement packet; its type (FLYING/POSITION/ROTATION/POSITION_AND_ROTATION) follows the two flags. */
public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    private boolean positionChanged;
    private boolean rotationChanged;
    private Location location;
    private boolean onGround;
    private boolean horizontalCollision;

    /**
     * Unlike the PacketEvents wrapper, which decodes the packet's bytes here, this class declares
     * no read step and sets its fields only in the other constructor.
     */
    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientPlayerFlying(boolean positionChanged, boolean rotationChanged, boolean onGround,
            boolean horizontalCollision, Location location) {
        super(positionChanged
                ? (rotationChanged ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION : PacketType.Play.Client.PLAYER_POSITION)
                : (rotationChanged ? PacketType.Play.Client.PLAYER_ROTATION : PacketType.Play.Client.PLAYER_FLYING));
        this.positionChanged = positionChanged;
        this.rotationChanged = rotationChanged;
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
        this.location = location;
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isHorizontalCollision() {
        return horizontalCollision;
    }
}
