// Stand-in for PacketEvents' com.github.retrooper.packetevents.util.Vector3d (in-memory test server).
package com.github.retrooper.packetevents.util;

/**
 * Holds only coordinates; the library's vector also offers arithmetic.
 */
public class Vector3d {
    private final double x;
    private final double y;
    private final double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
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
}
