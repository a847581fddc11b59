// Stand-in for org.bukkit.Particle (Paper 1.21 API, whose names the plug-in tries first): the particles named.
package org.bukkit;

public enum Particle {
    CLOUD,
    CRIT,
    ELECTRIC_SPARK,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FLAME,
    LARGE_SMOKE,
    SMOKE,
    SOUL,
    SOUL_FIRE_FLAME
}
