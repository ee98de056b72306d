/*
 * Shows a fake player entity to one viewer by sending packets straight through PacketEvents; no
 * server-side entity is created. create builds the NPC and spawns it with a player-info add, a
 * spawn packet and skin metadata, returning null on any failure. teleport moves the body and head,
 * and destroy removes the entity and its player-info entry. Every packet goes through send, which
 * drops it unless the viewer is online and in the PLAY connection state. The spawned flag gates
 * teleport and destroy.
 */
package anticheat;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.entity.Player;

// Lightweight PacketEvents fake player that only the viewer sees.
final class ReplayNpc implements ReplayManager.NpcHandle {
    /**
     * Shared by all instances; the first NPC gets 2,000,000,001, and the atomic increment gives
     * concurrent creators distinct ids. After 147,483,647 NPCs the counter passes
     * Integer.MAX_VALUE and wraps negative.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(2_000_000_000);

    private final Player viewer;
    private final int entityId;
    private final UUID uuid;
    private final String name;
    private boolean spawned;

    private ReplayNpc(Player viewer, String targetName) {
        this.viewer = viewer;
        this.entityId = idCounter.incrementAndGet();
        // A name-based UUID built from the target name and the entity id, so two NPCs for the same
        // target still get different UUIDs.
        this.uuid = UUID.nameUUIDFromBytes(("novaac-replay:" + targetName + ":" + entityId).getBytes(StandardCharsets.UTF_8));
        this.name = sanitizeName(targetName);
    }

    static ReplayManager.NpcHandle create(Player viewer, String targetName, Location loc) {
        try {
            ReplayNpc npc = new ReplayNpc(viewer, targetName);
            // Returns null both when spawn reports failure and when construction throws, so
            // callers must null-check.
            return npc.spawn(loc) ? npc : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean spawn(Location loc) {
        try {
            UserProfile profile = new UserProfile(uuid, name);
            // Profile is listed, with latency 0 and survival mode; the two null arguments leave
            // chat session and display name unset.
            WrapperPlayServerPlayerInfoUpdate.PlayerInfo info = new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                profile,
                true,
                0,
                GameMode.SURVIVAL,
                null,
                null
            );
            WrapperPlayServerPlayerInfoUpdate add = new WrapperPlayServerPlayerInfoUpdate(
                EnumSet.of(
                    WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY
                ),
                List.of(info)
            );
            // The player-info add goes first because the client needs the profile for this UUID
            // before it can spawn a player entity with it.
            send(add);

            // Tries the dedicated player spawn packet first; if building or sending it throws,
            // falls back to a generic entity spawn of type PLAYER.
            try {
                WrapperPlayServerSpawnPlayer spawn = new WrapperPlayServerSpawnPlayer(
                    entityId,
                    uuid,
                    new Vector3d(loc.getX(), loc.getY(), loc.getZ()),
                    loc.getYaw(),
                    loc.getPitch(),
                    List.of()
                );
                send(spawn);
            } catch (Throwable ignored) {
                // Argument order differs from the packet above: pitch comes first, then yaw for
                // both body and head, followed by data 0 and no velocity.
                WrapperPlayServerSpawnEntity spawn = new WrapperPlayServerSpawnEntity(
                    entityId,
                    Optional.of(uuid),
                    EntityTypes.PLAYER,
                    new Vector3d(loc.getX(), loc.getY(), loc.getZ()),
                    loc.getPitch(),
                    loc.getYaw(),
                    loc.getYaw(),
                    0,
                    Optional.empty()
                );
                send(spawn);
            }

            // Metadata index 17 with mask 0x7F: all displayed skin parts on.
            List<EntityData<?>> meta = List.of(new EntityData<>(17, EntityDataTypes.BYTE, (byte) 0x7F));

            send(new WrapperPlayServerEntityMetadata(entityId, meta));

            // Set only after every send returns, but send silently skips when the viewer is
            // offline or not in PLAY, so true does not prove the client received anything.
            spawned = true;
            return true;
        } catch (Throwable ignored) {
            spawned = false;
            return false;
        }
    }

    @Override
    public boolean teleport(Location loc, boolean onGround) {
        // Returns false when not spawned or the viewer is gone; true only means both packets were
        // passed to send.
        if (!spawned || viewer == null || !viewer.isOnline()) return false;
        try {
            send(new WrapperPlayServerEntityTeleport(
                entityId,
                new Vector3d(loc.getX(), loc.getY(), loc.getZ()),
                loc.getYaw(),
                loc.getPitch(),
                onGround
            ));
            // The teleport packet sets body yaw only, so head yaw is sent separately to keep the
            // head facing the same way.
            send(new WrapperPlayServerEntityHeadLook(entityId, loc.getYaw()));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void destroy() {
        // When the viewer is offline this returns before the finally block, so spawned stays true.
        if (!spawned || viewer == null || !viewer.isOnline()) return;
        try {
            send(new WrapperPlayServerDestroyEntities(entityId));
            // The player-info entry is removed by the same UUID used at spawn.
            send(new WrapperPlayServerPlayerInfoRemove(new UUID[]{uuid}));
        } catch (Throwable t) {
        } finally {
            // Cleared even if sending throws, so a second destroy call does nothing.
            spawned = false;
        }
    }

    private void send(PacketWrapper<?> packet) {
        if (viewer == null || !viewer.isOnline()) return;
        // The PacketEvents user is looked up on every send; packets are dropped silently when
        // there is no user or it is not in PLAY.
        User user = PacketEvents.getAPI().getPlayerManager().getUser(viewer);
        if (user != null && user.getConnectionState() == ConnectionState.PLAY) {
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, packet);
        }
    }

    private static String sanitizeName(String source) {
        // A null or blank name uses a fixed fallback; otherwise characters matching a pattern are
        // replaced, with the pattern and replacement read through decryptString.
        String safe = source == null || source.isBlank() ? new String(ReplayNpc.decryptString("L9lThdsNlhT8")) : source.replaceAll(new String(ReplayNpc.decryptString("JuJixOAV9T6PzSuIkA==")), new String(ReplayNpc.decryptString("")));
        // Replacement can strip every character, so the fallback is applied a second time.
        if (safe.isEmpty()) {
            safe = new String(ReplayNpc.decryptString("L9lThdsNlhT8"));
        }
        // Profile names are limited to 16 characters: a 20-character result keeps its first 16.
        return safe.length() > 16 ? safe.substring(0, 16) : safe;
    }


    /**
     * Same scheme as other decryptString copies but with its own key: Base64-decode, then XOR byte
     * i with key[i % 16], changing the decoded array in place.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] encryptedBytes = Base64.getDecoder().decode(encrypted);
        int len = encryptedBytes.length;
        byte[] key = new byte[16];
        key[0] = 125;
        key[1] = -68;
        key[2] = 35;
        key[3] = -23;
        key[4] = -70;
        key[5] = 116;
        key[6] = -40;
        key[7] = 68;
        key[8] = -65;
        key[9] = -32;
        key[10] = 18;
        key[11] = -41;
        key[12] = -51;
        key[13] = 24;
        key[14] = 105;
        key[15] = -13;
        int i = 0;
        while (i < len) {
            encryptedBytes[i] = (byte) (encryptedBytes[i] ^ key[i % 16]);
            i++;
        }
        return encryptedBytes;
    }
}
