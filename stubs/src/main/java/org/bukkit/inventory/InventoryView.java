// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryView (in-memory test server).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    void setItem(int slot, ItemStack item);
    ItemStack getItem(int slot);
    void setCursor(ItemStack item);
    ItemStack getCursor();
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    void close();
    int countSlots();
    String getTitle();
    String getOriginalTitle();
    void setTitle(String title);
}
