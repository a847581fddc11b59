// Stand-in for org.bukkit.inventory.PlayerInventory (Paper 1.20/1.21 API): 36 storage slots,
// four armour slots and the off-hand, with the held hotbar slot.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
