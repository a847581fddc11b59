// Stand-in for org.bukkit.event.inventory.ClickType (Paper 1.20/1.21 API).
package org.bukkit.event.inventory;

/**
 * Lacks Bukkit's MIDDLE, NUMBER_KEY and DROP.
 */
public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT;

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
