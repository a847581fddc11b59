// Stand-in for org.bukkit.projectiles.ProjectileSource (Paper 1.20/1.21 API).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
