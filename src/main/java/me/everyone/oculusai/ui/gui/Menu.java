package me.everyone.oculusai.ui.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.everyone.oculusai.OculusAI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The base of every chest menu: a subclass names its {@link #title()} and {@link #size()} and
 * fills the slots in {@link #build()} with plain items and buttons. {@link me.everyone.oculusai.ui.Menus}
 * cancels every click and drag while a menu is open, so nothing can be taken out, and hands clicks
 * on the menu's own slots to {@link #click}.
 */
public abstract class Menu {

    /** Which button and whether shift was held, for buttons that step a value both ways. */
    public record Click(boolean right, boolean shift) {
    }

    protected final OculusAI plugin;
    protected final Player viewer;

    /** The action of each button slot; a slot without one is decoration. */
    private final Map<Integer, Consumer<Click>> actions = new HashMap<>();
    private Inventory inventory;

    protected Menu(OculusAI plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    /** Already parsed text, shown as the inventory's title. */
    protected abstract String title();

    /** A multiple of nine, at most 54. */
    protected abstract int size();

    /** Fills the slots; runs again on every {@link #refresh()}. */
    protected abstract void build();

    /** Opens a fresh inventory for the viewer and tracks it as their open menu. */
    public final void open() {
        inventory = Bukkit.createInventory(null, size(), title());
        draw();
        // Opening fires the close event of the menu shown before, and Menus only forgets a menu
        // whose own inventory closed, so tracking after the open keeps this one.
        viewer.openInventory(inventory);
        plugin.menus().opened(viewer, this);
    }

    /**
     * Redraws in place, so the state a click just saved shows at once and the viewer's cursor
     * stays where it was. A menu never opened is opened instead.
     */
    public final void refresh() {
        if (inventory == null) {
            open();
            return;
        }
        draw();
    }

    private void draw() {
        inventory.clear();
        actions.clear();
        build();
    }

    /** The inventory this menu shows, or null before the first open. */
    public final Inventory inventory() {
        return inventory;
    }

    /**
     * Runs the action of a slot of this menu. Only plain and shift left and right clicks reach
     * here; a number key, drop or double click does nothing, so one double click does not step a
     * value three times.
     */
    public final void click(int slot, ClickType type) {
        Consumer<Click> action = actions.get(slot);
        if (action == null) {
            return;
        }
        Click click = switch (type) {
            case LEFT -> new Click(false, false);
            case SHIFT_LEFT -> new Click(false, true);
            case RIGHT -> new Click(true, false);
            case SHIFT_RIGHT -> new Click(true, true);
            default -> null;
        };
        if (click != null) {
            action.accept(click);
        }
    }

    // --------------------------------------------------------------- slots

    /** A slot with no action. */
    protected final void set(int slot, ItemStack item) {
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, item);
        actions.remove(slot);
    }

    /** A button that does the same on a left or a right click. */
    protected final void button(int slot, ItemStack item, Runnable action) {
        button(slot, item, click -> action.run());
    }

    /** A button that reads which button was used and whether shift was held. */
    protected final void button(int slot, ItemStack item, Consumer<Click> action) {
        set(slot, item);
        if (slot >= 0 && slot < inventory.getSize()) {
            actions.put(slot, action);
        }
    }

    /** A button with one action for a left click and another for a right click. */
    protected final void toggle(int slot, ItemStack item, Runnable onLeft, Runnable onRight) {
        button(slot, item, click -> (click.right() ? onRight : onLeft).run());
    }

    /**
     * A button that flips a boolean config key (a missing key reads as {@code fallback}), saves
     * the file, reloads every service and redraws, as the menus' own edits do.
     */
    protected final void toggleButton(int slot, ItemStack item, String configPath, boolean fallback) {
        button(slot, item, () -> {
            plugin.getConfig().set(configPath, !plugin.getConfig().getBoolean(configPath, fallback));
            plugin.saveConfig();
            plugin.reloadEverything();
            refresh();
        });
    }

    // --------------------------------------------------------------- layouts

    /**
     * {@code count} slots centred on one row. Up to five keep a free column between them, so
     * three items sit on columns 2, 4 and 6; six to nine sit side by side, six on columns 1 to 6.
     */
    protected final int[] centred(int row, int count) {
        int n = Math.max(0, Math.min(9, count));
        int[] slots = new int[n];
        boolean spaced = n <= 5;
        int first = spaced ? 4 - (n - 1) : (9 - n) / 2;
        for (int i = 0; i < n; i++) {
            slots[i] = row * 9 + first + (spaced ? 2 * i : i);
        }
        return slots;
    }

    /**
     * Columns 1 to 7 of every row between the header row and the bottom row: 21 slots in a
     * five-row menu, 28 in a six-row one.
     */
    protected final int[] grid() {
        int rows = Math.max(0, size() / 9 - 2);
        int[] slots = new int[rows * 7];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 7; c++) {
                slots[r * 7 + c] = (r + 1) * 9 + c + 1;
            }
        }
        return slots;
    }

    // --------------------------------------------------------------- items

    /** An item with a name and lore that are already parsed text; null lore leaves none. */
    protected final ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
