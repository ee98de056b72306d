/*
 * Watches inventory clicks by survival players and raises alerts for two patterns: click bursts
 * that come too fast, and repeated clicks where the clicked item and the cursor item trade places.
 * Each player gets a ClickTracker, kept in a concurrent map by UUID, created on the first counted
 * click and removed only through cleanup. Every click that is not a burst action is timestamped
 * and then tested against a recent-count limit and an average-rate limit. After that, a click in
 * the player's own inventory with items in both the slot and the cursor feeds a swap counter that
 * rises on a match and decays otherwise. Nothing is checked while the anticheat or this check is
 * disabled, when the player has no data, or within five seconds of the data's last inventory clear
 * time.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class InventoryClickCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, ClickTracker> trackers = new ConcurrentHashMap<>();

    private static final long CLICK_WINDOW_MS = 120L;
    private static final int MAX_RECENT_CLICKS = 8;
    private static final double MAX_CLICK_SPEED = 24.0;

    public InventoryClickCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player p = (Player) event.getWhoClicked();
        if (!PlayerModes.isSurvival(p)) return;

        boolean isBurstAction;
        // Double-click and collect-to-cursor gather many stacks in one action, so they are left
        // out of the rate samples; avgSpeed then stays 0.0, which also keeps them from reaching
        // the swap alert below.
        if (event.getClick() == ClickType.DOUBLE_CLICK || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            isBurstAction = true;
        } else isBurstAction = false;

        PlayerData data = plugin.getData(p);
        if (data == null) return;

        // Clicks within 5000 ms of the last inventory clear return here, before the tracker is
        // created or the click time is stored.
        if (System.currentTimeMillis() - data.getLastInventoryClearTime() < 5000) return;

        ClickTracker t = trackers.computeIfAbsent(p.getUniqueId(), k -> new ClickTracker());

        long now = System.currentTimeMillis();
        data.setLastInventoryClickTime(now);
        double avgSpeed = 0.0;

        if (!isBurstAction) {
            t.recordClick(now);

            // Counts samples at or after now minus 120 ms, so 9 clicks inside the last 120 ms
            // exceed the limit of 8.
            int recentClicks = t.countRecentClicks(now - CLICK_WINDOW_MS);
            if (recentClicks > MAX_RECENT_CLICKS) {
                plugin.sendAlert(p, new String(decryptString("")),
                        String.format(new String(decryptString("")), recentClicks, CLICK_WINDOW_MS), null);
                // Drops the samples of the reported burst so that the next click does not alert on
                // them again; the average below is then taken over what remains.
                t.clearRecent(now - CLICK_WINDOW_MS);
            }

            // The average covers the whole stored history, not just the 120 ms window, so the
            // second alert also requires at least 6 recent clicks.
            avgSpeed = t.getAverageClickSpeed();
            if (avgSpeed > MAX_CLICK_SPEED && recentClicks >= 6) {
                plugin.sendAlert(p, new String(decryptString("")),
                        String.format(new String(decryptString("")), avgSpeed), null);
            }
        }

  if (event.getCurrentItem() == null || event.getCursor() == null) return;
if (event.getClickedInventory() == null) return;

        if (event.getClickedInventory().getType() == InventoryType.PLAYER) {
            ItemStack currentItem = event.getCurrentItem();
            ItemStack cursorItem = event.getCursor();

            // AIR means an empty slot or cursor; the swap test needs a real item on both sides.
            if (currentItem.getType() != Material.AIR && cursorItem.getType() != Material.AIR) {
                if (t.checkDuplicationPattern(currentItem, cursorItem)) {

                    t.recordDuplicationSuspicion();
                    // Alerts only after 8 net matches and an average above 20 clicks per second,
                    // then resets the counter so the next alert needs a fresh run.
                    if (t.getDuplicationSuspicions() >= 8 && avgSpeed > 20.0) {
                        plugin.sendAlert(p, new String(decryptString("")),
new String(decryptString("")), null);
                        t.clearDuplicationSuspicion();
                    }

                } else {
                    // Each non-matching click takes one away, so only a run of mostly unbroken
                    // swaps reaches 8.
                    t.decayDuplicationSuspicion();
                }
            }
        }
    }

    /**
     * Trackers otherwise stay in the map, so this should be called once a player's data is no
     * longer needed.
     */
    public void cleanup(UUID uuid) {
        trackers.remove(uuid);
    }

    private static class ClickTracker {
        /**
         * Bounded history of click times, oldest first; recordClick keeps at most 50.
         */
        private final java.util.ArrayDeque<ClickSample> timestamps = new java.util.ArrayDeque<>();

        private int duplicationSuspicions = 0;
        private ItemStack lastCurrentItem = null;
        private ItemStack lastCursorItem = null;

        void recordClick(long ts) {
            timestamps.addLast(new ClickSample(ts));
            if (timestamps.size() > 50) {
                timestamps.removeFirst();
            }
        }

        int countRecentClicks(long windowStart) {
            int c = 0;
            for (ClickSample s : timestamps) {
                if (s.timestamp >= windowStart) c++;
            }
            return c;
        }

        void clearRecent(long windowStart) {
            timestamps.removeIf(cs -> cs.timestamp >= windowStart);
        }

        /**
         * Sample count times 1000 over the span from the oldest to the newest sample: 10 samples
         * spanning 400 ms give 25.0. Fewer than two samples or a zero span give 0.0.
         */
        double getAverageClickSpeed() {
            if (timestamps.size() < 2) return 0.0;

            long start = timestamps.peekFirst().timestamp;
            long end = timestamps.peekLast().timestamp;
            long deltaMs = end - start;
            if (deltaMs <= 0) return 0.0;

            return (timestamps.size() * 1000.0) / deltaMs;
        }

        /**
         * True when the current item matches the previous cursor item and the cursor matches the
         * previous current item, so the two have traded places; isSimilar ignores stack size. On a
         * match the stored pair is kept, otherwise clones are stored so later changes to the
         * event's stacks cannot alter them.
         */
        boolean checkDuplicationPattern(ItemStack current, ItemStack cursor) {
            if (lastCurrentItem != null && lastCursorItem != null) {
                if (current.isSimilar(lastCursorItem) && cursor.isSimilar(lastCurrentItem)) {
                    return true;
                }
            }

            lastCurrentItem = current.clone();
            lastCursorItem = cursor.clone();

            return false;
        }

        void recordDuplicationSuspicion() {
            duplicationSuspicions++;
        }

        void decayDuplicationSuspicion() {
            if (duplicationSuspicions > 0) duplicationSuspicions--;
        }

        void clearDuplicationSuspicion() {
            duplicationSuspicions = 0;
        }

        int getDuplicationSuspicions() {
            return duplicationSuspicions;
        }
    }

    private static class ClickSample {
        final long timestamp;

        ClickSample(long timestamp) {
            this.timestamp = timestamp;
        }
    }
    /**
     * Base64-decodes the input, then XORs each byte in place with the key byte at index i mod 16.
     */
    private static byte[] decryptString(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        // XOR key (placeholder)
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
