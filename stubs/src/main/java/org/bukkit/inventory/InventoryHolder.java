// Stand-in for org.bukkit.inventory.InventoryHolder (Paper 1.20/1.21 API).
package org.bukkit.inventory;

public interface InventoryHolder {
}
