// Stand-in for org.bukkit.event.player.PlayerInteractEvent (Paper 1.20/1.21 API).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    protected ItemStack item;
    protected Action action;
    protected Block blockClicked;
    private boolean cancelled;

    /**
     * Clicked face is dropped; Bukkit returns it from getBlockFace.
     */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        super(who);
        this.action = action;
        this.item = item;
        this.blockClicked = clickedBlock;
    }

    public Action getAction() { return action; }

    /**
     * A plain flag; Bukkit ties it to the block-use result.
     */
    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return blockClicked; }

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
