package me.everyone.oculusai.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.player.PlayerData;

/**
 * What the journal screen shows of each scored player: the last probability and buffer, the
 * highest buffer, the latest readings and when they were last seen, kept in journal.json.
 *
 * <p>Held to the history limits: history.max-players players (the longest unseen go first), none
 * unseen for history.retention-days. Written every history.flush-seconds on the worker and at
 * disable, read back at enable.
 */
public final class JournalStore implements Service {

    /**
     * Readings kept a player. The screen's average and recent line read the last 5, and 20 leaves
     * room for a longer trend without the file growing with every fight.
     */
    public static final int READINGS = 20;

    /** One player's journal line. */
    public record Entry(UUID uuid, String name, double probability, double buffer, double highestBuffer,
                        List<PlayerData.Reading> readings, long lastSeen) {}

    private final OculusAI plugin;
    /** Guarded by synchronized (this); ordered from the longest unseen to the latest seen player. */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private boolean dirty;
    private final Object writing = new Object();
    private ScheduledFuture<?> task;

    public JournalStore(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        load();
        long seconds = plugin.config().historyFlushSeconds();
        task = plugin.worker().repeat(this::flush, seconds, seconds, TimeUnit.SECONDS);
    }

    @Override
    public void disable() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        // Written on this thread: the worker is shut down right after the services are disabled.
        flush();
        synchronized (this) {
            entries.clear();
        }
    }

    /** Takes the player's latest numbers and readings after an accepted prediction. */
    public synchronized void record(PlayerData data) {
        Entry before = entries.remove(data.uuid());
        // A line read back without its highest buffer (NaN) starts over from this one.
        double highest = before == null || Double.isNaN(before.highestBuffer())
                ? data.buffer() : Math.max(before.highestBuffer(), data.buffer());
        List<PlayerData.Reading> readings = data.readings();
        readings = List.copyOf(readings.subList(Math.max(0, readings.size() - READINGS), readings.size()));
        entries.put(data.uuid(), new Entry(data.uuid(), data.name(), data.probability(), data.buffer(),
                highest, readings, System.currentTimeMillis()));
        HistoryStore.capPlayers(entries, plugin.config().historyMaxPlayers());
        dirty = true;
    }

    /** Every journal line, the most recently seen first. */
    public synchronized List<Entry> entries() {
        List<Entry> out = new ArrayList<>(entries.values());
        out.sort(Comparator.comparingLong(Entry::lastSeen).reversed());
        return out;
    }

    /** One player's journal line, or null. */
    public synchronized Entry entry(UUID uuid) {
        return entries.get(uuid);
    }

    private synchronized void trim() {
        long cutoff = HistoryStore.cutoff(plugin.config().historyRetentionDays(), System.currentTimeMillis());
        int size = entries.size();
        Iterator<Entry> players = entries.values().iterator();
        while (players.hasNext()) {
            if (players.next().lastSeen() < cutoff) players.remove();
        }
        HistoryStore.capPlayers(entries, plugin.config().historyMaxPlayers());
        if (entries.size() != size) dirty = true;
    }

    /** Trims, then writes journal.json if anything changed since the last write. */
    public void flush() {
        synchronized (writing) {
            String json;
            synchronized (this) {
                trim();
                if (!dirty) return;
                json = toJson().toString();
                dirty = false;
            }
            try {
                HistoryStore.write(file(), json);
            } catch (IOException e) {
                synchronized (this) {
                    dirty = true;
                }
                plugin.getLogger().log(Level.WARNING, "Could not save journal.json", e);
            }
        }
    }

    private JsonObject toJson() {
        JsonObject players = new JsonObject();
        for (Entry entry : entries.values()) {
            JsonObject line = new JsonObject();
            line.addProperty("name", entry.name());
            number(line, "probability", entry.probability());
            number(line, "buffer", entry.buffer());
            number(line, "highest-buffer", entry.highestBuffer());
            line.addProperty("last-seen", entry.lastSeen());
            JsonArray readings = new JsonArray();
            for (PlayerData.Reading reading : entry.readings()) {
                JsonObject one = new JsonObject();
                one.addProperty("at", reading.at());
                number(one, "probability", reading.probability());
                number(one, "buffer", reading.buffer());
                readings.add(one);
            }
            line.add("readings", readings);
            players.add(entry.uuid().toString(), line);
        }
        JsonObject root = new JsonObject();
        root.add("players", players);
        return root;
    }

    /** JSON has no NaN, so a value that is not finite is left out and read back as NaN. */
    private static void number(JsonObject json, String key, double value) {
        if (Double.isFinite(value)) json.addProperty(key, value);
    }

    private static double number(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsDouble() : Double.NaN;
    }

    private synchronized void load() {
        entries.clear();
        dirty = false;
        Path file = file();
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject players = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("players");
            if (players == null) return;
            List<Entry> read = new ArrayList<>();
            for (Map.Entry<String, JsonElement> player : players.entrySet()) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(player.getKey());
                } catch (IllegalArgumentException malformed) {
                    continue;
                }
                JsonObject line = player.getValue().getAsJsonObject();
                List<PlayerData.Reading> readings = new ArrayList<>();
                if (line.has("readings")) {
                    for (JsonElement element : line.getAsJsonArray("readings")) {
                        JsonObject one = element.getAsJsonObject();
                        readings.add(new PlayerData.Reading(one.get("at").getAsLong(),
                                number(one, "probability"), number(one, "buffer")));
                    }
                }
                read.add(new Entry(uuid, line.has("name") ? line.get("name").getAsString() : player.getKey(),
                        number(line, "probability"), number(line, "buffer"), number(line, "highest-buffer"),
                        List.copyOf(readings), line.get("last-seen").getAsLong()));
            }
            read.sort(Comparator.comparingLong(Entry::lastSeen));
            for (Entry entry : read) entries.put(entry.uuid(), entry);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not read journal.json; starting an empty journal", e);
            HistoryStore.setAside(plugin, file);
        }
        trim();
    }

    private Path file() {
        return plugin.getDataFolder().toPath().resolve("journal.json");
    }
}
