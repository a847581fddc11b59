// Stand-in for org.bukkit.event.inventory.InventoryAction (Paper 1.20/1.21 API).
package org.bukkit.event.inventory;

/**
 * Lacks Bukkit's PICKUP_ONE, HOTBAR_SWAP and others.
 */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    PLACE_ALL,
    PLACE_ONE,
    SWAP_WITH_CURSOR,
    DROP_ALL_CURSOR,
    DROP_ONE_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    UNKNOWN
}
