// Stand-in for org.bukkit.event.block.Action (Paper 1.20/1.21 API).
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK;
}
