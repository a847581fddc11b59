package me.everyone.oculusai.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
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
 * Each player's history: every accepted prediction (time, probability, buffer) and every note the
 * checks and punishments leave, kept in history.json.
 *
 * <p>Kept within history.keep entries a player and history.max-players players (the longest quiet
 * go first); entries older than history.retention-days are dropped. Written every
 * history.flush-seconds on the worker and at disable, read back at enable.
 */
public final class HistoryStore implements Service {

    /** The kind of the entries {@link #record(PlayerData)} writes. */
    public static final String PREDICTION = "prediction";

    /**
     * One line of a player's history. A prediction has an empty text; a note has NaN probability
     * and buffer, which are left out of the file.
     */
    public record Entry(long at, String kind, String text, double probability, double buffer) {}

    /** One player's entries, oldest first. */
    private static final class Log {
        private String name;
        private final Deque<Entry> entries = new ArrayDeque<>();

        private Log(String name) {
            this.name = name;
        }

        private long last() {
            return entries.isEmpty() ? 0 : entries.peekLast().at();
        }
    }

    private final OculusAI plugin;
    /** Guarded by synchronized (this), as notes come from the main thread and predictions from entity threads. */
    private final Map<UUID, Log> logs = new LinkedHashMap<>();
    /** Only a changed history is written, so an idle server does not rewrite the file every flush. */
    private boolean dirty;
    /** Serialises writes, so a flush on the worker and the one at disable never interleave on the file. */
    private final Object writing = new Object();
    private ScheduledFuture<?> task;

    public HistoryStore(OculusAI plugin) {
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
            logs.clear();
        }
    }

    /** Adds a note such as kind "check-reach", text "[reach] 3.4". */
    public void note(UUID uuid, String name, String kind, String text) {
        add(uuid, name, new Entry(System.currentTimeMillis(), kind, text == null ? "" : text, Double.NaN, Double.NaN));
    }

    /** Adds the player's current probability and buffer. */
    public void record(PlayerData data) {
        add(data.uuid(), data.name(), new Entry(System.currentTimeMillis(), PREDICTION, "",
                data.probability(), data.buffer()));
    }

    /** The player's entries, oldest first; empty when none are kept. */
    public synchronized List<Entry> entries(UUID uuid) {
        Log log = logs.get(uuid);
        return log == null ? List.of() : List.copyOf(log.entries);
    }

    private synchronized void add(UUID uuid, String name, Entry entry) {
        Log log = logs.remove(uuid);
        if (log == null) log = new Log(name);
        // Re-inserted, so the map runs from the longest quiet player to the latest active one.
        logs.put(uuid, log);
        if (name != null) log.name = name;
        log.entries.addLast(entry);
        while (log.entries.size() > plugin.config().historyKeep()) log.entries.pollFirst();
        capPlayers(logs, plugin.config().historyMaxPlayers());
        dirty = true;
    }

    /** Drops the longest quiet players beyond the cap; 0 means no cap. */
    static <V> void capPlayers(Map<UUID, V> byActivity, int max) {
        if (max <= 0) return;
        Iterator<V> oldestFirst = byActivity.values().iterator();
        while (byActivity.size() > max && oldestFirst.hasNext()) {
            oldestFirst.next();
            oldestFirst.remove();
        }
    }

    /** The oldest time kept under history.retention-days, or 0 when it is 0 (keep all). */
    static long cutoff(int retentionDays, long now) {
        return retentionDays <= 0 ? 0 : now - retentionDays * 86_400_000L;
    }

    /** Drops entries past retention and players left with none. */
    private synchronized void trim() {
        long cutoff = cutoff(plugin.config().historyRetentionDays(), System.currentTimeMillis());
        int keep = plugin.config().historyKeep();
        Iterator<Log> players = logs.values().iterator();
        while (players.hasNext()) {
            Log log = players.next();
            int before = log.entries.size();
            while (!log.entries.isEmpty() && log.entries.peekFirst().at() < cutoff) log.entries.pollFirst();
            while (log.entries.size() > keep) log.entries.pollFirst();
            if (log.entries.size() != before) dirty = true;
            if (log.entries.isEmpty()) {
                players.remove();
                dirty = true;
            }
        }
        int size = logs.size();
        capPlayers(logs, plugin.config().historyMaxPlayers());
        if (logs.size() != size) dirty = true;
    }

    /** Trims, then writes history.json if anything changed since the last write. */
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
                write(file(), json);
            } catch (IOException e) {
                synchronized (this) {
                    dirty = true;
                }
                plugin.getLogger().log(Level.WARNING, "Could not save history.json", e);
            }
        }
    }

    private JsonObject toJson() {
        JsonObject players = new JsonObject();
        for (Map.Entry<UUID, Log> player : logs.entrySet()) {
            JsonObject log = new JsonObject();
            log.addProperty("name", player.getValue().name);
            JsonArray entries = new JsonArray();
            for (Entry entry : player.getValue().entries) {
                JsonObject line = new JsonObject();
                line.addProperty("at", entry.at());
                line.addProperty("kind", entry.kind());
                if (!entry.text().isEmpty()) line.addProperty("text", entry.text());
                // JSON has no NaN, so a note's missing numbers are left out.
                if (Double.isFinite(entry.probability())) line.addProperty("probability", entry.probability());
                if (Double.isFinite(entry.buffer())) line.addProperty("buffer", entry.buffer());
                entries.add(line);
            }
            log.add("entries", entries);
            players.add(player.getKey().toString(), log);
        }
        JsonObject root = new JsonObject();
        root.add("players", players);
        return root;
    }

    private synchronized void load() {
        logs.clear();
        dirty = false;
        Path file = file();
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject players = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("players");
            if (players == null) return;
            List<Map.Entry<UUID, Log>> read = new ArrayList<>();
            for (Map.Entry<String, JsonElement> player : players.entrySet()) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(player.getKey());
                } catch (IllegalArgumentException malformed) {
                    continue;
                }
                JsonObject json = player.getValue().getAsJsonObject();
                Log log = new Log(json.has("name") ? json.get("name").getAsString() : player.getKey());
                for (JsonElement element : json.getAsJsonArray("entries")) {
                    JsonObject line = element.getAsJsonObject();
                    log.entries.addLast(new Entry(line.get("at").getAsLong(),
                            line.has("kind") ? line.get("kind").getAsString() : "",
                            line.has("text") ? line.get("text").getAsString() : "",
                            line.has("probability") ? line.get("probability").getAsDouble() : Double.NaN,
                            line.has("buffer") ? line.get("buffer").getAsDouble() : Double.NaN));
                }
                read.add(Map.entry(uuid, log));
            }
            // Rebuilt in order of last activity, which the player cap relies on.
            read.sort((a, b) -> Long.compare(a.getValue().last(), b.getValue().last()));
            for (Map.Entry<UUID, Log> player : read) logs.put(player.getKey(), player.getValue());
        } catch (Exception e) {
            // A damaged file is kept aside rather than overwritten by the next flush.
            plugin.getLogger().log(Level.WARNING, "Could not read history.json; starting an empty history", e);
            setAside(plugin, file);
        }
        // Limits lowered since the last run, or days passed while stopped, apply at once; what
        // that drops is written at the first flush.
        trim();
    }

    private Path file() {
        return plugin.getDataFolder().toPath().resolve("history.json");
    }

    /** Writes through a temporary file, so a crash mid-write leaves the previous file whole. */
    static void write(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, json, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Renames an unreadable file to e.g. history.json.broken. */
    static void setAside(OculusAI plugin, Path file) {
        try {
            Files.move(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not set aside " + file.getFileName(), e);
        }
    }
}
