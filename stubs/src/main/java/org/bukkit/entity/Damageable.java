// Stand-in for org.bukkit.entity.Damageable (Paper 1.20/1.21 API).
package org.bukkit.entity;

public interface Damageable extends Entity {

    double getHealth();

    void setHealth(double health);

    double getAbsorptionAmount();

    void setAbsorptionAmount(double amount);
}
