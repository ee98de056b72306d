package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Per-session state of Bedrock players, fed by every movement packet: when the player last really moved
 * (Bedrock clients send positions every tick even when standing still), when it last fought, and the
 * grace after a teleport until the client has settled again.
 */
public final class BedrockSessionTracker {

    /** Smallest position change that counts as a real move. */
    private static final double MOVE_EPSILON = 1.0E-3;
    /** Fixed grace after a teleport. */
    private static final long TELEPORT_GRACE_MS = 1_000L;
    /** Longest grace while the client has not moved since the teleport. */
    private static final long TELEPORT_SETTLE_MAX_MS = 4_000L;
    /** Sessions without any packet for this long are dropped. */
    private static final long SESSION_EXPIRY_MS = 600_000L;

    private final Map<UUID, CombatSession> sessions = new ConcurrentHashMap<>();
    private long lastSweep;

    /** Sessions are fed by the packet listener; the plugin needs no hook of its own. */
    public BedrockSessionTracker(Main plugin) {
    }

    /** The player's session, or null while no movement of a Bedrock player was recorded. */
    public CombatSession get(Player player) {
        return player == null ? null : sessions.get(player.getUniqueId());
    }

    public void recordPacketMove(Player player, PlayerData data, long now) {
        if (player == null || data == null || !data.isBedrockPlayer()) {
            return;
        }
        CombatSession session = sessions.get(player.getUniqueId());
        if (session == null || session.data != data) {
            session = new CombatSession(data, now);
            sessions.put(player.getUniqueId(), session);
        }
        session.onMove(data.getLastRawMovementPacketLocation(), now);
        if (now - lastSweep > 60_000L) {
            lastSweep = now;
            sessions.values().removeIf(s -> now - s.lastPacketTime > SESSION_EXPIRY_MS);
        }
    }

    public static final class CombatSession {
        private final PlayerData data;
        private volatile long lastPacketTime;
        private volatile long lastRealMoveTime;
        private double lastX = Double.NaN, lastY, lastZ;

        CombatSession(PlayerData data, long now) {
            this.data = data;
            this.lastPacketTime = now;
        }

        synchronized void onMove(Location to, long now) {
            lastPacketTime = now;
            if (to == null) return;
            if (Double.isNaN(lastX)
                    || Math.abs(to.getX() - lastX) > MOVE_EPSILON
                    || Math.abs(to.getY() - lastY) > MOVE_EPSILON
                    || Math.abs(to.getZ() - lastZ) > MOVE_EPSILON) {
                if (!Double.isNaN(lastX)) lastRealMoveTime = now;
                lastX = to.getX();
                lastY = to.getY();
                lastZ = to.getZ();
            }
        }

        /** Time of the last packet that changed the position (0 before the first one). */
        public long getLastRealMoveTime() {
            return lastRealMoveTime;
        }

        /** Whether the player attacked or took damage within the last windowMs. */
        public boolean isInCombatWindow(long now, long windowMs) {
            long lastCombat = Math.max(data.getLastAttackTime(), data.getLastDamageTime());
            return lastCombat > 0L && now - lastCombat >= 0L && now - lastCombat <= windowMs;
        }

        /** Whether a teleport is so recent that the client may still be settling on it. */
        public boolean isTeleportGrace(long now) {
            long teleport = data.getLastTeleportTime();
            if (teleport <= 0L) return false;
            long since = now - teleport;
            if (since < 0L) return true;
            if (since <= TELEPORT_GRACE_MS) return true;
            // Still no real move since the teleport: the client has not taken it up yet
            return since <= TELEPORT_SETTLE_MAX_MS && lastRealMoveTime < teleport;
        }
    }
}
