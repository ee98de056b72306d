// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerInteractEvent (in-memory test server).
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    protected final Action action;
    protected final ItemStack item;
    protected final Block clickedBlock;
    protected final BlockFace clickedFace;
    protected final EquipmentSlot hand;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.clickedFace = clickedFace;
        this.hand = hand;
        init();
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    public BlockFace getBlockFace() { return clickedFace; }
    public EquipmentSlot getHand() { return hand; }
    private Result useClickedBlock;
    private Result useItemInHand;
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
    }
    private void init() {
        useItemInHand = Result.DEFAULT;
        useClickedBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
    }
    public Material getMaterial() { return hasItem() ? item.getType() : Material.AIR; }
    public boolean hasBlock() { return clickedBlock != null; }
    public boolean hasItem() { return item != null; }
    public boolean isBlockInHand() { return hasItem() && item.getType().isBlock(); }
    public Result useInteractedBlock() { return useClickedBlock; }
    public void setUseInteractedBlock(Result r) { useClickedBlock = r; }
    public Result useItemInHand() { return useItemInHand; }
    public void setUseItemInHand(Result r) { useItemInHand = r; }
    public boolean isCancelled() { return useInteractedBlock() == Result.DENY; }
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Result.DENY : useInteractedBlock() == Result.DENY ? Result.DEFAULT : useInteractedBlock());
        setUseItemInHand(cancel ? Result.DENY : useItemInHand() == Result.DENY ? Result.DEFAULT : useItemInHand());
    }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
