// Stand-in for org.bukkit.scoreboard.Objective (Paper 1.20/1.21 API, legacy-text members).
package org.bukkit.scoreboard;

public interface Objective {

    String getDisplayName() throws IllegalStateException;

    void unregister() throws IllegalStateException;

    void setDisplaySlot(DisplaySlot slot) throws IllegalStateException;

    Score getScore(String entry) throws IllegalArgumentException, IllegalStateException;
}
