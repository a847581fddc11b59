// Stand-in for org.bukkit.inventory.EquipmentSlot (Paper 1.20/1.21 API).
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
