// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryInteractEvent (in-memory test server).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    private Result result = Result.DEFAULT;
    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    public void setResult(Result newResult) { result = newResult; }
    public Result getResult() { return result; }
    public boolean isCancelled() { return result == Result.DENY; }
    public void setCancelled(boolean toCancel) { result = toCancel ? Result.DENY : Result.ALLOW; }
}
