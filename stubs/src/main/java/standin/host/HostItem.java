// Stand-in host: a dropped item (org.bukkit.entity.Item). It cannot be picked up for 10 ticks
// and despawns after 6000.
package standin.host;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;

public final class HostItem extends HostEntity implements Item {

    private volatile int pickupDelay = 10;

    HostItem(HostWorld world, Location at) {
        super(world, at, null);
    }

    @Override
    void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay < Short.MAX_VALUE) pickupDelay--;
        if (ticksLived >= 6000) remove();
    }

    @Override public EntityType getType() { return EntityType.ITEM; }
    @Override public double getWidth() { return 0.25; }
    @Override public double getHeight() { return 0.25; }
}
