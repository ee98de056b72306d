// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryEvent (in-memory test server).
package org.bukkit.event.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView transaction;

    public InventoryEvent(InventoryView transaction) {
        super(false);
        this.transaction = transaction;
    }

    public InventoryView getView() { return transaction; }
    public Inventory getInventory() { return transaction.getTopInventory(); }
    public List<HumanEntity> getViewers() { return transaction.getTopInventory().getViewers(); }
}
