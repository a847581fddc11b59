// Stand-in for org.bukkit.scoreboard.DisplaySlot (Paper 1.20/1.21 API).
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
