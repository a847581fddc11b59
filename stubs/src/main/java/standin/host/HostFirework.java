// Stand-in host: a firework rocket (org.bukkit.entity.Firework). It bursts when detonated or
// when its flight time runs out (10 × (power + 1) + 6 ticks), players near it hear the blast,
// and it is gone the tick after.
package standin.host;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.projectiles.ProjectileSource;

public final class HostFirework extends HostEntity implements Firework {

    private volatile HostFireworkMeta meta = (HostFireworkMeta) HostItemFactory.INSTANCE.getItemMeta(Material.FIREWORK_ROCKET);
    private volatile boolean detonated;

    HostFirework(HostWorld world, Location at) {
        super(world, at, null);
    }

    @Override
    void tick() {
        super.tick();
        if (detonated) {
            remove();
        } else if (ticksLived >= 10 * (meta.getPower() + 1) + 6) {
            detonate();
        }
    }

    @Override public EntityType getType() { return EntityType.FIREWORK_ROCKET; }
    @Override public double getWidth() { return 0.25; }
    @Override public double getHeight() { return 0.25; }
    @Override public FireworkMeta getFireworkMeta() { return meta.clone(); }

    @Override
    public void setFireworkMeta(FireworkMeta meta) {
        if (!(meta instanceof HostFireworkMeta host)) throw new IllegalArgumentException("foreign firework meta " + meta);
        this.meta = host.clone();
    }

    /** Bursts now: a large ball sounds the large blast, anything else the plain one. */
    @Override
    public void detonate() {
        if (detonated || dead) return;
        detonated = true;
        boolean large = meta.getEffects().stream().anyMatch(e -> e.getType() == org.bukkit.FireworkEffect.Type.BALL_LARGE);
        world.playSound(getLocation(), large ? Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST : Sound.ENTITY_FIREWORK_ROCKET_BLAST, 3.0F, 1.0F);
    }

    /** Rockets the host spawns are not shot by anyone. */
    @Override public ProjectileSource getShooter() { return null; }
}
