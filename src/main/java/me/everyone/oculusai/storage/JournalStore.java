package me.everyone.oculusai.storage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.player.PlayerData;

/**
 * What the journal screen shows of each scored player, in journal.json: last buffer, latest
 * readings (PlayerData keeps 20) and when last seen. Held to history.max-players and
 * history.retention-days like the history, written with it.
 */
public final class JournalStore implements Service {

    /** One player's journal line; lastSeen in epoch millis. */
    public record Entry(UUID uuid, String name, double buffer, List<PlayerData.Reading> readings,
                        long lastSeen) {}

    private final OculusAI plugin;
    /** Guarded by synchronized (this); runs from the longest unseen to the latest seen player. */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private boolean dirty;
    private ScheduledFuture<?> task;

    public JournalStore(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        Entry[] read = HistoryStore.read(plugin, file(), Entry[].class);
        synchronized (this) {
            entries.clear();
            if (read != null) for (Entry entry : read) entries.put(entry.uuid(), entry);
        }
        flush();
        long seconds = plugin.config().historyFlushSeconds();
        task = plugin.worker().repeat(this::flush, seconds, seconds, TimeUnit.SECONDS);
    }

    @Override
    public void disable() {
        if (task != null) task.cancel(false);
        task = null;
        flush();
    }

    /** Takes the player's latest numbers and readings after an accepted prediction. */
    public synchronized void record(PlayerData data) {
        // Removed first, so the player moves to the latest seen end.
        entries.remove(data.uuid());
        entries.put(data.uuid(), new Entry(data.uuid(), data.name(), data.buffer(), data.readings(),
                System.currentTimeMillis()));
        HistoryStore.capPlayers(entries, plugin.config().historyMaxPlayers());
        dirty = true;
    }

    /** Every journal line, the most recently seen first. */
    public synchronized List<Entry> entries() {
        List<Entry> out = new ArrayList<>(entries.values());
        Collections.reverse(out);
        return out;
    }

    /** Trims to the limits, then writes journal.json if anything changed since the last write. */
    synchronized void flush() {
        long cutoff = HistoryStore.cutoff(plugin.config().historyRetentionDays());
        int size = entries.size();
        entries.values().removeIf(entry -> entry.lastSeen() < cutoff);
        HistoryStore.capPlayers(entries, plugin.config().historyMaxPlayers());
        if (entries.size() != size) dirty = true;
        if (dirty) dirty = !HistoryStore.write(plugin, file(), HistoryStore.GSON.toJson(entries.values()));
    }

    private Path file() {
        return plugin.getDataFolder().toPath().resolve("journal.json");
    }
}
