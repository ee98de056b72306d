/*
 * Decides whether a player's inventory should be treated as open, using the flag stored in
 * PlayerData and clearing it once it looks stale.
 */
package anticheat;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public final class InventoryStateGuard {

    private static final long CLICK_GRACE_MS = 250L;

    private InventoryStateGuard() { }

    /**
     * A click within 250 ms of now, or an open external container, keeps the result true.
     * Otherwise the stored flag is cleared, so later calls return false until something sets it
     * again. For example, a click 300 ms ago with a crafting top inventory yields false.
     */
    public static boolean isOpen(Player p, PlayerData data, long now) {
        if (!data.isInventoryOpen()) {
            return false;
        }
        long sinceClick = now - data.getLastInventoryClickTime();
        if (sinceClick <= CLICK_GRACE_MS) {
            return true;
        }
        if (isExternalInventoryOpen(p)) {
            return true;
        }
        data.setInventoryOpen(false);
        return false;
    }

    private static boolean isExternalInventoryOpen(Player p) {
        try {
            // Crafting, player and creative top inventories do not count as external, and any
            // exception from the lookup counts as not open.
            InventoryType top = p.getOpenInventory().getTopInventory().getType();
            return top != InventoryType.CRAFTING && top != InventoryType.PLAYER && top != InventoryType.CREATIVE;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
