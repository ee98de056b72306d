/*
 * Corrects a player's position after a movement violation by choosing a grounded, collision-free
 * destination, moving the player there, and then checking that the client actually arrived. Three
 * entry points (applyMovementRollback, teleportToSafeLocation, teleportToSafeLocationReactive)
 * pick a destination through resolveSafeRollback and the grounding helpers. Each then writes the
 * result into PlayerData's predicted position, rollback location and anchor. The two paths that
 * call sendSetbackTransaction pair the teleport with a transaction id and keep one PendingAck per
 * player. A matching pong passed to confirmTeleport leads to a delayed position check, while a
 * missing pong lets a timeout task force a plain teleport. cleanup and shutdown cancel the
 * scheduled tasks and drop the per-player entries.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/**
 * All per-player state lives in concurrent maps keyed by UUID, so lookups from the
 * entity-scheduler tasks and from event handlers share one copy of it.
 */
public class SetbackManager {

    // A setback teleport waiting for the client's transaction acknowledgement.
    private static class PendingAck {
        final Location destination;
        /**
         * Creation time in milliseconds; isAwaitingTeleport measures staleness from here.
         */
        final long timestamp;
        final int transactionId;
        final boolean packetSent;
        /**
         * Ack deadline computed by computeAckTimeoutMillis. It also sets the staleness window in
         * isAwaitingTeleport.
         */
        final long timeoutMillis;
        /**
         * Handle of whichever task is scheduled for this entry: first the timeout task, and after
         * confirmTeleport the verification task. cleanup and shutdown cancel it through this
         * field.
         */
        Object timeoutTask;
        /**
         * Set once by confirmTeleport, so a repeated pong with the same id is ignored.
         */
        boolean ackReceived;

        PendingAck(Location destination, int transactionId, boolean packetSent, long timeoutMillis) {
            this.destination = destination;
            this.timestamp = System.currentTimeMillis();
            this.transactionId = transactionId;
            this.packetSent = packetSent;
            this.timeoutMillis = timeoutMillis;
        }
    }

    private final Main plugin;
    private final MovementProcessor movementProcessor;
    /**
     * Holds at most one entry per player, and a new put replaces the old one. Every scheduled task
     * compares the entry it captured with the current one by identity, so a task whose entry was
     * replaced or removed returns without acting.
     */
    private final Map<UUID, PendingAck> pendingAcks = new ConcurrentHashMap<>();
    /**
     * Send times used for the settle-dependent minimum gap in teleportToSafeLocation.
     */
    private final Map<UUID, Long> lastSetbackTimes = new ConcurrentHashMap<>();
    /**
     * Send times used for the 20 ms gap in teleportToSafeLocationReactive. That method does not
     * touch lastSetbackTimes.
     */
    private final Map<UUID, Long> lastReactiveTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> lastTransactionIds = new ConcurrentHashMap<>();
    /**
     * Source of ids when no transaction ping manager is available. sendSetbackTransaction wraps it
     * back to 1000 near the top of the int range.
     */
    private final AtomicInteger transactionIdCounter = new AtomicInteger(1000);

    /**
     * Example of the clamping: ping 80 and variance 30 give 80 + 60 + 150 = 290, which is raised
     * to 350. A ping of 1900 gives more than 2000, which is lowered to 2000.
     */
    private static final long minTimeoutMillis = 350L;
    private static final long maxTimeoutMillis = 2000L;
    /**
     * Delay between a confirmed pong and the position check, measured in server ticks.
     */
    private static final long  ackCheckDelayTicks = 4L;
    /**
     * This is the square of 0.05. The player must end up within 0.05 blocks of the destination to
     * count as arrived.
     */
    private static final double convergeDistanceSquared = 0.0025;
    private static final String ghostDriftLabel = "GhostAckDrift";
    /**
     * Buffer level at which sendBufferAlert fires.
     */
    private static final double alertThreshold = 2.0;

    public SetbackManager(Main plugin, MovementProcessor movementProcessor) {
        this.plugin            = plugin;
        this.movementProcessor = movementProcessor;
    }

    /**
     * Only a pong whose id equals the pending entry's id, and which arrives before any earlier
     * acknowledgement, is accepted. The timeout task is cancelled first so it cannot force a
     * second teleport. The entry stays in pendingAcks until the verification task scheduled below
     * removes it, so isAwaitingTeleport keeps reporting true in the meantime.
     */
    public void confirmTeleport(Player player, int pongId) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        PendingAck state = pendingAcks.get(uuid);

        if (state != null && state.transactionId == pongId && !state.ackReceived) {
            if (state.timeoutTask != null) EntityTeleporter.cancel(state.timeoutTask);
            if (plugin.getTransactionPingManager() != null) plugin.getTransactionPingManager().clockOf(uuid).confirm(pongId);
            state.ackReceived = true;
            scheduleAckTimeout(player, state);
        }
    }

    /**
     * After an alert the buffer is reset to 0.5, not zero. With increments of 1.0 the first alert
     * comes at 2.0 (1.0, 2.0), and each later alert comes every second increment (0.5, 1.5, 2.5).
     */
    private void sendBufferAlert(Player player, PlayerData data) {
        if (data == null || data.getBuffer(new String(decryptString(""))) < alertThreshold) {
            return;
        }
        plugin.sendAlert(player, new String(decryptString("")),
            String.format(new String(decryptString("")), data.getBuffer(new String(decryptString("")))), null);
        data.setBuffer(new String(decryptString("")), 0.5);
    }

    /**
     * Runs ackCheckDelayTicks after the pong on the player's entity scheduler. If the player is
     * within the convergence radius, the destination becomes authoritative and the buffer is
     * cleared. Otherwise a miss may be counted and the player is teleported again. The entry is
     * removed before anything else, so a second check for the same setback cannot run.
     */
    private void scheduleAckTimeout(Player player, PendingAck state) {
        UUID uuid = player.getUniqueId();
        state.timeoutTask = EntityTeleporter.runForEntityLater(plugin, player, () -> {
            try {
                PendingAck current = pendingAcks.get(uuid);
                if (current != state) return;
                pendingAcks.remove(uuid);

                PlayerData verifyData = plugin.getData(player);
                // The entry has already been removed at this point, so an offline player leaves
                // nothing pending.
                if (!player.isOnline()) return;

                Location actual = player.getLocation();
                // Example: an error of 0.04 blocks along x gives 0.0016, which counts as arrived.
                // An error of 0.06 gives 0.0036, which forces another setback.
                boolean converged = LocationUtil.sameWorld(actual, state.destination)
                    && actual.distanceSquared(state.destination) <= convergeDistanceSquared;

                if (converged) {
                    if (verifyData != null) {
                        // Commits the destination to the prediction and the rollback location,
                        // clears the buffer, and lifts the offset block that was set when the
                        // setback was issued.
                        verifyData.syncPredictedSetback(
                            state.destination.getX(), state.destination.getY(), state.destination.getZ(),
                            state.destination.getYaw(), state.destination.getPitch());
                        verifyData.setRollbackLocation(state.destination.clone());
                        verifyData.applyInternalSetbackSettle();
                        verifyData.setBuffer(new String(decryptString("")), 0.0);
                        verifyData.setBlockPredictedOffsets(false);
                        verifyData.clearInternalSetbackTeleport();
                    }
                } else {
                    if (verifyData != null) {
                        // A miss is counted only when the data reports no ongoing teleport settle
                        // and getTimeSinceTeleport exceeds 400. A mismatch caused by another
                        // teleport therefore adds nothing to the buffer.
                        if (!verifyData.isTeleportSettling() && verifyData.getTimeSinceTeleport() > 400) {
                            verifyData.incrementBuffer(new String(decryptString("")), 1.0);
                            sendBufferAlert(player, verifyData);
                        }
                        verifyData.applyInternalSetbackSettle(8);
                    }
                    forceSetback(player, state.destination);
                }

            } catch (Throwable ex) {
                // Any failure still drops the entry and unblocks predicted offsets, so the player
                // is not left marked as awaiting a teleport with offsets frozen.
                pendingAcks.remove(uuid);
                PlayerData verifyData = plugin.getData(player);
                if (verifyData != null) {
                    verifyData.setBlockPredictedOffsets(false);
                }
                plugin.getLogger().warning("[NovaAC] Ack position verification failed for " + player.getName() + ": " + ex.getMessage());
            }
        }, ackCheckDelayTicks);
    }

    /**
     * Cancels every scheduled ack task before clearing the maps. Once the maps are cleared the
     * tasks could no longer be reached through pendingAcks.
     */
    public void shutdown() {
        for (PendingAck state : pendingAcks.values()) {
            if (state.timeoutTask != null) EntityTeleporter.cancel(state.timeoutTask);
        }
        pendingAcks.clear();
        lastSetbackTimes.clear();
        lastReactiveTimes.clear();
        lastTransactionIds.clear();
    }

    /**
     * Removing the entry and cancelling its task means neither a timeout setback nor a
     * verification setback fires for this player afterwards.
     */
    public void cleanup(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        PendingAck state = pendingAcks.remove(uuid);
        if (state != null && state.timeoutTask != null) EntityTeleporter.cancel(state.timeoutTask);
        lastSetbackTimes.remove(uuid);
        lastReactiveTimes.remove(uuid);
        lastTransactionIds.remove(uuid);
    }

    /**
     * Corrects the move by rewriting the event's destination instead of teleporting. It returns
     * early while an ack is pending, so setbacks do not stack. Destinations are tried in this
     * order: resolveSafeRollback from the event's origin, then the grounded persistent anchor,
     * then the grounded origin. data must be non-null, because the second fallback reads it
     * directly.
     */
    public void applyMovementRollback(Player player, PlayerData data, Cancellable event) {
        if (plugin == null || !plugin.isRollbackEnabled()) return;
        if (!(event instanceof PlayerMoveEvent moveEvent)) return;

        if (isAwaitingTeleport(player)) {
            return;
        }

        Location fromLoc = moveEvent.getFrom();

        Location safeRollback = resolveSafeRollback(player, data, fromLoc);

        if (safeRollback == null) {
            safeRollback = findGroundedLocation(player, data, data.getPersistentRollbackLocation());
        }

        if (safeRollback == null) {
            safeRollback = findGroundedLocation(player, data, fromLoc);
        }

        // Every fallback result is checked again here because resolveSafeRollback can return a
        // location from findSafeGroundLocation that was never grounded by this class.
        if (safeRollback != null
                && isLocationSafe(player, data, safeRollback)
                && isSafeDestination(player, data, safeRollback)) {

            // The current view angles are kept, so the correction moves the player without turning
            // the camera.
            safeRollback.setYaw(player.getLocation().getYaw());
            safeRollback.setPitch(player.getLocation().getPitch());

            data.syncPredictedSetback(safeRollback.getX(), safeRollback.getY(), safeRollback.getZ(),
                    safeRollback.getYaw(), safeRollback.getPitch());
            data.setBlockPredictedOffsets(true);
            data.setRollbackLocation(safeRollback.clone());
            if (!data.isAnchorFrozen()) {
                data.freezeAnchorAt(safeRollback);
            }

            moveEvent.setTo(safeRollback.clone());
            player.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
            data.markInternalSetbackTeleport();
            data.applyInternalSetbackSettle(10);
            sendSetbackTransaction(player, data, safeRollback);
            return;
        }

        // Last resort when no candidate passes. The move is pinned to the persistent anchor, or to
        // the origin if there is none. No setback is marked and no transaction is sent, so no ack
        // is awaited.
        Location pin = data.getPersistentRollbackLocation();
        if (pin == null) pin = fromLoc;

        if (pin != null) {
            moveEvent.setTo(pin.clone());
            player.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        }
    }

    /**
     * Immediate teleport with no transaction or PendingAck. Calls less than 20 ms after the
     * previous one are dropped. The method also does nothing when the destination is in another
     * world or within 0.15 blocks of the player, since 0.0225 is 0.15 squared.
     */
    public void teleportToSafeLocationReactive(Player player, PlayerData data, Location from) {
        if (plugin == null || !plugin.isRollbackEnabled() || player == null || data == null) return;
        if (!player.isOnline() || PlayerModes.isCreativeOrSpectator(player)) return;
        if (data.isTeleportExempt()) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastReactive = lastReactiveTimes.getOrDefault(uuid, 0L);
        if (now - lastReactive < 20) return;

        try {
            if (player.isInsideVehicle()) player.leaveVehicle();
        } catch (Throwable ignored) {
        }

        Location current = player.getLocation();
        Location dest = resolveSafeRollback(player, data, from != null ? from : current);
        if (dest == null || !LocationUtil.sameWorld(current, dest)) return;

        if (current.distanceSquared(dest) < 0.0225) return;

        // Grounding is optional here. If no standable Y is found, the resolved destination is
        // still used as long as it passes the checks below.
        Location grounded = findStandableLocation(player, data, dest);
        if (grounded != null) {
            dest = grounded;
        }

        if (!isLocationSafe(player, data, dest) || !isSafeDestination(player, data, dest)) {
            return;
        }

        copyViewAngles(player, dest);

        data.syncPredictedSetback(dest.getX(), dest.getY(), dest.getZ(), dest.getYaw(), dest.getPitch());
        data.setBlockPredictedOffsets(true);
        data.setRollbackLocation(dest.clone());
        if (!data.isAnchorFrozen()) data.freezeAnchorAt(dest);
        data.markInternalSetbackTeleport();
        data.applyInternalSetbackSettle(10);

        lastReactiveTimes.put(uuid, now);
        player.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        EntityTeleporter.teleport(player, dest, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public void teleportToSafeLocation(Player player, PlayerData data, Location from) {
        teleportToSafeLocation(player, data, from, 10);
    }

    /**
     * The minimum gap depends on the clamped settle value: 1 to 3 gives 20 ms, 4 or 5 gives 40 ms,
     * and anything above gives 80 ms. A settleTicks of 0 becomes 1 (20 ms), and the default of 10
     * gives 80 ms. lastSetbackTimes is written only when the transaction is actually sent.
     */
    public void teleportToSafeLocation(Player player, PlayerData data, Location from, int settleTicks) {
        if (plugin == null || !plugin.isRollbackEnabled()) return;
        if (player == null || data == null) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long last = lastSetbackTimes.getOrDefault(uuid, 0L);
        int settle = Math.max(1, settleTicks);
        long minGap = settle <= 3 ? 20L : (settle <= 5 ? 40L : 80L);
        if (now - last < minGap) return;

        // An older pending setback is discarded. Its tasks still run, but they fail the identity
        // check against pendingAcks and return.
        if (isAwaitingTeleport(player)) {
            pendingAcks.remove(uuid);
            data.setBlockPredictedOffsets(false);
        }

        try {
            if (player.isInsideVehicle()) player.leaveVehicle();
        } catch (Throwable ignored) {}

        Location dest = resolveSafeRollback(player, data, from);
        if (dest == null) return;

        // Unlike the reactive path, this one gives up when no standable position exists near the
        // destination.
        Location grounded = findStandableLocation(player, data, dest);
        if (grounded == null) {
            return;
        }
        dest = grounded;

        if (!isLocationSafe(player, data, dest) || !isSafeDestination(player, data, dest)) {
            return;
        }

        // An already frozen anchor is moved before the explosion check, so it follows the
        // destination even when the teleport is skipped. The later freeze covers the case where
        // the anchor was not frozen.
        if (data.isAnchorFrozen()) {
            data.freezeAnchorAt(dest);
        }

        // While explosion velocity is active no teleport is sent and no send time is recorded.
        if (data.hasExplosionVelocity()) return;

        copyViewAngles(player, dest);

        data.syncPredictedSetback(dest.getX(), dest.getY(), dest.getZ(), dest.getYaw(), dest.getPitch());
        data.setBlockPredictedOffsets(true);
        data.setRollbackLocation(dest.clone());
        if (!data.isAnchorFrozen()) data.freezeAnchorAt(dest);

        player.setVelocity(new org.bukkit.util.Vector(0, 0, 0));

        lastSetbackTimes.put(uuid, now);
        data.markInternalSetbackTeleport();
        data.applyInternalSetbackSettle(settle);
        sendSetbackTransaction(player, data, dest);
    }

    /**
     * Changes dest in place. Callers pass their own copy, so the stored rollback and anchor
     * receive the same angles.
     */
    private static void copyViewAngles(Player player, Location dest) {
        if (player == null || dest == null) return;
        try {
            Location cur = player.getLocation();
            dest.setYaw(cur.getYaw());
            dest.setPitch(cur.getPitch());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ids come from the player's transaction clock when a ping manager exists. Otherwise they come
     * from the local counter, which restarts at 1000 once it passes 2147482647, so the next id is
     * 1001. If the packet cannot be sent, the clock id is cancelled and the player is teleported
     * directly, and nothing is put into pendingAcks.
     */
    private void sendSetbackTransaction(Player player, PlayerData data, Location dest) {
        if (plugin == null || !plugin.isRollbackEnabled()) return;

        int transactionId;
        if (plugin.getTransactionPingManager() != null) {
            transactionId = plugin.getTransactionPingManager().clockOf(player).send(MessageKind.BlockKind.TELEPORT);
        } else {
            transactionId = transactionIdCounter.incrementAndGet();
            if (transactionId > 2147482647) {
                transactionIdCounter.set(1000);
                transactionId = transactionIdCounter.incrementAndGet();
            }
        }

        copyViewAngles(player, dest);

        double x  = dest.getX();
        double y  = dest.getY();
        double z  = dest.getZ();
        float  yaw = dest.getYaw();
        float  pitch = dest.getPitch();

        boolean packetSent = plugin.isUsingPacketEvents() && sendViaPacketEvents(player, x, y, z, yaw, pitch, transactionId);

        if (!packetSent) {
            if (plugin.getTransactionPingManager() != null) {
                plugin.getTransactionPingManager().clockOf(player).cancel(transactionId);
            }
            forceSetback(player, dest);
            return;
        }

        // The teleport entry and the send record share the id that confirmTeleport later matches
        // against.
        data.addTeleportEntry(dest, transactionId);
        data.recordTransactionSent(transactionId);

        // Tick conversion example: 350 ms gives (350 + 49) / 50 = 7 ticks, and 2000 ms gives 40
        // ticks.
        long timeoutMillis = computeAckTimeoutMillis(data);
        // The cloned destination is stored, so the timeout and verification tasks are unaffected
        // by later changes to dest.
        PendingAck state = new PendingAck(dest.clone(), transactionId, true, timeoutMillis);
        pendingAcks.put(player.getUniqueId(), state);

        UUID timeoutId = player.getUniqueId();
        Main plugin = this.plugin;

        Runnable runnable = () -> {
            try {
                PendingAck s = pendingAcks.get(timeoutId);

                // Skips both when a newer setback has replaced this one and when the pong already
                // arrived but its cancellation did not stop this task.
                if (s != state || s.ackReceived) return;

                pendingAcks.remove(timeoutId);

                PlayerData d = plugin.getData(player);
                // An online player who never answered is counted as a miss and teleported
                // directly. For an offline player only the offset block is lifted.
                if (player.isOnline()) {
                    if (d != null) {
                        d.incrementBuffer(new String(decryptString("")), 1.0);
                        sendBufferAlert(player, d);
                    }
                    forceSetback(player, dest);
                } else {
                    if (d != null) {
                        d.setBlockPredictedOffsets(false);
                    }
                }

            } catch (Throwable ex) {
                pendingAcks.remove(timeoutId);
                PlayerData d = plugin.getData(player);
                if (d != null) {
                    d.setBlockPredictedOffsets(false);
                }
                plugin.getLogger().warning("[NovaAC] Setback timeout task failed for " + player.getName() + ": " + ex.getMessage());
            }
        };

        // Convert the timeout from milliseconds to ticks, rounding up.
        state.timeoutTask = EntityTeleporter.runForEntityLater(plugin, player, runnable,
            Math.max(1L, (timeoutMillis + 49L) / 50L));
    }

    /**
     * Looks up a static method taking a Player, three doubles, two floats and an int, and calls it
     * with a null receiver. Only a Boolean.TRUE result counts as sent. Any failure, including a
     * missing class or method, returns false so the caller falls back to forceSetback.
     */
    private static boolean sendViaPacketEvents(Player player, double x, double y, double z,
                                               float yaw, float pitch, int transactionId) {
        try {
            Class<?> type = Class.forName(new String(decryptString("")));
            String methodName = new String(decryptString(""));

            Method method = type.getMethod(methodName,
                Player.class,
                double.class, double.class, double.class,
                float.class, float.class,
                int.class);

            Object result = method.invoke(null, player, x, y, z, yaw, pitch, transactionId);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Runs on the player's entity scheduler, and online status is checked both before scheduling
     * and inside the task. The setback is marked and the prediction synced before the teleport is
     * issued. The player's current view angles are kept on a clone of dest.
     */
    private void forceSetback(Player player, Location dest) {
        if (plugin == null || !plugin.isRollbackEnabled()) return;
        if (!player.isOnline()) return;

        EntityTeleporter.runForEntity(plugin, player, () -> {
            if (!player.isOnline()) {
                return;
            }

            PlayerData data = plugin.getData(player);

            Location corrected = dest.clone();
            Location current = player.getLocation();
            corrected.setYaw(current.getYaw());
            corrected.setPitch(current.getPitch());

            if (data != null) {
                data.markInternalSetbackTeleport();
                data.syncPredictedSetback(corrected.getX(), corrected.getY(), corrected.getZ(),
                    corrected.getYaw(), corrected.getPitch());
            }

            EntityTeleporter.teleport(player, corrected, PlayerTeleportEvent.TeleportCause.PLUGIN);
            player.setVelocity(new org.bukkit.util.Vector(0.0, -0.08, 0.0));
        });
    }

    /**
     * Entries count as stale after their timeout plus 400 ms and are removed lazily here. With a
     * 350 ms timeout this happens after 750 ms. A confirmed but not yet verified entry still
     * returns true.
     */
    public boolean isAwaitingTeleport(Player player) {
        if (player == null) return false;
        UUID uuid = player.getUniqueId();
        PendingAck state = pendingAcks.get(uuid);
        if (state == null) return false;
        long elapsed = System.currentTimeMillis() - state.timestamp;
        if (elapsed > state.timeoutMillis + 200L + 200L) {
            pendingAcks.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * The variance term is doubled, rounded, and capped at 300. With null data the result is 150,
     * raised to 350. Ping 200 with variance 100 gives 200 + 200 + 150 = 550.
     */
    private static long computeAckTimeoutMillis(PlayerData data) {
        long ping      = Math.max(0, data != null ? data.getPing() : 0);
        long variance  = Math.min(300L, Math.max(0L, Math.round(data != null ? data.getPingVariance() * 2.0 : 0.0)));
        return Math.min(maxTimeoutMillis, Math.max(minTimeoutMillis, ping + variance + 150L));
    }

    /**
     * The hint is used as-is only if it is standable. An existing persistent anchor comes next: it
     * is frozen first, then moved to a grounded copy if one exists. After that the hint is snapped
     * to safe ground or grounded. If all of these fail, the default freeze in PlayerData applies.
     */
    public void freezeAnchorSafely(Player player, PlayerData data, Location hint) {
        if (data == null) return;
        if (hint != null && movementProcessor != null && movementProcessor.isStandableGroundPublic(hint)) {
            data.freezeAnchorAt(hint);
            return;
        }
        if (data.getPersistentRollbackLocation() != null) {
            data.freezeAnchorIfNeeded();
            Location existing = data.getPersistentRollbackLocation();
            Location groundedExisting = findGroundedLocation(player, data, existing);
            if (groundedExisting != null) data.freezeAnchorAt(groundedExisting);
            return;
        }
        if (hint != null && movementProcessor != null) {
            Location ground = movementProcessor.findSafeGroundLocation(hint);
            if (ground != null && movementProcessor.isStandableGroundPublic(ground)) {
                data.freezeAnchorAt(ground);
                return;
            }

            Location groundedHint = findGroundedLocation(player, data, hint);
            if (groundedHint != null) {
                data.freezeAnchorAt(groundedHint);
                return;
            }
        }
        data.freezeAnchorIfNeeded();
    }

    /**
     * When the anchor is frozen, the exact setback location (or the persistent anchor if there is
     * none) is tried first, and the anchor is re-frozen at the standable result. Then the first
     * grounded candidate wins, in this order: stored rollback location, persistent anchor, recent
     * history or prediction, safe ground near from, and from itself. Returns null if every
     * candidate fails.
     */
    public Location resolveSafeRollback(Player player, PlayerData data, Location from) {
        if (data != null && data.isAnchorFrozen()) {
            Location exact = data.exactSetbackLocation(player != null ? player.getWorld() : null);
            if (exact == null) exact = data.getPersistentRollbackLocation();
            Location grounded = findStandableLocation(player, data, exact);
            if (grounded != null) {
                data.freezeAnchorAt(grounded);
                return grounded;
            }
        }

        Location stored = data != null ? data.getRollbackLocation() : null;
        Location groundedStored = findGroundedLocation(player, data, stored);
        if (groundedStored != null) return groundedStored;

        Location anchor = data != null ? data.getPersistentRollbackLocation() : null;
        Location groundedAnchor = findGroundedLocation(player, data, anchor);
        if (groundedAnchor != null) return groundedAnchor;

        Location predicted = findPredictedSafeLocation(player, data);
        Location groundedPred = findGroundedLocation(player, data, predicted);
        if (groundedPred != null) return groundedPred;

        Location safe = movementProcessor.findSafeGroundLocation(from);
        if (safe != null && isLocationSafe(player, data, safe) && isSafeDestination(player, data, safe)) {
            return safe;
        }

        Location fromGround = findGroundedLocation(player, data, from);
        if (fromGround != null) return fromGround;

        return null;
    }

    /**
     * A candidate that is already standable and collision-free is returned as a clone, so callers
     * may change its angles. Otherwise the nearest solid-floored Y within the 1.5 search window is
     * used.
     */
    private Location findStandableLocation(Player player, PlayerData data, Location candidate) {
        if (candidate == null || candidate.getWorld() == null) return null;
        if (movementProcessor != null
                && movementProcessor.isStandableGroundPublic(candidate)
                && isLocationSafe(player, data, candidate)) {
            return candidate.clone();
        }

        Location grounded = findNearestStandableY(player, data, candidate, 1.5);
        if (grounded != null) return grounded;

        return null;
    }

    /**
     * Tests whole-number Y values between floor(y − d) and ceil(y + d), clamped to the world
     * limits. For y = 64.3 and d = 1.5 this is 62 to 66, so a result up to 2.3 blocks away is
     * possible. Because the loop ascends and uses a strict comparison, ties go to the lower Y.
     */
    private Location findNearestStandableY(Player player, PlayerData data, Location candidate, double maxDistance) {
        if (candidate == null || candidate.getWorld() == null) return null;
        Location best = null;
        double bestDistance = Double.MAX_VALUE;
        int minY = Math.max(candidate.getWorld().getMinHeight() + 1, (int) Math.floor(candidate.getY() - maxDistance));
        int maxY = Math.min(candidate.getWorld().getMaxHeight() - 2, (int) Math.ceil(candidate.getY() + maxDistance));
        for (int y = minY; y <= maxY; y++) {
            Location test = candidate.clone();
            test.setY(y);
            if (isSolidBelow(test) && isLocationSafe(player, data, test)) {
                double distance = Math.abs(test.getY() - candidate.getY());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = test;
                }
            }
        }
        return best;
    }

    /**
     * Tries history from 2 to 40 ticks back, then the persistent anchor, then from. Each must have
     * a solid floor, be outside liquid, and be collision-free. A history hit keeps that tick's yaw
     * and pitch. Any exception makes the whole search return null.
     */
    public Location findLastSolidGround(Player player, PlayerData data, Location from, Location to) {
        if (player == null || player.getWorld() == null) return null;
        try {

            if (data != null && data.rewindHistory() != null) {
                for (int ticksBack = 2; ticksBack <= 40; ticksBack++) {
                    PlayerState historical = data.rewindHistory().rewind(ticksBack);
                        if (historical == null || !historical.initialized) continue;
                    Location dest = new Location(player.getWorld(), historical.x, historical.y, historical.z,
                        historical.yaw, historical.pitch);
                    if (isSolidBelow(dest) && !isInLiquid(dest)
                            && isLocationSafe(player, data, dest)) {
                        return dest;
                    }
                }
            }

            Location stored = data != null ? data.getPersistentRollbackLocation() : null;
            if (stored != null && isSolidBelow(stored) && !isInLiquid(stored)
                    && isLocationSafe(player, data, stored)) {
                return stored.clone();
            }

            if (from != null && isSolidBelow(from) && !isInLiquid(from)
                    && isLocationSafe(player, data, from)) {
                return from.clone();
            }

            Location base = from != null ? from : (to != null ? to : player.getLocation());
            if (base == null || base.getWorld() == null) return null;
            // Search square rings of growing radius around the base position.
            for (int r = 1; r <= 6; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only cells on the edge of the square are visited, because inner cells
                        // were covered by smaller radii. Radius 1 checks 8 cells and radius 6
                        // checks 48.
                        if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                        Location probe = base.clone().add(dx, 0.0, dz);
                        Location grounded = findGroundedLocation(player, data, probe);
                        if (grounded == null) continue;
                        if (!isSolidBelow(grounded) || isInLiquid(grounded)) continue;
                        return grounded;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the candidate itself if it already qualifies. Otherwise it tries the column's
     * surface, then the movement processor's safe ground, then a short downward scan. The first
     * two are accepted only within 16 blocks of the candidate's Y, so the player is not moved far
     * vertically.
     */
    private Location findGroundedLocation(Player player, PlayerData data, Location candidate) {
        if (candidate == null || candidate.getWorld() == null) return null;
        if (isSolidBelow(candidate) && isLocationSafe(player, data, candidate) && !isInLiquid(candidate)) {
            return candidate.clone();
        }

        org.bukkit.World world = candidate.getWorld();
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight();
        double candidateY = candidate.getY();

        try {
            // Example: a highest block at 63 puts the surface location at Y 64.0, keeping the
            // candidate's x, z and angles.
            int highest = world.getHighestBlockYAt(candidate.getBlockX(), candidate.getBlockZ());
            Location surface = new Location(world, candidate.getX(), highest + 1.0, candidate.getZ(),
                candidate.getYaw(), candidate.getPitch());
            if (surface.getY() > minY + 1.0
                    && Math.abs(surface.getY() - candidateY) <= 16.0
                    && isSolidBelow(surface)
                    && !isInLiquid(surface)
                    && isLocationSafe(player, data, surface)) {
                return surface;
            }
        } catch (Throwable ignored) {
        }

        Location safe = null;
        try {
            if (movementProcessor != null) safe = movementProcessor.findSafeGroundLocation(candidate);
        } catch (Throwable ignored) {
        }
        if (safe != null && isSolidBelow(safe) && !isInLiquid(safe)
                && isLocationSafe(player, data, safe)
                && Math.abs(safe.getY() - candidateY) <= 16.0) {
            return safe;
        }

        // Scan downwards for a solid floor with two free, non-liquid blocks above it.
        int startY = Math.min(maxY - 2, (int) Math.floor(candidateY));
        // The scan covers at most nine levels. For a candidate at y = 70.4 it runs from 70 down to
        // 62. A liquid head block is allowed, but liquid legs are not.
        int floorY = Math.max(minY + 1, startY - 8);
        for (int y = startY; y >= floorY; y--) {
            Block foot = world.getBlockAt(candidate.getBlockX(), y - 1, candidate.getBlockZ());
            Block legs = world.getBlockAt(candidate.getBlockX(), y, candidate.getBlockZ());
            Block head = world.getBlockAt(candidate.getBlockX(), y + 1, candidate.getBlockZ());
            if (foot.getType().isSolid() && !foot.isLiquid()
                    && !legs.getType().isSolid()
                    && !head.getType().isSolid()
                    && !legs.isLiquid()) {
                Location grounded = new Location(world, candidate.getX(), y, candidate.getZ(),
                    candidate.getYaw(), candidate.getPitch());
                if (isLocationSafe(player, data, grounded)) {
                    return grounded;
                }
            }
        }

        return null;
    }

    /**
     * A null location or world counts as liquid, so callers reject it. Example: y = 64.0 checks
     * block 64 and block floor(63.95) = 63.
     */
    private boolean isInLiquid(Location loc) {
        if (loc == null || loc.getWorld() == null) return true;
        Block feet = loc.getWorld().getBlockAt(loc.getBlockX(), (int) Math.floor(loc.getY()), loc.getBlockZ());
        Block below = loc.getWorld().getBlockAt(loc.getBlockX(), (int) Math.floor(loc.getY() - 0.05), loc.getBlockZ());
        if (feet != null && feet.isLiquid()) return true;
        if (below != null && below.isLiquid()) return true;
        return false;
    }

    /**
     * The 0.05 offset makes a position resting exactly on a block test that block. At y = 64.0
     * block 63 is checked, while at y = 64.5 block 64 is checked.
     */
    private boolean isSolidBelow(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Block below = loc.getWorld()
            .getBlockAt(loc.getBlockX(), (int) Math.floor(loc.getY() - 0.05), loc.getBlockZ());
        return below != null && below.getType().isSolid();
    }

    /**
     * Gives the same result as isSolidBelow; the player and data arguments do not affect it.
     */
    private boolean isSafeDestination(Player player, PlayerData data, Location loc) {
        return isSolidBelow(loc);
    }

    /**
     * Scans history from 3 to 16 ticks back, then the current prediction. Only collision is
     * checked here; callers ground the result afterwards.
     */
    private Location findPredictedSafeLocation(Player player, PlayerData data) {
        if (player == null || data == null || player.getWorld() == null) return null;
        if (data.rewindHistory() != null) {
            for (int ticksBack = 3; ticksBack <= 16; ticksBack++) {
                PlayerState historical = data.rewindHistory().rewind(ticksBack);
                if (historical == null || !historical.initialized) continue;
                Location dest = new Location(player.getWorld(), historical.x, historical.y, historical.z,
                    historical.yaw, historical.pitch);
                if (isLocationSafe(player, data, dest)) return dest;
            }
        }
        PlayerState state = data.predicted();
        if (state != null && state.initialized) {
            Location dest = new Location(player.getWorld(), state.x, state.y, state.z,
                state.yaw, state.pitch);
            if (isLocationSafe(player, data, dest)) return dest;
        }
        return null;
    }

    /**
     * Y must lie in [minY + 1, maxY − 2], and the box height is 1.5 when sneaking and 1.8
     * otherwise. Without a world cache only the Y range is checked. The second probe keeps the
     * same top edge (0.2 + 1.6 = 1.8 standing, 0.2 + 1.3 = 1.5 sneaking) but starts 0.2 higher.
     */
    public static boolean isLocationSafe(Player player, PlayerData data, Location dest) {
        if (dest == null || dest.getWorld() == null) return false;

        int minY = dest.getWorld().getMinHeight();
        int maxY = dest.getWorld().getMaxHeight();
        if (dest.getY() < minY + 1.0 || dest.getY() > maxY - 2.0) return false;

        double height;
        if (player != null && player.isSneaking()) {
            height = 1.5;
        } else {
            height = 1.8;
        }

        if (data != null && data.getWorldCache() != null) {
            WorldCache cache = data.getWorldCache();

            if (!CollisionUtil.collides(cache, dest.getX(), dest.getY(), dest.getZ(), height)) {
                if (CollisionUtil.collides(data.getWorldCache(), dest.getX(), dest.getY() + 0.2, dest.getZ(),
                        Math.max(0.6, height - 0.2))) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = {
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
        };
        // The key index wraps with i % key.length, so bytes 16 to 19 of a 20-byte input reuse key
        // bytes 0 to 3.
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
