// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState (in-memory test server).
package com.github.retrooper.packetevents.protocol.world.states;

import com.github.retrooper.packetevents.protocol.world.states.type.StateType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A block state by global id. The registry holds air at id 0 and whatever states the host defines
 * (standin.packets.PacketHost.defineBlockState); an unknown id has no state.
 */
public class WrappedBlockState {
    private static final Map<Integer, WrappedBlockState> BY_ID = new ConcurrentHashMap<>();

    static {
        define(0, "minecraft:air", "minecraft:air");
    }

    private final int globalId;
    private final StateType type;
    private final String text;

    private WrappedBlockState(int globalId, StateType type, String text) {
        this.globalId = globalId;
        this.type = type;
        this.text = text;
    }

    /** Host side: registers the state with this id ({@code text} is its full state text, e.g. name[props]). */
    public static void define(int globalId, String typeName, String text) {
        BY_ID.put(globalId, new WrappedBlockState(globalId, new StateType(typeName), text));
    }

    public static WrappedBlockState getByGlobalId(int globalId) {
        return BY_ID.get(globalId);
    }

    public int getGlobalId() {
        return globalId;
    }

    public StateType getType() {
        return type;
    }

    @Override
    public String toString() {
        return text;
    }
}
