// Stand-in for org.bukkit.event.inventory.InventoryType (Paper 1.20/1.21 API).
package org.bukkit.event.inventory;

/**
 * Three of Bukkit's types, with no default sizes.
 */
public enum InventoryType {
    CHEST("Chest"),
    PLAYER("Player"),
    CRAFTING("Crafting");

    private final String title;

    InventoryType(String defaultTitle) {
        title = defaultTitle;
    }

    public String getDefaultTitle() { return title; }

    public enum SlotType {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR,
        OUTSIDE
    }
}
