// Stand-in for org.bukkit.inventory.meta.FireworkMeta (Paper 1.20/1.21 API).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {

    void addEffect(FireworkEffect effect) throws IllegalArgumentException;

    List<FireworkEffect> getEffects();

    int getPower();

    void setPower(int power) throws IllegalArgumentException;

    @Override
    FireworkMeta clone();
}
