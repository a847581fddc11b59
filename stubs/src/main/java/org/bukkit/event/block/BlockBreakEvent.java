// Stand-in for org.bukkit.event.block.BlockBreakEvent (Paper 1.20/1.21 API).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockBreakEvent extends BlockEvent implements Cancellable {

    /**
     * The player is dropped, unlike Bukkit, where getPlayer returns the breaking player.
     */
    public BlockBreakEvent(Block theBlock, Player player) {
        super(theBlock);
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
