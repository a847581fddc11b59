// Stand-in for org.bukkit.entity.LightningStrike (Paper 1.20/1.21 API).
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
