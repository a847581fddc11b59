// Stand-in for org.bukkit.GameMode (Paper 1.20/1.21 API).
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
