// Stand-in for PacketEvents' com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate (in-memory test server).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.EnumSet;
import java.util.List;

public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    private EnumSet<Action> actions;
    private List<PlayerInfo> entries;

    /**
     * Unlike PacketEvents, this class reads no actions or entries from the event.
     */
    public WrapperPlayServerPlayerInfoUpdate(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        super(PacketType.Play.Server.PLAYER_INFO_UPDATE);
        this.actions = actions;
        this.entries = entries;
    }

    /**
     * PacketEvents' Action enum also has INITIALIZE_CHAT and UPDATE_DISPLAY_NAME, which this one
     * lacks.
     */
    public enum Action {
        ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY
    }

    /** One tab-list entry; display name and chat session stay opaque here. */
    public static class PlayerInfo {
        private final UserProfile profile;
        private final boolean listed;
        private final int latency;
        private final GameMode gameMode;
        private final Object displayName;
        private final Object chatSession;

        public PlayerInfo(UserProfile profile, boolean listed, int latency, GameMode gameMode, Object displayName,
                Object chatSession) {
            this.profile = profile;
            this.listed = listed;
            this.latency = latency;
            this.gameMode = gameMode;
            this.displayName = displayName;
            this.chatSession = chatSession;
        }
    }
}
