// Stand-in host: an inventory (org.bukkit.inventory.Inventory): slots of item stacks,
// a type and the title shown when it is opened. Empty slots hold null.
package standin.host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class HostInventory implements Inventory {

    protected final ItemStack[] items;
    private final InventoryType type;
    private final String title;

    public HostInventory(int size, InventoryType type, String title) {
        this.items = new ItemStack[size];
        this.type = type;
        this.title = title == null ? type.getDefaultTitle() : title;
    }

    /** The title the inventory was made with (what a player sees when it opens). */
    public String getTitle() {
        return title;
    }

    @Override public int getSize() { return items.length; }
    @Override public int getMaxStackSize() { return 64; }

    @Override
    public synchronized ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** Fills stacks of the same item first, then empty slots; returns what did not fit, by argument index. */
    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack item = stacks[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int remaining = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack there = items[slot];
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int move = Math.min(remaining, max - there.getAmount());
                    there.setAmount(there.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack placed = item.clone();
                    int move = Math.min(remaining, max);
                    placed.setAmount(move);
                    items[slot] = placed;
                    remaining -= move;
                }
            }
            if (remaining > 0) {
                ItemStack left = item.clone();
                left.setAmount(remaining);
                leftover.put(i, left);
            }
        }
        return leftover;
    }

    /** Slots addItem fills (a player's 36 storage slots, every slot otherwise). */
    protected int storageSize() {
        return items.length;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    /** The slots addItem fills: a player's 36, without armour and off-hand. */
    @Override
    public synchronized ItemStack[] getStorageContents() {
        return Arrays.copyOf(items, storageSize());
    }

    @Override
    public synchronized void remove(Material material) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() == material) items[i] = null;
        }
    }

    @Override
    public synchronized void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].equals(item)) items[i] = null;
        }
    }

    @Override public synchronized void clear() { Arrays.fill(items, null); }

    @Override public InventoryType getType() { return type; }

    @Override
    public Iterator<ItemStack> iterator() {
        // The iterator walks a copy of the slot array taken when iterator() is called, so setItem
        // calls made later never show in it; Bukkit's inventory iterator reads each slot from the
        // inventory as it goes.
        ItemStack[] snapshot = getContents();
        return new Iterator<>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < snapshot.length;
            }

            @Override
            public ItemStack next() {
                if (!hasNext()) throw new NoSuchElementException();
                return snapshot[next++];
            }
        };
    }
}
