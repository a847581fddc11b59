// Stand-in for org.bukkit.event.entity.EntityResurrectEvent (Paper 1.20/1.21 API).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class EntityResurrectEvent extends EntityEvent implements Cancellable {

    /**
     * The hand argument is dropped, unlike Bukkit, where getHand returns it.
     */
    public EntityResurrectEvent(LivingEntity what, EquipmentSlot hand) {
        super(what);
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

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
