/*
 * Watches every packet a player sends or receives through PacketEvents, keeps per-player state in
 * PlayerData up to date, and raises alerts through main.sendAlert from buffered heuristics.
 * Inbound packets first pass transaction handling, the flying and tick-end handler, the optional
 * check pipeline and the rate check, then exactly one type-specific branch that usually returns.
 * Outbound packets record sent transactions, track entity positions, bracket velocity, explosion
 * and teleport packets with tagged transactions, build chunk snapshots on a two-thread pool and
 * stage block changes. run() registers the listener, stop() unregisters it and clears shared
 * state, and shutdown() also ends the pool; the in-flight chunk set, the pool and the rate checker
 * are static and shared by every instance.
 */
package anticheat;

import com.alpha.novaac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSettings;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientWindowConfirmation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnLivingEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowConfirmation;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Registered at LOWEST priority by run(); the volatile active flag gates both handlers, so stop()
 * or a library failure silences the listener without waiting for unregistration to finish.
 */
public class PacketListenerImpl extends PacketListenerCommon implements LifecycleHandler, PacketListener, Runnable {
    /**
     * Owning plugin, used for configuration, check toggles, alerts, logging and every sub-system
     * the handlers forward to.
     */
    private Main main;
    /**
     * Keys of chunk snapshots that are queued or being built; a key is added before a task is
     * submitted and removed in that task's finally block, so a second CHUNK_DATA for the same
     * owner, world and chunk arriving meanwhile is not built twice.
     */
    private static final Set<InFlightChunkKey> inFlightChunks = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so getExecutor sees a pool replaced by another thread; shutdownExecutors sets it to
     * null and getExecutor recreates it lazily on the next chunk.
     */
    private static volatile ExecutorService executor = createExecutor();
    /**
     * Static and replaced by every constructor and by run() when null; stop() sets it to null, so
     * every use is preceded by a null check.
     */
    private static PacketRateCheck packetProcessor;

    /**
     * Two daemon threads, so queued snapshot builds never keep the JVM alive on shutdown; each
     * thread gets its name from decryptString.
     */
    private static ExecutorService createExecutor() {
        return Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, new String(decryptString("")));
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Double-checked creation: a cheap volatile read serves the common case, and the lock is taken
     * only when the pool is null, shut down or terminated, for example the first chunk after
     * shutdownExecutors ran.
     */
    private static ExecutorService getExecutor() {
        ExecutorService exec = executor;
        if (exec == null || exec.isShutdown() || exec.isTerminated()) {
            synchronized (PacketListenerImpl.class) {
                // Re-read under the lock so two threads that both saw a dead pool create only one
                // replacement.
                exec = executor;
                if (exec == null || exec.isShutdown() || exec.isTerminated()) {
                    executor = createExecutor();
                    exec = executor;
                }
            }
        }
        return exec;
    }

    /**
     * Value key for inFlightChunks built from plain longs, so equality does not depend on keeping
     * UUID objects and compares all five fields.
     */
    private static final class InFlightChunkKey {
        final long ownerMost;
        final long ownerLeast;
        final long worldMost;
        final long worldLeast;
        final long chunkKey;

        InFlightChunkKey(UUID owner, UUID world, int chunkX, int chunkZ) {
            this.ownerMost = owner.getMostSignificantBits();
            this.ownerLeast = owner.getLeastSignificantBits();
            this.worldMost = world.getMostSignificantBits();
            this.worldLeast = world.getLeastSignificantBits();
            // chunkX fills the high 32 bits and chunkZ the low 32; the mask stops sign extension,
            // e.g. chunkX=1, chunkZ=-1 gives 0x00000001_FFFFFFFF, whereas an unmasked -1 would set
            // every high bit and erase chunkX.
            this.chunkKey = ((long) chunkX << 32) | ((long) chunkZ & 0xFFFF_FFFFL);
        }

        @Override
        public boolean equals(Object obj) {
            // The pattern test also returns false for null, so no separate null check is needed.
            if (!(obj instanceof InFlightChunkKey other)) return false;
            return ownerMost == other.ownerMost
                    && ownerLeast == other.ownerLeast
                    && worldMost == other.worldMost
                    && worldLeast == other.worldLeast
                    && chunkKey == other.chunkKey;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination over the same five fields equals() compares,
            // keeping equal keys in the same hash bucket.
            int result = Long.hashCode(ownerMost);
            result = 31 * result + Long.hashCode(ownerLeast);
            result = 31 * result + Long.hashCode(worldMost);
            result = 31 * result + Long.hashCode(worldLeast);
            result = 31 * result + Long.hashCode(chunkKey);
            return result;
        }
    }

    /**
     * Read first by both packet handlers on the network threads; set true by run() and false by
     * stop() and by handleListenerError.
     */
    private volatile boolean active = true;
    /**
     * Handle returned by the event manager's register call; unregisterListener needs it to remove
     * exactly this registration.
     */
    private volatile PacketListenerCommon registeredListener;

    /**
     * Upper bound in bytes for a brand payload, and also the maximum channel name length accepted
     * in play-phase plugin messages.
     */
    private static final int maxConfigBrandLength = 64;
    /**
     * Play-phase plugin payloads longer than this are cancelled and counted as bad packets.
     */
    private static final int maxPayloadLength = 32767;

    /**
     * Hands off and removes the brand stored during the configuration phase, keyed by connection
     * UUID, so the join logic can read it once the player exists.
     */
    public static String consumePendingConfigBrand(UUID uuid) {
        return ClientBrandCache.consume(uuid);
    }

    /**
     * Creates a fresh rate checker and stores it in the static field, replacing the one any
     * earlier instance created.
     */
    public PacketListenerImpl(Main main) {
        this.main = main;
        packetProcessor = new PacketRateCheck(main);
    }

    @Override
    public void run() {
        // Re-activates after a stop() and rebuilds the rate checker that stop() cleared, so run()
        // can be called again to restart the listener.
        active = true;
        if (packetProcessor == null) {
            packetProcessor = new PacketRateCheck(main);
        }
        boolean registered = false;
        try {
            // The bridge API object is preferred and the static PacketEvents API is the fallback;
            // both are then driven by reflection so the calls work against whichever object the
            // bridge supplies.
            Object api = PacketEventsBridge.getApi();
            if (api == null) api = PacketEvents.getAPI();
            if (api != null) {
                // Fetches the event manager through a reflectively named no-argument getter.
                Object eventManager = api.getClass().getMethod(new String(decryptString(""))).invoke(api);
                // Removes any earlier registration first, so calling run() twice leaves only one
                // active registration.
                unregisterListener(eventManager);
                try {
                    // Registers through a reflectively found method taking a listener and a
                    // priority; the returned handle is kept only if it is a PacketListenerCommon,
                    // but registration counts as done either way.
                    Object result = eventManager.getClass().getMethod(new String(decryptString("")), PacketListener.class, PacketListenerPriority.class).invoke(eventManager, this, PacketListenerPriority.LOWEST);
                    if (result instanceof PacketListenerCommon lcommon) {
                        registeredListener = lcommon;
                    }
                    registered = true;
                } catch (Throwable ignored) {
                    // If the reflective register throws, the direct typed API call is tried before
                    // giving up with a severe log line.
                    try {
                        registeredListener = PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.LOWEST);
                        registered = true;
                    } catch (Throwable ignoredFallback) {
                        main.getLogger().severe("[NovaAC] PE listener register failed: " + ignoredFallback.getMessage());
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure while reaching the API drops the old handle against the default event
            // manager and then registers directly.
            unregisterListener(null);
            try {
                registeredListener = PacketEvents.getAPI().getEventManager().registerListener(this, PacketListenerPriority.LOWEST);
                registered = true;
            } catch (Throwable ignoredFallback) {
                main.getLogger().severe("[NovaAC] PE listener register fallback failed: " + ignoredFallback.getMessage());
            }
        }
        active = registered || active;
        main.getLogger().info("PacketEvents engine started (registered=" + registered + ", active=" + active + ").");
    }

    /**
     * Clears the stored handle before trying, so even a failed unregister leaves no stale handle
     * behind; a null manager means the default PacketEvents event manager, and every error is
     * swallowed.
     */
    private void unregisterListener(Object eventManager) {
        PacketListenerCommon current = registeredListener;
        registeredListener = null;
        if (current == null) return;
        try {
            if (eventManager == null) eventManager = PacketEvents.getAPI().getEventManager();
            // The unregister method is found by a decoded name with a PacketListenerCommon
            // parameter and invoked on the supplied manager.
            Method method = eventManager.getClass().getMethod(new String(decryptString("")), PacketListenerCommon.class);
            method.invoke(eventManager, current);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void stop() {
        // Cleared first so packets already being handled on other threads return at their next
        // active check.
        active = false;
        // Clearing the set lets chunks resent after a restart be rebuilt; build tasks still
        // running only remove keys that are already gone.
        inFlightChunks.clear();
        Object eventManager = null;
        try {
            Object api = PacketEventsBridge.getApi();
            if (api == null) {
                PacketEventsAPI papi = PacketEvents.getAPI();
                api = papi;
            }
            if (api != null) {
                // Same reflective event manager lookup as run(); failures leave eventManager null,
                // which unregisterListener replaces with the default manager.
                eventManager = api.getClass().getMethod(new String(decryptString(""))).invoke(api);
            }
        } catch (Throwable ignored) {
        }
        unregisterListener(eventManager);
        // The pool is left running here; only shutdown() or shutdownExecutors() end it.
        packetProcessor = null;
    }

    @Override
    public void shutdown() {
        // stop() runs first so no new snapshot tasks are queued while the pool is being torn down.
        stop();
        shutdownExecutors();
    }

    /**
     * shutdownNow interrupts running builds and discards queued ones; their finally blocks still
     * remove in-flight keys if they get to run, and the null lets getExecutor build a new pool on
     * demand.
     */
    public static void shutdownExecutors() {
        ExecutorService exec = executor;
        if (exec != null) {
            exec.shutdownNow();
        }
        executor = null;
    }

    /**
     * Handles one inbound packet: configuration brand messages first, then shared per-packet
     * bookkeeping, then a single branch chosen by packet type; any Throwable escaping the branches
     * goes to handleListenerError.
     */
    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        if (!active) return;
        // Configuration packets arrive before a Bukkit Player exists, so the brand is cached by
        // connection UUID and this path always returns before any play logic.
        if (event.getPacketType().equals(PacketType.Configuration.Client.PLUGIN_MESSAGE)) {
            try {
                WrapperConfigClientPluginMessage cfgMsg = new WrapperConfigClientPluginMessage(event);
                String cfgChannel = cfgMsg.getChannelName();
                byte[] cfgPayload = cfgMsg.getData();
                // Only the two decoded channel names are read, with a payload of 1 to 64 bytes;
                // longer or empty payloads are silently ignored in this phase.
                if (cfgChannel != null && (new String(decryptString("")).equals(cfgChannel) || new String(decryptString("")).equals(cfgChannel))
                        && cfgPayload != null && cfgPayload.length > 0 && cfgPayload.length <= maxConfigBrandLength) {
                    // decodePluginString is tried first; if it yields nothing, the raw bytes are
                    // read as UTF-8 and cleaned, and the result is cleaned once more so only a
                    // non-empty cleaned brand is cached.
                    String cfgBrand = main.decodePluginString(cfgPayload);
                    if (cfgBrand.isEmpty()) {
                        cfgBrand = main.cleanClientString(new String(cfgPayload, StandardCharsets.UTF_8));
                    }
                    if (!cfgBrand.isEmpty()) {
                        String cfgBrandResult = main.cleanClientString(cfgBrand);
                        if (!cfgBrandResult.isEmpty()) {
                            // getUser() can be null here, in which case the brand is dropped.
                            UUID connectionId = event.getUser() != null ? event.getUser().getUUID() : null;
                            if (connectionId != null) {
                                ClientBrandCache.put(connectionId, cfgBrandResult);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return;
        }
        // Packets from connections that are not yet Bukkit players are ignored from here on.
        Object user = event.getPlayer();
        if (!(user instanceof Player player)) return;
        // Every play packet reaches the transaction ping manager, even when the anticheat is off
        // or the player has no data yet.
        if (main.getTransactionPingManager() != null) {
            main.getTransactionPingManager().handleTransaction(player, event);
        }
        try {
            // Game mode is read once so every branch sees the same creative state for this packet.
            final boolean creativeMode = player.getGameMode() == GameMode.CREATIVE;
            PlayerData data = main.getData(player);
            if (data == null) return;
            if (!main.anticheatEnabled) return;
            final PacketTypeCommon type = event.getPacketType();
            // Falls back to the wall clock when the event carries no positive timestamp; every
            // time comparison below uses this value.
            final long now = event.getTimestamp() > 0 ? event.getTimestamp() : System.currentTimeMillis();
            // The pipeline flags are copied into locals once, so one packet is handled under one
            // consistent set of toggles.
            final CheckConfig pipelineFlags = main.pipelineFlags();
            final boolean pipelineEnabled = pipelineFlags.enabled;
            final boolean packetOrderEnabled = pipelineFlags.packetOrder;
            final boolean badPacketsEnabled = pipelineFlags.badPackets;
            final boolean movementPipelineEnabled = pipelineFlags.movement;
            final boolean combatPipelineEnabled = pipelineFlags.combat;
            final boolean worldPipelineEnabled = pipelineFlags.world;
            try {
                // The four flying variants and CLIENT_TICK_END are given to FlyingPacketHandler
                // before anything else; clientProtocol stays 0 when the user's version cannot be
                // read.
                boolean flyingType = type.equals(PacketType.Play.Client.PLAYER_FLYING) || type.equals(PacketType.Play.Client.PLAYER_POSITION) || type.equals(PacketType.Play.Client.PLAYER_ROTATION) || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION);
                boolean tickEndType = type.equals(PacketType.Play.Client.CLIENT_TICK_END);
                if (flyingType || tickEndType) {
                    int clientProtocol = 0;
                    try {
                        ClientVersion cv = event.getUser().getClientVersion();
                        if (cv != null) clientProtocol = cv.getProtocolVersion();
                    } catch (Throwable ignored) {
                    }
                    if (flyingType) {
                        FlyingPacketHandler.onFlyingPacket(main, player, data, clientProtocol, data.isBedrockPlayer(), now);
                        // With the movement pipeline off, the flying branch below returns before
                        // recording a crit sample, so the sample is taken here instead; the full
                        // branch records it itself.
                        if (!movementPipelineEnabled) {
                            WrapperPlayClientPlayerFlying critFlying = new WrapperPlayClientPlayerFlying(event);
                            if (critFlying.hasPositionChanged()) {
                                data.recordPacketCritSample(critFlying.getLocation().getY(), critFlying.isOnGround(), now);
                            }
                        }
                    } else {
                        FlyingPacketHandler.onTickEndPacket(main, player, data, clientProtocol, data.isBedrockPlayer(), now);
                    }
                }
            } catch (Throwable ignored) {
            }
            if (pipelineEnabled) {
                // USE_ITEM is classified as PLACE, so it also reaches dispatchPlace; only the two
                // rotation-bearing flying types trigger dispatchRotation.
                PacketKind kind = classifyPacket(type);
                data.checks().dispatchPacket(data.lastTickContext(), kind, event);
                if (kind == PacketKind.PLACE) data.checks().dispatchPlace(data.lastTickContext(), event);
                if (kind == PacketKind.BREAK) data.checks().dispatchBreak(data.lastTickContext(), event);
                if (type.equals(PacketType.Play.Client.PLAYER_ROTATION) || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
                    data.checks().dispatchRotation(data.lastTickContext());
                }
            }
            // The rate check runs only when the decoded check is enabled and a rate checker
            // exists, which is false between stop() and the next run().
            if (main.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && packetProcessor != null) {
                packetProcessor.handlePacket(player, data, event);
            }
            // The stored client version is replaced by the protocol number when it is missing,
            // empty, or equal (ignoring case) to either of two decoded values; a real stored value
            // is never overwritten.
            if (data.getClientVersion() == null || data.getClientVersion().isEmpty() || new String(decryptString("")).equalsIgnoreCase(data.getClientVersion()) || new String(decryptString("")).equalsIgnoreCase(data.getClientVersion())) {
                try {
                    ClientVersion version = event.getUser().getClientVersion();
                    if (version != null) {
                        data.setClientVersion(String.valueOf(version.getProtocolVersion()));
                    }
                } catch (Throwable ignored) {
                }
            }
            // A pong id is confirmed in three places: PlayerData's transaction record,
            // MutationTracker (against the layered world when a world cache exists) and the
            // rollback manager's teleport tracking; no other checks run for pongs.
            if (type.equals(PacketType.Play.Client.PONG)) {
                WrapperPlayClientPong pong = new WrapperPlayClientPong(event);
                int pongId = pong.getId();
                data.confirmTransaction(pongId);
                if (data.getWorldCache() != null) {
                    MutationTracker.getInstance().confirm(player.getUniqueId(), pongId, data.getWorldCache().getLayeredWorld());
                }
                if (main.getRollbackManager() != null) {
                    main.getRollbackManager().confirmTeleport(player, pongId);
                }
                return;
            }
            // The teleport ack is noted before parsing, and the teleport id is then confirmed in
            // the same three places as a pong; a parse failure simply returns.
            if (type.equals(PacketType.Play.Client.TELEPORT_CONFIRM)) {
                FlyingPacketHandler.noteTeleportAck(player);
                try {
                    WrapperPlayClientTeleportConfirm teleportConfirm = new WrapperPlayClientTeleportConfirm(event);
                    int teleportId = teleportConfirm.getTeleportId();
                    data.confirmTransaction(teleportId);
                    if (data.getWorldCache() != null) {
                        MutationTracker.getInstance().confirm(player.getUniqueId(), teleportId, data.getWorldCache().getLayeredWorld());
                    }
                    if (main.getRollbackManager() != null) {
                        main.getRollbackManager().confirmTeleport(player, teleportId);
                    }
                    return;
                } catch (Throwable e) {
                    return;
                }
            }
            // Besides the three confirmations, recordTransactionAck pairs this ack with the id
            // recorded by recordTransactionSent in onPacketSend.
            if (type.equals(PacketType.Play.Client.WINDOW_CONFIRMATION)) {
                WrapperPlayClientWindowConfirmation confirm = new WrapperPlayClientWindowConfirmation(event);
                int confirmId = confirm.getActionId();
                data.recordTransactionAck(confirmId);
                data.confirmTransaction(confirmId);
                if (data.getWorldCache() != null) {
                    MutationTracker.getInstance().confirm(player.getUniqueId(), confirmId, data.getWorldCache().getLayeredWorld());
                }
                if (main.getRollbackManager() != null) {
                    main.getRollbackManager().confirmTeleport(player, confirmId);
                }
                return;
            }
            // The vehicle move uses the previous vehicle packet as its start point; when that is
            // absent or in another world, as judged by LocationUtil.sameWorld, the vehicle's
            // server location is used instead.
            if (type.equals(PacketType.Play.Client.VEHICLE_MOVE)) {
                if (!movementPipelineEnabled) return;
                WrapperPlayClientVehicleMove vehicleMove = new WrapperPlayClientVehicleMove(event);
                Vector3d pos = vehicleMove.getPosition();
                float vyaw = vehicleMove.getYaw();
                float vpitch = vehicleMove.getPitch();
                org.bukkit.entity.Entity vehicle = PlayerModes.vehicle(player);
                if (vehicle != null && player.getWorld() != null) {
                    Location toLoc = new Location(player.getWorld(), pos.getX(), pos.getY(), pos.getZ(), vyaw, vpitch);
                    Location fromLoc = data.getLastVehicleLocation();
                    if (!LocationUtil.sameWorld(fromLoc, toLoc)) {
                        fromLoc = vehicle.getLocation();
                    }
                    // The new location is stored before dispatch so the next vehicle packet starts
                    // from it even if a check below throws.
                    data.setLastVehicleLocation(toLoc);
                    if (fromLoc != null) {
                        if (data.checks() != null) {
                            data.checks().dispatchVehicleMove(player, vehicle, fromLoc, toLoc);
                        }
                        BoatFlightCheck.check(player, data, fromLoc, toLoc, main);
                        VehicleMoveProcessor.process(player, data, fromLoc, toLoc);
                    }
                }
                return;
            }
            // Main movement path; the order matters because several steps compare against
            // timestamps and locations that are only updated further down.
            if (type.equals(PacketType.Play.Client.PLAYER_FLYING)
                    || type.equals(PacketType.Play.Client.PLAYER_POSITION)
                    || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
                    || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
                if (!movementPipelineEnabled) return;
                WrapperPlayClientPlayerFlying wrapper = new WrapperPlayClientPlayerFlying(event);
                // Records both the packet timestamp and the wall clock; -1 marks that no entity is
                // involved.
                data.getPacketCorrelationTimeline().record(PacketCorrelationTimeline.CorrelationType.MOVE, now, System.currentTimeMillis(), -1);
                PacketTimingTracker.recordPacketArrival(data, now);
                data.recordTickDuration(System.currentTimeMillis());
                if (main.getPacketFingerprint() != null) {
                    main.getPacketFingerprint().onFlyingPacket(player, now);
                }
                // A gap over 20 s since the previous move packet counts as returning from idle:
                // e.g. last move at 1,000 ms and now 25,000 ms gives 24,000 ms, so simulation is
                // revalidated and the world cache and chunks within radius 3 are refreshed.
                long prevMove = data.getLastMovePacketTime();
                if (prevMove > 0L && now - prevMove > 20_000L) {
                    data.resumeFromIdleActivity();
                    data.setSimValid(true);
                    try {
                        data.updateWorldCache();
                        ChunkCache.getInstance().snapshotRadius(player, 3);
                    } catch (Throwable ignored) {
                    }
                }
                // The previous move time read above is only overwritten at setLastMovePacketTime
                // further down, so the idle test sees the old value.
                data.noteFlyingPacket(now);
                try {
                    // The step stays -1 for packets without a position, which can never satisfy
                    // the 2.0 threshold below.
                    double tpAuraStep = -1.0;
                    if (wrapper.hasPositionChanged() && wrapper.getLocation() != null) {
                        tpAuraStep = data.advanceTpAuraStep(
                                wrapper.getLocation().getX(),
                                wrapper.getLocation().getY(),
                                wrapper.getLocation().getZ());
                    }
                    long tpAuraAnchor = data.getTpAuraAnchorTime();
                    // Flags a jump of at least 2.0 within 350 ms of the anchor time, but only for
                    // an enabled check, at least 2 s after a teleport, over 4 s after a riptide,
                    // and when not gliding or riding.
                    if (tpAuraStep >= 2.0
                            && tpAuraAnchor > 0L
                            && now - tpAuraAnchor <= 350L
                            && main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                            && data.getTimeSinceTeleport() >= 2_000L
                            && now - data.getLastRiptideTime() > 4_000L
                            && !player.isGliding()
                            && PlayerModes.vehicle(player) == null) {
                        Location cur = player.getLocation();
                        if (data.isTpAuraSuspicious(cur)) {
                            double d = data.getLastAttackLocation() != null ? data.getLastAttackLocation().distance(cur) : 0;
                            // The increment is 2.8 plus up to 2.5 scaled by distance to the last
                            // attack: d=10 gives 2.8+1.5=4.3, and even d=0 gives 2.8, so from an
                            // empty buffer one hit passes the 2.5 alert threshold; after an alert
                            // the buffer restarts at 0.8.
                            data.incrementBuffer(new String(decryptString("")), 2.8 + Math.min(2.5, d * 0.15));
                            if (data.getBuffer(new String(decryptString(""))) >= 2.5) {
                                main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), d, now - tpAuraAnchor), null);
                                data.setBuffer(new String(decryptString("")), 0.8);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                if (player.isGliding()) {
                    data.setLastGlideTime(now);
                }
                // With a position, the packet's Y feeds the crit sample and the position handler;
                // without one, the server-side Y of the player is used with the packet's ground
                // flag.
                try {
                    if (wrapper.hasPositionChanged()) {
                        data.recordPacketCritSample(wrapper.getLocation().getY(), wrapper.isOnGround(), now);
                        try {
                            forwardPositionPacket(player, data, wrapper, now);
                        } catch (Throwable ignored) {
                        }
                    } else {
                        Location pl = player.getLocation();
                        data.recordPacketCritSample(pl.getY(), wrapper.isOnGround(), now);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    checkElytraMovement(player, data, wrapper, now);
                } catch (Throwable ignored) {
                }
                // Skipped in creative and on the very first move packet, when there is no previous
                // move time to measure a spike against.
                if (!creativeMode && data.getLastMovePacketTime() != 0L) {
                    data.updateLagSpike();
                }
                // While ping spoofing is reported, each flying packet adds 0.25, so 24 consecutive
                // packets reach 6.0 from zero; the alert then also needs a raw transaction ping of
                // at least 420 or an oldest pending transaction of at least 480, and resets the
                // buffer to 2.5.
                if (data.isPingSpoofing() && main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                    data.incrementBuffer(new String(decryptString("")), 0.25);
                    if (data.getBuffer(new String(decryptString(""))) >= 6.0) {
                        int pending = main.getTransactionPingManager() != null
                                ? main.getTransactionPingManager().oldestPendingAge(player)
                                : 0;
                        int rawTx = data.getRawTransactionPing();
                        if (rawTx >= 420 || pending >= 480) {
                            main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), rawTx, pending), null);
                            data.setBuffer(new String(decryptString("")), 2.5);
                        }
                    }
                } else {
                    // Any packet without spoofing takes 0.35 off, slightly faster than the rate it
                    // builds up.
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                }
                // These timestamps are updated only after every check above has compared against
                // the previous packet's values.
                data.setLastMovePacketTime(now);
                data.setLastPacketTime(now);
                data.setMovePackets(data.getMovePackets() + 1);
                if (main.getEntityPositionBuffer() != null) {
                    main.getEntityPositionBuffer().record(player);
                }
                if (main.getBedrockSessionTracker() != null) {
                    main.getBedrockSessionTracker().recordPacketMove(player, data, now);
                }
                // Attacks queued by the INTERACT_ENTITY branch are resolved on flying packets,
                // once per movement tick.
                if (main.getPacketReachQueueEngine() != null && main.pipelineFlags().reachQueue) {
                    main.getPacketReachQueueEngine().processQueuedAttacks(player, data, now);
                }
                // Each flying packet starts a new tick for swing tracking; ANIMATION sets the flag
                // back, and the attack and place branches read it.
                data.setSwungThisTick(false);

                // Item-use ticks count while either using or packet-level blocking is set;
                // blocking ticks count blocking alone, and each counter drops to 0 when its
                // condition ends.
                if (data.isUsingItem() || data.isBlockingPacketLevel()) {
                    data.setUsingItemTicks(data.getUsingItemTicks() + 1);
                } else {
                    data.setUsingItemTicks(0);
                }
                if (data.isBlockingPacketLevel()) {
                    data.setBlockingTicks(data.getBlockingTicks() + 1);
                } else {
                    data.setBlockingTicks(0);
                }

                data.setPendingAttackTick(0);
                // Read before this packet's position is recorded below, so it stands for where the
                // player was before this move; prediction and yaw difference use it as their
                // start.
                Location preMovementLocation = data.getLastRawMovementPacketLocation();

                World world = player.getWorld();

                try {
                    data.setClientOnGround(wrapper.isOnGround());
                    // Ground flags for the decoded check are recorded only while that check is
                    // enabled.
                    if (main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                        data.recordJesusGroundPacket(wrapper.isOnGround(), now);
                    }
                    // NoFall gets the packet coordinates, or the server location when the packet
                    // has none, and is skipped while the TPS pause is active.
                    if (!main.isTpsPauseActive() && main.getNoFallCheck() != null) {
                        try {
                            double fx, fy, fz;
                            com.github.retrooper.packetevents.protocol.world.Location flyingLoc = wrapper.getLocation();
                            if (flyingLoc != null) {
                                fx = flyingLoc.getX();
                                fy = flyingLoc.getY();
                                fz = flyingLoc.getZ();
                            } else {
                                Location playerLoc = player.getLocation();
                                fx = playerLoc.getX();
                                fy = playerLoc.getY();
                                fz = playerLoc.getZ();
                            }
                            main.getNoFallCheck().handleFlyingPacket(
                                    player, data, wrapper.isOnGround(), wrapper.hasPositionChanged(), fx, fy, fz);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (wrapper.hasPositionChanged()) {
                        com.github.retrooper.packetevents.protocol.world.Location location = wrapper.getLocation();
                        Location previous = data.getLastRawMovementPacketLocation();
                        // The jump check runs only outside creative, within one world, outside
                        // teleport, velocity, vehicle, gliding and riptide states, over 3 s after
                        // a riptide and 5 s after a firework, with the decoded check enabled.
                        if (!creativeMode && previous != null && previous.getWorld() != null && previous.getWorld().equals(world) && !data.isTeleportExempt() && !data.isVelocityExempt() && !player.isInsideVehicle() && !player.isGliding() && !player.isRiptiding() && now - data.getLastRiptideTime() >= 3000L && now - data.getLastRealFireworkBoost() >= 5000L && main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                            double dx = location.getX() - previous.getX();
                            double dy = location.getY() - previous.getY();
                            double dz = location.getZ() - previous.getZ();
                            double distanceSquared = dx * dx + dy * dy + dz * dz;
                            double horizontalDistanceSquared = dx * dx + dz * dz;
                            // && binds tighter than ||: extreme means over 7 blocks up, or over 10
                            // blocks sideways (100 squared) while not falling more than 1; e.g.
                            // dx=8, dz=8 gives 128 > 100 with dy=0, which is extreme.
                            boolean extremeTeleport = dy > 7.0 || horizontalDistanceSquared > 100.0 && dy > -1.0;
                            // A climb of over 2.5 blocks within 250 ms of the previous position
                            // packet counts as a repeated burst.
                            boolean repeatedVerticalBurst = dy > 2.5 && now - data.getLastPositionPacketTime() < 250L;
                            if (!extremeTeleport && !repeatedVerticalBurst) {
                                data.decrementBuffer(new String(decryptString("")), 0.2);
                            } else {
                                // An extreme move adds 4.0, so one alone passes 3.5 from an empty
                                // buffer; bursts add 1.5 and need three (4.5); normal moves drain
                                // 0.2 each and alerts leave 1.0.
                                data.incrementBuffer(new String(decryptString("")), extremeTeleport ? 4.0 : 1.5);
                                if (data.getBuffer(new String(decryptString(""))) >= 3.5) {
                                    main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), dy, Math.sqrt(distanceSquared)), null);
                                    data.setBuffer(new String(decryptString("")), 1.0);
                                }
                            }
                        }
                        // Rotation falls back from the packet to the previous raw packet location
                        // and then to the last client state, so position-only packets keep the
                        // last known facing.
                        data.recordPositionPacket(location.getX(), location.getY(), location.getZ(), wrapper.hasRotationChanged() ? location.getYaw() : (previous != null ? previous.getYaw() : data.lastClient().yaw), wrapper.hasRotationChanged() ? location.getPitch() : (previous != null ? previous.getPitch() : data.lastClient().pitch), wrapper.isHorizontalCollision(), now);
                        Vector packetMotion = data.getLastPacketMotion();
                        // Horizontal speed from the packet motion vector is sampled for the
                        // session tracker when both exist.
                        if (packetMotion != null && main.getSessionTracker() != null) main.getSessionTracker().recordMoveSample(player, Math.hypot(packetMotion.getX(), packetMotion.getZ()));
                        // A packet that matches a pending setback while teleport settling is
                        // active cuts the remaining settle to 2.
                        if (data.isTeleportSettling() && data.consumeSetbackResponse(location.getX(), location.getY(), location.getZ())) {
                            data.capTeleportSettle(2);
                        }
                    }

                    com.github.retrooper.packetevents.protocol.world.Location flyingLoc = wrapper.getLocation();
                    Location lastRaw = data.getLastRawMovementPacketLocation();
                    boolean hasPos = wrapper.hasPositionChanged();
                    boolean hasRot = wrapper.hasRotationChanged();
                    // Each coordinate falls back the same way as the rotation above: packet value,
                    // then last raw packet location, then last client state.
                    double px = hasPos ? flyingLoc.getX() : (lastRaw != null ? lastRaw.getX() : data.lastClient().x);
                    double py = hasPos ? flyingLoc.getY() : (lastRaw != null ? lastRaw.getY() : data.lastClient().y);
                    double pz = hasPos ? flyingLoc.getZ() : (lastRaw != null ? lastRaw.getZ() : data.lastClient().z);
                    float pyaw = hasRot ? flyingLoc.getYaw() : (lastRaw != null ? lastRaw.getYaw() : data.lastClient().yaw);
                    float ppitch = hasRot ? flyingLoc.getPitch() : (lastRaw != null ? lastRaw.getPitch() : data.lastClient().pitch);
                    // The input carries the last confirmed transaction from the player's clock, so
                    // prediction can line up server changes the client had acknowledged at this
                    // packet.
                    PlayerInput tickInput = new PlayerInput(px, py, pz, pyaw, ppitch, wrapper.isOnGround(), hasPos, hasRot, now, data.clock().lastConfirmed(), 0, data.isBedrockPlayer());
                    data.setLastTickInput(tickInput);
                    // Rotation history grows on any packet with position or rotation; the position
                    // list only on packets that carry a position.
                    if (hasPos || hasRot) data.addRotationHistory(pyaw, ppitch);
                    if (hasPos) data.addPosition(new Location(world, px, py, pz, pyaw, ppitch));
                    if (!main.isTpsPauseActive() && main.getGroundSpoofCheck() != null) {
                        try {
                            main.getGroundSpoofCheck().handleFlyingPacket(player, data, wrapper.isOnGround(), hasPos, px, py, pz);
                        } catch (Throwable ignored) {
                        }
                    }

                    // Java physics prediction is skipped in automatic runtime, and in bedrock-only
                    // mode for players who are not on Bedrock.
                    boolean skipJavaSim = main.isAutomaticRuntime()
                            || (main.isBedrockOnlyMode() && (data == null || !data.isBedrockPlayer()));
                    if (!skipJavaSim && !main.isTpsPauseActive() && hasPos && main.getPredictionRunner() != null && world != null) {
                        // The start point is cloned because the lambda runs later; without a
                        // same-world previous location the move is treated as zero-length,
                        // starting at the target.
                        Location fromLoc = preMovementLocation != null && preMovementLocation.getWorld() != null && preMovementLocation.getWorld().equals(world) ? preMovementLocation.clone() : new Location(world, px, py, pz, pyaw, ppitch);
                        Location toLoc = new Location(world, px, py, pz, pyaw, ppitch);
                        double dx = toLoc.getX() - fromLoc.getX();
                        double dy = toLoc.getY() - fromLoc.getY();
                        double dz = toLoc.getZ() - fromLoc.getZ();
                        double distSq = dx * dx + dy * dy + dz * dz;
                        // Moves shorter than about 0.0001 blocks (1.0e-8 squared) without rotation
                        // are not predicted.
                        boolean significantMove = distSq >= (1.0e-8) || hasRot;
                        if (significantMove) {
                            // The prediction is queued on the player's actor instead of running
                            // here; scheduleActorDrain below runs the queue on the entity's
                            // scheduler.
                            data.actor().offerLatest(() -> {
                                if (main.getPredictionRunner() == null) return;
                                // A pending exemption is used once and consumed; otherwise one is
                                // built from climbable and complex-block probes around both ends
                                // and the low-TPS state.
                                MovementContext4 exemption = data.consumePacketPredictionExemption();
                                if (exemption == null) {
                                    MovementProcessor processor = main.getMovementProcessor();
                                    boolean climb = processor != null && (processor.isNearClimbable(fromLoc) || processor.isNearClimbable(toLoc));
                                    boolean stair = processor != null && (processor.isNearComplexBlock(fromLoc) || processor.isNearComplexBlock(toLoc));
                                    boolean lowTps = processor != null && processor.isLowTpsMode();
                                    exemption = MovementContext4.create(player, data, tickInput.timestampPacket(), climb, stair, lowTps);
                                }
                                // Each prediction result is also stored in the replay buffer as a
                                // movement record keyed by the player UUID.
                                TrafficContext tick = main.getPredictionRunner().run(data, tickInput, fromLoc, toLoc, exemption);
                                main.getReplayBuffer().acceptTickRecord(player.getUniqueId(), MovementRecord.from(tick));
                            });
                            scheduleActorDrain(player, data);
                        }
                    }
                } catch (RuntimeException e) {
                    main.getLogger().fine("Unable to read movement packet for " + player.getUniqueId() + ": " + e.getMessage());
                } catch (Exception e) {
                    main.getLogger().fine("Simulation physics processing error for " + player.getUniqueId() + ": " + e.getMessage());
                }
                try {
                    if (preMovementLocation != null) {
                        float currYaw = preMovementLocation.getYaw();
                        com.github.retrooper.packetevents.protocol.world.Location currentLoc = wrapper.getLocation();
                        // Without a rotation the yaw is unchanged, so the motion is 0; the
                        // normalized difference is taken as an absolute value before it feeds the
                        // keystate history with the last declared keys.
                        float newYaw = wrapper.hasRotationChanged() ? currentLoc.getYaw() : currYaw;
                        float yawMotion = (float) Math.abs(MotionMath.normalizeYaw(newYaw - currYaw));
                        data.updateKeystateSnapHistory(yawMotion, data.isLastDeclaredForward(), data.isLastDeclaredBackward(), data.isLastDeclaredLeft(), data.isLastDeclaredRight());
                        if (main.getRotationModuloResetCheck() != null && main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                            main.getRotationModuloResetCheck().handleMovementYaw(player, data, currYaw, newYaw, now);
                        }
                    }
                    // Rotation pattern analysis runs only on packets that actually carry a
                    // rotation.
                    if (wrapper.hasRotationChanged() && main.getClientDetectionEngine() != null) {
                        main.getClientDetectionEngine().analyzeRotationPatterns(player, data);
                    }
                } catch (Exception ignored) {
                }
                return;
            } else if (type.equals(PacketType.Play.Client.ANIMATION)) {
                if (!combatPipelineEnabled) return;
                data.getPacketCorrelationTimeline().record(PacketCorrelationTimeline.CorrelationType.ANIMATION, now, System.currentTimeMillis(), -1);
                data.setLastAnimationTime(now);
                data.setSwungThisTick(true);
                data.setLastAnimationTick(data.getTickCount());
                data.setLastSwingPacketTime(now);
                // Swings during digging or just after a break or place are not clicks: one buffer
                // is cleared and another drained by 4.0, and the fingerprint sees only swings
                // outside that context.
                boolean diggingContext = data.isDigging() || data.wasBlockBrokenRecently() || data.wasBlockPlacedRecently();
                if (!diggingContext && main.getPacketFingerprint() != null) {
                    main.getPacketFingerprint().onAnimationPacket(player, now);
                } else if (diggingContext) {
                    data.setBuffer(new String(decryptString("")), 0.0);
                    data.decrementBuffer(new String(decryptString("")), 4.0);
                    return;
                }
                // The delay is measured before the last swing time is overwritten; on the first
                // swing it equals the whole timestamp and is dropped by the 1000 ms filter below.
                long lastSwing = data.getLastSwingTime();
                long delay = now - lastSwing;
                data.setLastSwingTime(now);
                data.addClick();

                if (creativeMode || !main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
                if (data.isLagSpiking() || data.wasBlockBrokenRecently() || data.isDigging()) return;
                // While gliding, a held item whose name contains the decoded text in either hand
                // ends the swing checks.
                if (player.isGliding()) {
                    ItemStack mainHand = player.getInventory().getItemInMainHand();
                    ItemStack offHand = player.getInventory().getItemInOffHand();
                    if ((mainHand != null && mainHand.getType().name().contains(new String(decryptString("")))) || (offHand != null && offHand.getType().name().contains(new String(decryptString(""))))) {
                        return;
                    }
                }

                int currentCps = data.getCPS();
                if (main.getSessionTracker() != null) main.getSessionTracker().recordCpsSample(player, currentCps);
                // At 42 or more CPS the buffer grows 0.85 per swing (1.4 from 50 up), so at 45 CPS
                // it takes 33 swings to pass 28 from zero; 36 to 41 adds 0.35, anything lower
                // drains 0.85.
                if (currentCps >= 42) {
                    data.incrementBuffer(new String(decryptString("")), currentCps >= 50 ? 1.4 : 0.85);
                    if (data.getBuffer(new String(decryptString(""))) > 28.0) {
                        main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), currentCps), null);
                        data.setBuffer(new String(decryptString("")), 12.0);
                    }
                } else if (currentCps >= 36) {
                    data.incrementBuffer(new String(decryptString("")), 0.35);
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.85);
                }

                // Only gaps strictly between 0 and 1000 ms are sampled; the rhythm checks below
                // need that sample set.
                if (delay >= 1000 || delay <= 0) return;
                data.addClickSample((int) delay);
                double variance = data.getClickVariance();
                // Very even clicking (variance under 3.5 over 20+ samples at 18+ CPS) adds 1.5 and
                // alerts above 22; the looser tier (under 8.0 over 24+ samples at 20+ CPS) adds
                // 0.7 and alerts above 26; mobile players are never flagged here.
                if (data.clickSamples.size() >= 20 && variance < 3.5 && currentCps >= 18 && !data.isMobile()) {
                    data.incrementBuffer(new String(decryptString("")), 1.5);
                    if (data.getBuffer(new String(decryptString(""))) > 22.0) {
                        main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), variance), null);
                        data.setBuffer(new String(decryptString("")), 10.0);
                    }
                } else if (data.clickSamples.size() >= 24 && variance < 8.0 && currentCps >= 20 && !data.isMobile()) {
                    data.incrementBuffer(new String(decryptString("")), 0.7);
                    if (data.getBuffer(new String(decryptString(""))) > 26.0) {
                        main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), variance), null);
                        data.setBuffer(new String(decryptString("")), 12.0);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                }

                // With 36+ samples, a kurtosis strictly between 0.15 and 1.2 at 22+ CPS and
                // variance under 12 is one pattern; skewness beyond 5.5 in magnitude with kurtosis
                // between 0.15 and 1.8 at 24+ CPS is the other; a hit returns at once.
                if (data.clickSamples.size() >= 36 && !data.isMobile()) {
                    double kurtosis = data.getCPSKurtosis();
                    double skewness = data.getCPSSkewness();
                    int cps = data.getCPS();
                    if (cps >= 22 && variance < 12.0 && kurtosis < 1.2 && kurtosis > 0.15) {
                        data.incrementBuffer(new String(decryptString("")), 0.9);
                        if (data.getBuffer(new String(decryptString(""))) > 24.0) {
                            main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), kurtosis), null);
                            data.setBuffer(new String(decryptString("")), 11.0);
                        }
                        return;
                    } else if (cps >= 24 && variance < 15.0 && Math.abs(skewness) > 5.5 && kurtosis > 0.15 && kurtosis < 1.8) {
                        data.incrementBuffer(new String(decryptString("")), 0.45);
                        if (data.getBuffer(new String(decryptString(""))) > 30.0) {
                            main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), skewness), null);
                            data.setBuffer(new String(decryptString("")), 14.0);
                        }
                        return;
                    } else if (Math.abs(skewness) > 3.0) {
                        data.decrementBuffer(new String(decryptString("")), 0.35);
                    }
                }
                return;
            } else if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
                // Creative players skip the whole attack path, including timing and reach
                // bookkeeping.
                if (!combatPipelineEnabled || creativeMode) return;
                try {
                    WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
                    if (main.getPacketFingerprint() != null) {
                        main.getPacketFingerprint().onInteractPacket(player, now);
                    }
                    if (wrapper.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
                        long prevAttack = data.getLastAttackTime();
                        long prevMove = data.getLastMovePacketTime();
                        // The latest of the last attack and last move counts as activity; a gap
                        // over 45 s, e.g. 50,000 ms, resumes from idle unless a post-idle resume
                        // is already running.
                        long lastAct = Math.max(prevAttack, prevMove);
                        if (lastAct > 0L && now - lastAct > 45_000L && !data.isInPostIdleResume()) {
                            data.resumeFromIdleActivity();
                        }
                        data.getPacketCorrelationTimeline().record(PacketCorrelationTimeline.CorrelationType.ATTACK, now, System.currentTimeMillis(), wrapper.getEntityId());
                        data.setLastUseEntityTime(now);
                        data.setLastAttackPacketTime(now);
                        if (main.getClientDetectionEngine() != null) main.getClientDetectionEngine().analyzePacketTiming(player, data);
                        // The attack is recorded here with a 200 ms window only when the
                        // packet-order pipeline is off.
                        if (!packetOrderEnabled) {
                            data.recordAttackPacket(now, 200L);
                        }
                        if (main.getAttackRateDamageLimiter() != null) {
                            main.getAttackRateDamageLimiter().recordAttack(player, data, now);
                        }
                        int targetId = wrapper.getEntityId();
                        data.setLastTargetId(targetId);
                        boolean burstFlagged = false;
                        if (main.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && !PlayerModes.isCreativeOrSpectator(player) && !player.isFlying()) {
                            // Two or more movement packets since the last tick end before an
                            // attack cannot happen in one client tick, so this alerts at once and
                            // sets both buffers to low values without waiting for them to build.
                            int burst = FlyingPacketHandler.flyingSinceTickEnd(player);
                            if (burst >= 2) {
                                burstFlagged = true;
                                data.incrementBuffer(new String(decryptString("")), 3.2);
                                data.incrementBuffer(new String(decryptString("")), 3.2);
                                main.sendAlert(player, new String(decryptString("")),
                                        "impossible packet-crit (" + burst + " movement packets before attack in one tick)", null);
                                data.setBuffer(new String(decryptString("")), 0.8);
                                data.setBuffer(new String(decryptString("")), 0.6);
                            }
                        }
                        // The signature check is skipped after a burst hit so one attack is not
                        // counted twice; at 14+ air ticks the attack is treated as a real fall and
                        // drains instead.
                        if (!burstFlagged && main.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) && data.matchesPacketCriticalsSignature(now) && !PlayerModes.isCreativeOrSpectator(player) && !player.isFlying()) {
                            if (data.getAirTicks() >= 14) {
                                data.decrementBuffer(new String(decryptString("")), 0.25);
                            } else {
                                data.incrementBuffer(new String(decryptString("")), 3.2);
                                data.incrementBuffer(new String(decryptString("")), 3.2);
                                if (data.getBuffer(new String(decryptString(""))) >= 2.8 || data.getBuffer(new String(decryptString(""))) >= 2.5) {
                                    main.sendAlert(player, new String(decryptString("")), new String(decryptString("")), null);
                                    data.setBuffer(new String(decryptString("")), 0.8);
                                    data.setBuffer(new String(decryptString("")), 0.6);
                                }
                            }
                        }
                        // The attack is queued and resolved on the next flying packets by
                        // processQueuedAttacks.
                        if (main.getPacketReachQueueEngine() != null && main.pipelineFlags().reachQueue) {
                            main.getPacketReachQueueEngine().queueAttack(player, data, targetId, now);
                        }
                        if (data.isInDeathWindow()) {
                            long sinceDeath = data.getTimeSinceDeath();
                            // An attack from 0 to 1399 ms after death is suspicious only without a
                            // lag spike and with ping variance under 80.
                            boolean suspiciousDeathAttack = sinceDeath >= 0L && sinceDeath < 1_400L && !data.isLagSpiking() && data.getPingVariance() < 80.0;
                            double currentBuffer = data.getBuffer(new String(decryptString("")));
                            if (suspiciousDeathAttack) {
                                // The buffer is compared before it grows: eight suspicious attacks
                                // reach 8.0 from zero, and the ninth alerts and drops it to 4.0.
                                if (currentBuffer >= 8.0) {
                                    main.sendAlert(player, new String(decryptString("")), "attack-while-dead (timeSinceDeath=" + sinceDeath + "", null);
                                    data.setBuffer(new String(decryptString("")), 4.0);
                                } else {
                                    data.incrementBuffer(new String(decryptString("")), 1.0);
                                }
                            }
                        }
                        if (!data.isTeleportExempt()) {
                            long timeSinceTeleport = data.getTimeSinceTeleport();
                            // Attacks within 500 ms of a teleport add 2.0, so three reach the 6.0
                            // alert from zero; later attacks drain 0.5.
                            if (timeSinceTeleport >= 0L && timeSinceTeleport < 500L) {
                                data.incrementBuffer(new String(decryptString("")), 2.0);
                                if (data.getBuffer(new String(decryptString(""))) >= 6.0) {
                                    main.sendAlert(player, new String(decryptString("")), "attack-immediately-after-teleport (time=" + timeSinceTeleport + "", null);
                                    data.setBuffer(new String(decryptString("")), 3.0);
                                }
                            } else {
                                data.decrementBuffer(new String(decryptString("")), 0.5);
                            }
                        }

                        // The current tracked position of the target is appended to its history at
                        // attack time.
                        TrackedPosition trackedPos = data.getEntityPosition(targetId);
                        if (trackedPos != null) {
                            data.addEntityPosition(targetId, trackedPos);
                        }

                        // Effectively final copies for the deferred lambda, which runs on the
                        // entity's scheduler after this handler returns.
                        final Player finalPlayer = player;
                        final long finalNow = now;
                        final long finalLastMove = data.getLastPacketTime();
                        final PlayerData finalData = data;
                        final int finalTargetId = targetId;
                        final TrackedPosition finalTrackedPos = trackedPos;
                        // The deferred Bukkit-side combat checks run only when packet combat is
                        // preferred and deferred sync is on; with the reach queue enabled they are
                        // replaced by the queue.
                        if (main.isEnabled() && main.pipelineFlags().preferPacketCombat && main.pipelineFlags().deferBukkitCombatSync && !main.pipelineFlags().reachQueue) {
                            // Positions are captured now so the later killaura check compares
                            // against where both sides were when the packet arrived.
                            final Location playerLocOnPacket = finalPlayer.getLocation().clone();
                            final Location targetLocOnPacket;
                            if (finalTrackedPos != null) {
                                targetLocOnPacket = finalTrackedPos.toLocation(finalPlayer.getWorld());
                            } else {
                                targetLocOnPacket = null;
                            }

                            try {
                                EntityTeleporter.runForEntity(main, finalPlayer, () -> {
                                    if (!finalPlayer.isOnline()) return;
                                    Entity targetEntity = Main.entityIdCache.get(finalTargetId);
                                    Location targetLocation = targetLocOnPacket;
                                    // A tracked target position older than 300 ms is discarded and
                                    // the live entity location is used instead.
                                    boolean staleTracked = finalTrackedPos != null && (finalNow - finalTrackedPos.getTimestamp() > 300L);
                                    if (staleTracked) targetLocation = null;

                                    if (targetLocation == null && targetEntity != null) {
                                        targetLocation = targetEntity.getLocation();
                                    }
                                    // Only a target found in the entity id cache and still valid
                                    // is checked; its live location first refreshes the tracked
                                    // position.
                                    if (targetEntity != null) {
                                        if (targetEntity.isValid()) {
                                            Location liveTargetLoc = targetEntity.getLocation();
                                            finalData.updateEntityPosition(finalTargetId, liveTargetLoc.getX(), liveTargetLoc.getY(), liveTargetLoc.getZ(), liveTargetLoc.getYaw(), liveTargetLoc.getPitch());
                                            if (main.getExploitProcessor() != null) {
                                                main.getExploitProcessor().checkTickBase(finalPlayer, finalData, finalNow, finalLastMove);
                                                main.getExploitProcessor().checkBackTrack(finalPlayer, finalData, finalNow, finalData.getLastPacketTime());
                                            }
                                            main.getCombatProcessor().checkKillauraPacket(finalPlayer, targetEntity, targetLocation, playerLocOnPacket);
                                        }
                                    }
                                });
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception ignored) {}
                // An attack without a swing in this tick, with the last swing more than one tick
                // back, is marked pending for later swing-order checks.
                if (!data.isSwungThisTick() && data.getTickCount() - data.getLastAnimationTick() > 1) {
                    data.setPendingAttackTick(data.getTickCount());
                }
                // Attacking with the inventory open for more than 5 ticks adds 2.0, so the fourth
                // such attack passes 6.0 from zero.
                if (data.getTicksSinceInventoryOpen() > 5 && InventoryStateGuard.isOpen(player, data, now)) {
                    data.incrementBuffer(new String(decryptString("")), 2.0);
                    if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                        main.sendAlert(player, new String(decryptString("")), new String(decryptString("")), null);
                        data.setBuffer(new String(decryptString("")), 3.0);
                    }
                }
                return;
            } else if (type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
                // The timeline entry is written before the world pipeline test, so places are
                // recorded even when that pipeline is off.
                data.getPacketCorrelationTimeline().record(PacketCorrelationTimeline.CorrelationType.PLACE, now, System.currentTimeMillis(), -1);
                if (!worldPipelineEnabled) return;
                WrapperPlayClientPlayerBlockPlacement placement = new WrapperPlayClientPlayerBlockPlacement(event);
                ItemStack mainItem = player.getInventory().getItemInMainHand();
                ItemStack offItem = player.getInventory().getItemInOffHand();

                Material typeM = mainItem != null ? mainItem.getType() : Material.AIR;
                String nameM = typeM.name();
                // An item counts as used rather than placed when it is edible or its name contains
                // one of six decoded substrings.
                boolean mUse = typeM.isEdible() || nameM.contains(new String(decryptString(""))) || nameM.contains(new String(decryptString(""))) || nameM.contains(new String(decryptString(""))) || nameM.contains(new String(decryptString(""))) || nameM.contains(new String(decryptString(""))) || nameM.contains(new String(decryptString("")));

                Material typeO = offItem != null ? offItem.getType() : Material.AIR;
                String nameO = typeO.name();
                boolean oUse = typeO.isEdible() || nameO.contains(new String(decryptString(""))) || nameO.contains(new String(decryptString(""))) || nameO.contains(new String(decryptString(""))) || nameO.contains(new String(decryptString(""))) || nameO.contains(new String(decryptString(""))) || nameO.contains(new String(decryptString("")));

                // Either hand holding a solid block makes the packet a possible placement,
                // whichever hand the packet names.
                boolean placeableBlock = (typeM != Material.AIR && typeM.isBlock() && typeM.isSolid()) || (typeO != Material.AIR && typeO.isBlock() && typeO.isSolid());
                boolean offHand = placement.getHand() == InteractionHand.OFF_HAND;
                // The packet's hand picks which hand's use and shield test applies.
                boolean activeUse = offHand ? oUse : mUse;
                boolean shieldUse = offHand ? nameO.contains(new String(decryptString(""))) : nameM.contains(new String(decryptString("")));

                // Using an item sets item-use state and the packet-level blocking flag; anything
                // else clears both and the blocking tick count.
                if (activeUse) {
                    data.setUsingItem(true);
                    data.setLastUseItemTime(now);
                    data.setBlockingPacketLevel(shieldUse);
                } else {
                    data.setUsingItem(false);
                    data.setBlockingPacketLevel(false);
                    data.setBlockingTicks(0);
                }

                // The placed block is the clicked block moved one step along the clicked face;
                // without a position, or on any error, the block below the player's feet is used.
                if (placeableBlock && !activeUse) {
                    try {
                        Vector3i bp = placement.getBlockPosition();
                        if (bp != null) {
                            Location placedLoc = new Location(player.getWorld(), bp.getX(), bp.getY(), bp.getZ());
                            try {
                                BlockFace face = placement.getFace();
                                if (face != null) {
                                    placedLoc.add(face.getModX(), face.getModY(), face.getModZ());
                                }
                            } catch (Throwable ignored) {
                            }
                            data.updateBlockPlace(placedLoc, null);
                        } else {
                            data.updateBlockPlace(player.getLocation().clone().subtract(0, 1, 0), null);
                        }
                    } catch (Throwable ignored) {
                        data.updateBlockPlace(player.getLocation().clone().subtract(0, 1, 0), null);
                    }
                }

                if (placeableBlock && !activeUse && main.getPacketFingerprint() != null) {
                    main.getPacketFingerprint().onBlockPlacePacket(player, now);
                }

                if (placeableBlock && !activeUse) {
                    try {
                        Vector3i blockPos = placement.getBlockPosition();
                        BlockFace face = placement.getFace();
                        // The ledger entry needs the face and a world cache and stores the
                        // material of the hand named by the packet.
                        if (blockPos != null && face != null && data.getWorldCache() != null) {
                            int px = blockPos.getX() + face.getModX();
                            int py = blockPos.getY() + face.getModY();
                            int pz = blockPos.getZ() + face.getModZ();
                            Material placedMat = offHand ? typeO : typeM;
                            int encoded = BlockAccess.encodeMaterial(placedMat);
                            DiggingLedger.getInstance().recordPlacement(player.getUniqueId(),
                                    data.getWorldCache().getLayeredWorld(), px, py, pz, encoded);
                        }
                    } catch (Throwable ignored) {}
                    try {
                        Vector3f cursor = placement.getCursorPosition();
                        if (cursor != null) {
                            float cx = cursor.getX();
                            float cy = cursor.getY();
                            float cz = cursor.getZ();
                            // A non-finite cursor coordinate alerts at once; a coordinate outside
                            // 0..1 beyond a 0.0001 tolerance, e.g. cy=1.5, adds 3.5 and alerts
                            // from the second such place.
                            if (!Float.isFinite(cx) || !Float.isFinite(cy) || !Float.isFinite(cz)) {
                                data.incrementBuffer(new String(decryptString("")), 5.0);
                                main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), cx, cy, cz), null);
                                data.setBuffer(new String(decryptString("")), 2.0);
                            } else if (cx < -0.0001f || cy < -0.0001f || cz < -0.0001f
                                    || cx > 1.0001f || cy > 1.0001f || cz > 1.0001f) {
                                data.incrementBuffer(new String(decryptString("")), 3.5);
                                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                                    main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), cx, cy, cz), null);
                                    data.setBuffer(new String(decryptString("")), 2.0);
                                }
                            }
                            // Every cursor is recorded; a streak of eight identical cursors or a
                            // robotic pattern adds 1.8, so four hits pass 7.0 from zero, and an
                            // alert also resets the streak.
                            data.recordPlaceCursor(cx, cy, cz);
                            if (data.getFixedCursorStreak() >= 8 || data.hasRoboticPlaceCursorPattern()) {
                                data.incrementBuffer(new String(decryptString("")), 1.8);
                                if (data.getBuffer(new String(decryptString(""))) >= 7.0) {
                                    main.sendAlert(player, new String(decryptString("")),
                                            String.format(new String(decryptString("")),
                                                    data.getFixedCursorStreak()),
                                            null);
                                    data.setBuffer(new String(decryptString("")), 3.0);
                                    data.resetFixedCursorStreak();
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }

                // The allowed gap since the last swing grows one tick per 50 ms of ping: ping 120
                // gives 2 + 2 = 4 ticks.
                int swingWindow = 2 + Math.max(0, data.getPing() / 50);
                // Placing without a recent swing while airborne for more than 2 ticks and not
                // looking steeply down (pitch 55 or less) adds 1.2, so 14 such places pass 16 from
                // zero.
                if (placeableBlock
                        && !data.isUsingItem()
                        && !data.isSwungThisTick()
                        && data.getTickCount() - data.getLastAnimationTick() > swingWindow
                        && player.getLocation().getPitch() <= 55.0f
                        && data.getAirTicks() > 2) {
                    data.incrementBuffer(new String(decryptString("")), 1.2);
                    if (data.getBuffer(new String(decryptString(""))) > 16.0) {
                        main.sendAlert(player, new String(decryptString("")), new String(decryptString("")), null);
                        data.setBuffer(new String(decryptString("")), 4.0);
                    }
                    return;
                }
                // Any other placement drains 0.55.
                data.decrementBuffer(new String(decryptString("")), 0.55);
                return;
            } else if (type.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
                // Timeline entry first, before the world pipeline test, as with placement.
                data.getPacketCorrelationTimeline().record(PacketCorrelationTimeline.CorrelationType.DIG, now, System.currentTimeMillis(), -1);
                if (!worldPipelineEnabled) return;
                WrapperPlayClientPlayerDigging wrapper = new WrapperPlayClientPlayerDigging(event);
                DiggingAction action = wrapper.getAction();
                // Releasing an item or dropping ends item use; a drop with the inventory open also
                // counts as an inventory click and raises one buffer to at least 12.
                if (action == DiggingAction.RELEASE_USE_ITEM || action == DiggingAction.DROP_ITEM || action == DiggingAction.DROP_ITEM_STACK) {
                    data.setUsingItem(false);
                    data.setBlockingPacketLevel(false);
                    data.setBlockingTicks(0);
                    if ((action == DiggingAction.DROP_ITEM || action == DiggingAction.DROP_ITEM_STACK) && data.isInventoryOpen()) {
                        data.setLastInventoryClickTime(now);
                        data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 12.0));
                    }
                }

                // Only start, cancel and finish reach the ledger and break bookkeeping; every
                // other digging action returns after the item-use reset above.
                if (action == DiggingAction.START_DIGGING || action == DiggingAction.CANCELLED_DIGGING || action == DiggingAction.FINISHED_DIGGING) {
                    if (data.getWorldCache() != null) {
                        Vector3i digPos = wrapper.getBlockPosition();
                        if (digPos != null) {
                            DiggingLedger.LedgerAction ledgerAction = null;
                            if (action == DiggingAction.START_DIGGING) ledgerAction = DiggingLedger.LedgerAction.START_DIGGING;
                            else if (action == DiggingAction.FINISHED_DIGGING) ledgerAction = DiggingLedger.LedgerAction.FINISHED_DIGGING;
                            else if (action == DiggingAction.CANCELLED_DIGGING) ledgerAction = DiggingLedger.LedgerAction.CANCEL_DIGGING;

                            if (ledgerAction != null) {
                                DiggingLedger.getInstance().recordDigging(player.getUniqueId(),
                                        data.getWorldCache().getLayeredWorld(), digPos.getX(), digPos.getY(), digPos.getZ(), ledgerAction);
                            }
                        }
                    }

                    // Digging clears the click-sample list and resets the click buffers, so mining
                    // swings do not distort the CPS and rhythm statistics.
                    data.updateBlockBreak();
                    data.setBuffer(new String(decryptString("")), 0.0);
                    data.decrementBuffer(new String(decryptString("")), 2.0);
                    data.clickSamples.clear();
                    if (main.getPacketFingerprint() != null) {
                        main.getPacketFingerprint().onBlockDiggingPacket(player, now);
                    }
                } else {
                    return;
                }
                if (action == DiggingAction.START_DIGGING) {
                    data.updateDigging();
                } else if (action == DiggingAction.FINISHED_DIGGING || action == DiggingAction.CANCELLED_DIGGING) {
                    data.stopDigging();
                }
                // The dug block location is stored only when digging starts.
                if (action == DiggingAction.START_DIGGING) {
                    data.setLastDigBlock(new Location(player.getWorld(), wrapper.getBlockPosition().getX(), wrapper.getBlockPosition().getY(), wrapper.getBlockPosition().getZ()));
                }
                return;
            } else if (new String(decryptString("")).equals(String.valueOf(type)) || String.valueOf(type).endsWith(new String(decryptString("")))) {
                try {
                    WrapperPlayClientPlayerInput input = new WrapperPlayClientPlayerInput(event);
                    data.applyDeclaredInput(input.isForward(), input.isBackward(), input.isLeft(), input.isRight(), input.isShift(), input.isSprint());
                } catch (Throwable ignored) {
                }
                return;
            } else if (type.equals(PacketType.Play.Client.CLIENT_STATUS)) {
                try {
                    WrapperPlayClientClientStatus wrapper = new WrapperPlayClientClientStatus(event);
                    // Opening the inventory marks it open, counts as a click, stores now + 8000 ms
                    // as a deadline in one buffer and sets another to 20.
                    if (wrapper.getAction() == WrapperPlayClientClientStatus.Action.OPEN_INVENTORY_ACHIEVEMENT) {
                        data.setInventoryOpen(true);
                        data.setLastInventoryClickTime(now);
                        data.setBuffer(new String(decryptString("")), now + 8000L);
                        data.setBuffer(new String(decryptString("")), 20.0);
                    }
                } catch (Exception ignored) {
                }
                return;
            } else if (type.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
                data.setInventoryOpen(false);
                data.decrementBuffer(new String(decryptString("")), 1.0);
                return;
            } else if (type.equals(PacketType.Play.Client.HELD_ITEM_CHANGE)) {
                data.setUsingItem(false);
                data.setBlockingPacketLevel(false);
                data.setBlockingTicks(0);
                data.setLastItemSwitch(now);
                return;
            } else if (!type.equals(PacketType.Play.Client.PLUGIN_MESSAGE)) {
                if (type.equals(PacketType.Play.Client.USE_ITEM)) {
                    // A stale open-inventory flag is cleared on item use when no external
                    // container is open and over 250 ms passed since the last click.
                    if (data.isInventoryOpen()) {
                        long sinceClick = now - data.getLastInventoryClickTime();
                        boolean external = false;
                        try {
                            InventoryType topType = player.getOpenInventory().getTopInventory().getType();
                            external = topType != InventoryType.CRAFTING
                                    && topType != InventoryType.PLAYER
                                    && topType != InventoryType.CREATIVE;
                        } catch (Throwable ignored) {}
                        if (!external && sinceClick > 250L) {
                            data.setInventoryOpen(false);
                        }
                    }

                    data.getPacketCorrelationTimeline().record(PacketCorrelationTimeline.CorrelationType.USE_ITEM, now, System.currentTimeMillis(), -1);
                    try {
                        WrapperPlayClientUseItem useItem = new WrapperPlayClientUseItem(event);
                        int seq = useItem.getSequence();
                        // A negative sequence is cancelled and adds 10; the strict > 10 test means
                        // the second such packet alerts from zero, after which the buffer drops to
                        // 5.
                        if (seq < 0) {
                            event.setCancelled(true);
                            data.incrementBuffer(new String(decryptString("")), 10.0);
                            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                                main.sendAlert(player, new String(decryptString("")), new String(decryptString("")), null);
                                data.setBuffer(new String(decryptString("")), 5.0);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        ItemStack useMain = player.getInventory().getItemInMainHand();
                        ItemStack useOff = player.getInventory().getItemInOffHand();
                        Material useTypeM = useMain != null ? useMain.getType() : Material.AIR;
                        Material useTypeO = useOff != null ? useOff.getType() : Material.AIR;
                        String useNameM = useTypeM.name();
                        String useNameO = useTypeO.name();
                        // The use test here checks seven decoded substrings, unlike the six in the
                        // placement branch, and marks shield use from either hand.
                        boolean useM = useTypeM.isEdible() || useNameM.contains(new String(decryptString(""))) || useNameM.contains(new String(decryptString(""))) || useNameM.contains(new String(decryptString(""))) || useNameM.contains(new String(decryptString(""))) || useNameM.contains(new String(decryptString(""))) || useNameM.contains(new String(decryptString(""))) || useNameM.contains(new String(decryptString("")));
                        boolean useO = useTypeO.isEdible() || useNameO.contains(new String(decryptString(""))) || useNameO.contains(new String(decryptString(""))) || useNameO.contains(new String(decryptString(""))) || useNameO.contains(new String(decryptString(""))) || useNameO.contains(new String(decryptString(""))) || useNameO.contains(new String(decryptString(""))) || useNameO.contains(new String(decryptString("")));
                        if (useM || useO) {
                            data.setUsingItem(true);
                            data.setLastUseItemTime(now);
                            boolean shieldUse = useNameM.contains(new String(decryptString(""))) || useNameO.contains(new String(decryptString("")));
                            data.setBlockingPacketLevel(shieldUse);
                        }
                    } catch (Throwable ignored) {
                    }
                    return;
                } else if (type.equals(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION)) {
                    // A creative inventory action outside creative is cancelled and adds 15,
                    // enough to alert on the first packet from zero.
                    if (player.getGameMode() != GameMode.CREATIVE) {
                        event.setCancelled(true);
                        data.incrementBuffer(new String(decryptString("")), 15.0);
                        if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                            main.sendAlert(player, new String(decryptString("")), new String(decryptString("")), null);
                            data.setBuffer(new String(decryptString("")), 5.0);
                        }
                    }
                    return;
                } else if (type.equals(PacketType.Play.Client.CLIENT_SETTINGS)) {
                    try {
                        WrapperPlayClientSettings settings = new WrapperPlayClientSettings(event);
                        // A view distance below 2 adds 5, so the third such packet passes 10 from
                        // zero.
                        if (settings.getViewDistance() < 2) {
                            int viewDistance = settings.getViewDistance();
                            data.incrementBuffer(new String(decryptString("")), 5.0);
                            if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                                main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), viewDistance), null);
                                data.setBuffer(new String(decryptString("")), 5.0);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    if (type.equals(PacketType.Play.Client.TAB_COMPLETE)) {
                        try {
                            WrapperPlayClientTabComplete tabComplete = new WrapperPlayClientTabComplete(event);
                            String text = tabComplete.getText();
                            int length = text == null ? 0 : text.length();
                            boolean tooLong = length > 256;
                            // Text over 256 characters, or over 64 characters with no space or a
                            // first space at index 64 or later, is cancelled; e.g. 70 characters
                            // with no space matches.
                            boolean paperExploit = !tooLong && length > 64 && (text.indexOf(' ') == -1 || text.indexOf(' ') >= 64);
                            if (tooLong || paperExploit) {
                                event.setCancelled(true);
                                data.incrementBuffer(new String(decryptString("")), 10.0);
                                if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                                    main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), length), null);
                                    data.setBuffer(new String(decryptString("")), 5.0);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        return;
                    } else if (type.equals(PacketType.Play.Client.SELECT_BUNDLE_ITEM)) {
                        try {
                            WrapperPlayClientSelectBundleItem bundle = new WrapperPlayClientSelectBundleItem(event);
                            // Index -1 is allowed; only lower values are cancelled.
                            if (bundle.getSelectedItemIndex() < -1) {
                                event.setCancelled(true);
                                data.incrementBuffer(new String(decryptString("")), 10.0);
                                if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                                    main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), bundle.getSelectedItemIndex()), null);
                                    data.setBuffer(new String(decryptString("")), 5.0);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        return;
                    } else if (type.equals(PacketType.Play.Client.CLICK_WINDOW)) {
                        data.getPacketCorrelationTimeline().record(PacketCorrelationTimeline.CorrelationType.WINDOW_CLICK, now, System.currentTimeMillis(), -1);
                        int windowId = -1;

                        try {
                            WrapperPlayClientClickWindow click = new WrapperPlayClientClickWindow(event);
                            windowId = click.getWindowId();
                            int button = click.getButton();
                            int slot = click.getSlot();
                            WrapperPlayClientClickWindow.WindowClickType clickType = click.getWindowClickType();
                            // In a real window (id 0 or more), a quick move or swap with a
                            // negative button, or a swap with a negative slot, is invalid.
                            boolean invalidQuickMoveOrSwap = (clickType == WrapperPlayClientClickWindow.WindowClickType.QUICK_MOVE || clickType == WrapperPlayClientClickWindow.WindowClickType.SWAP) && windowId >= 0 && button < 0;
                            boolean invalidSwapSlot = windowId >= 0 && clickType == WrapperPlayClientClickWindow.WindowClickType.SWAP && slot < 0;

                            // Only valid clicks are passed to the chest stealer check, with
                            // whether the click was a quick move.
                            if (!invalidQuickMoveOrSwap && !invalidSwapSlot && main.getChestStealerCheck() != null && main.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                                main.getChestStealerCheck().handlePacketClick(player, data, windowId, clickType == WrapperPlayClientClickWindow.WindowClickType.QUICK_MOVE, slot, now);
                            }

                            if (invalidQuickMoveOrSwap || invalidSwapSlot) {
                                event.setCancelled(true);
                                data.incrementBuffer(new String(decryptString("")), 10.0);
                                if (data.getBuffer(new String(decryptString(""))) > 10.0) {
                                    main.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), button, slot), null);
                                    data.setBuffer(new String(decryptString("")), 5.0);
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        // && binds tighter than ||: gliding, or wearing a chestplate whose name
                        // contains the decoded text, refreshes the glide and landing times.
                        if (player.isGliding() || player.getInventory().getChestplate() != null && player.getInventory().getChestplate().getType().name().contains(new String(decryptString("")))) {
                            data.setLastGlideTime(now);
                            data.setElytraLandingTime(now);
                        }
                        // Any click, valid or not, marks the inventory open and stores now + 3500
                        // ms as a deadline; window 0 sets another buffer to 25, other windows to
                        // 12.
                        data.setInventoryOpen(true);
                        data.setLastInventoryClickTime(now);
                        data.setBuffer(new String(decryptString("")), now + 3_500L);
                        if (windowId == 0) {
                            data.setBuffer(new String(decryptString("")), 25.0);
                            return;
                        }
                        data.setBuffer(new String(decryptString("")), 12.0);
                    }
                    return;
                }
                return;
            } else {
                try {
                    WrapperPlayClientPluginMessage msg = new WrapperPlayClientPluginMessage(event);
                    if (main.getClientDetectionEngine() != null) main.getClientDetectionEngine().recordHandshakeTiming(player, now);
                    String channel = msg.getChannelName();
                    byte[] rawPayload = msg.getData();
                    // A missing channel name, one longer than 64 characters, or a payload over
                    // 32767 bytes is cancelled and counted before any parsing.
                    if (channel == null || channel.length() > maxConfigBrandLength || (rawPayload != null && rawPayload.length > maxPayloadLength)) {
                        event.setCancelled(true);
                        data.incrementBuffer(new String(decryptString("")), 10.0);
                        return;
                    }
                    if (new String(decryptString("")).equals(channel) || new String(decryptString("")).equals(channel)) {
                        // An empty or over-long brand counts against a buffer and is not stored;
                        // an over-long one is also reported to handshake analysis with its byte
                        // count.
                        if (rawPayload != null && rawPayload.length == 0) {
                            data.incrementBuffer(new String(decryptString("")), 2.0);
                            return;
                        }
                        if (rawPayload != null && rawPayload.length > maxConfigBrandLength) {
                            data.incrementBuffer(new String(decryptString("")), 2.0);
                            if (main.getClientDetectionEngine() != null) {
                                main.getClientDetectionEngine().analyzeHandshake(player, "sent " + rawPayload.length + " bytes as brand");
                            }
                            return;
                        }
                        if (rawPayload != null && rawPayload.length > 0) {
                            // The brand is decoded as in the configuration phase; if cleaning
                            // leaves nothing, a decoded default is stored instead.
                            String brand = main.decodePluginString(rawPayload);
                            if (brand.isEmpty()) {
                                brand = main.cleanClientString(new String(rawPayload, StandardCharsets.UTF_8));
                            }
                            if (!brand.isEmpty()) {
                                String brandResult = main.cleanClientString(brand);
                                if (brandResult.isEmpty()) {
                                    brandResult = new String(decryptString(""));
                                }

                                // The client type is set only when unset or equal to one of two
                                // decoded values, so the first real brand is kept over later ones.
                                if (data.getClientType() == null || new String(decryptString("")).equals(data.getClientType()) || new String(decryptString("")).equals(data.getClientType())) {
                                    data.setClientType(brandResult);
                                    if (main.getClientDetectionEngine() != null) {
                                        main.getClientDetectionEngine().analyzeHandshake(player, brandResult);
                                    }
                                }
                            }
                        }
                        return;
                    }
                    if (new String(decryptString("")).equals(channel) || new String(decryptString("")).equals(channel)) {
                        if (rawPayload != null && rawPayload.length > 0) {
                            // The payload is read as UTF-8 and split on a decoded separator into
                            // the list of channels the client registered.
                            String joined = new String(rawPayload, StandardCharsets.UTF_8);
                            String[] registeredChannels = joined.split(new String(decryptString("")));
                            if (main.getClientDetectionEngine() != null) {
                                main.getClientDetectionEngine().analyzeRegisteredChannels(player, Arrays.asList(registeredChannels));
                            }
                        }
                        return;
                    }
                    return;
                } catch (Exception ignored) {
                }
                return;
            }
        } catch (Throwable e) {
            handleListenerError(e, new String(decryptString("")));
            return;
        }
    }

    /**
     * Handles one outbound packet for players in the PLAY state without bypass and with data; most
     * branches return, while chunk, block and unload packets reach the if-else chain at the end.
     */
    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (!active) return;
        try {
            if (!main.anticheatEnabled) return;
            User peUser = event.getUser();
            if (peUser == null || peUser.getConnectionState() != ConnectionState.PLAY) return;
            Object user = event.getPlayer();
            if (!(user instanceof Player player)) return;
            if (main.hasBypass(player)) return;
            PlayerData data = main.getData(player);
            if (data == null) return;
            // The sent id is recorded so the matching inbound confirmation can be paired by
            // recordTransactionAck.
            if (event.getPacketType().equals(PacketType.Play.Server.WINDOW_CONFIRMATION)) {
                WrapperPlayServerWindowConfirmation confirm = new WrapperPlayServerWindowConfirmation(event);
                data.recordTransactionSent(confirm.getActionId());
                return;
            }
            if (event.getPacketType().equals(PacketType.Play.Server.PLUGIN_MESSAGE)) {
                WrapperPlayServerPluginMessage wrapper = new WrapperPlayServerPluginMessage(event);
                String channel = wrapper.getChannelName();
                // Server plugin messages on the two decoded channels have their payload rewritten
                // by stripBrandChannels before delivery.
                if (new String(decryptString("")).equals(channel) || new String(decryptString("")).equals(channel)) {
                    byte[] d = wrapper.getData();
                    if (d != null) {
                        wrapper.setData(stripBrandChannels(d));
                    }
                }
            }
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_METADATA)) {
                maskEntityHealth(event, player);
            }
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_TELEPORT)) {
                WrapperPlayServerEntityTeleport wrapper = new WrapperPlayServerEntityTeleport(event);
                // For the player's own teleport, old movement snapshots are dropped and a tagged
                // transaction is sent; the target is stored only with a valid id so the ack can be
                // matched to it.
                if (wrapper.getEntityId() == player.getEntityId()) {
                    data.clearPacketMovementSnapshots();
                    int tid = main.getTransactionPingManager() != null
                            ? main.getTransactionPingManager().sendTagged(player, MessageKind.BlockKind.TELEPORT)
                            : -1;
                    if (tid >= 0) {
                        data.addTeleportEntry(
                                new Location(player.getWorld(),
                                        wrapper.getPosition().getX(),
                                        wrapper.getPosition().getY(),
                                        wrapper.getPosition().getZ()),
                                tid);
                    }
                }
                // Every teleported entity, the player included, updates both the plain tracked
                // position and the compensated entity record.
                data.updateEntityPosition(
                        wrapper.getEntityId(),
                        wrapper.getPosition().getX(),
                        wrapper.getPosition().getY(),
                        wrapper.getPosition().getZ(),
                        wrapper.getYaw(),
                        wrapper.getPitch()
                );
                recordEntityPosition(data, wrapper.getEntityId(),
                        wrapper.getPosition().getX(),
                        wrapper.getPosition().getY(),
                        wrapper.getPosition().getZ(),
                        wrapper.getYaw(),
                        wrapper.getPitch());
                return;
            }

            // Spawns seed the tracked position that later relative moves are added onto.
            if (event.getPacketType().equals(PacketType.Play.Server.SPAWN_ENTITY)) {
                WrapperPlayServerSpawnEntity wrapper = new WrapperPlayServerSpawnEntity(event);
                data.updateEntityPosition(
                        wrapper.getEntityId(),
                        wrapper.getPosition().getX(),
                        wrapper.getPosition().getY(),
                        wrapper.getPosition().getZ(),
                        wrapper.getYaw(),
                        wrapper.getPitch()
                );
                recordEntityPosition(data, wrapper.getEntityId(),
                        wrapper.getPosition().getX(),
                        wrapper.getPosition().getY(),
                        wrapper.getPosition().getZ(),
                        wrapper.getYaw(),
                        wrapper.getPitch());
                return;
            }

            if (event.getPacketType().equals(PacketType.Play.Server.SPAWN_LIVING_ENTITY)) {
                WrapperPlayServerSpawnLivingEntity wrapper = new WrapperPlayServerSpawnLivingEntity(event);
                data.updateEntityPosition(
                        wrapper.getEntityId(),
                        wrapper.getPosition().getX(),
                        wrapper.getPosition().getY(),
                        wrapper.getPosition().getZ(),
                        wrapper.getYaw(),
                        wrapper.getPitch()
                );
                recordEntityPosition(data, wrapper.getEntityId(),
                        wrapper.getPosition().getX(),
                        wrapper.getPosition().getY(),
                        wrapper.getPosition().getZ(),
                        wrapper.getYaw(),
                        wrapper.getPitch());
                return;
            }

            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE)) {
                WrapperPlayServerEntityRelativeMove wrapper = new WrapperPlayServerEntityRelativeMove(event);
                // Relative moves are deltas, so an entity never seen by spawn or teleport has no
                // base and is skipped; this variant keeps the old yaw and pitch.
                TrackedPosition posData = data.getEntityPosition(wrapper.getEntityId());
                if (posData != null) {
                    int entityId = wrapper.getEntityId();
                    double newX = posData.getX() + wrapper.getDeltaX();
                    double newY = posData.getY() + wrapper.getDeltaY();
                    double newZ = posData.getZ() + wrapper.getDeltaZ();
                    data.updateEntityPosition(entityId, newX, newY, newZ);
                    recordEntityPosition(data, entityId, newX, newY, newZ, posData.getYaw(), posData.getPitch());
                }
                return;
            }

            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION)) {
                WrapperPlayServerEntityRelativeMoveAndRotation wrapper = new WrapperPlayServerEntityRelativeMoveAndRotation(event);
                TrackedPosition posData = data.getEntityPosition(wrapper.getEntityId());
                if (posData != null) {
                    int entityId = wrapper.getEntityId();
                    double newX = posData.getX() + wrapper.getDeltaX();
                    double newY = posData.getY() + wrapper.getDeltaY();
                    double newZ = posData.getZ() + wrapper.getDeltaZ();
                    data.updateEntityPosition(entityId, newX, newY, newZ, wrapper.getYaw(), wrapper.getPitch());
                    recordEntityPosition(data, entityId, newX, newY, newZ, wrapper.getYaw(), wrapper.getPitch());
                }
                return;
            }

            // Rotation-only packets change the tracked object's yaw and pitch and write no
            // compensated record.
            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_ROTATION)) {
                WrapperPlayServerEntityRotation wrapper = new WrapperPlayServerEntityRotation(event);
                TrackedPosition posData = data.getEntityPosition(wrapper.getEntityId());
                if (posData != null) {
                    posData.setYaw(wrapper.getYaw());
                    posData.setPitch(wrapper.getPitch());
                }
                return;
            }

            // A null type is given a decoded default name; the two substring tests below match
            // packet type names, never PING packets, and neither returns.
            String outboundName = event.getPacketType() == null ? new String(decryptString("")) : String.valueOf(event.getPacketType());
            if (!PacketType.Play.Server.PING.equals(event.getPacketType()) && (outboundName.contains(new String(decryptString(""))) || outboundName.contains(new String(decryptString(""))))
                    && main.getTransactionPingManager() != null) {
                main.getTransactionPingManager().sendTagged(player, MessageKind.BlockKind.POTION);
            }
            if (!PacketType.Play.Server.PING.equals(event.getPacketType()) && outboundName.contains(new String(decryptString("")))
                    && main.getTransactionPingManager() != null) {
                main.getTransactionPingManager().sendTagged(player, MessageKind.BlockKind.ATTRIBUTE);
            }

            if (event.getPacketType().equals(PacketType.Play.Server.ENTITY_VELOCITY)) {
                WrapperPlayServerEntityVelocity wrapper = new WrapperPlayServerEntityVelocity(event);
                // The player's own velocity is bracketed by two tagged transactions, so the checks
                // know when the client received it.
                if (wrapper.getEntityId() == player.getEntityId()) {
                    Vector3d vel = wrapper.getVelocity();
                    Vector velocity = new Vector(vel.getX(), vel.getY(), vel.getZ());
                    if (data.shouldIgnoreMovementVelocity(velocity)) return;
                    int startTid;
                    int endTid;
                    if (main.getTransactionPingManager() != null) {
                        startTid = main.getTransactionPingManager().sendTagged(player, MessageKind.BlockKind.VELOCITY);
                        endTid = main.getTransactionPingManager().sendTagged(player, MessageKind.BlockKind.VELOCITY);
                    } else {
                        // Without a ping manager, two consecutive ids are taken from the data
                        // object's hash with the sign bit cleared and sent as raw pings; e.g. hash
                        // -5 gives 2147483643 and 2147483644, and a start of Integer.MAX_VALUE
                        // overflows the end to a negative value, so the entry is skipped.
                        startTid = data.hashCode() & Integer.MAX_VALUE;
                        endTid = startTid + 1;
                        PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerPing(startTid));
                        PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerPing(endTid));
                    }
                    if (startTid >= 0 && endTid >= 0) {
                        data.addVelocityEntry(velocity, startTid, endTid, false);
                        data.recordServerVelocity(velocity);
                    }
                }
                return;
            }

            if (event.getPacketType().equals(PacketType.Play.Server.EXPLOSION)) {
                Vector impulse = readExplosionImpulse(event);
                // Explosion impulses with squared length 1.0e-6 or less (about 0.001 blocks per
                // tick) are ignored.
                if (impulse == null || impulse.lengthSquared() <= 1.0e-6) return;
                int explosionId = main.getTransactionPingManager() != null
                        ? main.getTransactionPingManager().sendTagged(player, MessageKind.BlockKind.EXPLOSION)
                        : -1;
                if (explosionId >= 0) {
                    data.addExplosionVelocity(impulse, explosionId);
                }
                return;
            }

            if (event.getPacketType().equals(PacketType.Play.Server.CHUNK_DATA)) {
                // Each chunk is tagged with a transaction before parsing.
                if (main.getTransactionPingManager() != null) {
                    main.getTransactionPingManager().sendTagged(player, MessageKind.BlockKind.CHUNK);
                }
                WrapperPlayServerChunkData wrapper = new WrapperPlayServerChunkData(event);
                int chunkX = wrapper.getColumn().getX();
                int chunkZ = wrapper.getColumn().getZ();
                UUID worldUid = player.getWorld().getUID();
                UUID ownerUid = player.getUniqueId();
                InFlightChunkKey inFlightKey = new InFlightChunkKey(ownerUid, worldUid, chunkX, chunkZ);
                boolean hasCachedChunk = ChunkCache.getInstance().hasKnownChunk(ownerUid, worldUid, chunkX, chunkZ);
                // A chunk already in the cache is being replaced, so it is marked transitional for
                // 2500 ms.
                if (hasCachedChunk) {
                    ChunkBlockView.markChunkTransitional(worldUid, chunkX, chunkZ, 2500L);
                }
                // add returns false while a build for this key is pending, so only the first
                // packet of a burst queues a build.
                boolean shouldBuild = inFlightChunks.add(inFlightKey);
                int minHeight = player.getWorld().getMinHeight();
                // The section array and min height are read here, before the task is queued, so
                // the task only works on the extracted array and plain numbers.
                BaseChunk[] chunks = shouldBuild ? wrapper.getColumn().getChunks() : null;
                if (shouldBuild && chunks != null) {
                    getExecutor().execute(() -> {
                        try {
                            BlockSections snapshot = buildSnapshot(chunks, chunkX, chunkZ, minHeight);
                            ChunkCache.getInstance().addChunk(ownerUid, worldUid, chunkX, chunkZ, snapshot);
                        } catch (Throwable t) {
                            main.getLogger().warning("[WorldCache] Failed to build chunk " + inFlightKey + ": " + t.getMessage());
                        } finally {
                            // The key is released even after a failed build, so a later resend of
                            // the chunk can be built again.
                            inFlightChunks.remove(inFlightKey);
                        }
                    });

                }
            } else if (event.getPacketType().equals(PacketType.Play.Server.BLOCK_CHANGE)) {
                WrapperPlayServerBlockChange wrapper = new WrapperPlayServerBlockChange(event);
                Vector3i pos = wrapper.getBlockPosition();
                UUID worldUid = player.getWorld().getUID();
                int encoded = BlockAccess.encodePacketBlockId(wrapper.getBlockId());
                // Block changes are staged and then flushed with the ping manager; the
                // MutationTracker.confirm calls in the inbound pong and confirmation paths are the
                // other half of that handshake.
                MutationTracker.getInstance().stageMutation(player.getUniqueId(), worldUid, pos.getX(), pos.getY(), pos.getZ(), encoded);
                MutationTracker.getInstance().flushStaging(player, main.getTransactionPingManager());
            } else if (event.getPacketType().equals(PacketType.Play.Server.MULTI_BLOCK_CHANGE)) {
                WrapperPlayServerMultiBlockChange wrapper = new WrapperPlayServerMultiBlockChange(event);
                UUID worldUid = player.getWorld().getUID();
                // All blocks of a multi-change are staged before a single flush.
                for (WrapperPlayServerMultiBlockChange.EncodedBlock block : wrapper.getBlocks()) {
                    int encoded = BlockAccess.encodePacketBlockId(block.getBlockId());
                    MutationTracker.getInstance().stageMutation(player.getUniqueId(), worldUid, block.getX(), block.getY(), block.getZ(), encoded);
                }
                MutationTracker.getInstance().flushStaging(player, main.getTransactionPingManager());
            } else if (event.getPacketType().equals(PacketType.Play.Server.UNLOAD_CHUNK)) {
                WrapperPlayServerUnloadChunk wrapper = new WrapperPlayServerUnloadChunk(event);
                UUID worldUid = player.getWorld().getUID();
                // Unloading drops the chunk snapshot and the layered world's delta for that chunk.
                ChunkCache.getInstance().removeChunk(player.getUniqueId(), worldUid, wrapper.getChunkX(), wrapper.getChunkZ());
                if (data.getWorldCache() != null && data.getWorldCache().getLayeredWorld() != null) {
                    data.getWorldCache().getLayeredWorld().clearChunkDelta(wrapper.getChunkX(), wrapper.getChunkZ());
                }
            }
        } catch (Throwable e) {
            handleListenerError(e, new String(decryptString("")));
            return;
        }
    }

    private void handleListenerError(Throwable e, String context) {
        // Failures attributed to PacketEvents deactivate this listener and switch the plugin to
        // its fallback; anything else is reported as a critical error with its context.
        if (isPacketEventsFailure(e)) {
            active = false;
            main.disablePacketEventsFallback(new String(decryptString("")));
            return;
        }
        main.reportCriticalError(e, context);
    }

    private boolean isPacketEventsFailure(Throwable e) {
        Throwable current = e;
        // Walks the whole cause chain and matches each lowercased message against three decoded
        // substrings; messages without a match lead to false.
        while (current != null) {
            String message = current.getMessage();
            if (message != null) {
                String lower = message.toLowerCase(Locale.ROOT);
                if (lower.contains(new String(decryptString(""))) || lower.contains(new String(decryptString(""))) || lower.contains(new String(decryptString("")))) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    private static byte[] stripBrandChannels(byte[] pluginData) {
        String payload = new String(pluginData, StandardCharsets.UTF_8);
        StringBuilder cleanPayload = new StringBuilder();
        // The payload is split on a decoded separator, and only channels starting with either of
        // two decoded prefixes or equal to one decoded name are kept, rejoined with NUL; if none
        // match the result is an empty array.
        for (String channel : payload.split(new String(decryptString("")))) {
            if (channel.startsWith(new String(decryptString(""))) || channel.startsWith(new String(decryptString("")))
                    || channel.equals(new String(decryptString("")))) {
                if (!cleanPayload.isEmpty()) {
                    cleanPayload.append('\0');
                }
                cleanPayload.append(channel);
            }
        }
        return cleanPayload.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void maskEntityHealth(PacketSendEvent event, Player viewer) {
        // Masking is on unless the decoded config key is set to false.
        if (!main.getConfig().getBoolean(new String(decryptString("")), true)) return;
        final WrapperPlayServerEntityMetadata wrapper = new WrapperPlayServerEntityMetadata(event);
        final List<EntityData<?>> original = wrapper.getEntityMetadata();
        if (original == null || original.isEmpty()) return;
        boolean hasHealthField = false;
        for (EntityData<?> data : original) {
            // A first pass looks for float entries at index 9, treated here as health, so packets
            // without one return before any player lookup.
            if (data != null && data.getIndex() == 9 && data.getType() == EntityDataTypes.FLOAT) {
                hasHealthField = true;
                break;
            }
        }
        if (!hasHealthField) return;
        Player target = findOnlinePlayer(wrapper.getEntityId());
        // Only other online players' values are masked; a viewer always sees its own real value.
        if (target == null || target.getEntityId() == viewer.getEntityId()) return;
        final double fakeHealth = main.getConfig().getDouble(new String(decryptString("")), 20.0);
        // The configured value is clamped to 1..20: 0 becomes 1.0 and 50 becomes 20.0.
        final float maskedHealth = (float) Math.max(1.0, Math.min(20.0, fakeHealth));
        boolean changed = false;
        // A new list is built so every other entry keeps its place and object; it replaces the
        // packet's list only when something changed.
        final List<EntityData<?>> masked = new ArrayList<>(original.size());
        for (EntityData<?> data : original) {
            if (data != null && data.getIndex() == 9 && data.getType() == EntityDataTypes.FLOAT) {
                masked.add(new EntityData<>(data.getIndex(), EntityDataTypes.FLOAT, maskedHealth));
                changed = true;
            } else {
                masked.add(data);
            }
        }
        if (changed) {
            wrapper.setEntityMetadata(masked);
        }
    }

    /**
     * Linear scan of online players; null when the entity id belongs to no online player.
     */
    private Player findOnlinePlayer(int entityId) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getEntityId() == entityId) return online;
        }
        return null;
    }

    /**
     * Reads the explosion's player motion by reflection: the wrapper class is loaded by a decoded
     * name, three decoded getter names are tried in turn until one returns non-null, and three
     * decoded getters give the components.
     */
    private Vector readExplosionImpulse(PacketSendEvent event) {
        try {
            Class<?> wrapperClass = Class.forName(new String(decryptString("")));
            Object explosion = wrapperClass.getConstructor(PacketSendEvent.class).newInstance(event);
            Object motion = null;
            for (String methodName : new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}) {
                try {
                    motion = explosion.getClass().getMethod(methodName).invoke(explosion);
                    if (motion != null) break;
                } catch (ReflectiveOperationException ignored) {
                }
            }
            // No motion value found means no knockback to track, and the caller returns.
            if (motion == null) return null;
            double x = ((Number) motion.getClass().getMethod(new String(decryptString(""))).invoke(motion)).doubleValue();
            double y = ((Number) motion.getClass().getMethod(new String(decryptString(""))).invoke(motion)).doubleValue();
            double z = ((Number) motion.getClass().getMethod(new String(decryptString(""))).invoke(motion)).doubleValue();
            return new Vector(x, y, z);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Maps packet types to the coarse kinds used by the check pipeline; USE_ITEM counts as PLACE,
     * and every other type is OTHER.
     */
    private PacketKind classifyPacket(PacketTypeCommon type) {
        if (type.equals(PacketType.Play.Client.PLAYER_FLYING)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION)
                || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
            return PacketKind.FLYING;
        }
        if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
            return PacketKind.ATTACK;
        }
        if (type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) || type.equals(PacketType.Play.Client.USE_ITEM)) {
            return PacketKind.PLACE;
        }
        if (type.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
            return PacketKind.BREAK;
        }
        return PacketKind.OTHER;
    }

    /**
     * Records an entity position in the compensated entity tracker, tagged with the later of the
     * last confirmed transaction and the last transaction id.
     */
    private void recordEntityPosition(PlayerData data, int entityId, double x, double y, double z, float yaw, float pitch) {
        if (data == null) return;
        long transaction = 0L;
        if (data.clock() != null) {
            // With a clock, the later of the confirmed and latest ids is used; e.g. confirmed 40
            // and latest 42 give 42.
            transaction = Math.max(data.clock().lastConfirmed(), data.getLastTransactionId());
        } else {
            transaction = data.getLastTransactionId();
        }
        // Every entity is recorded with a fixed 0.6 by 1.8 box, whatever its real size.
        data.compensatedEntities().recordFromPacket(entityId, x, y, z, yaw, pitch, 0.6, 1.8, transaction);
    }

    /**
     * Copies a chunk column's sections into a 64-slot snapshot of block ids; sections that are
     * empty or hold only air stay null.
     */
    static BlockSections buildSnapshot(BaseChunk[] chunks, int chunkX, int chunkZ, int minHeight) {
        BlockSections snapshot = new BlockSections();
        if (chunks == null) return snapshot;
        int airEncoded = BlockAccess.encodeMaterial(Material.AIR);
        for (int index = 0; index < chunks.length; index++) {
            BaseChunk section = chunks[index];
            if (section == null || section.isEmpty()) continue;
            // Shift so that sections below y=0 still land in the 0..63 slot range
            int sectionIndex = index + (minHeight >> 4) + 32;
            // Sections whose shifted index falls outside 0..63 are dropped; with min height -64
            // the offset is -4 + 32 = 28, so section 0 lands in slot 28.
            if (sectionIndex < 0 || sectionIndex >= 64) continue;
            int[] sec = null;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 0; y < 16; y++) {
                        int cachedId = BlockAccess.encodePacketBlockId(section.get(x, y, z).getGlobalId());
                        // Air and id 0 are not stored, and the 4096-entry array is allocated only
                        // when a section has a non-air block.
                        if (cachedId == 0 || cachedId == airEncoded) continue;
                        if (sec == null) sec = new int[4096];
                        // Index layout is x·256 + z·16 + y: x=1, z=2, y=3 gives 256 + 32 + 3 =
                        // 291.
                        sec[(x << 8) | (z << 4) | y] = cachedId;
                    }
                }
            }
            if (sec != null) snapshot.getSections()[sectionIndex] = sec;
        }
        return snapshot;
    }

    /**
     * Schedules one run of the player's actor queue on the entity's scheduler;
     * tryScheduleActorDrain lets only one run be pending, and finishActorDrain in the finally
     * block releases that slot even if drain throws.
     */
    private void scheduleActorDrain(Player player, PlayerData data) {
        if (player == null || data == null) return;
        // Nothing is scheduled in automatic runtime or during a TPS pause; queued work waits for
        // the next call.
        if (main == null || main.isAutomaticRuntime() || main.isTpsPauseActive()) return;
        if (!data.tryScheduleActorDrain()) return;
        EntityTeleporter.runForEntity(main, player, () -> {
            try {
                data.actor().drain();
            } finally {
                data.finishActorDrain();
            }
        });
    }

    /**
     * Drops the cached brand and the rate checker's state for a player who left; null UUIDs are
     * ignored.
     */
    @Override
    public void cleanupPlayer(UUID uuid) {
        if (uuid == null) return;
        ClientBrandCache.remove(uuid);
        if (packetProcessor != null) {
            packetProcessor.cleanup(uuid);
        }
    }

    /**
     * Flags horizontal movement while a GUI is open: many movement states drain two buffers and
     * exit, then the check requires an open container or a recent own click, time after opening,
     * and speed that is not decaying.
     */
    private void checkElytraMovement(Player player, PlayerData data, WrapperPlayClientPlayerFlying wrapper, long now) {
        if (player == null || data == null || wrapper == null || main == null) {
            return;
        }
        if (!main.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) || !main.isAnticheatEnabled()) {
            return;
        }
        if (PlayerModes.isCreativeOrSpectator(player)
                || PlayerModes.inVehicle(player)
                || player.isGliding()
                || player.isRiptiding()
                || now - data.getLastGlideTime() < 3_000L
                || now - data.getElytraLandingTime() < 3_000L
                || now - data.getLastRealFireworkBoost() < 4_500L
                || now - data.getLastFireworkBoost() < 4_500L
                || now - data.getLastRiptideTime() < 3_000L
                || data.isLagSpiking()
                || data.isTeleportExempt()
                || data.isTeleportSettling()
                || data.isVelocityExempt()
                || data.hasRecentExplosionVelocity()
                || now - data.getLastVelocityTime() < 2_000L
                || now - data.getLastDamageTime() < 1_500L
                || data.getTicksSinceVelocity() < 45
                || now - data.getLastVehicleExitTime() < 3_000L) {
            // Every exempt state, from gliding and fireworks to velocity, damage and vehicle exit,
            // drains both buffers so earlier evidence fades.
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }
        // Within 1.5 s of a teleport the check exits without draining.
        if (data.getTimeSinceTeleport() < 1_500L) {
            return;
        }
        boolean containerOpen = false;
        try {
            if (player.getOpenInventory() != null && player.getOpenInventory().getTopInventory() != null) {
                InventoryType top = player.getOpenInventory().getTopInventory().getType();
                // Any top inventory other than crafting or creative counts as a container, so the
                // player inventory type counts here, unlike in the USE_ITEM branch.
                containerOpen = top != InventoryType.CRAFTING
                        && top != InventoryType.CREATIVE;
            }
        } catch (Throwable ignored) {
        }
        // With no recorded click, the time since click is Long.MAX_VALUE, which never counts as
        // recent and is printed as -1 in the alert.
        long sinceClick = data.getLastInventoryClickTime() > 0L
                ? now - data.getLastInventoryClickTime()
                : Long.MAX_VALUE;
        boolean recentClick = sinceClick <= 2_000L;
        boolean ownClickCtx = data.isInventoryOpen() && data.getBuffer(new String(decryptString(""))) > 2.0;
        if (data.getBuffer(new String(decryptString(""))) > 0.0) {
            // One buffer loses 0.12 per move packet, floored at 0.
            data.setBuffer(new String(decryptString("")), Math.max(0.0, data.getBuffer(new String(decryptString(""))) - 0.12));
        }
        boolean guiActive = containerOpen || (ownClickCtx && recentClick);
        if (!guiActive) {
            data.decrementBuffer(new String(decryptString("")), 0.70);
            data.decrementBuffer(new String(decryptString("")), 1.20);
            return;
        }
        long sinceOpen = data.getLastInventoryOpenTime() > 0L
                ? now - data.getLastInventoryOpenTime()
                : Long.MAX_VALUE;
        // The first 900 ms after opening are allowed, since movement carries over from before the
        // inventory opened.
        if (sinceOpen < 900L) {
            data.decrementBuffer(new String(decryptString("")), 0.85);
            data.decrementBuffer(new String(decryptString("")), 1.50);
            return;
        }
        if (!wrapper.hasPositionChanged()) {
            return;
        }
        Location previous = data.getLastRawMovementPacketLocation();
        com.github.retrooper.packetevents.protocol.world.Location loc = wrapper.getLocation();
        if (previous == null || loc == null || previous.getWorld() == null || !previous.getWorld().equals(player.getWorld())) {
            return;
        }
        double h = Math.hypot(loc.getX() - previous.getX(), loc.getZ() - previous.getZ());
        double dy = loc.getY() - previous.getY();
        // Below 0.15 blocks of horizontal movement nothing is flagged, and the speed is still
        // stored as the previous value.
        if (h < 0.15) {
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.setBuffer(new String(decryptString("")), h);
            return;
        }
        double prevH = data.getBuffer(new String(decryptString("")));
        data.setBuffer(new String(decryptString("")), h);
        // Speed at or below 99.5% of the previous packet counts as coasting: previous 0.30 allows
        // up to 0.2985, so 0.298 decays and 0.299 does not; falling through the air uses a 98%
        // limit.
        boolean decayingMomentum = prevH > 0.05 && h <= prevH * 0.995;
        boolean airborneFalling = !wrapper.isOnGround() && dy <= 0.05;
        if (decayingMomentum || (airborneFalling && prevH > 0.0 && h <= prevH * 0.98)) {
            data.decrementBuffer(new String(decryptString("")), 0.70);
            data.decrementBuffer(new String(decryptString("")), 0.80);
            return;
        }
        // Up to 1.8 s after opening, moves under 0.32 blocks are tolerated.
        if (sinceOpen < 1_800L && h < 0.32) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.decrementBuffer(new String(decryptString("")), 0.60);
            return;
        }
        // The weight starts at 1.10 for 0.28+ blocks or 0.55 below, adding 0.35 for rising over
        // 0.18 and 0.40 for 0.35+ blocks: h=0.40 with dy=0.2 gives 1.85.
        double add = h >= 0.28 ? 1.10 : 0.55;
        if (dy > 0.18) {
            add += 0.35;
        }
        if (h >= 0.35 && !decayingMomentum) {
            add += 0.40;
        }
        data.incrementBuffer(new String(decryptString("")), add);
        data.incrementBuffer(new String(decryptString("")), 1.0);
        // Both buffers must pass their thresholds before an alert, after which both restart at
        // 2.0.
        if (data.getBuffer(new String(decryptString(""))) >= 7.0 && data.getBuffer(new String(decryptString(""))) >= 8.0) {
            main.sendAlert(player,
                    new String(decryptString("")),
                    String.format(new String(decryptString("")), h, sinceClick == Long.MAX_VALUE ? -1L : sinceClick, containerOpen ? new String(decryptString("")) : new String(decryptString(""))),
                    null);
            data.setBuffer(new String(decryptString("")), 2.0);
            data.setBuffer(new String(decryptString("")), 2.0);
        }
    }

    /**
     * Passes the packet's Y and ground flag to PositionPacketHandler; packets without a location
     * are ignored.
     */
    private void forwardPositionPacket(Player player, PlayerData data, WrapperPlayClientPlayerFlying wrapper, long now) {
        if (player == null || data == null || wrapper == null || wrapper.getLocation() == null) {
            return;
        }
        PositionPacketHandler.onPositionPacket(main, player, data, wrapper.getLocation().getY(), wrapper.isOnGround(), now);
    }

    // Decodes Base64 and XORs the bytes with a repeating 16-byte key
    private static byte[] decryptString(String s) {
        // Throws IllegalArgumentException on malformed Base64; callers turn the result into a
        // String with the platform default charset.
        byte[] bytes = Base64.getDecoder().decode(s);
        // Placeholder key; the real 16 key bytes go here
        byte[] key = new byte[16];
        // XOR is applied in place on the decoded array, with the key index wrapping every 16
        // bytes.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % key.length]);
        }
        return bytes;
    }
}
