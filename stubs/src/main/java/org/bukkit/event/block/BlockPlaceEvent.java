// Stand-in for the Bukkit API's org.bukkit.event.block.BlockPlaceEvent (in-memory test server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    protected final BlockState replacedBlockState;
    protected final Block placedAgainst;
    protected final ItemStack itemInHand;
    protected final Player thePlayer;
    protected boolean canBuild;
    protected final EquipmentSlot hand;

    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.replacedBlockState = replacedBlockState;
        this.placedAgainst = placedAgainst;
        this.itemInHand = itemInHand;
        this.thePlayer = thePlayer;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public BlockState getBlockReplacedState() { return replacedBlockState; }
    public Block getBlockAgainst() { return placedAgainst; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return thePlayer; }
    public boolean canBuild() { return canBuild; }
    public void setBuild(boolean canBuild) { this.canBuild = canBuild; }
    public EquipmentSlot getHand() { return hand; }
    public Block getBlockPlaced() { return getBlock(); }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
