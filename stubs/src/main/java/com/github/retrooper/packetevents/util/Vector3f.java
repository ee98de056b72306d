// Stand-in for PacketEvents' com.github.retrooper.packetevents.util.Vector3f (in-memory test server).
package com.github.retrooper.packetevents.util;

public class Vector3f {
    private final float x;
    private final float y;
    private final float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
