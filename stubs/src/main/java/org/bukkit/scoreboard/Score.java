// Stand-in for org.bukkit.scoreboard.Score (Paper 1.20/1.21 API).
package org.bukkit.scoreboard;

public interface Score {

    String getEntry();

    int getScore() throws IllegalStateException;

    void setScore(int score) throws IllegalStateException;

    boolean isScoreSet() throws IllegalStateException;
}
