// Stand-in host: an end crystal (org.bukkit.entity.EnderCrystal), a 2 × 2 block entity.
package standin.host;

import org.bukkit.Location;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EntityType;

public final class HostEnderCrystal extends HostEntity implements EnderCrystal {

    HostEnderCrystal(HostWorld world, Location at) {
        super(world, at, null);
        setGravity(false);
    }

    @Override public EntityType getType() { return EntityType.END_CRYSTAL; }
    @Override public double getWidth() { return 2.0; }
    @Override public double getHeight() { return 2.0; }
}
