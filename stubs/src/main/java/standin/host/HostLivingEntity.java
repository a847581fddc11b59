// Stand-in host: a living entity (org.bukkit.entity.LivingEntity): health 20, absorption,
// potion effects that count down each tick, eye height, and damage that fires the damage event
// and kills at zero health.
package standin.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class HostLivingEntity extends HostEntity implements LivingEntity {

    protected volatile double health = 20.0;
    protected volatile double maxHealth = 20.0;
    private volatile double absorption;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private volatile int noDamageTicks;
    private volatile int maxNoDamageTicks = 20;
    private volatile boolean invisible;
    private volatile boolean gliding;

    protected HostLivingEntity(HostWorld world, Location at, UUID uuid) {
        super(world, at, uuid);
    }

    @Override
    void tick() {
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
        synchronized (effects) {
            effects.replaceAll((type, effect) -> effect.isInfinite() ? effect : effect.withDuration(effect.getDuration() - 1));
            effects.values().removeIf(effect -> !effect.isInfinite() && effect.getDuration() <= 0);
        }
    }

    /** Whether damage can reach it now. */
    boolean canBeHurt() {
        return !dead;
    }

    /**
     * Takes damage that already passed its event: absorption first, then health; at zero it
     * dies with the message.
     */
    public void hurt(double amount, String deathMessage) {
        if (!canBeHurt() || amount <= 0) return;
        double absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        double left = health - (amount - absorbed);
        noDamageTicks = maxNoDamageTicks;
        if (left > 0) {
            health = left;
            return;
        }
        lethal(deathMessage == null ? getName() + " died" : getName() + " " + deathMessage);
    }

    /** A lethal blow: plain living things die; a player may be saved by a totem first. */
    void lethal(String message) {
        die(message);
    }

    /** Death: health 0, EntityDeathEvent, gone from the world. */
    void die(String message) {
        health = 0;
        dead = true;
        server.getPluginManager().callEvent(new EntityDeathEvent(this, new ArrayList<>(), 0));
        world.removeEntity(this);
    }

    @Override public double getHealth() { return health; }

    /** Sets health; zero kills, as on a real server. */
    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + maxHealth);
        }
        this.health = health;
        if (health == 0 && !dead) die(getName() + " died");
    }

    @Override public double getAbsorptionAmount() { return absorption; }
    @Override public void setAbsorptionAmount(double amount) { absorption = Math.max(0, amount); }

    @Override public double getEyeHeight() { return getHeight() * 0.85; }

    @Override
    public Location getEyeLocation() {
        Location eye = getLocation();
        eye.setY(eye.getY() + getEyeHeight());
        return eye;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        synchronized (effects) {
            effects.put(effect.getType(), effect);
        }
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        synchronized (effects) {
            return effects.containsKey(type);
        }
    }

    void clearEffects() {
        synchronized (effects) {
            effects.clear();
        }
    }

    @Override public boolean isGliding() { return gliding; }
    @Override public boolean isInvisible() { return invisible; }
}
