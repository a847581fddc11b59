// Stand-in for org.bukkit.entity.EntityType (Paper 1.20/1.21 API): the entity types named.
package org.bukkit.entity;

public enum EntityType {
    END_CRYSTAL,
    FIREWORK_ROCKET,
    ITEM,
    LIGHTNING_BOLT,
    PLAYER,
    TEXT_DISPLAY
}
