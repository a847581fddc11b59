// Stand-in host: what a player has open (org.bukkit.inventory.InventoryView): a top inventory
// above the player's own. Raw slots count the top first, then the player's 27 main slots, then
// the hotbar. With nothing open it is the player's own crafting view (5 crafting slots, armour,
// main slots, hotbar, off-hand), as on a real server.
package standin.host;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class HostInventoryView implements InventoryView {

    private final HostPlayer player;
    private final Inventory top;
    private final HostPlayerInventory bottom;
    private volatile String title;

    HostInventoryView(HostPlayer player, Inventory top, String title) {
        this.player = player;
        this.top = top;
        this.bottom = (HostPlayerInventory) player.getInventory();
        this.title = title;
    }

    boolean crafting() {
        return top.getType() == InventoryType.CRAFTING;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) inventory.setItem(convertSlot(slot), item);
        else if (item != null) player.getWorld().dropItem(player.getEyeLocation(), item);
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override public void setCursor(ItemStack item) { player.setItemOnCursor(item); }

    @Override
    public ItemStack getCursor() {
        ItemStack cursor = player.getItemOnCursor();
        return cursor == null || cursor.getType().isAir() ? null : cursor;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize) return rawSlot;
        int slot = rawSlot - topSize;
        if (crafting()) {
            // Crafting view: 5-8 armour (helmet first), 9-35 main, 36-44 hotbar, 45 off-hand.
            if (slot < 4) return 39 - slot;
            if (rawSlot == 45) return 40;
            if (rawSlot >= 36) return rawSlot - 36;
            return rawSlot;
        }
        if (slot >= 27) return slot - 27;
        return slot + 9;
    }

    @Override
    public InventoryType.SlotType getSlotType(int slot) {
        if (slot == OUTSIDE || slot < 0) return InventoryType.SlotType.OUTSIDE;
        // Every top slot of a view that is not the crafting view counts as CONTAINER here, whereas
        // Bukkit gives result, fuel or crafting slot types for top inventories such as furnaces.
        if (slot < top.getSize()) return crafting() ? (slot == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING) : InventoryType.SlotType.CONTAINER;
        int converted = convertSlot(slot);
        if (converted >= 36 && converted <= 39) return InventoryType.SlotType.ARMOR;
        return converted < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    @Override public int countSlots() { return crafting() ? 46 : top.getSize() + 36; }
    @Override public String getTitle() { return title; }
}
