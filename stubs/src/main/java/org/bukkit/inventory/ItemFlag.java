// Stand-in for org.bukkit.inventory.ItemFlag (Paper 1.20/1.21 API): tooltip parts to hide.
package org.bukkit.inventory;

public enum ItemFlag {
}
