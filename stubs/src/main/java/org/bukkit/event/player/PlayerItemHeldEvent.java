// Stand-in for org.bukkit.event.player.PlayerItemHeldEvent (Paper 1.20/1.21 API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {

    /**
     * Both slot numbers are ignored; Bukkit keeps them for getPreviousSlot and getNewSlot.
     */
    public PlayerItemHeldEvent(Player player, int previous, int current) {
        super(player);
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
