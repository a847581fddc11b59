// Stand-in for org.bukkit.entity.Projectile (Paper 1.20/1.21 API).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {

    ProjectileSource getShooter();
}
