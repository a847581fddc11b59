// Stand-in for org.bukkit.event.inventory.InventoryCloseEvent (Paper 1.20/1.21 API, with Paper's reason).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {

    private static final HandlerList handlers = new HandlerList();

    /**
     * The reason is dropped, unlike Paper, where getReason returns it.
     */
    public InventoryCloseEvent(InventoryView transaction, Reason reason) {
        super(transaction);
    }

    public final HumanEntity getPlayer() { return transaction.getPlayer(); }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    public enum Reason {
        TELEPORT,
        OPEN_NEW,
        PLAYER,
        DISCONNECT,
        DEATH,
        PLUGIN
    }
}
