// Stand-in for PacketEvents' com.github.retrooper.packetevents.protocol.packettype.PacketType (in-memory test server).
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        /**
         * These enums carry no packet ids per version, unlike the library's, and list only some of
         * its constants.
         */
        public enum Client implements PacketTypeCommon {
            ANIMATION, CLICK_WINDOW, CLIENT_SETTINGS, CLIENT_STATUS, CLIENT_TICK_END, CLOSE_WINDOW,
            CREATIVE_INVENTORY_ACTION, HELD_ITEM_CHANGE, INTERACT_ENTITY, PLAYER_BLOCK_PLACEMENT, PLAYER_DIGGING,
            PLAYER_FLYING, PLAYER_INPUT, PLAYER_POSITION, PLAYER_POSITION_AND_ROTATION, PLAYER_ROTATION, PLUGIN_MESSAGE, PONG,
            SELECT_BUNDLE_ITEM, TAB_COMPLETE, TELEPORT_CONFIRM, USE_ITEM, VEHICLE_MOVE, WINDOW_CONFIRMATION
        }

        public enum Server implements PacketTypeCommon {
            BLOCK_CHANGE, CHUNK_DATA, DESTROY_ENTITIES, ENTITY_HEAD_LOOK, ENTITY_METADATA, ENTITY_RELATIVE_MOVE,
            ENTITY_RELATIVE_MOVE_AND_ROTATION, ENTITY_ROTATION, ENTITY_TELEPORT, ENTITY_VELOCITY, EXPLOSION,
            MULTI_BLOCK_CHANGE, PING, PLAYER_INFO_REMOVE, PLAYER_INFO_UPDATE, PLAYER_POSITION_AND_LOOK,
            PLUGIN_MESSAGE, SPAWN_ENTITY, SPAWN_LIVING_ENTITY, SPAWN_PLAYER, UNLOAD_CHUNK, WINDOW_CONFIRMATION
        }
    }

    public static final class Configuration {
        private Configuration() {
        }

        public enum Client implements PacketTypeCommon {
            PLUGIN_MESSAGE
        }
    }
}
