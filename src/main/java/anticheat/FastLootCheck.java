/*
 * Flags players who take items out of containers too fast, using two paths. handlePacketClick
 * feeds packet-level quick-move clicks to the player's ContainerClickTracker and alerts on any
 * verdict other than NONE, reporting the tracker's median and the slot. handleCheck times Bukkit
 * clicks on items in the top inventory of a chest, shulker box or barrel against the previous
 * qualifying click. Fast gaps raise a per-player buffer, slow ones lower it, and crossing 8 sends
 * an alert and resets the buffer to 4. The check name doubles as the buffer key.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;

public class FastLootCheck extends AbstractCheck implements Listener {

    private final Main plugin;

    /**
     * Gaps strictly under 35 ms between qualifying clicks count as fast.
     */
    private static final long LOOT_CLICK_WINDOW_MS = 35;

    public FastLootCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return new String(decryptString("9pNf5bMDeo4f680p"));
    }

    @Override
    public String getCategory() {
        return new String(decryptString("15dV9aw="));
    }

    public void handlePacketClick(Player player, PlayerData data, int windowId, boolean quickMoveFlag, int rawSlot, long now) {
        // Null inputs and non-positive window ids end the call before the tracker is touched.
        if (player == null || data == null || windowId <= 0) {
            return;
        }
        ContainerClickTracker tr = data.getContainerClickTracker();
        if (!tr.isStealable()) {
            return;
        }
        // A non-quick-move click or a negative slot breaks the run, so only consecutive
        // quick-moves accumulate.
        if (!quickMoveFlag || rawSlot < 0) {
            tr.resetRun();
            return;
        }
        // Unreliable connections or Bedrock clients break the timing run
        if (data.isBedrockPlayer() || data.isLagSpiking() || data.isConnectionUnstable()) {
            // These connection states reset the run instead of scoring it, so jittery timing does
            // not add to it.
            tr.resetRun();
            return;
        }
        ContainerClickTracker.QuickMoveVerdict verdict = tr.onQuickMove(now, rawSlot);
        if (verdict == ContainerClickTracker.QuickMoveVerdict.NONE) {
            return;
        }
        // The wording depends on the verdict: FAST gets one text, and every other non-NONE verdict
        // gets the other.
        String detail = verdict == ContainerClickTracker.QuickMoveVerdict.FAST
                ? new String(decryptString("1I5O+eojeo4f64U9+V4p"))
                : new String(decryptString("1I5O+eojeo4f64Up/UoopNSJ"));
        plugin.sendAlert(player, new String(decryptString("9pNf5bMDeo4f680p")),
                String.format(new String(decryptString("kIgavqAxftZbqZg99V59u9mUTqviNCc=")), detail, tr.lastMedian(), rawSlot), null);
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof InventoryClickEvent e)) return;
        if (e.isCancelled() || e.getClickedInventory() == null) return;
        // Compared by reference, so clicks in the player's own inventory below the container are
        // ignored.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        if (e.getCurrentItem() == null || e.getCurrentItem().getType().isAir()) return;

        InventoryType type = e.getView().getTopInventory().getType();
        boolean isContainer = type == InventoryType.CHEST || type == InventoryType.SHULKER_BOX || type == InventoryType.BARREL;
        if (!isContainer) return;

        ClickType click = e.getClick();
        boolean isQuickLoot = click == ClickType.LEFT || click == ClickType.RIGHT
                || click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT
                || click == ClickType.DOUBLE_CLICK;
        if (!isQuickLoot) return;

        long now = System.currentTimeMillis();
        long last = data.getLastContainerClickTime();
        // The timestamp is stored before any scoring, so every qualifying click becomes the
        // baseline for the next one.
        data.setLastContainerClickTime(now);

        // The first qualifying click has no earlier time to compare with.
        if (last == 0) return;

        long diff = now - last;
        if (diff < LOOT_CLICK_WINDOW_MS) {
            // For example, a 3 ms gap weighs 0.45, a 20 ms gap weighs 0.25, and a 20 ms double
            // click weighs 0.125.
            double weight = diff <= 5 ? 0.45 : 0.25;
            if (click == ClickType.DOUBLE_CLICK) weight *= 0.5;
            data.incrementBuffer(new String(decryptString("9pNf5bMDeo4f680p")), weight);
            double buffer = data.getBuffer(new String(decryptString("9pNf5bMDeo4f680p")));

            // At 0.45 per click, raising the buffer by more than 8 takes 18 clicks.
            if (buffer > 8.0) {
                plugin.sendAlert(player, new String(decryptString("9pNf5bMDeo4f680p")),
                        String.format(new String(decryptString("05pJ4uozYoId7Nt7sEk4pNSCB7OjPX3C")), diff), e);
                // Resetting to 4 means nine more 0.45 clicks (4 + 4.05) alert again.
                data.setBuffer(new String(decryptString("9pNf5bMDeo4f680p")), 4.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("9pNf5bMDeo4f680p")), 0.45);
        }
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        byte[] key = new byte[]{-24,-127,87,-106,-21,21,56,-81,79,-15,-54,48,-102,9,12,-114};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
