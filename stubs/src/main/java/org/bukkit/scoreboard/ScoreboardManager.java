// Stand-in for org.bukkit.scoreboard.ScoreboardManager (Paper 1.20/1.21 API).
package org.bukkit.scoreboard;

public interface ScoreboardManager {

    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
