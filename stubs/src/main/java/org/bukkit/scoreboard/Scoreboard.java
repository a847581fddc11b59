// Stand-in for org.bukkit.scoreboard.Scoreboard (Paper 1.20/1.21 API, legacy-text members).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {

    @Deprecated
    Objective registerNewObjective(String name, String criteria, String displayName);

    Objective getObjective(String name);

    Objective getObjective(DisplaySlot slot);

    Set<String> getEntries();
}
