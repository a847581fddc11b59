package me.everyone.oculusai.ui.menu;

import java.util.List;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Values;
import me.everyone.oculusai.player.PlayerData;
import me.everyone.oculusai.storage.JournalStore;
import me.everyone.oculusai.ui.gui.Menu;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The journal: every player the model has read, most recent first, each with their last
 * readings, their average and their buffer at the last reading.
 */
public final class JournalMenu extends Menu {

    /** Header and back button at the centres of the top and bottom rows of six. */
    private static final int SLOT_HEADER = 4, SLOT_BACK = 49, SLOT_EMPTY = 22;

    public JournalMenu(OculusAI plugin, Player viewer) {
        super(plugin, viewer);
    }

    @Override
    protected String title() {
        return plugin.theme().title(plugin.lang().text("journal.title"));
    }

    @Override
    protected int size() {
        return 54;
    }

    @Override
    protected void build() {
        List<JournalStore.Entry> entries = plugin.journal().entries();
        set(SLOT_HEADER, item(Material.BOOK, plugin.lang().text("journal.header"),
                List.of(plugin.lang().text("journal.count",
                        Map.of("value", Integer.toString(entries.size()))))));

        // Entries past the 28 grid slots are the oldest ones, and are not shown.
        int[] slots = grid();
        long now = System.currentTimeMillis();
        for (int i = 0; i < entries.size() && i < slots.length; i++) {
            JournalStore.Entry entry = entries.get(i);
            List<PlayerData.Reading> readings = entry.readings();
            set(slots[i], item(Material.PLAYER_HEAD, plugin.lang().text("journal.entry.name",
                            Map.of("player", entry.name())),
                    List.of(plugin.lang().text("journal.entry.seen", Map.of("value", ago(now - entry.lastSeen()))),
                            plugin.lang().text("journal.entry.average",
                                    Map.of("value", Values.average(readings))),
                            plugin.lang().text("journal.entry.recent",
                                    Map.of("value", Values.recent(readings))),
                            plugin.lang().text("journal.entry.buffer", Map.of("value",
                                    Values.buffer(plugin.config(), entry.buffer()))))));
        }
        if (entries.isEmpty()) {
            set(SLOT_EMPTY, item(Material.BARRIER, plugin.lang().text("journal.empty"),
                    List.of(plugin.lang().text("journal.empty-hint"))));
        }

        button(SLOT_BACK, item(Material.ARROW, plugin.lang().text("shared.back"), null),
                () -> new DashboardMenu(plugin, viewer).open());
    }

    /** The largest whole unit: 59 seconds is "59s", 61 minutes "1h", 49 hours "2d". */
    private static String ago(long millis) {
        long seconds = Math.max(0, millis / 1000);
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return seconds / 60 + "m";
        if (seconds < 86400) return seconds / 3600 + "h";
        return seconds / 86400 + "d";
    }
}
