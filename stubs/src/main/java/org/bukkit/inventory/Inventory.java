// Stand-in for org.bukkit.inventory.Inventory (Paper 1.20/1.21 API).
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    int getMaxStackSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void remove(Material material);

    void remove(ItemStack item);

    void clear();

    InventoryType getType();
}
