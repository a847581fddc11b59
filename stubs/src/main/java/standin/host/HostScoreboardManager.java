// Stand-in host: scoreboards (org.bukkit.scoreboard.*): the main one and new ones, objectives
// with a display slot each and scores by entry.
package standin.host;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Keeps one main board and makes a fresh empty board on each request. Every board holds its
 * objectives by name and at most one objective per display slot, and each objective stores its
 * scores in its own map keyed by entry.
 */
public final class HostScoreboardManager implements ScoreboardManager {

    private final Board main = new Board();

    @Override public Scoreboard getMainScoreboard() { return main; }
    @Override public Scoreboard getNewScoreboard() { return new Board(); }

    /** One scoreboard. */
    static final class Board implements Scoreboard {
        private final Map<String, Obj> objectives = Collections.synchronizedMap(new LinkedHashMap<>());
        private final Map<DisplaySlot, Obj> slots = Collections.synchronizedMap(new EnumMap<>(DisplaySlot.class));

        @Override
        public Objective registerNewObjective(String name, String criteria, String displayName) {
            if (name == null || criteria == null || displayName == null) throw new IllegalArgumentException("name, criteria and display name cannot be null");
            synchronized (objectives) {
                if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
                // The criteria string is only checked for null and then dropped here, whereas
                // Bukkit keeps it as the objective's criterion.
                Obj objective = new Obj(this, name, displayName);
                objectives.put(name, objective);
                return objective;
            }
        }

        @Override public Objective getObjective(String name) { return objectives.get(name); }
        @Override public Objective getObjective(DisplaySlot slot) { return slots.get(slot); }

        @Override
        public Set<String> getEntries() {
            Set<String> entries = new LinkedHashSet<>();
            synchronized (objectives) {
                for (Obj objective : objectives.values()) entries.addAll(objective.scores.keySet());
            }
            return entries;
        }
    }

    /** An objective: a display name, an optional display slot and scores by entry. */
    static final class Obj implements Objective {
        private final Board board;
        private final String name;
        private final String displayName;
        private volatile DisplaySlot slot;
        private volatile boolean registered = true;
        final Map<String, Integer> scores = Collections.synchronizedMap(new LinkedHashMap<>());

        Obj(Board board, String name, String displayName) {
            this.board = board;
            this.name = name;
            this.displayName = displayName;
        }

        private void check() {
            if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override public String getDisplayName() { check(); return displayName; }

        @Override
        public void unregister() {
            check();
            registered = false;
            board.objectives.remove(name);
            if (slot != null) board.slots.remove(slot);
            slot = null;
        }

        /** One objective per slot: taking a slot clears it from the one that had it. */
        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            check();
            if (this.slot != null) board.slots.remove(this.slot);
            this.slot = slot;
            if (slot != null) {
                Obj previous = board.slots.put(slot, this);
                if (previous != null && previous != this) previous.slot = null;
            }
        }

        @Override
        public Score getScore(String entry) {
            if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
            check();
            return new HostScore(this, entry);
        }
    }

    /** One entry's score in one objective; set or not. */
    static final class HostScore implements Score {
        private final Obj objective;
        private final String entry;

        HostScore(Obj objective, String entry) {
            this.objective = objective;
            this.entry = entry;
        }

        @Override public String getEntry() { return entry; }

        @Override
        public int getScore() {
            objective.check();
            Integer value = objective.scores.get(entry);
            return value == null ? 0 : value;
        }

        @Override
        public void setScore(int score) {
            objective.check();
            objective.scores.put(entry, score);
        }

        @Override
        public boolean isScoreSet() {
            objective.check();
            return objective.scores.containsKey(entry);
        }
    }
}
