// Stand-in for org.bukkit.entity.EnderCrystal (Paper 1.20/1.21 API).
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
