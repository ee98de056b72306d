// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk (in-memory test server).
package com.github.retrooper.packetevents.protocol.world.chunk;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

/** One 16x16x16 section of a chunk column. */
public interface BaseChunk {
    boolean isEmpty();

    WrappedBlockState get(int x, int y, int z);
}
