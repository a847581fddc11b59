// Stand-in for org.bukkit.Particle (Paper 1.21 API, whose names the plug-in tries first): the particles named.
package org.bukkit;

public enum Particle {
    BLOCK,
    CLOUD,
    CRIT,
    DAMAGE_INDICATOR,
    DRAGON_BREATH,
    DUST,
    ELECTRIC_SPARK,
    ENCHANT,
    END_ROD,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FIREWORK,
    FLAME,
    HAPPY_VILLAGER,
    HEART,
    LARGE_SMOKE,
    LAVA,
    PORTAL,
    REVERSE_PORTAL,
    SMOKE,
    SOUL,
    SOUL_FIRE_FLAME,
    SWEEP_ATTACK,
    TOTEM_OF_UNDYING,
    WITCH
}
