// Stand-in for org.bukkit.event.entity.EntityDamageEvent (Paper 1.20/1.21 API).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private double finalDamage;
    private final DamageCause cause;

    /** The damage before and after armour; the host applies no armour, so both start equal. */
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.finalDamage = damage;
    }

    /**
     * There is no setDamage here, so this stays the constructor's value; Bukkit lets handlers
     * change the damage.
     */
    public double getFinalDamage() { return finalDamage; }

    public DamageCause getCause() { return cause; }

    public enum DamageCause {
        ENTITY_ATTACK,
        BLOCK_EXPLOSION,
        ENTITY_EXPLOSION,
        CUSTOM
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
