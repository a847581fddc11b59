// Stand-in for org.bukkit.entity.EntityType (Paper 1.20/1.21 API): the entity types named.
package org.bukkit.entity;

import java.util.Locale;

public enum EntityType {
    END_CRYSTAL(EnderCrystal.class, true),
    FIREWORK_ROCKET(Firework.class, true),
    ITEM(Item.class, true),
    LIGHTNING_BOLT(LightningStrike.class, false),
    PLAYER(Player.class, false),
    TEXT_DISPLAY(TextDisplay.class, true),
    UNKNOWN(null, false);

    private final Class<? extends Entity> clazz;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> clazz, boolean spawnable) {
        this.clazz = clazz;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() { return clazz; }
    public boolean isSpawnable() { return spawnable; }
    public String getName() { return this == UNKNOWN ? null : name().toLowerCase(Locale.ROOT); }
    public org.bukkit.NamespacedKey getKey() { return this == UNKNOWN ? null : org.bukkit.NamespacedKey.minecraft(getName()); }
}
