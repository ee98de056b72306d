// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.world.states.type.StateType (in-memory test server).
package com.github.retrooper.packetevents.protocol.world.states.type;

public class StateType {
    private final String name;

    public StateType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
