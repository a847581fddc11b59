// Stand-in host: a player's inventory (org.bukkit.inventory.PlayerInventory): slots 0-8 the
// hotbar, 9-35 the rest, 36-39 boots, leggings, chestplate and helmet, 40 the off-hand, and the
// held hotbar slot.
package standin.host;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class HostPlayerInventory extends HostInventory implements PlayerInventory {

    private static final int BOOTS = 36;
    private static final int HELMET = 39;
    private static final int OFF_HAND = 40;

    private volatile int heldSlot;

    HostPlayerInventory() {
        super(41, InventoryType.PLAYER, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public synchronized ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(items, BOOTS, HELMET + 1);
    }

    /** Boots first, helmet last; null or a short array clears the rest. */
    @Override
    public synchronized void setArmorContents(ItemStack[] stacks) {
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, stacks != null && i < stacks.length ? stacks[i] : null);
    }

    /** The held stack; an empty hand is an air stack, never null. */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldSlot);
        return held == null ? new ItemStack(Material.AIR, 0) : held;
    }

    @Override public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack off = getItem(OFF_HAND);
        return off == null ? new ItemStack(Material.AIR, 0) : off;
    }

    @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

    @Override public int getHeldItemSlot() { return heldSlot; }

    /** Moves the hand to a hotbar slot (0-8); no event fires, as when a plug-in does it. */
    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot (" + slot + ") is not between 0 and 8 inclusive");
        heldSlot = slot;
    }
}
