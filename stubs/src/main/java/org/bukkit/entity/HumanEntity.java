// Stand-in for the Bukkit API's org.bukkit.entity.HumanEntity (in-memory test server).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, org.bukkit.inventory.InventoryHolder {
    String getName();
    PlayerInventory getInventory();
    Inventory getEnderChest();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    ItemStack getItemInHand();
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);
    boolean isBlocking();
    boolean isHandRaised();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    int getExpToLevel();
    float getAttackCooldown();
    int getSleepTicks();
    org.bukkit.Location getBedLocation();
}
