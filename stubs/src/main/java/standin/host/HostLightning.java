// Stand-in host: a lightning bolt (org.bukkit.entity.LightningStrike).
package standin.host;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

public final class HostLightning extends HostEntity implements LightningStrike {

    HostLightning(HostWorld world, Location at) {
        super(world, at, null);
    }

    @Override
    void tick() {
        super.tick();
        if (ticksLived > 2) remove();
    }

    @Override public EntityType getType() { return EntityType.LIGHTNING_BOLT; }
    @Override public double getWidth() { return 0.0; }
    @Override public double getHeight() { return 0.0; }
}
