// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.entity.type.EntityTypes (in-memory test server).
package com.github.retrooper.packetevents.protocol.entity.type;

public final class EntityTypes {
    /**
     * Only the player type exists, known only by its string form.
     */
    public static final EntityType PLAYER = new EntityType() {
        @Override
        public String toString() {
            return "minecraft:player";
        }
    };

    private EntityTypes() {
    }
}
