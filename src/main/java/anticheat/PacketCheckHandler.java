/*
 * Routes client packets received through PacketEvents to per-type handlers that record timing
 * stamps on the player's PlayerData and score suspicious patterns in named, decaying buffers.
 * handlePacketReceive is the entry point; it drops every packet from lag-spiking or mobile
 * players, then dispatches by packet type. Animation, held-item, use-item and digging packets only
 * stamp times, and the attack, placement and click-window checks read those stamps later, so
 * results depend on packet arrival order. A check raises its buffer on a suspicious event and
 * usually lowers it otherwise; past a threshold it sends an alert and resets the buffer to a lower
 * value, not zero.
 */
package anticheat;

import com.alpha.novaac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles packet-level checks.
 * Covers: animation, interact entity, digging, use item, block placement,
 * held item change, and click window.
 */
public class PacketCheckHandler {

    /**
     * Attack count allowed inside the 200 ms window used by handleInteractEntity; three or more
     * attacks in that window count as suspicious.
     */
    private static final int defaultLimit = 2;

    public static void handlePacketReceive(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        // Returning before dispatch also skips the pure timestamp updates, so stamps such as the
        // last item switch stay stale while the player is lag-spiking or mobile.
        if (data.isLagSpiking() || data.isMobile()) {
            return;
        }

        if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
            handleAnimation(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
            handleInteractEntity(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
            handleDigging(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.USE_ITEM) {
            handleUseItem(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            checkBlockPlacement(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.HELD_ITEM_CHANGE) {
            data.setLastItemSwitch(System.currentTimeMillis());
        } else if (event.getPacketType() == PacketType.Play.Client.CLICK_WINDOW) {
            checkClickWindow(player, data, event, plugin);
        }
    }

    private static void handleAnimation(Player player, PlayerData data,
            PacketReceiveEvent event, Main plugin) {
        // Prefers the packet's own timestamp and falls back to the wall clock when it is not
        // positive; the same value feeds both animation and swing stamps, which checkSwingBuffer
        // later compares against.
        long timestamp = event.getTimestamp() > 0 ? event.getTimestamp() : System.currentTimeMillis();
        data.setLastAnimationTime(timestamp);
        data.setLastSwingPacketTime(timestamp);
        data.setSwungThisTick(true);
        data.setLastSwingTick(data.getTickCount());
    }

    private static void handleInteractEntity(Player player, PlayerData data,
            PacketReceiveEvent event, Main plugin) {
        WrapperPlayClientInteractEntity interact = new WrapperPlayClientInteractEntity(event);
        WrapperPlayClientInteractEntity.InteractAction action = interact.getAction();
        // Uses the same timestamp rule as handleAnimation, so timeSinceAnimation compares values
        // chosen the same way.
        long now = event.getTimestamp() > 0 ? event.getTimestamp() : System.currentTimeMillis();

        long timeSinceAnimation = now - data.getLastAnimationTime();

        // Only the ATTACK action runs checks; other interact actions pass through without any
        // stamp or buffer change.
        if (action == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            checkSwingBuffer(player, data, timeSinceAnimation, now, event, plugin);

            long hitWindow = 200;
            // The count returned here is what checkMultipleHits compares against defaultLimit.
            int attacksInWindow = data.recordAttackPacket(now, hitWindow);
            checkMultipleHits(player, data, attacksInWindow, event, plugin);
            checkItemSwitchTiming(player, data, now, event, plugin);
        }
    }

    private static void checkSwingBuffer(Player player, PlayerData data,
            long timeSinceAnimation, long now,
            PacketReceiveEvent event, Main plugin) {
        // A zero stamp means no animation packet has been seen yet, so there is nothing to compare
        // the attack against.
        if (data.getLastAnimationTime() == 0) {
            return;
        }

        long timeSinceClickSwing = System.currentTimeMillis() - data.getLastSwingTime();
        // Takes the smaller of the two tick gaps, so whichever swing source is more recent
        // decides.
        int ticksSinceSwing = Math.min(data.getTickCount() - data.getLastSwingTick(),
                data.getTickCount() - data.getLastAnimationTick());
        boolean recentAnimationPacket = data.getPacketCorrelationTimeline()
                .hasRecent(PacketCorrelationTimeline.CorrelationType.ANIMATION, now, 500L);

        // Any one signal is enough; for example a tick gap of 2 counts as swung even when the last
        // animation packet is 900 ms old.
        boolean recentlySwung = ticksSinceSwing <= 3 || timeSinceAnimation < 500L
                || timeSinceClickSwing < 500L || data.isSwungThisTick() || recentAnimationPacket;

        // From zero, each unswung attack adds 0.35, so the 58th in a row is the first to pass 20;
        // after the reset to 8 it takes 35 more, while each clean attack removes 0.45.
        if (!recentlySwung && data.getPingVariance() < 45.0 && data.getCPS() > 4) {
            data.incrementBuffer((new String(decryptString(""))), 0.35);
            if (data.getBuffer((new String(decryptString("")))) > 20.0) {
                plugin.sendAlert(player, (new String(decryptString(""))),
                        (new String(decryptString("")))
                        , null);
                data.setBuffer((new String(decryptString(""))), 8.0);
            }
        } else {
            data.decrementBuffer((new String(decryptString(""))), 0.45);
        }

        // The swing flag is cleared only once more than 80 ms have passed since the animation, so
        // attacks close behind a swing still see it set.
        if (timeSinceAnimation > 80L) {
            data.setSwungThisTick(false);
        }
    }

    private static void checkMultipleHits(Player player, PlayerData data,
            int attacksInCurrentTick,
            PacketReceiveEvent event, Main plugin) {
        // From zero, +2.5 per flagged attack reaches 10.0 after four, which is not above 10, so
        // the fifth alerts; after the reset to 5, the third further flagged attack (12.5) alerts
        // again.
        if (attacksInCurrentTick > defaultLimit) {
            data.incrementBuffer((new String(decryptString(""))), 2.5);
            if (data.getBuffer((new String(decryptString("")))) > 10.0) {
                plugin.sendAlert(player, (new String(decryptString(""))),
                        "MultipleHit ("
                        + attacksInCurrentTick + " attacks in same tick)", null);
                data.setBuffer((new String(decryptString(""))), 5.0);
            }
        } else {
            data.decrementBuffer((new String(decryptString(""))), 0.2);
        }
    }

    private static void handleDigging(Player player, PlayerData data,
            PacketReceiveEvent event, Main plugin) {
        WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(event);
        // Only these three actions stamp block interaction; other digging actions leave the stamp
        // unchanged.
        if (digging.getAction() == DiggingAction.START_DIGGING || digging.getAction() == DiggingAction.CANCELLED_DIGGING
                || digging.getAction() == DiggingAction.FINISHED_DIGGING) {
            data.setLastBlockInteractionTime(System.currentTimeMillis());
        }
    }

    private static void handleUseItem(Player player, PlayerData data,
            PacketReceiveEvent event, Main plugin) {
        data.setLastUseItemTime(System.currentTimeMillis());
    }

    private static void checkBlockPlacement(Player player, PlayerData data,
            PacketReceiveEvent event, Main plugin) {
        long now = System.currentTimeMillis();
        // Without a solid block in either hand the packet is treated as an item use: the use stamp
        // is set, two buffers are relaxed, and the placement checks are skipped.
        if (!hasSolidBlockInHand(player)) {
            data.setLastUseItemTime(now);
            data.decrementBuffer((new String(decryptString(""))), 0.9);
            data.decrementBuffer((new String(decryptString(""))), 0.35);
            return;
        }

        long timeSinceAnimation = now - data.getLastAnimationTime();
        long timeSinceUseItem = now - data.getLastUseItemTime();
        // A use within the last 900 ms counts as using an item; a negative difference, meaning a
        // stamp later than now, does not.
        boolean usingItem = timeSinceUseItem >= 0 && timeSinceUseItem < 900;

        // In Bukkit, pitch grows toward 90 when looking straight down, so below 70 means not aimed
        // steeply at the ground; from zero, +0.75 per flagged placement first passes 8 on the
        // eleventh (8.25).
        if (!usingItem && !data.isMobile() && data.getLastAnimationTime() > 0 &&
                timeSinceAnimation > 650 && player.getLocation().getPitch() < 70.0f
                && data.getPingVariance() < 65.0) {
            data.incrementBuffer((new String(decryptString(""))), 0.75);
            if (data.getBuffer((new String(decryptString("")))) > 8.0) {
                plugin.sendAlert(player, (new String(decryptString(""))),
                        (new String(decryptString(""))),
                        null);
                data.setBuffer((new String(decryptString(""))), 4.0);
            }
        } else {
            data.decrementBuffer((new String(decryptString(""))), 0.15);
        }

        // This check has no else branch, so its buffer is never lowered on this path.
        long timeSinceUseEntity = now - data.getLastUseEntityTime();
        if (timeSinceUseEntity < 35 && data.getPingVariance() < 70.0) {
            data.incrementBuffer((new String(decryptString(""))), 1.0);
            if (data.getBuffer((new String(decryptString("")))) > 7.0) {
                plugin.sendAlert(player, (new String(decryptString(""))),
                        (new String(decryptString(""))),
                        null);
                data.setBuffer((new String(decryptString(""))), 3.5);
            }
        }
    }

    private static boolean hasSolidBlockInHand(Player player) {
        // A solid block in either hand is enough.
        return isSolidBlockItem(player.getInventory().getItemInMainHand()) ||
                isSolidBlockItem(player.getInventory().getItemInOffHand());
    }

    private static boolean isSolidBlockItem(ItemStack item) {
        // Null and air both count as no block.
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }

        Material type = item.getType();
        // Requires both properties; a torch, for example, is a block item but not solid.
        return type.isBlock() && type.isSolid();
    }

    private static void checkClickWindow(Player player, PlayerData data,
            PacketReceiveEvent event, Main plugin) {
        long now = System.currentTimeMillis();
        long sinceAttack = now - data.getLastUseEntityTime();
        
        // From zero, +1.25 per window click within 75 ms of an entity use first passes 6 on the
        // fifth click (6.25).
        if (sinceAttack < 75 && !data.isMobile() && data.getPingVariance() < 70.0) {
            data.incrementBuffer((new String(decryptString(""))), 1.25);
            if (data.getBuffer((new String(decryptString("")))) > 6.0) {
                plugin.sendAlert(player, (new String(decryptString(""))),
                        (new String(decryptString("")))
                        , null);
                data.setBuffer((new String(decryptString(""))), 3.0);
            }
        } else {
            data.decrementBuffer((new String(decryptString(""))), 0.2);
        }
    }

    private static void checkItemSwitchTiming(Player player, PlayerData data, long now, PacketReceiveEvent event,
            Main plugin) {
        if (data.isMobile() || data.isLagSpiking())
            return;

        long timeSinceSwitch = now - data.getLastItemSwitch();
        // The switch stamp is set when handlePacketReceive sees a held-item change; an attack
        // under 20 ms later, with low ping variance, raises the buffer.
        if (timeSinceSwitch >= 0 && timeSinceSwitch < 20 && data.getPingVariance() < 60.0) {
            data.incrementBuffer((new String(decryptString(""))), 1.0);
            if (data.getBuffer((new String(decryptString("")))) > 7.0) {
                plugin.sendAlert(player, (new String(decryptString(""))),
                        (new String(decryptString("")))
                        , null);
                data.setBuffer((new String(decryptString(""))), 3.5);
            }
        } else {
            data.decrementBuffer((new String(decryptString(""))), 0.15);
        }

        long timeSinceUseItem = now - data.getLastUseItemTime();
        // Flags an attack within 35 ms of a use-item packet while blocking has lasted more than 2
        // ticks.
        if (timeSinceUseItem >= 0 && timeSinceUseItem < 35 && data.getBlockingTicks() > 2 && data.getPingVariance() < 70.0) {
            data.incrementBuffer((new String(decryptString(""))), 1.2);
            if (data.getBuffer((new String(decryptString("")))) > 7.0) {
                plugin.sendAlert(player, (new String(decryptString(""))),
                        (new String(decryptString("")))
                        , null);
                data.setBuffer((new String(decryptString(""))), 3.5);
            }
        } else {
            data.decrementBuffer((new String(decryptString(""))), 0.15);
        }
    }

    /**
     * Base64-decodes the argument and XORs each byte with the key byte at index modulo 16; callers
     * turn the result into a String using the platform default charset.
     */
    private static byte[] decryptString(String encoded) {
            byte[] data = Base64.getDecoder().decode(encoded);
            // 16-byte XOR key (placeholder)
            byte[] key = new byte[16];
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % key.length];
            }
            return data;
        }
}
