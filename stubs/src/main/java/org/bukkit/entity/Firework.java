// Stand-in for org.bukkit.entity.Firework (Paper 1.20/1.21 API).
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Projectile {

    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);

    void detonate();
}
