// Stand-in for org.bukkit.Particle (Paper 1.21 API, whose names the plug-in tries first): the particles named.
package org.bukkit;

public enum Particle {
    BLOCK,
    CLOUD,
    CRIT,
    DRAGON_BREATH,
    ELECTRIC_SPARK,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FIREWORK,
    FLAME,
    LARGE_SMOKE,
    LAVA,
    SMOKE,
    SOUL,
    SOUL_FIRE_FLAME,
    TOTEM_OF_UNDYING
}
