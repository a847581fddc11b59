// Stand-in for org.bukkit.event.entity.EntityEvent (Paper 1.20/1.21 API).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {

    protected Entity entity;

    public EntityEvent(Entity what) {
        entity = what;
    }

    public Entity getEntity() { return entity; }
}
