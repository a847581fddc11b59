// Stand-in for org.bukkit.inventory.InventoryView (Paper 1.21 API, an interface there): what a
// player has open, the top inventory above their own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {

    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    void setItem(int slot, ItemStack item);

    ItemStack getItem(int slot);

    void setCursor(ItemStack item);

    ItemStack getCursor();

    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    InventoryType.SlotType getSlotType(int slot);

    int countSlots();

    String getTitle();
}
