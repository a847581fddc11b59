// Stand-in for org.bukkit.event.inventory.InventoryType (Paper 1.20/1.21 API).
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"),
    DISPENSER(9, "Dispenser"),
    DROPPER(9, "Dropper"),
    HOPPER(5, "Item Hopper"),
    PLAYER(41, "Player"),
    CRAFTING(5, "Crafting"),
    CREATIVE(9, "Creative");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) {
        size = defaultSize;
        title = defaultTitle;
    }

    public int getDefaultSize() { return size; }
    public String getDefaultTitle() { return title; }

    public enum SlotType {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR,
        OUTSIDE,
        FUEL
    }
}
