// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.world.BlockFace (in-memory test server).
package com.github.retrooper.packetevents.protocol.world;

/** Faces in protocol order (0 down .. 5 east). */
public enum BlockFace {
    /**
     * Lacks the OTHER face that PacketEvents' BlockFace defines.
     */
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }
}
