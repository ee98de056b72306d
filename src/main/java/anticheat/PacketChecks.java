/*
 * Inspects incoming client packets delivered by PacketEvents for a Bukkit player and updates
 * per-player suspicion buffers and streaks held in PlayerData, alerting through the plugin when
 * one passes its threshold. handle is the only public entry: it returns early when the plugin
 * reports the check disabled, chooses a timestamp, and then dispatches by packet type. Movement
 * packets go to the timing, rotation, identical-position and sneak-sprint checks. Digging and
 * placement go to an inventory-open test, entity interaction goes to the swing check, and window
 * packets adjust a buffer. All state lives in PlayerData, so call order matters: each movement
 * packet's timestamp is queued before the timing check reads the queue. Most buffers rise on
 * suspicious samples, decay otherwise, and are set back to a lower value after an alert, so a
 * repeat alert needs fresh hits.
 */
package anticheat;

import com.alpha.novaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.util.Base64;
import java.util.Queue;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class PacketChecks {

    public static void handle(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        // Returning here happens before any state change, so no buffer decays and no timestamp is
        // queued while the check is off.
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        PacketTypeCommon type = event.getPacketType();
        // Wall-clock time is only the fallback: the event timestamp is used when it is positive
        // and within 60 seconds of now, so a timestamp 70000 ms off is replaced by now.
        long now = System.currentTimeMillis();
        long packetTimestamp = event.getTimestamp(); // Get raw timestamp

        // Use packet timestamp if available and within reasonable range, or fallback to now
        long completedTime = (packetTimestamp > 0 && Math.abs(packetTimestamp - now) < 60000) ? packetTimestamp : now;

        // All four flying-packet variants count as one movement sample each, whether or not they
        // carry position or rotation.
        if (type.equals(PacketType.Play.Client.PLAYER_FLYING)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION)
                || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {

            // The timestamp is queued before the vehicle return, so the timing queue keeps filling
            // while riding.
            data.addPacketTimestamp(completedTime);

            // Riding clears one buffer and skips all four movement checks for this packet.
            if (PlayerModes.inVehicle(player)) {
                data.setBuffer(new String(decryptString("")), 0.0);
                return;
            }

            // A small decay is applied to every non-vehicle movement packet before the checks run.
            data.decrementBuffer(new String(decryptString("")), 0.1);

            // The timing check reads the queue that was just appended to, so it must run after
            // addPacketTimestamp.
            checkPacketTimings(player, data, completedTime, plugin);
            checkRotation(player, data, event, plugin);
            checkIdenticalPosition(player, data, event, plugin);
            checkSneakSprint(player, data, completedTime, plugin);
        }

        if (type.equals(PacketType.Play.Client.PLAYER_DIGGING) || type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
            if (data.isInventoryOpen()) {
                long timeSinceClick = completedTime - data.getLastInventoryClickTime();
                int ticksSinceOpen = data.getTicksSinceInventoryOpen();
                // Stale means more than 250 ms since the last click and more than 3 ticks since
                // opening; for example 300 ms and 5 ticks is stale, so the tracked open state is
                // treated as outdated.
                boolean dataIsStaleInv = timeSinceClick > 250 && ticksSinceOpen > 3;

                boolean isExternal = false;
                // Any failure while reading the open view leaves isExternal false, so the packet
                // is handled as if only the player's own inventory were open.
                try {
                    InventoryType iType = player.getOpenInventory().getTopInventory().getType();
                    // Only crafting, creative and player inventory types count as the player's
                    // own; any other top inventory is external.
                    if (iType != InventoryType.CRAFTING && 
                        iType != InventoryType.CREATIVE && 
                        iType != InventoryType.PLAYER) {
                        isExternal = true;
                    }
                } catch (Throwable ignored) { }

                // A stale own-inventory state clears the open flag and decays the buffer instead
                // of flagging.
                if (dataIsStaleInv && !isExternal) {
                    data.setInventoryOpen(false);
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                } else if (isExternal && ticksSinceOpen >= 2 && ticksSinceOpen <= 40 && timeSinceClick < 2000) {
                    // Flags only between 2 and 40 ticks after opening and within 2 seconds of a
                    // click. At 0.9 per hit, 14 hits from zero (12.6) pass 12.0; after the reset
                    // to 4.0, 9 more hits (12.1) are needed.
                    data.incrementBuffer(new String(decryptString("")), 0.9);
                    if (data.getBuffer(new String(decryptString(""))) > 12.0) {
                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), null);
                        data.setBuffer(new String(decryptString("")), 4.0);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.25);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }
        }

        if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
            checkSwing(player, data, completedTime, plugin);
        }
        else if (type.equals(PacketType.Play.Client.CLICK_WINDOW)) {
            // A window click lifts this buffer to at least 1.0 without lowering a higher value, so
            // 0.3 becomes 1.0 while 2.5 stays 2.5.
            data.setBuffer(new String(decryptString("")), Math.max(1.0, data.getBuffer(new String(decryptString("")))));
        } else if (type.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
            // Closing a window clears the buffer outright.
            data.setBuffer(new String(decryptString("")), 0.0);
        }
    }

    /**
     * Looks for bursts of movement packets that arrive faster than 110 per second and that share
     * milliseconds; lag, mobile and unstable connections decay three buffers by 3, 3 and 2 and
     * skip the analysis.
     */
    private static void checkPacketTimings(Player player, PlayerData data, long now, Main plugin) {
        if (data.isLagSpiking() || data.isMobile() || data.isConnectionUnstable()) {
            data.decrementBuffer(new String(decryptString("")), 3.0);
            data.decrementBuffer(new String(decryptString("")), 3.0);
            data.decrementBuffer(new String(decryptString("")), 2.0);
            return;
        }

        // Safety exemptions: do not buff if player is in unsafe state
        if (data.getPingVariance() > 30 || 
            data.getPing() > 100 || 
           data.isTeleportExempt() || 
           data.isMovementExempt() || 
           player.isClimbing() || 
           player.isGliding() || 
           player.isRiptiding() ||
           player.isFlying() ||
           player.isSwimming() ||
           player.isInWater() ||
           data.getBuffer(new String(decryptString(""))) > 0 ||
           data.getAirTicks() > 0) {
            data.decrementBuffer(new String(decryptString("")), 3.0);
            data.decrementBuffer(new String(decryptString("")), 3.0);
            data.decrementBuffer(new String(decryptString("")), 2.0);
            return;
        }

        // At least 36 samples are needed; a null or shorter queue only decays by 0.8.
        Queue<Long> timestamps = data.getPacketTimestamps();
        if (timestamps == null || timestamps.size() < 36) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        Long[] packets = timestamps.toArray(new Long[0]);
        // The span runs from the first to the last element in the queue's iteration order and is
        // clamped to at least 1 ms, so the rate division below never divides by zero.
        long timespan = Math.max(1, packets[packets.length - 1] - packets[0]);
        
        // Samples spread over more than 500ms only decay the buffers
        if (timespan > 500) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        // The count is packets, not intervals; 40 packets over 300 ms gives 40 * 1000 / 300, about
        // 133 pps, which is above 110.
        double pps = (packets.length * 1000.0) / timespan;

        // Count consecutive packets arriving within the same millisecond
        int subMillisecondGaps = 0;
        // Timestamps are whole milliseconds, so a difference below 1 means a shared millisecond,
        // and a negative difference also counts.
        for (int i = 1; i < packets.length; i++) {
            if (packets[i] - packets[i - 1] < 1) {
                subMillisecondGaps++;
            }
        }

        // All three conditions must hold together (rate, at least 18 shared-millisecond gaps, low
        // ping variance); otherwise two buffers decay.
        if (pps > 110.0 && subMillisecondGaps >= 18 && data.getPingVariance() < 12) {
            data.incrementBuffer(new String(decryptString("")), 1.0);
            data.incrementBuffer(new String(decryptString("")), 0.5);
            data.registerSignal(new String(decryptString("")), 0.2, now);
        } else {
            data.decrementBuffer(new String(decryptString("")), 1.0); 
            data.decrementBuffer(new String(decryptString("")), 1.2);
        }

        if (data.getBuffer(new String(decryptString(""))) > 60) {
            if (data.getBuffer(new String(decryptString(""))) > 20) {
                 plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), null);
                 // After an alert, three buffers are set to 2.0, 0.5 and 0.0 so counting restarts
                 // low.
                 data.setBuffer(new String(decryptString("")), 2.0);
                 data.setBuffer(new String(decryptString("")), 0.5);
                 data.setBuffer(new String(decryptString("")), 0.0);
             }
        }
    }

    /**
     * Non-finite angles, or pitch beyond 90 degrees plus a 0.0001 tolerance, alert on a single
     * packet; otherwise the new rotation is compared with the stored previous sample.
     */
    private static void checkRotation(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        try {
            // Any exception in this block, including one thrown while reading the packet, ends the
            // check with no buffer change.
            WrapperPlayClientPlayerFlying wrapper = new WrapperPlayClientPlayerFlying(event);

            float pitch = wrapper.getLocation().getPitch();
            float yaw = wrapper.getLocation().getYaw();

            if (Float.isNaN(pitch) || Float.isNaN(yaw) ||
                    Float.isInfinite(pitch) || Float.isInfinite(yaw) ||
                    Math.abs(pitch) > 90.0001f) {

                // The increment is immediately overwritten by the set to 3.0, so the alert fires
                // on the first invalid packet.
                data.incrementBuffer(new String(decryptString("")), 6.0);
                plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), null);
                data.setBuffer(new String(decryptString("")), 3.0);
                return;
            }

            RotationSample prev = data.getLastRotation();
            // With no previous sample there is nothing to compute deltas from.
            if (prev == null) return;

            // Rotation processing is skipped for mobile clients
            if (data.isMobile()) {
                 return;
            }

            // Interaction-based suppression (Block Place) within a 900ms window
            long timeSincePlace = System.currentTimeMillis() - data.getLastBlockPlace();
            // The lower bound ignores a placement time that lies in the future relative to the
            // wall clock.
            if (timeSincePlace >= 0 && timeSincePlace < 900) {
                data.decrementBuffer(new String(decryptString("")), 0.8);
                return;
            }

            if (data.isLagSpiking()) {
                data.decrementBuffer(new String(decryptString("")), 0.1);
                return;
            }

            // Calculate deltas (a packet without rotation keeps the previous one)
            float yawDelta = wrapper.hasRotationChanged() ? Math.abs(normalizeAngle(yaw - prev.getYaw())) : 0f;
            // The yaw difference is wrapped before the absolute value is taken, so turning from
            // 350 to 10 gives 20 rather than 340.
            float pitchDelta = wrapper.hasRotationChanged() ? Math.abs(pitch - prev.getPitch()) : 0f;
            // Elapsed time uses the wall clock against the stored sample timestamp, not the packet
            // time chosen in handle.
            long timeDelta = System.currentTimeMillis() - prev.timestamp;

            // Huge yaw movements combined with large pitch jumps in a short interval
            if (yawDelta > 160.0f && pitchDelta > 80.0f && timeDelta < 60 && data.getPingVariance() < 50) {
                data.incrementBuffer(new String(decryptString("")), 0.75);

                // At 0.75 per hit, 11 qualifying packets from zero (8.25) pass 8.0; after the
                // reset to 4.0, 6 more hits (8.5) are needed.
                if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), yawDelta, pitchDelta), null);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            } else {
                // Decay only if no violation occurred in this packet
                data.decrementBuffer(new String(decryptString("")), 0.1);
            }

        } catch (Exception ignored) {}
    }

    /**
     * Treats an entity interaction as unswung when no server animation or client swing occurred
     * within 900 ms, no swing happened this tick, and more than 3 ticks have passed since the last
     * animation tick.
     */
    private static void checkSwing(Player player, PlayerData data, long now, Main plugin) {
        if (data.isLagSpiking() || data.isMobile()) return;

        long timeSinceServerAnim = now - data.getLastAnimationTime();
        long timeSinceClientAnim = now - data.getLastSwingTime();
        
        boolean recentAnim = (data.getLastAnimationTime() > 0 && timeSinceServerAnim <= 900) || 
                             (data.getLastSwingTime() > 0 && timeSinceClientAnim <= 900) ||
                             data.isSwungThisTick() || (data.getTickCount() - data.getLastAnimationTick() <= 3);
        
        // Requiring a recorded animation time means a player never seen animating is not flagged.
        if (!recentAnim && data.getLastAnimationTime() > 0) {
            if (data.getPingVariance() < 45 && data.getCPS() > 4) {
                data.registerSignal(new String(decryptString("")), 0.4, now);
                data.incrementBuffer(new String(decryptString("")), 0.55);

                // At 0.55 per hit, 26 hits from zero (14.3) pass 14.0; after the reset to 6.0, 15
                // more hits (14.25) are needed.
                if (data.getBuffer(new String(decryptString(""))) > 14.0) {
                    plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), null);
                    data.setBuffer(new String(decryptString("")), 6.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.55);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.55);
        }

        // This second test runs regardless of the swing result. Interacting more than 4 ticks
        // after an inventory opened adds 1.5, so 5 hits pass 6.0, and 3 hits pass it again after
        // the reset to 3.0.
        if (data.getTicksSinceInventoryOpen() > 4 && InventoryStateGuard.isOpen(player, data, now)) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), null);
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        }
    }

    /**
     * Counts consecutive airborne position packets whose coordinates exactly equal the stored
     * ones; 40 in a row raise an alert and restart the streak, and any exempt state resets it.
     */
    private static void checkIdenticalPosition(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        if (data.isLagSpiking()
                || data.isMobile()
                || data.isConnectionUnstable()
                || player.isGliding()
                || player.isRiptiding()
                || PlayerModes.inVehicle(player)) {
            data.resetIdenticalFlyingStreak();
            return;
        }

        try {
            WrapperPlayClientPlayerFlying wrapper = new WrapperPlayClientPlayerFlying(event);
            boolean hasPosition = wrapper.hasPositionChanged();
            boolean hasRotation = wrapper.hasRotationChanged();
            boolean onGround = wrapper.isOnGround();

            // Packets without position, or on the ground, end the streak but still refresh the
            // stored fields so the next packet has a baseline; rotation-only packets keep the
            // stored coordinates.
            if (!hasPosition || onGround) {
                data.resetIdenticalFlyingStreak();
                if (hasPosition) {
                    data.setLastFlyingX(wrapper.getLocation().getX());
                    data.setLastFlyingY(wrapper.getLocation().getY());
                    data.setLastFlyingZ(wrapper.getLocation().getZ());
                }
                if (hasRotation) {
                    data.setLastFlyingYaw(wrapper.getLocation().getYaw());
                    data.setLastFlyingPitch(wrapper.getLocation().getPitch());
                }
                data.setLastFlyingOnGround(onGround);
                data.setLastFlyingHasPosition(hasPosition);
                data.setLastFlyingHasRotation(hasRotation);
                return;
            }

            double x = wrapper.getLocation().getX();
            double y = wrapper.getLocation().getY();
            double z = wrapper.getLocation().getZ();
            // A packet without rotation carries the stored angles forward, so the stored rotation
            // is never replaced by unset values.
            float yaw = hasRotation ? wrapper.getLocation().getYaw() : data.getLastFlyingYaw();
            float pitch = hasRotation ? wrapper.getLocation().getPitch() : data.getLastFlyingPitch();

            // onGround is false here, so the equality check also requires that the previous packet
            // was airborne; coordinates are compared with exact double equality.
            boolean sameAirbornePosition = !onGround
                    && onGround == data.getLastFlyingOnGround()
                    && x == data.getLastFlyingX()
                    && y == data.getLastFlyingY()
                    && z == data.getLastFlyingZ();

            if (sameAirbornePosition) {
                data.incrementIdenticalFlyingStreak();
                if (data.getIdenticalFlyingStreak() >= 40) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            "identical airborne position streak=" + data.getIdenticalFlyingStreak(), null);
                    data.resetIdenticalFlyingStreak();
                }
            } else {
                data.resetIdenticalFlyingStreak();
            }

            // The fields are stored after the comparison, so the next packet compares against this
            // one.
            data.setLastFlyingOnGround(onGround);
            data.setLastFlyingHasPosition(hasPosition);
            data.setLastFlyingHasRotation(hasRotation);
            data.setLastFlyingX(x);
            data.setLastFlyingY(y);
            data.setLastFlyingZ(z);
            data.setLastFlyingYaw(yaw);
            data.setLastFlyingPitch(pitch);
        } catch (Exception ignored) {
        }
    }

    private static void checkSneakSprint(Player player, PlayerData data, long now, Main plugin) {
        // Only a last-declared state of both sneaking and sprinting is considered.
        if (!data.isLastDeclaredSneak() || !data.isLastDeclaredSprint()) return;
        
        // Skip analysis if player is on mobile or experiencing lag
        if (data.isMobile() || data.isLagSpiking()) return;

        // Rate-limited: the alert time is updated before sending, so at most one alert goes out
        // per 3000 ms.
        if (now - data.getLastSneakSprintAlertTime() < 3000L) return;
        data.setLastSneakSprintAlertTime(now);

        plugin.sendAlert(player, new String(decryptString("")),
                new String(decryptString("")), null);
    }

    /**
     * Maps an angle into the range from -180 inclusive to 180 exclusive. Java's remainder keeps
     * the dividend's sign, so -400 becomes -40, while 190 becomes -170 and -190 becomes 170.
     */
    private static float normalizeAngle(float angle) {
        angle %= 360;
        if (angle >= 180) angle -= 360;
        if (angle < -180) angle += 360;
        return angle;
    }


    /**
     * Decodes Base64 and then XORs each decoded byte, in place, with the key byte at index i
     * modulo 16; callers turn the result into a String with the platform default charset.
     */
    private static byte[] decryptString(String s) {
        byte[] enc = Base64.getDecoder().decode(s);
        byte[] key = new byte[16]; // key placeholder
        for(int i=0; i<enc.length; i++) {
            enc[i] = (byte)(enc[i] ^ key[i % key.length]);
        }
        return enc;
    }
}
