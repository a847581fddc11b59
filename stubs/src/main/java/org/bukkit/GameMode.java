// Stand-in for org.bukkit.GameMode (Paper 1.20/1.21 API).
package org.bukkit;

public enum GameMode {
    CREATIVE(1),
    SURVIVAL(0),
    ADVENTURE(2),
    SPECTATOR(3);

    private final int value;

    GameMode(int value) {
        this.value = value;
    }

    @Deprecated
    public int getValue() {
        return value;
    }
}
