// Stand-in for the Bukkit API's org.bukkit.inventory.view.AnvilView (in-memory test server).
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    String getRenameText();
    int getRepairItemCountCost();
    int getRepairCost();
    void setRepairCost(int cost);
    int getMaximumRepairCost();
}
