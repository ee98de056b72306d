// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.world.chunk.Column (in-memory test server).
package com.github.retrooper.packetevents.protocol.world.chunk;

/** A chunk column: its chunk coordinates and its sections, lowest first. */
public class Column {
    private final int x;
    private final int z;
    private final BaseChunk[] chunks;

    public Column(int x, int z, BaseChunk[] chunks) {
        this.x = x;
        this.z = z;
        this.chunks = chunks;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public BaseChunk[] getChunks() {
        return chunks;
    }
}
