// Stand-in host: an open inventory view of the in-memory server (top inventory over the player's own); raw slots
// count the top first, then storage 9-35, then the hotbar (the player's own view adds armour 5-8 and off hand 45).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class StandinView implements InventoryView {
    final StandinInventory top;
    final StandinPlayerInventory bottom;
    final StandinPlayer player;
    final int windowId;
    private String title;

    StandinView(StandinInventory top, StandinPlayer player, int windowId) {
        this.top = top; this.bottom = (StandinPlayerInventory) player.getInventory(); this.player = player; this.windowId = windowId; this.title = top.getTitle();
    }

    static StandinView of(StandinInventory top, StandinPlayer player, int windowId) {
        return top.getType() == InventoryType.ANVIL ? new Anvil(top, player, windowId) : new StandinView(top, player, windowId);
    }

    boolean isOwn() { return top.getType() == InventoryType.CRAFTING; }

    /** Which inventory and index a raw slot addresses; null inventory for outside. */
    Object[] locate(int raw) {
        if (raw < 0) return new Object[] {null, -1};
        int ts = top.getSize();
        if (isOwn()) {
            if (raw < 5) return new Object[] {top, raw};
            if (raw < 9) return new Object[] {bottom, 39 - (raw - 5)};
            if (raw < 36) return new Object[] {bottom, raw};
            if (raw < 45) return new Object[] {bottom, raw - 36};
            if (raw == 45) return new Object[] {bottom, 40};
            return new Object[] {null, -1};
        }
        if (raw < ts) return new Object[] {top, raw};
        int r = raw - ts;
        if (r < 27) return new Object[] {bottom, 9 + r};
        if (r < 36) return new Object[] {bottom, r - 27};
        return new Object[] {null, -1};
    }

    InventoryType.SlotType slotType(int raw) {
        if (raw < 0) return InventoryType.SlotType.OUTSIDE;
        Object[] l = locate(raw);
        if (l[0] == null) return InventoryType.SlotType.OUTSIDE;
        int idx = (Integer) l[1];
        if (l[0] == top) {
            if (isOwn()) return idx == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
            return InventoryType.SlotType.CONTAINER;
        }
        if (idx < 9) return InventoryType.SlotType.QUICKBAR;
        if (idx >= 36 && idx <= 39) return InventoryType.SlotType.ARMOR;
        return InventoryType.SlotType.CONTAINER;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public void setItem(int slot, ItemStack item) { Object[] l = locate(slot); if (l[0] != null) ((Inventory) l[0]).setItem((Integer) l[1], item); }
    @Override public ItemStack getItem(int slot) { Object[] l = locate(slot); return l[0] == null ? null : ((Inventory) l[0]).getItem((Integer) l[1]); }
    @Override public void setCursor(ItemStack item) { player.setItemOnCursor(item); }
    @Override public ItemStack getCursor() { return player.getItemOnCursor(); }
    @Override public Inventory getInventory(int raw) { return (Inventory) locate(raw)[0]; }
    @Override public int convertSlot(int raw) { Object[] l = locate(raw); return l[0] == null ? raw : (Integer) l[1]; }
    @Override public void close() { player.closeInventory(); }
    @Override public int countSlots() { return isOwn() ? 46 : top.getSize() + 36; }
    @Override public String getTitle() { return title; }
    @Override public String getOriginalTitle() { return top.getTitle(); }
    /**
     * Only the stored title changes here; the server's view also sends the new title to the
     * client.
     */
    @Override public void setTitle(String t) { title = t; }

    static final class Anvil extends StandinView implements AnvilView {
        private int repairCost;
        String renameText = "";
        Anvil(StandinInventory top, StandinPlayer player, int windowId) { super(top, player, windowId); }
        @Override public String getRenameText() { return renameText; }
        /**
         * Always 0 in this stub, whereas the server's anvil view reports how many repair items the
         * current repair uses.
         */
        @Override public int getRepairItemCountCost() { return 0; }
        @Override public int getRepairCost() { return repairCost; }
        @Override public void setRepairCost(int c) { repairCost = c; }
        @Override public int getMaximumRepairCost() { return 40; }
    }
}
