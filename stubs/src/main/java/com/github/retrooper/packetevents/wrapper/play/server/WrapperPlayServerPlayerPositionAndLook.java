// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** relativeMask: bit 0x01 x, 0x02 y, 0x04 z, 0x08 yaw, 0x10 pitch are offsets from the client's current value. */
public class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper<WrapperPlayServerPlayerPositionAndLook> {
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private byte relativeMask;
    private int teleportId;
    private boolean dismountVehicle;

    /**
     * Unlike PacketEvents, this reads nothing from the event, and dismountVehicle has no getter.
     */
    public WrapperPlayServerPlayerPositionAndLook(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerPlayerPositionAndLook(double x, double y, double z, float yaw, float pitch, byte relativeMask, int teleportId, boolean dismountVehicle) {
        super(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK);
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.relativeMask = relativeMask;
        this.teleportId = teleportId;
        this.dismountVehicle = dismountVehicle;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public byte getRelativeMask() {
        return relativeMask;
    }

    public int getTeleportId() {
        return teleportId;
    }
}
