// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryHolder (in-memory test server).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
