// Stand-in host hook: the in-memory test server's packet layer (what the network stack does for PacketEvents).
package standin.packets;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientWindowConfirmation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Connections by player object; client packets become PacketReceiveEvents, server packets PacketSendEvents
 * and then, unless cancelled, go to the client sink. Listeners run LOWEST..MONITOR on the calling thread.
 */
public final class PacketHost {
    private static final Map<Object, User> USERS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<UUID, Object> PLAYERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> SEQUENCES = new ConcurrentHashMap<>();
    private static volatile BiConsumer<Object, Object> sink = (player, wrapper) -> { };

    private PacketHost() {
    }

    public static void connect(Object player, UUID uuid, String name, int entityId) {
        User user = new User(player, new UserProfile(uuid, name), entityId, ClientVersion.V_1_21_4, ConnectionState.PLAY);
        Object old = PLAYERS.put(uuid, player);
        if (old != null) USERS.remove(old);
        USERS.put(player, user);
    }

    public static void disconnect(UUID uuid) {
        Object player = PLAYERS.remove(uuid);
        if (player != null) USERS.remove(player);
        SEQUENCES.remove(uuid);
    }

    /** The connection of a player, or null if it is not connected. */
    public static User user(Object player) {
        return player == null ? null : USERS.get(player);
    }

    private static final ThreadLocal<Boolean> SENDING = ThreadLocal.withInitial(() -> false);
    private static final List<Object[]> OUTBOUND = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void setClientSink(BiConsumer<Object, Object> clientSink) {
        sink = clientSink == null ? (player, wrapper) -> { } : clientSink;
    }

    /**
     * Server -> client: PacketSendEvent to listeners, then the (possibly rewritten) packet to the sink. A packet sent
     * while a send event is being handled waits in the connection's queue, as on a real connection, until
     * {@link #flushOutbound()} (the host flushes after each action and tick; what a flush queues waits for the next).
     */
    public static void send(Object player, Object serverWrapper) {
        User user = user(player);
        if (user == null || !(serverWrapper instanceof PacketWrapper<?> wrapper)) return;
        if (SENDING.get()) {
            OUTBOUND.add(new Object[] {player, wrapper});
            return;
        }
        SENDING.set(true);
        try {
            PacketSendEvent event = new PacketSendEvent(player, user, wrapper);
            PacketEvents.getAPI().getEventManager().callEvent(event);
            if (!event.isCancelled()) sink.accept(player, event.getLastUsedWrapper());
        } finally {
            SENDING.set(false);
        }
    }

    /** Sends the packets queued so far (not those that sending them queues). */
    public static void flushOutbound() {
        List<Object[]> batch = new ArrayList<>(OUTBOUND);
        OUTBOUND.removeAll(batch);
        for (Object[] queued : batch) send(queued[0], queued[1]);
    }

    private static boolean receive(Object player, PacketWrapper<?> wrapper) {
        User user = user(player);
        if (user == null) throw new IllegalStateException("packet from a player who is not connected: " + player);
        PacketReceiveEvent event = new PacketReceiveEvent(player, user, wrapper);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        return event.isCancelled();
    }

    public static boolean flying(Object player, boolean hasPos, boolean hasLook, double x, double y, double z,
            float yaw, float pitch, boolean onGround) {
        return receive(player, new WrapperPlayClientPlayerFlying(hasPos, hasLook, onGround, false,
                new Location(x, y, z, yaw, pitch)));
    }

    /** The packet a 1.21.2+ client sends at the end of each of its ticks (it has no fields). */
    private static final class ClientTickEnd extends PacketWrapper<ClientTickEnd> {
        ClientTickEnd() { super(com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Client.CLIENT_TICK_END); }
    }

    public static boolean tickEnd(Object player) {
        return receive(player, new ClientTickEnd());
    }

    public static boolean pong(Object player, int id) {
        return receive(player, new WrapperPlayClientPong(id));
    }

    public static boolean teleportConfirm(Object player, int teleportId) {
        return receive(player, new WrapperPlayClientTeleportConfirm(teleportId));
    }

    public static boolean windowConfirmation(Object player, int windowId, short actionId, boolean accepted) {
        return receive(player, new WrapperPlayClientWindowConfirmation(windowId, actionId, accepted));
    }

    public static boolean attack(Object player, int targetEntityId) {
        return receive(player, new WrapperPlayClientInteractEntity(targetEntityId,
                WrapperPlayClientInteractEntity.InteractAction.ATTACK));
    }

    public static boolean swing(Object player) {
        return receive(player, new WrapperPlayClientAnimation(InteractionHand.MAIN_HAND));
    }

    /** face: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east. */
    public static boolean digging(Object player, String action, int x, int y, int z, int face) {
        return receive(player, new WrapperPlayClientPlayerDigging(DiggingAction.valueOf(action), new Vector3i(x, y, z),
                BlockFace.values()[face]));
    }

    /** Places against block (x,y,z) on face; the cursor is the centre of that face. */
    public static boolean blockPlace(Object player, int x, int y, int z, int face) {
        BlockFace f = BlockFace.values()[face];
        Vector3f cursor = new Vector3f(0.5f + 0.5f * f.getModX(), 0.5f + 0.5f * f.getModY(), 0.5f + 0.5f * f.getModZ());
        return receive(player, new WrapperPlayClientPlayerBlockPlacement(InteractionHand.MAIN_HAND,
                new Vector3i(x, y, z), f, cursor));
    }

    public static boolean useItem(Object player) {
        User user = user(player);
        int sequence = user == null ? 0 : SEQUENCES.merge(user.getUUID(), 1, Integer::sum);
        return receive(player, new WrapperPlayClientUseItem(InteractionHand.MAIN_HAND, sequence));
    }

    /** The movement keys the client holds (the 1.21.2+ input packet). */
    public static boolean playerInput(Object player, boolean forward, boolean backward, boolean left, boolean right, boolean shift, boolean sprint) {
        return receive(player, new com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput(forward, backward, left, right, shift, sprint));
    }

    /** The position of the vehicle the client steers. */
    public static boolean vehicleMove(Object player, double x, double y, double z, float yaw, float pitch) {
        return receive(player, new com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove(
                new com.github.retrooper.packetevents.util.Vector3d(x, y, z), yaw, pitch));
    }

    public static boolean heldItemChange(Object player, int slot) {
        return receive(player, new WrapperPlayClientHeldItemChange(slot));
    }

    public static boolean clickWindow(Object player, int windowId, int slot, int button, String clickType) {
        return receive(player, new WrapperPlayClientClickWindow(windowId, slot, button,
                WrapperPlayClientClickWindow.WindowClickType.valueOf(clickType)));
    }

    public static boolean closeWindow(Object player, int windowId) {
        return receive(player, new WrapperPlayClientCloseWindow(windowId));
    }

    /** A custom payload on a channel, e.g. minecraft:brand carrying the client's brand as a length-prefixed string. */
    public static boolean pluginMessage(Object player, String channel, byte[] data) {
        return receive(player, new WrapperPlayClientPluginMessage(channel, data));
    }

    public static int pingId(Object serverWrapper) {
        return serverWrapper instanceof WrapperPlayServerPing ping ? ping.getId() : Integer.MIN_VALUE;
    }

    public static int teleportId(Object serverWrapper) {
        return serverWrapper instanceof WrapperPlayServerPlayerPositionAndLook tp ? tp.getTeleportId() : Integer.MIN_VALUE;
    }

    private static final Map<String, Integer> STATE_IDS = new ConcurrentHashMap<>(Map.of("minecraft:air", 0));

    /** The global id of a block state by its full text (as a server's registry numbers them), defined on first use. */
    public static int blockStateId(String typeName, String stateText) {
        return STATE_IDS.computeIfAbsent(stateText, t -> {
            int id = STATE_IDS.size();
            defineBlockState(id, typeName, t);
            return id;
        });
    }

    /** Defines a block state global id (for block-change packets): type name such as minecraft:stone, full state text. */
    public static void defineBlockState(int globalId, String typeName, String stateText) {
        WrappedBlockState.define(globalId, typeName, stateText);
    }
}
