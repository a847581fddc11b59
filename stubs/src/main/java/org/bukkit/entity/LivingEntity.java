// Stand-in for org.bukkit.entity.LivingEntity (Paper 1.20/1.21 API).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Damageable, org.bukkit.projectiles.ProjectileSource {

    double getEyeHeight();

    Location getEyeLocation();

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);

    boolean isGliding();

    boolean isInvisible();
}
